/*
 * Runs the database requests that GreenDaoController submits. It allows up to ten worker threads
 * and uses a CacheManager with nothing registered in it. Its network checker always reports a
 * connection without checking permissions, so local requests never wait on connectivity. When the
 * app task is removed and a PIN is set, it also records a background marker through UserData.
 */
package com.selrenix.valocloud.greendao;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

public class GreenDaoSpiceService extends SpiceService {

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The marker is written only when the stored PIN is not an empty string.
        if (!"".equals(UserData.getUserPin())) {
            UserData.setMoveToBackgroundNow(-10L);
        }
    }

    @Override
    public int getThreadCount() {
        // Up to ten requests can run at the same time, so requests submitted together do not run
        // in a fixed order.
        return 10;
    }

    @Override
    public CacheManager createCacheManager(Application application)
            throws CacheCreationException {
        CacheManager cache = new CacheManager();
        return cache;
    }

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        return new NetworkStateChecker() {

            @Override
            public void checkPermissions(Context context) {
            }

            @Override
            public boolean isNetworkAvailable(Context context) {
                // Always true, so requests are never held back or failed for lack of network.
                return true;
            }
        };
    }
}
