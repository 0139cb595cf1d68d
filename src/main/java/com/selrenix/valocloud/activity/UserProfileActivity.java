/*
 * Hosts the user profile fragment under a toolbar, with the pin-code checks inherited from the
 * base activity. Crash reporting is set up on each creation. startCheckPinActivity asks
 * EnterPinActivity to verify the pin under request code 10002. An OK result for that code opens
 * the pin options screen.
 */
package com.selrenix.valocloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.pincode.BasePinCodeActivity;
import com.selrenix.valocloud.activity.pincode.EnterPinActivity;
import com.selrenix.valocloud.activity.pincode.OptionPinCodeActivity;
import com.selrenix.valocloud.fragments.UserProfileFragment;

import io.fabric.sdk.android.Fabric;

public class UserProfileActivity extends BasePinCodeActivity {

    protected void initCrashlytics() {
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        initCrashlytics();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation, so a recreated activity keeps its restored
        // fragment.
        if (savedInstanceState == null) {
            initFragment();
        }
    }

    private void initFragment() {
        UserProfileFragment fragment = new UserProfileFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    public void startCheckPinActivity(){
        Intent intent=new Intent(this, EnterPinActivity.class);
        // The extra tells the pin screen it may return to this activity.
        intent.putExtra("extra.can.return",true);
        startActivityForResult(intent,10002);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a non-OK result, passes to super, which also forwards results
        // to the hosted fragments.
        if(resultCode == RESULT_OK && requestCode == 10002){
            Intent intent = new Intent(this, OptionPinCodeActivity.class);
            startActivity(intent);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
