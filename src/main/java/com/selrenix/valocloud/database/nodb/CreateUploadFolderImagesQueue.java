/*
 * Builds an upload queue by matching each local image to a server TinyNode with the same file name
 * and tagging the image with a status code. An image with no match gets status 1, a match with
 * equal ISO modification time and equal size gets 8, and any other match gets 4. Matches of the
 * second kind are also counted in alreadyUploaded.
 */
package com.selrenix.valocloud.database.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.metadata.TinyNode;
import com.selrenix.valocloud.model.metadata.TinyNodeList;
import com.selrenix.valocloud.utils.DTUtil;

public class CreateUploadFolderImagesQueue extends BaseRequest<CreateUploadFolderImagesQueue.ImageQueueWrapper> {

    private TinyNodeList serverNodesList;
    private ImageList localImagesList;

    public CreateUploadFolderImagesQueue(TinyNodeList serverNodesList, ImageList localImagesList) {
        super(ImageQueueWrapper.class);
        this.serverNodesList = serverNodesList;
        this.localImagesList = localImagesList;
    }

    @Override
    public ImageQueueWrapper loadDataFromNetwork() throws Exception {
        return createQueue();
    }

    private ImageQueueWrapper createQueue() {
        ImageList queue = new ImageList();
        ImageQueueWrapper result = new ImageQueueWrapper();
        result.queue = queue;
        // Statuses are set on the caller's Image objects, and the queue holds those same objects.
        for (Image i : localImagesList) {
            TinyNode node = lookForAppropriateNode(i);
            if (node == null) {
                i.setStatus(1);
                queue.add(i);
            } else {
                String localTime = DTUtil.getISODateString(i.getDeviceModTime());
                String serverTime = node.modifyTime;
                // The local time is formatted by DTUtil.getISODateString and compared as a string,
                // so it must match the server's modifyTime text exactly, not just the same
                // instant.
                if (localTime.equals(serverTime) && i.getSize() == node.size) {
                    result.alreadyUploaded++;
                    // images with status 128 are counted but left out of the queue
                    if (i.getStatus() == 128) {
                        continue;
                    }
                    i.setStatus(8);
                } else {
                    i.setStatus(4);
                }
                queue.add(i);
            }
        }
        return result;
    }

    private TinyNode lookForAppropriateNode(Image image) {
        TinyNode result = null;
        // A linear scan that returns the first node with an equal name; names are compared
        // exactly, case included.
        for (TinyNode node : serverNodesList) {
            if (node.name.equals(image.getFileName())) {
                result = node;
                break;
            }
        }
        return result;
    }

    public static class ImageQueueWrapper {
        public ImageList queue = new ImageList();
        public int alreadyUploaded = 0;
    }
}
