package com.selrenix.valocloud.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.fragments.ResetPasswordFragment;

public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only the reset-password fragment is hosted in the main layout's content container.
        // The fragment is added only on first creation, so a recreated activity keeps the
        // restored fragment.
        if (savedInstanceState == null) {
            Fragment startFragment = Fragment.instantiate(this, ResetPasswordFragment.class.getName());
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content, startFragment)
                    .commit();
        }
    }
}
