/*
 * Shows the stored versions of one file, received as the serialized "node" argument, and lets the
 * user open a version, download it or make it current. Each onStart requests the versions from the
 * server. The success callback turns every version into a copy of the file node, sorts these into
 * serverNodeList and clones them into currentNodeList, which the adapter displays. The adapter is
 * built on the first load after each onCreateView and only notified on later loads. Tapping an
 * item's action opens a bottom sheet whose buttons act on selectedNode, which the last click set.
 */
package com.selrenix.valocloud.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.adapters.CustomFileVersionListAdapter;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.model.NodeVersionList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Collections;

/**
 * Displays the available versions of the selected file
 */

public class FileVersionListFragment extends BaseDownloadFragment {

    /**
     * Stays null until the first successful load for the current view builds the list view; redrawScreenList uses that
     * to choose between building the list and notifying the adapter.
     */
    private CustomFileVersionListAdapter adapter;
    /**
     * Read from the "node" argument in onCreate; every listed item is a copy of it, so it must be
     * set before onStart triggers the first load.
     */
    private Node currentNode;
    private NodeVersionList versions;

    /**
     * Bottom sheet content inflated once per view and reused for every item; prepareBottomMenu
     * refills it before each showing.
     */
    private LinearLayout  nodeBottomMenuLayout;
    // views for bottom menu
    private ImageView fileIconImageView, offlineIconImageView;
    private TextView  fileNameTextView, fileInfoTextView;


    @Override
    protected void defineRootNode() {
        // Fixed root built from constants, not fetched from the server.
        rootNode = new Node();
        rootNode.setId("versionsRoot");
        rootNode.setName("Versions");
        rootNode.setParentId("MAIN_ROOT");
    }

    /**
     * Left empty: this screen has no root to fetch, only the versions loaded in loadFileVersions.
     */
    @Override
    protected void loadRootNode() {
    }

    /**
     * No local list is read; versions come only from the server request.
     */
    @Override
    protected void loadLocalNodeList() {
    }

    /**
     * Going up closes the hosting activity instead of moving to a parent level; 1 is returned to
     * the caller as is.
     */
    @Override
    public int moveToLevelUp() {
        getActivity().finish();
        return 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_file_versions));

        // node whose versions are shown
        currentNode = (Node) this.getArguments().getSerializable("node");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // No FAB on the versions list
        FloatingActionButton fab = v.findViewById(R.id.fab);
        // The floating button is hidden because a version list offers no create or upload action.
        fab.setVisibility(View.GONE);

        // a new view needs its own list view, so the next load builds it again
        adapter = null;

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs, where the toolbar items are hidden.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so that the bottom sheet and context from the base
        // fragment are in place.
        initBottomMenus();
    }


    @Override
    public void onStart() {
        // Versions are requested again each time the fragment starts, so returning to the screen
        // shows fresh data.
        super.onStart();
        // request the versions of the current file
        loadNodeListFromServer();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }

    /**
     * Hides the multiselect, settings, find and search items when the menu has them.
     */
    private void initToolBarMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_multyselect);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.action_settings);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.action_find);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        // Hide the search view
        searchMenuItem = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchMenuItem.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; any other item only shows the in-development message, and
        // every selection is reported as handled.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                inDevelopingMessage();
        }
        return true;
    }

    @Override
    public void fullListRefresh() {
        // Pull-to-refresh and the onStart load both go through loadFileVersions, so they send the
        // same request.
        loadFileVersions();
    }

    @Override
    protected void loadNodeListFromServer() {
        loadFileVersions();
    }

    /**
     * Loads only file versions not the file itself
     */
    private void loadFileVersions() {

        // Both callbacks close this progress and stop the swipe-refresh indicator, so neither
        // outcome leaves them running.
        openProgress();
        // request the versions of the current node
        RequestService.getInstance().performGetNodeVersions(
                getActivity(),
                currentNode.getId(),
                new RequestService.BaseListener<NodeVersionList>() {
            @Override
            public void onRequestSuccess(NodeVersionList results) {
                // The list is rebuilt and redrawn before the progress closes.
                convertToNodeList(results);
                closeProgress();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                closeProgress();
                mSwipeRefreshLayout.setRefreshing(false);
                showSnackMessageLong(getString(R.string.error_msg_cant_load_file_versions));
            }
        });
    }

    /**
     * Converts the loaded versions into a NodeList and redraws the screen
     */
    private void convertToNodeList(NodeVersionList results) {
        // The list is reused and cleared, so versions from an earlier load do not pile up.
        if (serverNodeList == null) {
            serverNodeList = new NodeList();
        } else {
            serverNodeList.clear();
        }
        // use Node list instead of NodeVersions for compatibility with different node screens
        for (NodeVersion version : results) {
            // Each version becomes a copy of the file node: three versions yield three copies of
            // currentNode, each carrying one version's size and creation time.
            Node node = currentNode.getCopy();
            node.setCurrentVersion(version);
            node.setSize(version.getSize());
            node.setCreatedAt(version.getCreatedAt());
            serverNodeList.add(node);
        }
        // sort files list by createdAt fields
        Collections.sort(serverNodeList,  Node.DATE_COMPARATOR);
        // update screen using local sorted nodeList array
        redrawScreenList(serverNodeList, true);
    }

    @Override
    public void redrawScreenList(NodeList sourceNodeList, boolean doHighLight) {
        // fill list with values coming from network
        synchronized (currentNodeList) {
            currentNodeList.clear();
            for (int i=0; i<sourceNodeList.size(); i++) {
                try {
                    currentNodeList.add(sourceNodeList.get(i).clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null means no list view has been built for the current view yet.
        if (adapter == null) {
            // if first loading
            setupListView(sourceNodeList);

        } else {
            // if need to update current list
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupListView(final NodeList sourceNodeList) {
        // fragment is not attached
        if (getActivity() == null) {
            // The callback can arrive after the fragment has left its activity; adapter stays
            // null, so the next load builds the list.
            return;
        }

        // Earlier content of the container is replaced by a fresh recycler layout.
        contentContainer.removeAllViews();
        contentContainer.addView(View.inflate(getActivity(), R.layout.inc_recycler_view, null));

        // use a linear layout manager
        recyclerViewList = contentContainer.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewList.setLayoutManager(mLayoutManager);

        // create the adapter
        adapter = new CustomFileVersionListAdapter(currentNodeList);

        adapter.setOnItemClickListener(new CustomFileVersionListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position, int handledEventsMode) {
                // The adapter's event mode becomes the touch type that handleListItemClick
                // switches on.
                handleListItemClick(handledEventsMode, position);
            }
        });

        // Set CustomAdapter as the adapter for RecyclerView.
        recyclerViewList.setAdapter(adapter);
    }

    /**
     * Handler for user clicks on file version screen
     */
    @Override
    protected void handleListItemClick(int touchEventType, int position) {
        // A position of -1 is ignored, so get() is never called with it.
        if (position == -1) {
            return;
        }
        // Kept in the field because the bottom sheet buttons act on it later.
        selectedNode = currentNodeList.get(position);
        // 1 - icon pressed, 2 - action pressed
        if (1 == touchEventType) {

            if (selectedNode != null && selectedNode.isFile()) {
                getFileForView(selectedNode);
            }
        } else if (2 == touchEventType) {
            prepareBottomMenu(selectedNode, position);

            // The 240 dp peek height is converted to pixels: with density 2.0 the sheet peeks 480
            // px.
            float slideOffset = getActivity().getResources().getDisplayMetrics().density * 240;
            bottomSheetMenu.setPeekSheetTranslation(slideOffset);
            bottomSheetMenu.showWithSheetView(nodeBottomMenuLayout);
        }
    }

    public void initBottomMenus() {
        // Inflated with bottomSheetMenu as parent for layout parameters but not attached;
        // showWithSheetView attaches it when an item's action is tapped.
        nodeBottomMenuLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.menu_bottom_version_settings, bottomSheetMenu, false);

        nodeBottomMenuLayout.findViewById(R.id.itemMakeCurrent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons share one handler that tells them apart by view id.
                versionMenuItemClick(v);
            }
        });
        nodeBottomMenuLayout.findViewById(R.id.item2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionMenuItemClick(v);
            }
        });

        fileIconImageView = nodeBottomMenuLayout.findViewById(R.id.imageFolder);
        fileNameTextView = nodeBottomMenuLayout.findViewById(R.id.fileName);
        fileInfoTextView = nodeBottomMenuLayout.findViewById(R.id.fileInfo);
    }

    /**
     * Holds click function of all menu items from the bottom bar
     */
    private void versionMenuItemClick(View v) {
        // The sheet is dismissed first, then the action runs on selectedNode.
        bottomSheetMenu.dismissSheet();
        switch (v.getId()) {
            case R.id.itemMakeCurrent:
                setVersionAsCurrent(selectedNode.getCurrentVersion());
                break;

            case R.id.item2:
                downloadFileToDefaultDir(selectedNode);
                break;

        }
    }

    /**
     * Marks selected version as Current
     */
    private void setVersionAsCurrent(NodeVersion fileVersion) {
        // Nothing is sent when the version is null or the list is empty.
        if (fileVersion == null) {
            return;
        }
        if (currentNodeList == null) {
            return;
        }
        if (currentNodeList.size() == 0) {
            return;
        }

        // if already marked then ignore operation
        NodeVersion currentVersion = currentNodeList.get(0).getCurrentVersion();
        if (currentVersion == null) {
            return;
        }
        if (currentVersion.getId().equals(fileVersion.getId())) {
            return;
        }

        // On success this progress is not closed here; the reload started by fullListRefresh
        // closes it in its own callbacks.
        openProgress();
        RequestService.getInstance().performSetCurrentVersion(
                getActivity(),
                fileVersion.getId(),
                new RequestService.BaseListener<String>() {
                    @Override
                    public void onRequestSuccess(String results) {
                        // refresh fileVersions list after a short delay
                        final Handler handler = new Handler();
                        // The list is reloaded 500 ms later so that it shows the changed current
                        // version.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fullListRefresh();
                            }
                        }, 500);

                        showSnackMessageLong(getString(R.string.msg_current_version_was_modified));

                    }

                    @Override
                    public void onRequestFailure(SpiceException exception) {
                        closeProgress();
                        showSnackMessageLong(getString(R.string.error_msg_failed_to_perform_operation));
                    }
                });
    }


    /**
     * Sets info of the selected version to the bottom menu;
     * "make current" is hidden for the first (current) version
     */
    private void prepareBottomMenu(Node node, int position) {
        // fill info according current selected version
        String nodeCreatedAt = Util.getTimeZone(node.getCreatedAt());
        // Builds the info line as formatted size, a comma, then the creation time converted by
        // Util.getTimeZone.
        String nodeSize = Util.convertFileSize(node.getSize()) + ", " + nodeCreatedAt;

        // Position 0 is the current version, so "make current" is hidden for it and shown again
        // for other items, because the layout is reused.
        if (position == 0) {
            nodeBottomMenuLayout.findViewById(R.id.itemMakeCurrent).setVisibility(View.GONE);
        } else {
            nodeBottomMenuLayout.findViewById(R.id.itemMakeCurrent).setVisibility(View.VISIBLE);
        }

        fileIconImageView.setImageResource(MimeType.getIconForFile(node.getName(), true, false));
        fileNameTextView.setText(node.getShortName());
        fileInfoTextView.setText(nodeSize);

    }

    @Override
    protected int getEmptyDummyLayoutId() {
        // we have not dummy list for versions
        return 0;
    }

}
