/*
 * Sends one block of an upload as a multipart form POST to the blocks endpoint. The constructor
 * stores the block and puts its upload id and decimal offset into the params map. syncExecute can
 * add a CRC32 checksum, adds the raw bytes as an octet-stream part named "data", wraps the map as
 * multipart/form-data and passes it to doRequest. loadDataFromNetwork goes through the same
 * syncExecute path.
 */
package com.selrenix.valocloud.requests.uploads;

import android.content.Context;

import com.selrenix.valocloud.model.FileBlock;
import com.selrenix.valocloud.model.responses.UploadFileBlockStatusResponse;
import com.selrenix.valocloud.requests.BaseRequest;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class UploadFileBlockRequest extends BaseRequest<UploadFileBlockStatusResponse> {
    private final static HttpMethods HTTP_METHOD = HttpMethods.post;

    protected final String END_POINT = "blocks";
    protected final String POST_PARAM_UPLOAD_ID = "upload_id";
    protected final String POST_PARAM_OFFSET = "offset";
    protected final String POST_PARAM_BLOCK_DATA = "data";
    protected final String POST_PARAM_CHECKSUM = "checksum";

    private FileBlock refBlock;
    private boolean checkCrc;

    /**
     * Insertion-ordered form fields. The constructor's add calls run only once, so the upload id
     * and offset appear a single time however often the request is sent.
     */
    MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

    public UploadFileBlockRequest(Context context, FileBlock block, boolean checkCrc) {
        super(UploadFileBlockStatusResponse.class, context);
        this.refBlock = block;
        this.checkCrc = checkCrc;


        uriBuilder.appendEncodedPath(END_POINT);
        params.add(POST_PARAM_UPLOAD_ID, block.getUploadId());
        params.add(POST_PARAM_OFFSET, String.valueOf(block.getOffset()));
    }

    /**
     * Computes CRC32 over the block's entire data array; getValue returns the unsigned 32-bit
     * result in a long, so the decimal string sent is never negative.
     */
    private long calcCRC32() {
        Checksum crc = new CRC32();
        crc.update(refBlock.getData(), 0, refBlock.getData().length);
        return crc.getValue();
    }

    public UploadFileBlockStatusResponse syncExecute() throws Exception {

        // params is a field, so each call to syncExecute replaces any checksum and data entry
        // set by an earlier call.
        if(checkCrc)
            params.set(POST_PARAM_CHECKSUM,String.valueOf(calcCRC32()));



        HttpHeaders h = new HttpHeaders();
        // Marks the byte part as form-data with both its field name and its filename set to
        // "data".
        h.setContentDispositionFormData(POST_PARAM_BLOCK_DATA, POST_PARAM_BLOCK_DATA);
        h.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        HttpEntity body = new HttpEntity<byte[]>(refBlock.getData(), h);
        params.set(POST_PARAM_BLOCK_DATA, body);

        HttpHeaders sh = new HttpHeaders();
        sh.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Reuses the body variable for the outer entity; Spring's form converter writes a map
        // typed multipart/form-data as separate parts: the string fields and the byte entity.
        body = new HttpEntity(params, sh);


        return doRequest(HTTP_METHOD, uriBuilder.toString(), body, UploadFileBlockStatusResponse.class);
    }

    @Override
    public UploadFileBlockStatusResponse loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
