/*
 * Shows a prompt to use the fingerprint sensor while authentication runs in the owning fragment.
 * It tells an IOnDismiss listener each time the dialog closes. Its only control is a cancel
 * button. EnterPinFragment also dismisses it on success, failure or pause, and each of these paths
 * ends in onDismiss.
 */
package com.selrenix.valocloud.fragments.pincode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.selrenix.valocloud.R;

public class DialogUseTouchId extends DialogFragment {
    IOnDismiss mListener;

    public static DialogUseTouchId newInstance() {
        return new DialogUseTouchId();
    }

    /**
     * Set after construction and not kept in arguments.
     */
    public void setDismissListener(IOnDismiss dismissListener) {
        mListener = dismissListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TEST321", "DialogUseTouchId.onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TEST321", "DialogUseTouchId.onPause()");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss();
        }
        Log.d("TEST321", "onDismiss()");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pin_use_fingerprint, null);


        Button cancel = v.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogUseTouchId.this.dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle("")
                .create();
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface IOnDismiss {
        void onDismiss ();
    }
}
