/*
 * Lists the nodes other users have shared with the current user, starting from a synthetic top
 * level that has no server record. Opening a folder replaces this fragment with a new one whose
 * parent node id is passed in the bundle. After the view is created, the user list is fetched
 * first, then the cached children and the server children of the current root are loaded; server
 * results are stored through GreenDao and a redraw message is posted on the EventBus. Two bottom
 * sheets carry the actions: a FAB sheet for creating folders and uploading, and a node sheet whose
 * items are shown or hidden from each node's permissions. While the fragment is started it listens
 * on a websocket channel for the user's shares and reloads the top-level list when a change event
 * arrives.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.selrenix.valocloud.activity.MoveNodeActivity;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgLocalNodeListLoaded;
import com.selrenix.valocloud.eventbus.message.actions.ui.MsgRedrawNodeList;
import com.selrenix.valocloud.eventbus.message.phoenix.MessageNodeChanged;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.Permissions;
import com.selrenix.valocloud.model.Share;
import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.phoenix.WebSocketController;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.upload.FileUploader;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Works on base-class state (rootNode, currentNodeList, selectedNode, bottomSheetMenu,
 * originalUserList); selectedNode is assigned in handleListItemClick and is the node that every
 * node-sheet action uses.
 */
public class ShareFilesFragment extends BaseDownloadFragment {
    /**
     * Comparing rootNode's id with this value decides which server list is requested, whether Move
     * is offered, which empty layout is shown and whether going up stops.
     */
    public static final String ROOT_NODE_ID = "ROOT_SHARED_TO_ME";

    private FileUploader fileUploader;
    private LinearLayout fabBottomMenuLayout;
    /**
     * Header of the FAB sheet, rewritten on each FAB click with the current folder's title.
     */
    private TextView fabBottomMenuHeader;
    private ImageView fileIconImageView;
    /**
     * Offline badge in the node sheet, shown or hidden by prepareBottomMenu for each selected
     * node.
     */
    private ImageView offlineIconImageView;
    private LinearLayout nodeBottomMenuLayout;
    private TextView fileNameTextView;
    private TextView fileInfoTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // These base-class fields are assigned before super.onCreate, so they already hold the
        // shared-section values while it runs; both root ids point to the synthetic top level, and
        // the sharing and link icons are switched off.
        sectionRootNodeId = ROOT_NODE_ID;
        shareRootNodeId = ROOT_NODE_ID;
        flagNoShowSharingIcon = true;
        flagNoShowLinksIcon = true;
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The FAB starts hidden and becomes visible only when the root is a folder whose
        // permissions exist and allow writing; a file root or a root without permissions keeps it
        // gone.
        fab.setVisibility(View.GONE);

        Permissions permissions = rootNode.getPermissions();
        if (permissions != null && !rootNode.isFile()) {
            if (permissions.isWritable()) {
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFabClick();
                    }
                });
            }

        }
        return view;
    }

    private void onFabClick() {
        hideKeyboard();
        // Converts 340 dp to pixels for the sheet's peek offset; at density 2.0 this gives 680 px.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        float dpAsPixels = 340 * scale;
        bottomSheetMenu.setPeekSheetTranslation(dpAsPixels);

        StringBuilder stringBuilder = new StringBuilder();
        // The header reads as the localized "add to" prefix, a space, then the current title.
        stringBuilder.append(getString(R.string.msg_add_to)).append(" ").append(getTitle());
        fabBottomMenuHeader.setText(stringBuilder.toString());

        bottomSheetMenu.showWithSheetView(fabBottomMenuLayout);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both sheet layouts are built after the base view setup and before any loading starts;
        // loadUsersList begins the chain that ends in loading the node lists.
        initBottomMenus();
        loadUsersList();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes up one level; every other item only shows the in-development message, and true
        // is returned in both cases so the event counts as handled.
        if (id == android.R.id.home) {
            moveToLevelUp();
        } else {
            inDevelopingMessage();
        }
        return true;
    }

    public void initBottomMenus() {
        // Inflated with attachToRoot false, so the layout is only handed to showWithSheetView when
        // the FAB is tapped; context must already be set here.
        fabBottomMenuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menu_bottom_fab, bottomSheetMenu, false);
        fabBottomMenuHeader = fabBottomMenuLayout.findViewById(R.id.fabBottomMenuHeader);
        LinearLayout item1 = fabBottomMenuLayout.findViewById(R.id.itemMakeCurrent);
        LinearLayout item2 = fabBottomMenuLayout.findViewById(R.id.item2);
        LinearLayout item3 = fabBottomMenuLayout.findViewById(R.id.item3);
        LinearLayout item4 = fabBottomMenuLayout.findViewById(R.id.item4);
        // The four items share one handler that switches on the clicked view's id.
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabBottomMenuItemClick(view);
            }
        });
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabBottomMenuItemClick(view);
            }
        });
        item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabBottomMenuItemClick(view);
            }
        });
        item4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabBottomMenuItemClick(view);
            }
        });

        // Same pattern for the node sheet: every item routes to nodeMenuItemClick, which switches
        // on the view id.
        nodeBottomMenuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menu_bottom_node_shared_settings, bottomSheetMenu, false);
        LinearLayout itemDownload = nodeBottomMenuLayout.findViewById(R.id.itemDownload);
        LinearLayout itemMove = nodeBottomMenuLayout.findViewById(R.id.itemMove);
        LinearLayout itemRename = nodeBottomMenuLayout.findViewById(R.id.itemRename);
        LinearLayout itemInfo = nodeBottomMenuLayout.findViewById(R.id.itemInfo);
        LinearLayout itemCancelShare = nodeBottomMenuLayout.findViewById(R.id.itemCancelShare);
        LinearLayout itemDelete = nodeBottomMenuLayout.findViewById(R.id.itemDelete);
        LinearLayout itemOfflineMode = nodeBottomMenuLayout.findViewById(R.id.itemOfflineMode);

        itemDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });
        itemMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });
        itemRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });
        itemInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });
        itemCancelShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });
        itemDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });
        itemOfflineMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nodeMenuItemClick(view);
            }
        });

        // Header views of the node sheet, refilled by prepareBottomMenu each time the sheet opens.
        fileIconImageView = nodeBottomMenuLayout.findViewById(R.id.imageFolder);
        offlineIconImageView = nodeBottomMenuLayout.findViewById(R.id.offlineLabelImageView);
        fileNameTextView = nodeBottomMenuLayout.findViewById(R.id.fileName);
        fileInfoTextView = nodeBottomMenuLayout.findViewById(R.id.fileInfo);
    }

    public void fabBottomMenuItemClick(View view) {
        int id = view.getId();
        // The sheet is dismissed first for any clicked item, including an id that matches no case.
        bottomSheetMenu.dismissSheet();
        switch (id) {
            case (R.id.itemMakeCurrent): {
                showCreateNewFolderDialog();
                break;
            }
            case (R.id.item2): {//Upload file from Gallery
                // Each upload source must pass checkIfCanUpload first; when it returns false
                // nothing opens.
                if(checkIfCanUpload()){
                    getFileFromGallery();
                }
                break;
            }
            case (R.id.item3): {//Make photo and Upload
                if(checkIfCanUpload()){
                    tryTakePhoto();
                }
                break;
            }
            case (R.id.item4): {//Upload file from device
                if(checkIfCanUpload()){
                    getFileFromDevice();
                }
                break;
            }
        }
    }

    private void showCreateNewFolderDialog() {
        CreateFolderDialog.newInstance(new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                CreateFolderDialog dlg = (CreateFolderDialog) dialog;
                // The name is read before the dialog is dismissed and is sent exactly as typed,
                // with no local check.
                String folderName = dlg.getEtFolderView().getText().toString();
                dialog.dismiss();
                performCreateFolder(folderName);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        }, getActivity().getString(R.string.label_new_folder)).show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Создание папки и ее отображение в интерфейсе
     */
    public void performCreateFolder(String designation) {
        openProgress();
        // Creates the folder under the current rootNode with type "folder"; on success the whole
        // list is reloaded instead of adding newFolder locally.
        RequestService.getInstance().performCreateFolderNode(getActivity(), rootNode.getId(), designation, "folder", new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node newFolder) {
                closeProgress();
                fullListRefresh();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
                try {
                    // Matches the error body text: one containing "name":["taken"] gives the
                    // already-exists message, "name":["is invalid"] the invalid-name message,
                    // anything else the generic failure. When the cause is null or not an
                    // HttpClientErrorException, the cast or call throws and the catch posts the
                    // generic failure.
                    if(((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"taken\"]")){
                        EventBus.getDefault().post(new MsgShowText(R.string.title_folder_with_this_name_already_exists));
                    }else if(((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"is invalid\"]")){
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_invalid_name));
                    } else {
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_create_folder));
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_create_folder));
                }
            }
        });
    }

    ///////Menu Fab-Button tasks/////////////////
    private void getFileFromGallery() {
        if (checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // ACTION_PICK over the external image store, wrapped in a chooser; code 101 is shared
            // with the device picker, so onActivityResult uploads both results the same way.
            Intent intent = Intent.createChooser(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getString(R.string.title_file_chooser));
            try {
                startActivityForResult(intent, 101);
            } catch (ActivityNotFoundException ex) {
                showSnackMessageShort(getString(R.string.error_file_chooser));
            }
        } else {
            // Without the storage permission only the permission request is sent; no chooser opens
            // in this call.
            requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 205);
        }
    }

    private void getFileFromDevice() {
        if (checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Accepts any MIME type, limited to openable content so the returned Uri can be opened
            // as a stream.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            Intent fileIntent = Intent.createChooser(intent, getString(R.string.title_file_chooser));
            try {
                startActivityForResult(fileIntent, 101);
            } catch (ActivityNotFoundException ex) {
                showSnackMessageShort(getString(R.string.error_file_chooser));
            }
        } else {
            requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 204);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (101): {
                // A cancelled picker is ignored; any exception thrown by startFileUpload becomes a
                // short snack message instead of propagating.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        startFileUpload(data);
                    } catch (Exception ex) {
                        showSnackMessageShort(getString(R.string.error_msg_failed_to_upload_file));
                    }
                }
                break;
            }
            case (102): {
                if (resultCode == Activity.RESULT_OK) {
                    // A 102 result is used only when photoFullName holds a value; a null name is
                    // skipped.
                    if(photoFullName!=null){
                        processStoreNewPhoto(photoFullName);
                    }
                }
                break;
            }
        }
    }

    /////Menu Node-tasks///////
    private void prepareBottomMenu(Node node) {
        String fileInfo;
        StringBuilder stringBuilder = new StringBuilder();
        // Files show size and update time joined by ", ", folders only the update time.
        if (node.isFile()) {
            stringBuilder.append(Util.convertFileSize(node.getSize())).append(", ").append(Util.getTimeZone(node.getUpdatedAt()));
            fileInfo = stringBuilder.toString();
        } else {
            fileInfo = Util.getTimeZone(node.getUpdatedAt());
        }

        if (node.isFile()) {
            // Download is offered only for files.
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.VISIBLE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.GONE);
        }

        Permissions permissions = node.getPermissions();
        // When permissions is null, Move, Rename and Delete are hidden.
        if (permissions != null) {
            // Move also needs a real folder as root: at the synthetic top level an editable node
            // keeps Rename but has Move hidden.
            if (permissions.isEditable() && !rootNode.getId().equals(ROOT_NODE_ID)) {
                nodeBottomMenuLayout.findViewById(R.id.itemMove).setVisibility(View.VISIBLE);
            } else {
                nodeBottomMenuLayout.findViewById(R.id.itemMove).setVisibility(View.GONE);
            }
            if (permissions.isEditable()) {
                nodeBottomMenuLayout.findViewById(R.id.itemRename).setVisibility(View.VISIBLE);
            } else {
                nodeBottomMenuLayout.findViewById(R.id.itemRename).setVisibility(View.GONE);
            }

            if (permissions.isDeletable()) {
                nodeBottomMenuLayout.findViewById(R.id.itemDelete).setVisibility(View.VISIBLE);
            } else {
                nodeBottomMenuLayout.findViewById(R.id.itemDelete).setVisibility(View.GONE);
            }
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemMove).setVisibility(View.GONE);
            nodeBottomMenuLayout.findViewById(R.id.itemRename).setVisibility(View.GONE);
            nodeBottomMenuLayout.findViewById(R.id.itemDelete).setVisibility(View.GONE);
        }

        ////Cancel Share
        if (node.isHasMyShares()) {
            // Cancel share is shown only for nodes flagged as having the user's own shares.
            nodeBottomMenuLayout.findViewById(R.id.itemCancelShare).setVisibility(View.VISIBLE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemCancelShare).setVisibility(View.GONE);
        }

        // The offline item toggles: an offline node shows the badge and the cancel label, any
        // other mode shows the enable label.
        if(node.isOffline()==Node.MODE_OFFLINE){
            offlineIconImageView.setVisibility(View.VISIBLE);
            ((TextView)nodeBottomMenuLayout.findViewById(R.id.offlineModeLabelTextView)).setText(getText(R.string.label_cancel_offline));
        }else {
            offlineIconImageView.setVisibility(View.GONE);
            ((TextView)nodeBottomMenuLayout.findViewById(R.id.offlineModeLabelTextView)).setText(getText(R.string.label_offline_mode));
        }

        // The icon comes from the node's name and file flag; the shortened name is shown as the
        // title.
        fileIconImageView.setImageResource(MimeType.getIconForFile(node.getName(), node.isFile(), false));
        fileNameTextView.setText(node.getShortName());
        fileInfoTextView.setText(fileInfo);
    }

    public void nodeMenuItemClick(View view) {
        // Dismisses the sheet, then acts on selectedNode, which was set when the sheet was opened.
        bottomSheetMenu.dismissSheet();
        switch (view.getId()) {
            case (R.id.itemDownload): {
                downloadFileToDefaultDir(selectedNode);
                break;
            }
            case (R.id.itemMove): {
                moveNode(selectedNode);
                break;
            }
            case (R.id.itemCancelShare): {
                cancelShare(selectedNode);
                break;
            }
            case (R.id.itemDelete): {
                moveNodeToBin(selectedNode);
                break;
            }
            case (R.id.itemRename): {
                showRenameNodeDialog(selectedNode);
                break;
            }
            case (R.id.itemInfo): {
                showFileInfo();
                break;
            }
            case (R.id.itemOfflineMode):{
                moveToOfflineMode(selectedNode);
                break;
            }
        }
    }

    private void moveNodeToBin(Node node) {
        // Marks the node deleted on the server; the list is refreshed only on success, and a
        // failure shows the retry message.
        performMoveNodeToBin(node);
    }

    private void performMoveNodeToBin(Node node) {
        openProgress();
        RequestService.getInstance().performMarkAsDeleted(Settings.getContext(), node.getId(), new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String message) {
                closeProgress();
                handleMoveNodeToBin();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
                EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_delete_node_try));
            }
        });
    }

    private void handleMoveNodeToBin() {
        EventBus.getDefault().post(new MsgShowText(R.string.msg_object_was_moved_to_bin));
        fullListRefresh();
    }

    private void moveNode(Node node) {
        moveToMoveFolderFragment(node);
    }

    private void moveToMoveFolderFragment(Node node) {
        List<String> list = new ArrayList<>();
        list.add(node.getId());
        Intent intent = new Intent(getActivity(), MoveNodeActivity.class);
        // Only the Node is passed as an extra; because the activity starts it, the result under
        // code 1122 goes to the activity's onActivityResult, not this fragment's.
        intent.putExtra("extra.node.for.move", node);
        getActivity().startActivityForResult(intent, 1122);
    }

    private void showRenameNodeDialog(final Node node) {
        // The title depends on whether the node is a file or a folder, and the current name is
        // prefilled.
        String dialogTitle = node.isFile() ? getString(R.string.title_rename_file) : getString(R.string.title_rename_folder);
        RenameNodeDialog.newInstance(new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                RenameNodeDialog dlg = (RenameNodeDialog) dialog;
                String newName = dlg.getNodeNameEditText().getText().toString();
                dialog.dismiss();
                performRenameNode(node, newName);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        }, dialogTitle, node.getName()).show(getActivity().getSupportFragmentManager(), null);
    }

    public void performRenameNode(Node node, String newDesignation) {
        openProgress();
        // Renames by node id; on success the list is fully reloaded, as after creating a folder.
        RequestService.getInstance().performRenameNode(getActivity(), node.getId(), newDesignation, new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String node) {
                closeProgress();
                handleRenameNode();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
                try {
                    // Same body matching as folder creation; a taken name reports the
                    // folder-exists text even when a file is renamed.
                    if(((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"taken\"]")){
                        EventBus.getDefault().post(new MsgShowText(R.string.title_folder_with_this_name_already_exists));
                    }else if(((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"is invalid\"]")){
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_invalid_name));
                    } else {
                        EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_rename_node_try));
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_rename_node_try));
                }
            }
        });
    }

    private void handleRenameNode() {
        showSnackMessageLong(getString(R.string.msg_object_was_renamed));
        fullListRefresh();
    }

    private void cancelShare(Node node) {
        //get the shares of this node and cancel the ones that belong to me
        RequestService.getInstance().performGetSharesList(getActivity(), node.getId(), new RequestService.BaseListener<ShareList>() {
            @Override
            public void onRequestSuccess(ShareList shareList) {
                callBack_cancelShare(shareList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failed share lookup shows the generic failure and cancels nothing.
                EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_perform_operation));
            }
        });
    }

    private void callBack_cancelShare(ShareList shareList) {
        // A null or empty list does nothing. Each share owned by the current user gets its own
        // destroy request, so two matches cause two list refreshes and two snack messages.
        if (shareList != null && shareList.size() > 0) {
            String myUserId = UserData.getUserId();
            for (Share share : shareList) {
                if (share.getUserId().equals(myUserId)) {
                    destroyShare(share);
                }
            }
        }
    }

    private void destroyShare(Share share) {
        RequestService.getInstance().performDestroyShare(getActivity(), share.getId(), new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String response) {
                // Each successful destroy reloads the list, then confirms with a short snack.
                fullListRefresh();
                showSnackMessageShort(context.getString(R.string.msg_you_cancel_from_share));
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    /**
     * Linear search of originalUserList by id; returns null when the list was never loaded, is
     * empty or has no match.
     */
    private UserProfile getUserProfileById(String id){
        UserProfile userProfile = null;
        if(originalUserList!=null && originalUserList.size()>0){
            for(UserProfile profile: originalUserList){
                if(id.equals(profile.getId())){
                    userProfile = profile;
                    break;
                }
            }
        }
        return userProfile;
    }

    private void showFileInfo(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("node", selectedNode);
        // The owner profile can be null, for example when the user list failed to load, because
        // callBack_loadUsersList then stores null.
        bundle.putSerializable("extraUserProfile", getUserProfileById(selectedNode.getUserId()));

        // Opens FileInfoFragment inside a new MainActivity by passing the fragment's class name
        // and its argument bundle as extras.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", FileInfoFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Возврат на предыдущий родительский уровень
     */
    @Override
    public int moveToLevelUp() {
        // Returns 0 when no navigation happens and 1 after the fragment is replaced; a null
        // rootNode also gives 0.
        if (rootNode == null) return 0;

        //the "Shared to me" level is the root and has no level up
        if(rootNode.getId().equals(ROOT_NODE_ID)){
            return 0;
        }

        //starts load root node's parent
        String parentId = rootNode.getParentId();

        Bundle bundle = new Bundle();
        // The parent opens as a new ShareFilesFragment under the same extra key used when going
        // into a folder.
        bundle.putString("parent.nodeId.extra", parentId);
        fragmentTransaction.replaceFragment(ShareFilesFragment.class.getName(), bundle);
        return 1;
    }

    @Override
    protected void defineRootNode() {
        // Only the id and name are set here; loadRootNode uses the id to skip the server request
        // for this node.
        rootNode = new Node();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setName("shared");
    }

    @Override
    protected void handleListItemClick(int action, int position) {
        hideKeyboard();
        // -1 means no valid position and is ignored. A node that is still downloading ignores both
        // actions, although selectedNode has already been updated to it.
        if (position == -1) {
            return;
        }
        selectedNode = currentNodeList.get(position);

        if(selectedNode.isOffline()==Node.MODE_DOWNLOADING){
            return;
        }


        // Action 1 opens: a file is fetched for viewing, a folder replaces this fragment with one
        // rooted at it. Action 2 fills and opens the node sheet.
        if (1 == action) {
            if (selectedNode != null && selectedNode.isFile()) {
                getFileForView(selectedNode);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("parent.nodeId.extra", selectedNode.getId());
                fragmentTransaction.replaceFragment(ShareFilesFragment.class.getName(), bundle);
            }

        } else if (2 == action) {

            prepareBottomMenu(selectedNode);
            float scale = getActivity().getResources().getDisplayMetrics().density;
            // 280 dp peek offset, e.g. 560 px at density 2.0.
            float dpAsPixels = 280 * scale;
            bottomSheetMenu.setPeekSheetTranslation(dpAsPixels);
            bottomSheetMenu.showWithSheetView(nodeBottomMenuLayout);
        }
    }

    /**
     * Для Фрагмента SharedNodes своя логика отработки загрузки Корневой ноды
     * для Корневой ноды с ид "ROOT_SHARED_TO_ME" нет запроса на сервер.
     */
    @Override
    protected void loadRootNode() {
        // A real folder is fetched by id first, and its children load only after that fetch
        // succeeds; a failed fetch loads nothing.
        if (!rootNode.getId().equals(ROOT_NODE_ID)) {
            RequestService.getInstance().getNodeById(Settings.getContext(), rootNode.getId(), new RequestService.BaseListener<Node>() {
                @Override
                public void onRequestSuccess(Node node) {
                    handleLoadRootNode(node);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }
            });
        } else {
            loadNodeListFromServer();
        }
    }

    protected void handleLoadRootNode(Node node) {
        // The list loads only for a returned node and while the fragment is still added, since the
        // callback can arrive after it was removed.
        if (node != null && isAdded()) {
            loadNodeListFromServer();
        }
    }

    @Override
    public void initNodeList() {
        // Cached children of the current root are requested first, then the server list, whose
        // result is stored and redrawn.
        loadLocalNodeList();
        loadNodeListFromServer();
    }

    @Override
    protected void loadLocalNodeList() {
        GreenDaoController.getInstance().getNodeListByParentId(rootNode.getId(), new GreenDaoController.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(NodeList nodeList) {
                // Only a non-null list is posted, tagged with the current root id.
                if (nodeList != null) {
                    EventBus.getDefault().post(new MsgLocalNodeListLoaded(rootNode.getId(), nodeList));
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void loadNodeListFromServer() {
        openProgress();
        // At the synthetic top level the shared-to-me endpoint is used; inside a folder its
        // children are requested by id.
        if (rootNode.getId().equals(sectionRootNodeId)) {
            RequestService.getInstance().getSharedToMeNodes(Settings.getContext(), new RequestService.BaseListener<NodeList>() {
                @Override
                public void onRequestSuccess(NodeList nodeList) {
                    closeProgressBars();
                    if (nodeList != null) {
                        if (nodeList.size() > 0) {
                            for (Node node : nodeList) {
                                // Server nodes get the synthetic root as parent, so they carry the
                                // same parent id that loadLocalNodeList queries for this level.
                                node.setParentId(sectionRootNodeId);
                            }
                        }
                    }
                    handleLoadNodeListFromServer(nodeList);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // Errors go to the shared network handler; progress is closed on both
                    // outcomes.
                    handleNetworkException(spiceException);
                    closeProgressBars();
                }
            });

        } else {
            RequestService.getInstance().getNodeList(Settings.getContext(), rootNode.getId(), null, new RequestService.BaseListener<NodeList>() {
                @Override
                public void onRequestSuccess(NodeList nodeList) {
                    closeProgressBars();
                    handleLoadNodeListFromServer(nodeList);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    handleNetworkException(spiceException);
                    closeProgressBars();
                }
            });
        }
    }

    protected void handleLoadNodeListFromServer(final NodeList nodeList) {
        // Replaces the stored children of rootNode with the server list, then posts a redraw for
        // that root id; the response itself is not drawn here.
        GreenDaoController.getInstance().renewNodeList(nodeList, rootNode.getId(), new GreenDaoController.BaseListener() {
            @Override
            public void onRequestSuccess(Object nodeList) {
                EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }
        });
    }

    private void loadUsersList() {
        openProgress();
        // Requests all users with no filters; success and failure both continue to
        // callBack_loadUsersList.
        RequestService.getInstance().performGetUserList(Settings.getContext(), null, null, new RequestService.BaseListener<UserProfileList>() {
            @Override
            public void onRequestSuccess(UserProfileList userProfileList) {
                closeProgressBars();
                callBack_loadUsersList(userProfileList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgressBars();
                callBack_loadUsersList(null);
            }
        });
    }

    private void callBack_loadUsersList(UserProfileList userProfiles) {
        // Both outcomes end here, so the node list always loads; after a failure originalUserList
        // is null and owner lookups return null.
        originalUserList = userProfiles;
        initNodeList();
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        // The synthetic top level shows the empty-shared layout; any folder shows the empty-folder
        // layout.
        if (rootNode.getId().equals(sectionRootNodeId)) {
            return R.layout.inc_empty_shared;
        } else {
            return R.layout.inc_empty_folder;
        }
    }

    @Override
    protected void handlePermissionRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only delegates to the base handling.
        super.handlePermissionRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        //listen for changes of the current user's shares
        WebSocketController.getInstance().joinChannel("shares:" + UserData.getUserId());
    }
    @Override
    public void onStop() {
        super.onStop();
        // Leaves the channel joined in onStart, built from the same prefix and user id.
        WebSocketController.getInstance().leaveChannel("shares:" + UserData.getUserId());
    }
    @Override
    protected void onSharedRootNodeChanged(MessageNodeChanged messageNodeChanged) {
        // Change events trigger a reload only at the synthetic top level; inside a folder they are
        // ignored.
        if(ROOT_NODE_ID.equals(rootNode.getId())){
            loadNodeListFromServer();
        }
    }

    @Override
    public void redrawScreenList(NodeList newNodeList, boolean refreshData) {
        super.redrawScreenList(newNodeList, refreshData);
        // After the base redraw the multi-select action is hidden whatever the list size, as long
        // as the options menu exists.
        if (currentNodeList.size() > 1) {
            if (mMenu != null) {
                mMenu.findItem(R.id.action_multyselect).setVisible(false);
            }
        }else {
            if (mMenu != null) {
                mMenu.findItem(R.id.action_multyselect).setVisible(false);
            }
        }
    }
}
