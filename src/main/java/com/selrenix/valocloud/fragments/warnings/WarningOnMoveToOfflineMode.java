/*
 * Warns before moving a set of items into phone storage. The item count and total byte size given
 * to newInstance travel in the argument bundle and are formatted into the message text. A checkbox
 * writes the "don't show again" choice straight to Settings each time it toggles, independent of
 * which button is pressed later. The transfer and cancel buttons report the positive and negative
 * callbacks to the NoticeDialogListener.
 */
package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.BaseDialogFragment;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;

public class WarningOnMoveToOfflineMode extends BaseDialogFragment {


    private TextView messageTextView;
    private CheckBox noShowCheckBox;

    /**
     * totalSize is a byte count; it is turned into readable text only when the dialog is built.
     */
    public static DialogFragment newInstance(int totalCount, long totalSize, NoticeDialogListener listener) {
        WarningOnMoveToOfflineMode warningOnMoveToOfflineMode = new WarningOnMoveToOfflineMode();
        warningOnMoveToOfflineMode.setmListener(listener);
        Bundle args = new Bundle();
        args.putInt("count", totalCount);
        args.putLong("size", totalSize);
        warningOnMoveToOfflineMode.setArguments(args);
        return warningOnMoveToOfflineMode;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both values default to 0 if their keys are missing, giving a message about zero items.
        int totalCount = getArguments().getInt("count");
        long totalSize = getArguments().getLong("size");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_warning_activate_offline_mode, null);

        messageTextView = view.findViewById(R.id.messageTextView);

        noShowCheckBox = view.findViewById(R.id.checkBox);
        // The setting is saved on every toggle, not on confirmation, so cancelling the dialog
        // still keeps whatever the box shows; unchecking it again writes false back.
        noShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setNoShowWarningOnOfflineMode(isChecked);
            }
        });

        // Util.convertFileSize turns the raw byte count into the display string used in the
        // message.
        String sizeString = Util.convertFileSize(totalSize);
        // The plural form of the element word is picked from totalCount by the locale's quantity
        // rules, so 1 and 5 can yield different words.
        String count = getResources().getQuantityString(R.plurals.plurals_element, totalCount);

        // The arguments go in the order count, plural word, size, and they must match the
        // placeholder order in the string resource or String.format produces wrong text or throws.
        String message = String.format(getString(R.string.msg_warning_you_want_to_move_files_in_phone_storage), totalCount, count, sizeString);
        messageTextView.setText(message);

        Button transferButton = view.findViewById(R.id.transferButton);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The positive callback carries no data; the listener works from its own copy of
                // what is being moved.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(WarningOnMoveToOfflineMode.this);
                }
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User cancelled the dialog
                if (mListener != null) {
                    mListener.onDialogNegativeClick(WarningOnMoveToOfflineMode.this);
                }
            }

        });

        // Use the Builder class for convenient dialog construction

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
