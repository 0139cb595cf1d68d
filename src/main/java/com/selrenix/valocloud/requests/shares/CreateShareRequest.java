/*
 * Creates shares by POSTing to shares a JSON body that lists node IDs, user IDs and a read_only
 * flag, and expects a ShareList in reply. The constructor copies both lists into JSON arrays and
 * builds the body once. syncExecute sends it with a JSON content type, and loadDataFromNetwork
 * delegates there.
 */
package com.selrenix.valocloud.requests.shares;

import android.content.Context;

import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.requests.BaseRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class CreateShareRequest extends BaseRequest<ShareList> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.post;
	private static final String END_POINT = "shares";
	private JSONObject jsObjectRequest;

	public CreateShareRequest(Context context, List<String> nodeIds,
		List<String> userIds, boolean readOnly) {
		super(ShareList.class, context);
		uriBuilder.appendEncodedPath(END_POINT);
		JSONArray nodeIdsArray = new JSONArray();
		// The IDs keep their list order. A null list throws NullPointerException here, while an
		// empty list yields an empty array [].
		for(String id : nodeIds)
		{
			nodeIdsArray.put(id);
		}
		JSONArray userIdsArray = new JSONArray();
		for(String id : userIds)
		{
			userIdsArray.put(id);
		}

		jsObjectRequest = new JSONObject();
		try {
			// For nodes ["a"], users ["u1","u2"] and readOnly true, the body holds node_ids ["a"],
			// user_ids ["u1","u2"] and read_only true.
			jsObjectRequest.put("node_ids", nodeIdsArray);
			jsObjectRequest.put("user_ids", userIdsArray);
			jsObjectRequest.put("read_only", readOnly);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ShareList syncExecute() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-type", "application/json; charset=utf-8");
		HttpEntity<String> httpEntity = new HttpEntity<String>(jsObjectRequest.toString(), headers);
		return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, ShareList.class);
	}

	@Override
	public ShareList loadDataFromNetwork() throws Exception {
		return syncExecute();
	}

	@Override
	protected String createCacheKey() {
		return null;
	}
}
