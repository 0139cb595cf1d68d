/*
 * logout runs LogoutAction on an IO thread and then opens the login screen on the main thread, on
 * success and on error alike. The private chain is a staged teardown: stopBackup stops the eternal
 * service and, if the backup service is running, asks it to abort and goes on only once it has
 * stopped. Server logout then continues on success or failure, wiping the remember-me flag and the
 * token before clearing settings and the database at the same time. Two static flags make
 * finishLogout open the login screen only after both clear callbacks have come back.
 */
package com.selrenix.valocloud.application;

import android.content.Intent;
import android.util.Log;

import com.selrenix.valocloud.activity.LoginActivity;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.services.BackupService;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.clean_arch_try.actions.LogoutAction;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class Logout {
    private static final String TAG = "Logout";
    /**
     * Set by the clear callbacks and reset once the login screen is started, so one logout cannot
     * leave them set for the next.
     */
    private static boolean settingsHasCleared = false;
    private static boolean greenDaoDbHasCleared = false;
    /**
     * Only stored and returned through the two accessors below.
     */
    private static boolean inProcess = false;

    public static boolean isInProcess() {
        return inProcess;
    }

    public static void setInProcess(boolean inProcess) {
        Logout.inProcess = inProcess;
    }

    private static void startLoginActivity() {
        Intent loginIntent = new Intent(Settings.getContext(), LoginActivity.class);
        // NEW_TASK lets the activity start from a context that is not an Activity, and together
        // with CLEAR_TASK it ends the current task so Back cannot go back to signed-in screens.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Settings.getContext().startActivity(loginIntent);
    }

    public static void logout() {
        // The work runs on an IO thread and the result arrives on the main thread, where the
        // activity is started. On error, the failure is logged and the login screen is still
        // opened.
        LogoutAction.logout().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(String o) {
                        startLoginActivity();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError: " + e);
                        startLoginActivity();
                    }
                });
    }

    private static void stopBackup() {
        MyLog.d(TAG, "stopBackup()");

        // The eternal service is stopped first, before the backup service is checked.
        EternalService.stopSelf(Settings.getContext());

        if (BackupController.isMyServiceRunning(Settings.getContext(), BackupService.class)) {
            MyLog.d(TAG, "stopBackup() Backup Service working...");
            // Abort is requested and the stop listener is set, and server logout waits for onStop.
            BackupService.setNeedAbort(true);
            BackupService.setOnStopListener(new BackupService.IServiceStop() {
                @Override
                public void onStop() {
                    MyLog.d(TAG, "onStop()");
                    Logout.performServerLogout();
                }
            });
        } else {
            MyLog.d(TAG, "stopBackup() Backup Service NOT working");
            Logout.performServerLogout();
        }
    }

    private static void performServerLogout() {
        MyLog.d(TAG, "performServerLogout()");

        // Both outcomes continue, so local data is wiped even when the server cannot be reached.
        RequestService.getInstance().performLogout(Settings.getContext(),
                new RequestService.BaseListener<String>() {
                    @Override
                    public void onRequestSuccess(String result) {
                        MyLog.d(TAG, "performServerLogout().onRequestSuccess(String result)");
                        onHandlePerformLogout();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        MyLog.d(TAG, "performServerLogout().onRequestFailure(SpiceException e)");
                        onHandlePerformLogout();
                    }
                });
    }

    private static void onHandlePerformLogout() {
        MyLog.d(TAG, "onHandlePerformLogout()");

        UserData.setIsRememberMe(false);
        UserData.storeUserToken("");

        clearSettings();
        clearDataBase();
    }

    private static void clearDataBase() {
        MyLog.d(TAG, "clearDataBase()");

        // Reset before the request so finishLogout waits for this run's callback.
        greenDaoDbHasCleared = false;

        GreenDaoController.getInstance().clearDataBase(new GreenDaoController.BaseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                MyLog.d(TAG, "clearDataBase().onRequestSuccess(Object result)");
                greenDaoDbHasCleared = true;
                finishLogout();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                MyLog.d(TAG, "clearDataBase().onRequestFailure(SpiceException e)");
                // A failure still counts as done, so a failed clear cannot block the login screen.
                greenDaoDbHasCleared = true;
                finishLogout();
            }
        });
    }

    private static void clearSettings() {
        MyLog.d(TAG, "clearSettings()");

        // Reset before the request so finishLogout waits for this run's callback.
        settingsHasCleared = false;

        GreenDaoController.getInstance().clearSettings(new GreenDaoController.BaseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                MyLog.d(TAG, "clearSettings().onRequestSuccess(Object result)");
                settingsHasCleared = true;
                finishLogout();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                MyLog.d(TAG, "clearSettings().onRequestFailure(SpiceException e)");
                // A failure still counts as done, so the logout still reaches the login screen.
                settingsHasCleared = true;
                finishLogout();
            }
        });
    }

    private static void finishLogout() {
        MyLog.d(TAG, "finishLogout()");

        // Only proceed once both the settings and the database have been cleared
        if (settingsHasCleared && greenDaoDbHasCleared) {
            // For example, if settings reports first, settings is true and the database false, so
            // nothing happens; when the database call returns, both are true, the flags reset here
            // and login starts.
            settingsHasCleared = false;
            greenDaoDbHasCleared = false;
            startLoginActivity();
        }
    }
}
