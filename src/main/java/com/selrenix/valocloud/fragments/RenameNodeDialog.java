/*
 * Builds a rename dialog from a custom layout, with its title and text field prefilled from
 * fragment arguments. newInstance stores both strings in the arguments Bundle, and onCreateDialog
 * reads them back when the dialog is built. The layout's own buttons report to the listener and
 * pass the dialog fragment itself, so the listener reads the typed name through
 * getNodeNameEditText. Neither click handler dismisses the dialog.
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
import android.widget.TextView;

import com.selrenix.valocloud.R;

public class RenameNodeDialog extends BaseDialogFragment {

    /**
     * Bundle key under which the title text shown at the top of the dialog is stored.
     */
    private static final String FOLDER_NAME = "FOLDER_TITLE";
    private static final String INIT_STRING = "INIT_STRING";

    private EditText nodeNameEditText;
    private TextView titleTextView;

    public EditText getNodeNameEditText() {
        return nodeNameEditText;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Only the two strings go into the arguments Bundle; the listener is handed straight to the
     * instance through setmListener.
     */
    public static DialogFragment newInstance(NoticeDialogListener listener, String folderTitle, String init) {
        DialogFragment frag = new RenameNodeDialog();
        ((RenameNodeDialog) frag).setmListener(listener);
        Bundle args = new Bundle();
        args.putString(FOLDER_NAME, folderTitle);
        args.putString(INIT_STRING, init);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it
        // later.
        View dialogView = inflater.inflate(R.layout.dialog_rename_node, null);

        String folderTitle = getArguments().getString(FOLDER_NAME);
        String initString = getArguments().getString(INIT_STRING);

        titleTextView = dialogView.findViewById(R.id.title);
        titleTextView.setText(folderTitle);

        nodeNameEditText = dialogView.findViewById(R.id.nodeName);
        nodeNameEditText.setText(initString);

        Button createButton = dialogView.findViewById(R.id.createButton);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so input made only of spaces counts as empty and the click
                // does nothing. The positive callback fires only for a non-empty name when a
                // listener is set.
                String nodeName = getNodeNameEditText().getText().toString().trim();
                if (!nodeName.equalsIgnoreCase("")) {
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(RenameNodeDialog.this);
                    }
                }
            }
        });

        Button cancelButton = dialogView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(RenameNodeDialog.this);
                }
            }
        });

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(dialogView);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
