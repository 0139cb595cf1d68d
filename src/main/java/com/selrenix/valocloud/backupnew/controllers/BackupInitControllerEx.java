/*
 * Prepares background backup with a longer chain of asynchronous checks that looks in the local
 * GreenDao database first and falls back to the server. After the network check, an AsyncTask
 * opens a socket to the configured host; then the server's backup setting is read. Next the backup
 * drive, its root node and the "images" child node are each looked up locally; if absent, each is
 * fetched from the server and stored locally, or created on the server when the server has none
 * either. After each store or creation of a node, the local check for it runs again, so both nodes
 * reach the later steps through the database. The drive and nodes found are kept in fields shared
 * between the steps, and the node ids are also written to BackupStatusController.
 */
package com.selrenix.valocloud.backupnew.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BackupInitControllerEx {

    private static final String TAG = "BackupInitControllerEx";
    private static final String IMAGE_NODE_NAME = "images";

    private Context ctx;
    private String currentDeviceId;

    private IBackupInitController listener;

    /**
     * Set by the failure callback of any step. It is never cleared, so it can hold an error from
     * an earlier run, and it stays unchanged when a run ends without an exception, such as when
     * several local backup drives exist.
     */
    private SpiceException exception;
    public SpiceException getException() {
        return exception;
    }

    /**
     * Drive chosen from the database, or by the server lookup and creation path; its node id
     * locates the root node.
     */
    private Drive currentBackupDrive;
    /**
     * Root node of the backup drive as read from the database; it is the parent searched for the
     * images node.
     */
    private Node currentBackupNode;
    private Node currentBackupImageNode;
    /**
     * Set to true once the images node is found locally, and never reset by this class.
     */
    private boolean backupImageNodeExists = false;

    /**
     * Takes its context from Settings rather than from the caller; the device id is read only once
     * here, so this instance does not see a later change.
     */
    public BackupInitControllerEx(IBackupInitController listener) {
        this.listener = listener;

        ctx = Settings.getContext();
        currentDeviceId = UserData.getDeviceId();
    }

    public void startPrepare() {
        MyLog.d(TAG, "startPrepare()");

        checkUseInternet();
    }

    // 1. Проверка доступности работы с сетью
    // 2. Проверка доступности сервера
    // 3. Проверка разрешения на резервирование
    // 4. Проверка существования диска
    // 5. Проверка существования узла резервного копирования
    // 6. Проверка существования узлов резервных копий

    private void checkUseInternet() {
        MyLog.d(TAG, "checkUseInternet()");

        // A forbidden network use gets its own status, distinct from the connection-error status
        // set when the socket test fails.
        if (! AppState.isAccessToInternetForBackup()) {
            BackupStatusController.setStatus(BackupStatusController.STATUS_USE_INTERNET_FORBIDDEN);
            allChecksInterrupted();
        } else {
            checkServerAccess();
        }
    }

    private void checkServerAccess() {
        MyLog.d(TAG, "checkServerAccess()");

        // A new task is made for each check, because an AsyncTask instance can run only once; its
        // result comes back through onPostExecute on the main thread, where the chain continues.
        new CheckServerConnection(new ICheckServerConnection() {
            @Override
            public void onServerAvailable() {
                checkServerPermission();
            }

            @Override
            public void onServerUnavailable() {
                BackupStatusController.setStatus(BackupStatusController.STATUS_CONNECTION_ERROR);
                allChecksInterrupted();
            }
        }).execute();
    }

    private void checkServerPermission() {
        MyLog.d(TAG, "checkServerPermission()");

        if (currentDeviceId != null) {
            RequestService.getInstance().getUserPreferences(Settings.getContext(), currentDeviceId,
                    new RequestService.BaseListener<UserPreferences>() {
                        @Override
                        public void onRequestSuccess(UserPreferences prefs) {
                            // When backup is disabled on the server, the run still ends in
                            // onCheckedSuccess after status FORBIDDEN_BY_ADMIN is set; the
                            // listener must read the status to tell this case apart from a ready
                            // backup.
                            boolean enable = prefs.isBackupEnable();
                            BackupStatusController.setEnabledOnServer(enable);
                            if (!enable) {
                                BackupStatusController.setStatus(BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN);
                                allChecksFinished();
                            } else {
                                checkBackupDriveExists();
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

    private void checkBackupDriveExists() {
        MyLog.d(TAG, "checkBackupDriveExists()");

        GreenDaoController.getInstance().getBackupDrive(
                currentDeviceId,
                new GreenDaoController.BaseListener<DriveList>() {
                    @Override
                    public void onRequestSuccess(DriveList result) {
                        // Exactly one local backup drive is used directly; none starts the server
                        // lookup; two or more end the run with onCheckedError and record no new
                        // exception.
                        if (result.size() == 1) {
                            currentBackupDrive = result.get(0);
                            checkBackupRootNodeExists();
                        } else if (result.size() == 0) {
                            loadDriveListFromServer();
                        } else {
                            allChecksInterrupted();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                }
        );
    }

    private void loadDriveListFromServer() {
        MyLog.d(TAG, "loadDriveListFromServer()");

        RequestService.getInstance().getDriveList(Settings.getContext(), currentDeviceId,
                new RequestService.BaseListener<DriveList>() {
                    @Override
                    public void onRequestSuccess(DriveList result) {
                        Drive findedDrive = null;

                        // Picks the first drive of kind "backup" for this device; no user id is
                        // compared here. A null or empty list leaves findedDrive null, which leads
                        // to creating a drive.
                        if (result != null && result.size() > 0) {
                            for (Drive drive : result) {
                                if (drive.getKind().equals("backup") &&
                                        drive.getDeviceId().equals(currentDeviceId)) {
                                    findedDrive = drive;
                                    break;
                                }
                            }
                        }
                        handleLoadDriveListFromServer(findedDrive);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void handleLoadDriveListFromServer(Drive drive) {
        MyLog.d(TAG, "handleLoadDriveListFromServer(Drive drive)");

        // Also serves as the success handler of createBackupDrive, so a created drive is stored
        // locally the same way as a fetched one.
        currentBackupDrive = drive;

        if (currentBackupDrive != null) {
            // Диск получен с сервера, сохраняем его в БД
            GreenDaoController.getInstance().storeDrive(currentBackupDrive, new GreenDaoController.BaseListener<Drive>() {
                @Override
                public void onRequestSuccess(Drive result) {
                    checkBackupRootNodeExists();
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    exception = e;
                    allChecksInterrupted();
                }
            });
        } else {
            // Диск-приемник не существует на сервере и в БД его нет
            // Поэтому создаем диск-приемник
            createBackupDrive();
        }
    }

    private void createBackupDrive() {
        MyLog.d(TAG, "createBackupDrive()");

        // Creates a "backup" drive for this device; the returned drive goes to
        // handleLoadDriveListFromServer, which stores it and moves on to the root node.
        RequestService.getInstance().createDrive(Settings.getContext(),
                "SD", "backup", currentDeviceId,
                new RequestService.BaseListener<Drive>() {
                    @Override
                    public void onRequestSuccess(Drive result) {
                        handleLoadDriveListFromServer(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void checkBackupRootNodeExists() {
        MyLog.d(TAG, "checkBackupRootNodeExists()");

        // Looks up the drive's root node locally; on a miss the node is fetched from the server
        // and stored, and then this method runs again, so the second pass finds it.
        GreenDaoController.getInstance().getNodeById(currentBackupDrive.getNodeId(),
                new GreenDaoController.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node result) {
                        if (result != null) {
                            currentBackupNode = result;
                            // The id is written only when it differs from the stored one, so
                            // BackupStatusController is not rewritten on every run.
                            if (!BackupStatusController.getRootBackupNodeId().equals(currentBackupNode.getId())) {
                                BackupStatusController.setRootBackupNodeId(currentBackupNode.getId());
                            }
                            checkBackupParticularNodesExists();
                        } else {
                            loadBackupNodeFromServer();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void loadBackupNodeFromServer() {
        MyLog.d(TAG, "loadBackupNodeFromServer()");

        RequestService.getInstance().getNodeById(ctx, currentBackupDrive.getNodeId(),
                new RequestService.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node node) {
                        // A null node ends the run, rather than storing nothing and then missing
                        // again in the local lookup.
                        if (node != null) {
                            handleLoadBackupNodeFromServer(node);
                        } else {
                            MyLog.d(TAG, "checkBackupRootNodeExists().onRequestSuccess() node == null");
                            allChecksInterrupted();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void handleLoadBackupNodeFromServer(Node node) {
        MyLog.d(TAG, "handleLoadBackupNodeFromServer(Node node)");

        currentBackupNode = node;
        // After storing, the local lookup runs again instead of using this node directly, so the
        // chain continues only with what the database returns.
        GreenDaoController.getInstance().storeNode(currentBackupNode, new GreenDaoController.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node result) {
                checkBackupRootNodeExists();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                exception = e;
                allChecksInterrupted();
            }
        });
    }

    /**
     * Single place that starts the child node checks; the images node is the only one checked.
     */
    private void checkBackupParticularNodesExists() {
        MyLog.d(TAG, "checkBackupParticularNodes()");
        checkBackupImageNodeExists();
    }

    private void checkBackupImageNodeExists() {
        MyLog.d(TAG, "checkBackupImageNodeExists()");

        // Reads the root node's children from the database; the handler then searches them by
        // exact name.
        GreenDaoController.getInstance().getNodeListByParentId(currentBackupNode.getId(),
                new GreenDaoController.BaseListener<NodeList>() {
                    @Override
                    public void onRequestSuccess(NodeList result) {
                        handleCheckBackupImageNodeExists(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void handleCheckBackupImageNodeExists(NodeList list) {
        MyLog.d(TAG, "handleCheckBackupImageNodeExists(NodeList nodes)");

        currentBackupImageNode = null;
        for (Node node : list) {
            if (node.getName().equals(IMAGE_NODE_NAME)) {
                currentBackupImageNode = node;
                break;
            }
        }

        // On a local hit the flag is set before finishing, and the status id is updated only when
        // it changes.
        if (currentBackupImageNode != null) {
            backupImageNodeExists = true;
            if (!BackupStatusController.getImageBackupNodeId().equals(currentBackupImageNode.getId())) {
                BackupStatusController.setImageBackupNodeId(currentBackupImageNode.getId());
            }
            handleCheckBackupParticularNodesExists();
        } else {
            loadBackupImageNodeFromServer();
        }
    }

    private void loadBackupImageNodeFromServer() {
        MyLog.d(TAG, "loadBackupImageNodeFromServer()");

        // Server query for children of the root filtered by IMAGE_NODE_NAME; the handler still
        // requires an exact name match.
        RequestService.getInstance().getNodeList(ctx,
                currentBackupNode.getId(),
                IMAGE_NODE_NAME,
                new RequestService.BaseListener<NodeList>() {
                    @Override
                    public void onRequestSuccess(NodeList result) {
                        handleLoadBackupImageNodeFromServer(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void handleLoadBackupImageNodeFromServer(NodeList list) {
        MyLog.d(TAG, "handleLoadBackupImageNodeFromServer(NodeList nodes)");

        currentBackupImageNode = null;

        for (Node node : list) {
            if (node.getName().equals(IMAGE_NODE_NAME)) {
                currentBackupImageNode = node;
                break;
            }
        }

        // A found node is stored and the local check runs again, which now finds it and finishes.
        if (currentBackupImageNode != null) {
            GreenDaoController.getInstance().storeNode(currentBackupImageNode, new GreenDaoController.BaseListener<Node>() {
                @Override
                public void onRequestSuccess(Node result) {
                    checkBackupImageNodeExists();
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    exception = e;
                    allChecksInterrupted();
                }
            });
        } else {
            createBackupImageNode();
        }
    }

    private void createBackupImageNode() {
        MyLog.d(TAG, "createBackupImageNode()");
        // The node in the response is not used. The local check runs again and misses, then
        // fetches the new node from the server by name, stores it and checks once more. Trace:
        // local miss, server miss, create, local miss, server hit, store, local hit, success.
        RequestService.getInstance().performCreateFolderNode(ctx,
                currentBackupNode.getId(),
                IMAGE_NODE_NAME,
                "backup",
                new RequestService.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node result) {
                        checkBackupImageNodeExists();
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        exception = e;
                        allChecksInterrupted();
                    }
                });
    }

    private void handleCheckBackupParticularNodesExists() {
        MyLog.d(TAG, "handleCheckBackupParticularNodesExists()");
        // Its only caller sets the flag just before calling it, so it always finishes here.
        if (backupImageNodeExists) {
            allChecksFinished();
        }
    }

    /**
     * Both end callbacks pass this controller, so the listener can read getException.
     */
    private void allChecksFinished() {
        if (listener != null) {
            listener.onCheckedSuccess(this);
        }
    }

    private void allChecksInterrupted() {
        if (listener != null) {
            listener.onCheckedError(this);
        }
    }

    /**
     * A non-static inner task, so it can reach the enclosing controller; host and port are filled
     * in doInBackground from the configured host URL.
     */
    private class CheckServerConnection extends AsyncTask<Void, Void, Boolean> {

        private ICheckServerConnection listener;
        private String host;
        private int port;

        public CheckServerConnection(ICheckServerConnection listener) {
            this.listener = listener;
        }

        private String defineHost(String host) {
            String resultHost = null;
            if (host.contains("http://")) {
                resultHost =  host.replace("http://", "");
            } else if (host.contains("https://")) {
                resultHost = host.replace("https://", "");
            }
            return resultHost;
        }

        private int definePort(String host) {
            if (host.contains("http://")) {
                return 80;
            } else if (host.contains("https://")) {
                return 443;
            }
            return 0;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            final String formattedHost = Settings.getFormattedHostUrl();
            // A null configured URL leaves host null and port 0, so the task reports the server as
            // unavailable.
            if (formattedHost != null) {
                host = defineHost(formattedHost);
                port = definePort(formattedHost);
            }

            // Проверка доступности ресурса по сокету
            if (host != null && port != 0) {
                try {
                    Socket sock = new Socket();
                    // Only a TCP connect within 3000 ms is tested, and no HTTP request is sent;
                    // any IOException, including a timeout, counts as unavailable.
                    sock.connect(new InetSocketAddress(host, port), 3000);
                    sock.close();
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after the background check; the result picks which callback
            // continues the controller's chain.
            if (listener != null) {
                if (result) {
                    listener.onServerAvailable();
                } else {
                    listener.onServerUnavailable();
                }
            }
        }
    }

    /**
     * Callbacks of the socket test; one of them is called per task run when a listener is set.
     */
    public interface ICheckServerConnection {
        void onServerAvailable();
        void onServerUnavailable();
    }

    /**
     * Receives the final outcome of one startPrepare run.
     */
    public interface IBackupInitController {
        public void onCheckedSuccess(BackupInitControllerEx checker);
        public void onCheckedError(BackupInitControllerEx checker);
    }
}
