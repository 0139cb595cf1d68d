/*
 * Shows the backup presentation page. onCreateView inflates the layout and calls initImages, which
 * binds blurImage before the base class's onViewCreated runs and paints the blurred background.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;

public class BackupFragment extends BasePresentationFragment {

    public BackupFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_backup, container, false);
        initImages(view);

        return view;
    }
}
