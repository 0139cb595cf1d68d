package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.BaseDialogFragment;

/**
 * Confirmation shown before the public link of the named node is deleted. The delete and cancel choices go to
 * mListener as positive and negative clicks.
 */
public class WarningActionDeletePublicLink extends BaseDialogFragment {

    public static WarningActionDeletePublicLink newInstance(String name, NoticeDialogListener listener) {
        WarningActionDeletePublicLink dialog = new WarningActionDeletePublicLink();
        dialog.setmListener(listener);
        Bundle args = new Bundle();
        args.putString("name", name);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_attention)
                .setMessage(getString(R.string.msg_warning_delete_public_link, getArguments().getString("name")))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(WarningActionDeletePublicLink.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(WarningActionDeletePublicLink.this);
                        }
                    }
                })
                .create();
    }
}
