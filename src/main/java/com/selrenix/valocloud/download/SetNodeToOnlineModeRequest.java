/*
 * Returns an offline node to online mode. It deletes the node's "offline/<id>" folder recursively,
 * then records online mode through SetOfflineMode. If that update succeeds it sets the node online
 * and broadcasts a text message. Null is returned when the update fails, by which point the local
 * files are already gone.
 */
package com.selrenix.valocloud.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.database.requests.nodes.SetOfflineMode;
import com.selrenix.valocloud.model.Node;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;

public class SetNodeToOnlineModeRequest extends SpiceRequest<Node> {

    private Context ctx;
    private Node node;

    public SetNodeToOnlineModeRequest(Context context, Node node) {
        super(Node.class);
        ctx =  context;
        this.node = node;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {

        // Local files are removed before the database change, whatever the update's result.
        removeFile();
        SetOfflineMode setOfflineMode = new SetOfflineMode(Node.MODE_ONLINE, node.getId());
        if (setOfflineMode.loadDataFromNetwork()) {
            node.setOffline(Node.MODE_ONLINE);
            sendBroadcastMessage(node.getShortName());
            return node;
        } else {
            return null;
        }
    }

    private void removeFile() throws Exception {
        removeFileFromLocalStorage();
    }

    private void removeFileFromLocalStorage() {
        String filePath = ctx.getFilesDir().getAbsolutePath() + "/offline/" + node.getId();
        File fileOrDirectory = new File(filePath);
        clearFolder(fileOrDirectory);
    }


    /**
     * Depth-first: children are deleted before their directory, because File.delete cannot remove
     * a non-empty directory; each delete's result is ignored, and a path that does not exist is
     * simply passed over.
     */
    private void clearFolder(File fileOfDir) {
        if (fileOfDir.isDirectory()) {
            for (File child : fileOfDir.listFiles()) {
                clearFolder(child);
            }
        }
        fileOfDir.delete();
    }


    private void sendBroadcastMessage(String name) {

        Intent innerMessage = new Intent("AppInnerMessage");

        innerMessage.putExtra("Type", 100);

        innerMessage.putExtra("DataTextMsg",
                name + " " + ctx.getString(R.string.msg_offline_mode_canceled));

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(innerMessage);
    }


}
