/*
 * Wipes the user's local state. Both named SharedPreferences files are cleared with commit, which
 * writes synchronously, and then BackupStatusController and UserData clear their own stored data.
 * Last, the avatar file is removed, and the request returns true whether or not any step changed
 * anything.
 */
package com.selrenix.valocloud.database.nodb;

import android.content.Context;

import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import java.io.File;

/** This request clears the stored preferences and deletes the avatar file */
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
        Settings.getContext().getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
        Settings.getContext().getSharedPreferences("BACKUP.INI", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
        BackupStatusController.clearAll();
        UserData.clearUserDataPreference();
    }

    private void clearAvatar() {
        // The avatar lives at filesDir/avatar/avatar.png. A missing file is simply skipped, and
        // the directory itself is kept.
        String path = Settings.getContext().getFilesDir().getAbsolutePath() + "/avatar/";
        String fileName = "avatar.png";
        String fullname = path + fileName;
        File file = new File(fullname);
        if (file.exists()) {
            file.delete();
        }
    }
}
