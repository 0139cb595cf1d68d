/*
 * Opens a file upload by POSTing a JSON object to the uploads endpoint and returns the resulting
 * UploadFileStatus. The constructors fill a single JSONObject with the node id, the size and the
 * type "file", and can also add the modification time. syncExecute serializes that object as the
 * request body, and loadDataFromNetwork simply calls syncExecute.
 */
package com.selrenix.valocloud.requests.uploads;

import android.content.Context;

import com.selrenix.valocloud.model.responses.UploadFileStatus;
import com.selrenix.valocloud.requests.BaseRequest;
import com.selrenix.valocloud.utils.DTUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class StartUploadFileRequest extends BaseRequest<UploadFileStatus> {

    private final static String END_POINT = "uploads";
    private final static HttpMethods HTTP_METHOD = HttpMethods.post;

    protected final String POST_PARAM_NODE_ID = "node_id";
    protected final String POST_PARAM_SIZE = "size";
    protected final String POST_PARAM_TYPE = "type";
    protected final String POST_PARAM_MOD_TIME = "version_modified_at";
    protected final String POST_PARAM_TYPE_VALUE = "file";

    private JSONObject jsObjectRequest = new JSONObject();


    public StartUploadFileRequest(Context context, String node_id, long size, long modAt) {
        // Delegating first ensures the base fields are already present before the timestamp is
        // added; DTUtil.getISODateString converts the long value it is given.
        this(context, node_id, size);
        try {
            jsObjectRequest.put(POST_PARAM_MOD_TIME, DTUtil.getISODateString(modAt));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public StartUploadFileRequest(Context context, String node_id, long size) {
        super(UploadFileStatus.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        try {
            jsObjectRequest.put(POST_PARAM_NODE_ID, node_id);
            // Size is sent as a decimal string, not a JSON number; for example, 1048576 becomes
            // "1048576".
            jsObjectRequest.put(POST_PARAM_SIZE, Long.toString(size));
            jsObjectRequest.put(POST_PARAM_TYPE, POST_PARAM_TYPE_VALUE);
        } catch (JSONException e) {
            // A JSONException is only printed, and construction still completes.
            e.printStackTrace();
        }
    }

    public UploadFileStatus syncExecute() throws Exception {

        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        // The JSON text becomes the entity body, with an application/json content type; doRequest
        // receives this entity where the GET requests pass null.
        HttpEntity headers = new HttpEntity(jsObjectRequest.toString(), h);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), headers, UploadFileStatus.class);
    }

    @Override
    public UploadFileStatus loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
