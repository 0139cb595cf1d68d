package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.os.Bundle;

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
        return createWarning(getString(R.string.msg_warning_copy_from_backup));
    }
}
