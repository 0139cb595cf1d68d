package com.selrenix.valocloud.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.selrenix.valocloud.fragments.LoginFragment;

/**
 * The login screen: the fragment named in the intent, or the login fragment when none is named (as after
 * a logout).
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle theState) {
        super.onCreate(theState);
        if (theState == null && getIntent().getStringExtra("name.fragment.extra") == null) {
            replaceFragment(LoginFragment.class.getName(), null);
        }
    }
}
