/*
 * Lists all contacts fetched from the server and opens a contact's detail screen when the user
 * taps it. A load starts when the activity is created and on each swipe-to-refresh. The request
 * goes through RequestService, and its listener routes success to callBack_loadNodeListFromServer
 * and failure to the error callback. redrawScreenList then draws either the empty placeholder, a
 * new RecyclerView with an adapter, or swaps the list into the existing adapter. A tap starts
 * MainActivity with the detail fragment's class name and a bundle carrying the tapped Node under
 * "node".
 */
package com.selrenix.valocloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.adapters.AllContactsListAdapter;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.RequestService;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class AllContactsFragment extends BaseNodeListFragment {

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView recyclerViewList;
    protected AllContactsListAdapter recyclerViewAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;

    protected String fragmentTitle;
    /**
     * Set by fullListRefresh and not reset here. After the first full refresh, a failed load also
     * stops the swipe spinner.
     */
    protected boolean isFullRefreshAction = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        fragmentTitle = getString(R.string.label_contacts);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        this.initNodeList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(fragmentTitle);

        // Each time the host activity is created, the list is reloaded from the server.
        fullListRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        inDevelopingMessage();
        return true;
    }

    @Override
    public void onRefresh() {
        fullListRefresh();
    }

    @Override
    public void fullListRefresh() {
        isFullRefreshAction = true;
        // Marks the load as a full refresh before starting it, so the error callback knows to stop
        // the swipe indicator.
        loadNodeListFromServer();
    }

    @Override
    protected void loadNodeListFromServer() {
        RequestService.BaseListener<NodeList> serverResponseListener = new RequestService.BaseListener<NodeList>() {
            @Override
            public void onRequestSuccess(final NodeList nodeList) {
                // Both outcomes close the progress bars before handing off, so the indicator
                // opened below never stays up.
                closeProgressBars();
                callBack_loadNodeListFromServer(nodeList);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgressBars();
                callBack_loadNodeListFromServerError(spiceException);
            }
        };

        // Progress is shown before the request starts; the listener calls back when the request
        // finishes.
        openProgress();
        RequestService.getInstance().performGetAllContacts(getActivity(), serverResponseListener);
    }

    protected void callBack_loadNodeListFromServer(NodeList nodeList) {
        this.serverNodeList = nodeList;
        // serverNodeList and originalList refer to the same list object.
        originalList = this.serverNodeList;

        // An empty result also reaches redrawScreenList with isFirstVisit true, so it draws the
        // empty placeholder.
        if (this.serverNodeList.size() >= 0) {
            this.redrawScreenList(this.serverNodeList, true);
        }
    }

    private void callBack_loadNodeListFromServerError(SpiceException spiceException) {
        // The failure only ends the progress indicators; this path shows no message to the user.
        closeProgress();
        if (isFullRefreshAction)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    private void clearListView() {
        recyclerViewList = null;
        recyclerViewAdapter = null;
        mLayoutManager = null;
    }

    private void handleListItemClick(int position) {
        // The position indexes currentNodeList, which redrawScreenList sets to the same list that
        // the adapter shows.
        Node node = currentNodeList.get(position);

        Bundle args = new Bundle();
        args.putSerializable("node", node);

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", AllContactsDetailFragment.class.getName());
        intent.putExtra("args.fragment.extra", args);

        getActivity().startActivity(intent);
    }

    @Override
    public void redrawScreenList(NodeList nodeList, boolean isFirstVisit) {
        // Example: an empty first-visit list draws the placeholder and clears the adapter. A later
        // non-empty list then finds the adapter null and rebuilds the RecyclerView in place of the
        // placeholder, where a swap would have no view to update.
        currentNodeList = nodeList;

        if (currentNodeList != null && currentNodeList.size() == 0 && isFirstVisit) {
            this.drawEmptyDummy();
            this.recyclerViewAdapter = null;
        } else if (this.recyclerViewAdapter == null) {
            setupListView(nodeList);
        } else {
            this.recyclerViewAdapter.swapList(nodeList);
        }
    }

    @Override
    protected void setupListView(NodeList nodeList) {
        if (getActivity() == null) return;
        // The container is emptied before the RecyclerView layout is inflated, replacing any
        // placeholder or earlier list.
        contentContainer.removeAllViews();
        contentContainer.addView(View.inflate(getActivity(), R.layout.inc_recycler_view, null));

        recyclerViewList = contentContainer.findViewById(R.id.list);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new AllContactsListAdapter(nodeList);
        recyclerViewAdapter.setOnItemClickListener(new AllContactsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                handleListItemClick(position);
            }
        });

        recyclerViewList.setAdapter(recyclerViewAdapter);

        // Turning off change animations stops items from cross-fading when the adapter reports
        // item changes.
        RecyclerView.ItemAnimator animator = recyclerViewList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // A saved nonzero scroll position from the base class is restored after the adapter is
        // attached.
        if (this.scrollToPosition != 0) {
            recyclerViewList.getLayoutManager().scrollToPosition(this.scrollToPosition);
        }
    }

    /**
     * Builds the list from currentNodeList instead of a parameter, and leaves the item animator
     * unchanged.
     */
    protected void setupListView() {
        if (getActivity() == null) return;
        contentContainer.removeAllViews();
        contentContainer.addView(View.inflate(getActivity(), R.layout.inc_recycler_view, null));

        recyclerViewList = contentContainer.findViewById(R.id.list);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new AllContactsListAdapter(currentNodeList);
        recyclerViewAdapter.setOnItemClickListener(new AllContactsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                handleListItemClick(position);
            }
        });
        recyclerViewList.setAdapter(recyclerViewAdapter);

        if (this.scrollToPosition != 0) {
            recyclerViewList.getLayoutManager().scrollToPosition(this.scrollToPosition);
        }
    }

    @Override
    protected void handleListItemClick(int position, int leftPos) {
    }

    @Override
    protected void defineRootNode() {
    }

    @Override
    protected void loadRootNode() {

    }

    @Override
    protected void loadLocalNodeList() {
        // Nothing is loaded locally; a local load falls through to a server request.
        this.loadNodeListFromServer();
    }

    @Override
    public int moveToLevelUp() {
        return 0;
    }

    @Override
    protected void drawEmptyDummy() {
        if (getActivity() == null) return;

        int layoutId = this.getEmptyDummyLayoutId();
        // While drawing for a filter, the empty-search-result layout replaces the no-contacts
        // placeholder.
        if (drawingForFilter) layoutId = R.layout.inc_empty_find_result;

        contentContainer.removeAllViews();

        contentContainer.addView(View.inflate(getActivity(), layoutId, null));
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return R.layout.inc_empty_all_contacts;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_contacts;
    }

    @Override
    protected void setErrorState(String errMsgForUser, int level) {

    }
}
