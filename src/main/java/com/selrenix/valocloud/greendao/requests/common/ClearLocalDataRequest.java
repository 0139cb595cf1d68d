/*
 * Wipes the user's locally kept state: two SharedPreferences files, the state held by the backup
 * status, local settings and user data helpers, and the saved avatar image. It returns true once
 * both steps finish. An exception from either step fails the request instead.
 */
package com.selrenix.valocloud.greendao.requests.common;

import android.content.Context;

import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import java.io.File;

public class ClearLocalDataRequest extends BaseRequest<Boolean> {
    public ClearLocalDataRequest() {
        super(Boolean.class);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        clearSharedPreferences();
        clearAvatar();

        return true;
    }

    private void clearSharedPreferences() {
        // commit writes synchronously, so the preferences are already empty before the request
        // reports success.
        Settings.getContext()
                .getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE).edit().clear()
                .commit();
        Settings.getContext()
                .getSharedPreferences("BACKUP.INI", Context.MODE_PRIVATE).edit().clear()
                .commit();
        BackupStatusController.clearAll();
        LocalSettings.clearAll();
        UserData.clearUserDataPreference();
    }

    private void clearAvatar() {
        // The avatar is looked for at avatar/avatar.png under the app's internal files directory;
        // if the file is missing, nothing is done.
        String path = Settings.getContext().getFilesDir().getAbsolutePath() + "/avatar/";
        String name = "avatar.png";
        String filePath = path + name;
        File file = new File(filePath);

        if(file.exists()) {
            file.delete();
        }
    }
}
