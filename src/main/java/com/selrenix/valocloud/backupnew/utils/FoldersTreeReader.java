package com.selrenix.valocloud.backupnew.utils;

import android.content.Context;

import com.selrenix.valocloud.backupnew.services.BackupService;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;

/**
 * Контрт запуска:
 * Создать экземпляр класса
 * вызвать метод startLoad()
 * если не произошло ошибки, то после завершения чтения получаем мапу с путями
 * */
public class FoldersTreeReader {
    public interface IReadCompleted{
        void onReadComplete(HashMap<String, String> pathsMap);
        void onReadError(SpiceException exception);
    }

    private NodeList folderNodeList = new NodeList(); //хранит очередь папок, которые нужно загрузить рекурсивно
    private NodeList resultNodeList = new NodeList(); //хранит все ноды найденные при загрузке listener'ом
    private HashMap<String, String> pathsMap = new HashMap<>(); //в конечном счёте сюда будет иметь список path:id папок
    private IReadCompleted listener;
    private Context context;

    private String rootNodeId;
    private String mainRootNodeId;
    private NodesLoader nodesLoader;
    private Node curProcessingNode = null; //нода, папка которой загружается rootNodeId == curProcessingNode.getId
    private SpiceException spiceException;


    public FoldersTreeReader(Context context, String mainRootNodeId, IReadCompleted listener) {
        this.context = context;
        this.mainRootNodeId = mainRootNodeId;
        this.listener = listener;
    }

    public NodeList getResultNodeList() {
        return resultNodeList;
    }

    public void startLoad() {
        rootNodeId = mainRootNodeId;
        loadNextFolder();
    }

    public void loadNextFolder() {
        nodesLoader = new NodesLoader(context, nodeListLoadListener);
        nodesLoader.loadOnlyFolders(rootNodeId);
    }

    NodesLoader.INodesLoaderListener nodeListLoadListener = new NodesLoader.INodesLoaderListener() {
        @Override
        public void onCompleted(NodesLoader loader) {
            NodeList resultList = loader.getResultList();
            if(resultList != null)
                FoldersTreeReader.this.handleNodeListLoad(resultList);
            else{
                spiceException = new SpiceException(new NullPointerException());
                onReadInterrupt();
            }
        }

        @Override
        public void onError(NodesLoader loader) {
            spiceException = loader.getSpiceException();
            onReadInterrupt();
        }

        @Override
        public boolean onNeedAbort() {
            return BackupService.needAbort();
        }
    };

    //после вызова слушателя, все папки в загруженной nodeList-е нужно поместить в очередь на загрузку (folderNodeList)
    private void handleNodeListLoad(NodeList nodeList) {
       GreenDaoController.getInstance().mergeNodeLists(folderNodeList, nodeList, mergeListListener);
    }

    //когда список был скомпонован, можно сново запустить чтение
    GreenDaoController.BaseListener<NodeList> mergeListListener = new GreenDaoController.BaseListener<NodeList>() {
        @Override
        public void onRequestSuccess(NodeList nodeList) {
            if(curProcessingNode != null)
                resultNodeList.add(curProcessingNode);
            FoldersTreeReader.this.handleQueue();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            FoldersTreeReader.this.spiceException = spiceException;
            onReadInterrupt(); //вызываем, чтобы не делать дальнейших вызовов
        }
    };

    //когда список папок на закачку пуст - значит всё загружено и пора начинать создавать мапу с путями
    private  void handleQueue(){
        if(folderNodeList.size() == 0){
            generateMap();
        }else {
            curProcessingNode = folderNodeList.remove(0);
            rootNodeId = curProcessingNode.getId();
            loadNextFolder();
        }
    }

    private void generateMap() {
        prepareMap();
        createMap();
        onReadFinish();
    }

    private void prepareMap() {
        for (Node node: resultNodeList) {
            if(!node.getParentId().equals(mainRootNodeId)){
               node.setSystemType(generateNodePath(node)); //эта метка будет выступать как путь
            }else{
                node.setSystemType("/" + node.getName() + "/");
            }
        }

    }

    private Node getParentNode(String parentId){
        for (Node node: resultNodeList) {
          if(node.getId().equals(parentId)){
              return node;
          }
        }
        return null;
    }

    private String generateNodePath(Node node){
        StringBuilder builder = new StringBuilder();
        builder.append(node.getName());

        while (!node.getParentId().equals(mainRootNodeId)){
           node = getParentNode(node.getParentId());
            if(node != null)
                builder.insert(0, node.getName() + "/");
        }
        //слэши вначале и на окончании, чтобы пути можно было объединять не вникая
        builder.insert(0, '/').append('/');
        return builder.toString();
    }

    private void createMap() {
        for (Node node: resultNodeList) {
            if(!pathsMap.containsKey(node.getSystemType())){
                pathsMap.put(node.getSystemType(), node.getId());
            }
        }
    }

    private void onReadInterrupt() {
        if(listener != null){
            listener.onReadError(spiceException);
        }
    }

    private void onReadFinish() {
        if(listener != null){
            listener.onReadComplete(pathsMap);
        }
    }
}
