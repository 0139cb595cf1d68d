/*
 * Lets a user request a password-reset link by email. The field is prefilled from the
 * "ENTERED_LOGIN" argument and checked against the platform email pattern before RequestService
 * sends the request. On success a snack message appears and the host activity finishes after three
 * seconds. A 404 whose response body names a missing user shows a specific message. Touching
 * anything outside the text inputs hides the keyboard, and while a request runs a progress dialog
 * cancels every pending request when Back is pressed.
 */
package com.selrenix.valocloud.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.springframework.web.client.HttpClientErrorException;

public class ResetPasswordFragment extends BaseNetworkFragment {

    protected String fragmentTitle;

    private Button sendLinkButton;
    private EditText emailEditText;
    private String defaultEmail;

    /**
     * If no view has focus there is no window token to pass, so the method returns without
     * touching the input method manager.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // nothing is focused, so there is no keyboard to hide
        if (currentFocus == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * Walks the whole view tree depth-first and adds a touch listener to every view except the
     * text inputs and their layouts, so tapping elsewhere closes the keyboard while tapping a
     * field keeps it.
     */
    @Override
    public void setupUI(View view) {
        if (!(view instanceof TextInputEditText) && !(view instanceof TextInputLayout)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still receive their clicks after the keyboard is hidden.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reset_password;
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return 0;
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    protected void setErrorState(String message, int recoveringAction) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTitle = getString(R.string.title_forgot_password);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // defaultEmail stays null when the fragment is created without arguments, and defaults
            // to an empty string when the key is missing.
            defaultEmail = arguments.getString("ENTERED_LOGIN", "");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUI(view);
        sendLinkButton = view.findViewById(R.id.sendLinkButton);
        sendLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResetPasswordLinkRequest();
            }
        });
        emailEditText = view.findViewById(R.id.emailTextView);
        emailEditText.setText(defaultEmail);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without setHasOptionsMenu(true), onCreateOptionsMenu would never be called and the
        // toolbar items would not be hidden.
        setHasOptionsMenu(true);
        initInterface();
    }

    private void initInterface() {
        // The title and drawer lock apply only when the host is MainActivity. Locking the drawer
        // closed keeps the navigation drawer from opening over this screen.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.getSupportActionBar().setTitle(fragmentTitle);
            ((MainActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void sendResetPasswordLinkRequest() {

        // The text is not trimmed, so a leading or trailing space makes the pattern check fail and
        // shows the invalid-email message.
        String email = emailEditText.getText().toString();

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showSnackMessageLong(getString(R.string.msg_invalid_email));
            return;
        }

        RequestService.getInstance().performResetPassword(Settings.getContext(),
                email, new RequestService.BaseListener<String>() {
                    @Override
                    public void onRequestSuccess(String result) {
                        showResultWindow();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // Only a 404 is inspected further. The body text is then searched for the
                        // user-not-found phrase, and every other failure is left to
                        // NetworkErrorsHandler.
                        int action = NetworkErrorsHandler.handleError(spiceException);
                        if (action == 404) {
                            if (spiceException instanceof NetworkException) {
                                Throwable cause = ((NetworkException) spiceException).getCause();
                                if (cause instanceof HttpClientErrorException) {
                                    String body = ((HttpClientErrorException) cause).getResponseBodyAsString();
                                    if (body != null && body.contains("Couldn't find User")) {
                                        showSnackMessageShort(getString(R.string.error_msg_username_does_not_exists));
                                    }
                                }
                            }
                        }
                    }
                });
    }

    private void showResultWindow() {
        showSnackMessageShort(getString(R.string.msg_recovery_link_was_sent));
        // The three-second delay gives the snack message time to show before the activity closes.
        // isAdded() guards against finishing after the fragment has already been detached, when
        // getActivity() could be null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    getActivity().finish();
            }
        }, 3000);
    }

    /**
     * Each item is looked up and hidden only if the inflated menu contains it, so menus lacking
     * some of these ids do no harm.
     */
    private void initToolBarMenu(Menu menu) {
        MenuItem menuMultiselect = menu.findItem(R.id.action_multyselect);
        if (menuMultiselect != null) {
            menuMultiselect.setVisible(false);
        }
        MenuItem menuSettings = menu.findItem(R.id.action_settings);
        if (menuSettings != null) {
            menuSettings.setVisible(false);
        }

        MenuItem menuFind = menu.findItem(R.id.action_find);
        if (menuFind != null) {
            menuFind.setVisible(false);
        }

        MenuItem menuSearch = menu.findItem(R.id.action_search);
        if (menuSearch != null) {
            menuSearch.setVisible(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the host activity. Every other item only shows the in-development
        // message, and true is always returned so the event counts as handled.
        if (id == android.R.id.home) {
            getActivity().finish();
        } else {
            inDevelopingMessage();
        }
        return true;
    }

    @Override
    protected void showProgress() {
        // A new dialog is created only when none is showing, so repeated calls do not stack
        // progress dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(getResources().getString(R.string.msg_in_process));
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // On Back key-down, all requests are cancelled and the dialog is dismissed,
                    // and false lets default handling continue. The matching key-up is consumed by
                    // returning true.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            RequestService.getInstance().cancelAllRequest();
                            dialog.dismiss();
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            });
            // Taps outside must not close the dialog, because only the Back path above also
            // cancels the requests.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
