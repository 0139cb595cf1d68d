/*
 * Lists the shares of one node with a GET to shares?node_id={nodeId} and expects a ShareList in
 * reply. The URL is fixed in the constructor, and loadDataFromNetwork delegates to syncExecute.
 */
package com.selrenix.valocloud.requests.shares;

import android.content.Context;

import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetSharesForNode extends BaseRequest<ShareList> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.get;
	private static final String END_POINT = "shares";
	private static final String PARAM_NODE_ID = "node_id";

	private String nodeId;

	public GetSharesForNode(Context context, String nodeId) {
		super(ShareList.class, context);
		this.nodeId = nodeId;
		uriBuilder.appendEncodedPath(END_POINT);
		// Unlike the path segments, the query value is encoded by the builder, so node "a b"
		// becomes node_id=a%20b.
		uriBuilder.appendQueryParameter(PARAM_NODE_ID, nodeId);
	}

	@Override
	public ShareList loadDataFromNetwork() throws Exception {
		return syncExecute();
	}

	public ShareList syncExecute() throws Exception {
		return doRequest(HTTP_METHOD, uriBuilder.toString(), null, ShareList.class);
	}

	@Override
	protected String createCacheKey() {
		return null;
	}
}
