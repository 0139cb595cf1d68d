/*
 * Browses one folder of the backup storage, starting from the backup root id that
 * BackupStatusController supplies. Folder contents load in two ways: the stored children are read
 * from GreenDao and posted as MsgLocalNodeListLoaded, while a server refresh reloads the folder
 * node, stores it, loads its children with NodesLoader, renews the stored children and posts
 * MsgRedrawNodeList. Taps open subfolders as new instances of this fragment, contacts as a detail
 * screen and other files for viewing. A node's menu opens a bottom sheet whose actions all work on
 * selectedNode. Sharing first shows a warning, then lets the user pick recipients, copies the node
 * into the user's My Files folder and creates shares on that copy.
 */
package com.selrenix.valocloud.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.utils.NodesLoader;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgLocalNodeListLoaded;
import com.selrenix.valocloud.eventbus.message.actions.ui.MsgRedrawNodeList;
import com.selrenix.valocloud.fragments.warnings.WarningActionOnCopyFromBackup;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BackupFileListFragment extends BaseDownloadFragment {

    private String mainRootId;

    private TextView fileInfoTextView;
    private TextView fileNameTextView;
    private ImageView fileIconImageView;

    private LinearLayout nodeBottomMenuLayout;
    private FloatingActionButton fab;

    /**
     * Filled from the user picker's result and read by createShares once the copy finishes;
     * readOnly starts as true.
     */
    private ArrayList<String> userIdsList = null;
    /**
     * Reused for each share request: cleared and refilled with the single selected node id.
     */
    private ArrayList<String> nodesIds = new ArrayList<>();

    private boolean readOnly = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class's onCreate already sees the backup
        // root id.
        sectionRootNodeId = BackupStatusController.getRootBackupNodeId();
        super.onCreate(savedInstanceState);

        // defineRootNode is overridden below with an empty body, so this call leaves rootNode as
        // the base class set it.
        if (rootNode == null) {
            defineRootNode();
        }

        // A folder named exactly "images" gets the My Photos title instead of its own name.
        if (rootNode != null && rootNode.getName().equals("images")) {
            setTitle(getString(R.string.label_my_photos));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        fab =  view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bottom sheet view is built once here and reused for every node; prepareBottomMenu
        // refills it before each showing.
        initBottomMenus();
        initNodeList();
    }

    @Override
    protected void loadRootNode() {
        // Refreshes the folder node itself before its children; if that request fails, the
        // children are still loaded.
        RequestService.getInstance().getNodeById(Settings.getContext(), rootNode.getId(),
                new RequestService.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node result) {
                        handleLoadRootNode(result);
                    }

                    @Override public void onRequestFailure(SpiceException spiceException) {
                        if(isAdded()){
                            loadNodeListFromServer();
                        }
                    }
                });
    }

    protected void handleLoadRootNode(Node result) {
        // A null result stops here, so neither the node is stored nor the child list loaded.
        if(result != null){
            GreenDaoController.getInstance().storeNode(result, null);

            if(isAdded()){
                loadNodeListFromServer();
            }
        }
    }

    @Override
    protected void loadLocalNodeList(){
        // Results are not drawn here but posted on the EventBus with the folder id; a null list
        // posts nothing and a failure is only logged.
        GreenDaoController.getInstance().getNodeListByParentId(rootNode.getId(),
                2, new GreenDaoController.BaseListener<NodeList>() {
                    @Override
                    public void onRequestSuccess(NodeList result) {
                        if(result != null){
                            EventBus.getDefault().post(new MsgLocalNodeListLoaded(rootNode.getId(), result));
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        if(spiceException != null){
                            spiceException.printStackTrace();
                        }
                    }
                });
    }

    /**
     * All four actions route to nodeMenuItemClick, which tells them apart by view id.
     */
    public void initBottomMenus() {
        LayoutInflater inflater = LayoutInflater.from(context);
        nodeBottomMenuLayout = (LinearLayout) inflater.inflate(R.layout.menu_bottom_node_backup_settings, bottomSheetMenu, false);

        nodeBottomMenuLayout.findViewById(R.id.itemDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.itemProps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.itemDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nodeMenuItemClick(v);
            }
        });

        fileIconImageView = nodeBottomMenuLayout.findViewById(R.id.imageFolder);
        fileNameTextView = nodeBottomMenuLayout.findViewById(R.id.fileName);
        fileInfoTextView = nodeBottomMenuLayout.findViewById(R.id.fileInfo);
    }

    /**
     * Asks the server to mark the node deleted; callbacks check isAdded before touching the UI,
     * and a failure only shows an error snackbar.
     */
    private void moveNodeToBin(final Node node) {
        openProgress();

        RequestService.getInstance().performMarkAsDeleted(getActivity(), node.getId(),
                new RequestService.BaseListener<String>() {
                    @Override
                    public void onRequestSuccess(String result) {
                        closeProgress();
                        if (isAdded()) {
                            handleMoveNodeToBin();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        closeProgress();
                        if (isAdded()) {
                            showSnackMessageLong(getString(R.string.msg_error_on_delete_node_try));
                        }
                    }
                });
    }

    /**
     * After a move to the bin the list is fully refreshed and the local database is flagged for
     * cleaning.
     */
    private void handleMoveNodeToBin(){
        showSnackMessageLong(getString(R.string.msg_object_was_moved_to_bin));
        fullListRefresh();

        needCleanLocalDataBase = true;
    }

    /**
     * Opens MainActivity hosting FileInfoFragment, passing the node and extraNeedCopyToMyFiles set
     * to true through the same extras used for other screens.
     */
    private void showFileInfo(Node node) {
        Intent i = new Intent(getActivity(), MainActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("node", node);
        bundle.putBoolean("extraNeedCopyToMyFiles", true);

        i.putExtra("name.fragment.extra", FileInfoFragment.class.getName());
        i.putExtra("args.fragment.extra", bundle);

        getActivity().startActivity(i);
    }

    /**
     * The recipient picker opens only after the warning's positive button; the negative button
     * just dismisses it.
     */
    private void shareFileFromBackup() {
        WarningActionOnCopyFromBackup dialog = WarningActionOnCopyFromBackup.newInstance(new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                if(dialog != null){
                    dialog.dismiss();
                }
                openSelectUsersActivity(selectedNode);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                if(dialog != null){
                    dialog.dismiss();
                }
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Request code 201 is the one onActivityResult matches to continue the share.
     */
    private void openSelectUsersActivity(Node selectNode) {
        nodesIds.clear();
        nodesIds.add(selectNode.getId());

        Bundle bundle = new Bundle();
        bundle.putSerializable("nodesIds", nodesIds);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", UsersForSharingFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);

        startActivityForResult(intent, 201);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for 201 continues; without a "readOnly" extra the shares default to
        // read-only.
        if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            userIdsList = data.getStringArrayListExtra("userIdsList");
            readOnly = data.getBooleanExtra("readOnly", true);

            processShare();
        }
    }

    private void processShare() {
        copyNodeToMyFilesFolder();
    }

    private void copyNodeToMyFilesFolder() {
        openProgress();

        // The backup node is copied into the folder returned by UserData.getMyFilesNodeId(), and
        // shares are created for the copy's id, not the backup node's. A failed copy shows an
        // error and creates no shares.
        RequestService.getInstance().performCopyNodeFromBackup(Settings.getContext(),
                selectedNode.getId(), UserData.getMyFilesNodeId(),
                new RequestService.BaseListener<Node>() {
                    @Override
                    public void onRequestSuccess(Node result) {
                        closeProgress();

                        ArrayList<String> arrayList = new ArrayList<String>();
                        arrayList.add(result.getId());

                        createShares(arrayList, userIdsList, readOnly);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        closeProgress();
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_copy_file_before_share));
                    }
                });
    }

    private void createShares(final List<String> currentNodesIds, final List<String> userIds, final boolean ro) {

        // With no node ids or no users nothing is sent and no progress or message is shown; ro
        // applies to every share in the request.
        if (currentNodesIds != null && currentNodesIds.size() > 0 && userIds != null && userIds.size() > 0) {
            openProgress();
            RequestService.getInstance().performCreateShares(Settings.getContext(),
                    currentNodesIds, userIds, ro, new RequestService.BaseListener<ShareList>() {
                        @Override
                        public void onRequestSuccess(ShareList result) {
                            closeProgress();
                            EventBus.getDefault().post(new MsgShowText(R.string.msg_permissions_have_been_updated));
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            closeProgress();
                            EventBus.getDefault().post(new MsgShowText(
                                    com.selrenix.valocloud.R.string.error_msg_failed_to_share));
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void loadNodeListFromServer() {
        // NodesLoader fetches the children of rootNode; onNeedAbort always returns false, so this
        // fragment never cancels it.
        openProgress();

        new NodesLoader(Settings.getContext(),
                new NodesLoader.INodesLoaderListener(){
                    @Override
                    public void onCompleted(NodesLoader nodesLoader) {
                        closeProgressBars();
                        handleLoadNodeListFromServer(nodesLoader.getResultList());
                    }

                    @Override
                    public void onError(NodesLoader nodesLoader) {
                        closeProgressBars();
                        // On error the list is still redrawn, from whatever is already stored for
                        // this folder.
                        EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
                    }

                    @Override
                    public boolean onNeedAbort() {
                        return false;
                    }
                })
        .loadNodes(rootNode.getId());
    }

    protected void handleLoadNodeListFromServer(NodeList result) {
        // Replaces the stored children of this folder with the server list, then asks the view to
        // redraw through the EventBus.
        GreenDaoController.getInstance().renewNodeList(result, rootNode.getId(),
                new GreenDaoController.BaseListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
                    }

                    @Override public void onRequestFailure(SpiceException spiceException) {
                    }
                });
    }

    private void showContactDetail(Node node) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("node", node);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", AllContactsDetailFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);

        getActivity().startActivity(intent);
    }

    @Override
    protected void handleListItemClick(int viewType, int nodePosition) {

        // viewType 1 is a tap on the item itself and 2 a tap on its menu; a position of -1 means
        // no item was hit.
        hideKeyboard();

        // Case of clicked not on the item
        if (nodePosition == -1) {
            return;
        }

        selectedNode = currentNodeList.get(nodePosition);

        if (1 == viewType) {
            // Case of click on the item

            if (selectedNode.isFile()) {

                // A file whose current version carries contact metadata opens the contact detail;
                // the null checks cover versions or metadata that are absent.
                if (selectedNode.getCurrentVersion() != null
                        && selectedNode.getCurrentVersion().getMetaData() != null
                        && selectedNode.getCurrentVersion().getMetaData().getContact() != null) {

                    showContactDetail(selectedNode);

                } else {

                    downloadFileForView(selectedNode);

                }

            } else {
                // Folders open in a new activity running this fragment, with the folder id as its
                // parent.
                Bundle bundle = new Bundle();
                bundle.putString("parent.nodeId.extra", selectedNode.getId());
                fragmentTransaction.displayActivityWithFragment(
                        BackupFileListFragment.class.getName(),
                        bundle,
                        MainActivity.class,
                        true);
            }
        } else if (2 == viewType) {

            // Case of some Menu was clicked for the node

            closeSearchWidget();

            prepareBottomMenu(selectedNode);

            float density = getActivity().getResources().getDisplayMetrics().density;
            // The sheet peeks 340 density-independent pixels; on a screen with density 2.0 that is
            // 680 pixels.
            bottomSheetMenu.setPeekSheetTranslation(density * 340);
            bottomSheetMenu.showWithSheetView(nodeBottomMenuLayout);
        }
    }

    public void nodeMenuItemClick(View v) {
        // The sheet is closed first, whichever action is picked.
        bottomSheetMenu.dismissSheet();


        switch (v.getId()) {
            case R.id.item2:
                // Share
                shareFileFromBackup();

                break;
            case R.id.itemDelete:
                // Delete
                moveNodeToBin(selectedNode);

                break;
            case R.id.itemDownload:
                // Download
                downloadFileToDefaultDir(selectedNode);

                break;
            case R.id.itemProps:
                // File Info
                showFileInfo(selectedNode);

                break;
            default:
                inDevelopingMessage();

                break;
        }

    }

    private void prepareBottomMenu(Node node) {

        String infoText = "";
        if (node.isFile()) {
            // Files show size and update time, folders only the update time; the download action
            // is hidden for folders.
            infoText = Util.convertFileSize(node.getSize()) + ", " + Util.getTimeZone(node.getUpdatedAt());
        } else {
            infoText = Util.getTimeZone(node.getUpdatedAt());
        }

        if (node.isFile()) {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.VISIBLE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.GONE);
        }

        fileIconImageView.setImageResource(MimeType.getIconForFile(node.getName(), node.isFile(), false));
        fileNameTextView.setText(node.getShortName());
        fileInfoTextView.setText(infoText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                moveToLevelUp();
                break;
            default:
                inDevelopingMessage();
                break;
        }

        return true;
    }

    @Override
    public int moveToLevelUp() {
        // A folder without a parent id is the top level, so the activity finishes. Otherwise the
        // parent opens in a new activity. The method returns 1 in both cases.
        if (rootNode.getParentId() == null) {
            getActivity().finish();
        } else {
            String rootNodeId = mainRootId;

            if (rootNode != null) {
                rootNodeId = rootNode.getParentId();
            }

            Bundle bundle = new Bundle();
            bundle.putString("parent.nodeId.extra", rootNodeId);
            fragmentTransaction.displayActivityWithFragment(
                    BackupFileListFragment.class.getName(),
                    bundle,
                    MainActivity.class,
                    true);
        }

        return 1;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void defineRootNode() {
    }

    @Override
    protected void handlePermissionRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.handlePermissionRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return R.layout.inc_empty_folder;
    }
}
