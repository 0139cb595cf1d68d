/*
 * Produces the list of images to upload from one of two sources, chosen by the constructor used.
 * One source is a stored image list, copied unchanged; the other is device images classified
 * against server nodes by file name. The stored list wins whenever it was supplied; otherwise the
 * device path runs and needs both of its constructor arguments.
 */
package com.selrenix.valocloud.database.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

public class GenerateUploadImagesQueue extends BaseRequest<ImageList> {

	/**
	 * The log tag passed to each MyLog call here.
	 */
	public final String TAG = "GenerateUploadImagesQueue";
	
    private ImageList localDbImageList;
    private NodeList serverNodeList;
    private ImageList deviceImageList;
    
    public GenerateUploadImagesQueue(ImageList localDbImageList) {
        super(ImageList.class);
        this.localDbImageList = localDbImageList;
        MyLog.d(TAG, " +generate LocalDbList");
    }

    public GenerateUploadImagesQueue(NodeList serverNodeList, ImageList deviceImageList) {
        super(ImageList.class);
        this.serverNodeList = serverNodeList;
        this.deviceImageList = deviceImageList;
        MyLog.d(TAG, " +generate ServerList + deviceList");
    }   
    
    @Override
    public ImageList loadDataFromNetwork() throws Exception {
        return generateUploadQueue();
    }

    private ImageList generateUploadQueue() {
        ImageList result;
        if (localDbImageList != null) {
            result = generateQueueFromDb();
        } else {
            result = generateQueueFromDevice();
        }
        return result;
    }
    
    /**
     * Copies the references into a new list, keeping their order and existing statuses; only the
     * list itself is new.
     */
    private ImageList generateQueueFromDb() {
    	MyLog.d(TAG, "generateQueueFromDb()");
    	ImageList queue = new ImageList();
    	for (Image i : localDbImageList) {
    			queue.add(i);
    	}
    	MyLog.d(TAG, "generateQueueFromDb() completed size = " + queue.size());
    	return queue;
    }

    /**
     * Each device image ends up in the queue, with status 1 when no server node has its name and
     * status 2, with that node attached, otherwise. No time or size check is made here.
     */
    private ImageList generateQueueFromDevice() {
    	MyLog.d(TAG, "generateQueueFromDevice()");
    	ImageList queue = new ImageList();
        for (Image image : deviceImageList) {
            Node node = lookForAppropriateNode(image);
            if (node == null) {
                image.setStatus(1);
            } else {
                image.setStatus(2);
                image.setAppropriateNode(node);
            }
            queue.add(image);
        }
        MyLog.d(TAG, "generateQueueFromDevice() completed size = " + queue.size());
        return queue;
    }

    private Node lookForAppropriateNode(Image image) {
        Node result = null;
        // Names are compared exactly, and the first match in the server list is used.
        for (Node n : serverNodeList) {
            if (n.getName().equals(image.getFileName())) {
                result = n;
                break;
            }
        }
        return result;
    }
}
