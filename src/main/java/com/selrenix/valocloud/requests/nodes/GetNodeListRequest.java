/*
 * Lists the child nodes of a parent with a GET on nodes. The query carries the parent id and
 * either paging and sort values or a name filter, and files or folders can be dropped from the
 * result on the client. Each constructor sets up the query for one mode. syncExecute sends it,
 * fills the name placeholder from nodeName, then filters the list in place according to the flags.
 * loadDataFromNetwork only delegates to syncExecute.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;

import java.net.URLDecoder;
import java.util.Iterator;

public class GetNodeListRequest extends BaseRequest<NodeList> {

    private static final String END_POINT = "nodes";
    private static final String PARAM_PARENT_ID = "parent_id";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_SORT = "sort";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    private static final String PARAM_NODE_NAME = "name";

    /**
     * Only the six-argument constructor sets these flags. If both are true, only onlyFolders takes
     * effect, because the filter is an if/else-if.
     */
    private boolean onlyFolders = false;
    private boolean onlyFiles = false;
    /**
     * Holds the raw name that fills the {name} placeholder. It stays null unless the name
     * constructor gets a non-null name.
     */
    private String nodeName;

    public GetNodeListRequest(Context context, String parentId, int limit, int offset) {
        super(NodeList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendQueryParameter(PARAM_PARENT_ID, parentId);
        uriBuilder.appendQueryParameter(PARAM_LIMIT, Integer.toString(limit));
        uriBuilder.appendQueryParameter(PARAM_OFFSET, Integer.toString(offset));
        // The sort order is fixed: by is_file first, then by name.
        uriBuilder.appendQueryParameter(PARAM_SORT, "is_file,name");
    }

    /**
     * Sends the same query as the four-argument constructor. The flags change only the list that
     * comes back, not the request. For example, a page with limit 20 that holds 5 files returns 15
     * nodes when onlyFolders is true.
     */
    public GetNodeListRequest(Context context, String parentId, int limit, int offset, boolean onlyFolders, boolean onlyFiles) {
        super(NodeList.class, context);


        this.onlyFolders = onlyFolders;
        this.onlyFiles = onlyFiles;

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendQueryParameter(PARAM_PARENT_ID, parentId);
        uriBuilder.appendQueryParameter(PARAM_LIMIT, Integer.toString(limit));
        uriBuilder.appendQueryParameter(PARAM_OFFSET, Integer.toString(offset));
        uriBuilder.appendQueryParameter(PARAM_SORT, "is_file,name");
    }

    /**
     * The name lookup sends parent_id and, when a name is given, name={name}. It sends no limit,
     * offset or sort, so the server's defaults apply.
     */
    public GetNodeListRequest(Context context, String parentId, String nodeName) {
        super(NodeList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendQueryParameter(PARAM_PARENT_ID, parentId);
        if (nodeName != null){
            this.nodeName = nodeName;
            // Only the literal placeholder goes into the URL here; nodeName supplies the real
            // value when syncExecute calls doRequest.
            uriBuilder.appendQueryParameter(PARAM_NODE_NAME, "{" + PARAM_NODE_NAME + "}");
        }
    }

    public NodeList syncExecute() throws Exception {
        // The whole URL is decoded before sending, so query values reach doRequest with their
        // original characters. For example, sort "is_file%2Cname" becomes "is_file,name". The
        // name goes in as a URI variable, so it is encoded as one value and a "&" or "#" in it
        // stays part of the name.
        NodeList response = doRequest(HTTP_METHOD,
                URLDecoder.decode(uriBuilder.toString(), "UTF-8"),
                null, NodeList.class, nodeName);


        if (onlyFolders){
            // delete all nodes that are not folders
            Iterator<Node> iterator = response.iterator();

            while (iterator.hasNext()){
                Node elem = iterator.next();
                // Removal goes through the iterator while walking the list, so the same list
                // object comes back, shortened in place.
                if (elem.isFile()) iterator.remove();
            }
        }else if (onlyFiles){
            // delete all nodes that are not files
            Iterator<Node> iterator = response.iterator();

            while (iterator.hasNext()){
                Node elem = iterator.next();
                if (!elem.isFile()) iterator.remove();
            }
        }

        return response;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
         return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
