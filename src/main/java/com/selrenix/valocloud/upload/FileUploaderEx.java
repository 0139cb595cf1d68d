/*
 * Uploads either a local file or an in-memory byte array to a remote node in blocks of 4 MiB
 * through RequestService, then polls the server until it reports the upload as processed. Every
 * constructor calls startUpload at once, which checks the source and creates a file node under
 * parentNodeId when no node was given. It then opens an upload session sized to the data and sends
 * blocks one at a time, each success callback sending the next. When the queue is empty, a Handler
 * polls the upload status up to three times with growing delays. Results go to the
 * IUploadFileResult listener, which reads fileUploadError, deliveryConfirmed and newNode back from
 * the uploader it is handed.
 */
package com.selrenix.valocloud.upload;

import android.content.Context;
import android.os.Handler;

import com.selrenix.valocloud.model.FileBlock;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.responses.UploadFileBlockStatusResponse;
import com.selrenix.valocloud.model.responses.UploadFileStatus;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FileUploaderEx {

    public static final int ERROR_NODE_ALREADY_EXISTS = 101;
    public static final int ERROR_GET_NODE_FOR_UPDATE = 102;
    public static final int ERROR_FILE_NOT_FOUND = 103;
    public static final int ERROR_FILE_WAS_DELETE = 104;
    public static final int ERROR_FILE_ACCESS = 105;
    public static final int ERROR_NODE_INVALID_NAME = 106;

    /**
     * 4194304 bytes; every block except possibly the last has exactly this length, and block n
     * starts at byte n * BLOCK_SIZE.
     */
    private final int  BLOCK_SIZE = 4 * 1024 * 1024;
    private final int  MAX_CHECK_COUNT = 3;
    /**
     * Milliseconds, since it is passed to Handler.postDelayed; later checks wait a multiple of it.
     */
    private final int  FIRST_CHECK_DELAY = 500;

    private Context ctx;

    private File file;
    private String fileName;
    private byte[] fileData;
    private Node newNode;
    private String uploadId;
    /**
     * Sent with the upload-start request; stays 0 unless the four-argument File constructor or
     * setModifyTimeStr supplies a value.
     */
    private long modifyTime = 0;

    private String parentNodeId;
    private UploadFileStatus uploadFileStatus;

    IUploadFileResult listener;

    /**
     * Length of the last, partial block, or 0 when the size is an exact multiple of BLOCK_SIZE;
     * for a 10485760-byte source it is 2097152.
     */
    private int restBlockSize;
    private int blocksCount;
    private byte[] buffer;
    /**
     * Indices of blocks still to send; the head is the block in flight and is removed only after
     * the server acknowledges it.
     */
    private List<Integer> blocksQueue;

    private int checkAttemptsCount;
    /**
     * Created lazily in finishedUploadBlocks; a Handler built with no arguments posts to the
     * Looper of the thread that creates it.
     */
    private Handler handler;
    /**
     * True only when a status check saw "process_completed"; false when the checks ran out first.
     */
    private boolean deliveryConfirmed;

    private FileUploadError fileUploadError;


    /**
     * Byte array for an existing node: node creation is skipped and the upload session is opened
     * directly.
     */
    public FileUploaderEx(byte[] fileData, Node node, String id, IUploadFileResult listener) {
        ctx = Settings.getContext();

        this.file = null;
        this.fileName = null;
        this.fileData = fileData;
        this.newNode = node;
        this.parentNodeId = null;
        this.uploadId = id;
        this.listener = listener;

        startUpload();
    }


    /**
     * Byte array with no node: a node named fileName is first created under parentNodeId.
     */
    public FileUploaderEx(String fileName, byte[] fileData, String parentNodeId, String id, IUploadFileResult listener) {
        ctx = Settings.getContext();

        this.file = null;
        this.fileName = fileName;
        this.fileData = fileData;
        this.newNode = null;
        this.parentNodeId = parentNodeId;
        this.uploadId = id;
        this.listener = listener;

        startUpload();
    }


    /**
     * File for an existing node; the file's own name is kept only for reporting.
     */
    public FileUploaderEx(File file, Node node, String id, IUploadFileResult listener) {
        ctx = Settings.getContext();

        this.file = file;
        this.fileName = (file != null) ? file.getName() : null;
        this.newNode = node;
        this.parentNodeId = null;
        this.uploadId = id;
        this.listener = listener;

        startUpload();
    }


    /**
     * Same as the next constructor, but modifyTime is set before startUpload so it reaches the
     * upload-start request.
     */
    public FileUploaderEx(File file, String parentNodeId, String id, long modifyTime, IUploadFileResult listener) {
        ctx = Settings.getContext();

        this.file = file;
        this.fileName = (file != null) ? file.getName() : null;
        this.newNode = null;
        this.parentNodeId = parentNodeId;
        this.uploadId = id;
        this.modifyTime = modifyTime;
        this.listener = listener;

        startUpload();
    }


    public FileUploaderEx(File file, String parentNodeId, String id, IUploadFileResult listener) {
        ctx = Settings.getContext();

        this.file = file;
        this.fileName = (file != null) ? file.getName() : null;
        this.newNode = null;
        this.parentNodeId = parentNodeId;
        this.uploadId = id;
        this.listener = listener;

        startUpload();
    }


    public boolean isDeliveryConfirmed() {
        return deliveryConfirmed;
    }


    public FileUploadError getFileUploadError() {
        return fileUploadError;
    }


    public Node getNewNode() {
        return newNode;
    }


    public String getParentNodeId() {
        return parentNodeId;
    }


    /**
     * Takes effect only for a createUpload call that runs after it, for example one started from a
     * later node-creation callback or from uploadNewVersion.
     */
    public void setModifyTimeStr(long modifyTime) {
        this.modifyTime = modifyTime;
    }


    /**
     * The file constructors already copy file.getName() into fileName, so the later fallbacks
     * matter only after setFileName(null) or for the byte-array constructor that takes a node.
     */
    public String getFileName() {
        if (fileName != null) return fileName;
        else if (file != null) return file.getName();
        else if (newNode != null) return newNode.getName();
        else return fileName;
    }


    public String getUploadId() {
        return uploadId;
    }


    public void setNewNode(Node newNode) {
        this.newNode = newNode;
    }


    public void setFileName(String name) {
        this.fileName = name;
    }


    /**
     * Looks up nodes named fileName under parentNodeId and accepts only exactly one match; zero or
     * several matches, like a failed request, report ERROR_GET_NODE_FOR_UPDATE.
     */
    public void uploadNewVersion() {
        RequestService requestService = RequestService.getInstance();
        requestService.getNodeList(ctx, parentNodeId, fileName, new RequestService.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList nodeList) {
                if (nodeList != null && nodeList.size() == 1) {
                    handleUploadNewVersion(nodeList);
                }
                else if (listener != null) {
                    fileUploadError = new FileUploadError(ERROR_GET_NODE_FOR_UPDATE);
                    listener.onError(FileUploaderEx.this);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (listener != null) {
                    fileUploadError = new FileUploadError(ERROR_GET_NODE_FOR_UPDATE);
                    listener.onError(FileUploaderEx.this);
                }
            }
        });
    }


    /**
     * The found node becomes the target, so node creation is skipped and a fresh upload session is
     * opened on it.
     */
    private void handleUploadNewVersion(NodeList nodeList) {
        newNode = nodeList.get(0);
        createUpload();
    }


    /**
     * A non-null file takes precedence over fileData; when the chosen source is missing,
     * ERROR_FILE_NOT_FOUND is reported and no request is made.
     */
    public void startUpload() {
        if (file != null) {
            if (!file.exists()) {
                fileUploadError = new FileUploadError(ERROR_FILE_NOT_FOUND, "File doesn't exist");
                processFinishedError();
                return;
            }
        }
        else if (fileData == null) {
            fileUploadError = new FileUploadError(ERROR_FILE_NOT_FOUND, "File doesn't exist");
            processFinishedError();
            return;
        }

        // if not exists fileNode, create One
        if (newNode == null) {
            createNewNode();
        }
        // else start upload
        else {
            createUpload();
        }
    }

    // Create new FileNode
    //********************
    private void createNewNode() {
        RequestService requestService = RequestService.getInstance();
        requestService.performCreateFileNode(ctx, parentNodeId, fileName, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node node) {
                handleCreateNewNodeRequest(node);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleCreateNewNodeRequestError(spiceException);
            }
        });
    }

    /**
     * onNodeCreated fires only on this path, before the upload session is opened, so the listener
     * can read getNewNode while blocks are still pending.
     */
    private void handleCreateNewNodeRequest(Node node) {
        newNode = node;
        if (listener != null) listener.onNodeCreated(this);
        createUpload();
    }

    private void handleCreateNewNodeRequestError(SpiceException spiceException) {
        handleNetworkError(spiceException);
    }

    // Create new Upload
    //***********************
    private void createUpload() {
        // The byte-array length or file length sent here must match what prepareUploadBlocks later
        // splits, because both read the same source.
        long size = (file == null) ? fileData.length : file.length();
        RequestService requestService = RequestService.getInstance();
        requestService.startUploadFile(ctx, newNode.getId(), size, modifyTime, new RequestService.BaseListener<UploadFileStatus>() {
            @Override
            public void onRequestSuccess(UploadFileStatus uploadFileStatus) {
                handleCreateUploadRequest(uploadFileStatus);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleCreateUploadRequestError(spiceException);
            }
        });
    }

    private void handleCreateUploadRequest(UploadFileStatus uploadFileStatus) {
        // Its id is stamped on every block and used by the status checks, so it must be stored
        // before any block is built.
        this.uploadFileStatus = uploadFileStatus;

        prepareUploadBlocks();
        // blocksQueue stays null only when prepareUploadBlocks found neither a file nor a byte
        // array.
        if (blocksQueue != null) uploadNextBlock();
        else if (listener != null) listener.onError(this);
    }

    private void handleCreateUploadRequestError(SpiceException spiceException) {
        handleNetworkError(spiceException);
    }

    // Start Upload Blocks
    //********************
    private void prepareUploadBlocks() {
        long fileSize = 0;
        if (file != null) {
            restBlockSize = (int)(file.length() % BLOCK_SIZE);
            fileSize = file.length();
        } else if (fileData != null) {
            restBlockSize = fileData.length % BLOCK_SIZE;
            fileSize = fileData.length;
        } else {
            return;
        }

        // Worked example: 10485760 bytes gives 10485760 / 4194304 = 2 full blocks plus one partial
        // block, so blocksCount is 3 and the queue holds 0, 1, 2; an empty source gives 0 blocks
        // and goes straight to the status checks.
        blocksCount = (int)(fileSize / BLOCK_SIZE) + ((restBlockSize == 0) ? 0 : 1);

        blocksQueue = new ArrayList<>();
        for (int i = 0; i < blocksCount; i++) {
            blocksQueue.add(i);
        }
    }

    private void uploadNextBlock() {
        // Blocks are sent strictly in order and one at a time: the next is read only after the
        // previous one's success callback has removed it from the queue.
        if (blocksQueue.size() > 0) {
            int blockIndex = blocksQueue.get(0);
            FileBlock block = null;
            if (file != null) {
                block = getBlockByNumberFromFile(blockIndex);
            } else if (fileData != null){
                block = getBlockByNumberFromByteArray(blockIndex);
            }

            if (block != null) {
                block.setUploadId(uploadFileStatus.getId());
            }

            if (block != null) {
                startUploadBlock(block);
            } else {
                // A null block ends the upload; for files the reader has already set
                // fileUploadError to the deleted or access error.
                processFinishedError();
            }
        } else {
            finishedUploadBlocks();
        }
    }

    private void startUploadBlock(FileBlock fileBlock) {
        RequestService requestService = RequestService.getInstance();
        requestService.uploadFileBlock(ctx, fileBlock, new RequestService.BaseListener<UploadFileBlockStatusResponse>() {
            @Override
            public void onRequestSuccess(UploadFileBlockStatusResponse uploadFileBlockStatusResponse) {
                handleStartUploadBlock(uploadFileBlockStatusResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleStartUploadBlockError(spiceException);
            }
        });
    }

    private void handleStartUploadBlock(UploadFileBlockStatusResponse uploadFileBlockStatusResponse) {
        // remove uploaded block from queue
        blocksQueue.remove(0);

        uploadNextBlock();
    }

    private void handleStartUploadBlockError(SpiceException spiceException) {
        handleNetworkError(spiceException);
    }

    // Finished Upload Blocks and Check result
    //****************************************
    private void finishedUploadBlocks() {
        // Resets the counter so the first of the status checks is counted as attempt 1.
        checkAttemptsCount = 0;
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(checkDelayedObject, FIRST_CHECK_DELAY);
    }


    /**
     * One Runnable instance is reused for every delayed status check.
     */
    private Runnable checkDelayedObject = new Runnable(){
        @Override
        public void run() {
            checkIfUploadCompleted();
        }
    };

    private void checkIfUploadCompleted() {
        // Counted before the request is sent, so the retry delay uses the number of checks already
        // made.
        checkAttemptsCount++;

        RequestService requestService = RequestService.getInstance();
        requestService.getUploadFileStatus(ctx, uploadFileStatus.getId(), new RequestService.BaseListener<UploadFileStatus>() {
            @Override
            public void onRequestSuccess(UploadFileStatus uploadFileStatus) {
                handleCheckIfUploadCompleted(uploadFileStatus);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleCheckIfUploadCompletedError(spiceException);
            }
        });
    }

    private void handleCheckIfUploadCompleted(UploadFileStatus uploadFileStatus) {
        if ("process_completed".equals(uploadFileStatus.getState())) {
            processFinished(true);
        } else {
            // retry with a growing delay until MAX_CHECK_COUNT attempts are used up
            if (checkAttemptsCount < MAX_CHECK_COUNT) {
                // Trace: check 1 runs 500 ms after the last block; if it is not complete, count 1
                // schedules check 2 after 500 ms, then count 2 schedules check 3 after 1000 ms; if
                // check 3 is still not complete, count 3 ends the upload as unconfirmed.
                handler.postDelayed(checkDelayedObject, FIRST_CHECK_DELAY * checkAttemptsCount);
            } else {
                // Still reported through onSuccess, with deliveryConfirmed false, so callers
                // distinguish the two outcomes with isDeliveryConfirmed.
                processFinished(false);
            }
        }
    }

    private void handleCheckIfUploadCompletedError(SpiceException spiceException) {
        handleNetworkError(spiceException);
    }

    //--------------------------------------------------------------------------------

    private void handleNetworkError(SpiceException spiceException) {
        // The error code stays 0 unless a 422 response body matches one of the known markers
        // below.
        fileUploadError = new FileUploadError(spiceException);

        if (spiceException.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException httpException = (HttpClientErrorException)spiceException.getCause();
            if (httpException.getStatusCode().value() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
                String responseStr = httpException.getResponseBodyAsString();
                if (responseStr != null && responseStr.contains("taken")) {
                    fileUploadError.setError(ERROR_NODE_ALREADY_EXISTS);
                }
                // Checked after "taken", so a body containing both markers ends with
                // ERROR_NODE_INVALID_NAME.
                if (responseStr != null && responseStr.contains("name.invalid")) {
                    fileUploadError.setError(ERROR_NODE_INVALID_NAME);
                }
            }
        }

        processFinishedError();
    }

    /**
     * Used for both confirmed and unconfirmed completion; the flag is set before onSuccess so the
     * listener sees it.
     */
    private void processFinished(boolean deliveryConfirmed) {
        this.deliveryConfirmed = deliveryConfirmed;
        if (listener != null) listener.onSuccess(this);
    }

    private void processFinishedError() {
        if (listener != null) listener.onError(this);
    }

    //--------------------------------------------------------------------------------

    private FileBlock getBlockByNumberFromByteArray(int number) {
        // Offsets use int arithmetic; for block 2 of a 10485760-byte array the copy covers bytes
        // 8388608 up to 10485760, the 2097152-byte rest block.
        if (number > blocksCount) return null;

        int blockSize = BLOCK_SIZE;
        // Only the last block can be shorter, and only when restBlockSize is non-zero.
        if (number + 1 == blocksCount && restBlockSize > 0) blockSize = restBlockSize;

        buffer = Arrays.copyOfRange(this.fileData, number * BLOCK_SIZE, number * BLOCK_SIZE + blockSize);
        FileBlock block = new FileBlock(number, null, number * BLOCK_SIZE, buffer);

        return block;
    }


    private FileBlock getBlockByNumberFromFile(int number) {
        if (number > blocksCount) return null;

        int blockSize = BLOCK_SIZE;
        if (number + 1 == blocksCount && restBlockSize > 0) blockSize = restBlockSize;

        // A fresh buffer is allocated for each block, so earlier FileBlock objects keep their own
        // bytes.
        buffer = new byte[blockSize];
        try {
            // The file is reopened for each block and closed in the finally block, so no handle is
            // held between network requests.
            RandomAccessFile f = new RandomAccessFile(file.getAbsolutePath(), "r");
            int bytesRead;
            try {
                // The long cast keeps the seek offset from overflowing an int for files of 2 GiB
                // or more.
                f.seek((long) number * BLOCK_SIZE);
                bytesRead = f.read(buffer);
            } finally {
                f.close();
            }

            // A read that returns -1 at end of file yields null without setting fileUploadError.
            if (bytesRead > 0) {
                FileBlock block = new FileBlock(number, null, (long) number * BLOCK_SIZE, buffer);
                return block;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileUploadError = new FileUploadError(ERROR_FILE_WAS_DELETE, "File was delete!");
        } catch (IOException e) {
            e.printStackTrace();
            fileUploadError = new FileUploadError(ERROR_FILE_ACCESS, "File IOException!");
        }

        return null;
    }

    // Interface for call back results
    //--------------------------------
    public interface IUploadFileResult {
        void onNodeCreated(FileUploaderEx uploader);
        void onSuccess(FileUploaderEx uploader);
        void onError(FileUploaderEx uploader);
    }

    /**
     * Carries either one of the ERROR_ constants with an optional message, or the network
     * exception that stopped the upload.
     */
    public static class FileUploadError {

        private int error;
        private String errorMsg;
        private SpiceException spiceException;


        /**
         * The message is empty here, while the exception constructor leaves it null.
         */
        public FileUploadError(int errorCode) {
            this.error = errorCode;
            this.errorMsg = "";
            this.spiceException = null;
        }


        public FileUploadError(int errorCode, String errorMsg) {
            this.error = errorCode;
            this.errorMsg = errorMsg;
            this.spiceException = null;
        }


        /**
         * Code 0 means a plain network failure; handleNetworkError may replace it through
         * setError.
         */
        public FileUploadError(SpiceException spiceException) {
            this.error = 0;
            this.errorMsg = null;
            this.spiceException = spiceException;
        }


        public int getError() {
            return error;
        }


        public void setError(int error) {
            this.error = error;
        }


        public String getErrorMsg() {
            return errorMsg;
        }


        public SpiceException getSpiceException() {
            return spiceException;
        }
    }
}
