/*
 * Serves as the single access point to the local greenDAO database. Construction opens the
 * database file through CustomDataBaseHelper, which upgrades the schema when needed, and keeps one
 * DaoSession for its lifetime. Every data operation builds a request object and executes it on a
 * RoboSpice SpiceManager bound to GreenDaoSpiceService, so the work runs off the calling thread
 * and the result or failure comes back through the caller's listener. Each operation calls
 * startService first, so a stopService call is undone by the next request. getInstance lazily
 * creates a shared instance, and Settings.getContext must already return a usable context before
 * that first call.
 */
package com.selrenix.valocloud.greendao;

import android.content.Context;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.model.DaoMaster;
import com.selrenix.valocloud.backupnew.model.DaoSession;
import com.selrenix.valocloud.backupnew.sync.CompareItem;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.greendao.requests.backup.AddBackupItemRequest;
import com.selrenix.valocloud.greendao.requests.backup.DeleteBackupItemRequest;
import com.selrenix.valocloud.greendao.requests.backup.FillModifyDateMap;
import com.selrenix.valocloud.greendao.requests.backup.GenerateUploadQueueRequest;
import com.selrenix.valocloud.greendao.requests.backup.GetBackupItemsListRequest;
import com.selrenix.valocloud.greendao.requests.backup.GetItemsForUpload;
import com.selrenix.valocloud.greendao.requests.common.ClearDataBaseRequest;
import com.selrenix.valocloud.greendao.requests.common.ClearLocalDataRequest;
import com.selrenix.valocloud.greendao.requests.common.FindNodeByNameRequest;
import com.selrenix.valocloud.greendao.requests.common.MergeNodeListsRequest;
import com.selrenix.valocloud.greendao.requests.device.LoadDeviceListRequest;
import com.selrenix.valocloud.greendao.requests.device.StoreDeviceListRequest;
import com.selrenix.valocloud.greendao.requests.drive.GetBackupDriveRequest;
import com.selrenix.valocloud.greendao.requests.drive.LoadDriveListRequest;
import com.selrenix.valocloud.greendao.requests.drive.RenewDriveListRequest;
import com.selrenix.valocloud.greendao.requests.drive.StoreDriveListRequest;
import com.selrenix.valocloud.greendao.requests.drive.StoreDriveRequest;
import com.selrenix.valocloud.greendao.requests.node.DeleteNodeById;
import com.selrenix.valocloud.greendao.requests.node.DeleteNodesByParentIdRequest;
import com.selrenix.valocloud.greendao.requests.node.GetNodeByIdRequest;
import com.selrenix.valocloud.greendao.requests.node.GetNodeSyncTimeRequest;
import com.selrenix.valocloud.greendao.requests.node.LoadNodeListRequest;
import com.selrenix.valocloud.greendao.requests.node.RenewNodeListRequest;
import com.selrenix.valocloud.greendao.requests.node.StoreNodeListRequest;
import com.selrenix.valocloud.greendao.requests.node.StoreNodeRequest;
import com.selrenix.valocloud.greendao.requests.node.StoreNodeSyncTimeRequest;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeSyncTime;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.greendao.database.Database;

/**
 * Controller for all green dao requests
 */
public class GreenDaoController {

    /**
     * SQLite file name passed to the open helper; changing it makes the app open a different,
     * empty database.
     */
    public static final String DATA_BASE_NAME = "greendao.db";

    /**
     * Replaces the inherited upgrade behaviour with one that keeps existing data and applies
     * column migrations step by step.
     */
    public static class CustomDataBaseHelper extends DaoMaster.DevOpenHelper {
        public CustomDataBaseHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {

            MyLog.d("APP UPGRADE", "CustomDataBaseHelper.onUpgrade() oldVersion = " + oldVersion + " newVersion = " + newVersion);
            // Passing true creates only tables that do not exist yet, so existing tables and their
            // rows stay untouched.
            DaoMaster.createAllTables(db, true);

            // Runs for any upgrade that starts below version 2 and reaches version 2 or later.
            if (newVersion >= 2 && oldVersion < 2) {
                // Rows already in nodes get NULL in the new column; a column for a later version
                // needs its own oldVersion guard so it is added exactly once.
                db.execSQL("ALTER TABLE nodes ADD COLUMN HAS_PUBLIC_LINK INTEGER");
            }
        }

    }

    /**
     * Redeclares the two RequestListener callbacks; most methods below take it as a raw type, so
     * the result type is not checked at compile time.
     */
    public interface BaseListener<T> extends RequestListener<T> {

        void onRequestFailure(SpiceException spiceException);

        void onRequestSuccess(T t);
    }

    private DaoSession mDaoSession;
    private SpiceManager mSpiceManager;
    /**
     * Holds the instance made by the first getInstance call; because the constructor is public,
     * other instances with their own manager and session can still be created.
     */
    private static GreenDaoController sGreenDaoController;
    /**
     * Field initializers run before the constructor body, so the context is already set when the
     * helper and the SpiceManager use it.
     */
    private Context mContext = Settings.getContext();

    public static GreenDaoController getInstance() {
        if (sGreenDaoController == null)
            sGreenDaoController = new GreenDaoController();
        return sGreenDaoController;
    }

    public GreenDaoController() {
        mSpiceManager = new SpiceManager(GreenDaoSpiceService.class);

        CustomDataBaseHelper devOpenHelper = new CustomDataBaseHelper(mContext, DATA_BASE_NAME);
        // Opening the writable database happens on the calling thread and is where onCreate or
        // onUpgrade runs if the schema version changed.
        Database db = devOpenHelper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Only starts the manager if it is not already running, so calling it before every request is
     * harmless.
     */
    protected void startService() {
        if (mSpiceManager != null && !mSpiceManager.isStarted()) {
            mSpiceManager.start(mContext);
        }
    }

    public void stopService() {
        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            // shouldStop lets the manager shut down; any later request method restarts it through
            // startService.
            mSpiceManager.shouldStop();
        }
    }

    public void clearDataBase(BaseListener listener) {
        startService();
        ClearDataBaseRequest request = new ClearDataBaseRequest();
        // The request is queued, and the listener receives onRequestSuccess or onRequestFailure
        // when it finishes.
        mSpiceManager.execute(request, listener);
    }

    public void clearSettings(BaseListener listener) {
        startService();
        ClearLocalDataRequest request = new ClearLocalDataRequest();
        mSpiceManager.execute(request, listener);
    }

    public void findNodeByName(String nodeName, NodeList fileList, BaseListener<Node> listener) {
        startService();
        FindNodeByNameRequest request = new FindNodeByNameRequest(nodeName, fileList);
        mSpiceManager.execute(request, listener);
    }

    public void mergeNodeLists(NodeList currentList, NodeList newList, BaseListener<NodeList> listener) {
        startService();
        MergeNodeListsRequest request = new MergeNodeListsRequest(currentList, newList);
        mSpiceManager.execute(request, listener);
    }

    public void getBackupList(BaseListener listener) {
        startService();
        GetBackupItemsListRequest request = new GetBackupItemsListRequest();
        mSpiceManager.execute(request, listener);
    }

    public void addBackupItem(BackupItem backupItem, BaseListener listener) {
        startService();
        AddBackupItemRequest request = new AddBackupItemRequest(backupItem);
        mSpiceManager.execute(request, listener);
    }

    public void deleteBackupItem(BackupItem backupItem, BaseListener listener) {
        startService();
        DeleteBackupItemRequest request = new DeleteBackupItemRequest(backupItem);
        mSpiceManager.execute(request, listener);
    }

    public void getBackupItemsForUpload(BaseListener listener) {
        startService();
        GetItemsForUpload request = new GetItemsForUpload();
        mSpiceManager.execute(request, listener);
    }

    public void fillModifyDateMap(ConcurrentHashMap<String, CompareItem> needCompareList, BackupItemsList addToList, BaseListener listener) {
        startService();
        FillModifyDateMap request = new FillModifyDateMap(needCompareList, addToList);
        mSpiceManager.execute(request, listener);
    }

    public void generateUploadQueue(ConcurrentHashMap<String, CompareItem> compareItems, NodeList createNewNodes, ImageList createNewImages, BackupItemsList overrideInList, BaseListener listener) {
        startService();
        GenerateUploadQueueRequest request = new GenerateUploadQueueRequest(compareItems, createNewNodes, createNewImages, overrideInList);
        mSpiceManager.execute(request, listener);
    }

    public void storeDriveList(DriveList driveList, BaseListener listener) {
        startService();
        StoreDriveListRequest request = new StoreDriveListRequest(driveList);
        mSpiceManager.execute(request, listener);
    }

    public void renewDriveList(DriveList driveList, String deviceUniqueId, BaseListener listener) {
        startService();
        RenewDriveListRequest request = new RenewDriveListRequest(driveList, deviceUniqueId);
        mSpiceManager.execute(request, listener);
    }

    public void storeDrive(Drive drive, BaseListener listener) {
        startService();
        StoreDriveRequest request = new StoreDriveRequest(drive);
        mSpiceManager.execute(request, listener);
    }

    public void getDriveList(BaseListener listener) {
        startService();
        LoadDriveListRequest request = new LoadDriveListRequest();
        mSpiceManager.execute(request, listener);
    }

    public void getDriveListByDeviceId(String deviceUniqueId, BaseListener listener) {
        startService();
        LoadDriveListRequest request = new LoadDriveListRequest(deviceUniqueId);
        mSpiceManager.execute(request, listener);
    }

    public void getBackupDrive(String deviceUniqueId, BaseListener listener) {
        startService();
        GetBackupDriveRequest request = new GetBackupDriveRequest(deviceUniqueId);
        mSpiceManager.execute(request, listener);
    }

    public void storeDeviceList(DeviceList deviceList, BaseListener listener) {
        startService();
        StoreDeviceListRequest request = new StoreDeviceListRequest(deviceList);
        mSpiceManager.execute(request, listener);
    }

    public void getDeviceList(String deviceUniqueId, BaseListener listener) {
        startService();
        LoadDeviceListRequest request = new LoadDeviceListRequest(deviceUniqueId);
        mSpiceManager.execute(request, listener);
    }

    public void renewNodeList(NodeList nodeList, String id, BaseListener listener) {
        startService();
        // A non-empty list is written through the renew request without the id. A null or empty
        // list instead removes stored children of the given parent id; for example, an empty
        // listing for parent "abc" clears the nodes cached under "abc".
        if (nodeList != null && nodeList.size() > 0) {
            RenewNodeListRequest request = new RenewNodeListRequest(nodeList);
            mSpiceManager.execute(request, listener);
        } else {
            DeleteNodesByParentIdRequest request = new DeleteNodesByParentIdRequest(id, nodeList);
            mSpiceManager.execute(request, listener);
        }
    }

    public void deleteNodeById(String nodeId, BaseListener listener) {
        startService();
        DeleteNodeById request = new DeleteNodeById(nodeId);
        mSpiceManager.execute(request, listener);
    }

    public void storeNodeList(NodeList nodeList, BaseListener nodeListBaseListener) {
        startService();
        StoreNodeListRequest request = new StoreNodeListRequest(nodeList);
        mSpiceManager.execute(request, nodeListBaseListener);
    }

    public void storeNode(Node node, BaseListener nodeListener) {
        startService();
        StoreNodeRequest request = new StoreNodeRequest(node);
        mSpiceManager.execute(request, nodeListener);
    }

    public void getNodeListByParentId(String parentId, BaseListener nodeListBaseListener) {
        startService();
        LoadNodeListRequest request = new LoadNodeListRequest(parentId);
        mSpiceManager.execute(request, nodeListBaseListener);
    }

    /**
     * Same lookup as the single-argument overload, but fromIndex is also passed to the request.
     */
    public void getNodeListByParentId(String parentId, int fromIndex, BaseListener nodeListBaseListener) {
        startService();
        LoadNodeListRequest request = new LoadNodeListRequest(parentId, fromIndex);
        mSpiceManager.execute(request, nodeListBaseListener);
    }

    public void getNodeById(String id, BaseListener nodeBaseListener) {
        startService();
        GetNodeByIdRequest request = new GetNodeByIdRequest(id);
        mSpiceManager.execute(request, nodeBaseListener);
    }

    public void storeNodeSyncTime(NodeSyncTime nodeSyncTime, BaseListener baseListener) {
        startService();
        StoreNodeSyncTimeRequest request = new StoreNodeSyncTimeRequest(nodeSyncTime);
        mSpiceManager.execute(request, baseListener);
    }

    public void getNodeSyncTime(String id, BaseListener baseListener) {
        startService();
        GetNodeSyncTimeRequest request = new GetNodeSyncTimeRequest(id);
        mSpiceManager.execute(request, baseListener);
    }
}
