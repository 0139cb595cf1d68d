/*
 * Shows a modal progress dialog for one DownloadManager download, identified by the id and file
 * name that newInstance packs into its arguments. onCreateDialog reads those arguments and builds
 * the view, onResume fetches the DownloadManager and starts the polling runnable once, and the
 * runnable reschedules itself until the download ends or disappears. The cancel button removes the
 * download, stops polling and tells the listener; onDismiss also removes pending polls so no query
 * runs after the dialog is gone.
 */
package com.selrenix.valocloud.fragments;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrenix.valocloud.R;

/**
 * Polls DownloadManager every 200 ms for one download id, shows its percentage, and closes once
 * downloaded bytes equal the total or the download ends.
 */
public class DownloadProgressDialogFragment extends BaseDialogFragment {

    private TextView fileNameTextView;
    private ProgressBar progressBar;
    private String fileName;
    private long downloadId;
    private DownloadManager dm;
    private Handler handler;

    public static DialogFragment newInstance(NoticeDialogListener listener, String fileName, long downloadId) {

        BaseDialogFragment dialogFragmentView = new DownloadProgressDialogFragment();
        dialogFragmentView.setmListener(listener);
        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        args.putLong("downloadId", downloadId);
        dialogFragmentView.setArguments(args);
        return dialogFragmentView;
    }

    @Override
    public void onResume(){
        super.onResume();
        dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // The null check keeps a later resume from starting a second, parallel polling chain.
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(mRunnable, 200);
        }
    }

    /**
     * Runs on the main thread, because the Handler was created in onResume without a looper
     * argument, so runOnUiThread below executes at once.
     */
    private Runnable  mRunnable = new Runnable(){
        public void run() {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);

            Cursor cursor = dm.query(q);        // узнаём текущий статус загрузки
            // No row means DownloadManager no longer knows the id, for example after the cancel
            // button removed it, so polling stops and the dialog closes.
            if (!cursor.moveToFirst()) {
                cursor.close();
                handler.removeCallbacks(mRunnable);
                closeDownloadDialog();
                return;
            }
            long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.close();
            // Computed in float, so bytes * 100 cannot overflow; 512 of 2048 bytes gives 25.
            final int dl_progress = (int) ((bytes_downloaded * 100.0f) / bytes_total);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setProgress(dl_progress);
                    progressBar.invalidate();
                }
            });

            // A matching byte count also ends polling, so the dialog can close before the status
            // turns successful; a failed download closes it too.
            if(bytes_downloaded == bytes_total || status == DownloadManager.STATUS_SUCCESSFUL
                    || status == DownloadManager.STATUS_FAILED){  // загрузка завершена

                handler.removeCallbacks(mRunnable);
                closeDownloadDialog();
            }
            else
            {
                handler.postDelayed(mRunnable, 200);
            }
        }
    };

    private void closeDownloadDialog(){
        // Allows state loss so a dismissal triggered by a late poll does not throw after the
        // activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back press can cancel the dialog, but taps outside it cannot.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        // Stops the polling chain on every dismissal, including a cancel by back press.
        if(handler != null) {
            if(mRunnable != null)
                handler.removeCallbacks(mRunnable);
        }
        super.onDismiss(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_file_download_progress, null);
        // Arguments are read here, before onResume starts polling, so downloadId is already set
        // for the first query.
        fileName = getArguments().getString("fileName");
        downloadId = getArguments().getLong("downloadId");
        fileNameTextView = dialogView.findViewById(R.id.fileNameTextView);
        fileNameTextView.setText(fileName);
        progressBar = dialogView.findViewById(R.id.progressBar);

        Button cancelButton = dialogView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is not dismissed here; polling stops, so closing it is left to the
                // listener.
                dm.remove(downloadId);
                handler.removeCallbacks(mRunnable);
                if (mListener != null)
                    mListener.onDialogNegativeClick(DownloadProgressDialogFragment.this);
            }
        });

        // Set the layout for the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(dialogView);
        return builder.create();
    }
}
