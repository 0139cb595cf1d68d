package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.selrenix.valocloud.R;

/**
 * This class displays dialog to user - provide general purpose dialog for displaying an information
 * message with one or two options
 */
public class MessageDialogFragment extends BaseDialogFragment {

    /**
     * Create a new instance of DialogFragment, providing title and message
     * as arguments.
     */
    public static DialogFragment newInstance(NoticeDialogListener callerActivity, String title, String message) {
        // Factory for an OK/Cancel message dialog.
        MessageDialogFragment dialogFragment = new MessageDialogFragment();

        // The listener is kept in a field, not in the arguments, so it does not come back if the
        // fragment is recreated; both button handlers check it for null.
        dialogFragment.setmListener(callerActivity);

        // Supply title and message as arguments.
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateDialog.
        args.putString("title", title);
        args.putString("message", message);

        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");

        // Captured so the listener gets the dialog fragment itself and not the lambda.
        final MessageDialogFragment fragment  = this;

        // Each button only notifies the listener; the AlertDialog closes itself after either
        // click.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, (dialog1, id) -> {
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(fragment);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, (dialog12, id) -> {
                    if (mListener != null) {
                        mListener.onDialogNegativeClick(fragment);
                    }
                })
                .create();
        return dialog;
    }
}
