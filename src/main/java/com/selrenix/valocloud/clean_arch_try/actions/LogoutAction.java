/*
 * Signs the user out in a fixed sequence run inside a Single, emitting an empty string when done.
 * Live connections are shut first (the web socket, queued requests and backup services), then
 * stored credentials, the database, preferences and the cached avatar are wiped. When the server
 * logout request is made, it is sent from stopBackup, before clearLocalData blanks the stored
 * token that the request sends.
 */
package com.selrenix.valocloud.clean_arch_try.actions;

import android.annotation.SuppressLint;
import android.content.Context;

import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.services.BackupService;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.clean_arch_try.RestLoginApi;
import com.selrenix.valocloud.greendao.requests.common.ClearDataBaseRequest;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import retrofit2.Call;

public class LogoutAction implements Callable<String> {

    public static Single<String> logout() {
        return Single.fromCallable(new LogoutAction());
    }

    @Override
    public String call() throws Exception {
        return startLogout();
    }

    private String startLogout() throws Exception {
        closeWebSocket();
        cancelNetworkRequests();
        stopBackup();
        clearLocalData();
        clearAvatar();
        return ""; // по смыслу пусто)
    }

    private void closeWebSocket() {
        if (WebSocketController.isInstanceExist()) {
            WebSocketController.getInstance().close();
        }
    }

    private void cancelNetworkRequests() {
        RequestService.getInstance().cancelAllRequest();
    }

    /**
     * EternalService is always stopped. The server logout request is sent from here only when
     * BackupService is not running; otherwise that service is just stopped.
     */
    private void stopBackup() throws Exception {
        EternalService.stopSelf(Settings.getContext());
        if (BackupController.isMyServiceRunning(Settings.getContext(), BackupService.class)) {
            // background rx logout
            BackupService.stopSelf(Settings.getContext());
        } else{
            // rx logout
            requestLogout();
        }
    }

    /**
     * An IOException is printed and swallowed so local cleanup still runs; Retrofit's execute does
     * not throw on an HTTP error status, and the status is not checked here.
     */
    private void requestLogout() {
        RestLoginApi restLoginApi = NexeticApplication.getRestLoginApi();
        Call<Void> logoutCall = restLoginApi.logout(UserData.getUserToken());
        try {
            logoutCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ApplySharedPref")
    private void clearLocalData() {
        // Failures while clearing the database are printed and ignored; commit writes the two
        // preference files synchronously, so both are empty before logout emits its value.
        UserData.setIsRememberMe(false);
        UserData.storeUserToken("");
        try {
            new ClearDataBaseRequest().loadDataFromNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clear shared preference
        Settings.getContext().getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.getContext().getSharedPreferences("BACKUP.INI", Context.MODE_PRIVATE).edit().clear().commit();

        BackupStatusController.clearAll();
        LocalSettings.clearAll();
        UserData.clearUserDataPreference();
    }

    /**
     * Removes avatar/avatar.png under the app's files directory if it exists; the result of delete
     * is ignored, and the directory itself remains.
     */
    private void clearAvatar() {
        String dirPath = Settings.getContext().getFilesDir().getAbsolutePath() + "/avatar/";
        String filePath = dirPath + "avatar.png";
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
    }
}
