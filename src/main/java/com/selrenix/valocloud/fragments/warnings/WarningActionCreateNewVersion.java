/*
 * Shows a dialog with a name field prefilled from the "name" argument and three buttons, each of
 * which reports the user's choice to a CustomNoticeDialogListener. The view with id renameButton
 * copies the trimmed text into newName and fires the neutral callback. The view with id
 * newVersionButton fires the positive callback, and cancelButton fires the negative one.
 * getNewName returns whatever the last neutral click stored, so it stays null until that button
 * has been pressed. newInstance sets the listener and the argument bundle, and both must be in
 * place before onCreateDialog runs.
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

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.BaseDialogFragment;

public class WarningActionCreateNewVersion extends BaseDialogFragment {

    private EditText nodeNameEditText;
    /**
     * Null until the renameButton handler runs, then the trimmed field text at the moment of that
     * click.
     */
    private String newName;

    public String getNewName() {
        return newName;
    }

    /**
     * The listener is stored on the fragment object itself, not in the argument bundle; only the
     * name goes into the arguments.
     */
    public static DialogFragment newInstance(String name, CustomNoticeDialogListener listener) {
        WarningActionCreateNewVersion warningActionCreateNewVersion = new WarningActionCreateNewVersion();
        warningActionCreateNewVersion.setcListener(listener);
        Bundle args = new Bundle();
        args.putSerializable("name", name);
        warningActionCreateNewVersion.setArguments(args);
        return warningActionCreateNewVersion;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A missing "name" key falls back to an empty string, so the field starts blank rather
        // than failing.
        String name = getArguments().getString("name", "");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_new_version, null);
        nodeNameEditText = view.findViewById(R.id.nodeName);
        nodeNameEditText.setText(name);
        // Puts the cursor after the prefilled text so typing appends to it; for "report.pdf" the
        // selection is set to 10.
        nodeNameEditText.setSelection(nodeNameEditText.getText().length());
        Button newVersionButton = view.findViewById(R.id.renameButton);
        newVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener the click does nothing, and nothing in this handler dismisses
                // the dialog.
                if (cListener != null) {
                    // Assigned before the callback so that getNewName already holds the new value
                    // when the listener is notified; " a.txt " becomes "a.txt".
                    newName = nodeNameEditText.getText().toString().trim();
                    cListener.onDialogNeutralClick(WarningActionCreateNewVersion.this);

                }
            }
        });
        // This button gives a positive callback without storing any text, so newName keeps its
        // earlier value.
        Button newButton = view.findViewById(R.id.newVersionButton);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cListener != null) {
                    cListener.onDialogPositiveClick(WarningActionCreateNewVersion.this);
                }
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (cListener != null) {
                    cListener.onDialogNegativeClick(WarningActionCreateNewVersion.this);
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
