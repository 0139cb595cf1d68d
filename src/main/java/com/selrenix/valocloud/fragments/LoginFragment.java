/*
 * Login screen acting as the passive view for a presenter. It builds the server, login and
 * password fields and turns button clicks and Enter keys into presenter calls. It carries out the
 * presenter's requests to show or clear errors, show a progress dialog, ask for the phone-state
 * permission and open the next activity. The presenter is created and attached in onCreate, told
 * the screen is ready in onViewCreated once the fields exist, and dropped in onDestroy. Typing in
 * a field clears that field's error through a shared text-watcher helper, and the content block
 * re-centres itself when it cannot fit above the image.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.PresentationActivity;
import com.selrenix.valocloud.clean_arch_try.presenter.ILoginFragmentPresenter;
import com.selrenix.valocloud.clean_arch_try.presenter.LoginFragmentPresenter;
import com.selrenix.valocloud.clean_arch_try.view.ILoginFragmentView;
import com.selrenix.valocloud.fragments.BaseDialogFragment;
import com.selrenix.valocloud.fragments.MessageDialogFragment;
import com.selrenix.valocloud.fragments.MyFileListFragment;
import com.selrenix.valocloud.fragments.ResetPasswordFragment;

/**
 * Вход в приложение
 */
public class LoginFragment extends BaseFragment implements ILoginFragmentView, View.OnClickListener, View.OnLayoutChangeListener {

    private static final String SERVER = "server.example";
    private static final String LOGIN = "user@mail.example";
    private static final String PASSWORD= "<PASSWORD>";

    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult to recognise this screen's answer.
     */
    private final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;
    /**
     * Set in onCreate and kept attached until onDestroy; onClick still checks it for null.
     */
    ILoginFragmentPresenter mPresenter;

    /**
     * The window token comes from the focused view, so with nothing focused there is no window to
     * hide the keyboard from and the method returns.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) return;
        inputMethodManager.hideSoftInputFromWindow(
                currentFocus.getWindowToken(), 0);
    }

    /**
     * Walks the whole view tree recursively. Every view except the two text-input types gets a
     * touch listener that hides the keyboard, so tapping anywhere outside a field closes it. The
     * listener returns false, so the touch still reaches the view's normal handling. Children of a
     * TextInputLayout are still visited, because it is a ViewGroup. Any touch listener a view
     * already had is replaced.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof TextInputEditText)
                && !(view instanceof TextInputLayout)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public static LoginFragment createInstance() {
        return new LoginFragment();
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        // Zero: this screen has no empty-state placeholder layout.
        return 0;
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        // The same layout that onCreateView inflates directly.
        return R.layout.fragment_login_ex;
    }

    @Override
    protected void setErrorState(String errorMessage, int statusCode) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields are still null here; the first presenter call made after they are filled
        // is onFragmentStart in onViewCreated.
        mPresenter = new LoginFragmentPresenter();
        mPresenter.attachView(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keyboard-hiding touch listeners are installed before the presenter starts driving the
        // view.
        setupUI(view);
        mPresenter.onFragmentStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with attachView in onCreate so the presenter stops calling this view after it is
        // destroyed.
        mPresenter.dropView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes a still-showing progress dialog so it does not stay on screen after the fragment
        // leaves its activity.
        hideProgress();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A height of zero means the view has not been measured yet, so the fit test below would
        // be meaningless.
        if (v.getHeight() <=0 ) return;
        RelativeLayout mainLl;
        try {
            // Only a RelativeLayout parent has the image and the ABOVE rule this method adjusts;
            // any other parent leaves the layout untouched.
            mainLl = (RelativeLayout) v.getParent();
        }catch (ClassCastException e){
            return;
        }
        if (mainLl == null) return;
        ImageView imageView = mainLl.findViewById(R.id.imageView);
        if (imageView == null) return;
        // Content does not fit together with the image: drop the "above" rule and center it
        if ((v.getHeight() + imageView.getHeight()) >= mainLl.getHeight()){
            RelativeLayout.LayoutParams layoutParams;
            try {
                layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            } catch (ClassCastException e){
                return;
            }
            // An anchor of 0 clears the ABOVE rule, so the content is no longer pushed above the
            // image.
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
            v.setLayoutParams(layoutParams);
            ((LinearLayout)v).setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    private LinearLayout errorLinearLayout;
    private TextView errorMessageTextView;

    private TextInputLayout serverInputLayout, loginInputLayout, passwordInputLayout;
    private TextInputEditText serverEditText, loginEditText, passwordEditText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Every view reference below comes from this inflated tree; the layout must contain each
        // id looked up here.
        View view = inflater.inflate(R.layout.fragment_login_ex, null);
        LinearLayout mainLl = view.findViewById(R.id.content);
        mainLl.addOnLayoutChangeListener(this);
        serverInputLayout = view.findViewById(R.id.serverTextInputLayout);
        serverEditText = view.findViewById(R.id.serverEditText);
        serverEditText.setOnClickListener(this);
        // Every Enter event on the server field is consumed, so the key itself does nothing in the
        // field. Only the key-up moves focus to the login field and puts the cursor at the end of
        // its text.
        serverEditText.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        loginEditText.requestFocus();
                        loginEditText.setSelection(loginEditText.getText().length());
                    }
                }
                return true;
            }
            return false;
        });

        loginInputLayout = view.findViewById(R.id.loginTextInputLayout);
        loginEditText = view.findViewById(R.id.loginEditText);
        loginEditText.setOnClickListener(this);
        // Same handling as the server field: Enter up moves focus to the password field with the
        // cursor at the end.
        loginEditText.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        passwordEditText.requestFocus();
                        passwordEditText.setSelection(passwordEditText.getText().length());
                    }
                }
                return true;
            }
            return false;
        });

        passwordInputLayout = view.findViewById(R.id.passwordTextInputLayout);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        passwordEditText.setOnClickListener(this);
        // Unlike the other fields, action happens on key-down. One Enter press starts a single
        // login attempt, and the unconsumed key-up is passed on.
        passwordEditText.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                mPresenter.onLoginButtonClick();
                return true;
            }
            return false;
        });

        // The callback is set at the end of the chain. It must be in place before any registered
        // field's text changes, because the listeners call it unconditionally.
        mMultiTextWatcher
                .registerEditText(serverEditText)
                .registerEditText(loginEditText)
                .registerEditText(passwordEditText)
                .setCallback(new TextWatcherWithInstance() {
                    @Override
                    public void beforeTextChanged(EditText editText, CharSequence s,
                                                  int start, int count,
                                                  int after) {
                    }
                    @Override
                    public void onTextChanged(EditText editText, CharSequence s,
                                              int start, int before,
                                              int count) {
                        // The changed field is identified by its id, and only that field's error
                        // is cleared. Editing the server field leaves a login error visible.
                        switch (editText.getId()) {
                            case R.id.serverEditText:
                                hideServerError();
                                break;
                            case R.id.loginEditText:
                                hideLoginError();
                                break;
                            case R.id.passwordEditText:
                                hidePasswordError();
                                break;
                                default:
                        }
                    }
                    @Override
                    public void afterTextChanged(EditText editText, Editable s) {
                    }
                });
        errorLinearLayout = view.findViewById(R.id.errorMessageLayout);
        errorMessageTextView = view.findViewById(R.id.errorMessageTextView);

        Button loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        Button forgotPasswordButton = view.findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(this);

        return view;
    }

    /**
     * Lets one callback serve several EditTexts. Each registered field gets its own TextWatcher
     * that forwards every event together with that field, so the callback can tell the fields
     * apart. Calling setCallback again replaces the callback for every field already registered.
     */
    public static class MultiTextWatcher {
        private TextWatcherWithInstance callback;
        public MultiTextWatcher setCallback(TextWatcherWithInstance callback) {
            this.callback = callback;
            return this;
        }
        public MultiTextWatcher registerEditText(final EditText editText) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    callback.beforeTextChanged(editText, s, start, count, after);
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    callback.onTextChanged(editText, s, start, before, count);
                }
                @Override
                public void afterTextChanged(Editable s) {
                    callback.afterTextChanged(editText, s);
                }
            });
            return this;
        }
    }
    /**
     * Created with the fragment; fields are registered with it in onCreateView.
     */
    MultiTextWatcher mMultiTextWatcher = new MultiTextWatcher();
    interface TextWatcherWithInstance {
        void beforeTextChanged(EditText editText, CharSequence s, int start,
                               int count, int after);

        void onTextChanged(EditText editText, CharSequence s, int start,
                           int before, int count);

        void afterTextChanged(EditText editText, Editable s);
    }


    @Override
    public void onClick(View v) {
        // The three edit texts also use this listener but match no case, so clicking them does
        // nothing here.
        switch (v.getId()){
            case R.id.loginButton:
                if (mPresenter != null){
                    mPresenter.onLoginButtonClick();
                }
                break;
            case R.id.forgotPasswordButton:
                if (mPresenter != null){
                    mPresenter.onForgotPasswordButtonClick();
                }
        }
    }

    @Override
    public boolean checkPhoneStatePermission(){
        // Needs an attached activity, since the check runs against getActivity().
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestPhoneStatePermission(){
        // When the system says a rationale is due, an explanation dialog is shown first, and its
        // positive button makes the actual request. Otherwise the request goes straight to the
        // system. The negative button only dismisses the dialog, and the presenter hears nothing.
        boolean mustShowRationale = shouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE);
        if (mustShowRationale){
            showExplainForPermissionDialog();
        }else{
            requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    private void showExplainForPermissionDialog(){
        MessageDialogFragment.newInstance(
                new BaseDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment pDialog) {
                        pDialog.dismiss();
                        requestPermissions(
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                PERMISSIONS_REQUEST_READ_PHONE_STATE);
                    }
                    @Override
                    public void onDialogNegativeClick(DialogFragment pDialog) {
                        pDialog.dismiss();
                    }
                },
                getString(R.string.title_attention),
                getString(R.string.msg_explain_need_permission_read_phone_state))
                .show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only this screen's request code is handled, and only the first result is read. The
        // presenter is notified on a grant only; a denial produces no call.
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE){
            if (permissions.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    mPresenter.onPermissionAccept();
                }
            }
        }
    }

    @Override
    public void hideAllErrors() {
        // Each hide method below does nothing when its error is already off, so calling this on a
        // clean form is harmless.
        hideServerError();
        hideLoginError();
        hidePasswordError();
        hideCommonError();
    }

    @Override
    public void showServerError(int resId) {
        showErrorBase(resId, serverInputLayout);
    }

    @Override
    public void hideServerError() {
        // Typing calls this on every keystroke. After the first clear, errorEnabled is false and
        // later keystrokes skip the work.
        if (serverInputLayout.isErrorEnabled()) {
            showErrorBase(0, serverInputLayout);
        }
    }

    @Override
    public void showLoginError(int resId) {
        showErrorBase(resId, loginInputLayout);
    }

    @Override
    public void hideLoginError() {
        if (loginInputLayout.isErrorEnabled()) {
            showErrorBase(0, loginInputLayout);
        }
    }

    @Override
    public void showPasswordError(int resId) {
        showErrorBase(resId, passwordInputLayout);
    }

    @Override
    public void hidePasswordError() {
        if (passwordInputLayout.isErrorEnabled()) {
            showErrorBase(0, passwordInputLayout);
        }
    }

    @Override
    public void showCommonError(int resId) {
        // The common error is a separate banner, independent of the per-field errors on the input
        // layouts.
        errorLinearLayout.setVisibility(View.VISIBLE);
        errorMessageTextView.setText(getString(resId));
    }

    @Override
    public void hideCommonError() {
        errorLinearLayout.setVisibility(View.GONE);
        // Emptied as well as hidden, so a later show always sets fresh text.
        errorMessageTextView.setText("");
    }

    @Override
    public void showCommonError(String errorMessage) {
        errorLinearLayout.setVisibility(View.VISIBLE);
        errorMessageTextView.setText(errorMessage);
    }

    // resId == 0 clears the error state of the layout
    private void showErrorBase(int resId, TextInputLayout textInputLayout){
        // The edit text is found by this tag inside the layout. Each input field in the layout
        // must carry it, or editText is null.
        TextInputEditText editText = (TextInputEditText)textInputLayout.findViewWithTag("inputEditTex");
        // resId 0 is the clear request used by the hide methods. It removes the warning icon and
        // switches the error text off.
        if (resId == 0) {
            editText.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    null);
            textInputLayout.setErrorEnabled(false);
            textInputLayout.setErrorTextAppearance(R.style.error_text_appearance);
            textInputLayout.setError(null);
        } else {
            // A nonzero id adds a warning icon at the field's end, focuses the field with the
            // cursor at the end, and shows the message. When several field errors are shown in a
            // row, the last one keeps focus.
            editText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, getResources().getDrawable(R.drawable.icon_warning_yellow), null);
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setErrorTextAppearance(R.style.error_text_appearance);
            textInputLayout.setError(getString(resId));
        }
    }

    @Override
    public void setServerText(String text) {
        serverEditText.setText(text);
    }

    @Override
    public void setLoginText(String text) {
        loginEditText.setText(text);
    }

    @Override
    public String getServerText(){
        // Reads the current field contents each call; nothing is cached between calls.
        return serverEditText.getText().toString();
    }

    @Override
    public String getLoginText() {
        return loginEditText.getText().toString();
    }

    @Override
    public String getPasswordText() {
        return passwordEditText.getText().toString();
    }

    /**
     * Kept so hideProgress and later showProgress calls can find the dialog currently on screen.
     */
    protected ProgressDialog dialog;
    @Override
    public void showProgress() {
        // A second call while a dialog is showing reuses it instead of stacking another.
        if (dialog != null && dialog.isShowing()) return;
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.msg_in_process));
        // Back dismisses the dialog on key-down, and the key-up is consumed. Only back or
        // hideProgress can close it, because outside touches are disabled. The presenter is not
        // told about a dismissal by back.
        dialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    dialog.dismiss();
                    return false;
                }
                return true;
            }
            return false;
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void startApplication() {
        if (getActivity() != null) {
            Intent starter = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TASK with NEW_TASK starts MainActivity as a fresh task, so back cannot return
            // to the login screen. The extra names the fragment class MainActivity should show.
            starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            starter.putExtra("name.fragment.extra", MyFileListFragment.class.getName());
            getActivity().startActivity(starter);
            getActivity().finish();
        }
    }

    @Override
    public void startPresentation() {
        if (getActivity() != null) {
            Intent starter = new Intent(getActivity(), PresentationActivity.class);
            getActivity().startActivity(starter);
            // The current activity is finished, so the presentation replaces the login screen.
            getActivity().finish();
        }
    }

    @Override
    public void startForgotPassword() {
        // The current activity is not finished, so back returns to this screen. Whatever login is
        // typed is passed along under ENTERED_LOGIN, nested in the fragment-arguments bundle.
        if (getActivity() != null) {
            Intent starter = new Intent(getActivity(), MainActivity.class);
            starter.putExtra("name.fragment.extra", ResetPasswordFragment.class.getName());
            String enteredLogin = loginEditText.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putString("ENTERED_LOGIN", enteredLogin);
            starter.putExtra("args.fragment.extra", bundle);
            startActivity(starter);
        }
    }

    @Override
    public Context getCtx() {
        // Returns null when the fragment is not attached to an activity.
        return getActivity();
    }
}
