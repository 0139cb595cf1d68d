/*
 * Lazily created singleton that owns one SpiceManager bound to DataBaseSpiceService and passes
 * database requests to it. Each public entry point first makes sure the manager is started with
 * the given context. It then builds one request and executes it, and the result or failure is
 * delivered to the caller's BaseListener. stopDataBaseService asks the manager to stop, and later
 * calls start it again on demand.
 */
package com.selrenix.valocloud.database.requests;

import android.content.Context;

import com.selrenix.valocloud.backupnew.sync.CompareItem;
import com.selrenix.valocloud.database.backupnew.FillModifyDateMap;
import com.selrenix.valocloud.database.backupnew.JoinTinyNodeLists;
import com.selrenix.valocloud.database.nodb.GetCurrentImageList;
import com.selrenix.valocloud.database.requests.drives.GetBackupDriveRequest;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.metadata.TinyNodeList;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DataBaseService {

    /**
     * The single shared instance. It is created on the first getInstance call and never reset by
     * this class.
     */
    private static DataBaseService networkService;
    private SpiceManager contentManager;

    public static DataBaseService getInstance() {
        if(networkService == null) {
            networkService = new DataBaseService();
        }
        return networkService;
    }

    private DataBaseService() {
        contentManager = new SpiceManager(DataBaseSpiceService.class);
    }

    /**
     * Skips start when the manager is already running. An IllegalStateException from start is
     * ignored, so callers never see that exception here and the following execute call still runs.
     */
    protected void startDataBaseService(Context context) {
        if(!contentManager.isStarted()) {
            try {
                contentManager.start(context);
            } catch (IllegalStateException ignored) { }
        }
    }

    /**
     * shouldStop only asks RoboSpice to stop. The instance stays, so the next public call restarts
     * the manager through startDataBaseService.
     */
    public void stopDataBaseService() {
        if (contentManager != null && contentManager.isStarted())
            contentManager.shouldStop();
    }

    public void getBackupDrives(Context context, BaseListener listener) {
        startDataBaseService(context);
        GetBackupDriveRequest driveRequest = new GetBackupDriveRequest();
        contentManager.execute(driveRequest, listener);
    }

    public void getCurrentDeviceImageList(Context context, BaseListener listener) {
        startDataBaseService(context);
        GetCurrentImageList currentImageList = new GetCurrentImageList(context);
        contentManager.execute(currentImageList, listener);
    }

    /**
     * Two overloads build FillModifyDateMap. One takes a remote NodeList together with its mime
     * map, the other a local ImageList. Both pass the caller's compareMap into the request.
     */
    public void fillModifyDateMap(Context context, ConcurrentHashMap<String, CompareItem> compareMap, HashMap<String, String> tinyMimeMap, NodeList remoteList, BaseListener listener) {
        startDataBaseService(context);
        FillModifyDateMap fillModifyDateMap = new FillModifyDateMap(compareMap, tinyMimeMap, remoteList);
        contentManager.execute(fillModifyDateMap, listener);
    }

    public void fillModifyDateMap(Context context, ConcurrentHashMap<String, CompareItem> compareMap, ImageList imageList, BaseListener listener) {
        startDataBaseService(context);
        FillModifyDateMap fillModifyDateMap = new FillModifyDateMap(compareMap, imageList);
        contentManager.execute(fillModifyDateMap, listener);
    }

    public void combineTinyNodeLists(Context context, TinyNodeList sourceList, TinyNodeList destList, BaseListener listener) {
        startDataBaseService(context);
        JoinTinyNodeLists joinTinyNodeLists = new JoinTinyNodeLists(sourceList,destList);
        contentManager.execute(joinTinyNodeLists, listener);
    }

    /**
     * Repeats the two RequestListener callbacks: failure arrives as a SpiceException, and success
     * arrives with the typed result.
     */
    public static interface BaseListener<T> extends RequestListener<T> {

        public void onRequestFailure(SpiceException spiceException);

        public void onRequestSuccess(T result);
    }
}
