/*
 * Reads the status of one upload by sending a GET to uploads/<id> and mapping the reply to
 * UploadFileStatus. syncExecute makes the call in whatever thread invokes it, and
 * loadDataFromNetwork delegates to it, so both paths send the same request.
 */
package com.selrenix.valocloud.requests.uploads;

import android.content.Context;

import com.selrenix.valocloud.model.responses.UploadFileStatus;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetUploadRequest extends BaseRequest<UploadFileStatus> {

    private final static String END_POINT = "uploads";
    private final static HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetUploadRequest(Context context, String id) {
        super(UploadFileStatus.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        // appendEncodedPath adds the id exactly as given, so it must already be URL-safe.
        uriBuilder.appendEncodedPath(id);
    }

    public UploadFileStatus syncExecute()throws Exception{
        return   doRequest(HTTP_METHOD,uriBuilder.toString(),null, UploadFileStatus.class);
    }

    @Override
    public UploadFileStatus loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
