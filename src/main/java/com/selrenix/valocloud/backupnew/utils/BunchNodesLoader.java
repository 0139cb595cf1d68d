/*
 * Loads the contents of many folders by running at most four NodesLoader requests at a time and
 * merging each returned NodeList into one result list through GreenDaoController. Every loader
 * completion and every merge result calls loadNextFolders, which then starts more loaders, reports
 * success, or waits for outstanding work before reporting an error. The shared state is the queue
 * of remaining ids, the list of running loaders, the count of merges in flight and an abort flag.
 * load resets all of that state each time it is called.
 */
package com.selrenix.valocloud.backupnew.utils;

import android.content.Context;

import com.selrenix.valocloud.backupnew.services.BackupService;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.NodeList;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.HashMap;

public class BunchNodesLoader {
    public interface IBunchNodesLoader{
        public void onLoadCompleted(BunchNodesLoader instance);
        public void onLoadError(BunchNodesLoader instance);
    }

    /**
     * Example: with 10 ids, 4 loaders start at once; a further loader starts only after a running
     * one finishes and its merge reports back.
     */
    private final int MAX_DOWNLOAD_THREADS = 4;

    private ArrayList<String> nodesId;
    private ArrayList<NodesLoader> loadersList;
    private IBunchNodesLoader listener;
    private NodeList resultList;
    private Context context;
    private boolean flagNeedAborted = false;
    private SpiceException spiceException;
    /**
     * Counts merges requested but not yet answered; both completion and error reporting wait for
     * it to reach 0.
     */
    private int pendingMerges = 0;

    public NodeList getResultList() {
        return resultList;
    }

    public SpiceException getSpiceException() {
        return spiceException;
    }

    public BunchNodesLoader(Context ctx){
        context = ctx;
    }

    /**
     * Загружает дерево кусками, не зависимо от глубины.
     * @param nodesId – HashMap ид всех папок
     * @param listener – листенер.
     */
    public void load(HashMap<String,String> nodesId, IBunchNodesLoader listener){
        this.listener = listener;
        // Only the map's values are used as folder ids, taken in the map's iteration order.
        this.nodesId = new ArrayList<>(nodesId.values());
        this.loadersList = new ArrayList<>();
        this.resultList = new NodeList();
        flagNeedAborted = false;
        pendingMerges = 0;
        loadNextFolders();
    }

    private void loadNextFolders(){

        // After any failure no new loaders start. moveToAbort reports the error only once no
        // loader remains in the list and no merge is pending.
        if (flagNeedAborted) {
            moveToAbort();
            return;
        }

        // With an empty id map this branch runs inside load, so onLoadCompleted fires before load
        // returns.
        if (nodesId.size() == 0 && loadersList.size() == 0 && pendingMerges == 0) {
           onLoadCompleted();
        }else{
            while(loadersList.size() < MAX_DOWNLOAD_THREADS){
                if (nodesId.size() == 0)
                    break;
                String id = nodesId.remove(0);
                NodesLoader loader = new NodesLoader(context,loaderListener);
                loadersList.add(loader);
                loader.loadOnlyFiles(id);
            }
        }
    }

    private void handleLoadedList(NodeList list){
        pendingMerges++;
        GreenDaoController.getInstance().mergeNodeLists(resultList, list, mergeListListener);
    }

    NodesLoader.INodesLoaderListener loaderListener = new NodesLoader.INodesLoaderListener() {
        @Override
        public void onCompleted(NodesLoader instance) {
            NodeList list = instance.getResultList();
            // A null list is treated as a failure, with a SpiceException wrapping a
            // NullPointerException stored as the cause.
            if (list != null) {
                loadersList.remove(instance);
                // The next loader is not started here; loadNextFolders runs only once the merge
                // reports back.
                handleLoadedList(list);
            } else {
                loadersList.remove(instance);
                flagNeedAborted = true;
                spiceException = new SpiceException(new NullPointerException());
                loadNextFolders();
            }
        }

        @Override
        public void onError(NodesLoader instance) {
            loadersList.remove(instance);
            // Overwrites any earlier exception, so the last failure is the one reported.
            spiceException = instance.getSpiceException();
            flagNeedAborted = true;
            loadNextFolders();
        }

        @Override
        public boolean onNeedAbort() {
            return BackupService.needAbort();
        }
    };


    GreenDaoController.BaseListener<NodeList> mergeListListener = new GreenDaoController.BaseListener<NodeList>() {
        @Override
        public void onRequestSuccess(NodeList nodeList) {
            pendingMerges--;
            loadNextFolders();
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            pendingMerges--;
            spiceException = e;
            flagNeedAborted = true;
            loadNextFolders();
        }
    };

    private void moveToAbort() {
        if (loadersList.size() == 0 && pendingMerges == 0)
        {
            onLoadError();
        }
    }

    private void onLoadCompleted(){
        IBunchNodesLoader l = listener;
        if (l != null) {
            l.onLoadCompleted(this);
        }
    }

    private void onLoadError(){
        IBunchNodesLoader l = listener;
        if (l != null) {
            l.onLoadError(this);
        }
    }
}
