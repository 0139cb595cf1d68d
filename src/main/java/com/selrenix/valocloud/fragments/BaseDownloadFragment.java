/*
 * Abstract base that adds downloading and opening files to node list fragments. Offline nodes are
 * prepared by AsyncJobService and opened in an external app, while online nodes are downloaded
 * first and opened when the download finishes. Each download first passes checkIfCanDownload; if
 * the write permission is missing, the node is kept and the permission requested, and the result
 * handler replays the same download 250 ms after a grant. Opened files go into a cache list that
 * each onResume deletes.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.download.AsyncJobService;
import com.selrenix.valocloud.download.FileDownloader;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.PermissionsChecker;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseDownloadFragment extends BaseNodeListFragment {
    /**
     * Together with nodeToOpen, marks the single download whose completion should open the file.
     */
    private boolean isNeedOpenAfterDownload = false;
    private Node nodeToOpen;
    /**
     * Node kept while a write permission request is pending, so the download can be replayed with
     * it.
     */
    private Node storedNode;
    /** The node whose bottom-sheet menu is open. */
    protected Node selectedNode;
    /** The root node as the server last gave it. */
    protected Node serverRootNode;



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // delete files in cache list
        Util.deleteFilesFromCacheList();
    }




    // =========================================================================
    //  region:  FILE MANIPULATIONS

    FileDownloader.FileDownloadComplete fileDownloadCompleteListener = new FileDownloader.FileDownloadComplete() {
        // The name shown is the last path segment, URL-decoded, followed by the success text; for
        // example ".../my%20file.pdf" becomes "my file.pdf - " plus that text. If decoding is
        // unsupported, the raw segment is used.
        @Override
        public void downloadCompleted(Node node, String path, int statusCode) {
            // file name
            String fName = "";
            try {
                fName = path.substring(path.lastIndexOf("/") + 1);
                fName = URLDecoder.decode(fName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                fName = path.substring(path.lastIndexOf("/") + 1);
            }
            fName = fName + " - " + NexeticApplication.getInstance().getApplicationContext().getString(R.string.msg_the_file_has_been_uploaded_successfully);

            EventBus.getDefault().post(new MsgShowText(fName));


            // The reference comparison means only the exact Node object from downloadFileForView
            // triggers opening; other downloads finishing meanwhile only show the message. The
            // flag is cleared first so the file opens once.
            if (isNeedOpenAfterDownload && node == nodeToOpen && isAdded()) {
                isNeedOpenAfterDownload = false;

                NexeticApplication.addFileToCacheFileList(path);
                FileDownloader.openFileInExternalApp(getActivity(), path);
            }
        }


        @Override
        public void downloadError(Node node) {
            EventBus.getDefault().post(new MsgShowText(NexeticApplication.getInstance().getApplicationContext().getString(R.string.msg_failed_open_file)));
        }
    };


    /**
     * open file from list or gallery
     * <p/>
     * case 1: - open offline
     * prepared by AsyncJobService.prepareOfflineNodeToView() and opened in external app
     * <p/>
     * case 2: - open online
     * download and open file
     */
    protected void getFileForView(Node node) {
        // Other modes match neither branch, so nothing happens. The offline path receives a copy
        // of the node.
        if (node.isOffline() == Node.MODE_OFFLINE) {
            AsyncJobService.getInstance().prepareOfflineNodeToView(getActivity(), node.getCopy(), new AsyncJobService.BaseListener<String>() {
                @Override
                public void onRequestSuccess(String dataObject) {
                    // A null prepared path is ignored without a message.
                    if (dataObject != null) {
                        FileDownloader.openFileInExternalApp(getActivity(), dataObject);
                    }
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    EventBus.getDefault().post(new MsgShowText(NexeticApplication.getInstance().getApplicationContext().getString(R.string.msg_failed_open_file)));
                }
            });

        } else if (node.isOffline() == Node.MODE_ONLINE) {
            downloadFileForView(node);
        }
    }


    /**
     * check if the file can be downloaded
     * <p/>
     * checks internet access, file version and storage permission;
     * requests the permission if it is missing
     */
    private boolean checkIfCanDownload(Node node, int requestCode) {
        if (!Util.isOnline(Settings.getContext())) {
            showSnackMessageLong(getString(R.string.error_no_internet));
            return false;

        } else if (!AppState.isAccessToInternetForSync()) {
            // With internet present but not allowed for sync, the mobile-internet warning is
            // shown; with no access at all, the no-internet message is shown.
            int message = AppState.isAccessToInternet() ?
                    R.string.msg_warning_not_allow_to_use_mobile_internet :
                    R.string.error_no_internet;
            EventBus.getDefault().post(new MsgShowText(message));

            return false;

        } else if (node.getCurrentVersion() == null) {
            showSnackMessageShort(getString(R.string.msg_can_not_download_file_corrupted));
            return false;

        } else if (!PermissionsChecker.checkForPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            storedNode = node;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            return true;
        }

        return false;
    }


    protected void downloadFileToDefaultDir(Node node) {
        // Code 202 tells handlePermissionRequestResult to replay this method; 203 does the same
        // for downloadFileForView.
        if (!checkIfCanDownload(node, 202))
            return;
        new FileDownloader(getActivity(), node, fileDownloadCompleteListener).downloadToDefault();
    }

    protected void downloadFileForView(Node node) {
        if (!checkIfCanDownload(node, 203))
            return;

        // Set before the download starts, so the completion callback finds the node to open.
        isNeedOpenAfterDownload = true;
        nodeToOpen = node;
        new FileDownloader(getActivity(), node, fileDownloadCompleteListener).downloadFile();
    }


    // permissions callback
    @Override
    protected void handlePermissionRequestResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.handlePermissionRequestResult(requestCode, permissions, grantResults);

        // The replay runs only with a stored node and a single granted result. The 250 ms post
        // lets the permission dialog finish, and the replay repeats every check, which now passes
        // for the permission.
        if (storedNode != null && (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case 202:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadFileToDefaultDir(storedNode);
                        }
                    }, 250);
                    break;

                case 203:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadFileForView(storedNode);
                        }
                    }, 250);
                    break;
            }
        }
    }



    // endregion FILE MANIPULATIONS


}
