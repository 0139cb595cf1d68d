/*
 * Asks the user to confirm leaving the PIN screen and reports Confirm or Cancel to an IButtonClick
 * listener. newInstance sets the listener in a plain field rather than in arguments, so the
 * callbacks fire only for the instance it was set on. Both buttons dismiss the dialog before
 * notifying.
 */
package com.selrenix.valocloud.fragments.pincode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.selrenix.valocloud.R;

public class DialogPinConfirmLogout extends DialogFragment {

    /**
     * May be null; each click checks it before calling.
     */
    IButtonClick mListener;

    public static DialogPinConfirmLogout newInstance(IButtonClick listener) {
        DialogPinConfirmLogout fragment = new DialogPinConfirmLogout();
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(IButtonClick mListener) {
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout supplies the message text, and the builder adds the two buttons.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pin_confirmation_exit, null);

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle("")
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is already closing when the callback runs, so the listener
                        // can go straight on without closing it.
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onCancelClicked();
                        }
                    }
                })
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onAcceptClicked();
                        }
                    }
                })
                .create();
    }

    /**
     * onAcceptClicked fires for the Confirm button and onCancelClicked for Cancel.
     */
    public interface IButtonClick {
         void onAcceptClicked();

         void onCancelClicked();
    }
}
