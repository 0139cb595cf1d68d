/*
 * Lets the user choose a destination folder for one node by browsing one folder level at a time,
 * each level being a new MoveNodeFragment that replaces the previous one in the content container.
 * The node comes from the launching intent, and browsing starts at its parent folder. The fragment
 * reports folder clicks, back-arrow clicks, success, failure and cancel through one shared
 * callback. Success and failure both finish the activity with a result intent. The my-files root
 * id, read in onCreate, is where upward navigation stops.
 */
package com.selrenix.valocloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.pincode.BasePinCodeActivity;
import com.selrenix.valocloud.fragments.MoveNodeFragment;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class MoveNodeActivity extends BasePinCodeActivity {

	public static final String EXTRA_NODE_FOR_MOVE = "extra.node.for.move";
	private MoveNodeFragment mMoveNodeFragment;
	private String initialRootNodeId;
	private ArrayList<String> nodeIdsList;
	private Node nodeForMove;
	private String myFilesRootNodeId;
	/**
	 * A folder click opens that folder. The back arrow climbs to newParentId except on the two
	 * shared roots and the my-files root, where it does nothing.
	 */
	MoveNodeFragment.IActionCallback fragmentsActionsCallback = new MoveNodeFragment.IActionCallback() {
		@Override
		public void onFolderItemClick(String parentNodeId) {
			initFragment(parentNodeId, nodeForMove);
		}

		@Override
		public void onBackArrowClick(String newParentId, String currentNodeId) {
			Log.d(MoveNodeActivity.class.getSimpleName(), "new parent Id = " + newParentId + " current node Id = " + currentNodeId);
			if (currentNodeId != null && currentNodeId.equals("ROOT_SHARED_TO_ME"))
				return;
			if (currentNodeId != null && currentNodeId.equals("ROOT_SHARED_BY_ME"))
				return;
			// equals is called on myFilesRootNodeId, so a null currentNodeId compares unequal and
			// still navigates. myFilesRootNodeId itself must already be set by onCreate.
			if (!myFilesRootNodeId.equals(currentNodeId))
				initFragment(newParentId, nodeForMove);
		}

		@Override
		public void onMovedSuccess(String parentNodeId) {
			Intent output = new Intent();
			// The caller receives the folder the node now lives in under this key.
			output.putExtra("parent.nodeId.extra", parentNodeId);
			setResult(RESULT_OK, output);
			finish();
		}

		@Override
		public void onMoveErrorClick(SpiceException exception) {
			Intent output = new Intent();
			// Carries a string resource id rather than text, so the caller resolves the message
			// itself.
			output.putExtra("extra.int.value", R.string.error_msg_could_not_move_nodes);
			setResult(RESULT_CANCELED, output);
			finish();
		}

		@Override
		public void onCancelClick() {
			onButtonCancelClicked();
		}
	};


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myFilesRootNodeId = UserData.getMyFilesNodeId();
		Intent intent = getIntent();
		if (intent != null) {
			nodeForMove = (Node) intent.getSerializableExtra(EXTRA_NODE_FOR_MOVE);
			// Without the node extra, no fragment is created at all.
			if (nodeForMove != null) {
				initialRootNodeId = nodeForMove.getParentId();
				initFragment(initialRootNodeId, nodeForMove);
			}
		}
	}

	/**
	 * The previous fragment is released before it is replaced. The callback is set before the
	 * commit, so the new fragment can report clicks as soon as it is shown.
	 */
	private void initFragment(String parentNodeId, Node moveNodeModel) {
		if (mMoveNodeFragment != null) {
			mMoveNodeFragment.release();
		}
		mMoveNodeFragment = MoveNodeFragment.getInstance(parentNodeId, moveNodeModel);
		mMoveNodeFragment.setListener(fragmentsActionsCallback);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, mMoveNodeFragment)
				.commit();

	}

	private void onButtonCancelClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Fragments are replaced without a back-stack entry. The default back action runs only at
		// the my-files root; anywhere else, back reopens the current folder's parent.
		Node currentRoot = mMoveNodeFragment.getCurrentRoot();
		if (myFilesRootNodeId.equals(currentRoot.getId())) {
			super.onBackPressed();
		} else {
			initFragment(currentRoot.getParentId(), nodeForMove);
		}
	}
}
