/*
 * Shows one static presentation page. onCreateView inflates its layout and passes the view to
 * initImages, so the inherited blurImage field is bound before the base onViewCreated draws the
 * blurred background into it.
 */
package com.selrenix.valocloud.fragments.presentation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;

public class AddNewFileFragment extends BasePresentationFragment {

    public AddNewFileFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_presentation_add_new_file, container, false);
        initImages(view);

        return view;
    }
}
