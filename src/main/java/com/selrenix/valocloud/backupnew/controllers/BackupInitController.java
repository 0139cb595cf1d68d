/*
 * Runs a chain of asynchronous checks before background backup starts: whether backup may use the
 * network, whether backup is enabled on the server, whether a backup drive with a root node exists
 * for this user and device, and whether an "images" folder exists under that root. Each step calls
 * the next one from its success path, and the chain ends in onCheckedOk or onCheckedError on the
 * listener. Missing pieces are created on the server. The found or created node ids are kept in
 * BackupStatusController, so a later run with both ids stored goes straight to finishing. The
 * backupDriveCreated flag allows at most one drive creation per run.
 */
package com.selrenix.valocloud.backupnew.controllers;

import android.content.Context;

import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Проверка состояния перед началом выполнения фонового процесса
 */
public class BackupInitController {

    private static final String TAG = "BackupInitController";
    private static final String IMAGE_NODE_NAME = "images";

    private Context ctx;
    private String currentUserId;
    private String currentDeviceId;
    /**
     * Set when a drive creation request is sent in the current run and reset by startPrepare, so
     * that each run creates at most one drive.
     */
    private boolean backupDriveCreated;

    private IBackupInitController listener;

    /**
     * Holds only the failure of the user preferences request, since other request failures go to
     * HandleErrorsController. It is never cleared, so after a later run it can still hold an older
     * failure.
     */
    private SpiceException exception;
    public SpiceException getException() {
        return exception;
    }

    public BackupInitController(Context ctx, IBackupInitController listener) {
        this.ctx = ctx;
        this.listener = listener;
        currentDeviceId = UserData.getDeviceId();
        currentUserId = UserData.getUserId();
    }

    /**
     * Entry point of the check chain; call it again for each new check, because it resets the
     * one-creation flag. An empty device or user id ends the run at once with onCheckedError,
     * before any request is sent.
     */
    public void startPrepare() {
        MyLog.d(TAG, "startPrepare()");
        backupDriveCreated = false;

        if (currentDeviceId.equals("")) {
            MyLog.e(TAG, "undefine currentDeviceId");
            allChecksInterrupted();
            return;
        }

        if (currentUserId.equals("")) {
            MyLog.e(TAG, "undefine currentUserId");
            allChecksInterrupted();
            return;
        }

        checkUseInternet();
    }

    // 1. Проверка на разрешение работы с сетью для резервного копирования
    private void checkUseInternet() {
        // When backup may not use the network, the connection-error status is set without asking
        // the server.
        if (! AppState.isAccessToInternetForBackup()) {
            BackupStatusController.setStatus(BackupStatusController.STATUS_CONNECTION_ERROR);
            allChecksInterrupted();
        } else {
            checkServerPermission();
        }
    }

    // 2. Проверка на включение резервного копирования на сервере
    private void checkServerPermission() {
        MyLog.d(TAG, "checkServerPermission()");

        String deviceId = UserData.getDeviceId();
        if (deviceId != null) {
            RequestService.getInstance().getUserPreferences(Settings.getContext(), deviceId,
                    new RequestService.BaseListener<UserPreferences>() {
                        @Override
                        public void onRequestSuccess(UserPreferences prefs) {
                            // A disabled backup still ends in onCheckedOk; the listener tells this
                            // case apart by the FORBIDDEN_BY_ADMIN status set just before.
                            boolean enable = prefs.isBackupEnable();
                            BackupStatusController.setEnabledOnServer(enable);
                            if (!enable) {
                                BackupStatusController.setStatus(BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN);
                                allChecksFinished();
                            } else {
                                checkBackupRootNodeExists();
                            }
                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            exception = e;
                            allChecksInterrupted();
                        }
                    });
        }
    }

    // 3. Проверка на существование root узла для резервной копии
    private void checkBackupRootNodeExists() {
        MyLog.d(TAG, "checkBackupRootNodeExists()");

        // A stored non-empty root id is used as is, without asking the server whether the node
        // still exists.
        String rootBackupNodeId = BackupStatusController.getRootBackupNodeId();
        if (! rootBackupNodeId.equals("")) {
            // Узел найден, переходим на следующий шаг
            checkImageRootNodeExists();
        } else {
            // Ищем диск-приемник на сервере, при отсутствии он будет создан
            getBackupRootNode();
        }
    }

    // 4. Проверка на существование для резервной копии корневого узла изображений
    private void checkImageRootNodeExists() {
        MyLog.d(TAG, "checkImageRootNodeExists()");

        // Same shortcut as for the root: a stored image node id ends the chain with success and
        // sends no request.
        String nodeId = BackupStatusController.getImageBackupNodeId();
        if (! nodeId.equals("")) {
            // Все проверки завершены
            allChecksFinished();
        } else {
            // Попытаться найти узел с именем IMAGE_NODE_NAME
            getImageRootNode();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private void allChecksFinished() {
        MyLog.d(TAG, "allChecksFinished()");
        if (listener != null) {
            listener.onCheckedOk(this);
        }
    }

    private void allChecksInterrupted() {
        MyLog.d(TAG, "allChecksInterrupted()");
        if (listener != null) {
            listener.onCheckedError(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //// Методы для получения коренных узлов
    ////////////////////////////////////////////////////////////////////////////

    // Получение первого найденного корневого узла с
    // именем IMAGE_NODE_NAME
    private void getImageRootNode() {
        MyLog.d(TAG, "getImageRootNode()");
        // Asks for children of the stored root node filtered by IMAGE_NODE_NAME; the handler still
        // compares names exactly, so only a node named exactly "images" is accepted.
        RequestService.getInstance().getNodeList(ctx,
                BackupStatusController.getRootBackupNodeId(),
                IMAGE_NODE_NAME,
                new RequestService.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList result) {
                handleGetImageRootNode(result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // The failure is passed to HandleErrorsController and not kept in exception, so
                // getException does not report it.
                HandleErrorsController.handleError(e, TAG);
                allChecksInterrupted();
            }
        });
    }

    private void handleGetImageRootNode(NodeList nodes) {
        MyLog.d(TAG, "handleGetImageRootNode(NodeList nodes)");

        Node currentBackupImageNode = null;

        // A null or empty list and a list with no exact name match both lead to creating the
        // folder; if several nodes match, the first in list order wins.
        if (nodes != null && nodes.size() > 0) {
            for (Node node : nodes) {
                if (node.getName().equals(IMAGE_NODE_NAME)) {
                    currentBackupImageNode = node;
                    break;
                }
            }

            if (currentBackupImageNode == null) {
                createImageNode();
            } else {
                BackupStatusController.setImageBackupNodeId(currentBackupImageNode.getId());
                allChecksFinished();
            }
        } else {
            createImageNode();
        }
    }

    private void createImageNode() {
        MyLog.d(TAG, "createImageNode()");
        // Creates the folder under the stored root; handleCreateImageNode then stores the id of
        // the returned node as the image node id.
        RequestService.getInstance().performCreateFolderNode(ctx,
                BackupStatusController.getRootBackupNodeId(),
                IMAGE_NODE_NAME,
                "",
                new RequestService.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node result) {
                        handleCreateImageNode(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        HandleErrorsController.handleError(e, TAG);
                        allChecksInterrupted();
                    }
                });
    }

    private void handleCreateImageNode(Node node) {
        MyLog.d(TAG, "handleCreateImageNode(Node node)");
        // A null node from a successful request counts as a failure, since there is no id to
        // store.
        if (node != null) {
            BackupStatusController.setImageBackupNodeId(node.getId());
            allChecksFinished();
        } else {
            MyLog.e(TAG, "created image node is null");
            allChecksInterrupted();
        }
    }

    /**
     * Попытка найти среди доступных у пользователя дисков-приёмников
     * такой, который был создан на таком же устройстве
     */
    private void getBackupRootNode() {
        MyLog.d(TAG, "getBackupRootNode()");

        // Lists the drives known for this device; the handler picks the one to use by kind, user
        // and device.
        RequestService.getInstance().getDriveList(ctx, UserData.getDeviceId(),
                new RequestService.BaseListener<DriveList>() {
                    @Override
                    public void onRequestSuccess(DriveList result) {
                        handleGetBackupRootNode(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        HandleErrorsController.handleError(e, TAG);
                        allChecksInterrupted();
                    }
                });
    }

    private void handleGetBackupRootNode(DriveList drives) {
        MyLog.d(TAG, "handleGetBackupRootNode(DriveList drives)");

        Drive findedDrive = null;

        if (drives != null && drives.size() > 0) {

            for (Drive drive : drives) {
                String dKind = drive.getKind();

                if ("share".equals(dKind)) {
                    // Общие диски из списка исключаем, так как их id
                    // нельзя использовать для хранения резервной копии
                    continue;
                }

                String dUserId = drive.getUserId();
                String dDeviceId = drive.getDeviceId();

                // A drive matches only when both device and user equal this run's ids and its kind
                // is "backup"; for example, a backup drive of the same device but another user is
                // skipped. The node id of the first match becomes the stored root id.
                if (currentDeviceId.equals(dDeviceId) && currentUserId.equals(dUserId)) {
                    if (dKind.equals("backup")) {
                        // Используем данный drive
                        findedDrive = drive;
                        // Сохраняем id
                        BackupStatusController.setRootBackupNodeId(findedDrive.getNodeId());
                        break;
                    }
                }
            }
            // No match, or an empty list, leads to creating the drive; a found drive goes on to
            // the image node check, which reads the root id stored just above.
            if (findedDrive == null) {
                createBackupDrive();
            } else {
                checkImageRootNodeExists();
            }
        } else {
            createBackupDrive();
        }
    }

    private void createBackupDrive() {
        MyLog.d(TAG, "createBackupDrive()");
        // This is a second attempt in one run: the drive created earlier was not matched in the
        // list fetched again, so the run stops instead of creating drives in a loop. Trace: empty
        // list, create, fetch again, still no match, back here with the flag set, onCheckedError.
        if (backupDriveCreated) {
            MyLog.e(TAG, "created backup drive not found in drive list");
            allChecksInterrupted();
            return;
        }
        backupDriveCreated = true;
        // Requests a drive of kind "backup" for this device; the handler checks only that a drive
        // came back, and does not read its fields.
        RequestService.getInstance().createDrive(ctx,
                "SD", "backup", currentDeviceId,
                new RequestService.BaseListener<Drive>() {
                    @Override
                    public void onRequestSuccess(Drive result) {
                        handleCreateBackupDrive(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        HandleErrorsController.handleError(e, TAG);
                        allChecksInterrupted();
                    }
                });
    }

    private void handleCreateBackupDrive(Drive drive) {
        MyLog.d(TAG, "handleCreateBackupDrive(Drive drive)");
        if (drive != null) {
            // Переходим к следующему шагу
            // т.к. к этому моменту диск-приемник присутствует
            // можно вызвать непосредственно getBackupRootNode()
            getBackupRootNode();
        } else {
            MyLog.e(TAG, "created backup drive is null");
            allChecksInterrupted();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public interface IBackupInitController {
        /**
         * Receives the outcome of one run; both methods pass this controller so the listener can
         * read getException.
         */
        public void onCheckedOk(BackupInitController checker);
        public void onCheckedError(BackupInitController checker);
    }
}
