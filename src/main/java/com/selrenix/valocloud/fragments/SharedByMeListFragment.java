/*
 * Lists the nodes the current user has shared with others, starting from a virtual section root
 * whose id is ROOT_SHARED_BY_ME, and lets the user open, upload into, share, rename, move, bin or
 * link them. Data flows in two stages: initNodeList first posts the locally cached list for the
 * current folder, then loadNodeListFromServer fetches the server list, stores it through
 * renewNodeList and posts MsgRedrawNodeList so the screen redraws. A tap on a folder does not
 * change this instance; it replaces the fragment with a new one that gets the folder id under
 * "parent.nodeId.extra". Long taps and the floating button open two bottom sheets built once in
 * initBottomMenus. Their actions rely on selectedNode, set in handleListItemClick, and on
 * nodesIds, filled before the user picker starts and read back when its result arrives.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.MoveNodeActivity;
import com.selrenix.valocloud.activity.publiclink.PublicLinkActivity;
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

import org.greenrobot.eventbus.EventBus;
import org.springframework.web.client.HttpClientErrorException;

public class SharedByMeListFragment extends BaseDownloadFragment {


    /**
     * Id of the virtual section root. Methods compare rootNode's id with it to tell the top
     * listing (served by getSharedByMeNodes) apart from a real folder inside it.
     */
    public static final String ROOT_NODE_ID = "ROOT_SHARED_BY_ME";
    private TextView fabBottomMenuHeader;
    private LinearLayout fabBottomMenuLayout;
    private ImageView fileIconImageView;
    private TextView fileInfoTextView;
    private TextView fileNameTextView;
    private FileUploader fileUploader;
    private LinearLayout nodeBottomMenuLayout;
    private ImageView offlineIconImageView;

    /**
     * User ids returned by the sharing picker under "userIdsList". They are replaced on each
     * result with code 201 before the shares are created.
     */
    private ArrayList<String> userIdsList = null;
    /**
     * Ids of the nodes being shared. openSelectUsersActivity fills it, and onActivityResult reads
     * it when the picker answers. It must hold the same node across that round trip.
     */
    private ArrayList<String> nodesIds = new ArrayList<String>();
    /**
     * Share mode sent with performCreateShares. It takes the picker's "readOnly" extra and falls
     * back to true when the extra is absent.
     */
    private boolean readOnly = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // These section settings are assigned ahead of super.onCreate, so they already hold this
        // section's root id while the base creation step runs.
        sectionRootNodeId = ROOT_NODE_ID;
        sharedByMeRootNodeId = ROOT_NODE_ID;
        flagNoShowSharingIcon = false;
        flagNoShowLinksIcon = false;
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The base class builds the view. Here only the floating button's visibility and click
        // handling are adjusted.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FloatingActionButton fabButton = view.findViewById(R.id.fab);

        fabButton.setVisibility(View.GONE);

        Permissions permission = rootNode.getPermissions();

        // The button stays GONE unless the current root has permissions, is a folder and is
        // writable. If permissions are null, the other two checks are skipped.
        if (permission != null && !rootNode.isFile() && permission.isWritable()) {
            fabButton.setVisibility(View.VISIBLE);

            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onFabClick();
                }
            });
        }
        return view;
    }

    private void onFabClick() {
        hideKeyboard();

        // The peek height is given as 340 density-independent pixels and converted to pixels. For
        // example, a density of 2.0 gives 680 px.
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        float dp = dm.density;
        bottomSheetMenu.setPeekSheetTranslation(340 * dp);

        // The header names the folder that will receive the new item, using the title of the
        // current screen.
        String msg = getString(R.string.msg_add_to) + " " + getTitle();
        fabBottomMenuHeader.setText(msg);

        bottomSheetMenu.showWithSheetView(fabBottomMenuLayout);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        // initBottomMenus must run before any sheet is shown. onFabClick and prepareBottomMenu
        // write into the header, icon and text views it looks up.
        super.onViewCreated(view, savedInstanceState);

        initBottomMenus();
        initNodeList();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //called when menu item pressed
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home steps one folder up through moveToLevelUp. Every other item only shows the
        // in-development message.
        switch (item.getItemId()) {
            case android.R.id.home:
                moveToLevelUp();
                break;
            default:
                inDevelopingMessage();
                break;
        }

        // Returns true for every item, so no item is passed on to other handlers.
        return true;
    }

    // --------------------------------------------------------------------------------------------
    // ACTIONS BY USER - KEYPRESS etc
    // --------------------------------------------------------------------------------------------

    public void initBottomMenus() {
        //bottom menus for this Fragment
        fabBottomMenuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menu_bottom_fab, bottomSheetMenu, false);

        // Kept in a field so onFabClick can set the header text each time the sheet opens.
        TextView header = fabBottomMenuLayout.findViewById(R.id.fabBottomMenuHeader);
        fabBottomMenuHeader = header;

        // In the floating-button menu, itemMakeCurrent, item2, item3 and item4 stand for new
        // folder, gallery, camera and device file, as fabBottomMenuItemClick dispatches them. All
        // four share one handler that switches on the view id.
        LinearLayout item0 = fabBottomMenuLayout.findViewById(R.id.itemMakeCurrent);
        item0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabBottomMenuItemClick(v);
            }
        });


        LinearLayout item1 = fabBottomMenuLayout.findViewById(R.id.item2);
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabBottomMenuItemClick(v);
            }
        });

        LinearLayout item2 = fabBottomMenuLayout.findViewById(R.id.item3);
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabBottomMenuItemClick(v);
            }
        });

        LinearLayout item3 = fabBottomMenuLayout.findViewById(R.id.item4);
        item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabBottomMenuItemClick(v);
            }
        });


        // The node menu reuses some of the same view ids with other meanings. Here itemMakeCurrent
        // is the public link, and each click goes to nodeMenuItemClick, which acts on
        // selectedNode.
        nodeBottomMenuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.menu_bottom_node_settings, bottomSheetMenu, false);

        LinearLayout item21 = nodeBottomMenuLayout.findViewById(R.id.itemDownload);
        item21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });

        //public link - make or drop public links
        LinearLayout item0v = nodeBottomMenuLayout.findViewById(R.id.itemMakeCurrent);
        item0v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });


        //add offline mode 4 all
        LinearLayout itemOffline = nodeBottomMenuLayout.findViewById(R.id.itemOfflineMode);
        itemOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });

        LinearLayout item1v = nodeBottomMenuLayout.findViewById(R.id.item2);
        item1v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });

        LinearLayout item2v = nodeBottomMenuLayout.findViewById(R.id.item3);
        item2v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });


        LinearLayout item3v = nodeBottomMenuLayout.findViewById(R.id.item4);
        item3v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });


        LinearLayout item4v = nodeBottomMenuLayout.findViewById(R.id.item5);
        item4v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });

        LinearLayout item5v = nodeBottomMenuLayout.findViewById(R.id.item6);
        item5v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });

        LinearLayout item6v = nodeBottomMenuLayout.findViewById(R.id.item7);
        item6v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nodeMenuItemClick(v);
            }
        });

        // These views are refilled by prepareBottomMenu for each node before the node sheet is
        // shown.
        fileIconImageView = nodeBottomMenuLayout.findViewById(R.id.imageFolder);

        //add offline icon
        offlineIconImageView = nodeBottomMenuLayout.findViewById(R.id.offlineLabelImageView);
        fileNameTextView = nodeBottomMenuLayout.findViewById(R.id.fileName);
        fileInfoTextView = nodeBottomMenuLayout.findViewById(R.id.fileInfo);
    }

    public void fabBottomMenuItemClick(final View v) {
        int id = v.getId();
        // The sheet is dismissed before the action starts, so dialogs and pickers open over the
        // list rather than over the sheet.
        bottomSheetMenu.dismissSheet();

        switch (id) {
            case R.id.itemMakeCurrent:
                showCreateNewFolderDialog();
                break;
            case R.id.item2:
                // The three upload sources run only when checkIfCanUpload allows it. Creating a
                // folder has no such check.
                if (checkIfCanUpload()) {
                    getFileFromGallery();
                }
                break;
            case R.id.item3:
                if (checkIfCanUpload()) {
                    tryTakePhoto();
                }
                break;
            case R.id.item4:
                if (checkIfCanUpload()) {
                    getFileFromDevice();
                }
                break;
            default:
                break;
        }
    }

    private void showCreateNewFolderDialog() {
        // On confirm, the typed name is read from the dialog's EditText before the dialog is
        // dismissed and then passed to performCreateFolder. Cancel only dismisses.
        DialogFragment fragment = CreateFolderDialog.newInstance(new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                CreateFolderDialog dialog1 = (CreateFolderDialog) dialog;
                EditText etFolderView = dialog1.getEtFolderView();
                String name = etFolderView.getText().toString();
                dialog.dismiss();
                performCreateFolder(name);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        }, getActivity().getString(R.string.label_new_folder));
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    public void performCreateFolder(String name) {
        openProgress();

        // The folder is created under the folder now on screen, with type "folder". On success the
        // whole list is reloaded from the server.
        String parentId = rootNode.getId();
        RequestService.getInstance().performCreateFolderNode(getActivity(), parentId, name, "folder", new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node node) {
                closeProgress();
                fullListRefresh();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
                // The server's error body is searched for JSON fragments that mark a taken or an
                // invalid name. If the cause is not an HttpClientErrorException, or is null, the
                // cast or the call throws and the catch shows the generic failure text.
                try {
                    if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"taken\"]")) {
                        EventBus.getDefault().post(new MsgShowText(R.string.title_folder_with_this_name_already_exists));
                    } else if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"is invalid\"]")) {
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_invalid_name));
                    } else {
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_create_folder));
                    }
                } catch (Exception ex) {
                    EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_create_folder));
                }
            }
        });
    }


    private void getFileFromGallery() {
        // Without storage read permission, only the permission request (code 205) is made, and no
        // picker opens in this call.
        if (!checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 205);
        } else {
            Intent getContentIntent2 = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent intent = Intent.createChooser(getContentIntent2, getString(R.string.title_file_chooser));
            try {
                // Gallery and device picks share request code 101, so onActivityResult uploads
                // both the same way through startFileUpload.
                startActivityForResult(intent, 101);
            } catch (ActivityNotFoundException ex) {
                showSnackMessageShort(getString(R.string.error_file_chooser));
            }
        }
    }

    private void getFileFromDevice() {
        if (!checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Same permission gate as the gallery path, but with request code 204.
            requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 204);
        } else {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Accepts any MIME type. CATEGORY_OPENABLE limits the choices to content that can be
            // opened as a stream.
            getContentIntent.setType("*/*");
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

            Intent intent = Intent.createChooser(getContentIntent, getString(R.string.title_file_chooser));
            try {
                startActivityForResult(intent, 101);
            } catch (ActivityNotFoundException ex) {
                showSnackMessageShort(getString(R.string.error_file_chooser));
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Picked files end up here. An upload error is caught, logged and shown as a short
            // message, so a failed upload does not end the result handling.
            case 101:
                // A cancelled pick or photo does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        startFileUpload(data);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showSnackMessageShort(getString(R.string.error_msg_failed_to_upload_file));
                    }
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result (code 102) is stored only when photoFullName holds the
                    // name of the captured photo.
                    if (photoFullName != null) {
                        processStoreNewPhoto(photoFullName);
                    }
                }
                break;
            case 201:
                // The user picker's answer: the shares are created as in My files.
                if (resultCode == Activity.RESULT_OK) {
                    userIdsList = data.getStringArrayListExtra("userIdsList");
                    readOnly = data.getBooleanExtra("readOnly", true);
                    // Shares are created for every id in nodesIds with every returned user id. On
                    // success the permissions message is shown and the list is reloaded, so the
                    // share state of the nodes is refreshed.
                    RequestService.getInstance().performCreateShares(Settings.getContext(), nodesIds, userIdsList, readOnly, new RequestService.BaseListener<ShareList>() {
                        @Override
                        public void onRequestSuccess(ShareList shareList) {
                            EventBus.getDefault().post(new MsgShowText(R.string.msg_permissions_have_been_updated));
                            fullListRefresh();
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_share));
                        }
                    });
                }
                break;

            default:
                break;
        }
    }


    private void prepareBottomMenu(Node node) {
        StringBuilder sb;

        String info = "";

        // Files show size and update time joined by ", ". Folders show only the update time.
        if (node.isFile()) {
            sb = new StringBuilder();
            sb.append(Util.convertFileSize(node.getSize())).append(", ").append(Util.getTimeZone(node.getUpdatedAt()));
            info = sb.toString();
        } else {
            info = Util.getTimeZone(node.getUpdatedAt());
        }

        fileIconImageView.setImageResource(MimeType.getIconForFile(node.getName(), node.isFile(), false));
        fileNameTextView.setText(node.getShortName());
        fileInfoTextView.setText(info);

        // Download is offered only for files. For files, the offline icon and the label text
        // switch between cancelling offline mode and enabling it, depending on whether the node is
        // already MODE_OFFLINE.
        if (!node.isFile()) {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.GONE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.VISIBLE);
            if (node.isOffline() == Node.MODE_OFFLINE) {
                offlineIconImageView.setVisibility(View.VISIBLE);
                TextView offLineModeLabel = nodeBottomMenuLayout.findViewById(R.id.offlineModeLabelTextView);
                offLineModeLabel.setText(getText(R.string.label_cancel_offline));
            } else {
                offlineIconImageView.setVisibility(View.GONE);
                TextView offLineModeLabel = nodeBottomMenuLayout.findViewById(R.id.offlineModeLabelTextView);
                offLineModeLabel.setText(getText(R.string.label_offline_mode));
            }
        }

        // Move (item3) is shown only inside a real folder and is hidden at the section root.
        if (!rootNode.getId().equals(SharedByMeListFragment.ROOT_NODE_ID)) {
            // hide Move Menu Item 4 Root folder
            nodeBottomMenuLayout.findViewById(R.id.item3).setVisibility(View.VISIBLE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.item3).setVisibility(View.GONE);
        }

        // hide permissions item when the node has no shares
        if (!selectedNode.isHasShares()) {
            nodeBottomMenuLayout.findViewById(R.id.item4).setVisibility(View.GONE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.item4).setVisibility(View.VISIBLE);
        }
    }

    public void nodeMenuItemClick(final View v) {
        // Every action below works on selectedNode, which the long tap in handleListItemClick set
        // before the sheet opened.
        bottomSheetMenu.dismissSheet();
        int id = v.getId();

        switch (id) {
            case R.id.itemDownload:
                downloadFileToDefaultDir(selectedNode);
                break;
            case R.id.itemMakeCurrent:
                handlePublicLinkClick(selectedNode);
                break;
            case R.id.itemOfflineMode:
                moveToOfflineMode(selectedNode);
                break;
            case R.id.item2:
                openSelectUsersActivity(selectedNode);
                break;
            case R.id.item3:
                moveToMoveFolderFragment(selectedNode);
                break;
            case R.id.item4:
                //move to Permission fragment
                moveToPermissionViewFragment(selectedNode);
                break;
            case R.id.item5:
                showRenameNodeDialog(selectedNode);
                break;
            case R.id.item6:
                showFileInfo();
                break;
            case R.id.item7:
                moveNodeToBin(selectedNode);
                break;
            default:
                inDevelopingMessage();
                break;
        }
    }

    private void moveToPermissionViewFragment(Node node) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("node", node);

        // MainActivity is started with the class name of the fragment to host and its argument
        // bundle, which carries the node under "node".
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", FilePermissionListFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);
        getActivity().startActivity(intent);
    }


    private void openSelectUsersActivity(Node node) {
        // The list is cleared first so it holds only this node. Started from the fragment, the
        // picker's result returns to this fragment's onActivityResult under code 201.
        nodesIds.clear();
        nodesIds.add(node.getId());
        Bundle bundle = new Bundle();
        bundle.putSerializable("nodesIds", nodesIds);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", UsersForSharingFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);
        startActivityForResult(intent, 201);
    }

    private void handlePublicLinkClick(Node node) {
        // A node with a link opens the link list ("OPEN_LIST"), and a node without one opens link
        // creation ("CREATE"). It is started through the activity, so the 1123 result goes to the
        // activity and not to this fragment.
        if (node.isHasPublicLink()) {
            Intent intent = new Intent(getActivity(), PublicLinkActivity.class);
            intent.putExtra("extra.action", "OPEN_LIST");
            intent.putExtra("extra.node.for.link", node);
            getActivity().startActivityForResult(intent, 1123);
        } else {
            Intent intent = new Intent(getActivity(), PublicLinkActivity.class);
            intent.putExtra("extra.action", "CREATE");
            intent.putExtra("extra.node.for.link", node);
            getActivity().startActivityForResult(intent, 1123);
        }
    }

    private void moveNodeToBin(Node node) {
        performMoveNodeToBin(node);
    }

    private void performMoveNodeToBin(Node node) {
        openProgress();
        // The node is marked deleted on the server. On success handleMoveNodeToBin confirms this
        // and reloads the list; on failure only an error text is shown.
        RequestService.getInstance().performMarkAsDeleted(Settings.getContext(), node.getId(), new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String object) {
                closeProgress();
                handleMoveNodeToBin();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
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
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(node.getId());

        // The node travels under "extra.node.for.move". The request code 1122 goes to the
        // activity, which receives the result.
        Intent intent = new Intent(getActivity(), MoveNodeActivity.class);
        intent.putExtra("extra.node.for.move", node);
        getActivity().startActivityForResult(intent, 1122);
    }

    private void showRenameNodeDialog(final Node node) {
        String title;

        // The dialog title depends on whether a file or a folder is being renamed, and the field
        // is prefilled with the current name.
        if (node.isFile()) {
            title = getString(R.string.title_rename_file);
        } else {
            title = getString(R.string.title_rename_folder);
        }

        DialogFragment fragment = RenameNodeDialog.newInstance(new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                RenameNodeDialog dialog1 = (RenameNodeDialog) dialog;
                EditText etFolderView = dialog1.getNodeNameEditText();

                String name = etFolderView.getText().toString();
                dialog.dismiss();

                performRenameNode(node, name);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        }, title, node.getName());

        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    public void performRenameNode(Node node, String name) {
        openProgress();
        // On success a snackbar confirms the rename and the list is reloaded. Failures are matched
        // against the same name-error fragments as folder creation, with rename-specific fallback
        // texts.
        RequestService.getInstance().performRenameNode(getActivity(), node.getId(), name, new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String object) {
                closeProgress();
                handleRenameNode();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();

                try {
                    if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"taken\"]")) {
                        EventBus.getDefault().post(new MsgShowText(R.string.title_folder_with_this_name_already_exists));
                    } else if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"is invalid\"]")) {
                        EventBus.getDefault().post(new MsgShowText(R.string.error_msg_invalid_name));
                    } else {
                        EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_rename_node_try));
                    }
                } catch (Exception ex) {
                    EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_rename_node_try));
                }
            }
        });
    }

    private void handleRenameNode() {
        showSnackMessageLong(getString(R.string.msg_object_was_renamed));
        fullListRefresh();
    }

    private void cancelShare(final Node node) {
        // Fetches all shares of the node. callBack_cancelShare then removes only the share that
        // belongs to the current user.
        RequestService.getInstance().performGetSharesList(getActivity(), node.getId(), new RequestService.BaseListener<ShareList>() {
            @Override
            public void onRequestSuccess(ShareList shareList) {
                callBack_cancelShare(shareList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_perform_operation));
            }
        });
    }

    private void callBack_cancelShare(ShareList shareList) {
        // A null or empty list does nothing. Each share whose user id equals the logged-in user's
        // id is destroyed with its own request.
        if (shareList != null && shareList.size() > 0) {
            String userId = UserData.getUserId();

            for (Share share : shareList) {
                if (share.getUserId().equals(userId)) {
                    destroyShare(share);
                }
            }
        }
    }

    private void destroyShare(final Share share) {
        // Each successful removal reloads the list and shows a confirmation.
        RequestService.getInstance().performDestroyShare(getActivity(), share.getId(), new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String s) {
                fullListRefresh();
                showSnackMessageShort(context.getString(R.string.msg_you_cancel_from_share));
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    private UserProfile getUserProfileById(String userId) {
        // Linear search of originalUserList. It returns null when the list is null, empty or has
        // no matching id. userId must not be null, because equals is called on it.
        if (originalUserList != null && originalUserList.size() > 0) {
            for (UserProfile userProfile : originalUserList) {
                if (userId.equals(userProfile.getId()))
                    return userProfile;
            }
        }
        return null;
    }


    private void showFileInfo() {
        Bundle bundle = new Bundle();
        // Shows the details of selectedNode in FileInfoFragment, hosted by MainActivity, with the
        // node passed under "node".
        bundle.putSerializable("node", selectedNode);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", FileInfoFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);
        getActivity().startActivity(intent);
    }

    // --------------------------------------------------------------------------------------------
    // GENERAL SUPPORT
    // --------------------------------------------------------------------------------------------

    /**
     * @return - 1 if moved one level up, 0 - if already at the top
     */
    @Override
    public int moveToLevelUp() {
        // With no root yet, there is nothing to leave.
        if (rootNode == null) {
            return 0;
        }
        // already at the section root
        if (rootNode.getId().equals(SharedByMeListFragment.ROOT_NODE_ID)) {
            return 0;
        }

        // The fragment is replaced by one for the parent folder. Nodes fetched at the section root
        // get ROOT_SHARED_BY_ME as their parentId, so stepping up from one of them returns to the
        // section listing.
        String parentId = rootNode.getParentId();
        Bundle bundle = new Bundle();

        bundle.putString("parent.nodeId.extra", parentId);
        fragmentTransaction.replaceFragment(SharedByMeListFragment.class.getName(), bundle);

        return 1;
    }

    // --------------------------------------------------------------------------------------------
    // NODES & TREE WORK
    // --------------------------------------------------------------------------------------------
    @Override
    protected void defineRootNode() {
        // The virtual root has only an id and a name. loadRootNode and loadNodeListFromServer
        // check this id so that no server request is made for the node itself.
        rootNode = new Node();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setName("shared_by_me");
    }

    @Override
    protected void handleListItemClick(int action, int position) {
        hideKeyboard();

        // A position of -1 means there is no valid item, so the event is ignored.
        if (position == -1) {
            return;
        }

        // selectedNode is set before the download check, so it changes even when the tap is then
        // ignored because the node is still downloading.
        selectedNode = currentNodeList.get(position);

        if (selectedNode.isOffline() == Node.MODE_DOWNLOADING) {
            return;
        }

        // 1 - click, 2 - long click, 3 - manage permissions, 4 - public link
        if (1 == action) {
            // Files open for viewing. Folders open as a new fragment instance, with the folder id
            // passed under "parent.nodeId.extra".
            if (selectedNode != null && selectedNode.isFile()) {
                getFileForView(selectedNode);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("parent.nodeId.extra", selectedNode.getId());
                fragmentTransaction.replaceFragment(SharedByMeListFragment.class.getName(), bundle);
            }
        } else if (2 == action) {
            prepareBottomMenu(selectedNode);
            // Long tap fills the node sheet for this node and opens it with the same 340 dp peek
            // as the floating-button sheet.
            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            float dp = dm.density;
            bottomSheetMenu.setPeekSheetTranslation(340 * dp);
            bottomSheetMenu.showWithSheetView(nodeBottomMenuLayout);
        } else if (3 == action) {
            moveToPermissionViewFragment(selectedNode);
        } else if (4 == action) {
            handlePublicLinkClick(selectedNode);
        }
    }

    /* Nettwork call and work with Local Cash/Database */
    @Override
    protected void loadRootNode() {
        // A real folder is fetched first, and its listing loads only if that fetch succeeds and
        // returns a node. The section root has no server node, so its listing loads at once.
        if (!rootNode.getId().equals(ROOT_NODE_ID)) {
            RequestService.getInstance().getNodeById(Settings.getContext(), rootNode.getId(), new RequestService.BaseListener<Node>() {
                @Override
                public void onRequestSuccess(final Node node) {
                    handleLoadRootNode(node);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {

                }
            });
        }  else {
            loadNodeListFromServer();
        }
    }

    protected void handleLoadRootNode(Node node) {
      // A null reply or a fragment no longer attached to its activity stops the chain before the
      // list request.
      if (node == null || !isAdded()) {
            return;
        }

        loadNodeListFromServer();
    }

    @Override
    public void initNodeList() {
        //load first local
        loadLocalNodeList();
        //then load full List from server
        loadNodeListFromServer();
    }

    @Override
    protected void loadLocalNodeList() {
        // Reads the cached children of the current folder. A non-null result is posted as
        // MsgLocalNodeListLoaded tagged with the folder id, so subscribers can tell which folder
        // it belongs to.
        GreenDaoController.getInstance().getNodeListByParentId(rootNode.getId(), new GreenDaoController.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(final NodeList l) {
                if (l != null) {
                    EventBus.getDefault().post(new MsgLocalNodeListLoaded(rootNode.getId(), l));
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

        // sectionRootNodeId equals ROOT_NODE_ID after onCreate, so this branch is taken only for
        // the top listing. Folders below it use the plain per-folder node list request.
        if (rootNode.getId().equals(sectionRootNodeId)) {
            RequestService.getInstance().getSharedByMeNodes(Settings.getContext(), new RequestService.BaseListener<NodeList>() {
                @Override
                public void onRequestSuccess(final NodeList l) {
                    closeProgressBars();
                    // set the section root as parent of every node
                    if (l != null && l.size() > 0) {
                        for (Node node : l) {
                            node.setParentId(sectionRootNodeId);
                        }
                    }
                    handleLoadNodeListFromServer(l);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // On failure, the network error is handled and the progress bars are closed.
                    // The cached list stays as it was.
                    handleNetworkException(spiceException);
                    closeProgressBars();
                }
            });
        } else {
            RequestService.getInstance().getNodeList(Settings.getContext(), rootNode.getId(), null, new RequestService.BaseListener<NodeList>() {
                @Override
                public void onRequestSuccess(final NodeList l) {
                    closeProgressBars();
                    handleLoadNodeListFromServer(l);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    handleNetworkException(spiceException);
                    closeProgressBars();
                }
            });
        }
    }

    protected void handleLoadNodeListFromServer(NodeList nodeList) {
        // The server list is written to the local store under the current folder id.
        // MsgRedrawNodeList is posted only after that write succeeds, so the redraw follows the
        // update. A failed write posts nothing.
        GreenDaoController.getInstance().renewNodeList(nodeList, rootNode.getId(), new GreenDaoController.BaseListener() {
            @Override
            public void onRequestSuccess(final Object o) {
                EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    private void loadUsersList() {
        openProgress();
        // Fetches the user list with no filters. On failure a null list is passed on, so the node
        // reload still runs.
        RequestService.getInstance().performGetUserList(Settings.getContext(), null, null, new RequestService.BaseListener<UserProfileList>() {
            @Override
            public void onRequestSuccess(final UserProfileList l) {
                closeProgressBars();
                callBack_loadUsersList(l);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgressBars();
                callBack_loadUsersList(null);
            }
        });
    }

    private void callBack_loadUsersList(final UserProfileList list) {
        // The user list is stored for getUserProfileById, whether it is a fetched list or null,
        // and then the node list is loaded again, local first and then from the server.
        this.originalUserList = list;
        initNodeList();
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        // The top listing and an empty folder show different placeholder layouts.
        if (rootNode.getId().equals(this.sectionRootNodeId)) {
            return R.layout.inc_empty_shared_by_me;
        } else {
            return R.layout.inc_empty_folder;
        }
    }


    @Override
    protected void handlePermissionRequestResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.handlePermissionRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();

        // join the shares channel for live updates
        WebSocketController.getInstance().joinChannel("shares:" + UserData.getUserId());
    }

    @Override
    public void onStop() {
        super.onStop();
        // leave the shares channel
        WebSocketController.getInstance().leaveChannel("shares:" + UserData.getUserId());
    }

    @Override
    protected void onSharedRootNodeChanged(MessageNodeChanged msg) {
        // Server changes to the shared set trigger a reload only while the top listing is on
        // screen. The literal matches ROOT_NODE_ID.
        if ("ROOT_SHARED_BY_ME".equals(rootNode.getId())) {
            loadNodeListFromServer();
        }
    }

    @Override
    public void redrawScreenList(NodeList newList, boolean isFullListRefresh) {
        // The base class redraws first. The menu is then adjusted to the new currentNodeList.
        super.redrawScreenList(newList, isFullListRefresh);

        // Both branches hide action_multyselect, so the multi-select action is hidden after every
        // redraw once the options menu exists.
        if (currentNodeList.size() > 1) {
            // hide or show actions
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_multyselect);
                item.setVisible(false);
            }
        } else {
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.action_multyselect);
                item.setVisible(false);
            }
        }
    }
}
