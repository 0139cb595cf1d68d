/*
 * A reduced queue generator: the constructor reads the backup root node id, checkCanStart rejects
 * an empty id and records STATUS_FINISHED_WITH_ERRORS, and generateFullSyncQueue starts the server
 * folder-tree read and the device image read. The folder map is stored in serverFoldersMap, and
 * the device images are passed to a lazily created ItemsCompareController. Errors from either read
 * are passed to the listener's onGenerateError.
 */
package com.selrenix.valocloud.backupnew.controllers;

import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.sync.ItemsCompareController;
import com.selrenix.valocloud.backupnew.utils.FoldersTreeReader;
import com.selrenix.valocloud.database.requests.DataBaseService;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;

public class QueueGeneratorControllerEx {

    private static final String TAG = "QueueGeneratorControllerEx";

    private HashMap<String, String> serverFoldersMap;       //путь / id

    private ItemsCompareController mCompareController;
    private FoldersTreeReader foldersTreeReader;

    private IQueueGeneratorController mListener;

    //region Поля
    private String backupRootNodeId = null;
    //endregion

    //region Конструкторы и расчетные методы
    public QueueGeneratorControllerEx(IQueueGeneratorController listener){
        mListener = listener;
        // The root id is read once, at construction, so checkCanStart and the folder read both use
        // the value that held when the instance was created.
        backupRootNodeId = BackupStatusController.getRootBackupNodeId();
    }

    /**
     * Only the backup root id is checked here, with no server-enabled check and no
     * prior-error-status check.
     */
    public boolean checkCanStart(){
        if (backupRootNodeId.equals("")) {
            BackupStatusController.setStatus(BackupStatusController.STATUS_FINISHED_WITH_ERRORS);
            MyLog.d(TAG, "return false STATUS_FINISHED_WITH_ERRORS backupRootNodeId.equals(\"\"");
            return false;}

        return true;
    }
    //endregion

    public void generateFullSyncQueue(){

        // The two reads start without waiting on each other, and their results are kept in
        // separate fields.
        readFoldersFromServer();
      getDeviceImageList();
    }

    private void readFoldersFromServer(){

        MyLog.d(TAG, "readFoldersFromServer()");

        foldersTreeReader = new FoldersTreeReader(Settings.getContext(),
                backupRootNodeId,
                new FoldersTreeReader.IReadCompleted() {
                    @Override
                    public void onReadComplete(HashMap<String, String> folders) {
                        MyLog.d(TAG, "readFoldersFromServer().onReadComplete()" );
                        // The map is only stored; no node load follows in this class.
                        serverFoldersMap = folders;
                    }

                    @Override
                    public void onReadError(SpiceException e) {
                        MyLog.d(TAG, "readFoldersFromServer().onReadError()" );
                        if (mListener != null) mListener.onGenerateError(e);
                    }
                });
        foldersTreeReader.startLoad();
    }

    //<editor-fold desc="Device images">

    private void getDeviceImageList(){

        MyLog.d(TAG, "getDeviceImageList()" );

        DataBaseService.getInstance().getCurrentDeviceImageList(Settings.getContext(), new DataBaseService.BaseListener<ImageList>() {
            @Override
            public void onRequestSuccess(ImageList result) {
                MyLog.d(TAG, "getDeviceImageList().onRequestSuccess()" );
                // A null list is ignored and the listener is not called.
                if (result!=null){
                    mImageList = result;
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
        // Created with null in place of the listener that QueueGeneratorController passes at this
        // point.
        if (mCompareController == null)
            mCompareController = new ItemsCompareController(Settings.getContext(), null);
        mCompareController.fillFromDevice(mImageList);
    }

    //</editor-fold>

    public interface IQueueGeneratorController{
        void onGenerateCompleted(BackupItemsList queue);
        void onGenerateError(SpiceException e);
    }
}
