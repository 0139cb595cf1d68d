package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.BaseDialogFragment;

/**
 * Warning shown before a backup file is shared: it is first copied into My files. The continue and cancel
 * choices go to mListener as positive and negative clicks.
 */
public class WarningActionOnCopyFromBackup extends BaseDialogFragment {

    public static WarningActionOnCopyFromBackup newInstance(NoticeDialogListener listener) {
        WarningActionOnCopyFromBackup dialog = new WarningActionOnCopyFromBackup();
        dialog.setmListener(listener);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_attention)
                .setMessage(R.string.msg_warning_copy_from_backup)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(WarningActionOnCopyFromBackup.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(WarningActionOnCopyFromBackup.this);
                        }
                    }
                })
                .create();
    }
}
