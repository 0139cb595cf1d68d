/*
 * Marks one version as current by sending a POST to versions/<id>/current. The URI is built once
 * in the constructor, and syncExecute and the overridden network hook send it and return the
 * response body as a String.
 */
package com.selrenix.valocloud.requests.versions;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.springframework.http.HttpEntity;

// установка текущей версии файла
// POST versions/<version_id>/current
public class SetCurrentVersionRequest extends BaseRequest<String> {

    private static final String END_POINT = "versions";
    private static final String END_POINT2 = "current";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;

    public SetCurrentVersionRequest(Context ctx, String versionId) {
        super(String.class, ctx);

        uriBuilder.appendEncodedPath(END_POINT);
        // appendEncodedPath inserts versionId without escaping, so the id must already be valid as
        // a single path segment.
        uriBuilder.appendEncodedPath(versionId);
        uriBuilder.appendEncodedPath(END_POINT2);
    }

    public String syncExecute() throws Exception {

        // An entity with no body and no headers gives the POST an empty request body.
        HttpEntity requestEntity = new HttpEntity(null, null);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), requestEntity, String.class);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    // не кэшируем
    @Override
    protected String createCacheKey() {
        return null;
    }

}
