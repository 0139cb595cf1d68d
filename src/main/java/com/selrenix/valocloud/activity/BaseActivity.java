package com.selrenix.valocloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.pincode.BasePinCodeActivity;
import com.selrenix.valocloud.application.Constants;
import com.selrenix.valocloud.fragments.FragmentTransaction;

import io.fabric.sdk.android.Fabric;

/**
 * Parent class to represent an activity which has a fragment
 * which needs to be populated based on name.  The structure
 * necessary for this is embedded within this class.  Handling
 * for incoming intents is also embedded here.
 */
public class BaseActivity extends BasePinCodeActivity implements FragmentTransaction, Constants {

    /**
     * Used in creating this activity.
     * The fragment name and optional arguments shall be detected within the intent.
     * This fragment shall be created based on the detected fragment name and
     * the associated arguments shall be handled by the newly-created fragment.
     *
     * @param theState contains previous state which may have been retained.
     */
    @Override
    protected void onCreate(@Nullable Bundle theState) {
        super.onCreate(theState);
        // Crash reporting starts before the layout is inflated, so failures during inflation are
        // also reported.
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());
        setContentView(R.layout.activity_main);
        Intent aIntent = this.getIntent();
        Fragment aFragment;
        // Runs only on first creation. On recreation the fragment manager restores the earlier
        // fragment itself, so replacing here would add a second copy.
        if (null == theState) {
            if ((null != aIntent) && (null != aIntent.getExtras())) {
                // These keys must match the ones written by displayActivityWithFragment.
                String aFragNameExtra = aIntent.getStringExtra("name.fragment.extra");
                Bundle aFragArgsExtra = aIntent.getBundleExtra("args.fragment.extra");
                // Without a fragment name the activity stays up with an empty container.
                if (null == aFragNameExtra) {
                    return;
                } else if (null != aFragArgsExtra) {
                    // The Up button is shown only when an arguments bundle came with the intent. A
                    // name with no arguments gets no Up button.
                    setDisplayHome(true);
                }
                if (null != (aFragment = Fragment.instantiate(this, aFragNameExtra, aFragArgsExtra))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, aFragment).commit();
                }
            }
        }

    }

    /**
     * This method will replace the fragment which is currently in place in the activity layout.
     * The fragment has a name and set of arguments which is injected into the fragment manager
     * to create the fragment within this activity's layout.
     *
     * @param theName is name of fragment to substitute within this activity
     * @param theArgs are the arguments which shall be passed to this fragment
     */
    @Override
    public void replaceFragment(String theName, Bundle theArgs) {
        Fragment aFragment;
        if (null != (aFragment = Fragment.instantiate(this, theName, theArgs))) {
            // commit() is asynchronous, so the fragment is not attached yet when this returns.
            // Committing after the activity state is saved throws IllegalStateException.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, aFragment).commit();
        }
    }

    /**
     * This method shall cause a new activity to be raised.  The newly created activity shall take as an "Extra"
     * parameter within the intent a fragment name and the associated arguments which are used for the instantiation
     * of this fragment.
     *
     * @param theName         of fragment for new activity
     * @param theArgs         for the universal intent / fragment instance that BaseActivity shall choose
     * @param theTargetClass is the class of the activity shall be created
     * @param theFinish       is not used.
     */
    @Override
    public void displayActivityWithFragment(String theName, Bundle theArgs, Class<? extends Activity> theTargetClass, boolean theFinish) {
        // theFinish is ignored, so the calling activity stays on the back stack.
        Intent aIntent = new Intent(this, theTargetClass);
        aIntent.putExtra("name.fragment.extra", theName);
        aIntent.putExtra("args.fragment.extra", theArgs);
        startActivity(aIntent);
    }

    /**
     * Does nothing.
     *
     * @param theName of fragment for new activity
     * @param theArgs for the universal intent / fragment instance that BaseActivity shall choose
     * @param theTargetClass is the class of the activity
     */
    @Override
    public void displayActivityWithFragmentForResult(String theName, Bundle theArgs, Class<? extends Activity> theTargetClass) {

    }

    /**
     * Does nothing when the theme provides no support action bar.
     */
    protected void setDisplayHome(boolean theEnable) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(theEnable);
            getSupportActionBar().setHomeButtonEnabled(theEnable);
        }
    }

}
