/*
 * Creates a file node by calling the REST template directly instead of going through BaseRequest:
 * loadDataFromNetwork posts the file's name and the parent id as JSON to api/nodes and returns the
 * Node from the reply. The constructor reads the host URL and the auth token from Settings and
 * UserData once, so later changes to either value do not reach this instance. Each call builds
 * fresh headers carrying the JSON content type, the versioned Accept value and the token.
 */
package com.selrenix.valocloud.requests.uploads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class UploadFileRequest extends SpringAndroidSpiceRequest<Node> {

    private final String HTTP_HEADER_CONTENT_TYPE = "Content-type";
    private final String CONTENT_TYPE_APP_JSON = "application/json; charset=utf-8";


    private final String HTTP_HEADER_ACCEPT = "Accept";
    private final String ACCEPT_API_V2 = "application/valo.api.v2";

    private final String HTTP_HEADER_TOKEN = "X-Nexetic-Auth";


    private final String END_POINT_API = "api";
    private final String END_POINT_CREATE_NODE = "nodes";

    private final String PARAM_NAME = "name";
    private final String PARAM_PARENT_ID = "parent_id";
    private final String PARAM_IS_FILE = "is_file";

    private File file;
    private String hostUrl, parentNodeId;
    private String token;
    private Uri.Builder uriBuilder;
    private JSONObject paramsObject;
    private Context context;

    public UploadFileRequest(Context context, File file, String parentNodeId) {
        super(Node.class);
        this.context = context;
        this.file = file;
        this.parentNodeId = parentNodeId;

        hostUrl = Settings.getHostUrl();
        token = UserData.getUserToken();
        // The result is discarded here; createNode calls getRestTemplate again when it sends the
        // request.
        getRestTemplate();
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
        // Only the file's name becomes the node name, not its path; for example,
        // /sdcard/a/photo.jpg gives "photo.jpg".
        return createNode(file.getName(), parentNodeId);
    }

    private void createUpload() { }

    private void uploadBlock() { }

    private Node createNode(String name, String parentId) {

        Node n = null;

        // The builder is rebuilt from hostUrl on every call, so repeated calls do not keep
        // appending segments; the path always ends in api/nodes.
        uriBuilder = Uri.parse(hostUrl).buildUpon();
        uriBuilder.appendEncodedPath(END_POINT_API).appendEncodedPath(END_POINT_CREATE_NODE);

        paramsObject = new JSONObject();
        try {
            paramsObject.put(PARAM_NAME, name);
            paramsObject.put(PARAM_PARENT_ID, parentId);
            // is_file is sent as the string "true", not as a JSON boolean.
            paramsObject.put(PARAM_IS_FILE, "true");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHeaders headers = new HttpHeaders();
        headers.set(HTTP_HEADER_CONTENT_TYPE, CONTENT_TYPE_APP_JSON);
        headers.set(HTTP_HEADER_ACCEPT, ACCEPT_API_V2);
        headers.set(HTTP_HEADER_TOKEN, token);

        HttpEntity<String> requestEntity = new HttpEntity<String>(paramsObject.toString(), headers);
        // exchange posts the entity and converts the reply body to a Node, which is null when the
        // body is empty; for that reason the log line is guarded.
        ResponseEntity<Node> response = getRestTemplate().exchange(uriBuilder.toString(),HttpMethod.POST, requestEntity,  Node.class);
        n= response.getBody();
        if(n!=null)
            Log.d("TEST","Created node = "+n.toString());
        return n;
    }

    protected String createCacheKey() {
        return null;
    }

    /**
     * hasError logs the status text and always returns false, so a template using this handler
     * would never call handleError, which only logs the raw status code.
     */
    ResponseErrorHandler errorHandler = new ResponseErrorHandler() {
        @Override
        public boolean hasError(ClientHttpResponse response) throws IOException {
            Log.d("TEST","hasError = "+response.getStatusText());
            return false;
        }

        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            Log.d("TEST","handleError = "+response.getRawStatusCode());
        }
    };

}
