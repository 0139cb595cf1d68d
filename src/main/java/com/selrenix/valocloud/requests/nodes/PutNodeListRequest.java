/*
 * Sends a PUT to nodes with a JSON body of parent_id and name, and maps the reply to a NodeList.
 * The body is built once in the constructor. loadDataFromNetwork wraps it with a utf-8 JSON
 * content type each time it runs.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class PutNodeListRequest extends BaseRequest<NodeList> {

    private static final String END_POINT = "nodes";
    private static final HttpMethods HTTP_METHOD = HttpMethods.put;
    private static final String PARAM_PARENT_ID = "parent_id";
    private static final String PARAM_NODE_NAME = "name";

    /**
     * Holds both keys. If a put fails, the object keeps whatever was added before the trace was
     * printed.
     */
    private JSONObject object;

    public PutNodeListRequest(Context context, String parentId, String nodeName) {
        super(NodeList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        this.object = new JSONObject();
        try {
            this.object.put(PARAM_PARENT_ID, parentId);
            this.object.put(PARAM_NODE_NAME, nodeName);
        }catch (JSONException e){
           e.printStackTrace();
        }
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {

        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-type", "application/json; charset=utf-8");
        HttpEntity<String> requestEntity = new HttpEntity<String>(object.toString(), headers);
        String url = uriBuilder.toString();
        // Unlike the name lookup in GetNodeListRequest, the name travels in the body. The URL
        // therefore has no query and is sent exactly as built.
        return doRequest(HTTP_METHOD,url,requestEntity, NodeList.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
