/*
 * Implements a four-digit PIN lock screen with optional fingerprint unlock and reports outcomes
 * through IEnterPinResult. Keypad presses go through onClick to addDigit, which fills the circle
 * indicators and checks the entry against the stored PIN on the fourth digit. A match calls
 * onCorrectInput. A mismatch increments attemptCount, shakes and vibrates, and after 1.2 seconds
 * clears the entry and calls onErrorInput. detectFingerPrint decides fingerprint use in
 * onActivityCreated; onStart then opens DialogUseTouchId and starts a FingerprintHelper scan whose
 * success or failure takes the same paths as a typed PIN.
 */
package com.selrenix.valocloud.fragments.pincode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.utils.FingerprintHelper;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.UserData;

import java.util.ArrayList;
import java.util.List;

public class EnterPinFragment extends Fragment implements View.OnClickListener {

    private static final String PARAM_DISABLE_FINGERPRINT = "PARAM_DISABLE_FINGERPRINT";
    private static final String PARAM_MSG = "PARAM_MSG";
    private static final String PARAM_TITLE = "PARAM_TITLE";

    /**
     * One indicator per PIN digit; index i is filled once at least i+1 digits are entered.
     */
    private ImageView[] circlesImageView = new ImageView[4];
    private TextView msgTextView;
    private ImageView fingerPrintImageView;

    /**
     * Digits typed so far, in order; it never holds more than four because addDigit refuses more.
     */
    private List<Integer> userInput = new ArrayList<Integer>();
    /**
     * Counts wrong tries in this instance, both typed and fingerprint. onCreate resets it to zero,
     * and each onErrorInput call receives it.
     */
    private int attemptCount = 0;

    /**
     * onCreate assigns this on both branches, so the initial value is replaced before anything
     * reads it.
     */
    private boolean disableFingerprint = true;

    private String textMsg = null;

    private IEnterPinResult mListener;

    /**
     * Set only by detectFingerPrint when the device, permission, enrolment, app setting and caller
     * flag all allow it; onStart reads it.
     */
    private boolean canUseFingerPrint = false;

    private TextView mButton00;
    private TextView mButton01;
    private TextView mButton02;
    private TextView mButton03;
    private TextView mButton04;
    private TextView mButton05;
    private TextView mButton06;
    private TextView mButton07;
    private TextView mButton08;
    private TextView mButton09;

    private ImageView mButtonDel;
    private TextView mButtonExit;

    private Vibrator mVibrator;

    /**
     * Non-null while the fingerprint prompt is showing. A scan result clears it, and onPause uses
     * it to decide whether to stop the scan.
     */
    DialogUseTouchId mDialogFragment;
    FingerprintHelper fingerprintHelper;

    /**
     * Passes no arguments, so onCreate falls back to the default prompt text and allows
     * fingerprint.
     */
    public static EnterPinFragment getInstance(IEnterPinResult iEnterPinResult) {

        EnterPinFragment fragment = new EnterPinFragment();
        fragment.setListener(iEnterPinResult);

        return fragment;
    }

    /**
     * A null message leaves PARAM_MSG unset, so the default prompt is shown. The listener is kept
     * in a field, not in the bundle.
     */
    public static EnterPinFragment getInstance(String message, boolean disableFingerPrint, IEnterPinResult iEnterPinResult) {

        EnterPinFragment fragment = new EnterPinFragment();
        Bundle data = new Bundle();
        data.putBoolean(PARAM_DISABLE_FINGERPRINT, disableFingerPrint);
        if (message != null) {
            data.putString(PARAM_MSG, message);
        }
        fragment.setArguments(data);

        fragment.setListener(iEnterPinResult);

        return fragment;
    }

    public void setListener(IEnterPinResult mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        attemptCount = 0;

        Bundle args = getArguments();

        if (args != null) {
            // The default covers a bundle without PARAM_MSG, and a missing fingerprint flag reads
            // as false.
            textMsg = args.getString(PARAM_MSG, getString(R.string.label_enter_pin));
            disableFingerprint = args.getBoolean(PARAM_DISABLE_FINGERPRINT, false);
        } else {
            textMsg = getString(R.string.label_enter_pin);
            disableFingerprint = false;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_pin, container, false);

        circlesImageView[0] = v.findViewById(R.id.circle1);
        circlesImageView[1] = v.findViewById(R.id.circle2);
        circlesImageView[2] = v.findViewById(R.id.circle3);
        circlesImageView[3] = v.findViewById(R.id.circle4);

        msgTextView = v.findViewById(R.id.msgTextView);
        msgTextView.setText(textMsg);

        fingerPrintImageView = v.findViewById(R.id.fingerPrintImageView);
        fingerPrintImageView.setOnClickListener(this);

        mButton00 = v.findViewById(R.id.button_0);
        mButton00.setOnClickListener(this);

        mButton01 = v.findViewById(R.id.button_1);
        mButton01.setOnClickListener(this);

        mButton02 = v.findViewById(R.id.button_2);
        mButton02.setOnClickListener(this);

        mButton03 = v.findViewById(R.id.button_3);
        mButton03.setOnClickListener(this);

        mButton04 = v.findViewById(R.id.button_4);
        mButton04.setOnClickListener(this);

        mButton05 = v.findViewById(R.id.button_5);
        mButton05.setOnClickListener(this);

        mButton06 = v.findViewById(R.id.button_6);
        mButton06.setOnClickListener(this);

        mButton07 = v.findViewById(R.id.button_7);
        mButton07.setOnClickListener(this);

        mButton08 = v.findViewById(R.id.button_8);
        mButton08.setOnClickListener(this);

        mButton09 = v.findViewById(R.id.button_9);
        mButton09.setOnClickListener(this);

        mButtonExit = v.findViewById(R.id.button_exit);
        mButtonExit.setOnClickListener(this);

        mButtonDel = v.findViewById(R.id.button_delete);
        mButtonDel.setOnClickListener(this);


        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before onStart, which reads canUseFingerPrint; the fragment lifecycle calls
        // onActivityCreated first.
        detectFingerPrint();

        if (getActivity() != null) {
            mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed for onOptionsItemSelected to receive the toolbar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        return true;
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Gives a short 50 ms tap feedback on every key, including exit, delete and the
        // fingerprint icon.
        if (mVibrator != null) {
            mVibrator.vibrate(50);
        }

        switch (viewId) {
            case R.id.fingerPrintImageView:
                showFingerPrintDialog();
                break;
            case R.id.button_0:
                addDigit(0);
                break;
            case R.id.button_1:
                addDigit(1);
                break;
            case R.id.button_2:
                addDigit(2);
                break;
            case R.id.button_3:
                addDigit(3);
                break;
            case R.id.button_4:
                addDigit(4);
                break;
            case R.id.button_5:
                addDigit(5);
                break;
            case R.id.button_6:
                addDigit(6);
                break;
            case R.id.button_7:
                addDigit(7);
                break;
            case R.id.button_8:
                addDigit(8);
                break;
            case R.id.button_9:
                addDigit(9);
                break;
            case R.id.button_exit:
                exit();
                break;
            case R.id.button_delete:
                removeLastDigit();
                break;

        }
    }

    /**
     * Example: userCount 2 fills circles 0 and 1 and empties 2 and 3. Redrawing all four also
     * undoes an earlier fill after a delete.
     */
    private void drawCircles(int userCount) {
        for (int i = 0; i < 4; i++) {
            if (i < userCount) {
                circlesImageView[i].setImageResource(R.drawable.circle_fill);
            } else {
                circlesImageView[i].setImageResource(R.drawable.circle);
            }
        }

    }

    private void clearState() {
        for (int i = 0; i < 4; i++) {
            circlesImageView[i].setImageResource(R.drawable.circle);
        }
        userInput.clear();
    }

    /**
     * Presses are ignored while four digits are held. This covers the 1.2 s error delay before
     * clearState, and the time after a correct entry, since success does not clear the list.
     */
    private void addDigit(int digit) {
        if (userInput.size() < 4) {
            userInput.add(digit);

            drawCircles(userInput.size());

            // The fourth digit triggers the check at once; there is no confirm key.
            if (userInput.size() == 4) {
                if (checkPin(userInput)) {
                    pinEnterCorrect();
                } else {
                    pinEnterIncorrect();
                }
            }

        }

    }

    /**
     * Does nothing when the entry is empty.
     */
    private void removeLastDigit() {
        if (userInput.size() > 0) {
            userInput.remove(userInput.size() - 1);
            drawCircles(userInput.size());
        }
    }

    private void pinEnterCorrect() {
        if (mListener != null) {
            mListener.onCorrectInput();
        }
    }

    /**
     * Wrong typed PINs and fingerprint failures both lead here, so both count toward attemptCount.
     * The shake animation applies to the whole fragment view.
     */
    private void pinEnterIncorrect() {
        attemptCount++;
        showErrorState();
        getView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shaking));
    }

    private void showErrorState() {
        for (int i = 0; i < 4; i++) {
            circlesImageView[i].setImageResource(R.drawable.circle_fill_error);
        }

        if (mVibrator != null) {
            mVibrator.vibrate(500);
        }

        // The delay keeps the red circles visible for 1.2 s. The listener hears about the error
        // only after the entry is cleared, and gets the updated count.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearState();
                if (mListener != null) {
                    mListener.onErrorInput(attemptCount);
                }

            }
        }, 1200);
    }


    /**
     * Digits are joined in order, so [0,4,1,9] becomes "0419" with its leading zero kept, then
     * compared as a string with the stored PIN.
     */
    private boolean checkPin(List<Integer> userInput) {
        if (userInput.size() == 4) {
            String pin = String.valueOf(userInput.get(0)) + String.valueOf(userInput.get(1)) +
                    String.valueOf(userInput.get(2)) + String.valueOf(userInput.get(3));

            if (pin.equals(UserData.getUserPin())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The exit key does not leave directly: only Confirm in the dialog calls onExitConformed, and
     * Cancel does nothing.
     */
    private void exit() {
        DialogPinConfirmLogout dialogPinConfirmLogout = DialogPinConfirmLogout.newInstance(new DialogPinConfirmLogout.IButtonClick() {
            @Override
            public void onAcceptClicked() {
                if (mListener != null) {
                    mListener.onExitConformed();
                }
            }

            @Override
            public void onCancelClicked() {

            }
        });
        dialogPinConfirmLogout.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * The dismiss listener releases the scanner whichever way the prompt closes, including its own
     * cancel button. The prompt is shown before the scan starts.
     */
    private void showFingerPrintDialog() {
        mDialogFragment = DialogUseTouchId.newInstance();
        mDialogFragment.setDismissListener(new DialogUseTouchId.IOnDismiss() {
            @Override
            public void onDismiss() {
                fingerprintHelper.release();
            }
        });
        mDialogFragment.show(getActivity().getSupportFragmentManager(), null);
        initFingerPrintListener();
    }

    /**
     * Below API M no helper is created and no scan starts, though the prompt is still shown.
     */
    private void initFingerPrintListener(){
        fingerprintHelper = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHelper = new FingerprintHelper(getActivity(), new FingerprintHelper.IAuthResult() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onSuccess() {
                    // Clearing the reference before reporting keeps onPause from acting on a
                    // prompt that is already closed.
                    if (mDialogFragment != null) {
                        mDialogFragment.dismiss();
                        mDialogFragment = null;
                    }
                    pinEnterCorrect();
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onFailed() {
                    if (mDialogFragment != null) {
                        mDialogFragment.dismiss();
                        mDialogFragment = null;
                    }
                    pinEnterIncorrect();
                }
            });

            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintHelper.startAuth(fingerprintManager, null);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onPause() {
        super.onPause();
        Log.d("TEST321", "EnterPinFragment.onPause()");
        // Only while a prompt is open: it stops the scan through the helper and closes the prompt.
        if (mDialogFragment != null) {
            fingerprintHelper.release();
            mDialogFragment.dismiss();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen reopens the fingerprint prompt when it
        // is allowed.
        if (canUseFingerPrint && !disableFingerprint) {
            showFingerPrintDialog();
        }
    }

    private void detectFingerPrint() {
        // Fingerprint stays off unless every check passes: API M or later, a manager with hardware
        // present, USE_FINGERPRINT granted, at least one enrolled finger, the app setting on, and
        // fingerprint not disabled by the caller. Only then is the icon shown and
        // canUseFingerPrint set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            } else {
                // Checks whether the fingerprint permission is granted
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Check whether at least one fingerprint is registered
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                    } else {
                        // Checks whether the user enabled fingerprint unlock in the app settings

                        if (!LocalSettings.isUseFingerPrint()) {

                        } else {

                            if (!disableFingerprint) {

                                canUseFingerPrint = true;
                                fingerPrintImageView.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * onErrorInput receives the running count of wrong tries, for example 3 after the third wrong
     * PIN.
     */
    public interface IEnterPinResult {
        public void onCorrectInput();

        public void onErrorInput(int attemptCount);

        public void onExitConformed();
    }
}
