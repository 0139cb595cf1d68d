/*
 * Routes app startup. It first copies shared-file data from a send intent, and may force a logout
 * based on a stored version code. Users with remember-me enabled get a ping request; everyone else
 * goes to the login screen. A successful ping stores the returned token. Both ping outcomes then
 * start the backup service when enabled, open the web socket, show either the presentation or the
 * main screen, and finish the splash.
 */
package com.selrenix.valocloud.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selrenix.valocloud.application.Constants;
import com.selrenix.valocloud.application.Logout;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.fragments.LoginFragment;
import com.selrenix.valocloud.fragments.MyFileListFragment;
import com.selrenix.valocloud.model.CheckUserModel;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class SplashActivity extends AppCompatActivity
        implements Constants {

    public static final String TAG = SplashActivity.class.getSimpleName();
    private static final String APP_OPTIONS = "APP_OPTS";
    private static final String KEY_VERSION_CODE = "KEY_VERSION_CODE";

    /**
     * Stored in the private APP_OPTIONS preferences. A read of 0 means no code was ever stored.
     */
    private void storeAppVersionCode(int versionCode) {
        getSharedPreferences(APP_OPTIONS, MODE_PRIVATE)
                .edit()
                .putInt(KEY_VERSION_CODE, versionCode)
                .apply();
    }

    private int getAppVersionCode() {
        return getSharedPreferences(APP_OPTIONS, MODE_PRIVATE)
                .getInt(KEY_VERSION_CODE, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A file shared from another app (ACTION_SEND) goes on as extra.fileType, with its URI as the data.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            getIntent().putExtra("extra.fileType", getIntent().getType()).setData((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        }
        int storedVersionCode = getAppVersionCode();

        // An update from an older stored version forces a logout
        if (351 > storedVersionCode && storedVersionCode != 0) {
            // Stored 350: saves 351, logs out and returns without starting another activity here.
            // A stored 0 skips this branch, and since this is the only writer, a fresh install
            // never records a code.
            storeAppVersionCode(351);
            Logout.logout();
            return;
        }

        // Remembered users are checked against the server. Others go straight to login, which
        // finishes the splash.
        if (UserData.isRememberMe()) {
            performPingRequest();
        } else {
            runLoginActivity();
        }

    }

    private void performPingRequest() {
        RequestService.getInstance().performPingRequest(this, new RequestService.BaseListener<CheckUserModel>() {
            @Override
            public void onRequestSuccess(CheckUserModel response) {
                startApplication(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failed ping still opens the app, only without refreshing the stored token.
                startApplicationNoInternet();
            }
        });
    }

    private void runLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("name.fragment.extra", LoginFragment.class.getName());
        startActivity(intent);
        finish();
    }

    private void startApplication(CheckUserModel model) {
        // A null response skips storing the token but still starts the main screen.
        if (model != null) {
            UserData.storeUserToken(model.getUser().getToken());
        }
        startMainActivity();
    }

    private void startApplicationNoInternet() {
        startMainActivity();
    }

    private void startMainActivity() {
        startEternalService();
        boolean showPresentation = Settings.isShowPresentation();
        WebSocketController.getInstance().open();
        // Only the main-screen branch forwards shared-file data. The presentation receives none of
        // it.
        if (showPresentation) {
            startActivity(new Intent(this, PresentationActivity.class));
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("name.fragment.extra", MyFileListFragment.class.getName());
            // An existing MainActivity is brought to the front instead of a second copy being
            // stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            String fileType= getIntent().getStringExtra("extra.fileType");
            if(fileType!=null){
                intent.setData(getIntent().getData());
                // Lets MainActivity read the forwarded content URI from the sharing app.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("extra.fileType",fileType);
            }

            startActivity(intent);

        }
        // Called on both branches, so the splash is never left on the back stack.
        finish();
    }

    private void startEternalService() {
        // The service starts only when the images switch reads exactly 1.
        if(BackupStatusController.getSwitchImages() == 1){
            EternalService.startSelf(getApplicationContext());
        }
    }
}
