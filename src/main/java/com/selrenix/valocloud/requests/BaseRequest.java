/*
 * Base for RoboSpice requests that call the app's server API through Spring's RestTemplate. The
 * constructor builds a URI of the formatted host URL plus "api" and fills commonHeaders with the
 * v2 Accept type, the user's token and a User-Agent. Subclasses call doRequest, which sets
 * timeouts and retry policy, merges per-call headers, logs the request with the token removed, and
 * dispatches to one exchange helper. The helpers return the response body, and some copy the HTTP
 * status into bodies that are BaseResponseEntity.
 */
package com.selrenix.valocloud.requests;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.model.responses.BaseResponseEntity;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

public abstract class BaseRequest<RESULT> extends SpringAndroidSpiceRequest<RESULT> {

    public static final String TAG = "REST";

    private static final String END_POINT_API = "api";

    public static final String VALUE_API_DEV = "application/valo.api.dev";
    public static final String VALUE_API_V2 = "application/valo.api.v2";

    public static final String KEY_ACCEPT = "Accept";

    public static final String KEY_TOKEN = "X-Nexetic-Auth";

    public static final String VALUE_CLIENT_VERSION = "2.1.1";
    /**
     * Evaluated once when the class loads, so the app name and device name are fixed from then on
     * and Settings.getContext() must return a usable context by that time.
     */
    public static final String VALUE_APP_NAME = Settings.getContext().getString(R.string.app_name);
    public static final String VALUE_DEVICE_NAME = UserData.getDeviceName();
    public static final String VALUE_ANDROID_VERSION = Build.VERSION.RELEASE;

    public static final String KEY_USER_AGENT = "User-Agent:";

    /**
     * A standard <code>org.springframework.http.HttpHeaders</code> object
     * holding the headers sent with every request, including the auth token
     */
    protected HttpHeaders commonHeaders = new HttpHeaders();

    /**
     * A Builder object to construct request URIs
     */
    protected Uri.Builder uriBuilder;

    /**
     * A reference to application context
     */
    protected Context context;

    /**
     * Connect and read timeout in milliseconds
     */
    public static final int CLIENT_TIMEOUT = 60000;

    /**
     * The server URL and the token are read here, so a token change after construction is not seen
     * by this request object.
     */
    public BaseRequest(Class<RESULT> clazz, Context context) {
        super(clazz);

        this.context = context;

        // appendEncodedPath adds "api" as a path segment below the host URL, so paths later built
        // from uriBuilder sit under it.
        uriBuilder = Uri.parse(getServerUrl()).buildUpon();
        uriBuilder.appendEncodedPath(END_POINT_API);

        addDefaultHeaders();
    }

    /**
     * Blocks the calling thread for the given milliseconds; an interrupt ends the sleep early and
     * is only printed.
     */
    public void __pause(long pauseTime) {
        try {
            Thread.sleep(pauseTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each subclass supplies its own cache key string.
     */
    protected abstract String createCacheKey();

    /**
     * The constructor calls this, so an override runs before the subclass's own fields are
     * initialised and must not depend on them.
     */
    protected String getServerUrl() {
        return Settings.getFormattedHostUrl();
    }

    protected String getUserToken() {
        return UserData.getUserToken();
    }

    /**
     * Applies the 60-second CLIENT_TIMEOUT to connect and read on the two Spring factory types
     * checked here; any other factory keeps its own timeouts. A retry count of 0 means a failed
     * request is not retried.
     */
    private void defineTimeout() {

        ClientHttpRequestFactory factory = getRestTemplate().getRequestFactory();

        if (factory instanceof SimpleClientHttpRequestFactory) {
            ((SimpleClientHttpRequestFactory) factory).setConnectTimeout(CLIENT_TIMEOUT);
            ((SimpleClientHttpRequestFactory) factory).setReadTimeout(CLIENT_TIMEOUT);
        } else if (factory instanceof HttpComponentsClientHttpRequestFactory) {
            ((HttpComponentsClientHttpRequestFactory) factory).setReadTimeout(CLIENT_TIMEOUT);
            ((HttpComponentsClientHttpRequestFactory) factory).setConnectTimeout(CLIENT_TIMEOUT);
        }
        setRetryPolicy(new DefaultRetryPolicy(0, 2000L, 1.0F));
    }

    /**
     * clear() drops any earlier headers before the defaults are added.
     */
    private void addDefaultHeaders() {
        commonHeaders.clear();
        commonHeaders.add(KEY_ACCEPT, VALUE_API_V2);
        commonHeaders.add(KEY_TOKEN, getUserToken());
        commonHeaders.setUserAgent(generateUserAgentString());
    }

    private String generateUserAgentString() {
        // Example: app name V, version 2.1.1, device D and Android release 10 give "V/2.1.1(D;
        // Android 10)".
        return String.format("%s/%s(%s; Android %s)", VALUE_APP_NAME, VALUE_CLIENT_VERSION, VALUE_DEVICE_NAME, VALUE_ANDROID_VERSION);
    }

    // Headers as text for logging, without the auth token
    private static String headersForLog(HttpHeaders headers) {
        // Works on a copy so the outgoing commonHeaders still carry the token.
        HttpHeaders copy = new HttpHeaders();
        copy.putAll(headers);
        copy.remove(KEY_TOKEN);
        return copy.toString();
    }

    // Cuts a response description down to at most 100 characters for logging
    private static String shortForLog(Object response) {
        String text = response.toString();
        // Math.min keeps substring in range for short texts; a 40-character text is returned
        // whole.
        return text.substring(0, Math.min(100, text.length()));
    }

    public static final String KEY_PATCH_HEADER = "X-HTTP-Method-Override";

    /**
     * Headers from requestData are merged into commonHeaders and stay there for later calls on the
     * same object. PATCH is sent as POST with an override header. "upload" has no case and returns
     * null, and multipart bodies are never printed. A GET fills the url's {placeholders} with
     * uriVariables, each encoded as one value.
     */
    protected RESULT doRequest(HttpMethods httpMethod, String url, HttpEntity<?> requestData, Class<RESULT> responseClassType, Object... uriVariables) {
        // Runs on every request, so the factory timeouts and retry policy are applied again each
        // time.
        defineTimeout();

        if (requestData != null) {
            HttpHeaders headers = requestData.getHeaders();

            if (headers.size() > 0) {
                Set<Map.Entry<String, List<String>>> entrySet = headers.entrySet();
                for (Map.Entry<String, List<String>> entry : entrySet) {
                    // put replaces the whole value list for a key, so a per-call header overrides
                    // the default of the same name, e.g. a caller's Accept replaces the v2 one.
                    commonHeaders.put(entry.getKey(), entry.getValue());
                }
            }
        }

        if (httpMethod == HttpMethods.patch) {
            commonHeaders.add(KEY_PATCH_HEADER, "PATCH");
        }

        // A new entity is built so the merged commonHeaders replace the caller's headers; only the
        // caller's body is kept, and a null requestData gives an entity with no body.
        HttpEntity<?> entity = new HttpEntity<>(requestData == null ? null : requestData.getBody(), commonHeaders);

        switch (httpMethod) {
            case post:
                if (entity.getHeaders().getContentType() != null && entity.getHeaders().getContentType().equals(MediaType.MULTIPART_FORM_DATA))
                    MyLog.d(">> POST " + url, headersForLog(entity.getHeaders()) + "+ [Binary Data]");
                else
                    MyLog.d(">> POST " + url, headersForLog(entity.getHeaders()) + "+" + (entity.getBody() != null ? entity.getBody().toString() : " null "));
                return postForObject(url, entity, responseClassType);
            case get:
                MyLog.d(">> GET " + url, headersForLog(entity.getHeaders()));
                // Only GET passes uriVariables on; the other cases send the url as given.
                return getForObject(url, entity, responseClassType, uriVariables);
            case put:
                MyLog.d(">> PUT " + url, headersForLog(entity.getHeaders()) + "+" + entity.getBody().toString());
                return putForObject(url, entity, responseClassType);
            case delete:
                MyLog.d(">> DELETE " + url, headersForLog(entity.getHeaders()));
                return deleteObject(url, entity, responseClassType);
            case patch:
                MyLog.d(">> PATCH " + url, headersForLog(entity.getHeaders()) + "+" + entity.getBody().toString());
                return patchObject(url, entity, responseClassType);
            case auth:
                MyLog.d(">> AUTH " + url, headersForLog(entity.getHeaders()) + "+ [Credentials]");
                // Sent as POST like the post case, but the body is logged as [Credentials] rather
                // than printed.
                return authRequest(url, entity, responseClassType);
        }
        return null;
    }

    /**
     * Names the call kinds doRequest switches on; the string field is a label only, since
     * doRequest picks the Spring HttpMethod itself, and auth's label is "login".
     */
    public enum HttpMethods {
        post("post"),
        get("get"),
        put("put"),
        delete("delete"),
        patch("patch"),
        auth("login"),
        upload("upload");

        String httpMethod;

        HttpMethods(String httpMethod) {
            // An empty label would become "get"; all seven constants here pass non-empty labels.
            if (httpMethod.length() == 0) {
                this.httpMethod = "get";
            } else {
                this.httpMethod = httpMethod;
            }
        }

        public String getHttpMethod() {
            return httpMethod;
        }
    }

    /**
     * Declares its own RESULT type parameter, which shadows the class's, so any response class can
     * be passed.
     */
    public <RESULT> RESULT authRequest(String url, HttpEntity<?> entity, Class<RESULT> responseType) {
        ResponseEntity<RESULT> response = getRestTemplate().exchange(url, HttpMethod.POST, entity, responseType);
        RESULT result = response.getBody();
        // The status is copied only into BaseResponseEntity bodies so callers can read it from the
        // result; other types and null bodies are returned unchanged.
        if (result instanceof BaseResponseEntity) {
            ((BaseResponseEntity) result).setHttpStatus(response.getStatusCode());
        }
        return result;
    }

    public <RESULT> RESULT getForObject(String url, HttpEntity<?> entity, Class<RESULT> responseType, Object... uriVariables) {
        ResponseEntity<RESULT> response = getRestTemplate().exchange(url, HttpMethod.GET, entity, responseType, uriVariables);
        // Logs at most the first 100 characters of the response's text.
        MyLog.d("<< GET", (response != null ? shortForLog(response) : "null"));
        return response.getBody();
    }


    public <RESULT> RESULT postForObject(String url, HttpEntity<?> entity, Class<RESULT> responseType) {
        ResponseEntity<RESULT> response = getRestTemplate().exchange(url, HttpMethod.POST, entity, responseType);
        MyLog.d("<< POST", (response != null ? shortForLog(response) : "null"));
        RESULT result = response.getBody();

        if (result instanceof BaseResponseEntity) {
            ((BaseResponseEntity) result).setHttpStatus(response.getStatusCode());
        }
        
        return result;
    }

    public <RESULT> RESULT putForObject(String url, HttpEntity<?> entity, Class<RESULT> responseType) {
        ResponseEntity<RESULT> response = getRestTemplate().exchange(url, HttpMethod.PUT, entity, responseType);
        RESULT result = response.getBody();

        if (result instanceof BaseResponseEntity) {
            ((BaseResponseEntity) result).setHttpStatus(response.getStatusCode());
        }

        return result;
    }

    public <RESULT> RESULT deleteObject(String url, HttpEntity<?> entity, Class<RESULT> responseType) {
        ResponseEntity<RESULT> response = getRestTemplate().exchange(url, HttpMethod.DELETE, entity, responseType);
        MyLog.d("<< DELETE ", (response != null ? shortForLog(response) : "null"));
        return response.getBody();
    }

    public <RESULT> RESULT patchObject(String url, HttpEntity<?> entity, Class<RESULT> responseType) {
        // Unlike post and put, no HTTP status is copied into the body here.
        ResponseEntity<RESULT> response = getRestTemplate().exchange(url, HttpMethod.POST, entity, responseType);
        return response.getBody();
    }

}
