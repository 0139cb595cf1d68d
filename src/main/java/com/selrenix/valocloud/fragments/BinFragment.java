/*
 * Shows the trash section as a browsable list of nodes, and lets the user restore, permanently
 * delete, download or inspect an item from a bottom sheet menu. Loading runs through the base
 * class hooks overridden here. loadRootNode fetches the current root from the server and then
 * triggers loadNodeListFromServer, which replaces the cached children and posts MsgRedrawNodeList.
 * loadLocalNodeList reads the cached children and posts MsgLocalNodeListLoaded. Opening a folder
 * or going up a level replaces this fragment with a new BinFragment that gets the target id under
 * "parent.nodeId.extra". A restore keeps nodeForRecovery and newRecoveryName as shared state
 * across the undo-delete request, the name-conflict dialog and the fallback move into MyFiles.
 */
package com.selrenix.valocloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.backupnew.utils.NodesLoader;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgLocalNodeListLoaded;
import com.selrenix.valocloud.eventbus.message.actions.ui.MsgRedrawNodeList;
import com.selrenix.valocloud.fragments.warnings.WarningRenameBeforeReceive;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.RegExp;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.greenrobot.eventbus.EventBus;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class BinFragment extends BaseDownloadFragment {
    public static final String ROOT_NODE_ID = "ROOT_TRASHED";
    public static final String TAG = "BinFragment";

    private LinearLayout nodeBottomMenuLayout;
    /**
     * Node currently being restored, set by tryRecoveryNode and read by recoveryNode, the rename
     * dialog and the error handler, so only one restore is tracked at a time.
     */
    private Node nodeForRecovery;
    private String myFilesNodeId;
    /**
     * Selects which success message handleRecoveryNode shows; it starts false.
     */
    private boolean restoreToMyFiles = false;
    /**
     * Name sent with the undo-delete request. It starts as the node's own name and is replaced
     * after a name conflict, first by RegExp.nextFileName and then by whatever the user enters in
     * the rename dialog.
     */
    private String newRecoveryName = null;
    private boolean showRenameDialog = false;

    /**
     * Header views of the bin bottom sheet, filled for the pressed node by prepareBottomMenu.
     */
    private ImageView fileIconImageView;
    private TextView fileNameTextView;
    private TextView fileInfoTextView;

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        MyLog.d(TAG, " ");
        MyLog.d(TAG, ">>>>>>>>> BIN onCreate ==================");
        // Both ids are set to the trash node id before super.onCreate runs; binRootNodeId is the
        // level at which moveToLevelUp stops going up.
        sectionRootNodeId = UserData.getTrashNodeId();
        binRootNodeId = sectionRootNodeId;
        flagNoShowSharingIcon = false;
        MyLog.d(TAG, "sectionRootNodeId = " + sectionRootNodeId);
        MyLog.d(TAG, "binRootNodeId = " + binRootNodeId);
        super.onCreate(savedInstanceState);
        myFilesNodeId = UserData.getMyFilesNodeId();
    }
    //----------------------------------------------------------------------------------------------
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The bin offers no floating action, so the button from the shared layout is hidden.
        FloatingActionButton mFloatingActionButton = view.findViewById(R.id.fab);
        mFloatingActionButton.setVisibility(View.GONE);
        return view;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so the bottom sheet content is built once the base view
        // setup has finished.
        initBottomMenus();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button moves one folder level up; every other menu item only shows the
        // in-development message and is still reported as handled.
        if(item.getItemId() == android.R.id.home){
            moveToLevelUp();
            return true;
        }
        inDevelopingMessage();
        return true;
    }
    //----------------------------------------------------------------------------------------------
    public void initBottomMenus() {
        // Inflated with bottomSheetMenu as the parent for layout params but not attached;
        // handleListItemClick attaches it through showWithSheetView.
        nodeBottomMenuLayout = (LinearLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.menu_bottom_node_bin_settings, bottomSheetMenu, false);

        // All four items route to nodeMenuItemClick, which picks the action from the clicked
        // view's id.
        nodeBottomMenuLayout.findViewById(R.id.itemDownload).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.item2).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.item3).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.item4).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });

        fileIconImageView = nodeBottomMenuLayout.findViewById(R.id.imageFolder);
        fileNameTextView  = nodeBottomMenuLayout.findViewById(R.id.fileName);
        fileInfoTextView  = nodeBottomMenuLayout.findViewById(R.id.fileInfo);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void loadRootNode() {
        MyLog.d(TAG, "loadRootNode() " + ((rootNode != null) ? rootNode.toString() : " null"));
        // Fetches the current root node by id. Failures are ignored, so in that case the children
        // are not reloaded from the server.
        RequestService.getInstance().getNodeById(Settings.getContext(), rootNode.getId(), new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node node) {
                Log.d(TAG, "loadRootNode().onRequestSuccess()");
                handleLoadRootNode(node);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    protected void handleLoadRootNode(Node node) {
        // Stores the server copy locally, then reloads the children, but only while the fragment
        // is still attached. The comparison is only logged and does not gate the reload.
        if(node != null) {
            Log.d(TAG, "handleLoadRootNode() = " + node.getName());
            GreenDaoController.getInstance().storeNode(node, null);

            Log.d(TAG, " <> compare current = " + rootNode.getName() + " " + rootNode.getUpdatedAt() + " server = " + node.getName() + " " + node.getUpdatedAt());
            if(isAdded()) {
                Log.d(TAG, "Need -- loadNodeListFromServer()");
                loadNodeListFromServer();
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void loadNodeListFromServer() {
        openProgress();
        // Progress is closed in both onCompleted and onError. onNeedAbort always
        // returns false, so a load never stops early.
        NodesLoader nodesLoader = new NodesLoader(Settings.getContext(), new NodesLoader.INodesLoaderListener(){
            @Override
            public void onCompleted(NodesLoader loader) {
                closeProgressBars();
                // The loaded children replace the cached list in handleLoadNodeListFromServer; on
                // error nothing is replaced.
                NodeList resultList = loader.getResultList();
                handleLoadNodeListFromServer(resultList);
            }

            @Override
            public void onError(NodesLoader loader) {
                closeProgressBars();
            }

            @Override
            public boolean onNeedAbort() {
                return false;
            }
        });

        nodesLoader.loadNodes(rootNode.getId());
    }
    //----------------------------------------------------------------------------------------------
    protected void handleLoadNodeListFromServer(NodeList resultList) {
        // Replaces the stored children of rootNode with resultList. On success, subscribers are
        // asked to redraw the list for that id; a failure is silent.
        GreenDaoController.getInstance().renewNodeList(resultList, rootNode.getId(), new GreenDaoController.BaseListener() {
            @Override
            public void onRequestSuccess(Object o) {
                EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {}
        });
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int moveToLevelUp() {
        // Returns 0 when there is no current node or it is already the bin root, and 1 after
        // replacing this fragment with one showing the parent. For example, inside a folder whose
        // parent is the bin root, the bin root is shown; at the bin root itself nothing happens.
        if(rootNode == null) {
            return 0;
        }
        if(rootNode.getId().equals(binRootNodeId)) {
            return 0;
        }
        String upNodeId = rootNode.getParentId();
        Bundle bundle = new Bundle();
        bundle.putString("parent.nodeId.extra", upNodeId);
        fragmentTransaction.replaceFragment(BinFragment.class.getName(), bundle);
        return 1;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void defineRootNode() {
        // Builds the section root locally from the trash id, with the fixed name "bin" and the
        // parent "MAIN_ROOT", without asking the server.
        rootNode = new Node();
        rootNode.setId(sectionRootNodeId);
        rootNode.setName("bin");
        rootNode.setParentId("MAIN_ROOT");
        MyLog.d(TAG, "defineRootNode()");
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void handleListItemClick(int actionCode, int position) {
        hideKeyboard();
        // A position of -1 carries no item, so the click is ignored.
        if(position == -1){
             return;
        }
         selectedNode = currentNodeList.get(position);
         // 1 - open the item, 2 - show its bottom menu
         if(1 == actionCode) {
             // A file is downloaded for viewing. A folder opens as a new BinFragment on its id, so
             // browsing stays inside the bin.
             if(selectedNode != null && selectedNode.isFile()) {
                 downloadFileForView(selectedNode);
             } else {
                 Bundle bundle = new Bundle();
                 bundle.putString("parent.nodeId.extra", selectedNode.getId());
                 fragmentTransaction.replaceFragment(BinFragment.class.getName(), bundle);
             }
             return;
         }
         if(2 == actionCode) {
             prepareBottomMenu(selectedNode);
             // The peek height of 340 dp is converted to pixels with the screen density; for
             // example, a density of 2.0 gives 680 px.
             float density = getActivity().getResources().getDisplayMetrics().density;
             bottomSheetMenu.setPeekSheetTranslation(density * 340.0F);
             bottomSheetMenu.showWithSheetView(nodeBottomMenuLayout);
         }
    }
    //----------------------------------------------------------------------------------------------
    private void prepareBottomMenu(Node node) {
        // Files show their size and update time, and folders only the time. The download item is
        // visible for files only.
        String dataLine =  (node.isFile()) ? Util.convertFileSize(node.getSize()) + ", " + Util.getTimeZone(node.getUpdatedAt()) : Util.getTimeZone(node.getUpdatedAt());

        if(node.isFile()) {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.VISIBLE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.GONE);
        }

        // The icon is picked from the name and the file flag.
        fileIconImageView.setImageResource(MimeType.getIconForFile(node.getName(), node.isFile(), false));
        fileNameTextView.setText(node.getShortName());
        fileInfoTextView.setText(dataLine);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void loadLocalNodeList() {
        MyLog.d(TAG, "loadLocalNodeList() " + ((rootNode != null) ? rootNode.toString() : " null"));
        // Reads the cached children of rootNode. A null list posts nothing, and errors are only
        // printed.
        GreenDaoController.getInstance().getNodeListByParentId(rootNode.getId(), new GreenDaoController.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList nodeList) {
                if(nodeList != null) {
                    EventBus.getDefault().post(new MsgLocalNodeListLoaded(rootNode.getId(), nodeList));
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                if(e != null) {
                    e.printStackTrace();
                }
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getEmptyDummyLayoutId() {
        // The bin root gets its own empty placeholder; subfolders use the generic empty-folder
        // layout.
        if(rootNode.getId().equals(sectionRootNodeId)) {
            return R.layout.inc_empty_bin;
        }
        return R.layout.inc_empty_folder;
    }

    /**
     * The first attempt keeps the node's current name; handleUndoDeleteMarkError deals with a name
     * conflict.
     */
    private void tryRecoveryNode(Node delNode) {
        nodeForRecovery = delNode;
        newRecoveryName = nodeForRecovery.getName();
        recoveryNode();
    }

    private void showRenameNodeDialogForRecovery() {
        // Only the neutral button acts: it takes the edited name and retries the restore. The
        // positive button does nothing, and the negative button just closes the dialog, leaving
        // the node in the bin.
        DialogFragment dialog = WarningRenameBeforeReceive.newInstance(newRecoveryName, nodeForRecovery.isFile(), new BaseDialogFragment.CustomNoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
            }

            @Override
            public void onDialogNeutralClick(DialogFragment dialog) {
                WarningRenameBeforeReceive currentDialog = (WarningRenameBeforeReceive) dialog;
                // get new name for recoveryNode
                newRecoveryName = currentDialog.getNewName();
                recoveryNode();
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void recoveryNode() {
        // The progress opened here is closed in handleRecoveryNode or handleUndoDeleteMarkError,
        // but only if the fragment is still attached.
        openProgress();
        RequestService.getInstance().performUndoDeletedMark(Settings.getContext(), null, nodeForRecovery.getId(), newRecoveryName, new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String result) {
                handleRecoveryNode();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                handleUndoDeleteMarkError(e);
            }
        });
    }

    private void handleRecoveryNode() {
        // If the fragment is detached when the reply arrives, nothing is shown or refreshed.
        if (!isAdded()){ return;}
        closeProgress();
        if(restoreToMyFiles) {
            showSnackMessageLong(getString(R.string.msg_object_was_recovered_to_myfiles));
        } else {
            showSnackMessageLong(getString(R.string.msg_object_was_recovered_from_bin));
        }
        fullListRefresh();
    }

    private void handleUndoDeleteMarkError(SpiceException e) {
        if (!isAdded()){return; }

        closeProgress();
        // Only a 422 reply whose body matches one of the two texts gets special handling. Any
        // other status, a non-HTTP cause or an unmatched body falls through to the generic error
        // message at the end.
        if(e.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException hce = (HttpClientErrorException) e.getCause();
            if (hce.getStatusCode().value() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
                String errorMessage = hce.getResponseBodyAsString();
                if (errorMessage != null && errorMessage.contains("taken")) {
                    // means parentFolder contains a file with such name - need create newName
                    newRecoveryName = RegExp.nextFileName(newRecoveryName);
                    // The proposed name is shown for the user to confirm or edit before the
                    // restore is retried.
                    showRenameNodeDialogForRecovery();
                    return;
                }
                if (errorMessage != null && errorMessage.contains("Unable to restore to original location")) {
                    // The original location is gone: move the node into MyFiles instead
                    String targetParentId = UserData.getMyFilesNodeId();
                    // The node is moved under the current recovery name. If the move fails, that failure
                    // comes back through this same handler, so a "taken" reply there opens the
                    // rename dialog.
                    RequestService.getInstance().moveNodeToAnotherParent(Settings.getContext(), nodeForRecovery.getId(), newRecoveryName, targetParentId, new RequestService.BaseListener(){
                            @Override
                            public void onRequestSuccess(Object success) {
                                // Success is announced through EventBus, and the whole list is
                                // reloaded.
                                EventBus.getDefault().post(new MsgShowText(R.string.msg_file_was_recovered_in_my_files));
                                fullListRefresh();
                            }

                            @Override
                            public void onRequestFailure(SpiceException exception) {
                                handleUndoDeleteMarkError(exception);
                            }
                        });
                    return;
                }
            }
        }
        // Any error not handled above only shows a generic message and leaves the node in the bin.
        EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_recovery_node_try));
    }

    private void showDestroyNodeDialog(final Node node) {
        // The node is destroyed only after a positive confirmation. The dialog is closed first,
        // and both buttons allow for a null dialog.
        WarningDeleteDialog dialog = WarningDeleteDialog.newInstance(new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                if(dialog != null) {
                    dialog.dismiss();
                }
                performDestroyNode(node);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                if(dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void performDestroyNode(Node node) {
        // The progress closes on both outcomes; a failure shows no message.
        openProgress();
        RequestService.getInstance().performDestroyNode(getActivity(), node.getId(), new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String success) {
                closeProgress();
                handleDestroyNode();
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                closeProgress();
            }
        });
    }

    private void handleDestroyNode() {
        // The snack message and refresh are skipped once the fragment is detached.
        if (!isAdded()){ return;}
        showSnackMessageLong(getString(R.string.msg_object_was_deleted_forever));
        fullListRefresh();
    }

    private void showFileInfo() {
        // Opens a new MainActivity that shows FileInfoFragment for the selected node. The node
        // travels in the nested bundle as a Serializable.
        Bundle args = new Bundle();
        args.putSerializable("node", selectedNode);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", FileInfoFragment.class.getName());
        intent.putExtra("args.fragment.extra", args);
        getActivity().startActivity(intent);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void redrawScreenList(NodeList nodeList, boolean loadingMode) {
        // The multi-select action is hidden after every redraw, whatever the list size.
        super.redrawScreenList(nodeList, loadingMode);
        if(currentNodeList.size() > 1) {
            if(mMenu != null) {
                mMenu.findItem(R.id.action_multyselect).setVisible(false);
            }
        } else {
            if(mMenu != null) {
                mMenu.findItem(R.id.action_multyselect).setVisible(false);
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // initNodeList runs each time the fragment starts, not only on first creation.
        initNodeList();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
    }
    //----------------------------------------------------------------------------------------------
    public void nodeMenuItemClick(View caller) {
        // The sheet is closed before the action runs. Every action uses selectedNode from the last
        // long-press (actionCode 2), and unknown ids show the in-development message.
        bottomSheetMenu.dismissSheet();
        switch (caller.getId()) {
            case R.id.item2 : {
                showFileInfo();
                break;
            }
            case R.id.item4 : {
                // remove
                showDestroyNodeDialog(selectedNode);
                break;
            }
            case R.id.item3 : {
                // recover
                tryRecoveryNode(selectedNode);
                break;
            }
             case R.id.itemDownload : {
                 // download
                 downloadFileToDefaultDir(selectedNode);
                 break;
             }
             default: {
                 inDevelopingMessage();
             }
        }
    }

    //----------------------------------------------------------------------------------------------
}
