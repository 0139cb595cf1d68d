/*
 * Creates a node under a parent by POSTing its name, parent id, file flag and system type as JSON
 * to nodes, and returns the Node the server sends back. The body is fixed in the constructor and
 * sent by syncExecute. loadDataFromNetwork returns the result of syncExecute directly.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class CreateEmptyNodeRequest extends BaseRequest<Node> {

    private static final String END_POINT = "nodes";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;
    protected final String POST_PARAM_NAME = "name";
    protected final String POST_PARAM_PARENT_ID = "parent_id";
    protected final String POST_PARAM_IS_FILE = "is_file";
    protected final String POST_PARAM_SYSTEM_TYPE = "system_type";
    private JSONObject jsObjectRequest;

    public CreateEmptyNodeRequest(Context context, String parentId, String name, String systemType, boolean isFile) {
        super(Node.class, context);

        uriBuilder.appendEncodedPath(END_POINT);

        jsObjectRequest = new JSONObject();
        try {
            // All four keys are put unconditionally, unlike the PATCH requests, which skip null
            // arguments.
            jsObjectRequest.put(POST_PARAM_NAME, name);
            jsObjectRequest.put(POST_PARAM_PARENT_ID, parentId);
            // is_file is sent as a string, not a JSON boolean; for example, isFile false puts
            // "is_file":"false".
            jsObjectRequest.put(POST_PARAM_IS_FILE, Boolean.toString(isFile));
            jsObjectRequest.put(POST_PARAM_SYSTEM_TYPE, systemType);
        } catch (JSONException e) {
            // A failed put prints its trace, and the request is still built with the keys added
            // before it.
            e.printStackTrace();
        }
    }

    public Node syncExecute() throws Exception {

        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-type", "application/json; charset=utf-8");

        HttpEntity<String> requestEntity = new HttpEntity<String>(jsObjectRequest.toString(), headers);

       return doRequest(HTTP_METHOD, uriBuilder.toString(), requestEntity, Node.class);
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
       return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
