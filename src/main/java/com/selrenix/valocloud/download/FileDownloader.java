/*
 * Fetches a node's current file version through the system DownloadManager and reports the outcome
 * to registered FileDownloadComplete listeners. The constructor targets the external cache
 * directory, falling back to the external storage root. downloadToDefault retargets the public
 * Downloads folder before calling downloadFile. downloadFile checks the target path, builds an
 * authenticated request, registers the completion receiver, enqueues the request and shows a
 * progress dialog tied to the download id; the receiver or cancelDownload later unregisters it.
 * openFileInExternalApp separately hands a file to another app through an ACTION_VIEW intent.
 */
package com.selrenix.valocloud.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.fragments.BaseDialogFragment;
import com.selrenix.valocloud.fragments.DownloadProgressDialogFragment;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDownloader {

    /**
     * Passed to downloadCompleted; FLAG_FILE_ALREADY_EXISTS goes out with the target path when
     * isFileAlreadyExists reports true and no download is started.
     */
    public static final int FLAG_NO_EXTRA = 0;
    public static final int FLAG_FILE_ALREADY_EXISTS = 1;

    private Context ctx;

    private String fullFileName;
    private String cacheDir;
    private String targetDir;

    private Node node;

    private DownloadManager mDownloadManager;
    private DownloadManager.Request request;
    /**
     * Set by enqueue in startDownload; the receiver compares each completion broadcast with it,
     * and cancelDownload removes the download by this id.
     */
    private long downloadID;

    private List<FileDownloadComplete> listeners;
    private DialogFragment downloadProgressDialog;



    /**
     * Registered only while a download is queued. On a completion broadcast for this downloadID
     * it queries the download, and any status other than STATUS_SUCCESSFUL is reported as an
     * error; broadcasts for other downloads are ignored. It unregisters itself after the first
     * broadcast it handles.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadID) {
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);

            // Filtering by one id gives at most one row; if the cursor is empty no listener is
            // called, but the receiver is still unregistered.
            Cursor c = mDownloadManager.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // COLUMN_LOCAL_URI holds a URI string for the written file, handed to
                        // listeners unchanged.
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        notifyListeners(uriString, FLAG_NO_EXTRA);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        notifyListeners(null, FLAG_NO_EXTRA);
                        break;
                    default:
                        notifyListeners(null, FLAG_NO_EXTRA);
                        break;
                }
            }
            c.close();
            releaseDownload();
        }
    };



    /**
     * Does nothing when MimeType cannot name a type for the path or the activity is null.
     */
    public static void openFileInExternalApp(Activity activity, String filePath) {

        String mimeType = MimeType.getMimeType(filePath);

        if (mimeType == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        Intent fireIntent = new Intent(Intent.ACTION_VIEW);
        fireIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri openFileUri = null;

        // Decodes percent-escapes and drops any scheme so that either a URI string or a plain path
        // yields a File for FileProvider.
        String mPath = Uri.decode(filePath);
        File mFile = new File(Uri.parse(mPath).buildUpon().scheme(null).build().toString());


        try {
            // The authority is the package name; getUriForFile throws when no such provider covers
            // the file, and the catch then builds a file-scheme URI instead.
            openFileUri = FileProvider.getUriForFile(
                    activity.getApplicationContext(),
                    activity.getApplication().getPackageName(), mFile);

        } catch (Exception ex) {
            openFileUri = Uri.parse(Uri.decode(filePath)).buildUpon().scheme("file").build();
        }


        if (openFileUri != null) {
            fireIntent.setDataAndType(openFileUri, mimeType);

            // Check whether an app exists to handle this intent, if app exists then
            // start the activity
            if (fireIntent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    activity.startActivity(fireIntent);
                    NexeticApplication.fileWasOpenedOutside = true;
                } catch (Exception ex) {
                    NexeticApplication.fileWasOpenedOutside = false;
                }
            }
        } else {
            NexeticApplication.fileWasOpenedOutside = false;
        }
    }


    public static Uri getFileUri(String filePath) {
        File file = new File(filePath);
        return Uri.fromFile(file);
    }



    public FileDownloader(Activity ctx, Node node, FileDownloadComplete listener) {
        this.ctx = ctx;
        this.node = node;
        this.listeners = new ArrayList<>();
        addListener(listener);

        // getExternalCacheDir returns null when external storage is unavailable.
        if (ctx.getExternalCacheDir() != null) {
            // Get absolute path to external cache.
            cacheDir = ctx.getExternalCacheDir().getAbsolutePath();
        } else {
            cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        targetDir = cacheDir;
        // targetDir and fullFileName must change together, since downloadFile checks that the file
        // stays inside the directory.
        fullFileName = cacheDir + "/" + node.getName();
    }


    public void addListener(FileDownloadComplete listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void downloadToPath(String path) {

    }

    public void downloadToDefault() {
        targetDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        fullFileName = targetDir + "/" + node.getName();
        Log.i("TEST", "FILE = " + fullFileName);
        downloadFile();
    }


    public void downloadFile() {

        // A node name with ".." segments that leaves targetDir is reported as an error to every
        // listener instead of being downloaded.
        if (!isInsideFolder(targetDir, fullFileName)) {
            notifyListeners(null, FLAG_NO_EXTRA);
            return;
        }

        if (isFileAlreadyExists()) {
            notifyListeners(fullFileName, FLAG_FILE_ALREADY_EXISTS);
            return;
        }

        // With no current version there is no URL to build; it returns without notifying any
        // listener.
        if (node.getCurrentVersion() == null) {
            return;
        }

        mDownloadManager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        String downloadURL = Settings.getFormattedHostUrl() + "/api/files/" +
                node.getCurrentVersion().getId() + "/file";

        request = new DownloadManager.Request(Uri.parse(downloadURL));
        request.addRequestHeader("X-Nexetic-Auth", UserData.getUserToken());
        request.addRequestHeader("Accept", "application/valo.api.v2");

        File fileIfExists = new File(fullFileName);
        Uri destinationUri = Uri.fromFile(fileIfExists);
        // DownloadManager writes straight to this file URI, so the file appears at fullFileName.
        request.setDestinationUri(destinationUri);

        startDownload();
    }


    private void startDownload() {
        if (ctx != null) {
            // Registering before enqueue means a completion broadcast cannot arrive while no
            // receiver is listening.
            ctx.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        downloadID = mDownloadManager.enqueue(request);
        // showProgressDialog casts ctx to AppCompatActivity, so the Activity passed to the
        // constructor must be one.
        showProgressDialog(node);
    }


    /**
     * Needs a download already started by downloadFile, which sets mDownloadManager and
     * downloadID; the removed download notifies no listener.
     */
    public void cancelDownload() {
        mDownloadManager.remove(downloadID);
        releaseDownload();
    }

    private void releaseDownload() {
        if (ctx != null) {
            ctx.unregisterReceiver(receiver);
        }
    }


    /**
     * A null uriString means failure and every listener gets downloadError; otherwise each gets
     * downloadCompleted with the URI and flag, in the order the listeners were added.
     */
    public void notifyListeners(String uriString, int extraFlag) {
        if (uriString != null) {
            for (FileDownloadComplete listener : listeners) {
                listener.downloadCompleted(node, uriString, extraFlag);
            }
        } else {
            for (FileDownloadComplete listener : listeners) {
                listener.downloadError(node);
            }
        }
    }


    public interface FileDownloadComplete {
        void downloadCompleted(Node node, String uriString, int extraFlag);
        void downloadError(Node node);
    }


    private boolean isFileAlreadyExists() {
        return false;
    }


    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Both dialog buttons only dismiss the dialog; the download id goes to the dialog so it can
     * follow this download.
     */
    private void showProgressDialog(Node node) {

        BaseDialogFragment.NoticeDialogListener listener = new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        };

        downloadProgressDialog = DownloadProgressDialogFragment.newInstance(listener,
                node.getName(), downloadID);
        downloadProgressDialog.show(((AppCompatActivity) ctx).getSupportFragmentManager(), null);
    }


}
