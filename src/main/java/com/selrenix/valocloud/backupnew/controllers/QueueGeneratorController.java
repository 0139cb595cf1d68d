/*
 * Builds a backup upload queue for a listener by feeding three asynchronous sources into one
 * shared ItemsCompareController: the server folder tree and its nodes, the images now on the
 * device, and the queue already stored in the local database. Each source's fill-complete callback
 * sets its own flag, and only when the server, device and local-db flags are all true does it ask
 * GreenDaoController to generate the final queue, which goes to onGenerateCompleted. checkCanStart
 * must run before a full sync, because it is what loads the root node id that the server read
 * starts from. A local-only run marks the server side as already filled, and a third path returns
 * the items the database already holds as ready for upload. Failures along any path go to
 * onGenerateError.
 */
package com.selrenix.valocloud.backupnew.controllers;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.sync.ItemsCompareController;
import com.selrenix.valocloud.backupnew.utils.BunchNodesLoader;
import com.selrenix.valocloud.backupnew.utils.FoldersTreeReader;
import com.selrenix.valocloud.database.requests.DataBaseService;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.utils.DTUtil;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;

public class QueueGeneratorController {

    private static final String TAG = "QueueGeneratorController";

    private IQueueGeneratorController mListener;

    /**
     * Filled by FoldersTreeReader; the same map is the input for the bulk node load in
     * readBackupNodes and is passed again to fillFromServer.
     */
    private HashMap<String, String> serverFoldersMap;       //путь / id

    private ItemsCompareController mCompareController;
    private FoldersTreeReader foldersTreeReader;
    private BunchNodesLoader bunchNodesLoader;

    /**
     * Adds the size of each device image list received; nothing in this class resets it, so it
     * sums across all generate calls made on one instance.
     */
    private int mDeviceItemsCount = 0;
    public int getDeviceItemsCount(){return mDeviceItemsCount;}

    public QueueGeneratorController(IQueueGeneratorController listener){
        MyLog.d(TAG, "QueueGeneratorController()");
        mListener = listener;
    }

    /**
     * Both ids are assigned only in checkCanStart; backupRootNodeId becomes the root that
     * readFoldersFromServer reads the folder tree from.
     */
    private String backupRootNodeId;
    private String imageRootNodeId;

    /**
     * Checks run in order and the first one that fails returns false: backup disabled on the
     * server sets STATUS_FORBIDDEN_BY_ADMIN, an existing STATUS_FINISHED_WITH_ERRORS blocks
     * without changing the status, and an empty backup or image root id sets
     * STATUS_FINISHED_WITH_ERRORS. Since a failed id check sets that same status, later calls stop
     * at the second check until the status is changed elsewhere.
     */
    public boolean checkCanStart(){
        MyLog.d(TAG, "checkCanStart()");
        if ( !BackupStatusController.isEnabledOnServer() ){
            BackupStatusController.setStatus(BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN);
            MyLog.d(TAG, "return false STATUS_FORBIDDEN_BY_ADMIN");
            return  false;}

        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_FINISHED_WITH_ERRORS){
            MyLog.d(TAG, "return false STATUS_FINISHED_WITH_ERRORS");
            return false;
        }

        backupRootNodeId = BackupStatusController.getRootBackupNodeId();
        if (backupRootNodeId.equals("")) {
            BackupStatusController.setStatus(BackupStatusController.STATUS_FINISHED_WITH_ERRORS);
            MyLog.d(TAG, "return false STATUS_FINISHED_WITH_ERRORS backupRootNodeId.equals(\"\"");
            return false;}

        imageRootNodeId = BackupStatusController.getImageBackupNodeId();
        if (imageRootNodeId.equals("")) {
            BackupStatusController.setStatus(BackupStatusController.STATUS_FINISHED_WITH_ERRORS);
            MyLog.d(TAG, "return false STATUS_FINISHED_WITH_ERRORS imageRootNodeId.equals(\"\")");
            return false;}

        return true;
    }

    /**
     * Starts three reads without waiting for any of them; the order in which they finish does not
     * matter, because each only sets its own flag and fillLmdTableCompleted waits for all three.
     */
    public void generateFullSyncQueue(){

        MyLog.d(TAG, "generateFullSyncQueue()");
        readFoldersFromServer();
        getDeviceImageList();
        getLocalDbQueue();
    }

    /**
     * With the server side pre-marked as filled, mServerNodesList keeps whatever an earlier full
     * run left in it, null on a fresh instance, and that value is what generateUploadQueue
     * receives.
     */
    public void generateLocalSyncQueue(){

        MyLog.d(TAG, "generateLocalSyncQueue()");

        //Так как читаем только локальную очередь, то заполнение данных по серверу даем true
        filledFromServer = true;

        //Присоединяем к списку то, что есть сейчас на устройстве
        getDeviceImageList();
        //Присоединяем то, что уже есть в локальной очереди
        getLocalDbQueue();
    }

    //Генерация очереди из элементов, готовых к загрузке
    public void generateFromLastAddedFiles(){

        MyLog.d(TAG, "generateFromLastAddedFiles()");

        getLastAddedFiles();
    }

    /**
     * Skips the compare step entirely: the database's upload-ready items go straight to
     * onGenerateCompleted, and a null result is reported as an error wrapping a
     * NullPointerException rather than as an empty queue.
     */
    private void getLastAddedFiles(){

        MyLog.d(TAG, "getLastAddedFiles()");

        GreenDaoController.getInstance().getBackupItemsForUpload(new GreenDaoController.BaseListener<BackupItemsList>() {
            @Override
            public void onRequestSuccess(BackupItemsList result) {
                MyLog.d(TAG, "getLastAddedFiles().onRequestSuccess()" );
                if (result!=null){
                    if (mListener != null) mListener.onGenerateCompleted(result);
                }
                else {
                    if (mListener != null) mListener.onGenerateError(new SpiceException(new NullPointerException()));
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                MyLog.d(TAG, "getLastAddedFiles().onRequestFailure()" );
                if (mListener != null) mListener.onGenerateError(spiceException);
            }
        });
    }

    /**
     * Server reading has two stages: the folder tree has to arrive first, because its path-to-id
     * map is what readBackupNodes loads nodes from.
     */
    private void readFoldersFromServer(){

        MyLog.d(TAG, "readFoldersFromServer()");

        foldersTreeReader = new FoldersTreeReader(Settings.getContext(),
                backupRootNodeId,
                new FoldersTreeReader.IReadCompleted() {
                    @Override
                    public void onReadComplete(HashMap<String, String> folders) {
                        MyLog.d(TAG, "readFoldersFromServer().onReadComplete()" );
                        serverFoldersMap = folders;
                        readBackupNodes();
                    }

                    @Override
                    public void onReadError(SpiceException e) {
                        MyLog.d(TAG, "readFoldersFromServer().onReadError()" );
                        if (mListener != null) mListener.onGenerateError(e);
                    }
                });
        foldersTreeReader.startLoad();
    }

    /**
     * Loads nodes for the folders in serverFoldersMap in one batch; the resulting list is kept in
     * mServerNodesList because both fillFromServer and the final generateUploadQueue call need it.
     */
    private void readBackupNodes(){

        MyLog.d(TAG, "readBackupNodes()" );

        bunchNodesLoader = new BunchNodesLoader(Settings.getContext());
        bunchNodesLoader.load(serverFoldersMap,
                new BunchNodesLoader.IBunchNodesLoader() {
                    @Override
                    public void onLoadCompleted(BunchNodesLoader loader) {
                        MyLog.d(TAG, "readBackupNodes().onLoadCompleted()" );
                        //нодлист может прийти пустым
                        if (loader.getResultList() != null){
                            mServerNodesList = loader.getResultList();
                            onReadServerNodesFinished();
                        }
                    }

                    @Override
                    public void onLoadError(BunchNodesLoader loader) {
                        MyLog.d(TAG, "readBackupNodes().onLoadError()" );
                        if (mListener != null) mListener.onGenerateError(loader.getSpiceException());
                   }
                });
    }

    /**
     * The compare controller is created lazily by whichever of the three sources finishes first,
     * and each creation site passes the same onFillCompareMapListener, so all sources fill one
     * instance and its mod-date map gathers data from all of them.
     */
    private void onReadServerNodesFinished(){
        MyLog.d(TAG, "onReadServerNodesFinished()" );

        if (mCompareController == null)
            mCompareController = new ItemsCompareController(Settings.getContext(), onFillCompareMapListener);
        mCompareController.fillFromServer(serverFoldersMap, mServerNodesList);

    }

    private NodeList mServerNodesList;

    /**
     * Debug dump of each server node's name next to its current version's modification time,
     * converted with DTUtil.getTimestamp.
     */
    private void __printNodeList(NodeList nodeList){
        MyLog.d("SERVER NODES", "=====================================");
            for (Node node : nodeList) {
                MyLog.d("SERVER NODES", "Node.name = " + node.getName() + " lmd = " + DTUtil.getTimestamp(node.getCurrentVersion().getModifiedAt()));
            }
        MyLog.d("SERVER NODES", "=====================================");
    }

//<editor-fold desc="Device images">

    private void getDeviceImageList(){

        MyLog.d(TAG, "getDeviceImageList()" );

        // On success the list is stored, its size is added to mDeviceItemsCount and the device
        // side of the compare is filled; a null result calls nothing, so the device flag stays
        // unset.
        DataBaseService.getInstance().getCurrentDeviceImageList(Settings.getContext(), new DataBaseService.BaseListener<ImageList>() {
            @Override
            public void onRequestSuccess(ImageList result) {
                MyLog.d(TAG, "getDeviceImageList().onRequestSuccess()" );
                if (result!=null){
                    mImageList = result;

                    mDeviceItemsCount += result.size();

                    onReadDeviceImagesFinished();
                }
            }
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                MyLog.d(TAG, "getDeviceImageList().onRequestFailure()" );
                if (mListener != null) mListener.onGenerateError(spiceException);
            }
        });
    }

    private ImageList mImageList;

    private void onReadDeviceImagesFinished(){
        MyLog.d(TAG, "onReadDeviceImagesFinished()" );
        if (mCompareController == null)
            mCompareController = new ItemsCompareController(Settings.getContext(), onFillCompareMapListener);
        mCompareController.fillFromDevice(mImageList);
    }

    /**
     * Debug dump of each device image's file name and device modification time.
     */
    private void __printDeviceList(ImageList imageList){
        MyLog.d("DEVICE IMAGES", "=====================================");
            for (Image image : imageList) {
                MyLog.d("DEVICE IMAGES", "Image.name = " + image.getFileName() + " lmd = " + image.getDeviceModTime());
            }
        MyLog.d("DEVICE IMAGES", "=====================================");
    }

//</editor-fold>

//<editor-fold comment="Local Db Queue">

    private void getLocalDbQueue(){
        // Uses getBackupList, not the getBackupItemsForUpload query of getLastAddedFiles; the
        // result is kept in mQueueItemList so generateUploadQueue can merge it with server and
        // device data. A null result leaves the local-db flag unset.
        GreenDaoController.getInstance().getBackupList(new GreenDaoController.BaseListener<BackupItemsList>() {
            @Override
            public void onRequestSuccess(BackupItemsList result) {
                MyLog.d(TAG, "getLocalDbQueue().onRequestSuccess()" );
                if (result!=null){
                    mQueueItemList = result;
                    onGetLocalDbQueue();
                }
            }
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                MyLog.d(TAG, "getLocalDbQueue().onRequestFailure()" );
                if (mListener != null) mListener.onGenerateError(spiceException);
            }
        });
    }

    private BackupItemsList mQueueItemList;

    private void onGetLocalDbQueue(){
        MyLog.d(TAG, "onGetLocalDbQueue()" );
        if (mCompareController == null)
            mCompareController = new ItemsCompareController(Settings.getContext(), onFillCompareMapListener);
        mCompareController.fillFromLocalDb(mQueueItemList);
    }

    /**
     * Debug dump of each stored backup item's name and last modification time.
     */
    private void __printLocalDbList(BackupItemsList backupItemsList){
        MyLog.d("LOCAL DB FILES:", "=====================================");
        for (BackupItem item : backupItemsList) {
            MyLog.d("LOCAL DB FILES:", "Image.name = " + item.getName() + " lmd = " + item.getLastModifyTime());
        }
        MyLog.d("LOCAL DB FILES:", "=====================================");
    }

//</editor-fold>

//<editor-fold desc="Utils">

    ItemsCompareController.IItemsCompareController onFillCompareMapListener =
            new ItemsCompareController.IItemsCompareController() {

        // The generic completion event is ignored; progress is tracked only through the three
        // per-source callbacks.
        @Override
        public void onFillComplete(ItemsCompareController controller) {

        }

        @Override
        public void onServerFillComplete(ItemsCompareController controller) {
            MyLog.d(TAG, "onServerFillComplete()" );
            filledFromServer = true;
            fillLmdTableCompleted();
        }

        @Override
        public void onDeviceFillComplete(ItemsCompareController controller) {
            MyLog.d(TAG, "onDeviceFillComplete()" );
            filledFromDevice = true;
            fillLmdTableCompleted();

        }

        @Override
        public void onLocalDbFillComplete(ItemsCompareController controller) {
            MyLog.d(TAG, "onLocalDbFillComplete()" );
            filledFromLocalDb = true;
            fillLmdTableCompleted();
        }

        // A fill error from any source goes straight to the listener; the flags stay as they were.
        @Override
        public void onFillError(ItemsCompareController controller) {
            MyLog.d(TAG, "onFillError()" );
            if (mListener != null)
                mListener.onGenerateError(controller.getSpiceException());
        }
    };

    /**
     * One flag per source, all starting false; nothing here clears them, so after one completed
     * full run a later run on the same instance starts generateUploadQueue as soon as any single
     * source reports completion.
     */
    private boolean filledFromServer = false;
    private boolean filledFromDevice = false;
    private boolean filledFromLocalDb = false;

    /**
     * Called after each source completes. For example, if the device fill finishes first and the
     * server fill second, only the third call, from the local db, finds all three flags true and
     * passes the mod-date map, server nodes, device images and stored queue to
     * generateUploadQueue. A null result from it is reported as an error wrapping a
     * NullPointerException.
     */
    private void fillLmdTableCompleted(){

        MyLog.d(TAG, "fillLmdTableCompleted()" );

        if (filledFromLocalDb && filledFromServer && filledFromDevice){
            GreenDaoController.getInstance().generateUploadQueue(mCompareController.getModDateMap(),
                                                                mServerNodesList,
                                                                mImageList,
                                                                mQueueItemList,
                                                                new GreenDaoController.BaseListener<BackupItemsList>() {
                @Override
                public void onRequestSuccess(BackupItemsList result) {
                    MyLog.d(TAG, "fillLmdTableCompleted().onRequestSuccess()" );
                    if (result!=null) {
                        if (mListener != null) mListener.onGenerateCompleted(result);
                    }
                    else {
                        if (mListener != null) mListener.onGenerateError(new SpiceException(new NullPointerException()));
                    }
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    MyLog.d(TAG, "fillLmdTableCompleted().onRequestFailure()" );
                    if (mListener != null) mListener.onGenerateError(spiceException);
                }
            });
        }
    }

//</editor-fold>

    public interface IQueueGeneratorController{
        /**
         * Receives the queue from either fillLmdTableCompleted or getLastAddedFiles.
         */
        void onGenerateCompleted(BackupItemsList queue);
        void onGenerateError(SpiceException e);
    }
}
