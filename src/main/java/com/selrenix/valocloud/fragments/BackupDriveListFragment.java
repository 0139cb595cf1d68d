/*
 * Shows the backup drives of one device, whose id and name arrive as fragment arguments. Each
 * start first draws the drives stored in the local GreenDao database, then fetches them from the
 * server, replaces the stored set with renewDriveList and reads it back, so the list on screen is
 * always built from the database. Tapping a drive resolves its root node, from the database if
 * present and otherwise from the server, where it is then stored. The node's id is then passed as
 * "parent.nodeId.extra" to BackupFileListFragment in a new MainActivity. Pull-to-refresh repeats
 * only the server load.
 */
package com.selrenix.valocloud.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.selrenix.valocloud.adapters.BackupDriveListAdapter;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class BackupDriveListFragment extends BaseFragment implements
        BackupDriveListAdapter.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument keys for the device id and the name shown as the action bar title; a missing key
     * yields an empty string.
     */
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_NAME = "deviceName";

    private String mDeviceId;
    private String mDeviceName;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;

    private DriveList mDrives;
    private Drive mSelectedDrive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments both fields stay null, and that null id is what onStart passes to the
        // database and server loads.
        if (args != null) {
            mDeviceId = args.getString(KEY_DEVICE_ID, "");
            mDeviceName = args.getString(KEY_DEVICE_NAME, "");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and can hide the search and settings items.
        setHasOptionsMenu(true);
        initInterface();
    }

    private void initInterface() {
        // Under any other host activity the title and drawer are left untouched.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle(mDeviceName);
            // Keep the side menu closed so it can't be opened by swiping over the list
            mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates getLayoutId(); this screen has no create action, so its floating
        // button is hidden.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onStart() {
        // Runs on every return to the screen, so both loads repeat; the local read is first so
        // stored drives appear before the network answers.
        super.onStart();
        // Show drives stored in the local DB
        getDriveList();
        // Load drives from the server
        loadDriveList(mDeviceId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }

    /**
     * Either item may be absent from the inflated menu, hence the null checks.
     */
    private void initToolBarMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        menuItem = menu.findItem(R.id.action_settings);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up finishes the whole hosting activity; every other item only shows the
            // in-development message, and true marks each as handled.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                inDevelopingMessage();
                break;
        }

        return true;
    }

    /**
     * Called from asynchronous database callbacks, so it bails out once the fragment is detached.
     * Each call replaces the content container and builds a fresh adapter; an empty list shows the
     * empty-drives layout instead.
     */
    private void initDriveList(DriveList driveList) {
        if (!isAdded()) {
            return;
        }

        if (driveList.size() > 0) {

            contentContainer.removeAllViews();
            contentContainer.addView(View.inflate(getActivity(), R.layout.inc_recycler_view, null));

            mRecyclerView = contentContainer.findViewById(R.id.list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            BackupDriveListAdapter adapter = new BackupDriveListAdapter(getActivity(), driveList);
            adapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(adapter);
        } else {
            contentContainer.removeAllViews();
            contentContainer.addView(View.inflate(getActivity(), R.layout.inc_empty_drives, null));
        }
    }

    /**
     * mSelectedDrive doubles as a busy flag: further taps are ignored while a drive's node is
     * being resolved. moveToBackupNodeFragment clears it, as does a failed or empty node request.
     */
    @Override
    public void onItemClick(View view, int position, int viewType) {

        if (mSelectedDrive != null) {
            return;
        }

        // position indexes mDrives, which getDriveList sets together with the adapter's list. A
        // null drive leaves the flag cleared, so the next tap is still accepted.
        mSelectedDrive = mDrives.get(position);

        if (mSelectedDrive != null) {
            getNodeForDrive(mSelectedDrive);
        }
    }

    @Override
    public void onRefresh() {
        loadDriveList(mDeviceId);
    }

    private void moveToBackupNodeFragment(String nodeId) {
        // The busy flag is cleared before navigating, so taps work again when the user comes back.
        mSelectedDrive = null;
        Bundle bundle = new Bundle();
        bundle.putString("parent.nodeId.extra", nodeId);
        fragmentTransaction.displayActivityWithFragment(
                BackupFileListFragment.class.getName(),
                bundle,
                MainActivity.class,
                false);
    }

    /**
     * A null result keeps whatever list and adapter are already shown.
     */
    private void getDriveList() {

        GreenDaoController.getInstance().getDriveListByDeviceId(mDeviceId, new GreenDaoController.BaseListener<DriveList>() {
            @Override
            public void onRequestSuccess(DriveList result) {
                if (result != null) {
                    mDrives = result;
                    initDriveList(result);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    /**
     * Tries the local node first; a missing node falls through to loadNode, which fetches and
     * stores it before navigating.
     */
    private void getNodeForDrive(@NonNull Drive drive) {

        final String nodeId = drive.getNodeId();

        GreenDaoController.getInstance().getNodeById(nodeId, new GreenDaoController.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node node) {
                if (node != null) {
                    moveToBackupNodeFragment(node.getId());
                } else {
                    loadNode(nodeId);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    /**
     * The server result is not drawn directly: the device's stored drives are replaced, then
     * re-read, so mDrives and the adapter both come from the database.
     */
    private void renewDrives(@NonNull final DriveList newDrives) {

        GreenDaoController.getInstance().renewDriveList(newDrives, mDeviceId, new GreenDaoController.BaseListener<DriveList>() {
            @Override
            public void onRequestSuccess(DriveList drives) {
                getDriveList();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    /**
     * Navigation uses the node returned by the store callback, after it has been saved.
     */
    private void storeNode(@NonNull final Node node) {
        GreenDaoController.getInstance().storeNode(node, new GreenDaoController.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node node) {
                moveToBackupNodeFragment(node.getId());
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }
        });
    }

    private void loadDriveList(@NonNull String deviceId) {
        // While the swipe indicator is already spinning, the extra progress view is skipped so
        // only one indicator shows.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            openProgress();
        }

        RequestService.getInstance().getDriveList(Settings.getContext(), deviceId, new RequestService.BaseListener<DriveList>() {
            @Override
            public void onRequestSuccess(DriveList result) {
                // Progress is closed on both success and failure; the override below also stops
                // the swipe indicator.
                closeProgress();
                if (result != null) {
                    renewDrives(result);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
            }
        });
    }

    private void loadNode(@NonNull String nodeId) {
        if (!mSwipeRefreshLayout.isRefreshing()) {
            openProgress();
        }

        RequestService.getInstance().getNodeById(Settings.getContext(), nodeId, new RequestService.BaseListener<Node>() {
            @Override
            public void onRequestSuccess(Node result) {
                closeProgress();
                if (result != null) {
                    storeNode(result);
                } else {
                    // A missing node ends the tap: the flag is cleared so another drive can be
                    // chosen.
                    mSelectedDrive = null;
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
                mSelectedDrive = null;
            }
        });
    }

    @Override
    protected void closeProgress() {
        super.closeProgress();
        // Ends a pull-to-refresh as well, since every load funnels through this method.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void setErrorState(String message, int codeError) {
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return R.layout.inc_empty_folder;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_drives_list;
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }
}
