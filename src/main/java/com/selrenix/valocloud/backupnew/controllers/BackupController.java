/*
 * Runs one backup pass. It drains a queue of backup items with up to five in flight, creates
 * server folders when needed, uploads files or updates local database records, and reports
 * progress through BackupStatusController and an EventBus message. Control is event-driven:
 * start() resets the counters and calls checkCanContinue(). That step either stops the run (abort,
 * pause, no internet, error statuses), finishes it when the queue and the in-process list are both
 * empty, or pulls more items. Each item's outcome goes through a database write whose callback
 * moves a counter and posts another checkCanContinue() on the Handler, so the loop continues from
 * callbacks. Static helpers start, restart and stop BackupService itself.
 */
package com.selrenix.valocloud.backupnew.controllers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;

import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.backup.ButtonPlay;
import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.services.BackupService;
import com.selrenix.valocloud.backupnew.utils.FileUploader;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupProgressMessage;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class BackupController {
    public static final String TAG="BackupController";

    /**
     * Shared by all callers of restartBackupWithDelay; a new request cancels the pending one, so
     * only the latest delay counts.
     */
    private static CountDownTimer restartTimer;

    /**
     * Starts BackupService in mode 1 only if no instance of it is running; returns true when a
     * start was requested and false when one was already running.
     */
    public static boolean restartBackup(Context context) {
        if (!isMyServiceRunning(context, BackupService.class)){
            BackupService.startSelf(context, 1);
            return true;
        }
        return false;
    }


    public static void restartBackupWithDelay(final Context ctx, int delay) {

        if (restartTimer != null){
            restartTimer.cancel();
            restartTimer = null;
        }
        // delay is in seconds, so a delay of 30 becomes a 30000 ms countdown; the 1 ms tick
        // interval has no effect because onTick is empty.
        restartTimer = new CountDownTimer(delay * 1000L, 1) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // At expiry the restart happens only on connection type 2, or on type 1 when
                // mobile data is allowed for backup; any other type skips the restart without
                // rescheduling it.
                int connType = AppState.getConnectionType();
                // 2: wifi, 1: mobile network (only when allowed for backup)
                if ((connType == 2)
                        ||
                        ((connType == 1) && AppState.isCanUseGsmForBackup())){
                    restartBackup(ctx);
                }
            }
        };
        restartTimer.start();



    }

    /**
     * Same check as restartBackup, but starts the service in mode 2.
     */
    public static boolean startExBackup(Context context) {
        if (!isMyServiceRunning(context, BackupService.class)){
            BackupService.startSelf(context, 2);
            return true;
        }
        return false;
    }

    /**
     * Only changes the shared status; the running loop sees STATUS_CANCELED_BY_USER at its next
     * checkCanContinue() and interrupts once in-flight items have drained. Always returns true.
     */
    public static boolean stopBackupSoft() {
        BackupStatusController.setStatus(BackupStatusController.STATUS_CANCELED_BY_USER);
        return true;
    }

    /**
     * Stops the service at once when it is running, without waiting for in-flight items.
     */
    public static boolean stopBackupHard(Context context) {
        if (isMyServiceRunning(context, BackupService.class)){
            BackupService.stopSelf(context);
            return true;
        }
        return false;
    }


    /**
     * Compares the fully qualified class name against every running service that the
     * ActivityManager reports.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The percentage is stored in BackupStatusController before the post, so the stored status
     * already holds the new value when the event goes out.
     */
    public static void sendBackupProgressMessage(int needUpload, int uploaded, int errorCnt) {
        BackupProgressMessage progressMessage = new BackupProgressMessage(needUpload, uploaded, errorCnt);
        BackupStatusController.setBackupProgress(progressMessage.getProgressPercent());
        EventBus.getDefault().post(progressMessage);
    }


    /**
     * Callbacks to the owner of a run, made when the loop ends normally or is interrupted.
     */
    public interface IBackupController {
        void onBackupFinished();
        void onBackupInterrupted();
    }


    IBackupController listener;
    /**
     * Items taken from the queue but not yet settled. moveToNextItems caps it at five, and it must
     * be empty before the run may pause, abort, interrupt or finish.
     */
    private  BackupItemsList itemsInProcess = new BackupItemsList();

    /**
     * Maps server folder keys to node ids; created lazily and cleared on every run.
     */
    private HashMap<String, String> serverFoldersMap = null;

    /**
     * needUploadCnt is the run's total, uploadedCnt counts items whose database write succeeded,
     * and uploadedErrCnt counts those whose write failed; all three feed the progress message.
     */
    private int needUploadCnt = 0;
    private int uploadedCnt = 0;
    private int uploadedErrCnt = 0;

    /**
     * Status saved when a 403 result switches the run to the admin-permission check; it is
     * restored if the server still allows backup.
     */
    private int prevStatus = 0;

    private String backupRootNodeId = null;
    private String imageRootNodeId = null;

    /**
     * When positive, marks a resumed run: start() treats it as the overall total and counts the
     * part missing from the queue as already done.
     */
    private int totalItems = 0;

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    private void sendProgressStatus() {
        sendBackupProgressMessage(needUploadCnt, uploadedCnt, uploadedErrCnt);
    }

    private BackupItemsList queue;
    private Context context;

    public BackupController(Context context) {
        this.context = context;
    }

    /**
     * Call once per run, after the optional setTotalItems. It resets the counters, marks the
     * status running, sends the first progress and enters the loop synchronously. Example:
     * totalItems 100 with a queue of 40 gives needUploadCnt 100 and uploadedCnt 60, so progress
     * starts at 60 of 100.
     */
    public void start(BackupItemsList queue, IBackupController listener) {
        MyLog.d(TAG, "open(QueueItemList queue, IBackupController listener) Queue size = " + queue.size());
        this.queue = queue;
        this.listener = listener;

        if (totalItems > 0){
            needUploadCnt = totalItems;
            uploadedCnt = needUploadCnt - queue.size();

            uploadedErrCnt = 0;

        } else {
            needUploadCnt = queue.size();
            uploadedCnt = 0;
            uploadedErrCnt = 0;

        }
        // Folder creation for this run nests under this root node id.
        backupRootNodeId = BackupStatusController.getRootBackupNodeId();

        BackupStatusController.setStatus(BackupStatusController.STATUS_RUNNING);
        sendProgressStatus();

        prepareForBackup();
    }


    /**
     * Resets the folder cache and the in-process list, so nothing from an earlier run on this
     * instance is reused.
     */
    private void prepareForBackup() {
        MyLog.d(TAG, "prepareForBackup()");
        if (serverFoldersMap == null){
            serverFoldersMap = new HashMap<>();
        }
        serverFoldersMap.clear();

        itemsInProcess.clear();
        startUpload();
    }



    /**
     * Handler on the thread that created the controller; each delayed re-entry of checkCanContinue
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Post delay in milliseconds for the next check; it cycles through 25, 50, 75, 100, 125 and
     * 150, then back to 25.
     */
    private int delay = 25;
    private void startUpload() {
        MyLog.d(TAG, "startUpload()");

        checkCanContinue();

    }

    private Runnable nextAction = new Runnable() {
        @Override
        public void run() {
            checkCanContinue();
        }
    };

    /**
     * Each call posts with the current delay and then advances it. After posting at 150 the value
     * becomes 175, which is over the limit, so it resets to 25.
     */
    private void delayedCheckStart() {
        mHandler.postDelayed(nextAction, delay);
        delay += 25;
        if (delay > 150){
            delay = 25;
        }
    }

    /**
     * Central loop step. Stop conditions are tested first and in this order, so an abort outranks
     * a pause and a pause outranks any error status. The stop branches end the run only once
     * itemsInProcess is empty; until then each in-flight completion calls delayedCheckStart and
     * comes back here, so the last completion performs the actual stop.
     */
    private void checkCanContinue(){
        MyLog.d(TAG, "checkCanContinue()");

        if (BackupService.needAbort()){
            moveToAbort();
            return;
        }

        if (ButtonPlay.getStatus() == ButtonPlay.PAUSE){
            MyLog.d(TAG, "  checkCanContinue() -> moveToPause()");
            moveToPause();
            return;
        }
        // Missing internet access also writes its own status, so the reason is recorded in the
        // shared state.
        if (!AppState.isAccessToInternetForBackup()) {
            BackupStatusController.setStatus(BackupStatusController.STATUS_USE_INTERNET_FORBIDDEN);
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_CONNECTION_ERROR 1");
            moveToInterrupted();
            return;
        }
        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_CONNECTION_ERROR){
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_CONNECTION_ERROR 2");
            moveToInterrupted();
            return;
        }

        // Unlike the other statuses, this one does not interrupt. It triggers a server check of
        // whether backup is still allowed; that check changes the status and resumes the loop.
        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_CHECK_ADMIN_PERMISSION){
            MyLog.d(TAG, "  checkCanContinue() -> moveToCheckBackupPermission() : STATUS_CHECK_ADMIN_PERMISSION");
            moveToCheckBackupPermission();
            return;
        }


        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_OUT_OF_DISK_QUOTA){
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_OUT_OF_DISK_QUOTA");
            moveToInterrupted();
            return;
        }

        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN){
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_FORBIDDEN_BY_ADMIN");
            moveToInterrupted();
            return;
        }
        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_SERVER_ERROR){
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_SERVER_ERROR");
            moveToInterrupted();
            return;
        }

        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_FINISHED_WITH_ERRORS){
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_FINISHED_WITH_ERRORS");
            moveToInterrupted();
            return;
        }

        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_CANCELED_BY_USER){
            MyLog.d(TAG, "  checkCanContinue() -> moveToInterrupted() : STATUS_CANCELED_BY_USER");
            moveToInterrupted();
            return;
        }


        // Both lists empty means every item has been settled; otherwise more work is pulled.
        if ((itemsInProcess.size() == 0)&&(queue.size() == 0)){
            MyLog.d(TAG, "  checkCanContinue() -> onFinishedUpload()");
            onFinishedUpload();
            return;
        }

        moveToNextItems();
    }




    private void moveToNextItems(){
        MyLog.d(TAG, "moveToNextItems()");
        // While a folder request is pending no further items are started; the folder callback
        // carries the flow on.
        if (_processHold){
            MyLog.d(TAG, "_processHold == true : return");
            return;
        }
        MyLog.d(TAG, "itemsInProcess.size() = " + itemsInProcess.size() + " queue.size() = " + queue.size());
        // At most 5 items are processed at the same time
        while ((itemsInProcess.size() < 5)&&(queue.size() != 0)){
            // Items are taken from the head, so the queue keeps its order except for retried
            // items, which are appended at the end.
            BackupItem item = queue.remove(0);
            String serverPath = item.getServerPath();
            // A cached node id lets the item go straight to upload.
            String nodeId = serverFoldersMap.get(serverPath);

            // An item queued only by id (action 1) has no folder to create.
            if (nodeId == null && serverPath != null){
                // Stops filling slots until the folder request answers; meanwhile the item is held
                // only by the request callback.
                createFolderNode(item);
                return;
            } else {
                item.setTargetParentNodeId(nodeId);
                uploadItemProcess(item);
            }
        }
    }

    private boolean _processHold = false;
    /**
     * Asks the server to create the item's nested folder path under the backup root. When a node
     * comes back, its id is cached and the item uploads into it. When there is no node or the
     * request fails, the item is recorded with status 10, so it still counts as settled. The hold
     * flag is cleared in every callback path.
     */
    private void createFolderNode(final BackupItem item) {
        MyLog.d(TAG, "createFolderNode(final QueueItem item)");
        _processHold = true;
        RequestService.getInstance().createdNestedDirs(
                    context,
                    backupRootNodeId,
                    item.getServerPath(),
                    new RequestService.BaseListener<Node>() {
                        @Override
                        public void onRequestSuccess(Node node) {
                            if (node != null) {
                                MyLog.d(TAG, "createFolderNode().onRequestSuccess() node " + node.getName());
                                if (!serverFoldersMap.containsKey(node.getSystemType())) {
                                    serverFoldersMap.put(node.getSystemType(), node.getId());
                                    item.setTargetParentNodeId(node.getId());
                                    uploadItemProcess(item);
                                }
                            }else{
                                MyLog.d(TAG, "createFolderNode().onRequestSuccess() node = NULL");
                                HandleErrorsController.handleError(null, TAG);
                                item.setStatus(10);
                                handleItemUploadFinished(item);
                            }
                            _processHold = false;
                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            MyLog.d(TAG, "createFolderNode().onRequestFailure()");
                            HandleErrorsController.handleError(e, TAG);
                            item.setStatus(10);
                            handleItemUploadFinished(item);
                            _processHold = false;
                        }
                    }
            );
    }

    Random rnd = new Random();

    private boolean __errorGenerator(){
        return (rnd.nextInt(1000) < 0);
    }


    /**
     * Dispatches on the item's action. 3 uploads a new file and 4 uploads a new version; both
     * finish later through fileUploaderListener. 2 records the item with status 16 without
     * uploading, and 1 deletes its local record. Each known action adds the item to itemsInProcess
     * first, so the loop waits for it.
     */
    private void uploadItemProcess(BackupItem item){
        MyLog.d(TAG, "uploadItemProcess(QueueItem item)");

        int action = item.getAction();
        if (action == 3){
            MyLog.d(TAG, "  -> ACTION_UPLOAD");
            itemsInProcess.add(item);

            // The file is found by the item's full local name, and the upload is tagged with the
            // item's Android id, which getItemFromProcess later uses to find the item again.
            File fileToUpload = new File(item.getFullName());
            FileUploader fileUploader = new FileUploader(
                    fileToUpload,
                    item.getTargetParentNodeId(),
                    item.getAndroidId(),
                    fileUploaderListener);

            // The local modification time is handed to the uploader before the upload starts.
            fileUploader.setLastModTime(item.getLastModifyTime());
            fileUploader.startUpload();
            return;
        }

        if (action == 4){
            MyLog.d(TAG, "  -> ACTION_ADD_VERSION");
            itemsInProcess.add(item);

            File fileToUpload = new File(item.getFullName());
            FileUploader fileUploader = new FileUploader(
                    fileToUpload,
                    item.getTargetParentNodeId(),
                    item.getAndroidId(),
                    fileUploaderListener);
            fileUploader.setLastModTime(item.getLastModifyTime());
            fileUploader.uploadNewVersion();
            return;
        }

        if (action == 2){
            MyLog.d(TAG, "  -> ACTION_ADD_TO_DB");
            itemsInProcess.add(item);
            item.setStatus(16);
            handleItemUploadFinished(item);
            return;
        }

        if (action == 1){
            MyLog.d(TAG, "  -> ACTION_DEL_FROM_DB");
            itemsInProcess.add(item);
            handleItemDeleteFromLocalDb(item);
            return;
        }

        // An unknown action is only logged. The item has left the queue without entering
        // itemsInProcess, so it is neither stored nor counted.
        MyLog.d(TAG, "Unknown action = " + action);


    }


    /**
     * Shared by all uploads of this controller; each callback finds its item again by upload id.
     */
    private FileUploader.IFileUploader fileUploaderListener = new FileUploader.IFileUploader() {

        @Override
        public void onSuccess(FileUploader fileUploader) {
            MyLog.d(TAG, "FileUploader.IFileUploader().onSuccess = "
                    + (fileUploader.getNode() != null ? fileUploader.getNode().getName() : " NULL"));
            if (fileUploader.getNode() == null){
                MyLog.d(TAG, " fileUploader.getNode() == NULL");
            }

            // Status 16 marks success, the same value given to database-only items.
            BackupItem item = getItemFromProcess(fileUploader.getFileUploadId());
            if (item != null){
                item.setStatus(16);
            }

            handleItemUploadFinished(item);
        }

        @Override
        public void onError(FileUploader fileUploader) {
            int errorCode = fileUploader.getErrorCode();
            MyLog.d(TAG, "FileUploader.IFileUploader().onError = " + errorCode
                    + " File = "  + (fileUploader.getFile() != null ? fileUploader.getFile().getName() : " null"));

            // Error 100 goes to HandleErrorsController, and its result chooses the follow-up: 3
            // schedules a service restart after the run, 403 saves the status and switches to the
            // admin-permission check, and 4 requests an abort. In each of these cases the item is
            // still recorded with status 1 below.
            if (errorCode == 100){

                int res = HandleErrorsController.handleError(fileUploader.getException(), TAG);
                if (res == 3){
                    BackupService.runRestartTimerAfterFinish();
                }
                if (res == 403){
                    prevStatus = BackupStatusController.getStatus();
                    BackupStatusController.setStatus(BackupStatusController.STATUS_CHECK_ADMIN_PERMISSION);
                }
                if (res == 4){
                    BackupService.setNeedAbort(true);
                }
            } else if (errorCode == 108){
                // Error 108 retries on the same uploader as a different new version. The item
                // stays in itemsInProcess until a later callback settles it.
                handleUploadNewVersion(fileUploader);
                return;
            } else if (errorCode == 113){
                // Error 113 sets the quota status, which stops the loop at its next check once
                // in-flight items have drained.
                BackupStatusController.setStatus(BackupStatusController.STATUS_OUT_OF_DISK_QUOTA);
            } else if (errorCode == 110) {
                // Block upload failed: put the item back into the queue to retry later
                BackupItem item = getItemFromProcess(fileUploader.getFileUploadId());
                MyLog.d(TAG, " $$$$ ERROR_WHILE_UPLOAD_BLOCK = " + fileUploader.getNode().getName());
                itemsInProcess.remove(item);
                queue.add(item);

                // The retried item is neither stored nor counted; progress is resent and the loop
                // checks again, later taking the item from the end of the queue.
                itemProcessFinished();
                return;
            }

            // Every other error code, and codes 100 and 113 after their handling, records the item
            // with status 1. The write still goes through the storing listener, so the item counts
            // in uploadedCnt unless the write itself fails.
            BackupItem item = getItemFromProcess(fileUploader.getFileUploadId());
            if (item != null){
                item.setStatus(1);
            }
            handleItemUploadFinished(item);


        }

        @Override
        public void onNodeCreated(FileUploader fileUploader) {

        }
    };


    /**
     * Linear scan of the in-process items by Android id; returns the first match, or null when
     * none matches.
     */
    private BackupItem getItemFromProcess(String uploadId){
        for (BackupItem item : itemsInProcess){
            if (item.getAndroidId().equals(uploadId)) {
                return item;
            }
        }
        return null;
    }


    private void handleUploadNewVersion(FileUploader fileUploader) {

        fileUploader.uploadNewDifferentVersion();

    }


    /**
     * Persists the item with its current status; the listener removes it from itemsInProcess and
     * moves the counters.
     */
    private void handleItemUploadFinished(BackupItem item) {
        MyLog.d(TAG, "handleItemUploadFinished(QueueItem item)");

        GreenDaoController.getInstance().addBackupItem(item, storeListenerFor(item));
    }

    /**
     * One listener per item serves both storing and deleting it, so a failure removes only that
     * item from those in process.
     */
    private GreenDaoController.BaseListener<BackupItem> storeListenerFor(final BackupItem item) {
        return new GreenDaoController.BaseListener<BackupItem>() {
            @Override
            public void onRequestSuccess(BackupItem stored) {
                // Removes the item the database layer hands back; the failure path below removes
                // the captured item instead.
                itemsInProcess.remove(stored);
                handleItemStoredOk(stored);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                itemsInProcess.remove(item);
                handleItemStoredError(spiceException);
            }
        };
    }

    /**
     * Deletes the item's local record; its outcome is counted exactly like a store.
     */
    private void handleItemDeleteFromLocalDb(BackupItem item) {
        MyLog.d(TAG, "handleItemUploadFinished(QueueItem item)");

        GreenDaoController.getInstance().deleteBackupItem(item, storeListenerFor(item));
    }

    /**
     * Counts every item whose database write succeeded, including items stored with status 1 or
     * 10.
     */
    private void handleItemStoredOk(BackupItem item) {
        MyLog.d(TAG, "handleItemStoredOk(QueueItem item)");
        uploadedCnt++;
        itemProcessFinished();
    }

    /**
     * Only a failed database write raises the error count that makes the run end with
     * STATUS_FINISHED_WITH_ERRORS.
     */
    private void handleItemStoredError(SpiceException spiceException) {
        MyLog.d(TAG, "handleItemStoredError(SpiceException e)");
        uploadedErrCnt++;
        itemProcessFinished();
    }


    /**
     * Common tail of every item outcome: report progress, then schedule the next loop step instead
     * of calling it directly, so the current callback returns first.
     */
    private void itemProcessFinished(){
        MyLog.d(TAG, "itemProcessFinished()");
        sendProgressStatus();
        delayedCheckStart();
    }


    /**
     * Waits for in-flight items. While any are still running nothing happens here, and a later
     * completion re-enters checkCanContinue and reaches this point again.
     */
    private void moveToPause() {
        MyLog.d(TAG, "moveToPause()");
        if (itemsInProcess.size() == 0){
            BackupStatusController.setStatus(BackupStatusController.STATUS_ON_PAUSE);
            onInterruptedUpload();
        }
    }


    /**
     * Ends the run through the interrupted path without setting a status of its own.
     */
    private void moveToAbort(){
        MyLog.d(TAG, "moveToAbort()");
        if (itemsInProcess.size() == 0){
            onInterruptedUpload();
        }
    }

    private void moveToInterrupted() {
        MyLog.d(TAG, "moveToInterrupted() size = " + itemsInProcess.size());
        if (itemsInProcess.size() == 0){
            onInterruptedUpload();
        }
    }

    /**
     * Clears the abort flag after notifying the listener, so the next run does not stop at its
     * first check.
     */
    private void onInterruptedUpload(){
        MyLog.d(TAG, "onInterruptedUpload()");
        if (listener != null) {
            listener.onBackupInterrupted();
        }
        BackupService.setNeedAbort(false);
    }

    /**
     * uploadedErrCnt decides the final status: zero failed writes gives STATUS_FINISHED, and any
     * other count gives STATUS_FINISHED_WITH_ERRORS.
     */
    private void onFinishedUpload(){
        MyLog.d(TAG, "onFinishedUpload()");
        if (uploadedErrCnt == 0){
            BackupStatusController.setStatus(BackupStatusController.STATUS_FINISHED);
        } else {
            BackupStatusController.setStatus(BackupStatusController.STATUS_FINISHED_WITH_ERRORS);
        }

        if (listener != null) {
            listener.onBackupFinished();
        }
        BackupService.setNeedAbort(false);
    }

    /**
     * Like the stop paths, the server check waits until no item is in process.
     */
    private void moveToCheckBackupPermission() {
        if (itemsInProcess.size() == 0){
            checkBackupPermission();
        }
    }

    /**
     * Fetches the user preferences for this device id and stores whether backup is enabled on the
     * server. Enabled restores the status saved before the 403; disabled sets
     * STATUS_FORBIDDEN_BY_ADMIN, which interrupts at the next check. Both outcomes, and a failed
     * request, schedule another loop step. After a failure the status is unchanged, so the check
     * runs again.
     */
    private void checkBackupPermission() {
        String userId = UserData.getDeviceId();
        if (userId != null){
            RequestService.getInstance().getUserPreferences(
                    Settings.getContext(),
                    userId,
                    new RequestService.BaseListener<UserPreferences>(){
                        @Override
                        public void onRequestSuccess(UserPreferences preferences) {
                            boolean backupEnable = preferences.isBackupEnable();
                            BackupStatusController.setEnabledOnServer(backupEnable);
                            if (!backupEnable) {
                                BackupStatusController.setStatus(BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN);
                            } else {
                                BackupStatusController.setStatus(prevStatus);
                            }

                            delayedCheckStart();

                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            HandleErrorsController.handleError(e, TAG);
                            delayedCheckStart();
                        }
                    }
            );
        }

    }


}
