/*
 * Runs node offline/online changes and file copies as background requests through one shared
 * RoboSpice SpiceManager bound to AsyncJobSpiceService. Each public job method first starts the
 * manager with the caller's context, then builds its request and passes it to the manager with the
 * caller's listener. That listener receives either the request's result or a SpiceException. All
 * callers reach the same instance through getInstance, so every job shares one manager, and
 * stopDataBaseService asks it to stop only once it has been started.
 */
package com.selrenix.valocloud.download;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class AsyncJobService {

    /**
     * Created on the first getInstance call; every later call returns this same object and
     * therefore the same SpiceManager.
     */
    private static AsyncJobService asyncJobSevice;
    private SpiceManager spiceManager = new SpiceManager(AsyncJobSpiceService.class);

    // Singleton - Private Constructor
    private AsyncJobService() {
        // Do nothing here
    }

    public static AsyncJobService getInstance() {
        if (asyncJobSevice == null) {
            asyncJobSevice = new AsyncJobService();
        }
        return asyncJobSevice;
    }

    /**
     * An IllegalStateException from start is swallowed, so the job methods go on to execute their
     * request even when starting fails.
     */
    protected void startDataBaseService(Context ctx) {
        try {
            // start the service if it is not running
            spiceManager.start(ctx);
        } catch (IllegalStateException e) {
            // if the service cant be started
        }
    }

    // Stop Service
    public void stopDataBaseService() {
        // if the spice manager is started
        if (spiceManager != null && spiceManager.isStarted()) {
            // stop the service
            spiceManager.shouldStop();
        }
    }

    public void setNodeToOfflineMode(Context ctx, Node node, BaseListener listener) {
        startDataBaseService(ctx);
        SetNodeToOfflineModeRequest request = new SetNodeToOfflineModeRequest(ctx, node);
        spiceManager.execute(request, listener);
    }

    public void setNodeToOnlineMode(Context ctx, Node node, BaseListener listener) {
        startDataBaseService(ctx);
        SetNodeToOnlineModeRequest request = new SetNodeToOnlineModeRequest(ctx, node);
        spiceManager.execute(request, listener);
    }

    public void prepareOfflineNodeToView(Context ctx, Node node, BaseListener listener) {
        startDataBaseService(ctx);
        CopyFileToPublicDirRequest request = new CopyFileToPublicDirRequest(ctx, node);
        spiceManager.execute(request, listener);
    }

    // Base Listener
    public interface BaseListener<T> extends RequestListener<T> {
        @Override
        void onRequestFailure(SpiceException spiceException);

        @Override
        void onRequestSuccess(T t);
    }

}
