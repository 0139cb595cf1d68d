/*
 * Shows the main menu presentation page. It inflates the page layout and binds blurImage through
 * initImages, which the base onViewCreated needs in order to draw the blurred background.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;

public class MainMenuFragment extends BasePresentationFragment {

    public MainMenuFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_main_menu, container, false);
        initImages(view);

        return view;
    }
}
