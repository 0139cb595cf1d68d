package com.selrenix.valocloud.fragments;

import android.support.v4.app.DialogFragment;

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
}
