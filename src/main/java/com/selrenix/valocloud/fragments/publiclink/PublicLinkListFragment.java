/*
 * Shows the public links of one node: a header with the node's name, info and icon, and a list of
 * the node's links, fetched from the server each time the fragment starts. Row taps, row menu
 * choices and the add button go to an IActionCallback set through setListener. Sharing is the
 * exception, sent by this fragment as a text intent, and so is deletion, which runs here after a
 * confirmation dialog. The node comes from the arguments bundle built by getInstance and is read
 * in onCreate. After a delete the list is reloaded, and if the reloaded list is empty the host
 * activity is finished.
 */
package com.selrenix.valocloud.fragments.publiclink;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.publiclink.PublicLinkActivity;
import com.selrenix.valocloud.adapters.PublicLinksListAdapter;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.fragments.BaseDialogFragment;
import com.selrenix.valocloud.fragments.warnings.WarningActionDeletePublicLink;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.model.PublicExternalLinkList;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import org.greenrobot.eventbus.EventBus;

/**
 * Must be hosted by a PublicLinkActivity, because drawHeader casts getActivity() to that type.
 */
public class PublicLinkListFragment extends Fragment {

    private static final String ARG_NODE = "arg.node";

    /**
     * Null until setListener is called and cleared again in onDetach; every forwarder checks it,
     * so events that arrive with no listener are dropped.
     */
    private IActionCallback mListener;

    /**
     * Set from the arguments in onCreate and cleared in onDetach; loadLinksFromServer and
     * showDeleteLinkWarning dereference it without a null check.
     */
    private Node currentNode;

    private RecyclerView linksRecyclerView;
    /**
     * Created by drawLinkList on the first successful load and kept across view recreation, so
     * onCreateView can reattach it.
     */
    private PublicLinksListAdapter mAdapter;

    private ImageView nodeIconImageView;
    private TextView nodeNameTextView;
    private TextView nodeInfoTextView;

    /**
     * The last list received from the server; adapter row positions are used as indexes into it.
     */
    private PublicExternalLinkList mPublicExternalLinks;
    /**
     * The link chosen by the last row tap or row menu; the popup actions and the delete
     * confirmation all act on it.
     */
    private PublicExternalLink selectedLink;

    private FloatingActionButton fab;
    protected ProgressBar progressBar;

    /**
     * onDeleteLinkClick carries no link; it only reports that a delete request succeeded.
     */
    public interface IActionCallback {
        void onAddNewLinkClick();
        void onButtonCancelClick();
        void onViewLinkClick(PublicExternalLink link);
        void onCopyLinkClick(PublicExternalLink link);
        void onEditLinkClick(PublicExternalLink link);
        void onDeleteLinkClick();
    }

    public void setListener(IActionCallback listener) {
        this.mListener = listener;
    }

    /**
     * Passes the node through the arguments bundle, so it is restored when the system recreates
     * the fragment.
     */
    public static PublicLinkListFragment getInstance(Node currentNode) {
        PublicLinkListFragment fragment = new PublicLinkListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NODE, currentNode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        this.mListener = null;
        this.currentNode = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes non-null arguments, which holds when the fragment is built through getInstance.
        this.currentNode = (Node) getArguments().getSerializable(ARG_NODE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home/up item from the action bar.
        setHasOptionsMenu(true);
        drawHeader();
    }

    private void drawHeader() {
        PublicLinkActivity activity = (PublicLinkActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.title_links);
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_public_link_list, container, false);
        this.nodeIconImageView = rootView.findViewById(R.id.nodeIconImageView);
        this.nodeNameTextView = rootView.findViewById(R.id.nodeNameTextView);
        this.nodeInfoTextView = rootView.findViewById(R.id.nodeInfoTextView);
        this.linksRecyclerView = rootView.findViewById(R.id.linkListRecyclerView);
        this.linksRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // On a later view creation the existing adapter is reattached; on the first one it is
        // still null and drawLinkList attaches it once data arrives.
        if (this.mAdapter != null) {
            this.linksRecyclerView.setAdapter(this.mAdapter);
        }
        this.progressBar = rootView.findViewById(R.id.progress);
        this.fab = rootView.findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewPublicLink();
            }
        });
        // currentNode is already set here, because onCreate runs before onCreateView.
        fillNodeHeader();
        return rootView;
    }

    private void addNewPublicLink() {
        if (mListener != null) {
            mListener.onAddNewLinkClick();
        }
    }

    private void fillNodeHeader() {
        if (this.currentNode != null) {
            this.nodeNameTextView.setText(this.currentNode.getName());
            this.nodeInfoTextView.setText(Util.getNodeInfoString(this.currentNode));
            this.nodeIconImageView.setImageResource(MimeType.getIconForFile(this.currentNode.getName(), this.currentNode.isFile(), false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backButtonClick();
        }
        // Reports every item as consumed, not only home.
        return true;
    }

    private void backButtonClick() {
        if (mListener != null) {
            mListener.onButtonCancelClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so the list is fresh when the user returns from another screen;
        // false means an empty result does not close the activity.
        loadLinksFromServer(false);
    }

    private void drawLinkList(PublicExternalLinkList linkList) {
        // The first load creates the adapter with the row click handlers; later loads pass the new
        // data to swipeList on the same adapter.
        if (this.mAdapter == null) {
            this.mAdapter = new PublicLinksListAdapter(linkList, new PublicLinksListAdapter.OnItemClickListener() {
                @Override
                public void onItemMenuClick(View v, int position) {
                    onLinkItemMenuClick(v, position);
                }

                @Override
                public void onItemClick(View v, int position) {
                    onLinkItemClick(position);
                }
            });
            this.linksRecyclerView.setAdapter(mAdapter);
        } else {
            this.mAdapter.swipeList(linkList);
        }
    }

    private void onLinkItemClick(int position) {
        // The position indexes the stored list, e.g. a tap on the third row gives position 2 and
        // selects mPublicExternalLinks.get(2).
        this.selectedLink = mPublicExternalLinks.get(position);
        viewLink();
    }

    private void onLinkItemMenuClick(View v, int position) {
        this.selectedLink = mPublicExternalLinks.get(position);
        showPopupMenu(v);
    }

    private void showPopupMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.menu_public_link_item);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Four menu ids are handled; any other id returns false, so the menu does not
                // treat the click as consumed.
                switch (item.getItemId()) {
                    case R.id.action_copy:
                        copyLink();
                        return true;
                    case R.id.action_edit:
                        editLink();
                        return true;
                    case R.id.action_delete:
                        deleteLink();
                        return true;
                    case R.id.action_share:
                        shareLink();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    public void closeProgress() {
        // The isAdded check covers network callbacks that arrive after the fragment left its
        // activity; progressBar is null before onCreateView has run.
        if (isAdded() && (this.progressBar != null)) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    public void openProgress() {
        if (isAdded() && (this.progressBar != null)) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void viewLink() {
        if (mListener != null) {
            mListener.onViewLinkClick(selectedLink);
        }
    }

    private void copyLink() {
        if (mListener != null) {
            mListener.onCopyLinkClick(selectedLink);
        }
    }

    private void editLink() {
        if (mListener != null) {
            mListener.onEditLinkClick(selectedLink);
        }
    }

    private void shareLink() {
        // Builds a plain-text ACTION_SEND with the link as body and a fixed subject; createChooser
        // lets the user pick the target app under a titled chooser.
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedLink.getLinkText());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_on_share_public_link));
        sharingIntent.setType("text/plain");

        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.title_share_through)));
    }

    private void deleteLink() {
        // Deletion always goes through the warning dialog; performDeleteLink runs only on its
        // positive button.
        showDeleteLinkWarning();
    }

    private void performDeleteLink() {
        openProgress();
        // The server identifies the link by its slug, not by its position in the list.
        RequestService.getInstance().deletePublicExternalLink(Settings.getContext(), this.selectedLink.getSlug(), new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String str) {
                closeProgress();
                // The listener is told before the reload; the reload runs only while attached and
                // passes true, so an empty result closes the screen.
                if (mListener != null) {
                    mListener.onDeleteLinkClick();
                }
                if (isAdded()) {
                    loadLinksFromServer(true);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
                NetworkErrorsHandler.handleError(spiceException);
            }
        });
    }

    private void loadLinksFromServer(final boolean closeAfterLoad) {
        openProgress();
        RequestService.getInstance().getPublicExternalLinkList(Settings.getContext(), this.currentNode.getId(), new RequestService.BaseListener<PublicExternalLinkList>() {
            @Override
            public void onRequestSuccess(PublicExternalLinkList linksFromServer) {
                closeProgress();
                if (linksFromServer != null) {
                    // closeAfterLoad is true only on the delete path. When the last link is
                    // deleted (size 0), the activity is finished and a MsgShowText is posted on
                    // the default EventBus 300 ms later.
                    if (closeAfterLoad && linksFromServer.size() == 0 && isAdded()) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new MsgShowText("Ссылка удалена"));
                            }
                        }, 300);
                        getActivity().finish();
                    }
                    // Stored before drawing, so positions from the adapter's new data index this
                    // same list.
                    mPublicExternalLinks = linksFromServer;
                    drawLinkList(linksFromServer);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The error goes to NetworkErrorsHandler and the list keeps its previous content.
                closeProgress();
                NetworkErrorsHandler.handleError(spiceException);
            }
        });
    }

    private void showDeleteLinkWarning() {
        // The dialog is given the node's name, not the link's.
        WarningActionDeletePublicLink dialog = WarningActionDeletePublicLink.newInstance(currentNode.getName(), new BaseDialogFragment.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                performDeleteLink();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Shown through the activity's fragment manager with no tag.
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
}
