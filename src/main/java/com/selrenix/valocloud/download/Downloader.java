/*
 * Downloads a node's current file version into the app's private "offline/<node id>" folder on an
 * AsyncTask thread pool. startDownload stores the listener in a field the task reads later, then
 * starts a task. The task creates the folder, checks that the file name stays inside it, requests
 * the file with accept and auth headers, and writes it chunk by chunk. Whenever the whole-percent
 * progress rises it sends a local broadcast with the node id and percent. On the main thread
 * onPostExecute reports completion or error to the stored listener.
 */
package com.selrenix.valocloud.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {

    private Context context;
    /**
     * Shared by every task started from this instance; a later startDownload replaces it, so an
     * earlier task still running reports to the newest listener.
     */
    private OfflineDownloadCompleted listener;


    public Downloader(Context context) {
        super();
        this.context = context;
    }


    public void startDownload(Node node, OfflineDownloadCompleted listener) {
        Log.d("TEST", "startDownload  Node = " + node.getName());
        this.listener = listener;
        // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of waiting on
        // AsyncTask's serial default executor.
        new DownloadTask(node).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class DownloadTask extends AsyncTask<String, String, Boolean> {

        private Node node;
        private String fullFileName;
        private String fullFolderName;

        public DownloadTask(Node node) {
            this.node = node;
        }


        /**
         * Sets fullFolderName, which doInBackground needs before building fullFileName; if mkdirs
         * fails, opening the output stream throws later and the task returns false.
         */
        private void createFolder(String nodeId) {
            fullFolderName = context.getFilesDir().getAbsolutePath() + "/offline/" + nodeId;
            File storeFolder = new File(fullFolderName);
            if (!storeFolder.exists()) {
                storeFolder.mkdirs();
            }
        }



        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (listener != null) {
                    listener.offlineDownloadCompleted();
                }
            } else {
                if (listener != null) {
                    listener.offlineDownloadError();
                }
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {

            // Must run before the file name is built below, since it fills in fullFolderName.
            createFolder(node.getId());

            String downloadURL = Settings.getHostUrl() + "/api/files/" +
                    node.getCurrentVersion().getId() + "/file";

            fullFileName = fullFolderName + "/" + node.getName();
            if (!isInsideFolder(fullFolderName, fullFileName)) {
                return false;
            }

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(downloadURL);

                URLConnection connection = url.openConnection();
                connection.setRequestProperty("Accept", "application/valo.api.v2");
                connection.setRequestProperty("X-Nexetic-Auth", UserData.getUserToken());
                connection.connect();

                // getContentLength gives -1 when the server sends no length; calcPercent then
                // always returns 0, so no progress broadcast goes out, and calcBufferSize clamps
                // to 1024.
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();

                output = new FileOutputStream(fullFileName);

                int bufferSize = calcBufferSize(fileLength);

                byte data[] = null;
                int total = 0;
                int count;
                int previousPercent = 0;

                Log.d("TEST", "Start download = " + node.getName());

                // A fresh buffer is allocated on each pass; the loop ends only when read returns
                // -1 at end of stream.
                do {
                    data = new byte[bufferSize];
                    count = input.read(data);
                    if (count != -1) {
                        output.write(data, 0, count);
                        total += count;
                        int p = calcPercent(total, fileLength);

                        // At most one broadcast per rise in whole percent, so a steady download
                        // sends roughly one message per percent rather than one per chunk.
                        if (p > previousPercent) {
                            sendBroadcastMessage(node.getId(), p);
                            previousPercent = p;
                        }

                    }
                } while (count != -1);

                input.close();
                output.close();

                //file downloaded
                return true;

            } catch (Exception e) {
                // Any exception, from a bad URL to a dropped connection, becomes false, which
                // onPostExecute reports through offlineDownloadError.
                return false;
            } finally {
                try {
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }



    /**
     * Type 101 marks a progress message; receivers of "AppInnerMessage" read the percent from
     * DataPercent and the node from DataNodeId.
     */
    private void sendBroadcastMessage(String id, int percent) {

        Intent innerMessage = new Intent("AppInnerMessage");
        innerMessage.putExtra("Type", 101);

        innerMessage.putExtra("DataPercent", percent);

        innerMessage.putExtra("DataNodeId", id);

        LocalBroadcastManager.getInstance(context).sendBroadcast(innerMessage);
    }



    /**
     * Example: 512000 of 2048000 bytes gives 25. Working in double avoids the int overflow that
     * total * 100 would hit past about 21 MB; a zero or unknown length gives 0.
     */
    private int calcPercent(int total, int lengthOfFile) {
        if (lengthOfFile <= 0) {
            return 0;
        }
        return (int) ((double) total * 100 / lengthOfFile);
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
     * Roughly one hundredth of the file, clamped to 1024–32768 bytes: 500000 bytes gives 5000, 10
     * MB gives 32768, and 50000 bytes gives 500, raised to 1024.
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


    public interface OfflineDownloadCompleted {
        void offlineDownloadCompleted();
        void offlineDownloadError();
    }


}
