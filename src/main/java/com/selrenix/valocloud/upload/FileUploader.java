/*
 * Uploads one local file to the server through a chain of asynchronous requests that share this
 * object's state. The constructor copies the source into a private blocks directory and queues the
 * numbers of its 4 MB blocks. startUploadFile then creates a node, or uploadForExistingNode looks
 * one up by parent and name; either path continues to createUpload, which obtains an upload id and
 * starts sending blocks. Each block response comes back to this object's own listener methods,
 * which drop the sent block from the queue and send the next one until the server reports
 * upload_completed. Each failure stage sets errorCode and reports through
 * FileUploadCompleteListener when one is set.
 */
package com.selrenix.valocloud.upload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selrenix.valocloud.model.FileBlock;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.responses.UploadFileBlockStatusResponse;
import com.selrenix.valocloud.model.responses.UploadFileStatus;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.FilesUtils;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Класс для загрузки файла на сервер некоторой папки
 *
 * 1) создаем объект из Uri
 */

public class FileUploader implements RequestService.BaseListener<UploadFileBlockStatusResponse>{

    /**
     * Used both to split the file and to compute each block's byte offset, so changing it changes
     * blocksCount, restBlockSize and every seek position.
     */
    private static final int BLOCK_SIZE = 4*1024*1024;   // 4 Mb

    public static final int ERROR_OK = 0;               // ошибок нет
    public static final int ERROR_CREATE_NODE = 10;     // не получилось создать NODE
    public static final int ERROR_CREATE_UPLOAD = 20;   // не получилось
    public static final int ERROR_UPLOAD_BLOCKS = 30;   // не получилось
    /**
     * ERROR_NODE_ALREADY_EXISTS is set only by detailErrorHandler, when node creation is refused
     * because the name is taken. ERROR_GET_EXISTING_NODE covers both a failed lookup and a lookup
     * that did not return exactly one node.
     */
    public static final int ERROR_GET_EXISTING_NODE = 11;
    public static final int ERROR_NODE_ALREADY_EXISTS = 12;

    public static final int ACTION_UPLOADED_NEW_NODE = 10;      // создание нового узла
    public static final int ACTION_UPLOADED_NEW_VERSION = 20;   // добавление новой версии

    private static final String CACHE_DIR_NAME = "/blocks/";

    /**
     * Set by startUploadFile and used by every later stage, including uploadForExistingNode, which
     * does not set it itself; each notification checks it for null.
     */
    FileUploadCompleteListener listener;

    /**
     * Only a completed upload sets it back to ERROR_OK; starting a new upload does not reset it.
     */
    private int errorCode = 0;          // код ошибки
    private int actionCode = 0;         // код типа действия
    private String fileName;            // имя исходного файла, полученное из Uri
    private long fileSize;           // размер файла в байтах
    private Uri fileUri;                // uri файла
    private int blocksCount;
    private int restBlockSize;          // размер последнего блока, если = 0, то файл кратен BLOCK_SIZE

    /**
     * A new array is allocated for each block read, so the next read does not overwrite the bytes
     * of a block already handed to a request.
     */
    private byte[] buffer;
    private File file;

    private String nodeId;              // ID узла в котором хранится файл (ресурс node)
    private String uploadId;            // uploadId полученный при создании нового узла
    private String fileMD5;             // хэш сумма MD5 файла

    private String parentId;

    private String cacheDirectory;      // абсолютный путь к кэш-директории для временных данных
    private String fileNameInCache;     // имя скопированного файла изображения в кэше

    /**
     * Indices of blocks still to send, in order; the head is the block that uploadNextBlock sends
     * and onRequestSuccess removes.
     */
    private List<Integer> blocksUploadQueue = new ArrayList<Integer>();

    private boolean uploadInProgress = false;

    private Context context;

    /**
     * Runs first in both public constructors, so cacheDirectory is set before initFileInfo builds
     * fileNameInCache from it.
     */
    private FileUploader(Context ctx) {
        this.context = ctx;
        createCacheDirectory();
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public int getErrorCode() { return errorCode; }

    public int getActionCode() { return actionCode; }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getBlocksCount() {
        return blocksCount;
    }

    public String getFileMD5() {
        // Computed lazily from the cache copy. If that copy is gone, for example after a completed
        // upload deleted it, the result stays null.
        if (fileMD5 == null) {
            computeMD5();
        }
        return fileMD5;
    }

    public boolean isFileExists() {
        // Checks the source file, not the cache copy used for blocks and MD5.
        return (file != null) && file.exists();
    }

    public FileUploader(Context context, Uri uri) {
        this(context);
        fileUri = uri;
        file = new File(FilesUtils.getPath(this.context, uri));  // вычисляем путь к файлу из Uri
        // initFileInfo must run before copyFileToCache because it sets fileNameInCache, the
        // destination of the copy.
        initFileInfo();
        copyFileToCache();
    }

    public FileUploader(Context context, File f) {
        this(context);
        file = f;
        initFileInfo();
        copyFileToCache();
    }

    public void release() {
        // A completed upload already deletes the copy itself; after any other outcome the copy
        // remains until this is called.
        deleteFileFromCache();
    }

    private void initFileInfo() {
        Log.d("DEBUG", "initFileInfo() = " + file.getAbsolutePath());

        fileSize = file.length();
        fileName = file.getName();

        // For a 10 MB file (10485760 bytes), restBlockSize is 2097152 and blocksCount is 2 + 1 =
        // 3. An exact multiple of 4 MB gets no partial block, and an empty file gets 0 blocks.
        restBlockSize = (int)(fileSize % BLOCK_SIZE);
        blocksCount = (int)(fileSize / BLOCK_SIZE) + (restBlockSize == 0 ? 0 : 1);

        // The copy is named after the source file alone, so two files with the same name map to
        // the same cache path.
        fileNameInCache = cacheDirectory + fileName;

        Log.d("DEBUG", ">>> info = fileSize = " + fileSize + " fileName = " + fileName +" restBlockSize = " + restBlockSize + " blockCount = " + blocksCount);

        // формируем очередь на заливку - нумеруем все блоки
        blocksUploadQueue.clear();
        // An empty file leaves the queue empty, so after createUpload succeeds, uploadNextBlock
        // sends nothing and no listener method is called.
        for (int i=0; i < blocksCount; i++) {
            blocksUploadQueue.add(i);
        }
    }

    private void createCacheDirectory() {
        cacheDirectory= context.getFilesDir().getAbsolutePath() + CACHE_DIR_NAME;
        // создаем директорию в кэше для хранения резервной копии файла и "разрезанных" на блоки по 4Мб
        File f = new File(cacheDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    // проверяет наличие файла в кэше
    private boolean isFileInCache() {
        File f = new File(fileNameInCache);
        return f.exists();
    }

    // копирует файл в кэш, заменяя прежнюю копию
    private void copyFileToCache() {

        // An existing cached file is replaced, so the cached content matches the source.
        if (isFileInCache())
            deleteFileFromCache();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(fileNameInCache);

            Log.d("DEBUG", "copyFileToCache() " + fileNameInCache);
            Log.d("DEBUG", "src = " + file.getAbsolutePath());

            // копируем файл
            byte[] buf = new byte[32*1024];
            int   rdCnt;
            while ((rdCnt = in.read(buf)) > 0) {
                out.write(buf, 0, rdCnt);
            }

            out.flush();
            out.close();

            Log.d("DEBUG", "copyFileToCache() -- FINISHED ");
            Log.d("DEBUG", "============================================");

            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed. isFileInCache is then false, so later block reads return
            // null and the upload ends with ERROR_UPLOAD_BLOCKS.
            deleteFileFromCache();
        } finally {
            FilesUtils.closeQuietly(in);
            FilesUtils.closeQuietly(out);
        }
    }

    private void deleteFileFromCache() {
        File f = new File(fileNameInCache);
        if (f.exists()) {
            // удаляем файл
            f.delete();
        }
    }

    public FileBlock getFileBlockByNumber(int n) {
        Log.d("DEBUG", "call getFileBlockByNumber(int n)");

        // Returns null when the cache copy is missing, n is past the last block, the read yields
        // no bytes, an IOException occurs, or the buffer cannot be allocated.
        if (isFileInCache() && (n < getBlocksCount())) {
            int size;
            // Only the last block can be shorter: with 3 blocks and restBlockSize 2097152, block 2
            // reads 2097152 bytes and blocks 0 and 1 read 4194304.
            if ((n+1 == getBlocksCount()) && (restBlockSize > 0)) {
                size = restBlockSize;           // последний блок
            } else {
                size = BLOCK_SIZE;
            }
            // создаем нужный по размеру буфер
            try {
                Log.d("DEBUG", "get Block n = " + n + " src = " + fileNameInCache + " buffer size = " + size);

                buffer = new byte[size];

                // The offset below is cast to long before multiplying; in int arithmetic, block
                // 512 would give 512 * 4194304 = 2^31 and overflow to a negative offset.
                RandomAccessFile raf = new RandomAccessFile(fileNameInCache, "r");
                // читаем блок из файла ...
                long position = (long) BLOCK_SIZE*n;
                int retLength;
                try {
                    raf.seek(position);

                    // A single read call fills the buffer, and the block is accepted whenever it
                    // returns any bytes.
                    retLength = raf.read(buffer);
                } finally {
                    raf.close();
                }
                // The block carries the current uploadId, so createUpload must have stored it
                // before the first block is read.
                if (retLength > 0) {
                    // считали без ошибок
                    return new FileBlock(n, getUploadId(), position, buffer);
                } else {
                    Log.d("DEBUG", "Error length = " + retLength);
                }
            } catch (OutOfMemoryError e) {
                // An allocation failure for the block buffer is swallowed and becomes a null
                // block, which uploadNextBlock reports as ERROR_UPLOAD_BLOCKS.
                System.gc();
            } catch (IOException e) {

            }
        }
        return null;
    }

    /**
     * 1) выполняется попытка создать новый узел ...
     * 2) если узел не удалось создать -- вероятно он уже существует, получаем id существующего узла
     */

    public void startUploadFile(FileUploadCompleteListener fl) {
        listener = fl;

        uploadInProgress = true;

        // создаем новый узел
        createNewNode();
    }

    /**
     * parentId persists, so a later single-argument call or uploadForExistingNode uses the same
     * parent.
     */
    public void startUploadFile(String parentId, FileUploadCompleteListener fl) {
        this.parentId = parentId;
        startUploadFile(fl);
    }

    // ------------------- создаем узел для заливки файла и начинаем процесс заливки--------------------------
    // -----------------------------------------------------------------------------------------------------

    private void createNewNode() {
        Log.d("DEBUG", "call createNewNode()");

        // Read back through getActionCode; uploadForExistingNode overwrites it with
        // ACTION_UPLOADED_NEW_VERSION.
        actionCode = ACTION_UPLOADED_NEW_NODE;
        RequestService.getInstance().performCreateFileNode(context, parentId, fileName, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node node) {
                Log.d("DEBUG", "call createNewNode() -- OK! " + node.getId());

                // nodeId must be set before createUpload, which sends it.
                setNodeId(node.getId());
                createUpload();
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                uploadInProgress = false;
                errorCode = ERROR_CREATE_NODE;
                detailErrorHandler(exception);
                // detailErrorHandler may already have switched errorCode to
                // ERROR_NODE_ALREADY_EXISTS and notified the listener; checking the code here
                // keeps the listener from being called twice for one failure.
                if (errorCode == ERROR_CREATE_NODE && listener != null) {
                    listener.onFileUploadFailed(nodeId);
                }
            }
        });
    }

    // заливка новой версии для существующего узла
    public void uploadForExistingNode() {
        // Relies on the parentId and listener left by an earlier startUploadFile call, and looks
        // the node up by parent and file name instead of creating one.
        actionCode = ACTION_UPLOADED_NEW_VERSION;
        RequestService.getInstance().getNodeList(context, parentId, fileName, new RequestService.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList nodeList) {
                // Exactly one match is required; no match and several matches both end as
                // ERROR_GET_EXISTING_NODE.
                if (nodeList.size() == 1) {
                    // нашли узел ...
                    Node node = nodeList.get(0);
                    setNodeId(node.getId());
                    createUpload();
                } else {
                    uploadInProgress = false;
                    errorCode = ERROR_GET_EXISTING_NODE;
                    if (listener != null) {
                        listener.onFileUploadFailed(nodeId);
                    }
                }
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                uploadInProgress = false;
                errorCode = ERROR_GET_EXISTING_NODE;
                // errorCode is already ERROR_GET_EXISTING_NODE here, so detailErrorHandler does
                // not notify, and the single notification comes from the call below.
                detailErrorHandler(exception);
                if (listener != null) {
                    listener.onFileUploadFailed(nodeId);
                }
            }
        });
    }


    private void createUpload() {
        Log.d("DEBUG", "call createUpload() nodeId = " + nodeId);

        // The server receives the total size up front. The returned id is stored before
        // uploadNextBlock runs because every FileBlock carries it.
        RequestService.getInstance().startUploadFile(context, nodeId, fileSize, new RequestService.BaseListener<UploadFileStatus>() {
            @Override
            public void onRequestSuccess(UploadFileStatus uploadFileStatus) {
                Log.d("DEBUG", "call createUpload() -- OK!!!");
                setUploadId(uploadFileStatus.getId());
                // Заливка блоков
                uploadNextBlock();
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                uploadInProgress = false;
                errorCode = ERROR_CREATE_UPLOAD;
                if (listener != null) {
                    listener.onFileUploadFailed(nodeId);
                }
            }
        });
    }

    // ------------------- Обработчики ответов -------------------------------
    @Override
    public void onRequestFailure(SpiceException exception) {
        // Handles a failed block request; the queue keeps the failed block at its head, because
        // only success removes it.
        detailErrorHandler(exception);
        uploadInProgress = false;
        errorCode = ERROR_UPLOAD_BLOCKS;
        if (listener != null) {
            listener.onFileUploadFailed(nodeId);
        }
    }


    @Override
    // на каждый успешно залитый блок - удаляем из очереди, на сервер отправляем новый блок для заливки
    public void onRequestSuccess(UploadFileBlockStatusResponse response) {
        // удаляем из очереди id блока который только что залит
        if (blocksUploadQueue.size() > 0)
            blocksUploadQueue.remove(0);

        String upState = response.getUpload().getState();
        response.getUpload();

        // The server's state string decides completion, not the local queue. If the queue empties
        // while the state is something else, uploadNextBlock sends nothing and no listener method
        // is called.
        if (upState.equals("upload_completed")) {
            // все блоки залиты ...
            deleteFileFromCache();
            uploadInProgress = false;
            errorCode = ERROR_OK;
            if (listener != null) {
                listener.onFileUploadCompleted(nodeId);
            }
        } else {
            // заливаем очередной блок файла
            uploadNextBlock();
        }
    }

    // обработчик ошибок
    public void detailErrorHandler(Exception e) {
        // определяем код ошибки и возвращаем пользовательское сообщение ...
        if (e.getCause() instanceof HttpServerErrorException) {
            HttpServerErrorException t = (HttpServerErrorException) e.getCause();

        }

        // Only a 422 response whose body contains taken has any effect. During node creation it
        // turns errorCode into ERROR_NODE_ALREADY_EXISTS and notifies the listener here; in any
        // other stage it returns without changes.
        if (e.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException t = (HttpClientErrorException) e.getCause();
            if (t.getStatusCode().value() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
                // проверяем сообщение тела ответа ... если имя занято
                String bodyText = t.getResponseBodyAsString();
                if (bodyText != null) {
                    if (bodyText.contains("taken")) {
                        if (errorCode == ERROR_CREATE_NODE) {
                            errorCode = ERROR_NODE_ALREADY_EXISTS;
                            if (listener != null) {
                                listener.onFileUploadFailed(nodeId);
                            }
                        }
                        return;
                    }
                }
            }
        }

        if (e.getCause() instanceof NetworkException) {
            NetworkException ex = (NetworkException)e.getCause();
        }
    }

    private void uploadNextBlock() {

        Log.d("DEBUG", "call uploadNextBlock()  blocksUploadQueue.size() = " + blocksUploadQueue.size());

        if (blocksUploadQueue.size() > 0) {
            // Заливаем блок файла
            FileBlock fb = getFileBlockByNumber(blocksUploadQueue.get(0));

            if (fb != null) {
                // Passing this as the listener routes the response to onRequestSuccess or
                // onRequestFailure above, which continue or stop the loop.
                RequestService.getInstance().uploadFileBlock(context, fb, this);
            } else {
                Log.d("TEST", "failed read file block!!!");
                uploadInProgress = false;
                errorCode = ERROR_UPLOAD_BLOCKS;
                if (listener != null) {
                    listener.onFileUploadFailed(nodeId);
                }
            }
        }
    }

    public void computeMD5() {
        InputStream in = null;
        // Hashes the cache copy, not the source; without the copy, fileMD5 is left unchanged.
        if (isFileInCache()) {
            try {
                // загружаем содержимое файла и вычисляем MD5
                in = new FileInputStream(fileNameInCache);
                fileMD5 = Util.md5(in);
                // The stream is closed here because Util.md5 reads it to the end but does not
                // close it.
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String toString() {
        return "FileUploader{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileUri=" + fileUri +
                ", blocksCount=" + blocksCount +
                '}';
    }

    // вызов метода и событийная модель
    public interface FileUploadCompleteListener {
        /**
         * id is the current nodeId, which can still be null when the failure happens before a node
         * id is known.
         */
        void onFileUploadCompleted(String id);
        void onFileUploadFailed(String id);
    }

    // вспомогательный класс для получения MD5 массива битов
    public static class Util {

        /**
         * Indexed by a 4-bit value from 0 to 15 to give lowercase hex digits.
         */
        private static char[] hexDigits = "0123456789abcdef".toCharArray();

        public static String md5(byte[] source) {
            java.security.MessageDigest md;
            String byte2hex="";
            try {
                md = java.security.MessageDigest.getInstance("MD5" );
                md.update(source);
                byte[] digest = md.digest();
                StringBuilder builder = new StringBuilder(32);
                for (byte b : digest) {
                    // The mask removes sign extension: byte 0xA5 is -91, -91 >> 4 is -6, and -6 &
                    // 0xf is 10, giving a; 0xA5 & 0xf is 5, so the byte becomes a5.
                    builder.append(hexDigits[(b >> 4) & 0xf]);
                    builder.append(hexDigits[(b & 0xf)]);
                }
                byte2hex = builder.toString();
            } catch (Exception e) {}
            return byte2hex;
        }

        public static String md5(InputStream in) throws IOException {

            String byte2hex = "";
            try {
                byte[] buff = new byte[1024 * 4];
                java.security.MessageDigest md = MessageDigest.getInstance("MD5");
                int c = -1;

                // Reads 4 KB chunks until end of stream and feeds only the bytes actually read
                // into the digest.
                while ( (c=in.read(buff)) != -1) {
                    md.update(buff, 0, c);
                }

                byte[] digest = md.digest();
                StringBuilder builder = new StringBuilder(32);
                for (byte b : digest) {
                    builder.append(hexDigits[(b >> 4) & 0xf]);
                    builder.append(hexDigits[(b & 0xf)]);
                }
                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return byte2hex;
        }

    }
}
