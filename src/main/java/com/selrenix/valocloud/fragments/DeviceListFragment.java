/*
 * Shows the user's devices in a swipe-to-refresh list with the current phone first, and lets each
 * row open backup folder choice, open backup settings, or start and pause the backup. On creation
 * it draws the list cached in the local GreenDao store, then fetches the list from the server,
 * stores it and redraws; a swipe repeats only the server step. Every successful load ends in
 * redrawScreenList, which refills currentList, the list object the adapter was built with. Backup
 * progress, status and restart-timer events from the event bus are passed on to the adapter, and
 * onResume pulls the same state from BackupStatusController.
 */
package com.selrenix.valocloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.adapters.CustomDeviceListAdapter;
import com.selrenix.valocloud.backup.ButtonPlay;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.eventbus.message.MessageEvent;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupChangeStatusMessage;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupProgressMessage;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupRedrawRestartTimerMessage;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.greenrobot.eventbus.Subscribe;

public class DeviceListFragment extends BaseFragment  implements SwipeRefreshLayout.OnRefreshListener {
    protected RecyclerView recyclerViewList;
    protected CustomDeviceListAdapter recyclerViewAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected String fragmentTitle;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True only when a swipe started the load; the success and error paths check it to stop the
     * refresh spinner. initDeviceList sets it to false, but once fullListRefresh sets it, it stays
     * true for this instance.
     */
    protected boolean isFullRefreshAction = false;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, never reassigned,
     * so the adapter keeps seeing the latest devices. Rewrites are synchronized on the list
     * itself.
     */
    private DeviceList currentList = new DeviceList();
    private DeviceList serverList = null;
    private DeviceList localList = null;
    private Device currentDevice = null; //selected device
    private int currentDeviceListPosition = -1;

    /**
     * Serial number of this phone, read once in onCreate; moveUpCurDevice matches rows against it,
     * and an empty value leads to the phone-state permission request instead.
     */
    private String curDeviceSerialNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        fragmentTitle = getString(R.string.title_my_devices);
        super.onCreate(savedInstanceState);
        curDeviceSerialNumber = Settings.getCurDeviceSerialNumber();

        // Both loads start from onCreate, so their callbacks can arrive before onCreateView;
        // isFullRefreshAction is false here, so those callbacks never touch mSwipeRefreshLayout,
        // which may not be assigned yet.
        initDeviceList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // Swipe gestures call onRefresh, which reloads from the server only.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(fragmentTitle);
        // Asks the server whether backup is enabled for this device and records the answer in
        // BackupStatusController.
        checkServerBackupEnabled();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the shared toolbar actions that do not apply to this list; each lookup is
        // null-checked because the menu may lack the item.
        MenuItem menuItem = menu.findItem(R.id.action_multyselect);
        if (menuItem != null) { menuItem.setVisible(false); }
        menuItem = menu.findItem(R.id.action_settings);
        if (menuItem != null) { menuItem.setVisible(false); }
        menuItem = menu.findItem(R.id.action_find);
        if (menuItem != null) { menuItem.setVisible(false); }
        menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) { menuItem.setVisible(false); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item that is still visible only shows the in-development notice and is reported
        // as handled.
        inDevelopingMessage();
        return true;
    }

    @Override
    @Subscribe
    public void onEventBusMessage(MessageEvent message) {
        super.onEventBusMessage(message);
        // The base class sees the message first; once it marks the message handled, this screen
        // ignores it.
        if (message.isWasHandled()) { return; }
        if (message instanceof BackupProgressMessage) {
            redrawBackupProgress((BackupProgressMessage) message);
        } else if (message instanceof BackupChangeStatusMessage) {
            redrawBackupStatus();
        } else if (message instanceof BackupRedrawRestartTimerMessage) {
            redrawBackupRestartTimer((BackupRedrawRestartTimerMessage) message);
        }
    }

    private void redrawBackupRestartTimer(BackupRedrawRestartTimerMessage message) {
        if (recyclerViewAdapter != null) {
            // Logs whole seconds: a time left of 90500 ms logs 90, while the adapter gets the full
            // millisecond value.
            Log.e("TEST", "Time left = " + message.getTimeLeft() / 1000L);
            recyclerViewAdapter.setMilliSecondsLeft(message.getTimeLeft());
        }
    }

    private void redrawBackupProgress(BackupProgressMessage message) {
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.redrawBackupProgress(message.getProgressPercent());
        }
    }

    private void redrawBackupStatus() {
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.redrawBackupStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls the current status and progress from BackupStatusController instead of waiting for
        // the next event; does nothing if the list was never built.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.redrawBackupStatus();
            recyclerViewAdapter.redrawBackupProgress(BackupStatusController.getBackupProgress());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRefresh() {
        fullListRefresh();
    }


    public void fullListRefresh() {
        // Marks the load as user-triggered so the swipe spinner is stopped on success or failure;
        // the local cache is not re-read.
        isFullRefreshAction = true;
        loadDeviceListFromServer();
    }

    private void initDeviceList() {
        isFullRefreshAction = false;
        // Both loads report through listeners and both end in redrawScreenList, so whichever
        // result is delivered last is what stays on screen.
        loadDeviceListFromLocalDb();
        loadDeviceListFromServer();
    }

    protected void loadDeviceListFromLocalDb() {
        // Reads the serial from Settings again rather than using the field captured in onCreate.
        String deviceSerial = Settings.getCurDeviceSerialNumber();
        GreenDaoController.getInstance().getDeviceList(deviceSerial, new GreenDaoController.BaseListener<DeviceList>() {
            @Override
            public void onRequestSuccess(DeviceList result) {
                callBack_loadDeviceListFromLocalDb(result);
            }

            @Override
            public void onRequestFailure(SpiceException error) {
                callBack_loadDeviceListFromLocalDbError(error);
            }
        });

    }

    protected void callBack_loadDeviceListFromLocalDb(DeviceList result) {
        localList = result;
        if (localList.size() >= 0) {
            // An empty cached list also reaches redrawScreenList and, with the placeholder flag
            // set, shows the no-devices layout.
            redrawScreenList(localList, true);
        }
    }

    protected void callBack_loadDeviceListFromLocalDbError(SpiceException error) {
        // Only hides the progress indicator; the server load started alongside can still draw the
        // list.
        closeProgress();
    }

    private void loadDeviceListFromServer() {
        // The indicator opened here is closed by redrawScreenList or by the server error callback.
        openProgress();
        RequestService.getInstance().getDeviceList(Settings.getContext(), null,
                new RequestService.BaseListener<DeviceList>() {
                    @Override
                    public void onRequestSuccess(DeviceList result) {
                        DeviceListFragment.this.callBack_loadDeviceListFromServer(result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException error) {
                        DeviceListFragment.this.callBack_loadDeviceListFromServerError(error);
                    }
                });

    }

    private void callBack_loadDeviceListFromServer(final DeviceList result) {
        // The server result is persisted before display. The screen redraws only after the store
        // completes and only while the fragment is still attached. On store failure the server
        // result is still drawn.
        GreenDaoController.getInstance().storeDeviceList(result,
                new GreenDaoController.BaseListener<DeviceList>() {
                    @Override
                    public void onRequestSuccess(DeviceList result) {
                        if (isAdded()) {
                            serverList = result;
                            redrawScreenList(serverList, true);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException error) {
                        if (isAdded()) {
                            // Draws the outer result, the list received from the server, since the
                            // store call failed.
                            serverList = result;
                            redrawScreenList(serverList, true);
                        }
                    }
                });
    }

    private void callBack_loadDeviceListFromServerError(SpiceException error) {
        closeProgress();
        // Only a swipe turned the spinner on, so only then is it turned off.
        if (isFullRefreshAction) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Moves the device whose serial matches this phone to index 0, changing the given list in
     * place; for example [A, B, C] with C matching becomes [C, A, B]. Without a match the order is
     * kept.
     */
    private void moveUpCurDevice(DeviceList deviceList) {
        String curDeviceSerialNumber = this.curDeviceSerialNumber;
        if (curDeviceSerialNumber.equals("")) {
            // With no serial known, the phone-state permission is requested with request code 101
            // and the order is left unchanged.
            requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 101);
        } else {
            Device curDevice = null;
            for (Device device : deviceList) {
                if (curDeviceSerialNumber.equals(device.getSerialNumber())) {
                    curDevice = device;
                    break;
                }
            }
            if (curDevice != null) {
                deviceList.remove(curDevice);
                deviceList.add(0, curDevice);
            }
        }
    }

    public void redrawScreenList(DeviceList deviceList, boolean withEmptyDummy) {

        // An empty list drops the adapter references through clearListView, so the next non-empty
        // list goes through setupListView and rebuilds the recycler layout in place of the
        // placeholder.
        if (deviceList.size() == 0) {
            if (withEmptyDummy) {
                drawEmptyDummy();
            }
            clearListView();
            synchronized (currentList) {
                currentList.clear();
            }
        } else {
            //here we should check the list for current device (by serial number) and put it to 0 position if it exists
            moveUpCurDevice(deviceList);
            //---------------------------
            synchronized (currentList) {
                // Refilled rather than replaced because the adapter was constructed with this same
                // list object.
                currentList.clear();
                for (int i = 0; i < deviceList.size(); i++) {
                    currentList.add(deviceList.get(i));
                }
            }

            // setupListView returns without creating an adapter when the fragment has no activity,
            // hence the second null check before notifying.
            if (recyclerViewAdapter == null) {
                setupListView();
            } else {
                // An existing adapter only reloads its backup settings before the full data-set
                // refresh below.
                recyclerViewAdapter.initBackupSettings();
            }
            if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
        }

        if (isFullRefreshAction) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        closeProgress();
        // Runs after every redraw, empty or not, and only refreshes the current-device row when
        // the fragment is attached and an adapter exists.
        initDrawBackupStat();
    }

    private void setupListView() {
        if (getActivity() == null) {
            return;
        }
        // Replaces whatever the container holds, such as the empty placeholder, with the recycler
        // layout.
        contentContainer.removeAllViews();
        View root = View.inflate(getActivity(), R.layout.inc_recycler_view, null);
        contentContainer.addView(root);

        recyclerViewList = contentContainer.findViewById(R.id.list);

// use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList.setLayoutManager(mLayoutManager);

        // Adapter positions passed to the click listener index currentList directly in
        // handleListItemClick.
        recyclerViewAdapter = new CustomDeviceListAdapter(UserData.getContext(), currentList);
        recyclerViewAdapter.setOnItemClickListener(new CustomDeviceListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position, int operation) {
                handleListItemClick(operation, position);
            }
        });
        recyclerViewList.setAdapter(recyclerViewAdapter);
        RecyclerView.ItemAnimator animator = recyclerViewList.getItemAnimator();
        // With change animations off, item updates redraw rows in place instead of cross-fading.
        if(animator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

    }

    private void clearListView() {
        // Only references are dropped; the inflated views stay until drawEmptyDummy or
        // setupListView clears contentContainer.
        recyclerViewList = null;
        recyclerViewAdapter = null;
        mLayoutManager = null;
    }

    private void buttonPlayClicked() {
        // status 8: backup failed and waiting for the restart timer
        if (BackupStatusController.getStatus() == BackupStatusController.STATUS_SERVER_ERROR) {
            // The shared restart countdown in EternalService is cancelled and cleared before the
            // manual restart, so it cannot fire afterwards.
            if(EternalService.cdt!=null)
            {
                EternalService.cdt.cancel();
                EternalService.cdt = null;
            }
            ButtonPlay.play();
            BackupController.restartBackup(Settings.getContext());
        } else if (ButtonPlay.getStatus() == ButtonPlay.PAUSE) {
            ButtonPlay.play();
            BackupController.restartBackup(Settings.getContext());
        } else {
            ButtonPlay.pause();
        }
        if (recyclerViewAdapter != null) {
            // Refreshes the current-device row so the button reflects the new state.
            recyclerViewAdapter.updateCurrentDevice();
        }
    }

    private void handleListItemClick(int operation, int position) {
        final Device deviceForBackupSetting = currentList.get(position);
        // 1 - choose backup directories, 3 - backup settings, 2 - start/pause backup
        if (operation == 1) {
            moveToBackupNodesFragment(deviceForBackupSetting);
        } else if (operation  == 3) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("name.fragment.extra", BackupSettingsFragment.class.getName());
            startActivity(intent);
        } else if (operation == 2) {
            buttonPlayClicked();
        }
    }

    private void checkServerBackupEnabled() {
        String deviceId = UserData.getDeviceId();
        // Without a device id no request is made; a failed request leaves BackupStatusController
        // unchanged.
        if (deviceId != null) {
            RequestService.getInstance().getUserPreferences(Settings.getContext(), deviceId,
                    new RequestService.BaseListener<UserPreferences>() {
                        @Override
                        public void onRequestSuccess(UserPreferences result) {
                            UserPreferences userPreferences = result;
                            boolean serverEnabled = userPreferences.isBackupEnable();
                            BackupStatusController.setEnabledOnServer(serverEnabled);
                        }

                        @Override
                        public void onRequestFailure(SpiceException error) {
                        }
                    });
        }
    }

    private void moveToBackupNodesFragment(Device deviceForBackupSetting) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceId", deviceForBackupSetting.getId());
        bundle.putSerializable("deviceName", deviceForBackupSetting.getName());

        // MainActivity is started with the fragment class name and this bundle as extras, under
        // name.fragment.extra and args.fragment.extra.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", BackupDriveListFragment.class.getName());
        intent.putExtra("args.fragment.extra", bundle);

        getActivity().startActivity(intent);
    }

    private void initDrawBackupStat() {
        if (isAdded()) {
            redrawStats();
        }
    }

    private void redrawStats() {
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.updateCurrentDevice();
        }
    }

    @Override
    protected boolean isSectionEmpty() {
        // Emptiness follows currentList, which redrawScreenList clears or refills.
        return currentList.isEmpty();
    }

    @Override
    protected void drawEmptyDummy() {
        // Skipped while detached, since inflating the placeholder needs the activity.
        if (isAdded()) {
            contentContainer.removeAllViews();
            contentContainer.addView(View.inflate(getActivity(), getEmptyDummyLayoutId(), null));
        }
    }


    @Override
    protected int getEmptyDummyLayoutId() {
        return R.layout.inc_empty_devices;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_devices;
    }

    @Override
    protected void setErrorState(String textMessage, int imageId) {
    }

    public int moveToLevelUp() {
        return 0;
    }
}
