/*
 * Shows the user's "my files" folder tree, lets the user browse it and upload files, create
 * folders, share, rename, link, move and delete nodes. Loading is a callback chain: loadRootNode
 * fetches the folder node from the server, handleLoadRootNode keeps it in serverRootNode and reads
 * the stored sync time, handleGetLastSyncTime starts loadNodeListFromServer, and
 * handleLoadNodeListFromServer writes the children into the local database and posts
 * MsgRedrawNodeList. Opening a subfolder or going up replaces this fragment with a new instance
 * that receives the target id under "parent.nodeId.extra". Two bottom sheets are built once per
 * view: one opened by the FAB for adding content and one per node whose actions read the shared
 * selectedNode field. Files sent from other apps arrive as the "extra.fileType" extra on the host
 * activity's intent, and each list redraw checks for it.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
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
import com.selrenix.valocloud.activity.MoveNodeActivity;
import com.selrenix.valocloud.activity.publiclink.PublicLinkActivity;
import com.selrenix.valocloud.backupnew.utils.NodesLoader;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgLocalNodeListLoaded;
import com.selrenix.valocloud.eventbus.message.actions.ui.MsgRedrawNodeList;
import com.selrenix.valocloud.fragments.warnings.WarningActionDeleteSharedNode;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.ExternalLink;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeSyncTime;
import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.DTUtil;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.springframework.web.client.HttpClientErrorException;

public class MyFileListFragment extends BaseDownloadFragment {

	private static final String TAG = "MyFileListFragment";

	/**
	 * Filled from the fragment arguments in onCreate; they stay empty and false when no arguments
	 * are given.
	 */
	private String messageForSnackBar = "";
	private boolean startAfterLogin = false;

	/**
	 * The FAB opens fabBottomMenuLayout; nodeBottomMenuLayout is inflated once and refilled by
	 * prepareBottomMenu for every node whose menu is opened.
	 */
	private FloatingActionButton fab;
	private LinearLayout fabBottomMenuLayout;
	private LinearLayout nodeBottomMenuLayout;

	/**
	 * Rewritten on each FAB click with the "add to" text followed by the current title.
	 */
	private TextView fabBottomMenuHeader;

	/**
	 * Filled from the user-picker result (request 201); it stays null until the first result, and
	 * createShares does nothing while it is null.
	 */
	private ArrayList<String> userIdsList = null;
	/**
	 * Reused between calls: openSelectUsersActivity clears it and puts in one node id, and
	 * processShare reads it after the picker returns.
	 */
	private ArrayList<String> nodesIds = new ArrayList<String>();
	/**
	 * Read-only is the default, and it is also the fallback when the picker result has no
	 * "readOnly" extra.
	 */
	private boolean readOnly = true;


	/**
	 * These four views belong to nodeBottomMenuLayout. They are looked up once in initBottomMenus
	 * and then written by prepareBottomMenu.
	 */
	private ImageView fileIconImageView;
	private ImageView offlineIconImageView;
	private TextView fileNameTextView;
	private TextView fileInfoTextView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		// Both root ids are assigned before super.onCreate, so they already hold the my-files id
		// while the base class runs its own onCreate.
		sectionRootNodeId = UserData.getMyFilesNodeId();
		myFilesRootNodeId = sectionRootNodeId;

		flagNoShowSharingIcon = false;

		super.onCreate(savedInstanceState);

		// Optional arguments: a message for a snackbar and a flag for the first start after login,
		// each with a default when it is missing.
		if (getArguments() != null){
			messageForSnackBar = getArguments().getString("nodes.message.extra", "");
			startAfterLogin = getArguments().getBoolean("start.after.login.extra", false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout comes from the base class. This override only wires the FAB, so that layout
		// must contain R.id.fab.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		fab = v.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFabClick();
			}
		});

		return v;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// initBottomMenus inflates into bottomSheetMenu as the parent, so it runs after the base
		// class has set up the view.
		initBottomMenus();
    }

	/**
	 * Two routes. A vCard is read fully into memory and uploaded as bytes, named after the last
	 * URI path segment. Any other type is routed by URI scheme: "file" is uploaded from the URI,
	 * "content" by its display name and an opened stream. Other schemes are ignored.
	 */
	protected void handleIncomingData(Uri contentUri,  String sharedMimeType){
		if ("text/x-vcard".equals(sharedMimeType)){
			String filename = contentUri.getLastPathSegment();
			ContentResolver cR = getActivity().getContentResolver();

			try {
				InputStream fis = cR.openInputStream(contentUri);
				byte[] data;
				try {
					data = Util.getBytesFromInputStream(fis);
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
				startFileUpload(filename, data);
			} catch (IOException e) {
				Log.d("TEST", "Could not read shared vCard", e);
			} catch (Exception e) {
				Log.d("TEST", "Could not upload shared vCard", e);
				e.printStackTrace();
			}
			// The early return keeps a vCard from also going through the scheme-based upload
			// below.
			return;
		}

		String scheme = contentUri.getScheme();
		String filename;

		if ("file".equals(scheme)){
			startFileUpload(contentUri);
		} else if ("content".equals(scheme)){

			// Only the first row of the provider's answer is used, and its DISPLAY_NAME becomes
			// the upload file name.
			Cursor returnCursor = getActivity().getContentResolver().query(contentUri, null, null, null, null, null);

			returnCursor.moveToFirst();
			filename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			int fileSize = (int) returnCursor.getColumnIndex(OpenableColumns.SIZE);
			returnCursor.close();

			try {
				startFileUpload(filename, getActivity().getContentResolver().openInputStream(contentUri));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Removes the marker extra so a denied permission does not restart the incoming upload on the
	 * next list redraw.
	 */
	private void clearIntentFlag(){
		if (isAdded()) {
			Intent intent = getActivity().getIntent();
			if (intent != null && intent.hasExtra("extra.fileType")) {
				intent.removeExtra("extra.fileType");
			}
		}
	}

	/**
	 * Runs after every redraw. Example: an intent carrying "image/png" gets its extra blanked to
	 * "" before the checks, so a later redraw returns early. Without storage permission the type
	 * is put back and permission request 206 is made. A grant brings control back here, and a
	 * denial removes the extra through clearIntentFlag.
	 */
	private void handleReceiveFileFromOutside(){
		if (isAdded()){
			Intent intent = getActivity().getIntent();

			if (intent == null) {
				return;
			}

			String fileType = intent.getStringExtra("extra.fileType");
			if (fileType != null) {
				// Blanked before the upload checks, so the marker is spent even if
				// checkIfCanUpload refuses.
				intent.putExtra("extra.fileType", "");
				if (fileType.equals("")) {
					return;
				}

				if (!checkIfCanUpload()) {
					return;
				}
				if (!checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					// Restored so the pass that follows the permission grant finds the type again.
					intent.putExtra("extra.fileType", fileType);
					requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 206);
				} else {
					// The data URI is read before setIntent(null). After that, later calls see a
					// null intent and stop at the first check.
					Uri contentUri = intent.getData();
					getActivity().setIntent(null);
					handleIncomingData(contentUri, fileType);
				}
			}

		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home arrow goes up one folder. Every other item shows the in-development
		// message and is still reported as handled.
		if (item.getItemId() == android.R.id.home){
			moveToLevelUp();
			return true;
		}
		inDevelopingMessage();
		return true;
	}


	private void onFabClick(){
		hideKeyboard();
		// 340 dp converted to pixels for the sheet's peek height; at density 2.0 this is 680 px.
		float px_deltaScrollY = 340 * getActivity().getResources().getDisplayMetrics().density;
		bottomSheetMenu.setPeekSheetTranslation(px_deltaScrollY);

		String t = getString(R.string.msg_add_to) + " " + getTitle();
		fabBottomMenuHeader.setText(t);
		bottomSheetMenu.showWithSheetView(fabBottomMenuLayout);
	}


	@Override
	protected void handleListItemClick(int menuId, int position) {
		hideKeyboard();

		if (position == -1){
			return;
		}

		// The clicked node is kept in selectedNode because the bottom-sheet handlers act on it
		// after the sheet closes.
		selectedNode = currentNodeList.get(position);
		// nodes still waiting for download are not clickable
		if (selectedNode.isOffline() == Node.MODE_DOWNLOADING) return;


		if (1 == menuId){
			if (selectedNode != null && selectedNode.isFile()){
				getFileForView(selectedNode);
			} else {
				// Entering a folder opens a fresh fragment with the folder id under the same key
				// that moveToLevelUp uses for the parent.
				Bundle bundle = new Bundle();
				bundle.putString("parent.nodeId.extra", selectedNode.getId());
				fragmentTransaction.replaceFragment(MyFileListFragment.class.getName(), bundle);
			}
		} else if (2 == menuId){
			// The sheet views are filled before the sheet is shown, so it never displays the
			// previous node's data.
			prepareBottomMenu(selectedNode);
			float px_deltaScrollY = 340 * getActivity().getResources().getDisplayMetrics().density;
			bottomSheetMenu.setPeekSheetTranslation(px_deltaScrollY);
			bottomSheetMenu.showWithSheetView(nodeBottomMenuLayout);
		} else if (3 == menuId){
			moveToPermissionViewFragment(selectedNode);
		} else if (4 == menuId){
			handlePublicLinkClick(selectedNode);
		}
	}


	/**
	 * The info line is "size, time" for a file and only the time for a folder. The download row
	 * and offline label apply only to files, and the shares row is shown only when shares exist.
	 */
	private void prepareBottomMenu(Node node){

		StringBuilder sb = new StringBuilder();

		String s;

		if (node.isFile()) {
			sb.append(Util.convertFileSize(node.getSize()));
			sb.append(", ");
			sb.append(Util.getTimeZone(node.getUpdatedAt()));
			s = sb.toString();
		} else {
			s = Util.getTimeZone(node.getUpdatedAt());
		}

		fileIconImageView.setImageResource(MimeType.getIconForFile(node.getName(), node.isFile(), false));
		fileNameTextView.setText(node.getShortName());
		fileInfoTextView.setText(s);

		// Folders cannot be downloaded from this menu, so the row is hidden.
		if (!node.isFile()){
			nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.GONE);
		} else {
			nodeBottomMenuLayout.findViewById(R.id.itemDownload).setVisibility(View.VISIBLE);

			// The same row toggles offline mode. Its label says cancel when the file is already
			// offline, and the offline icon shows only in that case.
			if (node.isOffline() == Node.MODE_OFFLINE) {
				offlineIconImageView.setVisibility(View.VISIBLE);
				TextView offlineModeLabelTextView = nodeBottomMenuLayout.findViewById(R.id.offlineModeLabelTextView);
				offlineModeLabelTextView.setText(getText(R.string.label_cancel_offline));

			} else {
				offlineIconImageView.setVisibility(View.GONE);
				TextView offlineModeLabelTextView = nodeBottomMenuLayout.findViewById(R.id.offlineModeLabelTextView);
				offlineModeLabelTextView.setText(getText(R.string.label_offline_mode));
			}
		}

		// The shares row is based on selectedNode, which handleListItemClick sets to this same
		// node just before calling here.
		if (!selectedNode.isHasShares()){
			nodeBottomMenuLayout.findViewById(R.id.item4).setVisibility(View.GONE);
		} else {
			nodeBottomMenuLayout.findViewById(R.id.item4).setVisibility(View.VISIBLE);
		}

	}


	/**
	 * The ids itemMakeCurrent and item2 to item4 also exist in the FAB layout. Each layout's
	 * listeners call their own handler, so the same id means a different action here than in
	 * fabBottomMenuItemClick.
	 */
	public void nodeMenuItemClick(View view){
		bottomSheetMenu.dismissSheet();

		switch (view.getId()){
			case R.id.itemMakeCurrent:
				handlePublicLinkClick(selectedNode);
				break;
			case R.id.item2:
				openSelectUsersActivity(selectedNode);
				break;
			case R.id.itemOfflineMode:
				moveToOfflineMode(selectedNode);
				break;
			case R.id.item3:
				moveToMoveFolderFragment(selectedNode);
				break;
			case R.id.item4:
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
			case R.id.itemDownload:
				downloadFileToDefaultDir(selectedNode);
				break;
				// Ids with no action of their own fall back to the in-development message.
				default:
					inDevelopingMessage();
					break;
			}
	}

	/**
	 * The upload entries are guarded by checkIfCanUpload; creating a folder is not.
	 */
	public void fabBottomMenuItemClick(View view){
		bottomSheetMenu.dismissSheet();

		switch (view.getId()){
			case R.id.itemMakeCurrent:
				showCreateNewFolderDialog();
				break;
			case R.id.item2:
				if (checkIfCanUpload()) getFileFromGallery();
				break;
			case R.id.item3:
				if (checkIfCanUpload()) tryTakePhoto();
				break;
			case R.id.item4:
				if (checkIfCanUpload()) getFileFromDevice();
				break;
		}
	}

	public void initBottomMenus(){
		// Inflated with attachToRoot false so the sheet can later show the layout itself through
		// showWithSheetView.
		fabBottomMenuLayout = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.menu_bottom_fab, this.bottomSheetMenu, false);
		fabBottomMenuHeader = fabBottomMenuLayout.findViewById(R.id.fabBottomMenuHeader);

		LinearLayout fbItem;

		// Создать папку
		fbItem = fabBottomMenuLayout.findViewById(R.id.itemMakeCurrent);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabBottomMenuItemClick(v);
			}
		});

		// Выбрать из галереи
		fbItem = fabBottomMenuLayout.findViewById(R.id.item2);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabBottomMenuItemClick(v);
			}
		});

		// Сделать фото
		fbItem = fabBottomMenuLayout.findViewById(R.id.item3);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabBottomMenuItemClick(v);
			}
		});

		// Выбрать с устройства
		fbItem = fabBottomMenuLayout.findViewById(R.id.item4);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabBottomMenuItemClick(v);
			}
		});

		// The node menu layout is built once here and reused for every node.
		nodeBottomMenuLayout = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.menu_bottom_node_settings, this.bottomSheetMenu, false);

		fbItem = nodeBottomMenuLayout.findViewById(R.id.itemDownload);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});
		fbItem = nodeBottomMenuLayout.findViewById(R.id.itemMakeCurrent);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});
		fbItem = nodeBottomMenuLayout.findViewById(R.id.item2);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});

		fbItem = nodeBottomMenuLayout.findViewById(R.id.itemOfflineMode);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});

		fbItem = nodeBottomMenuLayout.findViewById(R.id.item3);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});
		fbItem = nodeBottomMenuLayout.findViewById(R.id.item4);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});
		fbItem = nodeBottomMenuLayout.findViewById(R.id.item5);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});
		fbItem = nodeBottomMenuLayout.findViewById(R.id.item6);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});
		fbItem = nodeBottomMenuLayout.findViewById(R.id.item7);
		fbItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nodeMenuItemClick(v);
			}
		});

		fileIconImageView = nodeBottomMenuLayout.findViewById(R.id.imageFolder);
		offlineIconImageView = nodeBottomMenuLayout.findViewById(R.id.offlineLabelImageView);
		fileNameTextView = nodeBottomMenuLayout.findViewById(R.id.fileName);
		fileInfoTextView = nodeBottomMenuLayout.findViewById(R.id.fileInfo);

	}


	@Override
	public int moveToLevelUp(){
		String myFilesRootNodeId = UserData.getMyFilesNodeId();
		String currentNodeId = null;
		String parentNodeId =  null;

		if (rootNode != null) {
			currentNodeId = rootNode.getId();
			parentNodeId = rootNode.getParentId();
		}

		if (myFilesRootNodeId.equals(currentNodeId)){
			return 0;
		}
		Bundle bundle = new Bundle();
		bundle.putString("parent.nodeId.extra", parentNodeId);
		fragmentTransaction.replaceFragment(MyFileListFragment.class.getName(), bundle);
		return 1;
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void defineRootNode()
	{
		// A local placeholder built without a request. The server's copy of this node arrives
		// later through loadRootNode into serverRootNode.
		rootNode = new Node();
		rootNode.setId(sectionRootNodeId);
		rootNode.setName("myfiles");
		rootNode.setParentId("MAIN_ROOT");
		MyLog.d(TAG, "defineRootNode()");
	}

	@Override
	protected void loadRootNode() {
		MyLog.d(TAG, "loadRootNode() " + ((rootNode != null) ? rootNode.toString() : " null"));

		// A failed request is ignored, so the load chain stops here and the list is not refreshed
		// from the server.
		RequestService.getInstance().getNodeById(Settings.getContext(), rootNode.getId(), new RequestService.BaseListener<Node>() {
			@Override
			public void onRequestSuccess(Node serverNode) {
				handleLoadRootNode(serverNode);
			}
			@Override
			public void onRequestFailure(SpiceException spiceException){
			}
		});
	}

	/**
	 * serverRootNode must be set here, because handleLoadNodeListFromServer later reads its
	 * updatedAt timestamp.
	 */
	protected void handleLoadRootNode(Node serverRootNode){
		if (serverRootNode == null) return;

		this.serverRootNode = serverRootNode;

		Log.d(TAG, "handleLoadRootNode() = " + serverRootNode.getName());

		GreenDaoController.getInstance().getNodeSyncTime(rootNode.getId(), new GreenDaoController.BaseListener<NodeSyncTime>() {
			@Override
			public void onRequestSuccess(NodeSyncTime object) {
				handleGetLastSyncTime(object);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException){
			}
		});


	}

	private void handleGetLastSyncTime(NodeSyncTime nodeSyncTime){
		long lastSyncTime = -1;
		if (nodeSyncTime != null){
			lastSyncTime = nodeSyncTime.getLastSyncTime().longValue();
		}
		long serverTime = DTUtil.getTimestamp(serverRootNode.getUpdatedAt());

		// the list is always reloaded from the server
		loadNodeListFromServer();
	}

	@Override
	protected void loadLocalNodeList() {
		MyLog.d(TAG, "loadLocalNodeList() " + ((rootNode != null) ? rootNode.toString() : " null"));

		// Reads the cached children of the open folder. The result reaches the screen only through
		// the posted event, and a null list posts nothing.
		GreenDaoController.getInstance().getNodeListByParentId(rootNode.getId(), new GreenDaoController.BaseListener<NodeList>() {
			@Override
			public void onRequestSuccess(NodeList nodeList) {
				if (nodeList != null){
					EventBus.getDefault().post(new MsgLocalNodeListLoaded(rootNode.getId(), nodeList));
				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException){
				if (spiceException != null){
					spiceException.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void loadNodeListFromServer() {
		// Both outcomes close the progress bars. onNeedAbort returns false, so the loader is never
		// asked to stop. Only a completed load passes its result on.
		new NodesLoader(Settings.getContext(), new NodesLoader.INodesLoaderListener() {

			@Override
			public void onCompleted(NodesLoader nodesLoader) {
				closeProgressBars();
				handleLoadNodeListFromServer(nodesLoader.getResultList());
			}

			@Override
			public void onError(NodesLoader nodesLoader) {
				closeProgressBars();
			}

			@Override
			public boolean onNeedAbort() {
				return false;
			}

		}).loadNodes(rootNode.getId());
	}


	protected void handleLoadNodeListFromServer(NodeList serverNodeList){
		// The server's update time of the folder is stored as its sync time first. Then the cached
		// children are replaced, and a successful write triggers the redraw through
		// MsgRedrawNodeList rather than a direct call.
		long serverTime = DTUtil.getTimestamp(serverRootNode.getUpdatedAt());
		NodeSyncTime nodeSyncTime = new NodeSyncTime(rootNode.getId(), serverTime);
		GreenDaoController.getInstance().storeNodeSyncTime(nodeSyncTime, null);

		GreenDaoController.getInstance().renewNodeList(serverNodeList, rootNode.getId(), new GreenDaoController.BaseListener() {
			@Override
			public void onRequestSuccess(Object obj) {
				EventBus.getDefault().post(new MsgRedrawNodeList(rootNode.getId()));
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				Log.d(TAG, "===");
			}
		});

	}

	@Override
	protected int getEmptyDummyLayoutId(){
		// The my-files placeholder is used only at the section root; any subfolder gets the
		// generic empty-folder layout.
		if (rootNode.getId().equals(sectionRootNodeId)){
			return R.layout.inc_empty_my_files;
		}
		return R.layout.inc_empty_folder;
	}


	@Override
	public void redrawScreenList(NodeList nodeList, boolean needReload){
		super.redrawScreenList(nodeList, needReload);

		if (currentNodeList.size() > 1){
			if (mMenu != null) {
				mMenu.findItem(R.id.action_multyselect).setVisible(false);
			}
		} else {
			if (mMenu != null) {
				mMenu.findItem(R.id.action_multyselect).setVisible(false);
			}
		}

		// Each redraw rechecks the activity intent, so a file shared from another app is uploaded
		// once a list is on screen.
		handleReceiveFileFromOutside();
	}


	/**
	 * A missing permission triggers request 205, and its grant calls this method again. Both
	 * pickers use activity request 101, so onActivityResult treats their results the same way.
	 */
	private void getFileFromGallery(){

		if (!checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 205);
		} else {
			Intent chooseFile = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			Intent intent = Intent.createChooser(chooseFile, getString(R.string.title_file_chooser));

			try {
				startActivityForResult(intent, 101);
			} catch (ActivityNotFoundException ex) {
				showSnackMessageShort(getString(R.string.error_file_chooser));
			}
		}
	}

	private void getFileFromDevice(){

		if (!checkForPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			// Request 204 plays the same role for the file picker that 205 plays for the gallery.
			requestForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 204);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			Intent chooserIntent = Intent.createChooser(intent, getString(R.string.title_file_chooser));

			try {
				startActivityForResult(chooserIntent, 101);
			} catch (ActivityNotFoundException ex) {
				showSnackMessageShort(getString(R.string.error_file_chooser));
			}
		}
	}


	@Override
	protected void handlePermissionRequestResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.handlePermissionRequestResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 201: {

				// The camera path expects exactly two results, both granted. Any other length
				// counts as a refusal and nothing happens.
				if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					takePhoto();
				}
			} break;
			case 205: {

				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getFileFromGallery();
				}
			} break;
			case 204: {

				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getFileFromDevice();
				}
			} break;
			// Only 206 acts on a denial, clearing the incoming-file marker so the request is not
			// repeated.
			case 206:{
				if (grantResults.length == 1){
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
						handleReceiveFileFromOutside();
					} else {
						clearIntentFlag();
					}
				}
			} break;
		}
	}


	private void showCreateNewFolderDialog(){

		// On confirm the name is read before dismissing and is sent as typed, so checking it is
		// left to the server.
		BaseDialogFragment.NoticeDialogListener dialogListener = new BaseDialogFragment.NoticeDialogListener() {
			@Override
			public void onDialogPositiveClick(DialogFragment dialog) {
				CreateFolderDialog createFolderDialog = (CreateFolderDialog) dialog;
				String newFolderName = createFolderDialog.getEtFolderView().getText().toString();
				dialog.dismiss();
				performCreateFolder(newFolderName);
			}
			@Override
			public void onDialogNegativeClick(DialogFragment dialog) {
				dialog.dismiss();
			}
		};
		CreateFolderDialog.newInstance(
				dialogListener,
				getActivity().getString(R.string.label_new_folder)).show(getActivity().getSupportFragmentManager(),null);
	}

	/**
	 * Error bodies are matched as substrings. A body containing "name":["taken"] shows the
	 * already-exists text, and "name":["is invalid"] shows the invalid-name text. Any other body,
	 * or a cause that is not an HttpClientErrorException, shows the generic failure, because the
	 * catch handles the failed cast or null.
	 */
	public void performCreateFolder(String newFolderName){

		openProgress();
		// the folder is created inside the currently opened folder
		RequestService.getInstance().performCreateFolderNode(getActivity(), rootNode.getId(), newFolderName, "folder",
				new RequestService.BaseListener<Node>(){

			@Override
			public void onRequestSuccess(Node node) {
				closeProgress();
				fullListRefresh();
			}
			@Override
			public void onRequestFailure(SpiceException spiceException){
				closeProgress();
				try {
					if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"taken\"]")){
						EventBus.getDefault().post(new MsgShowText(R.string.title_folder_with_this_name_already_exists));
					} else if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"is invalid\"]")){
						EventBus.getDefault().post(new MsgShowText(R.string.error_msg_invalid_name));
					} else {
						EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_create_folder));
					}

				} catch (Exception e){
					EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_create_folder));
				}
			}
		});
	}

	/**
	 * Nodes with shares or a public link need a confirmation dialog first; its positive button
	 * leads to the same performMoveNodeToBin call.
	 */
	private void moveNodeToBin(final Node selectedNode){
		if (selectedNode.isHasShares() || selectedNode.getHasPublicLink()){
			showWarningOnDeleteSharedNodeDialog(selectedNode);
		} else {
			performMoveNodeToBin(selectedNode);
		}
	}

	private void performMoveNodeToBin(final Node selectedNode){
		openProgress();

		RequestService.getInstance().performMarkAsDeleted(Settings.getContext(), selectedNode.getId(), new RequestService.BaseListener<String>() {
			@Override
			public void onRequestSuccess(String s) {
				closeProgress();

				// The flag is set before fullListRefresh so that the refresh it starts can see it.
				needCleanLocalDataBase = true;
				EventBus.getDefault().post(new MsgShowText(R.string.msg_object_was_moved_to_bin));
				fullListRefresh();

			}
			@Override
			public void onRequestFailure(SpiceException spiceException){
				closeProgress();
				EventBus.getDefault().post(new MsgShowText(R.string.msg_error_on_delete_node_try));
			}

		});
	}

	/**
	 * Opens a new MainActivity that hosts FileInfoFragment with the node as a serializable
	 * argument; the permission screen uses the same pattern.
	 */
	private void showFileInfo(){

		Bundle bundle = new Bundle();
		bundle.putSerializable("node", selectedNode);

		Intent i = new Intent(getActivity(), MainActivity.class);
		i.putExtra("name.fragment.extra", FileInfoFragment.class.getName());
		i.putExtra("args.fragment.extra", bundle);
		getActivity().startActivity(i);
	}

	/**
	 * The title depends on whether the node is a file or a folder, and the dialog starts with the
	 * current name.
	 */
	private void showRenameNodeDialog(final Node node){
		String title;

		if (node.isFile()){
			title = getString(R.string.title_rename_file);
		} else {
			title = getString(R.string.title_rename_folder);
		}

		BaseDialogFragment.NoticeDialogListener dialogListener = new BaseDialogFragment.NoticeDialogListener() {
			@Override
			public void onDialogPositiveClick(DialogFragment dialog) {
				RenameNodeDialog renameDialog = (RenameNodeDialog) dialog;
				String newNodeName = renameDialog.getNodeNameEditText().getText().toString();
				dialog.dismiss();
				performRenameNode(node, newNodeName);
			}
			@Override
			public void onDialogNegativeClick(DialogFragment dialog) {
				dialog.dismiss();
			}
		};
		RenameNodeDialog.newInstance(
				dialogListener,
				title,
				node.getName()).show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Uses the same error matching as folder creation, but the fallback message is the rename
	 * failure.
	 */
	public void performRenameNode(final Node node, String newName){

		openProgress();
		RequestService.getInstance().performRenameNode(getActivity(), node.getId(), newName, new RequestService.BaseListener<String>(){

			@Override
			public void onRequestSuccess(String result) {
				closeProgress();
				handleRenameNode();
			}
			@Override
			public void onRequestFailure(SpiceException spiceException){
				closeProgress();
				try {
					if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"taken\"]")){
						EventBus.getDefault().post(new MsgShowText(R.string.title_folder_with_this_name_already_exists));
					} else if (((HttpClientErrorException) spiceException.getCause()).getResponseBodyAsString().contains("\"name\":[\"is invalid\"]")){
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

	private void handleRenameNode(){
		showSnackMessageLong(getString(R.string.msg_object_was_renamed));
		fullListRefresh();
	}


	@Override
	public void onStart() {
		super.onStart();

		initNodeList();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onDetach(){
		super.onDetach();
	}

	/**
	 * OPEN_LIST is sent when the node already has a link, CREATE when it has none. Because the
	 * host activity starts it, the 1123 result goes to the activity; this fragment's
	 * onActivityResult has no case for it.
	 */
	private void handlePublicLinkClick(Node selectedNode){
		if (selectedNode.isHasPublicLink()){
			Intent intent = new Intent(getActivity(), PublicLinkActivity.class);
			intent.putExtra("extra.action", "OPEN_LIST");
			intent.putExtra("extra.node.for.link", selectedNode);
			getActivity().startActivityForResult(intent, 1123);
		} else {
			Intent intent = new Intent(getActivity(), PublicLinkActivity.class);
			intent.putExtra("extra.action", "CREATE");
			intent.putExtra("extra.node.for.link", selectedNode);
			getActivity().startActivityForResult(intent, 1123);
		}



	}

	/**
	 * The optional link parameters are all passed as null. isAdded is checked in both callbacks
	 * because the fragment can be detached when the response arrives.
	 */
	private void createExternalLinkRequest(String nodeId){

		openProgress();
		RequestService.getInstance().performCreatePublicExternalLink(Settings.getContext(), nodeId, null, null, null, null, new RequestService.BaseListener<PublicExternalLink>() {
			@Override
			public void onRequestSuccess(PublicExternalLink publicExternalLink) {
				closeProgress();
				if (isAdded()){
					handleCreatePublicExternalLink(publicExternalLink);
				}
			}
			@Override
			public void onRequestFailure(SpiceException spiceException){
				closeProgress();
				if (isAdded()){
					showSnackMessageShort(getActivity().getString(R.string.error_msg_could_not_create_ext_link));
				}
			}
		});
	}

	private void handleCreatePublicExternalLink(PublicExternalLink publicExternalLink){
		if (publicExternalLink != null) {
			// The link is the host URL, then "/public-link/", then the slug returned by the
			// server.
			String extLinkPathStr = String.format("%s/public-link/%s", Settings.getHostUrl(), publicExternalLink.getSlug());
			putExternalLinkToClipboard(extLinkPathStr);
		} else {
			showSnackMessageShort(getString(R.string.error_msg_could_not_create_ext_link));
		}

	}

	private void callBack_performCreateExternalLinkRequest(ExternalLink externalLink){
		if (externalLink != null) {
			// No separator is inserted here: the text is the host URL directly followed by the
			// server's download path.
			String extLinkPathStr = String.format("%s%s", Settings.getHostUrl(), externalLink.getDownloadPath());
			putExternalLinkToClipboard(extLinkPathStr);
		} else {
			showSnackMessageShort(getActivity().getString(R.string.error_msg_could_not_create_ext_link));
		}
	}


	private void putExternalLinkToClipboard(String extLinkPath){
		// The link is copied as plain text with the label "text", then the user is told it was
		// copied.
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("text", extLinkPath);
		clipboard.setPrimaryClip(clip);

		showSnackMessageShort(getActivity().getString(R.string.msg_external_link_was_copied));
	}

	private void moveToMoveFolderFragment(Node selectedNode){

		ArrayList<String> moveFrom = new ArrayList<String>();
		moveFrom.add(selectedNode.getId());

		// MoveNodeActivity gets the node itself; its 1122 result goes to the host activity because
		// the activity starts it.
		Intent intent = new Intent(getActivity(), MoveNodeActivity.class);
		intent.putExtra("extra.node.for.move", selectedNode);
		getActivity().startActivityForResult(intent, 1122);
	}

	private void moveToPermissionViewFragment(final Node node){
		Bundle bundle = new Bundle();
		bundle.putSerializable("node", node);

		Intent i = new Intent(getActivity(), MainActivity.class);
		i.putExtra("name.fragment.extra", FilePermissionListFragment.class.getName());
		i.putExtra("args.fragment.extra", bundle);
		getActivity().startActivity(i);
	}

	/**
	 * Started from the fragment so the 201 result returns to this fragment's onActivityResult.
	 * nodesIds keeps the chosen node id across that round trip.
	 */
	private void openSelectUsersActivity(Node node){
		nodesIds.clear();
		nodesIds.add(node.getId());

		Bundle bundle = new Bundle();
		bundle.putSerializable("nodesIds", nodesIds);

		Intent i = new Intent(getActivity(), MainActivity.class);
		i.putExtra("name.fragment.extra", UsersForSharingFragment.class.getName());
		i.putExtra("args.fragment.extra", bundle);
		startActivityForResult(i, 201);

	}

	private void processShare(){
		createShares(nodesIds, userIdsList, readOnly);
	}


	/**
	 * Sends nothing, and shows no message, unless both lists are non-null and non-empty. On
	 * success the list is refreshed so share markers update.
	 */
	private void createShares(List<String> nodeIds, List<String> userIds, boolean readOnly){
		if (nodeIds != null && nodeIds.size() > 0 && userIds != null && userIds.size() > 0){
			openProgress();
			RequestService.getInstance().performCreateShares(Settings.getContext(), nodeIds, userIds, readOnly, new RequestService.BaseListener<ShareList>(){
				@Override
				public void onRequestSuccess(ShareList shareNodeList) {
					closeProgress();
					EventBus.getDefault().post(new MsgShowText(R.string.msg_permissions_have_been_updated));
					fullListRefresh();
				}
				@Override
				public void onRequestFailure(SpiceException spiceException){
					closeProgress();
					EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_share));
				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case 101:
				if (resultCode == Activity.RESULT_OK) {
					startFileUpload(data);
				}
				break;
			case 102:
				if (resultCode == Activity.RESULT_OK && photoFullName != null){
					processStoreNewPhoto(photoFullName);
				}
				break;
			case 201:
				if (resultCode == Activity.RESULT_OK){
					// Both values are kept in fields because processShare reads them together with
					// nodesIds.
					userIdsList = data.getStringArrayListExtra("userIdsList");
					readOnly = data.getBooleanExtra("readOnly", true);
					processShare();
				}
				break;
		}
	}


	private void showWarningOnDeleteSharedNodeDialog(final Node node){
		BaseDialogFragment.NoticeDialogListener dialogListener = new BaseDialogFragment.NoticeDialogListener() {
			@Override
			public void onDialogPositiveClick(DialogFragment dialog) {
				if (dialog != null){
					dialog.dismiss();
				}
				performMoveNodeToBin(node);
			}
			@Override
			public void onDialogNegativeClick(DialogFragment dialog) {
				if (dialog != null){
					dialog.dismiss();
				}
			}
		};
		// The warning text depends on whether the node is a file or a folder. Confirming sends the
		// node to the bin; cancelling only closes the dialog.
		WarningActionDeleteSharedNode.newInstance(
				dialogListener,
				node.isFile()).show(getActivity().getSupportFragmentManager(),null);
	}

}
