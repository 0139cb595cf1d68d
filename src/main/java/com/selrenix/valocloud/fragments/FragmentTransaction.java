/*
 * Navigation calls that fragments make on their host: swap the shown fragment by tag, or open an
 * activity hosting a fragment, optionally awaiting a result.
 */
package com.selrenix.valocloud.fragments;

import android.app.Activity;
import android.os.Bundle;

public interface FragmentTransaction {

    void replaceFragment(String tag, Bundle args);

    void displayActivityWithFragment(String className, Bundle extras, Class<? extends Activity> activityClass, boolean isProcessed);

    void displayActivityWithFragmentForResult(String fragmentTag, Bundle args, Class<? extends Activity> caller);

}
