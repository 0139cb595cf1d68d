/*
 * Wraps a LoginApi and supplies one shared header map to each endpoint that takes one. The
 * constructor fills the map with a JSON content type, the API version Accept value and a
 * User-Agent, and setToken and setContentType then change it in place. Because every call passes
 * the same map object, a token set after construction applies to requests made afterwards. Config,
 * login and logout go straight to LoginApi without these headers.
 */
package com.selrenix.valocloud.clean_arch_try;

import android.os.Build;
import android.util.Log;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.clean_arch_try.requests.BindDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.CreateDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.LoginRequest;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.utils.DeviceUUIDFactory;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class RestLoginApi {


    /**
     * Header that carries the auth token. It is absent from the map until setToken receives a
     * non-null value.
     */
    private final String KEY_TOKEN = "X-Nexetic-Auth";
    private final String KEY_CONTENT_TYPE = "Content-Type";
    private final String KEY_ACCEPT = "Accept";
    private final String KEY_USER_AGENT = "User-Agent";
    private final String CLIENT_VERSION = "2.1.1";
    /**
     * These are read once per instance at construction, so the application instance and device
     * name must be available by then.
     */
    private final String APP_NAME = NexeticApplication.getInstance().getString(R.string.user_agent_header_part);
    private final String DEVICE_NAME = DeviceUUIDFactory.getInstance().generateDeviceDisplayName();
    private final String ANDROID_VERSION = android.os.Build.VERSION.RELEASE;

    private LoginApi mLoginApi;
    /**
     * Created in initHeaders. Writes to it are made under the instance lock.
     */
    private Map<String, String> headersMap;

    private RestLoginApi(){

    }

    public RestLoginApi(LoginApi loginApi) {
        this();
        mLoginApi = loginApi;
        initHeaders();

    }

    private void initHeaders() {
        synchronized (this) {
            if (headersMap == null) {
                headersMap = new HashMap<>();
            }
            headersMap.put(KEY_CONTENT_TYPE, "application/json");
            // Asks the server for version 2 of its API.
            headersMap.put(KEY_ACCEPT, "application/valo.api.v2");
            headersMap.put(KEY_USER_AGENT, getUserAgent());
        }
    }

    private String getUserAgent() {
        Log.d("TEST", String.format("getUserAgent: %s/%s(%s; Android %s)", APP_NAME, CLIENT_VERSION, DEVICE_NAME, ANDROID_VERSION));
        // With app name "App", device "Pixel" and Android 9 this gives "App/2.1.1(Pixel; Android
        // 9)". The same string is also written to the debug log.
        return String.format("%s/%s(%s; Android %s)", APP_NAME, CLIENT_VERSION, DEVICE_NAME, ANDROID_VERSION);
    }


    public void setToken(String token) {
        // A null token is ignored, leaving any earlier token in place.
        if (token == null)return;
        synchronized (this) {
            if (headersMap != null) {
                headersMap.put(KEY_TOKEN, token);
            }
        }
    }
    public void setContentType(String contentType) {
        // Replaces the JSON content type for later calls that pass the header map.
        synchronized (this) {
            if (headersMap != null) {
                headersMap.put(KEY_CONTENT_TYPE, contentType);
            }
        }
    }

    public Call<ServerConfig> getServerConfig() {
       return mLoginApi.getServerConfig();
    }

    public Single<ServerConfig> getServerConfigRx(){
        return mLoginApi.getServerConfigRx();
    }

    public Call<ResponseLogin> login(LoginRequest loginRequest) {
        return mLoginApi.login(loginRequest);
    }

    public Single<ResponseLogin> loginRx(LoginRequest loginRequest) {
        return mLoginApi.loginRx(loginRequest);
    }

    public Call<Void> logout(String token) {
        return mLoginApi.logout(token);
    }

    public Call<ResponseLogin> bindDevice(BindDeviceRequestData requestData) {
        // Sends the constructor headers, plus the token if one has been set.
        return mLoginApi.bindDevice(headersMap, requestData);
    }

    public Call<ResponseLogin> createDevice(CreateDeviceRequestData requestData) {
        return mLoginApi.createDevice(headersMap, requestData);
    }

    public Call<DriveList> getDriveList() {
        return mLoginApi.getDriveList(headersMap);
    }

    public Single<DriveList> getDriveListRx() {
        return mLoginApi.getDriveListRx(headersMap);
    }

    public Call<UserProfile> getUserProfile() {
        return mLoginApi.getUserProfile(headersMap);
    }

    public Single<UserProfile> getUserProfileRx() {
        return mLoginApi.getUserProfileRx(headersMap);
    }

    public Call<UserPreferences> getUserPreferences(String deviceId) {
        return mLoginApi.getUserPreferences(headersMap, deviceId);
    }

    public Single<UserPreferences> getUserPreferencesRx(String deviceId) {
        return mLoginApi.getUserPreferencesRx(headersMap, deviceId);
    }

    public Single<retrofit2.Response<UserPreferences>> getUserPreferencesResponseRx(String deviceId){
        return mLoginApi.getUserPreferencesResponseRx(headersMap, deviceId);
    }

    public Call<Node> getNodeById(String id) {
        return mLoginApi.getNodeById(headersMap, id);
    }

    public Single<Node> getNodeByIdRx(String id) {
        return mLoginApi.getNodeByIdRx(headersMap, id);
    }

}
