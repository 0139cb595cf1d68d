/*
 * Retrofit description of the login server endpoints: server config, login and logout, device
 * binding and registration, drives, profile, preferences and single-node lookup. Most endpoints
 * come both as a Call and as an RxJava Single on the same path, so callers can choose blocking
 * execution or a reactive chain. The Single variants rely on the RxJava2 call adapter that
 * LoginApiBuilder installs, and paths are relative to the base URL given there. Authenticated
 * endpoints take their headers as a map from the caller.
 */
package com.selrenix.valocloud.clean_arch_try;

import com.selrenix.valocloud.clean_arch_try.requests.BindDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.CreateDeviceRequestData;
import com.selrenix.valocloud.clean_arch_try.requests.LoginRequest;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.responses.ResponseLogin;

import io.reactivex.Single;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LoginApi {
    /**
     * Fetched without headers. UrlMaker uses it to probe whether a URL answers as a server.
     */
    @GET("config.json")
    Call<ServerConfig> getServerConfig();

    @GET("config.json")
    Single<ServerConfig> getServerConfigRx();

    /* Login requests */
    @POST("api/auth/login.json")
    Call<ResponseLogin> login(@Body LoginRequest loginRequest);

    @POST("api/auth/login.json")
    Single<ResponseLogin> loginRx(@Body LoginRequest loginRequest);

    /**
     * The token travels here as a query parameter, not in a header map.
     */
    @GET("api/auth/logout")
    Call<Void> logout(@Query("token") String token);
    /* ------------*/

    /* Binding device */
    @POST("api/auth/bind_device.json")
    Call<ResponseLogin> bindDevice(@HeaderMap Map<String, String> headers, @Body BindDeviceRequestData requestData);
    /* -------------- */

    /* Create device */
    @POST("api/auth/register_device")
    Call<ResponseLogin> createDevice(@HeaderMap Map<String, String> headers, @Body CreateDeviceRequestData requestData);
    /* ------------- */

    /* Drive list */
    @GET("api/drives")
    Call<DriveList> getDriveList(@HeaderMap Map<String, String> headers);

    @GET("api/drives")
    Single<DriveList> getDriveListRx(@HeaderMap Map<String, String> headers);

    /* User profile */
    @GET("api/profile")
    Call<UserProfile> getUserProfile(@HeaderMap Map<String, String> headers);

    @GET("api/profile")
    Single<UserProfile> getUserProfileRx(@HeaderMap Map<String, String> headers);
    /* ------------ */

    /* User preferences */
    @GET("api/preferences")
    Call<UserPreferences> getUserPreferences(@HeaderMap Map<String, String> headers, @Query("device_id") String deviceId);

    @GET("api/preferences")
    Single<UserPreferences> getUserPreferencesRx(@HeaderMap Map<String, String> headers, @Query("device_id") String deviceId);

    /**
     * Wraps the body in a Response, so the caller also sees the HTTP status and headers, not just
     * the parsed preferences.
     */
    @GET("api/preferences")
    Single<retrofit2.Response<UserPreferences>> getUserPreferencesResponseRx(@HeaderMap Map<String, String> headers, @Query("device_id") String deviceId);
     /* ------------ */

    @GET("api/nodes/{id}")
    Call<Node> getNodeById(@HeaderMap Map<String, String> headers, @Path("id") String id);

    @GET("api/nodes/{id}")
    Single<Node> getNodeByIdRx(@HeaderMap Map<String, String> headers, @Path("id") String id);
}
