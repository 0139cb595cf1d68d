/*
 * Drawer entry marked as a non-action item that stores a Fragment class and builds instances of it
 * on request. getInstance creates a Fragment through Fragment.instantiate with the caller's
 * activity and argument bundle, and keeps the latest result in a field; execute does nothing in
 * this class.
 */
package com.selrenix.valocloud.drawer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Класс описывает элемент списка левой выдвижной панели навигации.
 * Содержит: <i>int:title, int:ico и Fragment.</i>
 */
public class FragmentInfo extends BaseDrawerItem {
    private Fragment fragment;
    private Class<? extends Fragment> fragmentClass;

    public FragmentInfo(int title, int res, Class<? extends Fragment> fragment) {
        super(false, title, res);
        this.fragmentClass = fragment;
    }

    /**
     * Each call builds a fresh instance and overwrites the cached one; if a NullPointerException
     * is raised, the previously cached fragment, or null on a first call, is returned instead.
     */
    public Fragment getInstance(Activity act, Bundle bundle) {
        try {
            this.fragment = Fragment.instantiate(act, this.fragmentClass.getName(), bundle);
        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
        return fragment;
    }

    public void execute(Context ctx) {
    }

    public String getFragmentName() {
        return fragmentClass.getName();
    }
}
