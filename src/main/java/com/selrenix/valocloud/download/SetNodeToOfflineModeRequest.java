/*
 * Moves a node into offline mode by downloading its current file into the app's private
 * "offline/<id>" folder, recording each stage through SetOfflineMode. loadDataFromNetwork marks
 * the node as downloading, prepares the folder and target file, and streams the file with accept
 * and auth headers, broadcasting percent progress on the way. On success it records offline mode
 * and broadcasts a finished text message. If any earlier step fails it resets the node to online.
 * The node is returned with its mode updated, or null when that final database update fails.
 */
package com.selrenix.valocloud.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.database.requests.nodes.SetOfflineMode;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.FilesUtils;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SetNodeToOfflineModeRequest extends SpiceRequest<Node> {

    private Context ctx;
    private Node node;

    /**
     * Both set by prepareForDownload, which must run before downloadFile writes to fullFileName.
     */
    private String fullFileName;
    private String storeFolderPath;

    public SetNodeToOfflineModeRequest(Context context, Node node) {
        super(Node.class);
        ctx = context;
        this.node = node;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {

        boolean downloadCompleted = false;
        SetOfflineMode setOfflineMode;


        // Mark the node as being moved to offline mode in the database
        setOfflineMode = new SetOfflineMode(Node.MODE_DOWNLOADING, node.getId());
        // If marking the node as downloading fails, downloadCompleted stays false and the
        // reset-to-online branch runs.
        if (setOfflineMode.loadDataFromNetwork()) {

            // Create a file-directory on the device's storage
            if (prepareForDownload()) {

                // Download the file from the server and
                // put it into the device's file-directory
                if (downloadFile()) {
                    downloadCompleted = true;
                }
            }
        }

        // Example: mark, prepare, download and offline update all succeed, so the node comes back
        // in MODE_OFFLINE with a finished message; if the download throws instead, the node is set
        // back to MODE_ONLINE and returned with no message.
        if (downloadCompleted) {
            // When both are done, tell it to the server
            setOfflineMode = new SetOfflineMode(Node.MODE_OFFLINE, node.getId());
            if (setOfflineMode.loadDataFromNetwork()) {
                sendBroadcastMessageFinished(node.getShortName());
                node.setOffline(Node.MODE_OFFLINE);
                return node;
            }
        } else {
            // Something failed, reset the offline flag
            setOfflineMode = new SetOfflineMode(Node.MODE_ONLINE, node.getId());
            if (setOfflineMode.loadDataFromNetwork()) {
                node.setOffline(Node.MODE_ONLINE);
                return node;
            }
        }
        // Reached when the last SetOfflineMode call reports failure; the node object keeps the
        // mode it had before.
        return null;
    }

    private boolean prepareForDownload() {
        // The trailing slash is harmless to the inside-folder check, since canonicalising drops it
        // before the separator is appended.
        storeFolderPath = ctx.getFilesDir().getAbsolutePath() + "/offline/" + node.getId() + "/";
        File storeFolder = new File(storeFolderPath);
        if (!storeFolder.exists()) {
            if (!storeFolder.mkdirs()) {
                return false;
            }
        }

        fullFileName = storeFolderPath + node.getName();

        if (!isInsideFolder(storeFolderPath, fullFileName)) {
            return false;
        }

        // An earlier copy is deleted before the download; if it cannot be deleted, preparation
        // fails and the node is reset to online.
        if (fileExists(fullFileName)) {
            if (!deleteFile(fullFileName)) {
                return false;
            }
        }

        return true;
    }


    private boolean downloadFile() {

        InputStream input = null;
        OutputStream output = null;

        try {
            String downloadURL = getDownloadUrl();
            URL url = new URL(downloadURL);

            URLConnection connection = url.openConnection();
            connection.setRequestProperty("Accept", "application/valo.api.v2");
            connection.setRequestProperty("X-Nexetic-Auth", UserData.getUserToken());
            connection.connect();

            // An unknown length of -1 gives no progress broadcasts and a 1024-byte buffer.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();

            output = new FileOutputStream(fullFileName);

            int bufferSize = calcBufferSize(fileLength);

            byte data[] = null;
            int total = 0;
            int count;
            int previousPercent = 0;

            do {
                data = new byte[bufferSize];
                count = input.read(data);
                if (count != -1) {
                    output.write(data, 0, count);
                    total += count;
                    int p = calcPercent(total, fileLength);

                    // One broadcast per rise in whole percent, not one per chunk.
                    if (p > previousPercent) {
                        sendBroadcastMessageProgress(node.getId(), p);
                        previousPercent = p;
                    }

                }
            } while (count != -1);

            input.close();
            output.close();

            //file downloaded
            return true;

        } catch (Exception e) {
            // Any exception, including a node without a current version, counts as a failed
            // download.
            return false;
        } finally {
            FilesUtils.closeQuietly(input);
            FilesUtils.closeQuietly(output);
        }
    }



    private boolean fileExists(String fullFileName) {
        File file = new File(fullFileName);
        if (file.exists()) {
            return true;
        }
        return false;
    }



    private boolean deleteFile(String fullFileName) {
        File file = new File(fullFileName);
        if (file.delete()) {
            return true;
        }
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
     * Example: 300000 of 1200000 bytes gives 25; double arithmetic avoids int overflow on large
     * files, and a zero or unknown length gives 0.
     */
    private int calcPercent(int total, int lengthOfFile) {
        if (lengthOfFile <= 0) {
            return 0;
        }
        return (int) ((double) total * 100 / lengthOfFile);
    }


    /**
     * About a hundredth of the file, clamped to 1024–32768: 2000000 bytes gives 20000, 60000 bytes
     * gives 600, raised to 1024.
     */
    private int calcBufferSize(int totalSize) {
        int result;

        result = (int)(((double)totalSize / 100));

        if (result > 32768) {
            result = 32768;
        } else if (result < 1024) {
            result = 1024;
        }
        return result;
    }


    private String getDownloadUrl() {
        return Settings.getFormattedHostUrl() + "/api/files/" +
                node.getCurrentVersion().getId() + "/file";
    }


    /**
     * Type 101 progress message with the same DataPercent and DataNodeId extras that Downloader
     * sends.
     */
    private void sendBroadcastMessageProgress(String id, int percent) {

        Intent innerMessage = new Intent("AppInnerMessage");
        innerMessage.putExtra("Type", 101);

        innerMessage.putExtra("DataPercent", percent);

        innerMessage.putExtra("DataNodeId", id);

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(innerMessage);
    }



    /**
     * Type 100 carries a display text: the node's short name followed by the localized "moved to
     * offline mode" string.
     */
    private void sendBroadcastMessageFinished(String name) {
        Intent innerMessage = new Intent("AppInnerMessage");

        innerMessage.putExtra("Type", 100);

        innerMessage.putExtra("DataTextMsg",
                name + " " + ctx.getString(R.string.msg_moved_to_offline_mode));

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(innerMessage);
    }

}
