/*
 * Logs a user in against a server address they typed and, on success, loads their account data
 * into local storage, all run synchronously inside a Single through call(). loginProcess runs the
 * steps in order: validate the three inputs, build a RestLoginApi for the resolved base URL, fetch
 * the server config, send the login, then branch on the status code. A 207 reply leads to binding
 * this device or creating one, and that reply is fed back through the same handler. A 200 or 201
 * reply stores the token and ids, then fetches drives, profile and preferences in parallel.
 * Failing steps record their reason in lastError instead of throwing, and loginProcess turns any
 * value other than ALL_OK into false.
 */
package com.selrenix.valocloud.clean_arch_try.actions;

import android.util.Log;

import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.clean_arch_try.LoginApiBuilder;
import com.selrenix.valocloud.clean_arch_try.RestLoginApi;
import com.selrenix.valocloud.clean_arch_try.UrlMaker;
import com.selrenix.valocloud.clean_arch_try.requests.BindDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.CreateDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.LoginRequest;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.utils.DeviceUUIDFactory;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.UtilWeb;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class AuthenticationAction implements Callable<Boolean> {

    private static final String TAG = "AuthenticationAction";

    enum LoginError {
        ALL_OK,
        UNKNOWN_ERROR,
        HOST_FORMAT,
        EMAIL_FORMAT,
        PASSWORD_FORMAT,
        HOST_EMPTY,
        EMAIL_EMPTY,
        PASSWORD_EMPTY,
        FAILED_DEFINE_PROTOCOL,
        FAILED_DEFINE_URL,
        REQUEST_IO_EXCEPTION,
        RESPONSE_EXCEPTION,
        RESPONSE_BODY_IS_NULL,
    }

    // data 'in'
    private String inputUrl = null;
    private String inputEmail = null;
    private String inputPassword = null;
    private String deviceId = null;

    // working data
    private String baseUrl = null;
    private RestLoginApi loginApi = null;

    /**
     * Reason for the most recent failure; it stays ALL_OK through a full success, and each failing
     * step overwrites it. loginProcess reads it at the end, so a failure recorded deep inside a
     * nested handler still makes the login fail.
     */
    private LoginError lastError = LoginError.ALL_OK;

    private ServerConfig mServerConfig;
    private ResponseLogin mResponseLogin;

    public static Single<Boolean> observe(String inputUrl, String inputEmail, String inputPassword,String deviceId) {
        return Single.fromCallable(new AuthenticationAction(inputUrl,inputEmail,inputPassword,deviceId));
    }

    public AuthenticationAction(String inputUrl, String inputEmail, String inputPassword,String deviceId) {
        this.inputUrl = inputUrl;
        this.inputEmail = inputEmail;
        this.inputPassword = inputPassword;
        this.deviceId = deviceId;
    }

    public LoginError getLastError() {
        return lastError;
    }

    public interface IAuthenticationResult {
        void OnSuccess(AuthenticationAction authenticationAction);
        void OnError(AuthenticationAction authenticationAction);
    }

    @Override
    public Boolean call() throws Exception {
        // A false from loginProcess becomes an exception so the Single ends in onError; the
        // exception carries no LoginError, and the specific reason stays in lastError.
        if (loginProcess()) {
            return true;
        } else {
            throw new Exception("Zhopa");
        }
    }

    /**
     * Each step depends on the previous one: loginApi must exist before either request, and the
     * login is sent only after the config request succeeded. A status code that
     * handleLoginResponse does not switch on leaves lastError unchanged, so such a reply makes
     * this return true.
     */
    private boolean loginProcess() {

        // check fields
        if (!checkFields()) return false;

        // detect url
        baseUrl = defineBaseUrl(inputUrl);
        loginApi = new RestLoginApi(LoginApiBuilder.create(baseUrl));

        // request server config
        Response<ServerConfig> response = requestServerConfig();
        if (null == response) return false;

        mServerConfig = response.body();
        // login request
        Response<ResponseLogin> loginResponse = requestLogin(inputEmail,inputPassword,this.deviceId);
        if (null == loginResponse) return false;

        handleLoginResponse(loginResponse);

        return lastError == LoginError.ALL_OK;
    }

    /**
     * The four request methods share one pattern: an IOException from execute sets
     * REQUEST_IO_EXCEPTION, a response that UtilWeb.checkResponse rejects sets RESPONSE_EXCEPTION
     * through handleRequestError, and both return null, which every caller treats as a signal to
     * stop. execute blocks, so this runs on whatever thread subscribed the Single.
     */
    private Response<ServerConfig> requestServerConfig() {
        Call<ServerConfig> call = loginApi.getServerConfig();
        Response<ServerConfig> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            lastError = LoginError.REQUEST_IO_EXCEPTION;
            return null;
        }
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            handleRequestError(response);
            return null;
        }
    }

    private Response<ResponseLogin> requestLogin(String email, String password, String deviceId) {
        Call<ResponseLogin> call = loginApi.login(new LoginRequest(email, password,deviceId));
        Response<ResponseLogin> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            lastError = LoginError.REQUEST_IO_EXCEPTION;
            return null;
        }
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            handleRequestError(response);
            return null;
        }
    }

    private Response<ResponseLogin> requestBindDevice(String deviceId) {
        Call<ResponseLogin> bindDeviceResponseCall = loginApi.bindDevice(new BindDeviceRequestData(deviceId));
        Response<ResponseLogin> response = null;
        try {
            response = bindDeviceResponseCall.execute();
        } catch (IOException e) {
            lastError = LoginError.REQUEST_IO_EXCEPTION;
            return null;
        }
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            handleRequestError(response);
            return null;
        }
    }

    private Response<ResponseLogin> requestCreateDevice(String name, String type, String serialNumber) {
        Call<ResponseLogin> createDeviceResponseCall = loginApi.createDevice(new CreateDeviceRequestData(name, type, serialNumber));
        Response<ResponseLogin> response = null;
        try {
            response = createDeviceResponseCall.execute();
        } catch (IOException e) {
            lastError = LoginError.REQUEST_IO_EXCEPTION;
            return null;
        }
        if (UtilWeb.checkResponse(response)) {
            return response;
        } else {
            handleRequestError(response);
            return null;
        }
    }

    /**
     * The temporary token from the body is installed before dispatching, so the bind or create
     * request in the 207 branch is made after loginApi holds it; handleLoginSuccess later replaces
     * it with the user token. This method is re-entered with the bind or create reply, so one
     * login can pass through here twice, for example 207 then 200.
     */
    private void handleLoginResponse(Response<ResponseLogin> rResponse) {
        int code = rResponse.code();
        ResponseLogin responseLogin = rResponse.body();
        String tmp_token = responseLogin.getTmp_token();
        loginApi.setToken(tmp_token);

        switch (code) {
            case 200: // login with created device
                handleLoginWithDevice(rResponse);
                break;
            case 201: // login with device creating
                handleDeviceCreated(rResponse);
                break;
            case 207: // login and find list of device
                handleMultiplyChoice(rResponse);
                break;
            default:
                break;
        }

    }

    /**
     * Looks for this device's serial number in the returned device list. If it is found, its id is
     * bound; if not, a device is created with a name from DeviceUUIDFactory and the configured
     * device type. A null reply from either request has already set lastError, so returning is
     * enough to fail the login; a null body sets RESPONSE_BODY_IS_NULL.
     */
    private void handleMultiplyChoice(Response<ResponseLogin> rResponse) {
        mResponseLogin = rResponse.body();
        if (null != mResponseLogin) {
            Device mCurrent = findCurrentDevice(DeviceUUIDFactory.getInstance().getDeviceSerialNumber(), mResponseLogin.getDeviceList());
            if (null != mCurrent) {
                // binding current device
                Response<ResponseLogin> response = requestBindDevice(mCurrent.getId());
                if (null != response) {
                    handleLoginResponse(response);
                } else {
                    processFinishedWithError();
                    return;
                }
            } else {
                // creating new device
                String serialNumber = DeviceUUIDFactory.getInstance().getDeviceSerialNumber();
                Response<ResponseLogin> response = requestCreateDevice(DeviceUUIDFactory.getInstance().generateDeviceDisplayName(),
                        Settings.getDeviceType(), serialNumber);
                if (null != response) {
                    handleLoginResponse(response);
                } else {
                    processFinishedWithError();
                    return;
                }
            }
        } else {
            lastError = LoginError.RESPONSE_BODY_IS_NULL;
            processFinishedWithError();
            return;
        }
    }

    private void handleDeviceCreated(Response<ResponseLogin> response) {
        handleLoginSuccess(response);
    }

    private void handleLoginWithDevice(Response<ResponseLogin> response) {
        handleLoginSuccess(response);
    }

    /**
     * Order matters here: the user token replaces the temporary one on loginApi before the three
     * follow-up requests, and deviceId is taken from the response before the zip, so
     * getUserPreferencesRx and handleDriveList use the device the server returned.
     */
    private void handleLoginSuccess(Response<ResponseLogin> rResponse) {
        ResponseLogin responseLogin = rResponse.body();
        String token = responseLogin.getUser().getToken();
        // store user token
        loginApi.setToken(token);
        UserData.storeUserToken(token);

        deviceId = responseLogin.getDevice().getId();
        UserData.storeDeviceId(deviceId);
        UserData.storeUserId(responseLogin.getUser().getId());
        UserData.storeDeviceName(responseLogin.getDevice().getName());
        UserData.setIsRememberMe(true);


        // zip subscribes all three requests on the io scheduler so they run in parallel, and calls
        // the combiner only when all three succeed; the handlers then run in the order drive list,
        // profile, preferences. If any request fails, none of the three results is stored.
        Single<Boolean> singleGroup = Single.zip(loginApi.getDriveListRx().subscribeOn(Schedulers.io()),
                loginApi.getUserProfileRx().subscribeOn(Schedulers.io()),
                loginApi.getUserPreferencesRx(deviceId).subscribeOn(Schedulers.io()),
                (driveList, userProfile, userPreferences) -> {
                    handleDriveList(driveList);
                    handleUserProfile(userProfile);
                    handleUserPreferences(userPreferences);
                    return true;
                });

        try {
            // blockingGet waits for the zipped result and rethrows a failure as a
            // RuntimeException. Retrofit's HttpException is itself a RuntimeException, so an HTTP
            // error keeps its response and is logged with its code, while anything else becomes
            // UNKNOWN_ERROR. Either way lastError is no longer ALL_OK, and loginProcess returns
            // false.
            singleGroup.blockingGet();
        } catch (RuntimeException e) {
            // todo: compare error code
            if (e instanceof HttpException) {
                Response<?> response = ((HttpException) e).response();
                handleRequestError(response);
            } else {
               lastError = LoginError.UNKNOWN_ERROR;
            }
            processFinishedWithError();
        }
    }

    // todo: call after auth
    private void handleUserProfile(UserProfile userProfile) {
        UserProfile.storeUserProfile(userProfile);
    }

    private void handleUserPreferences(UserPreferences preferences) {
        UserPreferences.storeUserPreferences(preferences);
    }

    /**
     * Scans every drive; for each kind the last matching drive wins, and a kind with no match
     * stores null. Backup drives count only when their device id equals deviceId: with deviceId
     * "d1" and backup drives for "d0" and "d1", only the "d1" node id is stored. The backup root
     * is also handed to BackupStatusController.
     */
    private void handleDriveList(DriveList driveList) {
        String myFilesNodeId = null;
        String trashNodeId =  null;
        String backupRootNodeId =  null;

        for ( Drive mDrive: driveList) {

            if ("sync".equals(mDrive.getKind())) {
                myFilesNodeId = mDrive.getNodeId();
                continue;
            }

            if ("trash".equals(mDrive.getKind())) {
                trashNodeId = mDrive.getNodeId();
                continue;
            }

            // backup drive of the current device
            if ("backup".equals(mDrive.getKind())) {
                if(deviceId != null && deviceId.equals(mDrive.getDeviceId())){
                    backupRootNodeId = mDrive.getNodeId();
                }
                continue;
            }
        }
        UserData.storeMyFilesNodeId(myFilesNodeId);
        UserData.storeTrashNodeId(trashNodeId);
        UserData.storeBackupRootNodeId(backupRootNodeId);
        BackupStatusController.setRootBackupNodeId(backupRootNodeId);
    }

    private void processFinished() {}

    private void processFinishedWithError() {}

    /**
     * Метод поиска устройства(редко бывает)
     * @param serialNumber сериный номер устройства
     * @param mDeviceList список девайсов которые вернет сервер
     * @return полученное девайсо из списка, или null
     */
    private Device findCurrentDevice(String serialNumber, DeviceList mDeviceList) {
        // A linear scan that returns the first device whose serial number matches. serialNumber
        // must be non-null because equals is called on it, while a device with a null serial
        // number simply does not match.
        for (Device mDevice:mDeviceList) {
            if (serialNumber.equals(mDevice.getSerialNumber())) {
                return mDevice;
            }
        }
        return null;
    }

    private String defineBaseUrl(String inputHost) {
        String result = UrlMaker.getFullUrl(inputHost);
        return result;
    }

    /**
     * Used for every rejected response and for HTTP failures from the zip; it always sets
     * RESPONSE_EXCEPTION, and the code and message go only to the debug log.
     */
    private void handleRequestError(Response<?> response) {
        lastError = LoginError.RESPONSE_EXCEPTION;
        Log.d("Network Error", "code = " + response.code() + " message = " + response.message());
    }

    /**
     * Checks host, email and password in that order and stops at the first problem. For example,
     * an empty email with a valid host records EMAIL_EMPTY, and the password is never looked at.
     * The inputs must be non-null because equals is called on each.
     */
    private boolean checkFields() {

        // check mHostEditText
        if (inputUrl.equals("")) {
            lastError = LoginError.HOST_EMPTY;
            return false;
        }
        if (!validateHost(inputUrl)) {
            lastError = LoginError.HOST_FORMAT;
            return false;
        }

        // check mEmailEdittext
        if (inputEmail.equals("")) {
            lastError = LoginError.EMAIL_EMPTY;
            return false;
        }
        if (!validateEmail(inputEmail)) {
            lastError = LoginError.EMAIL_FORMAT;
            return false;
        }

        // check mPasswordEdittext
        if (inputPassword.equals("")) {
            lastError = LoginError.PASSWORD_EMPTY;
            return false;
        }
        if (!validatePassword(inputPassword)) {
            lastError = LoginError.PASSWORD_FORMAT;
            return false;
        }

        return true;
    }

    /**
     * Validity is decided by UtilWeb.isDomainValid on the normalized host, but defineBaseUrl later
     * receives the original inputUrl, not this normalized copy.
     */
    private boolean validateHost(String host) {
        host = UtilWeb.toLowCaseWithTrim(host);
        // todo add all valid checks
        return UtilWeb.isDomainValid(host);
    }

    private boolean validateEmail(String email) {
        email = UtilWeb.toLowCaseWithTrim(email);
        // todo add all valid checks
        if (!UtilWeb.isEmailValid(email)) {
            return false;
        }
        return true;
    }

    /**
     * Only non-emptiness is checked, after UtilWeb.toLowCaseWithTrim; a password that is not ""
     * but becomes empty there fails as PASSWORD_FORMAT rather than PASSWORD_EMPTY.
     */
    private boolean validatePassword(String password) {
        password = UtilWeb.toLowCaseWithTrim(password);
        // todo add all valid checks
        return !password.isEmpty();
    }

    // throws exception to RX( onError )
    // return response to RX( onSuccess )
    // always repost input data to RX
}
