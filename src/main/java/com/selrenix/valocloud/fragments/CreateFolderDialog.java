/*
 * Asks for a folder name, optionally prefilled, and reports the Create and Cancel buttons to the
 * listener held by BaseDialogFragment. newInstance stores the listener and puts the initial name
 * in the arguments. onCreateDialog then builds the view and fills in the name, and on a positive
 * click the listener reads the typed text through getEtFolderView. Create is ignored while the
 * text is blank.
 */
package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selrenix.valocloud.R;

public class CreateFolderDialog extends BaseDialogFragment {
    private static final String FOLDER_NAME = "FOLDER_NAME";
    private EditText etFolderView;
    /**
     * Name to prefill. A value set through setInitialFolderName takes precedence over the one in
     * the arguments.
     */
    private String mFolderName;

    public EditText getEtFolderView() {
        return etFolderView;
    }

    public static DialogFragment newInstance(NoticeDialogListener aListener, String initialName) {
        BaseDialogFragment dialogFragment = new CreateFolderDialog();
        dialogFragment.setmListener(aListener);
        Bundle arg = new Bundle();
        arg.putString(FOLDER_NAME, initialName);
        dialogFragment.setArguments(arg);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_create_folder, null);
        etFolderView = view.findViewById(R.id.folderName);
        // The argument is used only when no name was set directly; for example, newInstance(l,
        // "New") followed by setInitialFolderName("Docs") shows "Docs".
        if (mFolderName == null && getArguments() != null) {
            mFolderName = getArguments().getString(FOLDER_NAME);
        }
        if (mFolderName != null) {
            etFolderView.setText(mFolderName);
        }

        Button createButton = view.findViewById(R.id.createButton);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only name makes Create do nothing. Neither button
                // dismisses the dialog here; that is left to the listener.
                if (!getEtFolderView().getText().toString().trim().equalsIgnoreCase("")) {
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(CreateFolderDialog.this);
                    }
                }
            }
        });
        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(CreateFolderDialog.this);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);
        return builder.create();
    }

    /**
     * mFolderName is read only in onCreateDialog, so this has an effect only when called before
     * the dialog is created.
     */
    public void setInitialFolderName(String initialFolderName) {
        mFolderName = initialFolderName;
    }
}
