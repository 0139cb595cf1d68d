/*
 * Changes one node through a PATCH on nodes/<nodeId>, and returns the response as a String. The
 * JSON body carries only the non-null fields among parent_id, name, _delete and _restore. The
 * constructor decides which fields are present. syncExecute wraps the body with a utf-8 JSON
 * content type and sends it, and loadDataFromNetwork delegates to syncExecute.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class UpdateNodeRequest extends BaseRequest<String> {

    private static final String END_POINT = "nodes";
    private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
    private JSONObject jsObjectRequest;
    protected final String POST_PARAM_PARENT_ID = "parent_id";
    protected final String POST_PARAM_NAME = "name";
    protected final String POST_PARAM_DELETE = "_delete";
    protected final String POST_PARAM_RESTORE = "_restore";

    /**
     * Any argument other than context and nodeId may be null to leave its key out. For example, a
     * name of "a.txt" with every other value null sends {"name":"a.txt"}, and all nulls send {}.
     */
    public UpdateNodeRequest(Context context, String nodeId, String name, String parentId, Boolean delete, Boolean restore) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendEncodedPath(nodeId);

        jsObjectRequest = new JSONObject();

        try {
            if (parentId != null) {
                jsObjectRequest.put( POST_PARAM_PARENT_ID, parentId);
            }
            if (name != null){
                jsObjectRequest.put(POST_PARAM_NAME,name);
            }
            if (delete != null){
                // delete and restore are stored as JSON booleans, such as "_delete":true, not as
                // the strings that CreateEmptyNodeRequest uses for is_file.
                jsObjectRequest.put(POST_PARAM_DELETE,delete);
            }
            if (restore != null){
                jsObjectRequest.put(POST_PARAM_RESTORE,restore);
            }
           } catch (JSONException e) {
            // The trace is printed and the body keeps the fields put before the exception.
            e.printStackTrace();
        }
    }

    public String syncExecute() throws Exception {

        HttpHeaders headers = new HttpHeaders();
        // The header is set by name with an explicit utf-8 charset, matching the other node
        // requests that send a body.
        headers.set("Content-type", "application/json; charset=utf-8");

        HttpEntity<String> requestEntity = new HttpEntity<String>(jsObjectRequest.toString(), headers);

        return doRequest(HTTP_METHOD, uriBuilder.toString(),
                requestEntity, String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
