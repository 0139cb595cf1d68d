/*
 * Shows the multi-select presentation page. onCreateView inflates its layout and calls initImages
 * so blurImage is set before the inherited onViewCreated draws the blurred background image.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;

public class MultiSelectFragment extends BasePresentationFragment {

    public MultiSelectFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_multi_select, container, false);
        initImages(view);

        return view;
    }
}
