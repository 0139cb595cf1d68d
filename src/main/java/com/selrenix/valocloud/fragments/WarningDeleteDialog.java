package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.os.Bundle;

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
        return createWarning(getString(R.string.msg_warning_delete_forever));
    }
}
