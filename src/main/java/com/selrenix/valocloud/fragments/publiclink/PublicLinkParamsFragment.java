/*
 * Collects the options for a public link to a node and hands a PublicExternalLink built from them
 * to the host through IActionCallback. The options are read or write access, an optional password,
 * an optional expiry date and time, and a note. The node, an optional existing link and a target
 * flag arrive as arguments from newInstance. onCreate derives the starting date and time,
 * onCreateView binds the widgets and pre-fills them, and the fragment itself receives every click,
 * touch and check change. With no existing link the create button builds a new link; otherwise it
 * builds an update keyed by the old slug, while date and time come back from separate picker
 * dialogs through onActivityResult and survive recreation via the saved instance state.
 */
package com.selrenix.valocloud.fragments.publiclink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.publiclink.PublicLinkActivity;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.fragments.dialogs.DatePickerFragment;
import com.selrenix.valocloud.fragments.dialogs.TimePickerFragment;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.utils.DTUtil;
import com.selrenix.valocloud.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Serves as its own listener for the checkboxes, the clickable date and time views, the buttons
 * and the password field's touches, and dispatches each event by view id.
 */
public class PublicLinkParamsFragment extends Fragment
        implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, View.OnTouchListener {

    /**
     * Implemented by the host; each back or cancel call receives the fromTarget flag unchanged, so
     * the host can tell which screen opened this one.
     */
    public interface IActionCallback {
        void onBackButtonClick(int flag);

        void onCreateButtonClick(PublicExternalLink link);

        void onCancelButtonClick(int flag);

        void showMessage(String msg);
    }

    protected ProgressBar progressBar;
    private IActionCallback mListener;
    private static final String ARG_NODE = "arg.node";
    private static final String ARG_LINK = "arg.link";
    private static final String ARG_FLAG_TARGET = "arg.flag.target";
    private static final int REQUEST_DATE = 111;
    private static final int REQUEST_TIME = 112;
    private static final String STATE_SELECTED_DATE = "state.selected.date";
    private static final String STATE_SELECTED_TIME = "state.selected.time";
    private Node currentNode;
    /**
     * Scratch value holding the caret position across a transformation-method swap in the password
     * field.
     */
    private int cursorPosition;
    private PublicExternalLink currentLink;
    /**
     * Overwritten in onCreate from the arguments, where 3 is also the fallback when the flag is
     * absent.
     */
    private int fromTarget = 3;
    /**
     * When setDateLimit combines these, selectedDate supplies only the year, month and day, and
     * selectedTime only the hour and minute.
     */
    private Date selectedDate, selectedTime;
    private ImageView nodeIconImageView;
    private TextView nodeNameTextView;
    private TextView nodeInfoTextView;
    private RadioButton readRadioButton, writeRadioButton;
    private CheckBox usePasswordCheckBox, useDateTimeCheckBox;
    private LinearLayout useDateTimeBlock, passwordLinearLayoutBlock;
    private EditText passwordEditText, noteEditText;
    private TextView selectDateTextView, selectTimeTextView;
    private Button buttonCreate, buttonCancel;

    public void setActionListener(IActionCallback listener) {
        mListener = listener;
    }

    /**
     * ARG_LINK is only put when link is non-null, so getSerializable in onCreate returns null for
     * a new link and the screen stays in create mode.
     */
    public static PublicLinkParamsFragment newInstance(Node node, PublicExternalLink link, int fromTarget) {
        PublicLinkParamsFragment fragment = new PublicLinkParamsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NODE, node);
        if (link != null) {
            args.putSerializable(ARG_LINK, link);
        }
        args.putInt(ARG_FLAG_TARGET, fromTarget);
        fragment.setArguments(args);
        return fragment;
    }

    public int getFromTarget() {
        return this.fromTarget;
    }

    @Override
    public void onDetach() {
        // Clearing the listener makes the null checks in the click and back handlers skip
        // callbacks that arrive after the host is gone.
        mListener = null;
        currentNode = null;
        currentLink = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected receives the action bar's home item.
        setHasOptionsMenu(true);
        drawHeader();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedDate = new Date();
        // The default expiry is a week ahead: 7 × 24 × 3600 × 1000 = 604800000 ms. The time part
        // starts as the current moment.
        selectedDate.setTime(selectedDate.getTime() + 604800000L); //7days
        selectedTime = new Date();
        currentNode = (Node) getArguments().getSerializable(ARG_NODE);
        currentLink = (PublicExternalLink) getArguments().getSerializable(ARG_LINK);
        fromTarget = getArguments().getInt(ARG_FLAG_TARGET, 3);

        // For an existing link with an expiry, both fields take that instant, replacing the
        // one-week default.
        if (currentLink != null) {
            if (currentLink.getExpiresAt() != null) {
                long time = DTUtil.getTimestampMs(currentLink.getExpiresAt());
                selectedDate = new Date(time);
                selectedTime = new Date(time);
            }
        }
        // Saved picker values win over both defaults, but only if both were saved; otherwise the
        // values set above stay.
        if (savedInstanceState != null
                && savedInstanceState.getSerializable(STATE_SELECTED_DATE) != null
                && savedInstanceState.getSerializable(STATE_SELECTED_TIME) != null) {
            selectedDate = (Date) savedInstanceState.getSerializable(STATE_SELECTED_DATE);
            selectedTime = (Date) savedInstanceState.getSerializable(STATE_SELECTED_TIME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTED_DATE, selectedDate);
        outState.putSerializable(STATE_SELECTED_TIME, selectedTime);
    }

    private void fillNodeHeader() {
        if (currentNode != null) {
            nodeNameTextView.setText(currentNode.getName());
            nodeInfoTextView.setText(Util.getNodeInfoString(currentNode));
            nodeIconImageView.setImageResource(MimeType.getIconForFile(currentNode.getName(),
                    currentNode.isFile(), false));
        }
    }

    private void fillLinkProperties() {
        if (currentLink != null) {
            if (currentLink.isReadOnly()) {
                readRadioButton.setChecked(true);
            } else {
                writeRadioButton.setChecked(true);
            }
            // A link that is not password-less only ticks the box here; the existing password
            // itself is not loaded into the field.
            if (!currentLink.isPasswordLess()) {
                usePasswordCheckBox.setChecked(true);
            }
            if (currentLink.getExpiresAt() != null) {
                useDateTimeCheckBox.setChecked(true);
            }
            if (currentLink.getComment() != null) {
                noteEditText.setText(currentLink.getComment());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_public_link, container, false);
        nodeIconImageView = view.findViewById(R.id.nodeIconImageView);
        nodeNameTextView = view.findViewById(R.id.nodeNameTextView);
        nodeInfoTextView = view.findViewById(R.id.nodeInfoTextView);
        readRadioButton = view.findViewById(R.id.radioButtonRead);
        writeRadioButton = view.findViewById(R.id.radioButtonWrite);
        // A file link offers no write option; INVISIBLE rather than GONE keeps the button's space
        // in the layout.
        if (currentNode != null && currentNode.isFile()) {
            writeRadioButton.setVisibility(View.INVISIBLE);
        }
        usePasswordCheckBox = view.findViewById(R.id.usePasswordCheckBox);
        // The listener is attached before fillLinkProperties runs, so its setChecked calls also
        // fire onCheckedChanged and open the password and date blocks for an existing link.
        usePasswordCheckBox.setOnCheckedChangeListener(this);

        passwordLinearLayoutBlock = view.findViewById(R.id.passwordLinearLayoutBlock);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        passwordEditText.setOnTouchListener(this);
        useDateTimeBlock = view.findViewById(R.id.dateTimeBlock);
        useDateTimeCheckBox = view.findViewById(R.id.timeLimitCheckBox);
        useDateTimeCheckBox.setOnCheckedChangeListener(this);

        selectDateTextView = view.findViewById(R.id.dateTextView);
        selectDateTextView.setText(Util.dateString(selectedDate));
        selectDateTextView.setOnClickListener(this);

        selectTimeTextView = view.findViewById(R.id.timeTextView);
        selectTimeTextView.setText(Util.timeString(selectedTime));
        selectTimeTextView.setOnClickListener(this);

        noteEditText = view.findViewById(R.id.noteEditText);
        buttonCreate = view.findViewById(R.id.buttonCreate);
        buttonCreate.setOnClickListener(this);
        if (currentLink != null) {
            // Same button, relabelled; buttonCreateClick picks create or update by whether
            // currentLink is null.
            buttonCreate.setText(R.string.btn_change);
        }
        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progress);
        fillNodeHeader();
        fillLinkProperties();
        return view;
    }

    public void closeProgress() {
        // isAdded guards calls the host may make before the view exists or after the fragment is
        // removed.
        if (isAdded() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void openProgress() {
        if (isAdded() && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the password only while a finger is held on the eye icon. A press counts as on the
     * icon when its raw x lies within the right compound drawable's width plus 10 px of the
     * field's right edge, which relies on such a drawable being set. On release or cancel, the
     * text is masked again only if it is currently shown, that is, if the transformation method is
     * null. Returning true consumes the event so the field does not also handle it.
     */
    private boolean handleShowPasswordClick(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getRawX() >= (passwordEditText.getRight()
                    - passwordEditText.getCompoundDrawables()[2].getBounds().width() - 10)) {
                showPasswordText();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (passwordEditText.getTransformationMethod() == null) {
                hidePasswordText();
                return true;
            }
        }
        return false;
    }

    private void hidePasswordText() {
        // The caret position is stored before the swap and restored after it, so the caret stays
        // where the user left it.
        cursorPosition = passwordEditText.getSelectionStart();
        TransformationMethod method = new PasswordTransformationMethod();
        passwordEditText.setTransformationMethod(method);
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_eye_gray, 0);
        passwordEditText.setSelection(cursorPosition);
    }

    private void showPasswordText() {
        cursorPosition = passwordEditText.getSelectionStart();
        // A null transformation method shows the raw text; handleShowPasswordClick tests for this
        // null to know the password is visible.
        passwordEditText.setTransformationMethod(null);
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_eye_blue, 0);
        passwordEditText.setSelection(cursorPosition);
    }

    private void buttonCancelClick() {
        hideKeyboard();
        if (mListener != null) {
            mListener.onCancelButtonClick(fromTarget);
        }
    }

    private void buttonCreateClick() {
        hideKeyboard();
        if (mListener != null) {
            // A null result from either builder means validation failed, and nothing is sent to
            // the host.
            if (currentLink == null) {
                //create new link
                PublicExternalLink link = createLinkObject(currentNode.getId());
                if (link != null) {
                    mListener.onCreateButtonClick(link);
                }
            } else {
                //update link
                PublicExternalLink link = getLinkForUpdate(currentLink);
                if (link != null) {
                    mListener.onCreateButtonClick(link);
                }
            }
        }
    }

    /**
     * Builds a link from the form carrying the old slug. Unlike createLinkObject, it uses empty
     * strings where an option is off: an unchecked password box gives "", no time limit gives an
     * empty expiry, and an empty note gives "". A checked password box with blank text yields a
     * null password rather than an error message.
     */
    private PublicExternalLink getLinkForUpdate(PublicExternalLink oldLink) {
        PublicExternalLink link = new PublicExternalLink();
        link.setSlug(oldLink.getSlug());

        if (readRadioButton.isChecked()) {
            link.setReadOnly(true);
        } else {
            link.setReadOnly(false);
        }
        if (usePasswordCheckBox.isChecked()) {
            String pwd = passwordEditText.getText().toString().trim();
            if (pwd.isEmpty()) {
                link.setLocalPassword(null);
            } else {
                link.setLocalPassword(pwd);
            }
        } else {
            link.setLocalPassword("");
        }
        if (useDateTimeCheckBox.isChecked()) {
            setDateLimit(link);
        } else {
            link.setExpiresAt("");//no limit
        }
        String note = noteEditText.getText().toString().trim();
        if (note.isEmpty()) {
            link.setComment("");
        } else {
            link.setComment(note);
        }
        return link;
    }

    /**
     * Builds a new link for nodeId with a null slug, and options that are off are left null. A
     * checked password box holding only whitespace is rejected: showMessage reports it and null is
     * returned, so buttonCreateClick sends nothing.
     */
    private PublicExternalLink createLinkObject(String nodeId) {
        PublicExternalLink link = new PublicExternalLink();
        link.setSlug(null);
        link.setNodeId(nodeId);
        if (readRadioButton.isChecked()) {
            link.setReadOnly(true);
        } else {
            link.setReadOnly(false);
        }
        if (usePasswordCheckBox.isChecked()) {
            String pwd = passwordEditText.getText().toString().trim();
            if (pwd.isEmpty()) {
                if (mListener != null) {
                    mListener.showMessage(getString(R.string.error_msg_password_can_not_be_empty));
                }
                return null;
            } else {
                link.setLocalPassword(pwd);
            }
        } else {
            link.setLocalPassword(null);
        }
        if (useDateTimeCheckBox.isChecked()) {
            setDateLimit(link);
        } else {
            link.setExpiresAt(null);//no limit
        }
        String note = noteEditText.getText().toString().trim();
        if (note.isEmpty()) {
            link.setComment(null);
        } else {
            link.setComment(note);
        }
        return link;
    }

    /**
     * Joins the calendar day of selectedDate with the hour and minute of selectedTime in the
     * default time zone, with seconds zeroed. For example, a date result of day D and a time
     * result of 14:30 gives D at 14:30:00 local time. The millisecond value is then divided by
     * 1000 and passed to DTUtil.getISODateString as seconds.
     */
    private void setDateLimit(PublicExternalLink link) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(selectedTime);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        GregorianCalendar calendar = new GregorianCalendar(year, month, day,
                hours, minutes);
        long time = calendar.getTime().getTime();//msec
        link.setExpiresAt(DTUtil.getISODateString(time / 1000));
    }

    private void openDateDialog() {
        FragmentManager fm = getFragmentManager();
        DatePickerFragment dlg = DatePickerFragment.newInstance(selectedDate);
        // The target fragment and request code route the picker's result back to onActivityResult
        // here.
        dlg.setTargetFragment(this, REQUEST_DATE);
        dlg.show(fm, "");

    }

    private void openTimeDialog() {
        FragmentManager fm = getFragmentManager();
        TimePickerFragment dlg = TimePickerFragment.newInstance(selectedTime);
        dlg.setTargetFragment(this, REQUEST_TIME);
        dlg.show(fm, "");
    }

    private void drawHeader() {
        // Assumes the host is a PublicLinkActivity; any other activity makes this cast throw.
        PublicLinkActivity activity = (PublicLinkActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.title_link_options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pickers return their Date under the same extra key, so the request code alone tells
        // date from time. A result other than RESULT_OK leaves the current values untouched.
        if (requestCode == REQUEST_DATE && resultCode == Activity.RESULT_OK) {
            selectedDate = (Date) data.getSerializableExtra("extra.intent.result.date");
            drawDate(selectedDate);
        }
        if (requestCode == REQUEST_TIME && resultCode == Activity.RESULT_OK) {
            selectedTime = (Date) data.getSerializableExtra("extra.intent.result.date");
            drawTime(selectedTime);
        }
    }

    private void drawDate(Date date) {
        selectDateTextView.setText(Util.dateString(date));
    }

    private void drawTime(Date date) {
        selectTimeTextView.setText(Util.timeString(date));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        switch (id) {
            case R.id.passwordEditText:
                return handleShowPasswordClick(event);
            default:
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dateTextView:
                openDateDialog();
                break;
            case R.id.timeTextView:
                openTimeDialog();
                break;
            case R.id.buttonCreate:
                buttonCreateClick();
                break;
            case R.id.buttonCancel:
                buttonCancelClick();
                break;
            default:
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackButtonClick();
        }
        // Returns true for every item, so the fragment consumes any menu selection, not only home.
        return true;
    }

    private void onBackButtonClick() {
        if (mListener != null) {
            mListener.onBackButtonClick(fromTarget);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int id = compoundButton.getId();
        switch (id) {
            case R.id.timeLimitCheckBox:
                // The boolean is the new checked state and maps straight to the block's
                // visibility.
                showDateTimeBlock(b);
                break;
            case R.id.usePasswordCheckBox:
                showPasswordBlock(b);
            default:
        }
    }

    private void showDateTimeBlock(boolean visible) {
        if (visible) {
            useDateTimeBlock.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the block from the layout, but the date and time values remain; they
            // are only used if the box is checked at submit time.
            useDateTimeBlock.setVisibility(View.GONE);
        }
    }

    private void showPasswordBlock(boolean visible) {
        if (visible) {
            passwordLinearLayoutBlock.setVisibility(View.VISIBLE);
        } else {
            passwordLinearLayoutBlock.setVisibility(View.GONE);
        }
    }

    protected void hideKeyboard() {
        // Hides the soft keyboard using the focused view's window token; with no focused view,
        // nothing happens.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
