/*
 * Shows the shared-to-me presentation page. onCreateView inflates its layout and calls initImages,
 * binding blurImage so the base onViewCreated can draw the blurred background into it.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;

public class SharedToMeFragment extends BasePresentationFragment {

    public SharedToMeFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_shared_to_me, container, false);
        initImages(view);

        return view;
    }
}
