/*
 * Shows a layout with a test button whose clicks come to this activity's onClick, which does
 * nothing with them. The class holds fixed login, password and server strings and an
 * authentication action field, and onCreate uses none of them.
 */
package com.selrenix.valocloud.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.clean_arch_try.actions.AuthenticationAction;

public class ZTestActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "RS_TEST";

    private static final String LOGIN = "test.user@example.com";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    private static final String SERVER = "dev.example";

    AuthenticationAction authenticationAction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zzz_activity_ztest);
        findViewById(R.id.testButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
