/*
 * A screen that lists backup nodes for one device, chosen by the deviceId argument. When that id
 * matches this device, it shows the children of the root backup node, reading them from the local
 * GreenDao store first. It then fetches the root node from the server, and if its updatedAt
 * differs from the cached copy, it reloads the children and renews the local store. For any other
 * device, it shows that device's drives as nodes of type "hdd", taken from the local store or from
 * the server when none are stored. Async callbacks fill the shared currentList, and
 * redrawScreenList renders it.
 */
package com.selrenix.valocloud.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.adapters.BackupNodesListAdapter;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.utils.NodesLoader;
import com.selrenix.valocloud.database.requests.DataBaseService;
import com.selrenix.valocloud.database.requests.nodes.StoreNodeListRequest;
import com.selrenix.valocloud.database.requests.nodes.StoreNodeRequest;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class BackupNodesListFragment extends BaseFragment {

	protected RecyclerView recyclerViewList;
	protected RecyclerView.LayoutManager mLayoutManager;
	protected BackupNodesListAdapter recyclerViewAdapter;
	/**
	 * Replaced wholesale by local-database loads in the current-device flow; appended to by the
	 * drive loaders in the other-device flow.
	 */
	protected NodeList currentList;
	private Node selectedNode;

	private String rootNodeId;
	/**
	 * Node whose children are fetched from the server and renewed locally; set only in
	 * initCurrentDeviceFolders.
	 */
	private String parentBackupNodeId;
	private String deviceId;
	private String thisDeviceId;
	/**
	 * Parent id used for the local child query; starts as the controller's root backup node id and
	 * is overwritten by processDriveList.
	 */
	private String backupParentId; 

	private boolean myPhotosNodeWasCreated;
	private boolean myContactsNodeWasCreated;
	private final int PERMISSIONS_REQUEST_READ_CONTACTS = 1001;


	/**
	 * Handed to the adapter when the list view is first built, so it must be set before the first
	 * redraw.
	 */
	private boolean isCurrentDevice = false;
	/**
	 * Cached and server copies of the root backup node, compared by updatedAt to decide whether a
	 * server reload is needed.
	 */
	private Node localBackupNode = null;
	private Node serverBackupNode = null;


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_backup_nodes;
	}

	@Override
	protected int getEmptyDummyLayoutId() {
		return 0;
	}

	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are expected here; a missing deviceName falls back to "Unknown device", while
		// deviceId has no default and is later compared with equals.
		Bundle b = getArguments();

		String deviceName = b.getString("deviceName","Unknown device");
		setTitle(deviceName);
		deviceId = b.getString("deviceId");
		thisDeviceId = UserData.getDeviceId();

		backupParentId = BackupStatusController.getRootBackupNodeId();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		FloatingActionButton fab = v.findViewById(R.id.fab);
		// The floating action button from the base layout is hidden on this screen.
		fab.setVisibility(View.GONE);
		return v;
	}

	@Override
	protected void setErrorState(String type, int errorMessageId) {

	}

	@Override
	protected boolean isSectionEmpty() {
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needed so onCreateOptionsMenu runs and can hide the base menu items.
		setHasOptionsMenu(true);

		initDriveList();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// Each item is hidden only if the inflated menu contains it, so menus lacking some ids are
		// tolerated.
		MenuItem it = menu.findItem(R.id.action_multyselect);
		if(it!=null)
			it.setVisible(false);
		it = menu.findItem(R.id.action_settings);
		if(it!=null)
			it.setVisible(false);
		it = menu.findItem(R.id.action_find);
		if(it!=null)
			it.setVisible(false);
		it = menu.findItem(R.id.action_search);
		if(it!=null)
			it.setVisible(false);

	}

	private void initDriveList(){
		// Chooses between the two flows by comparing the argument device with this device's id.
		if(deviceId.equals(thisDeviceId)){
			isCurrentDevice = true;
			initCurrentDeviceFolders();
		}else{
			isCurrentDevice = false;
			initDrivesNodes();
		}
	}

	private void initCurrentDeviceFolders(){

		parentBackupNodeId = BackupStatusController.getRootBackupNodeId();

		// Both calls start async work: the cached child list is shown as soon as it loads, while
		// the root-node check runs separately and may trigger a refresh.
		getBackupNode();
		loadBackupNodesFromLocalDb();
	}

	private void loadDrivesFromServer(){

		RequestService.getInstance().getDriveList(Settings.getContext(), deviceId, new RequestService.BaseListener<DriveList>() {
			@Override
			public void onRequestSuccess(DriveList result) {
				if(result!=null){
					storeDrives(result);
				}
			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});

	}

	private void storeDrives(DriveList drives){
		GreenDaoController.getInstance().storeDriveList(drives, new GreenDaoController.BaseListener<DriveList>() {
			@Override
			public void onRequestSuccess(DriveList result) {
				// Each stored drive becomes a synthetic "hdd" node keyed by the drive's node id;
				// the screen is redrawn only if at least one entry exists.
				for(Drive d : result){
					Node root = new Node();
					root.setId(d.getNodeId());
					root.setName(d.getDriveName());
					root.setSystemType("hdd");
					currentList.add(root);
				}
				if(currentList.size()>0){
					redrawScreenList();
				}
			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});
	}

	private void initDrivesNodes(){

		// Created lazily because the drive callbacks append to the list rather than replace it.
		if(currentList == null) {
			currentList = new NodeList();
		}

		GreenDaoController.getInstance().getDriveListByDeviceId(deviceId, new GreenDaoController.BaseListener<DriveList>() {
			@Override
			public void onRequestSuccess(DriveList drives) {
				for(Drive d : drives) {
					Node root = new Node();
					root.setId(d.getNodeId());
					root.setName(d.getDriveName());
					root.setSystemType("hdd");
					currentList.add(root);
				}
				// An empty local store falls back to the server; storeDrives then appends and
				// redraws.
				if(currentList.size()==0){
					loadDrivesFromServer();
				}else {
					redrawScreenList();
				}

			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});
	}

	private void getBackupNode(){
		GreenDaoController.getInstance().getNodeById(parentBackupNodeId, new GreenDaoController.BaseListener<Node>() {
			@Override
			public void onRequestSuccess(Node node) {
				// A missing cached node leaves localBackupNode null, and the server load still
				// runs, which forces a refresh in handleLoadRootNode.
				if(node!=null){
					localBackupNode = node;
				}
				loadBackupRootNode();
			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});
	}

	protected void loadBackupRootNode() {
		RequestService.getInstance().getNodeById(Settings.getContext(), parentBackupNodeId, new RequestService.BaseListener<Node>() {
			@Override
			public void onRequestSuccess(Node node) {
				handleLoadRootNode(node);
			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});

	}

	protected void handleLoadRootNode(Node node) {
		if(node!=null){
			serverBackupNode = node;
			// Example: no cached node, or cached updatedAt differing from the server's, stores the
			// server copy and reloads children; equal timestamps leave the locally loaded list as
			// it is.
			if(localBackupNode == null || !serverBackupNode.getUpdatedAt().equals(localBackupNode.getUpdatedAt())){
				GreenDaoController.getInstance().storeNode(serverBackupNode, null);
				// Stops before opening progress UI when the fragment is no longer attached.
				if(!isAdded())
					return;
				loadNodeListFromServer();
			}
		}


	}

	private void loadBackupNodesFromLocalDb(){
		GreenDaoController.getInstance().getNodeListByParentId(backupParentId, new GreenDaoController.BaseListener<NodeList>(){
			@Override
			public void onRequestSuccess(NodeList nodes) {
				// A null result keeps whatever list was shown before.
				if(nodes!=null){
					currentList = nodes;
					redrawScreenList();
				}

			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				if(spiceException!=null)
					spiceException.printStackTrace();
			}
		});
	}

	private void loadNodeListFromServer(){
		// The progress opened here is closed in both onError and onCompleted; onNeedAbort
		// returning false means the load is never cancelled.
		openProgress();
		NodesLoader loader = new NodesLoader(Settings.getContext(),
				new NodesLoader.INodesLoaderListener() {
					@Override
					public boolean onNeedAbort() {
						return false;
					}

					@Override
					public void onError(NodesLoader loader) {
						closeProgressBars();
					}

					@Override
					public void onCompleted(NodesLoader loader) {
						closeProgressBars();
						handleLoadNodeListFromServer(loader.getResultList());
					}
				});
		loader.loadNodes(parentBackupNodeId);
	}

	protected void handleLoadNodeListFromServer(NodeList list){
		// Replaces the stored children of parentBackupNodeId with the server list, then rereads
		// from the local store, so the screen always shows the stored state.
		GreenDaoController.getInstance().renewNodeList(list, parentBackupNodeId, new GreenDaoController.BaseListener() {
			@Override
			public void onRequestSuccess(Object result) {
				loadBackupNodesFromLocalDb();
			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});

	}

	private void handleListItemClick(int position) {
		// The position indexes currentList, the same list the adapter was built with or last given
		// through setNewList.
		selectedNode = currentList.get(position);
		startBackupFileListFragment(selectedNode);
	}

	private void startBackupFileListFragment(Node node){
		Bundle b = new Bundle();
		b.putString("parent.nodeId.extra", node.getId());
		// The chosen node id is stored globally before the file list screen opens.
		Settings.setCurrentBackupMainNodeId(node.getId());
		fragmentTransaction.displayActivityWithFragment(BackupFileListFragment.class.getName(), b, MainActivity.class, false);
	}

	private void defineBackupRootNode(){
		DataBaseService.getInstance().getBackupDrives(Settings.getContext(), new DataBaseService.BaseListener<DriveList>() {
			@Override
			public void onRequestSuccess(DriveList currentDriveList) {
				processDriveList(currentDriveList);
			}

			@Override
			public void onRequestFailure(SpiceException e) {

			}
		});
	}

	private void processDriveList(DriveList currentDriveList){
		String userId = UserData.getUserId();
		Drive currentDrive = null;
		// Takes the first drive that belongs to this device and this user and has kind "backup";
		// if none matches, nothing changes.
		for(Drive d : currentDriveList){
			String kind = d.getKind();
			String dUserId = d.getUserId();
			String dDeviceId = d.getDeviceId();
			if(thisDeviceId.equals(dDeviceId) && userId.equals(dUserId) && kind.equals("backup")){
				currentDrive = d;
				break;
			}
		}
		if(currentDrive!=null){
			// The matched drive's node becomes the root backup node for the controller and the
			// local query, and the current-device flow is then rerun.
			BackupStatusController.setRootBackupNodeId(currentDrive.getNodeId());
			backupParentId = currentDrive.getNodeId();
			initCurrentDeviceFolders();
		}


	}

	private void callBack_loadNodeListFromServer(NodeList nodeList) {
		if(nodeList!=null && nodeList.size()>0) {
			// Storing is skipped when sizes match: 5 shown and 5 fetched stores nothing, while 5
			// shown and 6 fetched stores the list. It is also skipped when no list is shown yet.
			if (currentList == null || currentList.size() == nodeList.size()) {
				return;
			}
			new StoreNodeListRequest(nodeList).loadDataFromNetwork();
		}
	}

	private void callBackError_loadNodeListFromServer(SpiceException spiceException) {
	}

	public void redrawScreenList() {
		// Ignores late async results after the fragment is detached; the first call builds the
		// view, later calls only swap the data, and the progress indicator is closed in both
		// cases.
		if(!isAdded())
			return;
		if (recyclerViewAdapter == null) {
			setupListView();
		} else {
			recyclerViewAdapter.setNewList(currentList);
		}
		closeProgress();
	}

	private void setupListView() {

		// Clears the container and inflates the recycler layout into it, so this must run only
		// once per adapter.
		contentContainer.removeAllViews();
		contentContainer.addView(View.inflate(getActivity(), R.layout.inc_recycler_view, null));

		recyclerViewList = contentContainer.findViewById(R.id.list);

		mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerViewList.setLayoutManager(mLayoutManager);

		recyclerViewAdapter = new BackupNodesListAdapter(getActivity(), currentList);
		recyclerViewAdapter.setCurrentDevice(isCurrentDevice);

		recyclerViewAdapter.setOnItemClickListener(new BackupNodesListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				handleListItemClick(position);
			}
		});

		recyclerViewList.setAdapter(recyclerViewAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Home finishes the host activity; any other item shows the in-development message,
			// and returning true marks every item as handled.
			case android.R.id.home:
				getActivity().finish();
				break;
			default:
				inDevelopingMessage();
				break;
		}

		return true;
	}

	private void createBackupNodes(String parentId){

		// The two folder requests run concurrently; each sets its flag and stores the created node
		// locally on success.
		myPhotosNodeWasCreated = false;
		RequestService.getInstance().performCreateFolderNode(getActivity(),parentId,
				getString(R.string.label_my_photos),"backup_node_photos", new RequestService.BaseListener<Node>() {
					@Override
					public void onRequestSuccess(Node result) {
						myPhotosNodeWasCreated = true;
						new StoreNodeRequest(result).loadDataFromNetwork();
					}

					@Override
					public void onRequestFailure(SpiceException spiceException) {

					}
				});

		RequestService.getInstance().performCreateFolderNode(getActivity(),parentId
				,getString(R.string.label_my_contacts),"backup_node_contacts", new RequestService.BaseListener<Node>() {
					@Override
					public void onRequestSuccess(Node result) {
						myContactsNodeWasCreated = true;
						new StoreNodeRequest(result).loadDataFromNetwork();
					}

					@Override
					public void onRequestFailure(SpiceException spiceException) {

					}
				});
	}

	private void callBack_loadNodeListFromLocalDataBase(NodeList list) {
		// Exactly two children, photos and contacts, are expected; any other count, such as 0 or
		// 3, triggers a server reload instead of display.
		if (list.size()!=2) {
			loadNodeListFromServer();
			return;
		}
		for(Node n : list){
			// The contacts node id is saved to Settings; matching on system type ignores case.
			if(n.getSystemType().equalsIgnoreCase("backup_node_contacts")){
				Settings.setParentIdContacts(n.getId());
			}
			else if(n.getSystemType().equalsIgnoreCase("backup_node_photos")){

			}

		}
		currentList = list;
		redrawScreenList();
	}

	private void callBackError_loadNodeListFromLocalDataBase(SpiceException spiceException) {
	}

}
