/*
 * Creates, under a root node, each folder of a slash-separated path that is not already there, and
 * returns the deepest folder reached. loadDataFromNetwork runs createFolderProcess, which walks
 * the path segments in order. For each segment it asks getNode for a single match under the
 * current parent and falls back to createFolderNode. Both helpers build child requests that share
 * this request's rest template. The id of each found or created node becomes the parent of the
 * next segment.
 */
package com.selrenix.valocloud.requests.backup;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;
import com.selrenix.valocloud.requests.nodes.CreateEmptyNodeRequest;
import com.selrenix.valocloud.requests.nodes.GetNodeListRequest;

public class CreateDirsRequest extends  BaseRequest<Node>{
    private String rootNodeId;
    private String path;

    public CreateDirsRequest(Context context, String rootNodeId, String path) {
        super(Node.class, context);
        this.rootNodeId = rootNodeId;
        this.path = path;
    }

    /**
     * A null path gives an empty array, so createFolderProcess returns null. split drops trailing
     * empty strings but keeps the others, so "/a//b/" gives ["", "a", "", "b"].
     */
    private String[] getSubFoldersList(String path){
    	if( path != null ){
            return path.split("/");
    	}
        return new String[]{};
    }
    /**
     * Uses this request's rest template and rethrows any failure.
     */
    private Node createFolderNode(String parentId, String folderPath) throws Exception {
        CreateEmptyNodeRequest createEmptyNodeRequest = new CreateEmptyNodeRequest(context, parentId, folderPath, "", false);
        createEmptyNodeRequest.setRestTemplate(getRestTemplate());
        Node newNode = null;
        try {
            newNode = createEmptyNodeRequest.syncExecute();
        }catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }

        return newNode;
    }

    /**
     * Returns a node only when the listing holds exactly one entry. Zero entries or several entries
     * give null, which makes the caller create the folder. A failed listing is rethrown.
     */
    private Node getNode(String parentId, String folderPath) throws Exception {
        GetNodeListRequest getNodeListRequest = new GetNodeListRequest(context, parentId, folderPath);
        getNodeListRequest.setRestTemplate(getRestTemplate());

        NodeList nodeList = getNodeListRequest.syncExecute();

        if( nodeList != null && nodeList.size() == 1){
            return nodeList.get(0);
        }
        return null;
    }

    private Node createFolderProcess() throws Exception {
        String[] subFolders = getSubFoldersList(path);

        Node lastNode = null;
        if( subFolders.length > 0 ) {
            String parentNodeId = rootNodeId;
            for (String newFolder : subFolders) {
            	// Empty segments from leading or doubled slashes are skipped, so "/a//b" ends in
            	// folder b, under folder a, under the root.
            	if( !newFolder.isEmpty() ){
                    Node existNode = getNode(parentNodeId, newFolder);
                    if( existNode != null ){
                        parentNodeId = existNode.getId();
                        lastNode = existNode;
                    }else{
                        Node node = createFolderNode(parentNodeId, newFolder);
                        if( node != null ){
                            parentNodeId = node.getId();
                            lastNode = node;
                        }else{
		                    // If creation yields null the walk stops here. lastNode stays at the
		                    // deepest folder already reached, or null if none was reached.
		                    break;
                        }
                    }
            	}
            }
        }
        if( lastNode != null ) {
            // The whole input path, not just its last segment, is stored on the returned node,
            // including when the walk stopped early.
            lastNode.setSystemType(path);
        }

        return lastNode;
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
        return createFolderProcess();
    }
}
