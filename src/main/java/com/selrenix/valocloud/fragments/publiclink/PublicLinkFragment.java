/*
 * Shows one public external link for a node: the node header, link text, note, access rule,
 * password state and expiry date, all taken from the arguments set by newInstance. User actions go
 * to an IActionCallback set through setActionListener. Back, copy, edit and ready are passed
 * straight to it, and share opens a system chooser. Delete first shows a confirmation dialog, then
 * calls the server, and tells the callback only after the deletion succeeds. The mode flag from
 * the arguments is handed back to the callback on back, so the host knows how the fragment was
 * opened.
 */
package com.selrenix.valocloud.fragments.publiclink;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.publiclink.PublicLinkActivity;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.fragments.BaseDialogFragment;
import com.selrenix.valocloud.fragments.warnings.WarningActionDeletePublicLink;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

public class PublicLinkFragment extends Fragment implements View.OnClickListener {

    /**
     * Mode values for fromTarget, passed back unchanged in IActionCallback.onBackButtonClick.
     */
    public static final int MODE_VIEW_COMMON = 0;
    public static final int MODE_VIEW_AFTER_PARAMS = 1;

    private static final String ARG_LINK = "arg.link";
    private static final String ARG_NODE = "arg.node";
    private static final String ARG_FLAG_TARGET = "arg.flag.target";

    private IActionCallback mListener;

    private PublicExternalLink currentLink;
    private Node currentNode;
    /**
     * This initial value is always overwritten in onCreate; when the arguments hold no target it
     * becomes MODE_VIEW_COMMON, not MODE_VIEW_AFTER_PARAMS.
     */
    private int fromTarget = MODE_VIEW_AFTER_PARAMS;

    private ImageView nodeIconImageView;
    private TextView nodeNameTextView;
    private TextView nodeInfoTextView;

    private EditText linkEditText;
    private EditText noteEditText;

    private TextView accessRuleTextView;
    private TextView passwordPresentTextView;
    private TextView dateUntilTextView;
    private Button buttonReady;

    //Loader
    protected ProgressBar progressBar;

    /**
     * Stores no target flag, so onCreate falls back to MODE_VIEW_COMMON.
     */
    public static PublicLinkFragment newInstance(Node node, PublicExternalLink link) {
        PublicLinkFragment fragment = new PublicLinkFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK, link);
        args.putSerializable(ARG_NODE, node);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target should be MODE_VIEW_COMMON or MODE_VIEW_AFTER_PARAMS; it is stored as given and
     * later returned to the back callback.
     */
    public static PublicLinkFragment newInstance(Node node, PublicExternalLink link, int target) {
        PublicLinkFragment fragment = new PublicLinkFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK, link);
        args.putSerializable(ARG_NODE, node);
        args.putInt(ARG_FLAG_TARGET, target);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Get flag on which mode fragment was created
     *
     * @return MODE_VIEW_AFTER_PARAMS/MODE_VIEW_COMMON
     */
    public int getFromTarget() {
        return fromTarget;
    }

    /**
     * The listener is not kept in the arguments, so after the fragment is recreated every action
     * is silently dropped until this is called again.
     */
    public void setActionListener(IActionCallback listener) {
        this.mListener = listener;
    }

    public PublicExternalLink getCurrentLink() {
        return currentLink;
    }

    @Override
    public void onDetach() {
        // A delete request still in flight checks mListener before calling back, so clearing it
        // here keeps a detached fragment from notifying its old host.
        mListener = null;

        currentNode = null;
        currentLink = null;

        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced without a null check, so the fragment must be created
        // through newInstance.
        currentNode = (Node) getArguments().getSerializable(ARG_NODE);
        currentLink = (PublicExternalLink) getArguments().getSerializable(ARG_LINK);

        fromTarget = getArguments().getInt(ARG_FLAG_TARGET, MODE_VIEW_COMMON);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // currentLink must be non-null because its getters are called unchecked below, while
        // currentNode may be null.
        final View view = inflater.inflate(R.layout.fragment_public_total_link, container, false);

        // All ui areas
        nodeIconImageView = view.findViewById(R.id.nodeIconImageView);
        nodeNameTextView = view.findViewById(R.id.nodeNameTextView);
        nodeInfoTextView = view.findViewById(R.id.nodeInfoTextView);
        // Runs after the three header views are found, because fillNodeHeader writes into them.
        fillNodeHeader();

        linkEditText = view.findViewById(R.id.linkEditText);
        linkEditText.setText(currentLink.getLinkText());

        noteEditText = view.findViewById(R.id.noteEditText);
        noteEditText.setText(currentLink.getComment());

        progressBar = view.findViewById(R.id.progress);

        accessRuleTextView = view.findViewById(R.id.accessRuleTextView);
        if (currentLink.isReadOnly()) {
            accessRuleTextView.setText(R.string.label_read);
        } else {
            accessRuleTextView.setText(R.string.label_edit);
        }

        passwordPresentTextView = view.findViewById(R.id.passwordPresentTextView);
        // The flag is negated: a link that has a password shows label_set, and a link without one
        // shows label_not_installed.
        if (!currentLink.isPasswordLess()) {
            passwordPresentTextView.setText(R.string.label_set);
        } else {
            passwordPresentTextView.setText(R.string.label_not_installed);
        }

        dateUntilTextView = view.findViewById(R.id.dateUntilTextView);
        // A null expiry is shown as no limit; otherwise the text produced by Util.getTimeZone from
        // the expiry value is displayed.
        if (currentLink.getExpiresAt() != null) {
            String date = Util.getTimeZone(currentLink.getExpiresAt());
            dateUntilTextView.setText(date);
        } else {
            dateUntilTextView.setText(R.string.label_no_limit);
        }

        buttonReady = view.findViewById(R.id.buttonReady);
        buttonReady.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enabling the options menu makes the framework call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

        drawHeader();
    }

    /**
     * The cast assumes the host activity is PublicLinkActivity with a support action bar set; any
     * other host throws ClassCastException.
     */
    private void drawHeader() {
        ((PublicLinkActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_link);
    }

    private void fillNodeHeader() {
        // With no node, the header views keep whatever the layout defines.
        if (currentNode != null) {
            nodeNameTextView.setText(currentNode.getName());
            nodeInfoTextView.setText(Util.getNodeInfoString(currentNode));
            // The icon is chosen from the node name and whether it is a file.
            nodeIconImageView.setImageResource(MimeType.getIconForFile(currentNode.getName(), currentNode.isFile(), false));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonReady:
                onButtonReadyClick();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_public_link_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackButtonClick();
                break;
            case R.id.action_copy:
                copyLinkToClipBoard();
                break;
            case R.id.action_edit:
                editLink();
                break;
            case R.id.action_delete:
                deleteLink();
                break;
            case R.id.action_share:
                shareLink();
                break;
            default:
                break;
        }
        // Every item is reported as consumed, unknown ids included.
        return true;
    }

    /**
     * Sends the link text as plain text with a fixed subject through a chooser, so the user picks
     * the target app each time.
     */
    private void shareLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, currentLink.getLinkText());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_on_share_public_link));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.title_share_through)));
    }

    /**
     * Like copy, edit and ready, this does nothing when no listener is set.
     */
    private void onBackButtonClick() {
        if (mListener != null)
            mListener.onBackButtonClick(currentLink, fromTarget);
    }

    private void copyLinkToClipBoard() {
        if (mListener != null)
            mListener.onCopyButtonClick(currentLink);
    }

    private void editLink() {
        if (mListener != null)
            mListener.onEditButtonClick(currentLink);
    }

    /**
     * Nothing is deleted here; the server call happens only after the dialog's positive button.
     */
    private void deleteLink() {
        showDeleteLinkWarning();
    }

    private void onButtonReadyClick() {
        if (mListener != null)
            mListener.onReadyButtonClick(currentLink);
    }

    private void showDeleteLinkWarning() {
        WarningActionDeletePublicLink warn = WarningActionDeletePublicLink.newInstance(
                currentNode != null ? currentNode.getName() : "", new BaseDialogFragment.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The dialog is dismissed before the request starts, so only the progress
                        // bar shows while it runs.
                        performDeleteLink();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        warn.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Shows the loader, deletes the link on the server by its slug, and hides the loader on either
     * outcome. The callback hears about the deletion only on success, and failures go to
     * NetworkErrorsHandler instead.
     */
    private void performDeleteLink() {
        openProgress();

        RequestService.getInstance().deletePublicExternalLink(Settings.getContext(), currentLink.getSlug(),
                new RequestService.BaseListener<String>() {

                    @Override
                    public void onRequestSuccess(String result) {
                        closeProgress();

                        if (mListener != null) {
                            mListener.onDeleteButtonClick(currentLink);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        closeProgress();
                        NetworkErrorsHandler.handleError(spiceException);
                    }
                });
    }

    /**
     * The isAdded check lets network callbacks that arrive after the fragment leaves its activity
     * skip the view.
     */
    public void closeProgress() {
        if (isAdded() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void openProgress() {
        if (isAdded() && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the host to react to link actions; every method receives the link currently
     * shown, and only the back action also gets the mode flag.
     */
    public interface IActionCallback {
        void onBackButtonClick(PublicExternalLink link, int callFromTarget);

        void onCopyButtonClick(PublicExternalLink link);

        void onEditButtonClick(PublicExternalLink link);

        void onDeleteButtonClick(PublicExternalLink link);

        void onReadyButtonClick(PublicExternalLink link);
    }

}
