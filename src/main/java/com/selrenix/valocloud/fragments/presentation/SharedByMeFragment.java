/*
 * Ends the presentation: the finish button turns off the show-presentation setting, starts photo
 * backup if it was chosen and is allowed, and opens the main screen. Backup starts only when
 * BackupStatusController holds 1 for the photo switch and read storage permission is granted at
 * that moment. MainActivity is then launched in a fresh task, with extras selecting the file list
 * fragment and marking the start as following login.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.backupnew.services.EternalService;
import com.selrenix.valocloud.fragments.MyFileListFragment;
import com.selrenix.valocloud.utils.Settings;

public class SharedByMeFragment extends BasePresentationFragment {

    public SharedByMeFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_shared_by_me, container, false);
        initImages(view);

        // The layout must contain finishButton; it is the only way this page moves on.
        final Button buttonFinish = view.findViewById(R.id.finishButton);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApplication();
            }
        });

        return view;
    }

    private void startApplication() {
        // Cleared before anything else, so the presentation is turned off whether or not backup
        // starts.
        Settings.setShowPresentation(false);

        // The value 1 is stored by the photo switch on the welcome page; permission is checked
        // again here, so backup starts only while storage can be read.
        if (BackupStatusController.getSwitchImages() == 1 && checkExternalStoragePermission()) {//Start backup
            starBackup();
        }

        // Start dashboard
        final Intent dashBoard = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing task, so Back from the dashboard cannot
        // return to the presentation.
        dashBoard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dashBoard.putExtra("name.fragment.extra", MyFileListFragment.class.getName());
        dashBoard.putExtra("start.after.login.extra", true);
        startActivity(dashBoard);
    }

    /**
     * Starts the backup service and then restarts backup, both through the application context,
     * which outlives this fragment's activity.
     */
    private void starBackup() {
        //Start service
        EternalService.startSelfNoCheck(getActivity().getApplicationContext());

        Context context = getActivity().getApplicationContext();
        BackupController.restartBackup(context);

    }
}
