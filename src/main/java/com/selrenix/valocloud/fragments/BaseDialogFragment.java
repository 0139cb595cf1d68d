package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.selrenix.valocloud.R;

/**
 * Base of the app's dialogs: the choice made in a dialog goes to the listener its caller sets.
 */
public class BaseDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * For dialogs with a third choice.
     */
    public interface CustomNoticeDialogListener extends NoticeDialogListener {
        void onDialogNeutralClick(DialogFragment dialog);
    }

    protected NoticeDialogListener mListener;
    protected CustomNoticeDialogListener cListener;

    public void setmListener(NoticeDialogListener listener) {
        mListener = listener;
    }

    public void setcListener(CustomNoticeDialogListener listener) {
        cListener = listener;
    }

    /**
     * A warning with OK and Cancel, whose choice goes to mListener as a positive or negative click.
     */
    protected Dialog createWarning(String message) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null && which == DialogInterface.BUTTON_POSITIVE) {
                    mListener.onDialogPositiveClick(BaseDialogFragment.this);
                } else if (mListener != null) {
                    mListener.onDialogNegativeClick(BaseDialogFragment.this);
                }
            }
        };
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.title_attention)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create();
    }
}
