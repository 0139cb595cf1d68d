package com.selrenix.valocloud.download;

import android.app.Application;
import android.content.Context;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

/**
 * RoboSpice service that runs the offline-copy jobs queued by AsyncJobService.
 */
public class AsyncJobSpiceService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application)
            throws CacheCreationException {
        // No persisters are added, so request results are not cached.
        return new CacheManager();
    }

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        // Removing or copying an offline file needs no connection; the download reports its own
        // connection errors.
        return new NetworkStateChecker() {

            @Override
            public void checkPermissions(Context context) {
            }

            @Override
            public boolean isNetworkAvailable(Context context) {
                return true;
            }
        };
    }
}
