package com.selrenix.valocloud.database.requests;

import android.app.Application;
import android.content.Context;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

/**
 * RoboSpice service that runs the local database requests queued by DataBaseService.
 */
public class DataBaseSpiceService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application)
            throws CacheCreationException {
        // No persisters are added, so request results are not cached.
        return new CacheManager();
    }

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        // The requests only touch the local database, so they run with or without a connection.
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
