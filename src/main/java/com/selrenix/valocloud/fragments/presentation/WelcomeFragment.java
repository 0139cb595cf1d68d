/*
 * Opens the presentation and collects two backup choices. The photo switch stores 1 or 0 in
 * BackupStatusController; when it is turned on without read storage permission, it is switched
 * back off and the permission is requested. onRequestPermissionsResult turns it on again when
 * permission is granted, which runs the listener once more and now stores 1. The mobile network
 * checkbox writes its value to three local stores and then sends the local settings to the server.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;

public class WelcomeFragment extends BasePresentationFragment {

    /**
     * The request code is matched in onRequestPermissionsResult to pick out the answer to this
     * fragment's request.
     */
    private static final int PERMISSION_REQUEST_PHOTOS_ACCESS = 10001;

    private SwitchCompat mSwitchPhotos;
    private CheckBox mCheckBoxUseMobileNetwork;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_presentation_welcome, container, false);
        initImages(view);

        // The field is kept because the switch listener and onRequestPermissionsResult both change
        // its state.
        mSwitchPhotos = view.findViewById(R.id.switchBackupPhotos);
        mSwitchPhotos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) { // You can use Backup Photos
                    // With permission already held, the choice is stored at once and no request is
                    // made.
                    if (checkExternalStoragePermission()) {
                        BackupStatusController.setSwitchImages(1);
                    } else { // check permission
                        // Unchecking calls this listener again with false, which stores 0, so a
                        // denied or dismissed request leaves both the switch and the stored value
                        // off.
                        mSwitchPhotos.setChecked(false);
                        String[] permissions = {
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        // Requesting through the fragment delivers the answer to this fragment's
                        // onRequestPermissionsResult.
                        requestPermissions(permissions, PERMISSION_REQUEST_PHOTOS_ACCESS);
                    }
                } else {
                    BackupStatusController.setSwitchImages(0);
                }

            }
        });

        mCheckBoxUseMobileNetwork = view.findViewById(R.id.check_box_use_mobile_network_for_backup);
        mCheckBoxUseMobileNetwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The same value goes to Settings, AppState and LocalSettings; LocalSettings must
                // be updated before updatePreferencesOnServer, which sends its serialized data.
                Settings.setUseGsmInternetForBackup(isChecked);

                AppState.setCanUseGsmForBackup(isChecked);
                LocalSettings.setUseMobileInternetForBackup(isChecked);

                updatePreferencesOnServer();
            }
        });

        return view;
    }

    /**
     * Sends the device id and the LocalSettings string; the null listener means the request's
     * outcome is not handled here.
     */
    private void updatePreferencesOnServer() {
        RequestService.getInstance().storePreferencesString(Settings.getContext(),
                UserData.getDeviceId(), LocalSettings.getDataAsString(), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_PHOTOS_ACCESS) {
            // Only a single granted result re-checks the switch, which runs the switch listener
            // and stores 1; a denial or an empty result leaves it off.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mSwitchPhotos.setChecked(true);
            }
        }
    }
}
