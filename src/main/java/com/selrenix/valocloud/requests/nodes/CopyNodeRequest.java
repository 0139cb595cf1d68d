/*
 * Copies one node under a new parent by POSTing {"parent_id": ...} to nodes/<nodeId>/copy, and
 * maps the reply to a Node. The constructor builds the path and the body, and syncExecute sends
 * them. loadDataFromNetwork only delegates to syncExecute, so both entry points send the same
 * request.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class CopyNodeRequest extends BaseRequest<Node> {

    private static final String END_POINT = "nodes";
    private static final String END_POINT2 = "copy";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;
    protected final String POST_PARAM_PARENT_ID = "parent_id";
    private JSONObject jsObjectRequest;
    private String newParentId;

    public CopyNodeRequest(Context context, String nodeId, String newParentId) {
        super(Node.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendEncodedPath(nodeId);
        // The order of these calls sets the path: nodes, then the id, then copy.
        uriBuilder.appendEncodedPath(END_POINT2);
        this.newParentId = newParentId;

        jsObjectRequest = new JSONObject();
        try {
            jsObjectRequest.put(POST_PARAM_PARENT_ID, newParentId);
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the object keeps whatever was put before
            // the failure.
            e.printStackTrace();
        }
    }

    public Node syncExecute() throws Exception {

        HttpHeaders headers = new HttpHeaders();
        // The header is set by name with an explicit utf-8 charset, so the server is told both
        // that the body is JSON and how it is encoded.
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
