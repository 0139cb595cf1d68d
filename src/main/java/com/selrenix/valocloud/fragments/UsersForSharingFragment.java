/*
 * Lets the user choose which users to share one or more nodes with, and returns the choice to the
 * calling activity. onStart loads the user list and, when exactly one node is being shared, its
 * current shares. prepareToDraw waits until both loads succeed, then removes the current user and
 * anyone who already has a share before showing the list. The search box filters the list by first
 * name, last name or email. Selection state is read from the UserProfile objects, so it holds
 * across filtering. The Share button returns the selected ids plus a read-only flag derived from
 * the two permission checkboxes.
 */
package com.selrenix.valocloud.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SearchView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.adapters.UsersForShareAdapter;
import com.selrenix.valocloud.model.Share;
import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.UserData;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Users for sharing screen fragment
 */
public class UsersForSharingFragment extends BaseFragment implements UsersForShareAdapter.OnItemClickListener {


    /**
     * Intent extra keys under which createSharesProcess returns its result to the caller.
     */
    public static final String RESULT_DATA_READ_ONLY = "readOnly";
    public static final String RESULT_DATA_USER_IDS_LIST = "userIdsList";
    public static final int REQUEST_CODE_USER_FOR_SHARING_FRAGMENT = 201;

    private RecyclerView recyclerView;
    private UsersForShareAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button buttonShare;
    private CheckBox checkBoxRead;
    private CheckBox checkBoxWrite;

    /**
     * Whichever list is currently bound to the adapter: either the full loaded list or the
     * search-filtered one.
     */
    private UserProfileList viewUserList;

    private ArrayList<String> nodesIds;
    private String parentNodeId;

    // original users list - downloaded from server
    private UserProfileList originalUserList;
    /**
     * Holds the same UserProfile objects as originalUserList, so toggling a user while filtered
     * also changes it in the full list.
     */
    private UserProfileList filteredUserList;

    // file current shares (users list that has links on file with share
    private ShareList currentShares;
    /**
     * Completion flags for the two parallel loads. prepareToDraw draws only once both are true, so
     * the order in which the responses arrive does not matter.
     */
    private boolean usersLoaded;
    private boolean sharesLoaded;
    private String currentUserId;

    /**
     * Reused buffer for the current search query; it is cleared on each change and when the search
     * view closes.
     */
    protected StringBuilder searchFilterText = new StringBuilder();
    protected SearchView searchMenuItem;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = UserData.getUserId();
        Bundle arg = getArguments();
        // getArguments() must be non-null here; the node ids come in as a Serializable ArrayList
        // and fall back to an empty list when absent.
        nodesIds = (ArrayList<String>) arg.getSerializable("nodesIds");
        parentNodeId = arg.getString("fromNodeId");
        if (nodesIds == null) {
            nodesIds = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class creates the root view, and that layout must contain a RecyclerView with
        // id list.
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        recyclerView = fragmentView.findViewById(R.id.list);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkBoxRead = view.findViewById(R.id.checkBoxRead);
        // Unchecking read also unchecks write, and checking write also checks read below, so write
        // permission can never be selected without read.
        checkBoxRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    checkBoxWrite.setChecked(b);
                }
            }
        });

        checkBoxWrite = view.findViewById(R.id.checkBoxWrite);
        checkBoxWrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    checkBoxRead.setChecked(b);
                }
            }
        });

        buttonShare = view.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createSharesProcess();
            }
        });

        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        initInterface();
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_users_for_sharing;
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    protected void setErrorState(String errorMessage, int recoveringAction) {
    }

    private void initInterface() {
        MainActivity activity = null;
        if (getActivity() instanceof MainActivity) {
            activity = ((MainActivity) getActivity());
        }
        if (activity != null) {
            int colorOfSelectedToolbar = ContextCompat.getColor(getActivity(), R.color.action_toolbar_color);
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorOfSelectedToolbar));
            // The status bar color can only be set from Lollipop on, and it needs the
            // system-bar-background flag for the color to take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.action_statusbar_color));
            }
            // The title starts at zero selected users, and the subtitle shows how many nodes are
            // being shared. With three nodes, for example, it reads the share label, then 3, then
            // the element label.
            activity.getSupportActionBar().setTitle(generateTitle(0));
            activity.getSupportActionBar().setSubtitle(generateSubTitle(nodesIds.size()));
            activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private String generateTitle(int selectedQty) {
        return getString(R.string.label_selected) + ": " + selectedQty;
    }

    private String generateSubTitle(int selectedQty) {
        return getString(R.string.label_share) + " " + selectedQty + " " + getString(R.string.label_element_1);
    }

    /**
     * Selected users are counted over the full list, not only the visible one, so users hidden by
     * the current search still count toward the title and keep the Share button enabled.
     */
    @Override
    public void onItemClick(View view, int position) {
        int selectedQty = 0;
        for (UserProfile user : originalUserList) {
            if (user.isSelected()) {
                selectedQty++;
            }
        }
        buttonShare.setEnabled(selectedQty > 0);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(generateTitle(selectedQty));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuMultiselect = menu.findItem(R.id.action_multyselect);
        if (menuMultiselect != null) {
            menuMultiselect.setVisible(false);
        }
        MenuItem menuSettings = menu.findItem(R.id.action_settings);
        if (menuSettings != null) {
            menuSettings.setVisible(false);
        }

        MenuItem menuFind = menu.findItem(R.id.action_find);
        if (menuFind != null) {
            menuFind.setVisible(false);
        }

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        // The action_search item must exist in the menu; unlike the other items it is used without
        // a null check.
        searchMenuItem = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchMenuItem.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchMenuItem.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView carry out its default close behaviour after the
                // stored query text is cleared.
                searchFilterText.setLength(0);
                return false;
            }
        });

        searchMenuItem.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke. Returning false leaves default handling to
                // the SearchView.
                changeSearchViewText(newText);
                return false;
            }
        });

        MenuItem menuSelectall = menu.findItem(R.id.action_selectall);
        if (menuSelectall != null) {
            menuSelectall.setVisible(true);
        }
    }

    private void changeSearchViewText(String newText) {
        searchFilterText.setLength(0);
        searchFilterText.append(newText);
        generateFilteredList(searchFilterText.toString());
        drawingForFilter = true;
        redrawScreenList(filteredUserList);
    }

    /**
     * Matching is a case-insensitive substring test on first name, then last name, then email. The
     * else-if chain adds each user at most once. An empty query matches every user, so clearing
     * the text restores the full list in its original order.
     */
    private void generateFilteredList(String query) {
        if (filteredUserList == null) {
            filteredUserList = new UserProfileList();
        }
        filteredUserList.clear();
        for (int i = 0; i < originalUserList.size(); i++) {
            UserProfile user = originalUserList.get(i);
            if (user.getFirstName().toLowerCase().contains(query.toLowerCase())) {
                filteredUserList.add(user);
            } else if (user.getLastName().toLowerCase().contains(query.toLowerCase())) {
                filteredUserList.add(user);
            } else if (user.getEmail().toLowerCase().contains(query.toLowerCase())) {
                filteredUserList.add(user);
            }
        }
    }

    /**
     * A new adapter is built on each redraw, bound to the given list and wired back to this
     * fragment for item clicks.
     */
    private void redrawScreenList(UserProfileList viewUserList) {
        this.viewUserList = viewUserList;
        adapter = new UsersForShareAdapter(getActivity(), this.viewUserList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Leaving through the home button reports RESULT_CANCELED, so the caller receives no
            // user ids.
            case android.R.id.home: {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            }
            case R.id.action_selectall:
                selectAllUsersClick();
                break;
            default:
                inDevelopingMessage();
                break;
        }
        return true;
    }

    /**
     * The adapter is null until both loads have finished and the list has been drawn, so Select
     * all does nothing before then. It acts only on the list currently shown, which may be
     * filtered.
     */
    private void selectAllUsersClick() {
        if (adapter != null) {
            adapter.selectAllChecks();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both lists are reset and both requests are started each time the fragment starts.
        // Whichever response arrives second triggers the draw.
        originalUserList = new UserProfileList();
        currentShares = new ShareList();
        loadUsersList();
        loadCurrentShares();
    }

    /**
     * Ids are taken from the full list, so selections made while a filter was active are included.
     */
    private void createSharesProcess() {
        ArrayList<String> filteredIdList = new ArrayList<>();
        for (UserProfile user : originalUserList) {
            if (user.isSelected()) {
                filteredIdList.add(user.getId());
            }
        }
        // Read and write gives false, read alone gives true, and neither box checked leaves null.
        // Because Boolean is passed as a Serializable extra, null is stored as is.
        Boolean isReadOnly = null;
        if (checkBoxRead.isChecked() && checkBoxWrite.isChecked()) {
            isReadOnly = false;
        } else if (checkBoxRead.isChecked() && !checkBoxWrite.isChecked()) {
            isReadOnly = true;
        }

        // An empty selection reports RESULT_CANCELED instead of an empty id list.
        if (filteredIdList.size() > 0) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(RESULT_DATA_USER_IDS_LIST, filteredIdList);
            intent.putExtra(RESULT_DATA_READ_ONLY, isReadOnly);
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
        if (isAdded())
            getActivity().finish();
    }

    private void loadCurrentShares() {
        sharesLoaded = false;
        // Existing shares are fetched only when exactly one node is being shared. For several
        // nodes an empty ShareList is used, so only the current user is removed from the list.
        if (nodesIds.size() == 1) {
            RequestService.getInstance().performGetSharesList(getActivity(), nodesIds.get(0), new RequestService.BaseListener<ShareList>() {
                @Override
                public void onRequestSuccess(ShareList shareList) {
                    sharesLoaded = true;
                    callBack_loadCurrentShares(shareList);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // On failure sharesLoaded stays false, so prepareToDraw will not draw the list
                    // for this load.
                    sharesLoaded = false;
                    showSnackMessageShort(getString(R.string.error_msg_cant_load_data_from_server));
                }
            });
        } else {
            sharesLoaded = true;
            callBack_loadCurrentShares(new ShareList());
        }
    }

    private void callBack_loadCurrentShares(ShareList responce) {
        this.currentShares = responce;
        prepareToDraw();
    }

    private void loadUsersList() {
        showProgress(getString(R.string.msg_loading_users));
        usersLoaded = false;
        RequestService.getInstance().performGetUserList(getActivity(), null, null, new RequestService.BaseListener<UserProfileList>() {
            @Override
            public void onRequestSuccess(UserProfileList userProfileList) {
                usersLoaded = true;
                hideProgress();
                callBack_loadUsersList(userProfileList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The failure path still passes an empty list on, but because usersLoaded is
                // false, prepareToDraw does nothing with it.
                usersLoaded = false;
                hideProgress();
                callBack_loadUsersList(new UserProfileList());
                showSnackMessageShort(getString(R.string.error_msg_cant_load_data_from_server));
            }
        });
    }

    private void callBack_loadUsersList(UserProfileList responce) {
        originalUserList = responce;
        prepareToDraw();
    }

    private void prepareToDraw() {
        if (usersLoaded && sharesLoaded) {
            // An explicit Iterator is used so users can be removed while the list is being walked.
            // Removing through the for-each loop would throw ConcurrentModificationException. For
            // example, with the current user A, user B, and user C, who already has a share, only
            // B is shown.
            Iterator<UserProfile> iterator = originalUserList.iterator();
            while (iterator.hasNext()) {
                UserProfile user = iterator.next();
                if (userHasShare(user)) {
                    // remove users that has share
                    iterator.remove();
                }
            }
            redrawScreenList(originalUserList);
        }
    }

    /**
     * Each user is checked with a linear scan of currentShares, so the cost grows with the number
     * of users times the number of shares.
     */
    private boolean userHasShare(UserProfile user) {
        if (user.getId().equals(currentUserId)) {
            // exclude current user from share recipients
            return true;
        }
        for (Share share : currentShares) {
            if (share.getUserId().equals(user.getId())) {
                // user already has a share - do not show him
                return true;
            }
        }
        return false;
    }
}
