/*
 * Uploads one piece of data (a file, a byte array or an input stream) to the server as a file
 * node, in fixed-size blocks, and reports the outcome to an IFileUploader listener. A run starts
 * either with startUpload, which creates a new node under parentNodeId, or with uploadNewVersion
 * or uploadNewDifferentVersion, which look up the existing node by parent and name. Both paths
 * store the node and call createUpload. Each step is an asynchronous RequestService call whose
 * callback starts the next step, so the fields (node, upload status, block queue, retry and poll
 * counters) carry state between callbacks. Blocks are sent one after another, then the upload
 * status is polled a few times on a Handler before onSuccess; failures set errorCode and end in
 * onError.
 */
package com.selrenix.valocloud.backupnew.utils;

import android.content.Context;
import android.os.Handler;

import com.selrenix.valocloud.backupnew.controllers.HandleErrorsController;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.model.FileBlock;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.model.responses.UploadFileBlockStatusResponse;
import com.selrenix.valocloud.model.responses.UploadFileStatus;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.DTUtil;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FileUploader {
    public static final String TAG = "FileUploader";
    /**
     * Public status codes written to errorCode and read through getErrorCode; UPLOADED_OK equals
     * the field's initial value.
     */
    public final static int UPLOADED_OK = 0;
    public final static int ERROR_SPICE_EXCEPTION = 100;
    public final static int ERROR_FILE_NOT_EXIST = 101;
    public final static int ERROR_FILE_OR_DATA_IS_NULL = 102;
    public final static int ERROR_CREATED_NODE_IS_NULL = 103;
    public final static int ERROR_CREATED_UPLOAD_IS_NULL = 104;
    public final static int ERROR_NO_BLOCKS_FOR_UPLOAD = 105;
    public final static int ERROR_FILE_WAS_DELETE = 106;
    public final static int ERROR_FILE_ACCESS = 107;
    public final static int ERROR_NODE_ALREADY_EXISTS = 108;
    public final static int ERROR_GET_NODE_FOR_UPDATE_VERSION = 109;
    public final static int ERROR_WHILE_UPLOAD_BLOCK = 110;
    public final static int ERROR_NODE_INVALID_NAME = 111;
    public final static int ERROR_WHILE_COMPARE_VERSIONS = 112;
    public final static int ERROR_OUT_OF_DISK_QUOTA = 113;
    public final static int ERROR_FILE_SIZE_LIMIT = 114;

    /**
     * 4 MiB, i.e. 4,194,304 bytes per block; every block but possibly the last has exactly this
     * length, and a block's offset is its number times this size.
     */
    private final int BLOCK_SIZE = 1024*1024*4;//4Mb
    /**
     * Upper bound on status polls after the last block; with the delays below, polls run at about
     * 250, 500 and 1000 ms after the blocks finish, plus request time.
     */
    private final int MAX_CHECK_COUNT = 3;
    /**
     * Delay in milliseconds before the first poll, and the step by which later poll delays grow.
     */
    private final int FIRST_CHECK_DELAY = 250;
    /**
     * Last error recorded; stays 0 (UPLOADED_OK) until a failure path sets one of the codes above.
     */
    private int errorCode = 0;
    private File file;
    /**
     * Exactly one of file, fileBytes and mInputStream is the data source, chosen by the
     * constructor; the length and block methods check them in that order.
     */
    private byte[] fileBytes;
    private InputStream mInputStream;
    private String parentNodeId;
    private SpiceException exception = null;

    private Context context;
    private IFileUploader listener;
    /**
     * Number of status polls made in the current cycle, reset by finishedUploadBlocks.
     */
    private int checkAttemptsCount;
    private Node node;
    private String fileName;
    private UploadFileStatus uploadFileStatus;
    /**
     * Length of the last block when the data length is not a multiple of BLOCK_SIZE, otherwise 0.
     */
    private int restBlockSize;
    private int blocksCount;
    /**
     * Block numbers still to send, in ascending order; uploadNextBlock takes from the head, which
     * keeps the input stream read in order.
     */
    private ArrayList<Integer> blocksQueue;
    private Handler handler;
    private long crc32;
    private String fileUploadId;
    /**
     * Creation time in seconds sent for file sources; 0 means the file's own modification time is
     * used.
     */
    private long lastModTime = 0;
    /**
     * Set by processFinished: true only when the server reported the upload as completed.
     */
    private boolean uploadConfirmed = false;
    /**
     * Resends of the current block after CRC32 failures; reset when an upload session is created
     * and after each accepted block.
     */
    private int blockRetryCnt = 0;


    public void setLastModTime(long time){
        lastModTime = time;
    }


    public int getErrorCode(){
        return errorCode;
    }
    public File getFile() {
        return file;
    }


    public Node getNode() {
        return node;
    }

    /**
     * Clearing node drops the node resolved for the old name, so processFinishedWithError has
     * nothing to destroy and the next start path resolves or creates a node under the new name.
     */
    public void rename(String name){
        fileName = name;
        node = null;
    }
    public String getFileName() {
        return fileName;
    }
    public String getParentNodeId() {
        return parentNodeId;
    }

    public SpiceException getException(){
        return exception;
    }
    public String getFileUploadId(){
        return fileUploadId;
    }

    /**
     * Chains to the no-arg constructor for the context; fileName comes from the file and stays
     * null when file is null.
     */
    public FileUploader(File file, String parentNodeId, String fileUploadId, IFileUploader listener){
        this();
        this.file = file;
        this.fileBytes = null;
        this.mInputStream = null;
        this.parentNodeId = parentNodeId;
        this.fileUploadId = fileUploadId;
        this.listener = listener;
        if(file != null) {
            fileName = file.getName();
        }
    }

    public FileUploader(byte[] bytes, String fileName, String parentNodeId, String fileUploadId, IFileUploader listener){
        this();
        this.file = null;
        this.fileBytes = bytes;
        this.mInputStream = null;
        this.parentNodeId = parentNodeId;
        this.fileUploadId = fileUploadId;
        this.listener = listener;
        this.fileName = fileName;
    }

    public FileUploader(InputStream input, String fileName, String parentNodeId, String fileUploadId, IFileUploader listener){
        this();
        this.file = null;
        this.fileBytes = null;
        this.mInputStream = input;
        this.parentNodeId = parentNodeId;
        this.fileUploadId = fileUploadId;
        this.listener = listener;
        this.fileName = fileName;

    }

    /**
     * Only sets the context from Settings; source, parent and listener stay null, so startUpload
     * on such an instance ends with ERROR_FILE_OR_DATA_IS_NULL.
     */
    public FileUploader(){
        context = Settings.getContext();
    }

    /**
     * Entry point for a brand-new node: checks that a source exists, then creates the node; a
     * failed check ends the run at once with no network call.
     */
    public void startUpload(){
        MyLog.d(TAG, "startUpload() " +fileName);
        if (file != null) {
            if (!file.exists()) {
                handleUploadError(ERROR_FILE_NOT_EXIST);
                processFinishedWithError();
                return;
            }
        } else {
            if(fileBytes == null && mInputStream == null) {
                handleUploadError(ERROR_FILE_OR_DATA_IS_NULL);
                processFinishedWithError();
                return;
            }
        }
        createNewNode();
    }

    /**
     * Re-uploads only when the local copy differs: it fetches nodes named fileName under
     * parentNodeId and passes the list to handleUploadNewDifferentVersion.
     */
    public void uploadNewDifferentVersion(){
        MyLog.d(TAG, "uploadNewDifferentVersion() " +fileName);
        RequestService.getInstance().getNodeList(context, parentNodeId, fileName, new RequestService.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList data) {
                handleUploadNewDifferentVersion(data);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleError(ERROR_GET_NODE_FOR_UPDATE_VERSION,spiceException);
                processFinishedWithError();
            }
        });
    }

    /**
     * Exactly one matching node is required. Its current version's modification time is compared
     * with the file's lastModified in seconds, e.g. 5500 ms becomes 5; equal times end the run as
     * confirmed success with no upload, different times upload a new version to that node.
     * Byte-array and stream sources, a missing local file or a node without a version end with
     * ERROR_WHILE_COMPARE_VERSIONS.
     */
    private void handleUploadNewDifferentVersion(NodeList nodes) {
        if(nodes != null && nodes.size() == 1){
            Node node = nodes.get(0);
            NodeVersion version = node.getCurrentVersion();
            if(version != null){
                long serverTime = DTUtil.getTimestamp(version.getModifiedAt());
                if(file != null && file.exists()){
                    long localTime = file.lastModified()/1000;
                    if(serverTime != localTime){
                        handleReloadNode(node);

                    } else {
                        processFinished(true);
                    }
                    return;
                }
            }
            handleUploadError(ERROR_WHILE_COMPARE_VERSIONS);
            processFinishedWithError();
        } else {
            handleUploadError(ERROR_GET_NODE_FOR_UPDATE_VERSION);
            processFinishedWithError();
        }
    }

    /**
     * Uploads a new version unconditionally to the single node named fileName under parentNodeId.
     */
    public void uploadNewVersion(){
        MyLog.d(TAG, "uploadNewVersion() " +fileName);
        RequestService.getInstance().getNodeList(context, parentNodeId, fileName, new RequestService.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList data) {
                handleUploadNewVersion(data);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleError(ERROR_GET_NODE_FOR_UPDATE_VERSION,spiceException);
                processFinishedWithError();
            }
        });
    }

    /**
     * A null list, no match or several matches end the run with ERROR_GET_NODE_FOR_UPDATE_VERSION.
     */
    private void handleUploadNewVersion(NodeList nodes) {
        if(nodes != null && nodes.size() == 1){
            handleReloadNode(nodes.get(0));
        } else {
            handleUploadError(ERROR_GET_NODE_FOR_UPDATE_VERSION);
            processFinishedWithError();
        }
    }

    /**
     * Asks the server to create the file node; on success handleCreateNewNode decides between
     * uploading and finishing early.
     */
    private void createNewNode() {
        MyLog.d(TAG, "createNewNode() " +fileName);
        RequestService.getInstance().performCreateFileNode(context, parentNodeId, fileName, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node data) {
                handleCreateNewNode(data);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // An HTTP 422 is inspected by its response body: text containing "taken" maps to
                // ERROR_NODE_ALREADY_EXISTS and "name.invalid" to ERROR_NODE_INVALID_NAME; any
                // other failure goes through the generic network handling below.
                if(spiceException.getCause() instanceof HttpClientErrorException) {
                    HttpClientErrorException ex = (HttpClientErrorException) spiceException.getCause();
                    if (ex.getStatusCode().value() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
                        String body = ex.getResponseBodyAsString();
                        if(body != null && body.contains("taken")){
                            handleUploadError(ERROR_NODE_ALREADY_EXISTS);
                            processFinishedWithError();
                            return;
                        } else {
                            if(body != null && body.contains("name.invalid")){
                                handleUploadError(ERROR_NODE_INVALID_NAME);
                                processFinishedWithError();
                                return;
                            }
                        }
                    }
                }
                handleSpiceException(spiceException);
                processFinishedWithError();
            }
        });
    }

    /**
     * Stores the existing node so the upload targets it; a later failure destroys it in
     * processFinishedWithError only if it has no current version.
     */
    private void handleReloadNode(Node node){
        if(node != null){
            this.node =  node;
            createUpload();
        } else {
            handleUploadError(ERROR_GET_NODE_FOR_UPDATE_VERSION);
            processFinishedWithError();
        }
    }

    /**
     * A node that already has a current version counts as uploaded and is reported as confirmed
     * success without sending data; onNodeCreated fires only for a node without a version, before
     * any block is sent.
     */
    private void handleCreateNewNode(Node node) {
        if (node != null) {
            if(node.getCurrentVersion() == null) {
                this.node = node;
                if (listener != null) {
                    listener.onNodeCreated(this);
                }
                createUpload();
            } else {
                //node Already exist && uploaded
                processFinished(true);
            }
        } else {
            handleUploadError(ERROR_CREATED_NODE_IS_NULL);
            processFinishedWithError();
        }
    }

    /**
     * Opens an upload session for node with the total length and a creation time in seconds; byte
     * and stream sources use the current time. node must already be set by one of the start paths.
     */
    private void createUpload(){
        MyLog.d(TAG, "createUpload() " +fileName);
        long dataLength = 0;
        long created = 0;
        if (file != null) {
            dataLength = file.length();
            created = lastModTime != 0? lastModTime : file.lastModified()/1000;
        } else {
            if(fileBytes != null) {
                dataLength = fileBytes.length;
                created = System.currentTimeMillis()/1000;
            } else {
                if(mInputStream != null){
                    try {
                        // If available() throws, the length stays 0 and the session is opened for
                        // empty data.
                        dataLength = mInputStream.available();
                        created = System.currentTimeMillis()/1000;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A failure here goes through handleSpiceException, which ends the run with onError.
        RequestService.getInstance().startUploadFile(context, node.getId(), dataLength, created, new RequestService.BaseListener<UploadFileStatus>() {
            @Override
            public void onRequestSuccess(UploadFileStatus data) {
                handleCreateUpload(data);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleSpiceException(spiceException);
            }
        });
    }

    /**
     * Recomputes the source length on each call, checking sources in the same order as
     * createUpload; for a stream it is what available() reports now, and an IOException or no
     * source gives 0.
     */
    private long getDataLen(){
        if(file != null) {
            return file.length();
        } else {
            if(fileBytes != null){
                return fileBytes.length;
            } else {
                if(mInputStream != null){
                    try {
                        return mInputStream.available();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }

            }
        }
        return 0;
    }

    /**
     * Empty data skips the block phase and goes straight to status polling, so a zero-length
     * upload still waits for the server to report completion.
     */
    private void handleCreateUpload(UploadFileStatus status) {
        MyLog.d(TAG, " handleCreateUpload()" +fileName);
        blockRetryCnt = 0;
        if(status != null) {
            this.uploadFileStatus = status;
            if(getDataLen() == 0){
                finishedUploadBlocks();
            } else {
                prepareBlocksQueue();
                if (blocksQueue != null && blocksQueue.size() > 0) {
                    uploadNextBlock();
                } else {
                    handleUploadError(ERROR_NO_BLOCKS_FOR_UPLOAD);
                    processFinishedWithError();
                }
            }
        } else {
            handleUploadError(ERROR_CREATED_UPLOAD_IS_NULL);
            processFinishedWithError();
        }
    }

    /**
     * Splits the length into block numbers 0 to blocksCount-1. For 10 MiB (10,485,760 bytes):
     * count = 2 and restBlockSize = 2,097,152, so blocksCount = 3 and the last block is 2 MiB; for
     * exactly 8 MiB the rest is 0 and blocksCount is 2.
     */
    private void prepareBlocksQueue(){
        MyLog.d(TAG, "prepareBlocksQueue()" +fileName);
        long fileSize = getDataLen();

        if(file != null && file.exists()) {
            restBlockSize = (int) (file.length() % BLOCK_SIZE);
            int count = (int) (fileSize / BLOCK_SIZE);
            blocksCount = count + (restBlockSize == 0 ? 0 : 1);
            blocksQueue = new ArrayList<>();
            for (int i = 0; i < blocksCount; i++) {
                blocksQueue.add(i);
            }
        } else if(fileBytes != null){
            restBlockSize = (int) (fileSize % BLOCK_SIZE);
            int count = (int) (fileSize / BLOCK_SIZE);
            blocksCount = count + (restBlockSize == 0 ? 0 : 1);
            blocksQueue = new ArrayList<>();
            for (int i = 0; i < blocksCount; i++) {
                blocksQueue.add(i);
            }
        } else if(mInputStream != null){
            restBlockSize = (int) (fileSize % BLOCK_SIZE);
            int count = (int) (fileSize / BLOCK_SIZE);
            blocksCount = count + (restBlockSize == 0 ? 0 : 1);
            blocksQueue = new ArrayList<>();
            for (int i = 0; i < blocksCount; i++) {
                blocksQueue.add(i);
            }
        } else {
            // Without a source only the code is set; if the queue is null or empty,
            // handleCreateUpload then overwrites it with ERROR_NO_BLOCKS_FOR_UPLOAD.
            handleUploadError(ERROR_FILE_NOT_EXIST);
        }

    }

    /**
     * Sends blocks strictly one at a time: this runs again only from the success callback of the
     * previous block, and once the queue is empty it moves on to status polling.
     */
    private void uploadNextBlock(){
        MyLog.d(TAG, "uploadNextBlock()" +fileName);
        if (blocksQueue.size() > 0) {
            int blkNum = blocksQueue.remove(0);
            FileBlock block = null;
            if(file != null) {
                block = getBlockByNumber(blkNum);
            } else {
                if(fileBytes != null) {
                    block = getBlockByNumberFromBytes(blkNum);
                } else {
                    if(mInputStream != null) {
                        block = getBlockNextBlockFromInputStream(blkNum);
                    }
                }
            }
            // Tags the block with the id of the session opened in createUpload.
            if(block != null){
                block.setUploadId(uploadFileStatus.getId());
            }

            if (block != null) {
                startUploadBlock(block);
            } else {
                // A null block means the reader has already set errorCode, or no source matched;
                // the run ends with onError.
                processFinishedWithError();
            }
        } else {
            finishedUploadBlocks();
        }

    }

    /**
     * The block most recently sent, kept so a CRC32 failure can resend the same bytes without
     * reading the source again.
     */
    private FileBlock blockPointer;

    private void startUploadBlock(final FileBlock block){
        blockPointer = block;
        MyLog.d(TAG, "startUploadBlock() " + fileName+ " block offset = " +block.getOffset());
        RequestService.getInstance().uploadFileBlockCRC32Check(context, block, new RequestService.BaseListener<UploadFileBlockStatusResponse>() {
            @Override
            public void onRequestSuccess(UploadFileBlockStatusResponse data) {
                handleStartUploadBlock();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                handleSpiceException(spiceException);
            }
        });


    }


    /**
     * Each accepted block clears the CRC32 retry counter, so the limit in handleSpiceException
     * applies per block.
     */
    private void handleStartUploadBlock(){
        blockRetryCnt =0;
        uploadNextBlock();
    }

    /**
     * Replaced by a fresh array for every block read; each FileBlock receives that block's array.
     */
    private byte[] buffer;
    /**
     * Reads the next bytes straight from the stream, so the data matches the block number only
     * while blocks are requested in order 0, 1, 2; the offset comes from the number, e.g. block 2
     * starts at 8,388,608.
     */
    private FileBlock getBlockNextBlockFromInputStream(int blockNumber){
        if (blockNumber > blocksCount) {
            return null;
        }
        //if last block
        int readingLength = BLOCK_SIZE;
        // Only the final block is shortened, and only when the length is not a multiple of
        // BLOCK_SIZE.
        if( blockNumber + 1 == blocksCount && restBlockSize > 0){
            readingLength = restBlockSize;
        }
        buffer = new byte[readingLength];
        try {
            mInputStream.available();
            int readed = 0;
            while (readed < readingLength) {
                // read may return fewer bytes than asked, so the loop continues from the current
                // position until the block is full or the stream ends (n < 0).
                int n = mInputStream.read(buffer, readed, readingLength - readed);
                if (n < 0) {
                    break;
                }
                readed += n;
            }
            // A block is built only when the reads together return exactly readingLength bytes.
            // Otherwise the error code is set and null is returned, and uploadNextBlock ends the
            // run with that error.
            if(readingLength == readed) {
                return new FileBlock(blockNumber, null, (long) BLOCK_SIZE * blockNumber, buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        handleUploadError(ERROR_FILE_ACCESS);
        return null;

    }

    /**
     * Slices the block out of the in-memory array; e.g. block 1 of a 6 MiB array copies bytes
     * 4,194,304 up to 6,291,456, exclusive.
     */
    private FileBlock getBlockByNumberFromBytes(int blockNumber) {
        FileBlock block = null;
        if (blockNumber > blocksCount) {
            return null;
        }
        int readingLength = BLOCK_SIZE;
        //if last block reading less
        if( blockNumber + 1 == blocksCount && restBlockSize > 0){
            readingLength = restBlockSize;
        }
        buffer = Arrays.copyOfRange(fileBytes, blockNumber * BLOCK_SIZE, blockNumber * BLOCK_SIZE + readingLength);
        block = new FileBlock(blockNumber, null, BLOCK_SIZE * blockNumber, buffer);
        return block;
    }

    /**
     * Reads the block from disk with a new RandomAccessFile per call, seeking to blockNumber *
     * BLOCK_SIZE; the finally block closes the file whether or not the read succeeds.
     */
    private FileBlock getBlockByNumber(int blockNumber) {
        MyLog.d(TAG, "getBlockByNumber() number = " + blockNumber + " " +fileName);

        FileBlock block = null;
        if (blockNumber > blocksCount) {
            return null;
        }
        int readingLength = BLOCK_SIZE;
        //if last block reading less
       if( blockNumber + 1 == blocksCount && restBlockSize > 0){
           readingLength = restBlockSize;
        }

        try {
            RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r");
            int realReaded;
            try {
                raf.seek((long) blockNumber * BLOCK_SIZE);
                buffer = new byte[readingLength];
                realReaded = raf.read(buffer);
            } finally {
                raf.close();
            }
            // Any positive read count builds the block; a count of 0 or end of file (-1) sets
            // ERROR_FILE_ACCESS and returns null.
            if (realReaded > 0) {
                block = new FileBlock(blockNumber, null, (long) BLOCK_SIZE * blockNumber, buffer);
            } else {
                handleUploadError(ERROR_FILE_ACCESS);
            }

        } catch (FileNotFoundException e) {
            // The file vanishing between queue preparation and reading is reported as
            // ERROR_FILE_WAS_DELETE instead of an access error.
            handleUploadError(ERROR_FILE_WAS_DELETE);
        } catch (IOException e) {
            handleUploadError(ERROR_FILE_ACCESS);
        }


        return block;
    }


    /**
     * Starts a fresh poll cycle after the last block. The Handler is created on first use and
     * binds to the Looper of the calling thread, where later polls also run.
     */
    private void finishedUploadBlocks(){
        MyLog.d(TAG, "finishedUploadBlocks() " + fileName);
        checkAttemptsCount = 0;
        if(handler == null){
            handler = new Handler();
        }
        handler.postDelayed(checkDelayedObject, FIRST_CHECK_DELAY);
    }


    /**
     * One Runnable is reused for every poll, so each postDelayed schedules the same check.
     */
    private Runnable checkDelayedObject = new Runnable() {
        @Override
        public void run() {
            checkIfUploadCompleted();
        }
    };

    /**
     * Counts the poll before sending it; a failed status request ends the run through
     * processFinished(false), which reports onSuccess without confirmation instead of onError.
     */
    private void checkIfUploadCompleted(){
        MyLog.d(TAG, "checkIfUploadCompleted() " + fileName);
        checkAttemptsCount++;
        RequestService.getInstance().getUploadFileStatus(context, uploadFileStatus.getId(), new RequestService.BaseListener<UploadFileStatus>() {
            @Override
            public void onRequestSuccess(UploadFileStatus data) {
                handleCheckIfUploadCompleted(data);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                processFinished(false);
            }
        });
    }

    /**
     * Only the state "process_completed" confirms. Otherwise the next poll waits
     * checkAttemptsCount * 250 ms: 250 ms after the first poll, 500 ms after the second; after the
     * third the run finishes unconfirmed.
     */
    private void handleCheckIfUploadCompleted(UploadFileStatus uploadStatus){
        if("process_completed".equals(uploadStatus.getState())){
            processFinished(true);
        } else {
            if(checkAttemptsCount < MAX_CHECK_COUNT) {
                handler.postDelayed(checkDelayedObject, checkAttemptsCount * FIRST_CHECK_DELAY);
            } else {
                processFinished(false);
            }
        }
    }


    /**
     * Maps a network failure to a code via NetworkErrorsHandler. A CRC32 failure resends the saved
     * block while blockRetryCnt is below 4, so one block is sent at most five times in a row;
     * after that it, like any unmapped code, is stored as ERROR_SPICE_EXCEPTION together with the
     * exception. Quota and size-limit codes end the run without storing the exception.
     */
    private void handleSpiceException(SpiceException e){
        int errCode = NetworkErrorsHandler.handleError(e);
        // -12: CRC32 check failed, -10: out of server disk quota, -11: file size limit
        if(errCode == -12) {
            MyLog.d(TAG, " !!!! ERROR CRC32 invalid " + node.getName());
            if(blockRetryCnt < 4) {
                MyLog.d(TAG, "      try reload block " + node.getName());
                blockRetryCnt++;
                startUploadBlock(blockPointer);
                return;
            }
        } else if(errCode == -10){
            MyLog.e(TAG, " !!!! OUT OF SERVER DISK QUOTA");
            handleUploadError(ERROR_OUT_OF_DISK_QUOTA);
            processFinishedWithError();
            return;
        } else if(errCode == -11){
            MyLog.e(TAG, " !!!! FILE SIZE LIMIT");
            handleUploadError(ERROR_FILE_SIZE_LIMIT);
            processFinishedWithError();
            return;
        }
        exception = e;
        errorCode = ERROR_SPICE_EXCEPTION;
        processFinishedWithError();
    }

    /**
     * Records the code only; callers must still end the run themselves, usually with
     * processFinishedWithError.
     */
    private void handleUploadError(int errCode){
        MyLog.d(TAG, "handleUploadError() error Code = " +errCode + " " +fileName);
        this.errorCode = errCode;
    }

    /**
     * Unlike handleUploadError, also passes the exception to HandleErrorsController and keeps it
     * for getException.
     */
    private void handleError(int errCode, SpiceException e){
        HandleErrorsController.handleError(e, TAG);
        exception = e;
        this.errorCode = errCode;
    }

    /**
     * Confirmed and unconfirmed finishes both call onSuccess; uploadConfirmed records which case
     * it was.
     */
    private void  processFinished(boolean confirmed){
        MyLog.d(TAG, "processFinished() confirmed = " + confirmed + " " +fileName);
        uploadConfirmed = confirmed;
        if(listener != null){
            listener.onSuccess(this);
        }
    }

    /**
     * Ends a failed run. A node that still has no current version is destroyed on the server
     * before onError fires, so a failed first upload does not leave an empty node; the destroy
     * request has no listener, so its outcome is not observed.
     */
    private void  processFinishedWithError(){
        android.util.Log.d("112233", "===========================================");
        // Logs a stack trace of the current call path, showing which step ended the run.
        android.util.Log.d("112233", "processFinishedWithError()", new Exception());
        android.util.Log.d("112233", "===========================================");
        MyLog.d(TAG, "processFinishedWithError() " +fileName);
        if(node != null){
            MyLog.d(TAG, " DELETE NODE for file " + fileName);
            if(node.getCurrentVersion() == null)
                RequestService.getInstance().performDestroyNode(context, node.getId(), null);
        }
        if(listener != null){
            listener.onError(this);
        }
    }

    /**
     * Callbacks for a run: onNodeCreated after a new node without a version is created, then
     * onSuccess or onError when the run ends; each receives this uploader for reading its state.
     */
    public interface IFileUploader {
        void onSuccess(FileUploader uploader);
        void onError(FileUploader uploader);
        void onNodeCreated(FileUploader uploader);
    }
}
