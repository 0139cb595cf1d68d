package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.selrenix.valocloud.R;

/**
 * Confirmation shown before a node is deleted for good from the bin. The delete and cancel choices go to
 * mListener as positive and negative clicks.
 */
public class WarningDeleteDialog extends BaseDialogFragment {

    public static WarningDeleteDialog newInstance(NoticeDialogListener listener) {
        WarningDeleteDialog dialog = new WarningDeleteDialog();
        dialog.setmListener(listener);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_attention)
                .setMessage(R.string.msg_warning_delete_forever)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(WarningDeleteDialog.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(WarningDeleteDialog.this);
                        }
                    }
                })
                .create();
    }
}
