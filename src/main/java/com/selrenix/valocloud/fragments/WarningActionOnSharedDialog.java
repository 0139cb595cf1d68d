/*
 * Shows a warning before an action on a shared item, with the icon and message chosen by whether
 * the item is a file or a folder, and reports the user's choice to a listener. newInstance stores
 * the listener on the fragment and the file flag in the arguments bundle. onCreateDialog reads the
 * flag back, fills a custom layout, and wires its two buttons to the listener's positive and
 * negative callbacks.
 */
package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;

public class WarningActionOnSharedDialog extends BaseDialogFragment {
    private static final String EXTRA_PARAM = "isFile";

    /**
     * The flag goes into the arguments so it is still there when the framework recreates the
     * fragment; the listener is only set on this instance.
     */
    public static DialogFragment newInstance(NoticeDialogListener noticeDialogListener, boolean isFile){
        WarningActionOnSharedDialog dlg = new WarningActionOnSharedDialog();
        dlg.setmListener(noticeDialogListener);
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_PARAM, isFile);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning_action_with_share, null);

        // Bundle.getBoolean returns false when the key is absent, so a missing flag shows the
        // folder variant.
        boolean isFileFlag = getArguments().getBoolean(EXTRA_PARAM);

        TextView messageTextView  = view.findViewById(R.id.messageTextView);

        ImageView iconImageView = view.findViewById(R.id.iconImageView);
        if(isFileFlag){
            iconImageView.setImageResource(R.drawable.image_warning_sharing_file);
            messageTextView.setText(getString(R.string.msg_warning_action_with_shared_file));
        }else {
            iconImageView.setImageResource(R.drawable.image_warning_sharing_folder);
            messageTextView.setText(getString(R.string.msg_warning_action_with_shared_folder));
        }

        // Delete maps to the positive callback. Neither handler here dismisses the dialog, so
        // closing it is left to the code that handles the callback.
        Button btnDelete=view.findViewById(R.id.deleteButton);
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDialogPositiveClick(WarningActionOnSharedDialog.this);
            }
        });

        Button btnCancel=view.findViewById(R.id.cancelButton);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDialogNegativeClick(WarningActionOnSharedDialog.this);
            }
        });

        // No title or built-in buttons are set; the custom view supplies all content and actions.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setView(view);

        return dialog.create();
    }

}
