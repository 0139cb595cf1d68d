/*
 * Shows the current device's backup state and a photo-backup switch, and turns backup on or off
 * when the user flips it. Device info is first read from the local GreenDao store and then fetched
 * from the server; the server result is stored locally and the local list reread, so drawing
 * always goes through getLocalDeviceList and drawDevice. Backup status messages from the event bus
 * update the status line, and a finished status starts another server reload. Turning backup on
 * needs READ_EXTERNAL_STORAGE; if it is missing, the switch is reset and the permission requested,
 * and a grant re-checks the switch, which re-enters the on path through the listener.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.backup.ButtonPlay;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.services.BackupService;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.eventbus.message.MessageEvent;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupChangeStatusMessage;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;

public class BackupSettingsFragment extends BaseFragment {

    private static final int PERMISSION_REQUEST_CONTACTS_ACCESS = 101;
    /**
     * Request code matched in onRequestPermissionsResult to re-check the photo switch after a
     * grant.
     */
    private static final int PERMISSION_REQUEST_PHOTOS_ACCESS = 102;

    @BindView(R.id.title) protected TextView deviceNameTextView;
    @BindView(R.id.deviceStatusImage) protected ImageView devicePictureImageView;

    @BindView(R.id.backup_status_string) protected TextView backupStatusStrTextView;
    @BindView(R.id.backup_date_string) protected TextView backupDateStrTextView;
    @BindView(R.id.backup_info_string) protected TextView backupInfoStrTextView;
    @BindView(R.id.switchBackupPhotos) protected SwitchCompat switchPhotos;

    /**
     * Bound to the looper of the thread that constructs the fragment; it holds the delayed backup
     * restart, and backupTurnOff clears every pending callback on it.
     */
    Handler handler = new Handler();

    /**
     * Filled in onCreate and read by initInterface to set the action bar title.
     */
    protected String fragmentTitle;

    /**
     * Entry from the last local device list whose serial number matches this device; stays null
     * until a match is found.
     */
    private Device currentDevice;




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);

        // The stored flag uses 1 for on. It is restored before the listener is attached, so
        // restoring the state does not start or stop a backup.
        switchPhotos.setChecked(1 == BackupStatusController.getSwitchImages());
        switchPhotos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both user toggles and later programmatic setChecked calls come through here,
                // which the permission flow relies on.
                if (isChecked) {
                    backupTurnOn();
                } else {
                    backupTurnOff();
                }
            }
        });
    }

    private void backupTurnOn() {
        if (!checkExternalStoragePermission()) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_PHOTOS_ACCESS);
            // Unchecking fires the listener with false, so a refused attempt also runs
            // backupTurnOff and clears the stored flags.
            switchPhotos.setChecked(false);
        } else {
            EternalService.startSelfNoCheck(Settings.getContext()); //start even if it is started before

            // Both flags are persisted so the switch comes back checked on the next view creation.
            BackupStatusController.setSwitchImages(1);
            LocalSettings.setTurnBackupOn(true);

            startBackup();
        }
    }

    private void backupTurnOff() {
        // Pending restarts are cancelled first so a delayed restartBackup cannot fire after backup
        // has been turned off.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        BackupStatusController.setSwitchImages(0);
        LocalSettings.setTurnBackupOn(false);

        EternalService.stopSelf(Settings.getContext());
        BackupController.stopBackupSoft();
        BackupService.setNeedAbort(true);
    }

    /**
     * ButtonPlay.play runs only when restartBackup reports success. Repeated calls each post their
     * own delayed restart.
     */
    private void startBackup() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restart backup after 3 seconds
                if (BackupController.restartBackup(Settings.getContext())) {
                    ButtonPlay.play();
                }
            }
        }, 3000);
    }


    /**
     * The base class handles the event first; if it marks the event handled, nothing more is done
     * here.
     */
    @Subscribe
    @Override
    public void onEventBusMessage(MessageEvent event) {
        super.onEventBusMessage(event);
        if (event.isWasHandled()) {
            return;
        }

        if (event instanceof BackupChangeStatusMessage) {
            // Events can arrive while the fragment is detached or after unbind has nulled the
            // view, hence both checks.
            if(isAdded() && backupStatusStrTextView != null) {
                backupStatusStrTextView.setText(BackupStatusController.getStatusString());
                backupStatusStrTextView.setVisibility(View.VISIBLE);
            }
            // A finished run, with or without errors, changes the server's file counts, so the
            // device list is reloaded and redrawn.
            if (BackupStatusController.getStatus() == BackupStatusController.STATUS_FINISHED_WITH_ERRORS ||
                    BackupStatusController.getStatus() == BackupStatusController.STATUS_FINISHED) {
                // reload device info from server
                getServerDeviceList();
            }
            return;
        }
    }


    // ===========================================================
    // lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getString needs an attached context, which the fragment already has in onCreate.
        fragmentTitle = getString(R.string.title_backup_settings);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setHasOptionsMenu(true);
        initInterface();

        // The cached local entry is drawn at once, and the server request then replaces it through
        // the store-and-reread path.
        getLocalDeviceList();
        getServerDeviceList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns early for a null device or a detached fragment, because getString and the views need
     * an attached fragment. The status is read once, so the text matches that single value.
     */
    private void drawDevice(Device device) {
        if (device == null) {
            return;
        }
        if(!isAdded()) {
            return;
        }

        int statusInt = BackupStatusController.getStatus();
        devicePictureImageView.setImageResource(defineMainImageIcon());
        if(deviceNameTextView != null ) {
            deviceNameTextView.setText(device.getName());
        }
        if(backupStatusStrTextView != null ) {
            backupStatusStrTextView.setText(BackupStatusController.getStatusString(statusInt));
            backupStatusStrTextView.setVisibility(View.VISIBLE);
        }

        String filesSizeStr = Util.convertFileSize(device.getFilesSize());
        // The file count is passed as a string and the size is formatted by Util.convertFileSize
        // before both go into the format resource.
        String infoStr = getString(R.string.backup_status_files_info, String.valueOf(device.getFilesCount()), filesSizeStr);
        backupInfoStrTextView.setText(infoStr);
        backupInfoStrTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Linear scan that returns the first device whose serial number equals the stored current one,
     * or null for a null or empty list or no match.
     */
    private Device getCurrentDevice(DeviceList deviceList) {
        String curDeviceSerialNumber = Settings.getCurDeviceSerialNumber();
        if (deviceList != null && deviceList.size() > 0) {
            for (Device device : deviceList) {
                if (device.getSerialNumber().equals(curDeviceSerialNumber)) {
                    return device;
                }
            }
        }

        return null;
    }


    private void getLocalDeviceList() {
        String curDeviceSerialNumber = Settings.getCurDeviceSerialNumber();
        // The list is filtered again by serial number after loading; on failure nothing happens
        // and the previous display stays.
        GreenDaoController.getInstance().getDeviceList(curDeviceSerialNumber, new GreenDaoController.BaseListener<DeviceList>() {
            @Override
            public void onRequestSuccess(DeviceList dataObjects) {
                currentDevice = getCurrentDevice(dataObjects);
                if (currentDevice != null) {
                    drawDevice(currentDevice);
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
        });
    }

    private void getServerDeviceList() {
        // The server request asks for a single device, the one with the id from UserData; request
        // failures are ignored.
        ArrayList<String> devices = new ArrayList<>();
        devices.add(UserData.getDeviceId());

        RequestService.getInstance().getDeviceList(getActivity(), devices, new RequestService.BaseListener<DeviceList>() {
            @Override
            public void onRequestSuccess(DeviceList dataObjects) {
                callBack_loadDeviceListFromServer(dataObjects);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
        });
    }

    private void callBack_loadDeviceListFromServer(DeviceList dataObjects) {
        // The fresh list is stored before it is drawn, so the screen always shows what the local
        // store holds.
        GreenDaoController.getInstance().storeDeviceList(dataObjects, new GreenDaoController.BaseListener<DeviceList>() {
            @Override
            public void onRequestSuccess(DeviceList dataObjects) {
                getLocalDeviceList();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }
        });
    }



    /**
     * Formats a millisecond epoch time as day/month/year with an unpadded 24-hour hour, and
     * returns "xx" if formatting throws.
     */
    private String getDate(long timeStamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
            return sdf.format(new Date(timeStamp));
        }
        catch(Exception e) {
            return "xx";
        }
    }






    // ===========================================================
    // Permissons

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a single granted result for the photo request counts. Checking the switch fires the
        // listener, which calls backupTurnOn again and now passes the permission check; a denial
        // leaves the switch off.
        if (requestCode == PERMISSION_REQUEST_PHOTOS_ACCESS && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switchPhotos.setChecked(true);
        }
    }

    private boolean checkExternalStoragePermission() {
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }




    // ===========================================================
    // interface

    private void initInterface() {
        // Only under MainActivity are the title set and the drawer locked closed, so no drawer can
        // be opened from this screen.
        if (getActivity() instanceof MainActivity) {
            MainActivity context = (MainActivity) getActivity();
            context.getSupportActionBar().setTitle(fragmentTitle);

            context.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Hides four toolbar actions; each lookup is null-checked because the inflated menu may not
     * contain that item.
     */
    private void initToolBarMenu(Menu menu) {
        MenuItem iMultyselect = menu.findItem(R.id.action_multyselect);
        if (iMultyselect != null) iMultyselect.setVisible(false);

        MenuItem iSettings = menu.findItem(R.id.action_settings);
        if (iSettings != null) iSettings.setVisible(false);

        MenuItem iSearch = menu.findItem(R.id.action_find);
        if (iSearch != null) iSearch.setVisible(false);

        MenuItem action_search = menu.findItem(R.id.action_search);
        if (action_search != null) action_search.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the whole activity; any other item goes to inDevelopingMessage. Returning
        // true marks every selection as consumed here.
        switch (id) {
            case android.R.id.home:
                getActivity().finish();
                break;

            default:
                inDevelopingMessage();
                break;
        }

        return true;
    }




    // ===========================================================
    // miscellaneous

    private int defineMainImageIcon() {
        // Returns the same gray phone image for every device and status.
        return R.drawable.image_phone_large_gray;
    }



    // ===========================================================
    // base fragment overrides

    @Override
    protected boolean isSectionEmpty() {
        // Never reports the section as empty, so the base class has no empty state to show.
        return false;
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        // Zero means no empty-state layout, consistent with isSectionEmpty always returning false.
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_backup_settings;
    }

    /**
     * Error states are ignored here; request failures in this fragment are dropped as well.
     */
    @Override
    protected void setErrorState(String message, int code) {
    }

}
