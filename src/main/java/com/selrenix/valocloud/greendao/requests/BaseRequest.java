/*
 * Shared parent of the requests below: it passes the result class to RoboSpice and sets a retry
 * policy with a retry count of 0, so a failed request is not retried.
 */
package com.selrenix.valocloud.greendao.requests;

import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

public abstract class BaseRequest<T> extends SpiceRequest<T> {

    public BaseRequest(Class<T> clazz) {
        super(clazz);
        setRetryPolicy(new DefaultRetryPolicy(0, 2000, 1));
    }
}
