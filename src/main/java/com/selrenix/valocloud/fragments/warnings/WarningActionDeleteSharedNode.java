package com.selrenix.valocloud.fragments.warnings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.BaseDialogFragment;

public class WarningActionDeleteSharedNode extends BaseDialogFragment {

    /**
     * Bundle key that newInstance writes and onCreateDialog reads, so the two must stay identical.
     */
    private static final String EXTRA_PARAM = "isFile";

    public static DialogFragment newInstance(NoticeDialogListener listener, boolean isFile) {
        WarningActionDeleteSharedNode warningDeleteShareLink = new WarningActionDeleteSharedNode();
        warningDeleteShareLink.setmListener(listener);
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_PARAM, isFile);
        warningDeleteShareLink.setArguments(args);
        return warningDeleteShareLink;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_warning_delete_shared_node, null);

        // getBoolean returns false when the key is absent, which selects the folder picture.
        boolean isFile = getArguments().getBoolean(EXTRA_PARAM);
        TextView messageTextView = view.findViewById(R.id.messageTextView);
        ImageView iconImageView = view.findViewById(R.id.iconImageView);
        if (isFile) {
            iconImageView.setImageResource(R.drawable.image_warning_sharing_file);
        } else {
            iconImageView.setImageResource(R.drawable.image_warning_sharing_folder);
        }

        Button deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens on click without a listener; this code leaves dismissal to the
                // callback.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(WarningActionDeleteSharedNode.this);
                }
            }
        });

        // The back action uses the layout's cancelButton id and maps to the negative callback.
        Button backButton = view.findViewById(R.id.cancelButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {
                    mListener.onDialogNegativeClick(WarningActionDeleteSharedNode.this);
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
