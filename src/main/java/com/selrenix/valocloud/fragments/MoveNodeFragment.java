/*
 * Lists the folders under a chosen parent so the user can move one node into it. The list comes
 * from the local GreenDao cache first and is then refreshed from the server. onStart reads the
 * parent from the cache; on a hit it draws the action-bar header, sets up the Move button and
 * shows the cached children, then loadRootNode fetches the parent from the server. A server update
 * time that differs from the stored sync time triggers a full child reload, which renews the cache
 * and redraws. Move checks the name against the shown list, asks for a new name on a clash or a
 * "taken" reply, and on success drops the node from the cache before notifying the IActionCallback
 * host.
 */
package com.selrenix.valocloud.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MoveNodeActivity;
import com.selrenix.valocloud.adapters.CustomFileListAdapter;
import com.selrenix.valocloud.application.Constants;
import com.selrenix.valocloud.backupnew.utils.NodesLoader;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.fragments.warnings.WarningRenameBeforeReceive;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeSyncTime;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.DTUtil;
import com.selrenix.valocloud.utils.RegExp;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class MoveNodeFragment extends Fragment implements
														View.OnClickListener,
														SwipeRefreshLayout.OnRefreshListener,
														Constants {

	/**
	 * Bundle keys written by getInstance and read back in onCreate.
	 */
	private static final String PARAM_PARENT_NODE_ID	= "param.parentNodeId";
	private static final String PARAM_NODE_FOR_MOVE		= "param.nodeForMove";

	/**
	 * Folder being browsed and also the move target; may be the pseudo id "ROOT_SHARED_TO_ME".
	 * Must be non-null, since loadRootNode and setupButtons call equals on it.
	 */
	private String			rootNodeId				= null;
	/**
	 * Cached copy of the browsed folder, null until getRootNode finds it; generateTitle,
	 * loadNodeListFromServer and handleLoadNodeListFromServer read it.
	 */
	private Node 			rootNode 				= null;
	/**
	 * Latest server copy of the browsed folder; its updatedAt is compared with, and later stored
	 * as, the folder's sync time.
	 */
	private Node			serverRootNode			= null;
	/**
	 * List last handed to drawNodeList; the name-clash check and item clicks index into it.
	 */
	private NodeList 		mCurrentNodeList 		= null;
	private Node			nodeForMove				= null;
	private Button			buttonMove				= null;

	private IActionCallback mListener 			= null;

	public static final String	TAG				= "MoveNodeFragment";

	protected ProgressBar	progressBar			= null;
	protected FrameLayout	contentContainer	= null;
	protected CustomFileListAdapter mAdapter	= null;
	protected RecyclerView	mRecyclerView		= null;

	protected SwipeRefreshLayout	mSwipeRefreshLayout	= null;

	/**
	 * Name sent with the move request. It stays null until the first Move press, then is kept
	 * across retries so each clash advances from the last name tried.
	 */
	private String			newMovedNodeName	= null;

	private Handler			handler				= new Handler();

	/* --- inner Interface --- */
	public interface IActionCallback {
		/**
		 * Gets the current folder's parent id and the current folder id, for up navigation.
		 */
		void onBackArrowClick(String parentId, String previousId);
		void onFolderItemClick(String nodeId);
		void onCancelClick();
		/**
		 * Gets rootNodeId, the folder the node was moved into.
		 */
		void onMovedSuccess(String parentNodeId);
		/**
		 * Reached only for HTTP client errors other than a 422 "taken" reply.
		 */
		void onMoveErrorClick(SpiceException e);
	}

	/* --- Static Methods --- */
	public static MoveNodeFragment getInstance(String rootNodeId, Node nodeForMove) {
		// Node goes in as a Serializable, so onCreate gets back a copy rather than the caller's
		// instance.
		MoveNodeFragment fragment = new MoveNodeFragment();
		Bundle args = new Bundle();
		args.putString(PARAM_PARENT_NODE_ID, rootNodeId);
		args.putSerializable(PARAM_NODE_FOR_MOVE, nodeForMove);
		fragment.setArguments(args);
		return fragment;
	}

	/* --- Interface Methods --- */
	public void setListener(IActionCallback mListener) {
		this.mListener = mListener;
	}

	/**
	 * Drops the host so later async results reach nobody; every listener call checks for null
	 * first.
	 */
	public void release() {
		mListener 		= null;
	}

	/**
	 * Null until the cache lookup in getRootNode succeeds.
	 */
	public Node getCurrentRoot () {
		return rootNode;
	}

	/* --- Override Methods --- */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null){
			// Without arguments rootNodeId stays null, so the fragment must be built through
			// getInstance.
			rootNodeId	  	= args.getString(PARAM_PARENT_NODE_ID);
			nodeForMove		= (Node) args.getSerializable(PARAM_NODE_FOR_MOVE);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nodes_for_move, null);

		progressBar 			= v.findViewById(R.id.progress);
		contentContainer		= v.findViewById(R.id.contentContainer);
		mSwipeRefreshLayout 	= v.findViewById(R.id.swipeRefreshLayout);
		// A swipe goes straight to the server fetch in loadRootNode and skips the cache read.
		mSwipeRefreshLayout.setOnRefreshListener(this);

		buttonMove = v.findViewById(R.id.buttonMove);
		buttonMove.setOnClickListener(this);

		Button buttonCancel = v.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonMove:
				buttonMoveClick();
				break;
			case R.id.buttonCancel:
				buttonCancelClick();
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen reloads from cache and then from the
		// server.
		initNodeList();
	}

	private void initNodeList() {
		MyLog.d(TAG, "initNodeList()");

		getRootNode();
	}

	/* --- SwipeRefreshLayout methods --- */

	@Override
	public void onRefresh() {
		loadRootNode();
	}

	/* --- inner methods --- */

	private void getRootNode () {

		// On a cache hit, draws the header, buttons and cached list, then refreshes from the
		// server. On a miss, only the server fetch runs; handleLoadRootNode stores the node and
		// calls back here. A failure is only logged.
		GreenDaoController.getInstance().getNodeById(rootNodeId,
													 new GreenDaoController
													 		.BaseListener<Node>() {
			@Override
			public void onRequestSuccess(Node loadedRootNode) {
				// drawHeader casts getActivity(), so nothing is drawn once the fragment is
				// detached.
				if(!isAdded()) return;
				if(loadedRootNode != null){
					MoveNodeFragment.this.rootNode  = loadedRootNode;
					drawHeader();
					setupButtons();
					getNodeList();
					loadRootNode();
				} else {
					loadRootNode();
				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				MyLog.d(TAG, "getRootNode().onRequestFailure()");
			}
		});
	}

	protected void loadRootNode() {
		MyLog.d(TAG, "loadRootNode() rootNodeId = " + rootNodeId);

		// For the shared pseudo folder, the shared-to-me list is fetched directly, so
		// serverRootNode and the sync-time comparison stay unused.
		if(rootNodeId.equals("ROOT_SHARED_TO_ME")) {
			loadRootSharedListFromServer();
		} else {
			RequestService.getInstance().getNodeById(Settings.getContext(),
					rootNodeId, new RequestService.BaseListener<Node>() {
						@Override
						public void onRequestSuccess(Node node) {
							MyLog.d(TAG, "loadRootNode().onRequestSuccess() node = " + ((node != null) ? node.toString() : "null"));
							// Also stops the swipe spinner when the fetch came from a
							// pull-to-refresh.
							closeProgress();
							handleLoadRootNode(node);
						}

						@Override
						public void onRequestFailure(SpiceException spiceException) {
							MyLog.d(TAG, "loadRootNode().onRequestFailure()");
							closeProgress();
						}
					});
		}
	}

	protected void handleLoadRootNode(Node loadedRootNode) {
		MyLog.d(TAG, "handleLoadRootNode(Node loadedRootNode) loadedRootNode = " + ((loadedRootNode != null) ? loadedRootNode.getId() : "null"));

		// Set before branching, because handleGetLastSyncTime and handleLoadNodeListFromServer
		// read this copy later.
		serverRootNode = loadedRootNode;

		// With no local copy, the server node is cached and getRootNode() runs again. This time it
		// finds the node, draws the header, shows the cached list and comes back here.
		if(rootNode == null){
			MyLog.d(TAG, "     root Node == null");
			GreenDaoController.getInstance().storeNode(loadedRootNode, new GreenDaoController.BaseListener<Node>() {
				@Override
				public void onRequestSuccess(Node node) {
					getRootNode();
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {
				}
			});
		} else {
			MyLog.d(TAG, "     root Node != null");
			// With a cached root, the children are reloaded only if the folder changed since the
			// last sync.
			GreenDaoController.getInstance().getNodeSyncTime(rootNode.getId(), new GreenDaoController.BaseListener<NodeSyncTime>() {
				@Override
				public void onRequestSuccess(NodeSyncTime nodeSyncTime) {
						MyLog.d(TAG, "handleLoadRootNode(Node loadedRootNode).onRequestSuccess()");
						handleGetLastSyncTime(nodeSyncTime);
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					MyLog.d(TAG, "handleLoadRootNode(Node loadedRootNode).onRequestFailure()");
				}
			});
		}
	}

	private void handleGetLastSyncTime (NodeSyncTime nodeSyncTime) {
		MyLog.d(TAG, "handleGetLastSyncTime(NodeSyncTime nodeSyncTime)) nsc = " + ((nodeSyncTime != null) ? nodeSyncTime.getLastSyncTime() : "null"));

		// A missing record counts as 0, so a never-synced folder reloads unless the server time
		// also converts to 0.
		long lastSyncTime = (nodeSyncTime != null) ? nodeSyncTime.getLastSyncTime() : 0;

		// Equality, not order: stored 1000 and server 1000 keeps the cached list; server 2000, or
		// even 900, reloads it.
		if(lastSyncTime != DTUtil.getTimestamp(serverRootNode.getUpdatedAt())){
			loadNodeListFromServer();
		}
	}

	protected void loadRootSharedListFromServer() {
		MyLog.d(TAG, "loadRootSharedListFromServer()");
		openProgress();
		RequestService.getInstance().getSharedToMeNodes(Settings.getContext(), new RequestService.BaseListener<NodeList>() {
			@Override
			public void onRequestSuccess(NodeList nodes) {
				closeProgress();
				// Server list replaces the cached children of the pseudo folder, then the cache is
				// read back for display.
				handleRootLoadedNodeListFromServer(nodes);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				closeProgress();
			}
		});
	}

	protected void loadNodeListFromServer() {
		MyLog.d(TAG, "loadNodeListFromServer()");

		// onNeedAbort returning false means this screen never cuts the load short.
		NodesLoader loader = new NodesLoader(Settings.getContext(), new NodesLoader.INodesLoaderListener() {
			@Override
			public void onCompleted(NodesLoader loader) {
				closeProgress();
				handleLoadNodeListFromServer(loader.getResultList());
			}

			@Override
			public void onError(NodesLoader loader) {
				closeProgress();
			}

			@Override
			public boolean onNeedAbort() {
				return false;
			}
		});

		openProgress();
		// rootNode is set here, since this path is reached only from the branch of
		// handleLoadRootNode where it is non-null.
		loader.loadNodes(rootNode.getId());
	}

	protected void handleRootLoadedNodeListFromServer(final NodeList nodes) {
		// Each shared node gets the pseudo parent id, so getNodeList, which queries by rootNodeId,
		// finds them after renewNodeList.
		if(nodes != null && nodes.size() > 0){
			for (Node node : nodes) {
				node.setParentId("ROOT_SHARED_TO_ME");
			}
		}
		GreenDaoController.getInstance().renewNodeList(nodes, rootNodeId, new GreenDaoController.BaseListener<NodeList>() {
			@Override
			public void onRequestSuccess(NodeList nodeList) {
				getNodeList();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
			}
		});
	}

	protected void handleLoadNodeListFromServer(NodeList nodes) {
		MyLog.d(TAG, "handleLoadNodeListFromServer(NodeList nodes) size = " + ((nodes != null) ? nodes.size() : "null"));

		// The server time is saved as the folder's sync time, so the next check in
		// handleGetLastSyncTime matches and skips a reload.
		long timestamp = DTUtil.getTimestamp(serverRootNode.getUpdatedAt());
		NodeSyncTime nodeSyncTime = new NodeSyncTime(rootNode.getId(), timestamp);

		// Stored with no listener, so the list renewal below does not wait for it.
		GreenDaoController.getInstance().storeNodeSyncTime(nodeSyncTime, null);

		GreenDaoController.getInstance().renewNodeList(nodes, rootNode.getId(), new GreenDaoController.BaseListener() {
			@Override
			public void onRequestSuccess(Object o) {
				if(isAdded()) {
					getNodeList();
				}
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
			}
		});
	}

	private void setupButtons() {
		// The node's current folder cannot be its target. Example: node parentId "A", browsing "A"
		// dims Move to 0.25 and disables it; browsing "B" enables it.
		if(rootNodeId.equals(nodeForMove.getParentId())){
			buttonMove.setAlpha(0.25f);
			buttonMove.setEnabled(false);
		} else {
			buttonMove.setAlpha(1.0f);
			buttonMove.setEnabled(true);
		}
	}

	private void drawHeader() {
		MyLog.d(TAG, "drawHeader()");
		// The host must be MoveNodeActivity, or this cast throws.
		MoveNodeActivity activity = (MoveNodeActivity) getActivity();
		activity.getSupportActionBar().setTitle(generateTitle());
		activity.getSupportActionBar().setSubtitle(generateSubTitle());
	}

	private void getNodeList () {
		MyLog.d(TAG, "getNodeList()");

		// Shows whatever the cache holds for rootNodeId; server results arrive later through
		// renewNodeList and call this again.
		GreenDaoController.getInstance().getNodeListByParentId(rootNodeId, 1, new GreenDaoController.BaseListener<NodeList>() {
			@Override
			public void onRequestSuccess(NodeList nodes) {
				MyLog.d(TAG, "getNodeList().onRequestSuccess()");
				drawNodeList(nodes);
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				MyLog.d(TAG, "getNodeList().onRequestFailure()");
			}
		});

	}

	private void drawNodeList(NodeList nodes) {
		MyLog.d(TAG, "drawNodeList(NodeList nodes) size = " + ((nodes != null) ? nodes.size() : "null"));

		mCurrentNodeList = nodes;

		// An empty list shows a placeholder and drops the adapter, since the placeholder replaced
		// the RecyclerView; the next non-empty list rebuilds it. A null list is not counted as
		// empty and goes to the adapter.
		if ((mCurrentNodeList != null) && (mCurrentNodeList.size() == 0)) {

			drawEmptyDummy();
			mAdapter = null;

		} else {

			if (mAdapter != null) {
				mAdapter.swapList(nodes);
			} else {
				setupAdapter(nodes);
			}
		}
	}

	protected void drawEmptyDummy() {
		if(isAdded()) {
			contentContainer.removeAllViews();
			contentContainer.addView(View.inflate(getActivity(), R.layout.inc_empty_folder, null));
		}
	}

	private void setupAdapter(final NodeList list) {
		if(!isAdded()) return;

		// Replaces the placeholder or any earlier RecyclerView in the container.
		contentContainer.removeAllViews();
		contentContainer.addView(View.inflate(getActivity(), R.layout.inc_recycler_view, null));

		mRecyclerView = contentContainer.findViewById(R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		mAdapter = new CustomFileListAdapter(list);
		mAdapter.setOnItemClickListener(new CustomFileListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position, int itemId) {
				handleListItemClick(position);
			}

		});
		// Files stay visible but dimmed to 0.2, because only folders can be targets.
		mAdapter.setAlphaForFile(0.2f);

		// The node being moved is hidden, so it cannot be picked as its own target.
		mAdapter.hideNode(nodeForMove.getId());

		mRecyclerView.setAdapter(mAdapter);
	}

	protected void handleListItemClick(int position) {
		// Positions are checked against mCurrentNodeList, the list last drawn.
		if(position < 0 || position >= mCurrentNodeList.size()) return;

		Node node = mCurrentNodeList.get(position);

		// Only folders navigate; a tap on a file does nothing.
		if(node != null && !node.isFile()) {

			// A folder cannot be moved into itself.
			if(node.getId().equals(nodeForMove.getId())) return;

			if(mListener != null) {
				mListener.onFolderItemClick(node.getId());
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Needs the activity, so it runs here rather than in onCreateView.
		initInterface();
	}

	private String generateTitle() {
		// rootNode is non-null here, because drawHeader runs only after a cache hit.
		return getString(R.string.msg_into) + " \"" + rootNode.getName() + "\"";
	}

	private String generateSubTitle() {
		if(nodeForMove != null){
			return nodeForMove.getName();
		}
		return "";
	}

	private void initInterface() {
		MoveNodeActivity activity = (MoveNodeActivity) getActivity();
		int colorToolBars = ContextCompat.getColor(getActivity(), R.color.action_toolbar_color);
		activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorToolBars));

		// Window.setStatusBarColor exists from Lollipop on; older versions keep the default status
		// bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			// let the window draw the system bar backgrounds
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// finally change the color
			window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.action_statusbar_color));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// findItem returns null for items the host menu lacks, so each item is hidden only if
		// present.
		MenuItem itemMultiselect = menu.findItem(R.id.action_multyselect);
		if(itemMultiselect != null){
			itemMultiselect.setVisible(false);
		}

		MenuItem itemSettings = menu.findItem(R.id.action_settings);
		if(itemSettings != null){
			itemSettings.setVisible(false);
		}

		MenuItem itemFind = menu.findItem(R.id.action_find);
		if(itemFind != null) {
			itemFind.setVisible(false);
		}

		MenuItem itemSearch = menu.findItem(R.id.action_search);
		if(itemSearch != null){
			itemSearch.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			homeButtonPressed();
		}
		// Returns true for every item, so no selection reaches other handlers.
		return true;
	}

	private void homeButtonPressed () {
		// Up navigation is ignored until the cached root has loaded.
		if (rootNode != null) {
			if (mListener != null) {
				mListener.onBackArrowClick(rootNode.getParentId(), rootNode.getId());
			}
		}
	}

	private void buttonMoveClick() {
		checkIfNamePresent();
	}

	/**
	 * The first call fixes the base name; each clash replaces it with RegExp.nextFileName of the
	 * current name and asks the user to confirm. A failed lookup moves anyway with the current
	 * name.
	 */
	private void checkIfNamePresent() {
		// сохраняем первоначальное название файла на всякий случай
		if(newMovedNodeName == null){
			newMovedNodeName = nodeForMove.getName();
		}

		// проверяем есть ли элементы в текущей папки с таким именем или нет
		// если папка пуста сразу перемещаем файл
		if(mCurrentNodeList != null && mCurrentNodeList.size() > 0){
			openProgress();
			GreenDaoController.getInstance().findNodeByName(newMovedNodeName, mCurrentNodeList, new GreenDaoController.BaseListener<Node>() {
				@Override
				public void onRequestSuccess(Node node) {
					closeProgress();
					if(node == null) {
						moveNode();
					} else {
						newMovedNodeName = RegExp.nextFileName(newMovedNodeName);
						showRenameNodeDialogForRecovery();
					}
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {
					closeProgress();
					moveNode();
				}
			});
		} else {
			moveNode();
		}
	}

	protected void closeProgress() {
		if(isAdded()) {
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
				if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()){
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	}

	protected void openProgress() {
		if(isAdded()){
			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void moveNode() {
		openProgress();
		// newMovedNodeName is set here, since moveNode is reached only through checkIfNamePresent.
		RequestService.getInstance().moveNodeToAnotherParent(Settings.getContext(), nodeForMove.getId(), newMovedNodeName, rootNodeId, new RequestService.BaseListener<String>() {
			@Override
			public void onRequestSuccess(String s) {
				closeProgress();
				handleMovedSuccess();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				closeProgress();
				handlerMoveNodeError(spiceException);
			}
		});
	}

	private void handleMovedSuccess() {
		// The moved node's cache entry is removed so the old folder's cached list drops it. The
		// host is told only after this delete succeeds.
		GreenDaoController.getInstance().deleteNodeById(nodeForMove.getId(), new GreenDaoController.BaseListener<Void>() {
			@Override
			public void onRequestSuccess(Void aVoid) {
				onMovedSuccess();
			}

			@Override
			public void onRequestFailure(SpiceException spiceException) {
			}
		});
	}

	private void onMovedSuccess() {
		if(mListener != null){
			mListener.onMovedSuccess(rootNodeId);
		}
	}

	private void handlerMoveNodeError(SpiceException spiceException) {
		// Only HTTP client errors are handled. A 422 whose body contains "taken" counts as a name
		// clash and offers the next name; other client errors go to the host.
		if (spiceException.getCause() instanceof HttpClientErrorException) {
			HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();

			if(exception.getStatusCode().value() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
				String responseBody = exception.getResponseBodyAsString();
				if(responseBody != null && responseBody.contains("taken")){
					if(newMovedNodeName == null){
						newMovedNodeName = nodeForMove.getName();
					}
					newMovedNodeName = RegExp.nextFileName(newMovedNodeName);
					showRenameNodeDialogForRecovery();
					return;
				}
			}
			if(mListener != null) {
				mListener.onMoveErrorClick(spiceException);
			}
		}
	}

	private void buttonCancelClick() {
		if(mListener != null){
			mListener.onCancelClick();
		}
	}

	/**
	 * The answer may come after the user left the screen. A stopped screen shows the dialog when
	 * it comes back; a detached one shows nothing.
	 */
	private void showRenameNodeDialogForRecovery(){
		if(!isAdded()) return;
		// The neutral button takes the typed name and reruns the clash check, so the loop repeats
		// until a free name is found or the user cancels. The positive button does nothing.
		DialogFragment recovery = WarningRenameBeforeReceive.newInstance(newMovedNodeName, true, new BaseDialogFragment.CustomNoticeDialogListener() {
			@Override
			public void onDialogPositiveClick(DialogFragment dialog) {
			}

			@Override
			public void onDialogNegativeClick(DialogFragment dialog) {
				dialog.dismiss();
			}

			@Override
			public void onDialogNeutralClick(DialogFragment dialog) {
				newMovedNodeName = ((WarningRenameBeforeReceive)dialog).getNewName();
				checkIfNamePresent();
				dialog.dismiss();
			}
		});
		// commitAllowingStateLoss avoids an exception when the state is already saved, at the cost
		// of possibly losing the dialog.
		getActivity().getSupportFragmentManager().beginTransaction().add(recovery, null).commitAllowingStateLoss();
	}


	private void moveNodesTo () {
	}

}
