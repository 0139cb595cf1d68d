/*
 * Drives the login screen: it validates host, email and password, resolves the server URL, logs
 * in, and loads the user's drives, preferences and profile before opening the app. Each step is an
 * RxJava Single run on the io scheduler and observed on the main thread. Each success starts the
 * next step: defineUrlAction, then authAction, then loadDataFromServer, then startApplication.
 * Every subscription goes into one CompositeDisposable, which dropView disposes along with
 * releasing the view. Validation and network failures both go through handleError, which maps them
 * to field or common error messages on the view.
 */
package com.selrenix.valocloud.clean_arch_try.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.clean_arch_try.LoginApiBuilder;
import com.selrenix.valocloud.clean_arch_try.RestLoginApi;
import com.selrenix.valocloud.clean_arch_try.actions.AuthAction;
import com.selrenix.valocloud.clean_arch_try.actions.DefineServerUrlAction;
import com.selrenix.valocloud.clean_arch_try.view.ILoginFragmentView;
import com.selrenix.valocloud.greendao.requests.drive.StoreDriveListRequest;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.services.AvatarLoader;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.UtilWeb;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.HttpException;
import retrofit2.Response;

public class LoginFragmentPresenter implements ILoginFragmentPresenter {

    /**
     * The attached screen. It is null before attachView and after dropView, which is why most
     * callbacks check it first.
     */
    private ILoginFragmentView mView;
    /**
     * Holds every subscription made here so that dropView can cancel all in-flight requests in one
     * call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void attachView(ILoginFragmentView activityLoginView) {
        mView = activityLoginView;
    }

    @Override
    public void dropView() {
        // A disposed CompositeDisposable disposes any Disposable added later at once, so this
        // instance starts no further requests after this call.
        disposables.dispose();
        mView = null;
    }

    @Override
    public ILoginFragmentView getView() {
        return mView;
    }

    @Override
    public void onLoginButtonClick() {
        if (getView() != null) {
            // Clears messages from a previous attempt before validation shows new ones.
            getView().hideAllErrors();
            startAuthProcess();
        }
    }

    @Override
    public void onForgotPasswordButtonClick() {
        if (getView() != null) {
            getView().hideAllErrors();
            startForgotPasswordProcess();
        }
    }

    @Override
    public void onFragmentStart() {
        // Prefills the form with the host and email that startApplication saved after the last
        // successful login.
        String lastActiveHostUrl = Settings.getLastActiveHostUrl();
        String lastActiveUserEmail = Settings.getLastActiveUserEmail();
        getView().setServerText(lastActiveHostUrl);
        getView().setLoginText(lastActiveUserEmail);
    }

    @Override
    public void onPermissionAccept() {
        // Re-runs the whole auth flow from validation, so the form is checked again now that the
        // permission is granted.
        startAuthProcess();
    }

    private ServerConfig storeHost(ServerConfig serverConfig){
        // Runs inside map, so on the io thread. It replaces the application-wide RestLoginApi with
        // one built on the resolved base URL, and handleResponseLogin and loadDataFromServer later
        // reach that instance through getRestLoginApi.
        serverConfig.storeConfig();
        String baseUrl = serverConfig.getBaseUrl();
        NexeticApplication.setRestLoginApi(new RestLoginApi(LoginApiBuilder.create(baseUrl)));
        Settings.storeFormattedHostUrl(baseUrl);
        return serverConfig;
    }

    private void startForgotPasswordProcess(){
        if (getView() != null) {
            // Passes a fixed non-empty placeholder as the password so both password checks pass,
            // and only host and email are really validated here.
            if (!checkFields(getView().getServerText(), getView().getLoginText(), "no need check pass")) {
                return;
            }
            // checkUrlConnection returns true when there is no usable network, so this branch is
            // the offline case.
            if (checkUrlConnection()) {
                getView().showCommonError(R.string.error_no_internet);
                return;
            }

            getView().showProgress();
            // Resolves and stores the host before the forgot-password screen opens, and hides
            // progress on both outcomes.
            DefineServerUrlAction.observe(getView().getServerText())
                    .map(this::storeHost)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<ServerConfig>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onSuccess(@NonNull ServerConfig serverConfig) {
                            if (getView() != null) {
                                getView().hideProgress();
                            }
                            moveToForgotPasswordFragment();
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (getView() != null) {
                                getView().hideProgress();
                            }
                            handleError(e);
                        }
                    });
        }
    }

    private void startAuthProcess() {
        if (getView() != null) {
            if (!checkFields(getView().getServerText(), getView().getLoginText(), getView().getPasswordText())) {
                return;
            }

            // Runs after field validation and before the network check. When the permission is
            // missing the flow stops here, and onPermissionAccept restarts it.
            if (!getView().checkPhoneStatePermission()) {
                getView().requestPhoneStatePermission();
                return;
            }

            if (checkUrlConnection()) {
                getView().showCommonError(R.string.error_no_internet);
                return;
            }

            // Progress stays visible through the whole chain and is hidden only by a failing stage
            // or by the final success.
            getView().showProgress();
            defineUrlAction(getView().getServerText());
        }
    }

    private void moveToForgotPasswordFragment(){
        if (getView() != null){
            getView().startForgotPassword();
        }
    }


    private boolean checkUrlConnection(){
        ConnectivityManager connectivityManager =  (ConnectivityManager) Settings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null means there is no active network. A network that exists but is neither connected
        // nor connecting also counts as offline.
        return activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting();
    }

    /** SingleObserver<ServerConfig> **/

    private void defineUrlAction(String host){
        // On success no progress is hidden, because authAction continues the flow with the spinner
        // still showing.
        DefineServerUrlAction.observe(host)
                .map(this::storeHost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ServerConfig>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(@NonNull ServerConfig serverConfig) {
                       authAction();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (getView() != null) {
                            getView().hideProgress();
                        }
                        handleError(e);
                    }
                });
    }

    /** SingleObserver<ResponseLogin> **/

    private void authAction() {
        // Reads the credentials from the view again, after the URL stage has finished, together
        // with the device id kept in UserData.
        AuthAction.observe(getView().getLoginText(), getView().getPasswordText(), UserData.getDeviceId())
                .map(this::handleResponseLogin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ResponseLogin>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(@NonNull ResponseLogin responseLogin) {
                        // This device id, already stored by handleResponseLogin, keys the
                        // preferences request.
                        loadDataFromServer(responseLogin.getDevice().getId());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (getView() != null) {
                            getView().hideProgress();
                        }
                        handleError(e);
                    }
                });
    }

    /** SingleObserver<String> **/

    private void loadDataFromServer(String id) {
        // Runs the drive-list, preferences and profile requests in parallel on io and waits for
        // all three. If any of them fails, zip fails as a whole and handleError receives that
        // error.
        Single.zip(
                NexeticApplication.getRestLoginApi().getDriveListRx().subscribeOn(Schedulers.io()),
                NexeticApplication.getRestLoginApi().getUserPreferencesRx(id).subscribeOn(Schedulers.io()),
                NexeticApplication.getRestLoginApi().getUserProfileRx().subscribeOn(Schedulers.io()),
                (driveList, userPreferences, userProfile) -> {
                    // Runs once all three results have arrived. The handlers run in this order,
                    // and an exception thrown by any of them fails the zipped Single and ends in
                    // onError.
                    handleDriveList(driveList);
                    handleUserPreferences(userPreferences);
                    handleUserProfile(userProfile);
                    // The value is ignored, and onSuccess only needs the signal that all three
                    // results were handled.
                    return "";
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(@NonNull String s) {
                        getView().hideProgress();
                        startApplication();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (getView() != null) {
                            getView().hideProgress();
                        }
                        handleError(e);
                    }
                });
    }

    private void handleUserPreferences(UserPreferences userPreferences) {
        // Copies the server-side settings into local storage and passes the backup flag to
        // BackupStatusController.
        UserData.setAllowToChangeUsername(userPreferences.isAllowToChangeName());
        UserData.storeDiskQuota(userPreferences.getDisplaySizeQuota());
        UserData.storeFileSizeLimit(userPreferences.getFileSizeLimit());
        BackupStatusController.setEnabledOnServer(userPreferences.isBackupEnable());
        UserPreferences.storeUserPreferences(userPreferences);
    }

    private void handleUserProfile(UserProfile userProfile) {
        UserData.storeDiskUsed(userProfile.getDisplaySize());
        String curAvatarUrl = UserProfile.getUserAvatarUrl();
        String avatarUrl = userProfile.getAvatarUrl();
        // The avatar is downloaded only when its URL differs from the stored one. The comparison
        // runs before storeUserProfile saves the new profile.
        if(!curAvatarUrl.equals(avatarUrl)) {
            new AvatarLoader(UserData.getContext()).execute(avatarUrl);
        }
        UserProfile.storeUserProfile(userProfile);
    }

    private void handleDriveList(DriveList driveList) throws Exception {
        // handleResponseLogin stored this id earlier in the same login, so it is this device's id.
        String deviceId = UserData.getDeviceId();

        // Example: drives of kind sync and trash set the my-files node and the trash node. A
        // backup drive sets the backup root only when its device id equals this device's id. Any
        // other kind is skipped in the loop but still goes into the stored list.
        for (Drive drive : driveList) {
            if (drive.getKind().equals("sync")) {
                UserData.storeMyFilesNodeId(drive.getNodeId());
            } else if (drive.getKind().equals("trash")) {
                UserData.storeTrashNodeId(drive.getNodeId());
            } else if (drive.getKind().equals("backup")) {
                if(drive.getDeviceId() != null && drive.getDeviceId().equals(deviceId))
                    BackupStatusController.setRootBackupNodeId(drive.getNodeId());
            }
        }
        StoreDriveListRequest driveListRequest = new StoreDriveListRequest(driveList);
        driveListRequest.loadDataFromNetwork();
    }

    private ResponseLogin handleResponseLogin(ResponseLogin responseLogin){
        // Runs in map on the io thread before onSuccess. The token is set on the RestLoginApi that
        // storeHost installed, so the following data requests are sent with it, and it is also
        // persisted along with the user and device details.
        String token = responseLogin.getUser().getToken();
        NexeticApplication.getRestLoginApi().setToken(token);
        UserData.storeUserToken(token);
        String id = responseLogin.getDevice().getId();
        Settings.setCurDeviceSerialNumber(responseLogin.getDevice().getSerialNumber());
        UserData.storeDeviceId(id);
        UserData.storeUserId(responseLogin.getUser().getId());
        UserData.storeDeviceName(responseLogin.getDevice().getName());
        UserData.setIsRememberMe(true);
        return responseLogin;
    }

    public void startApplication(){
        // Saved here, and only after a full successful login, so that onFragmentStart prefills
        // these fields next time.
        Settings.storeLastActiveHostUrl(getView().getServerText());
        Settings.storeLastActiveUserEmail(getView().getLoginText());
        boolean isShowPresentation = Settings.isShowPresentation();

        // The socket is opened before either navigation target starts.
        WebSocketController.getInstance().open();
        // The presentation setting chooses between the presentation screen and the main app.
        if (isShowPresentation){
            if (getView() != null){
                getView().startPresentation();
            }
        } else {
            if (getView() != null){
                getView().startApplication();
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error is shown. The
     * exception messages act as keys and must match the cases in handleError exactly.
     */
    private boolean checkFields(String host, String login, String password){
        if (host.equals("")){
            handleError(new Exception("Empty host"));
            return false;
        }

        if (!validateHost(host)){
            handleError(new Exception("Error host format"));
            return false;
        }

        if (login.equals("")){
            handleError(new Exception("Empty email"));
            return false;
        }

        if (!validateEmail(login)){
            handleError(new Exception("Error email format"));
            return false;
        }

        if (password.equals("")){
            handleError(new Exception("Empty password"));
            return false;
        }

        // Example: a password of three spaces passes the empty check above, but it trims to empty
        // here and reports Error in password.
        if (!validatePassword(password)){
            handleError(new Exception("Error in password"));
            return false;
        }

        return true;
    }

    private boolean validateHost(String host){
        // Validates a trimmed, lower-cased copy, while the raw text is what later goes to
        // DefineServerUrlAction.
        return UtilWeb.isDomainValid(UtilWeb.toLowCaseWithTrim(host));
    }

    private boolean validateEmail(String email) {
        return UtilWeb.isEmailValid(UtilWeb.toLowCaseWithTrim(email));
    }

    private boolean validatePassword(String password) {
        return !UtilWeb.toLowCaseWithTrim(password).isEmpty();
    }

    private void handleError(Throwable e) {
        // Order matters: the specific network and HTTP types are tested before the generic
        // Exception branch that matches validation messages.
        if (e instanceof SocketTimeoutException) {
            getView().showServerError(R.string.error_server_is_not_available);
        } else if (e instanceof SSLHandshakeException) {
            getView().showServerError(R.string.error_server_handshake_exception);
        } else if (e instanceof HttpException) {
            handleHttpException((HttpException) e);
        } else if ((e instanceof UnknownHostException) || (e instanceof NullPointerException)) {
            getView().showServerError(R.string.error_msg_unknown_host_name);
        } else if (e instanceof Exception && e.getMessage() != null) {
            // Example: an empty email makes checkFields raise Empty email, which is shown under
            // the login field as msg_enter_email. A message that matches no case shows nothing.
            switch (e.getMessage()) {
                case "Empty host": {
                    getView().showServerError(R.string.msg_enter_host_url);
                    break;
                }

                case "Error host format": {
                    getView().showServerError(R.string.msg_incorrect_host_url);
                    break;
                }

                case "Empty email": {
                    getView().showLoginError(R.string.msg_enter_email);
                    break;
                }

                case "Error email format": {
                    getView().showLoginError(R.string.msg_invalid_email);
                    break;
                }

                case "Empty password": {
                    getView().showPasswordError(R.string.msg_enter_password);
                    break;
                }

                case "Error in password": {
                    getView().showPasswordError(R.string.msg_invalid_password);
                    break;
                }
            }
        }
    }

    /** Server errors handling **/

    private void handleHttpException(HttpException e) {
        // Only 401 and 403 produce a message, and other status codes reach neither branch.
        int code = e.response().code();
        String errmsg;
        Response<?> response = e.response();

        if (code == 401) {                  //UNAUTHORIZED
            if (getView() != null) {
                getView().showPasswordError(R.string.error_wrong_login_or_password);
            }
        }
        else if (code == 403) {             //FORBIDDEN
            // This default is kept if reading the error body throws IOException.
            errmsg = "403 Forbidden. No error body.";
            try {
                errmsg = response.errorBody().string();
            } catch (IOException ignored) {
            }

            // Substrings are tested in this order and the first match wins. A body that matches
            // none is shown to the user as it is.
            if (errmsg.contains("device_is_blocked")) {
                if (getView() != null) {
                    getView().showCommonError(R.string.error_device_is_blocked);
                }

            } else if (errmsg.contains("devices_limit_exceeded")) {
                if (getView() != null) {
                    getView().showCommonError(R.string.error_devices_limit_exceeded);
                }

            } else if (errmsg.contains("tries_limit_is_exceeded")) {
                if (getView() != null) {
                    getView().showCommonError(R.string.error_tries_limit_exceeded);
                }

            } else if (errmsg.contains("try_is_locked")) {
                if (getView() != null) {
                    getView().showCommonError(R.string.error_try_is_locked);
                }

            } else {
                if (getView() != null) {
                    getView().showCommonError(errmsg);
                }
            }
        }
    }
}
