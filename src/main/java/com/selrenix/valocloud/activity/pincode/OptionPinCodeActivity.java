/*
 * Settings screen for turning the app PIN on or off or changing it, on top of the idle lock
 * inherited from BasePinCodeActivity. It swaps two fragments in R.id.content and keeps only the
 * current one referenced with a listener attached. Turning off and changing first verify the old
 * PIN in EnterPinActivity through startActivityForResult. onActivityResult only sets flags, and
 * onResume performs the fragment swap afterwards. Turning on goes straight to the setup fragment.
 */
package com.selrenix.valocloud.activity.pincode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.pincode.OptionsPinCodeFragment;
import com.selrenix.valocloud.fragments.pincode.SetupPinCodeFragment;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.UserData;

import io.fabric.sdk.android.Fabric;

public class OptionPinCodeActivity extends BasePinCodeActivity {

    protected OptionsPinCodeFragment mOptionsPinCodeFragment;
    protected SetupPinCodeFragment   mSetupPinCodeFragment;

    /**
     * Set in onCreate; both snackbar helpers need it non-null.
     */
    protected CoordinatorLayout               coordinatorLayout = null;

    public final static int REQUEST_CODE_CHECK_PIN_FOR_DELETE = 10001;
    public final static int REQUEST_CODE_CHECK_PIN_FOR_CHANGE = 10002;
    private       boolean pinUsed = false;
    /**
     * These flags carry a verification result from onActivityResult to the next onResume, where
     * the matching fragment is shown and the flag is cleared.
     */
    private	      boolean needReloadOptions = false;
    private	      boolean needReloadSetup   = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        coordinatorLayout = ( CoordinatorLayout ) findViewById(R.id.coordinatorLayout);

        // Crashlytics is initialised through Fabric with debuggable(true) each time this activity
        // is created.
        Crashlytics crashlyticsKit = new Crashlytics();
        Fabric.with(new Fabric.Builder(this)
                .kits(crashlyticsKit)
                .debuggable(true)
                .build());

       Toolbar toolbar = findViewById(R.id.toolbar);
       setSupportActionBar(toolbar);
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
       // pinUsed caches the PIN state; it is re-read after each step that may change the stored
       // PIN.
       pinUsed = isPinUsed();
       initPinOptionsFragment(pinUsed);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The base onResume runs first and may open the PIN prompt if the app was away too long.
        super.onResume();
        if (needReloadOptions){
            initPinOptionsFragment(pinUsed);
            needReloadOptions = false;
        }

        if (needReloadSetup){
            initPinSetupFragment( getString(R.string.title_change_pin_code));
            needReloadSetup = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private boolean isPinUsed(){
        return ! "".equals( UserData.getUserPin() );
    }

    /**
     * Detaching the setup fragment's listener stops its callbacks from reaching this activity once
     * it is replaced; needTurnOff is passed to the options fragment unchanged.
     */
    private void initPinOptionsFragment( boolean needTurnOff ){
        if (mSetupPinCodeFragment != null ){
            mSetupPinCodeFragment.setListener(null);
            mSetupPinCodeFragment = null;
        }
        mOptionsPinCodeFragment = OptionsPinCodeFragment.getInstance(needTurnOff);
        mOptionsPinCodeFragment.setListener( optionsPinCodeFragmentListener );

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, mOptionsPinCodeFragment)
                .commit();

    }
    private void initPinSetupFragment(String title){
        // Mirror of initPinOptionsFragment, so at most one fragment field is non-null after either
        // method runs.
        if (mOptionsPinCodeFragment != null ){
            mOptionsPinCodeFragment.setListener(null);
            mOptionsPinCodeFragment = null;
        }
        mSetupPinCodeFragment = SetupPinCodeFragment.getInstance( title );
        mSetupPinCodeFragment.setListener(setupPinCodeFragmentListener);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, mSetupPinCodeFragment)
                .commit();
    }


    /**
     * Both verification launches allow back and disable fingerprint; they differ only in title and
     * request code, which tells onActivityResult what to do next.
     */
    private void checkPinBeforeTurnOff(){
        Intent starterIntent = new Intent(this, EnterPinActivity.class );
        starterIntent.putExtra(EnterPinActivity.PARAM_CAN_RETURN, true);
        starterIntent.putExtra(EnterPinActivity.PARAM_CUSTOM_TITLE, getString(R.string.title_turn_off_pin));
        starterIntent.putExtra(EnterPinActivity.PARAM_CUSTOM_MESSAGE, getString(R.string.label_enter_old_pin));
        starterIntent.putExtra( EnterPinActivity.PARAM_DISABLE_FINGER_PRINT, true );
        startActivityForResult(starterIntent, REQUEST_CODE_CHECK_PIN_FOR_DELETE);
    }

    private void checkPinBeforeChange(){
        Intent starterIntent = new Intent(this, EnterPinActivity.class );
        starterIntent.putExtra(EnterPinActivity.PARAM_CAN_RETURN, true);
        starterIntent.putExtra(EnterPinActivity.PARAM_CUSTOM_TITLE, getString(R.string.title_change_pin_code));
        starterIntent.putExtra(EnterPinActivity.PARAM_CUSTOM_MESSAGE, getString(R.string.label_enter_old_pin));
        starterIntent.putExtra( EnterPinActivity.PARAM_DISABLE_FINGER_PRINT, true );
        startActivityForResult(starterIntent, REQUEST_CODE_CHECK_PIN_FOR_CHANGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the prompt being closed with back, leaves the PIN and settings
        // unchanged.
        if (requestCode == REQUEST_CODE_CHECK_PIN_FOR_DELETE && resultCode == RESULT_OK) {
            // Fingerprint use is switched off together with the PIN, and pinUsed then re-reads to
            // false so the options fragment is rebuilt for the no-PIN state.
            LocalSettings.setUseFingerPrint(false);
            UserData.storeUserPin("");
            pinUsed = isPinUsed();
            needReloadOptions = true;
        }
        if (requestCode == REQUEST_CODE_CHECK_PIN_FOR_CHANGE && resultCode == RESULT_OK) {
            needReloadSetup = true;
        }
    }
    private void  turnOnOffButtonClicked(){
        // With a PIN set, turning it off first requires verification; without one, setup starts
        // directly with no check.
        if (pinUsed){
            checkPinBeforeTurnOff();
        }else{
            initPinSetupFragment(getString(R.string.title_turn_on_pin));
        }
    }

    OptionsPinCodeFragment.IActions optionsPinCodeFragmentListener = new OptionsPinCodeFragment.IActions(){
        @Override
        public void onTurnOnPinClick() {
            turnOnOffButtonClicked();
        }
        @Override
        public void onChangePinClick() {
            checkPinBeforeChange();
        }
    };

    SetupPinCodeFragment.IActions setupPinCodeFragmentListener  = new SetupPinCodeFragment.IActions() {
        @Override
        public void onErrorInput() {
            showSnackMessageShort(getString(R.string.msg_pin_codes_do_not_match));
        }
        @Override
        public void onSuccessInput() {
            showSnackMessageShort( getString(R.string.msg_pincode_is_set));
            // The state is re-read from UserData rather than assumed, then the options screen
            // returns.
            pinUsed = isPinUsed();
            initPinOptionsFragment(pinUsed);
        }
        @Override
        public void onBackButtonPressed() {
            handleBackButtonKey();
        }
    };

    private void handleBackButtonKey(){
        if (mSetupPinCodeFragment != null ){
            // In setup, state 1 returns to the options screen and any other state restarts the
            // first part of input; with options showing, back closes the activity.
            if (mSetupPinCodeFragment.getCurrentState() == 1){
                initPinOptionsFragment(pinUsed);
            }else{
                mSetupPinCodeFragment.initFirstPart();
            }
        }else if (mOptionsPinCodeFragment != null )
        {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
         handleBackButtonKey();
    }

    /**
     * Short-duration snackbar anchored to the coordinator layout from onCreate.
     */
    protected      void        showSnackMessageShort( String msg ){
        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_SHORT).show();
    }

    protected      void        showSnackMessageLong( String msg ){
        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
    }
}
