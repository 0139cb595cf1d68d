/*
 * Runs the main screen around a drawer. onCreate hands menuItemsList to DrawerMenuAdapter and adds
 * the drawer toggle only when the intent carries no fragment arguments. Drawer taps come back
 * through onClick, which opens the profile or replaces the shown fragment. onResume refreshes the
 * backup status and, when flagged, the drawer header. Move and public-link results refresh the
 * shown list and show a snackbar, and Back goes through the shown BaseNodeListFragment before the
 * default handling.
 */
package com.selrenix.valocloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.adapters.DrawerMenuAdapter;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.drawer.BaseDrawerItem;
import com.selrenix.valocloud.drawer.FragmentInfo;
import com.selrenix.valocloud.fragments.AllContactsFragment;
import com.selrenix.valocloud.fragments.BaseNodeListFragment;
import com.selrenix.valocloud.fragments.BinFragment;
import com.selrenix.valocloud.fragments.DeviceListFragment;
import com.selrenix.valocloud.fragments.MyFileListFragment;
import com.selrenix.valocloud.fragments.ShareFilesFragment;
import com.selrenix.valocloud.fragments.SharedByMeListFragment;
import com.selrenix.valocloud.utils.UserData;

import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the fragment named in the intent (My files when none is named) under the action bar,
 * the navigation drawer, and the options menu that the fragments fill.
 */
public class MainActivity extends BaseActivity implements DrawerMenuAdapter.OnItemClickListener {

    /** Request codes of the activities that the list fragments start on this activity. */
    public static final int REQUEST_MOVE_NODE = 1122;
    /**
     * onActivityResult reads this code's snackbar message from the "StringId" extra, and
     * REQUEST_MOVE_NODE's from "extra.int.value"; only these two codes are handled here.
     */
    public static final int REQUEST_PUBLIC_LINK = 1123;

    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Stays null on an inner screen opened with fragment arguments, which is why
     * onOptionsItemSelected checks it before use.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerMenuAdapter drawerMenuAdapter;

    /** The backup item stays at index 2, where DrawerMenuAdapter shows the backup status. */
    private final List<BaseDrawerItem> menuItemsList = Arrays.<BaseDrawerItem>asList(
            new FragmentInfo(R.string.label_my_files, R.drawable.image_file_type_folder, MyFileListFragment.class),
            new FragmentInfo(R.string.label_shared, R.drawable.image_warning_sharing_folder, ShareFilesFragment.class),
            new FragmentInfo(R.string.title_my_devices, R.drawable.image_device_mobile, DeviceListFragment.class),
            new FragmentInfo(R.string.label_shared_by_me, R.drawable.image_warning_sharing_file, SharedByMeListFragment.class),
            new FragmentInfo(R.string.label_contacts, R.drawable.image_contacts_blue, AllContactsFragment.class),
            new FragmentInfo(R.string.label_bin, R.drawable.image_file_type_unknown, BinFragment.class));

    @Override
    protected void onCreate(@Nullable Bundle theState) {
        super.onCreate(theState);
        drawerLayout = findViewById(R.id.drawerLayout);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // The activity is also the click listener, so drawer taps arrive in onClick with the
        // adapter's position.
        drawerMenuAdapter = new DrawerMenuAdapter(this, menuItemsList, this);
        RecyclerView drawerRecyclerView = findViewById(R.id.drawerRecyclerView);
        drawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        drawerRecyclerView.setAdapter(drawerMenuAdapter);
        // An inner screen (opened with arguments) shows Up; a top-level one opens the drawer from Home.
        if (getIntent().getBundleExtra("args.fragment.extra") == null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            setDisplayHome(true);
            // Called after the toggle is attached so the Home icon matches the drawer's current
            // open or closed state.
            drawerToggle.syncState();
        }
        // With a saved state the fragment manager brings back the fragment shown before, and with
        // a fragment named in the intent that one is shown; in either case My files is not placed
        // here.
        if (theState == null && getIntent().getStringExtra("name.fragment.extra") == null) {
            replaceFragment(MyFileListFragment.class.getName(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a backup setting changed on another screen shows when the user
        // comes back.
        drawerMenuAdapter.setBackupStatus(BackupStatusController.isBackupTurnOn());
        if (UserData.isNeedRedrawAvatar()) {
            // Cleared before the redraw so each raised flag redraws the header once.
            UserData.setNeedRedrawAvatar(false);
            drawerMenuAdapter.redrawHeader();
        }
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees the item first so Home opens the drawer; when the toggle is absent or
        // does not consume the item, the base class gets it.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Position 0 is the drawer's header, which opens the profile; the others open their screen here.
     */
    @Override
    public void onClick(View view, int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (position == 0) {
            startActivity(new Intent(this, UserProfileActivity.class));
        } else {
            // The header takes position 0, so positions shift by one: position 3 gives index 2,
            // which is DeviceListFragment.
            replaceFragment(((FragmentInfo) menuItemsList.get(position - 1)).getFragmentName(), null);
        }
    }

    /**
     * MoveNodeActivity and PublicLinkActivity answer here; every other result goes on to the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MOVE_NODE && requestCode != REQUEST_PUBLIC_LINK) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only a successful move refreshes the list, and only when the shown fragment is a node
        // list; a public-link result never refreshes it.
        if (requestCode == REQUEST_MOVE_NODE && resultCode == RESULT_OK && fragment instanceof BaseNodeListFragment) {
            ((BaseNodeListFragment) fragment).fullListRefresh();
        }
        // No data or a missing extra gives 0 and so no snackbar; the value read is used as a
        // string resource id.
        int messageId = data == null ? 0 : data.getIntExtra(requestCode == REQUEST_MOVE_NODE ? "extra.int.value" : "StringId", 0);
        if (messageId != 0) {
            Snackbar.make(coordinatorLayout, messageId, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Back closes the drawer, the bottom sheet or the search first, then goes a folder up, then leaves.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseNodeListFragment) {
            BaseNodeListFragment listFragment = (BaseNodeListFragment) fragment;
            // The checks run left to right and the first that handles Back stops the rest;
            // moveToLevelUp returning 0 falls through to leaving the screen.
            if (listFragment.closeMenus() || listFragment.closeSearchWidget() || listFragment.moveToLevelUp() != 0) {
                return;
            }
        }
        super.onBackPressed();
    }
}
