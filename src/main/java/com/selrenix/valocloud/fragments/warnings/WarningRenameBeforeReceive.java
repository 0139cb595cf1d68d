/*
 * Asks for a different name when an incoming item clashes with an existing one. The field starts
 * with the given name and the cursor at its end. When isFile is false the title switches to the
 * folder wording. Rename stores the trimmed text in newName and then fires the neutral callback,
 * while cancel fires the negative one. There is no positive callback here.
 */
package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.BaseDialogFragment;

public class WarningRenameBeforeReceive extends BaseDialogFragment {

    private EditText nodeNameEditText;
    private TextView titleTextView;
    /**
     * Stays null until the renameButton handler stores the trimmed field text.
     */
    private String newName;

    public String getNewName() {
        return newName;
    }

    public static DialogFragment newInstance(String name, boolean isFile, CustomNoticeDialogListener listener) {
        WarningRenameBeforeReceive warningRename = new WarningRenameBeforeReceive();
        warningRename.setcListener(listener);
        Bundle args = new Bundle();
        args.putSerializable("name", name);
        args.putBoolean("isFile", isFile);
        warningRename.setArguments(args);
        return warningRename;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String name = getArguments().getString("name", "");
        // A missing flag defaults to true, which keeps the title the layout already defines.
        boolean isFile = getArguments().getBoolean("isFile", true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_rename_before_receive, null);
        nodeNameEditText = view.findViewById(R.id.nodeName);
        nodeNameEditText.setText(name);
        // Places the cursor after the prefilled name, for example at 8 for "photo.jpg" minus
        // nothing beyond its own length, so edits extend the existing name.
        nodeNameEditText.setSelection(nodeNameEditText.getText().length());

        titleTextView = view.findViewById(R.id.title);
        // Only the folder case changes the title; files keep the text set in
        // dialog_rename_before_receive.
        if (!isFile) {
            titleTextView.setText(R.string.title_folder_with_this_name_already_exists);
        }


        Button newVersionButton = view.findViewById(R.id.renameButton);
        newVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cListener != null) {
                    // Set before notifying so that getNewName returns the new value inside
                    // onDialogNeutralClick; leading and trailing spaces are dropped.
                    newName = nodeNameEditText.getText().toString().trim();
                    cListener.onDialogNeutralClick(WarningRenameBeforeReceive.this);

                }
            }
        });


        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener neither button reacts, and nothing here closes the dialog.
                if (cListener != null) {
                    cListener.onDialogNegativeClick(WarningRenameBeforeReceive.this);
                }
            }
        });


        // Use the Builder class for convenient dialog construction

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
