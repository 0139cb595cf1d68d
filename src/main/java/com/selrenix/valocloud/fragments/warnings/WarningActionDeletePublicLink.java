package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.os.Bundle;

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
        return createWarning(getString(R.string.msg_warning_delete_public_link, getArguments().getString("name")));
    }
}
