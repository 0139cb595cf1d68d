/*
 * Shows a PIN prompt configured by intent extras and hosts an EnterPinFragment that does the
 * input. The fragment reports back through one listener. A correct PIN clears the background
 * timestamp, returns RESULT_OK and closes the screen. Reaching the try limit logs out, and a
 * confirmed exit clears the PIN and then logs out. Back either closes the screen or sends the task
 * to the background, depending on the caller's extra.
 */
package com.selrenix.valocloud.activity.pincode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.Logout;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.fragments.pincode.EnterPinFragment;
import com.selrenix.valocloud.utils.UserData;

public class EnterPinActivity extends AppCompatActivity {

    public final static  String TAG = "BasePinCodeActivity";
    public final static      String PARAM_CAN_RETURN         = "extra.can.return";
    public final static    	String PARAM_DISABLE_FINGER_PRINT = "extra.disable.fingerprint";
    public final static    	String PARAM_CUSTOM_TITLE = "extra.custom.title";
    public final static    	String PARAM_CUSTOM_MESSAGE = "extra.custom.message";

    private boolean canReturn = false ;
    private boolean disableFingerPrint = false;
    private String msgText = null;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Intent starterIntent = getIntent();
        // Missing extras default to false, so a plain launch, as from BasePinCodeActivity, cannot
        // go back and leaves disableFingerPrint false.
        canReturn           =  starterIntent.getBooleanExtra(PARAM_CAN_RETURN,false);
        disableFingerPrint   = starterIntent.getBooleanExtra( PARAM_DISABLE_FINGER_PRINT,false);
        title   			= starterIntent.getStringExtra(PARAM_CUSTOM_TITLE);
        // A null title becomes "" so that the check below hides the toolbar when no custom title
        // was passed.
        title               = (title == null)? "": title;
        msgText = starterIntent.getStringExtra(PARAM_CUSTOM_MESSAGE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            if (canReturn)
                actionBar.setDisplayHomeAsUpEnabled(true);

            if ("".equals(title)){
                toolbar.setVisibility(View.GONE);
            }else{
                actionBar.setTitle(title);
            }
        }
        initFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NexeticApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NexeticApplication.activityPaused();
    }

    private void initFragment() {
        // msgText stays null when the caller passed no custom message.
        EnterPinFragment fragment = EnterPinFragment.getInstance(msgText, disableFingerPrint, mIEnterPinResultListener);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    /**
     * A field initializer assigns this before onCreate runs, so initFragment already receives a
     * non-null listener even though the field is declared later.
     */
    private EnterPinFragment.IEnterPinResult mIEnterPinResultListener =
            new EnterPinFragment.IEnterPinResult() {
                @Override
                public void onCorrectInput() {
                    handleCorrectInput();
                }

                @Override
                public void onExitConformed() {
                    // The PIN is cleared before logout, so afterwards no PIN counts as set in
                    // BasePinCodeActivity.
                    UserData.storeUserPin("");
                    Logout.logout();
                }

                @Override
                public void onErrorInput(int errorCount) {
                    handleErrorInput(errorCount);
                }
            };;
    private void handleCorrectInput(){
        // A zero timestamp makes the next resume check in BasePinCodeActivity return early instead
        // of reopening this screen.
        UserData.resetMoveToBackgroundTime();
        // OptionPinCodeActivity acts on a verification only when it gets RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
    private
    void    handleErrorInput(int errorCount)    {
        // Example: counts 1 and 2 do nothing, and a count of 3 or more logs out.
        if (errorCount >= BasePinCodeActivity.ENTER_TRIES_COUNT ){
           Logout.logout();
        }
    }

    @Override
    public void onBackPressed() {
        if (canReturn){
            finish();
        }else {
            // When return is not allowed, back moves the whole task to the background and leaves
            // this screen on top, so it cannot be dismissed without the PIN.
            moveTaskToBack(true);
        }
    }
}
