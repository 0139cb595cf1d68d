/*
 * Shows the quick action menu presentation page. It inflates the layout and calls initImages, so
 * the base class can paint the blurred background into blurImage once onViewCreated runs.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;

public class QuickActionMenuFragment extends BasePresentationFragment {

    public QuickActionMenuFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_quick_action_menu, container, false);
        initImages(view);

        return view;
    }
}
