/*
 * Sets up process-wide state when the app starts and exposes it through statics. onCreate stores
 * the instance for getInstance, registers Crashlytics and loads a name length and size-unit labels
 * from resources. It then initializes the request service, database manager, user data, settings,
 * error handler and backup controller, and finally copies the mobile-data permissions from
 * Settings into AppState. NetworkChangeReceiver is told of the connection state once at startup
 * and, on API 24 and later, again on every default-network change. The class also holds a
 * background flag, two upload listeners that repost uploader events on the default EventBus, a
 * lazily built RestLoginApi and a static list of cache file names.
 */
package com.selrenix.valocloud.application;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.utils.FileUploader;
import com.selrenix.valocloud.clean_arch_try.LoginApiBuilder;
import com.selrenix.valocloud.clean_arch_try.RestLoginApi;
import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.eventbus.message.actions.MsgNodeCreated;
import com.selrenix.valocloud.eventbus.message.actions.MsgUploadFileCompleted;
import com.selrenix.valocloud.eventbus.message.actions.MsgUploadFileError;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.receivers.NetworkChangeReceiver;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.upload.FileUploaderEx;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class NexeticApplication extends MultiDexApplication {

    /**
     * Assigned only on API 24 and later; on older devices it stays null.
     */
    private ConnectivityManager manager;

    /**
     * Holds whichever of activityPaused or activityResumed was called last; it starts as false.
     */
    private static boolean appInBackground = false;
    public static boolean fileWasOpenedOutside = false;
    public static boolean isAppInBackground() {
        return appInBackground;
    }
    public static void activityPaused() {
        appInBackground = true;
    }
    public static void activityResumed() {
        appInBackground = false;
    }

    public static final String INNER_MSG = "AppInnerMessage",
                        INNER_MSG_TYPE = "Type",
                        INNER_MSG_DATA_TEXT_MSG = "DataTextMsg",
                        INNER_MSG_DATA_PERCENT = "DataPercent",
                        INNER_MSG_DATA_NODE_ID = "DataNodeId";
    public static final int INNER_MSG_TYPE_TEXT_MESSAGE = 100,
                INNER_MSG_TYPE_DOWNLOAD_PERCENT = 101;

    /**
     * Null until onCreate runs, so getInstance returns null before that.
     */
    private static NexeticApplication app;

    public static NexeticApplication getInstance() {
        return app;
    }

    /**
     * Static copies of the unit labels. They are reloaded on every configuration change so that
     * they follow the resources for the new configuration, such as a changed language.
     */
    public static String unitByte,
                        unitKByte,
                        unitMByte,
                        unitGByte;

    private void defineUnits(){
        unitByte = getApplicationContext().getString(R.string.unit_byte);
        unitKByte = getApplicationContext().getString(R.string.unit_kbyte);
        unitMByte = getApplicationContext().getString(R.string.unit_mega_byte);
        unitGByte = getApplicationContext().getString(R.string.unit_giga_byte);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        defineUnits();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned first so that getInstance is non-null for anything the initializers below call.
        app = this;

        Fabric.with(this, new Crashlytics());

        Node.DISPLAY_NAME_LEN = getApplicationContext().getResources().getInteger(R.integer.nodeDisplayNameLen);

        defineUnits();

        RequestService.getInstance(); //init Request service from main thread

        DbManager.initializeInstance(new ValoDataBaseHelper(this));

        UserData.init(this);

        Settings.init(this);
        LocalSettings.init(this);

        NetworkErrorsHandler.init(this);
        BackupStatusController.init(this);

        // Reports the connection state once right away; below API 24 this is the only report made
        // here.
        NetworkChangeReceiver.currentConnectionChanged(this);
        // registerDefaultNetworkCallback needs API 24.
        if(android.os.Build.VERSION.SDK_INT >= 24){
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Both callbacks ignore the Network argument and have the receiver check the
                    // current connection again.
                    NetworkChangeReceiver.currentConnectionChanged(getApplicationContext());
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    NetworkChangeReceiver.currentConnectionChanged(getApplicationContext());
                }
            };

            manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.registerDefaultNetworkCallback(networkCallback);
        }

        // Runs after Settings.init above because it reads values from Settings.
        initAppOptions();
    }

    private void initAppOptions(){
        // Copied only once at startup; nothing in this class refreshes AppState when Settings
        // change later.
        AppState.setCanUseGsmForSync(Settings.canUseGsmInternetForSync());
        AppState.setCanUseGsmForBackup(Settings.canUseGsmInternetForBackup());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate runs, so classes stored in them are
        // available during startup.
        MultiDex.install(this);
    }

    /**
     * Turns each FileUploaderEx callback into an EventBus message on the default bus, so
     * subscribers receive upload progress without holding the uploader.
     */
    private FileUploaderEx.IUploadFileResult uploadListener = new FileUploaderEx.IUploadFileResult() {
        @Override
        public void onNodeCreated(FileUploaderEx fileUploader) {
            EventBus.getDefault().post(new MsgNodeCreated(fileUploader));
        }

        @Override
        public void onSuccess(FileUploaderEx fileUploader) {
            EventBus.getDefault().post(new MsgUploadFileCompleted(fileUploader));
        }

        @Override
        public void onError(FileUploaderEx fileUploader) {
            EventBus.getDefault().post(new MsgUploadFileError(fileUploader));
        }
    };

    public FileUploaderEx.IUploadFileResult getUploadListener() {
        return uploadListener;
    }


    /**
     * Does the same for the backupnew FileUploader, posting the same three message types as
     * uploadListener.
     */
    private FileUploader.IFileUploader newUploaderListener = new FileUploader.IFileUploader() {
        @Override
        public void onNodeCreated(FileUploader fileUploader) {
            EventBus.getDefault().post(new MsgNodeCreated(fileUploader));
        }

        @Override
        public void onSuccess(FileUploader fileUploader) {
            EventBus.getDefault().post(new MsgUploadFileCompleted(fileUploader));
        }

        @Override
        public void onError(FileUploader fileUploader) {
            EventBus.getDefault().post(new MsgUploadFileError(fileUploader));
        }
    };

    public FileUploader.IFileUploader getNewUploaderListener() {
        return newUploaderListener;
    }

    private String defineFayeUrl() {
        String url = Settings.getFormattedHostUrl();
        String proto = null;
        String domain = null;

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();

        domain = uri.getHost();

        if (scheme != null) {
            if (scheme.toLowerCase().equals("http")) {
                proto = "ws";
            }
            else if (scheme.toLowerCase().equals("https")) {
                proto = "wss";
            }
        }

        if (proto != null) {
            Uri.Builder builder = new Uri.Builder()
                    .scheme(proto)
                    .authority(domain)
                    .appendPath("messaging");

            return builder.build().toString();
        }
        else {
            return null;
        }
    }
    
    /**
     * Built on first use. If the base URL is empty, getRestLoginApi returns null and tries again
     * on the next call. The getter reads app, so it must run after onCreate.
     */
    private static RestLoginApi sRestLoginApi;
    public static RestLoginApi getRestLoginApi() {
        if (sRestLoginApi == null) {
            String baseUrl = ServerConfig.getBaseUrl(app);
            if (!"".equals(baseUrl))
                sRestLoginApi = new RestLoginApi(LoginApiBuilder.create(baseUrl));
        }
        return sRestLoginApi;
    }

    /**
     * Replaces the cached API; passing null makes the next get build a new one.
     */
    public static void setRestLoginApi(RestLoginApi restLoginApi) {
        sRestLoginApi = restLoginApi;
    }

    /**
     * The getter returns the live list, so callers can change it directly. The same name can be
     * added more than once.
     */
    private static ArrayList<String> cacheFilesList = new ArrayList<>();
    public static ArrayList<String> getCacheFileList() { return cacheFilesList; }

    public static void addFileToCacheFileList(String fileName) {
        cacheFilesList.add(fileName);
    }
    /**
     * Removes through the iterator so the list can be changed while it is being walked. Every
     * equal entry is removed: for [a, b, a], removing a leaves [b]. A null entry in the list
     * throws here, while a null fileName removes nothing.
     */
    public static void removeDeletedFileNameCacheList(String fileName) {
        Iterator<String> iterator = cacheFilesList.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (name.equals(fileName)) {
                Log.d("ABC","delete cache file = "+name );
                iterator.remove();
            }
        }
    }
}
