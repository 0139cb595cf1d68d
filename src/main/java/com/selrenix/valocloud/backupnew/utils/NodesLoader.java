/*
 * Fetches the children of one parent node from the server in pages of LIMIT, in one of three
 * modes: folders only, files only or all. A load method sets the mode and parentId, and startLoad
 * resets the result and offset. Each page then goes through the abort check, the server request, a
 * merge into resultList through GreenDaoController and onLoadBunchFinish, which either asks for
 * the next page or reports completion. Every failure stores spiceException and calls onError, and
 * the listener reads getResultList or getSpiceException from the loader it is handed. The
 * callbacks share these fields, so one instance runs one load at a time.
 */
package com.selrenix.valocloud.backupnew.utils;

import android.content.Context;

import com.selrenix.valocloud.backupnew.controllers.HandleErrorsController;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.RequestService;
import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Чтобы загрузить ноды начиная с какой-то стартовой точки нужно создать экземпляр этого класса и просто
 * загрузить. По окончанию загрузки ты получишь список загруженных нод в результаты лоад-метода
 *
 * Условные способы загрузки : только файлы, только папки или всё
 *  */

public class NodesLoader {
    private static final String TAG = "NodesLoader";

    private NodeList resultList; //результирующий список из нод загруженных на закачку
    private NodeList lastDownloadedList; //последняя скачанная партия нод
    private SpiceException spiceException;
    private String parentId;
    private int currentOffset; //текущее смещение, увеличиваемое при загрузке каждой следующей партии нод
    /**
     * Retries made for the current page. It is cleared on any successful response and once the
     * retries are used up, so it never carries over to a later failure.
     */
    private int attemptsCount = 0;

    /**
     * Page size sent with each request. A page of exactly this size means more nodes may follow.
     */
    public static final int LIMIT = 100;


    private INodesLoaderListener listener;
    private Context context;

    /**
     * When both flags are false, every node is loaded. Each load method sets at most one of the
     * two to true.
     */
    private boolean mLoadOnlyFolders = false;
    private boolean mLoadOnlyFiles = false;


    public NodesLoader(Context context, INodesLoaderListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public NodeList getResultList() {
        return resultList;
    }

    public SpiceException getSpiceException() {
        return spiceException;
    }

    public void loadNodes(String parentId) {
        this.parentId = parentId;
        mLoadOnlyFolders = false;
        mLoadOnlyFiles = false;
        startLoad();
    }

    public void loadOnlyFolders(String parentId) {
        this.parentId = parentId;
        mLoadOnlyFolders = true;
        mLoadOnlyFiles = false;
        startLoad();
    }

    public void loadOnlyFiles(String parentId) {
        this.parentId = parentId;
        mLoadOnlyFolders = false;
        mLoadOnlyFiles = true;
        startLoad();
    }

    private void startLoad(){
        // Each load gets a fresh list, so a reused loader never mixes in results from an earlier
        // parent.
        resultList = new NodeList();
        currentOffset = 0;
        loadNextBunch();
    }

    private void loadNextBunch(){

        if(listener != null){
            // This is checked before every page, so an abort takes effect between pages and is
            // reported through onError. With no listener, nothing is requested.
            if(listener.onNeedAbort()){
                onLoadInterrupt();
            }else {
                loadNodesFromServer();
            }
        }

    }

    RequestService.BaseListener<NodeList> loadNodesListener = new RequestService.BaseListener<NodeList>() {
        @Override
        public void onRequestSuccess(NodeList nodeList) {
            attemptsCount = 0;
            if(nodeList != null){
                lastDownloadedList = nodeList;
                handleNextList(lastDownloadedList);
            }else{
                // A null page is treated as a failure and wrapped, so getSpiceException still
                // returns an exception.
                spiceException = new SpiceException(new NullPointerException());
                onLoadInterrupt();
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            int rule = HandleErrorsController.handleError(spiceException, TAG);
            //повторяем запрос не более двух раз
            if(rule == 6){
                if(attemptsCount < 2){
                    attemptsCount++;
                    loadNodesFromServer();
                    return;
                }else {
                    attemptsCount = 0;
                }
            }
            NodesLoader.this.spiceException = spiceException;
            onLoadInterrupt();
        }
    };

    GreenDaoController.BaseListener<NodeList> mergeListListener = new GreenDaoController.BaseListener<NodeList>() {
        @Override
        public void onRequestSuccess(NodeList nodeList) {
            onLoadBunchFinish();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NodesLoader.this.spiceException = spiceException;
            onLoadInterrupt();
        }
    };


    private void loadNodesFromServer(){
        if(mLoadOnlyFolders){
            RequestService.getInstance().getNodeFoldersList(context, parentId, currentOffset , LIMIT, loadNodesListener);
        }else if(mLoadOnlyFiles){
            RequestService.getInstance().getNodeFilesList(context, parentId, currentOffset , LIMIT, loadNodesListener);
        }else {
            RequestService.getInstance().getNodeList(context, parentId, currentOffset , LIMIT, loadNodesListener);
        }
    }

    private void handleNextList(NodeList nextList){
        // resultList gathers every page, and the merge callback then decides whether to go on.
        GreenDaoController.getInstance().mergeNodeLists(resultList, nextList, mergeListListener);
    }

    //загрузка заканчивается, когда получено не ровно LIMIT нод
    private void onLoadBunchFinish(){
        // With 250 matching nodes, pages of 100, 100 and 50 arrive at offsets 0, 100 and 200, and
        // the 50 ends the load. With exactly 200 nodes, one more request at offset 200 returns 0
        // and ends it.
        if(lastDownloadedList.size() < LIMIT){
            onLoadFinish();
        }else if(lastDownloadedList.size() > LIMIT){
            onLoadFinish();
        }else{
            currentOffset += LIMIT;
            loadNextBunch();
        }
    }

    private void onLoadInterrupt(){
        if(listener != null){
            listener.onError(this);
        }
    }

    private void onLoadFinish(){
        if(listener != null){
            listener.onCompleted(this);
        }
    }


    /**
     * Callbacks receive the loader itself, and onNeedAbort is asked before each page request.
     */
    public interface INodesLoaderListener{
        void onCompleted(NodesLoader loader);
        void onError(NodesLoader loader);
        boolean onNeedAbort();
    }


}
