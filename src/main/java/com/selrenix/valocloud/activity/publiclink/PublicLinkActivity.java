/*
 * Runs one screen that creates, edits, views and lists public links for a single node by swapping
 * three fragments in and out of R.id.content. The node comes from the launching intent, and the
 * action extra picks the first fragment: the parameters form for CREATE, or the link list for
 * OPEN_LIST. Each fragment reports user actions through a callback object held here, and the
 * activity picks the next fragment, passing a SOURCE_TARGET_FRAG_* origin so that back and cancel
 * can return to the right screen. Create and update requests go through RequestService, and the
 * link they produce becomes currentLink, which is kept across recreation through the saved state
 * bundle.
 */
package com.selrenix.valocloud.activity.publiclink;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.pincode.BasePinCodeActivity;
import com.selrenix.valocloud.fragments.publiclink.PublicLinkFragment;
import com.selrenix.valocloud.fragments.publiclink.PublicLinkListFragment;
import com.selrenix.valocloud.fragments.publiclink.PublicLinkParamsFragment;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.requests.NetworkErrorsHandler;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import io.fabric.sdk.android.Fabric;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class PublicLinkActivity extends BasePinCodeActivity {

    /**
     * Intent extra keys: the node extra must hold a serialized Node, and the action extra one of
     * the two action values below.
     */
    public static final String    EXTRA_NODE_FOR_LINK        = "extra.node.for.link";
    public static final String    EXTRA_ACTION               = "extra.action";
    /**
     * Compared in initDefaultFragment; any other action value adds no fragment on first start.
     */
    public static final String    EXTRA_ACTION_CREATE        = "CREATE";
    public static final String    EXTRA_ACTION_OPEN_LIST     = "OPEN_LIST";

    /**
     * Origin codes handed to fragments as fromTarget. MYFILES means the activity was started
     * straight into the form, so leaving the form finishes the activity. LINK_PARAM marks the
     * detail screen as opened from the form; no handler here branches on it.
     */
    public static final int       SOURCE_TARGET_FRAG_LINK             = 0;
    public static final int       SOURCE_TARGET_FRAG_LIST             = 1;
    public static final int       SOURCE_TARGET_FRAG_LINK_PARAM       = 2;
    public static final int       SOURCE_TARGET_FRAG_MYFILES          = 3;

    /**
     * Kept so the request callbacks can open and close its progress indicator; set whenever a
     * params fragment is created or restored.
     */
    private PublicLinkParamsFragment mPublicLinkParamsFragment;
    private PublicLinkFragment mPublicLinkFragment;

    /**
     * Read from the intent in every onCreate, so it is not put in the saved state; every fragment
     * gets it.
     */
    private Node currentNode;
    /**
     * The link last created, loaded or picked from the list; the form's back handling uses it to
     * reopen the detail screen.
     */
    private PublicExternalLink currentLink;
    private PublicExternalLink linkForCreate;
    private static final String STATE_CURRENT_LINK = "state.current.link";


    //////////////////////////////////////////////////////////////////////////////////////////////////
    protected CoordinatorLayout coordinatorLayout;


    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Snackbar anchor; the show methods below need it set before they run.
        coordinatorLayout= findViewById(R.id.coordinatorLayout);

        currentNode = (Node) getIntent().getSerializableExtra(EXTRA_NODE_FOR_LINK);
        String action = getIntent().getStringExtra(EXTRA_ACTION);

        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just given a toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a fresh start adds a fragment; after recreation the fragment manager brings back
        // the visible fragment itself, and adding one here would replace it.
        if (savedInstanceState == null) {
            initDefaultFragment(action);
        } else {
            currentLink = (PublicExternalLink) savedInstanceState.getSerializable(STATE_CURRENT_LINK);
            // Listeners set through setters are not part of restored fragment state, so the
            // restored fragment is wired again to this instance's callback objects. The params
            // fragment is also stored because the request callbacks call it.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.content);
            if (restored instanceof PublicLinkParamsFragment) {
                mPublicLinkParamsFragment = (PublicLinkParamsFragment) restored;
                mPublicLinkParamsFragment.setActionListener(linkParamsFragmentActionsListener);
            } else if (restored instanceof PublicLinkFragment) {
                ((PublicLinkFragment) restored).setActionListener(linkFragmentActionsListener);
            } else if (restored instanceof PublicLinkListFragment) {
                ((PublicLinkListFragment) restored).setListener(linkListFragmentActionsListener);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the link needs saving; the node comes back from the intent.
        outState.putSerializable(STATE_CURRENT_LINK, currentLink);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void initDefaultFragment(String action) {
        if(action.equals(EXTRA_ACTION_CREATE))
            initParamFragment(currentNode, null, SOURCE_TARGET_FRAG_MYFILES);
        else if(action.equals(EXTRA_ACTION_OPEN_LIST))
            initLinkListFragment(currentNode);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void initParamFragment(Node node, PublicExternalLink link, int fromTarget) {
        // A null link means a blank form for a new link, as the CREATE and add-from-list paths
        // pass.
        mPublicLinkParamsFragment = PublicLinkParamsFragment.newInstance(node, link, fromTarget);
        mPublicLinkParamsFragment.setActionListener(linkParamsFragmentActionsListener);

        // replace is committed without addToBackStack, so system back never pops fragments;
        // onBackPressed maps each screen to its target instead.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, mPublicLinkParamsFragment)
                .commit();
    }


    private void initLinkListFragment(Node node) {
        PublicLinkListFragment fragment = PublicLinkListFragment.getInstance(node);
        fragment.setListener(linkListFragmentActionsListener);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    private void initLinkFragment(Node node, PublicExternalLink link, int fromTarget) {
        PublicLinkFragment fragment = PublicLinkFragment.newInstance(node, link, fromTarget);
        fragment.setActionListener(linkFragmentActionsListener);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void createNewLink(PublicExternalLink linkForCreate) {
        // Opened here and closed in both callbacks, whether the request succeeds or fails.
        mPublicLinkParamsFragment.openProgress();

        RequestService.getInstance().performCreatePublicExternalLink(
                Settings.getContext(), linkForCreate.getNodeId(), linkForCreate.getExpiresAt(), linkForCreate.getLocalPassword(),
                linkForCreate.getComment(), linkForCreate.isReadOnly(),
                new RequestService.BaseListener<PublicExternalLink>() {
                    @Override
                    public void onRequestSuccess(final PublicExternalLink linkObj) {
                        mPublicLinkParamsFragment.closeProgress();

                        // A null result closes the progress indicator but leaves the form on
                        // screen.
                        if(linkObj != null) {
                            currentLink = linkObj;
                            initLinkFragment(currentNode, currentLink, SOURCE_TARGET_FRAG_LINK_PARAM);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mPublicLinkParamsFragment.closeProgress();
                        localErrorHandler(spiceException);
                    }
                }
        );
    }


    /**
     * The update request answers with a String, not the link, so on success the link is fetched
     * again by its slug to show current data.
     */
    private void updateLink(final PublicExternalLink linkForUpdate) {
        mPublicLinkParamsFragment.openProgress();

        // Captured as final so the anonymous callback can pass it to loadLinkFromServer.
        final String slug = linkForUpdate.getSlug();
        RequestService.getInstance().performUpdatePublicExternalLink(
                Settings.getContext(), linkForUpdate.getSlug(), linkForUpdate.getExpiresAt(), linkForUpdate.getLocalPassword(),
                linkForUpdate.getComment(), linkForUpdate.isReadOnly(),
                new RequestService.BaseListener<String>() {
                    @Override
                    public void onRequestSuccess(final String linkStr) {
                        mPublicLinkParamsFragment.closeProgress();
                        // loadLinkFromServer opens the progress indicator again, so it closes and
                        // reopens between the two requests.
                        loadLinkFromServer(slug);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mPublicLinkParamsFragment.closeProgress();
                        localErrorHandler(spiceException);
                    }
                }
        );
    }

    /**
     * Fetches a link by slug and shows it in the detail fragment, with the form's progress
     * indicator shown during the request.
     */
    private void loadLinkFromServer(final String slug) {
        mPublicLinkParamsFragment.openProgress();

        RequestService.getInstance().getPublicExternalLink(Settings.getContext(), slug,
                new RequestService.BaseListener<PublicExternalLink>() {
                    @Override
                    public void onRequestSuccess(final PublicExternalLink linkObj) {
                        mPublicLinkParamsFragment.closeProgress();

                        if(linkObj != null) {
                            currentLink = linkObj;
                            initLinkFragment(currentNode, currentLink, SOURCE_TARGET_FRAG_LINK_PARAM);
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mPublicLinkParamsFragment.closeProgress();
                        localErrorHandler(spiceException);
                    }
                }
        );
    }


    /**
     * Maps the failure to a code; only a 422 whose response body mentions a date in the past gets
     * a message here, and any other code gets none from this method.
     */
    private void localErrorHandler(SpiceException spiceException) {
        int errId = NetworkErrorsHandler.handleError(spiceException);

        if(errId == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
            HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
            String resp = exception.getResponseBodyAsString();

            if(resp != null && resp.contains("can't be in the past")) {
                String errorMsg = getString(R.string.error_msg_date_can_not_be_in_the_past);
                showSnackMessageShort(errorMsg);
            }
        }

        return;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Screen Callbacks
     */
    PublicLinkParamsFragment.IActionCallback linkParamsFragmentActionsListener = new PublicLinkParamsFragment.IActionCallback() {
        // A null slug means the link is not yet on the server, so it is created; a form opened for
        // an existing link carries its slug and is updated instead.
        @Override
        public void onCreateButtonClick(PublicExternalLink linkForCreate) {
            if(linkForCreate.getSlug() == null)
                createNewLink(linkForCreate);
            else
                updateLink(linkForCreate);
        }

        @Override
        public void showMessage(String text) {
            showSnackMessageLong(text);
        }

        @Override
        public void onBackButtonClick(int fromTarget) {
            // Back from the form goes to where it was opened from: MYFILES finishes, LIST reopens
            // the list, LINK reopens the detail for currentLink. A LINK_PARAM origin matches no
            // branch and does nothing.
            if(fromTarget == SOURCE_TARGET_FRAG_MYFILES) {
                finish();
            }
            else if(fromTarget == SOURCE_TARGET_FRAG_LIST) {
                initLinkListFragment(currentNode);
            }
            else if(fromTarget == SOURCE_TARGET_FRAG_LINK) {
                initLinkFragment(currentNode, currentLink, SOURCE_TARGET_FRAG_LINK_PARAM);
            }
        }

        @Override
        public void onCancelButtonClick(int fromTarget) {
            // Unlike back, cancel sends every origin except MYFILES to the list, including a form
            // opened from the detail screen.
            if(fromTarget == SOURCE_TARGET_FRAG_MYFILES) {
                finish();
            }
            else
                initLinkListFragment(currentNode);
        }
    };


    /**
     * Callbacks from the detail screen of one link.
     */
    PublicLinkFragment.IActionCallback linkFragmentActionsListener = new PublicLinkFragment.IActionCallback() {
        @Override
        public void onReadyButtonClick(PublicExternalLink publicExternalLink) {
            finish();
        }

        @Override
        public void onCopyButtonClick(PublicExternalLink publicExternalLink) {
            // Copies the link text and returns RESULT_OK with a string resource id under
            // "StringId" for the caller to show, then closes.
            Util.putToClipBuffer(PublicLinkActivity.this, publicExternalLink.getLinkText());
            setResult(RESULT_OK, new Intent().putExtra("StringId", R.string.msg_external_link_was_copied));
            finish();
        }

        @Override
        public void onEditButtonClick(PublicExternalLink publicExternalLink) {
            // Origin LINK lets back from the form return to this detail screen.
            initParamFragment(currentNode, publicExternalLink, SOURCE_TARGET_FRAG_LINK);
        }

        @Override
        public void onDeleteButtonClick(PublicExternalLink currLink) {
            // No delete request is made here; the screen only goes back to the list.
            initLinkListFragment(currentNode);
        }

        @Override
        public void onBackButtonClick(PublicExternalLink currentLink, int fromTarget) {
            // Goes to the list whatever fromTarget says.
            initLinkListFragment(currentNode);
        }
    };


    /**
     * Callbacks from the list of links for the node.
     */
    PublicLinkListFragment.IActionCallback linkListFragmentActionsListener = new PublicLinkListFragment.IActionCallback() {
        @Override
        public void onAddNewLinkClick() {
            // Null link gives a blank form; origin LIST makes back and cancel return here.
            initParamFragment(currentNode, null, SOURCE_TARGET_FRAG_LIST);
        }

        @Override
        public void onViewLinkClick(PublicExternalLink currLink) {
            // Stored before the detail opens so a later edit and back can reopen the same link.
            currentLink = currLink;
            initLinkFragment(currentNode, currentLink, SOURCE_TARGET_FRAG_LIST);
        }

        @Override
        public void onDeleteLinkClick() {
            // The Handler is bound to the calling thread's looper and shows the message 300 ms
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSnackMessageShort("Ссылка удалена");
                }
            },300);
        }

        @Override
        public void onEditLinkClick(PublicExternalLink currLink) {
            // Origin LIST, so back from the form returns to the list, not to a detail screen.
            currentLink = currLink;
            initParamFragment(currentNode, currentLink, SOURCE_TARGET_FRAG_LIST);
        }

        @Override
        public void onCopyLinkClick(PublicExternalLink currLink) {
            // Same result path as copying from the detail screen.
            Util.putToClipBuffer(PublicLinkActivity.this, currLink.getLinkText());
            setResult(RESULT_OK, new Intent().putExtra("StringId", R.string.msg_external_link_was_copied));
            finish();
        }

        @Override
        public void onButtonCancelClick() {
            finish();
        }
    };


    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Replaces the fragment back stack. Detail always goes to the list, the form follows its
        // origin as in its back callback (LINK_PARAM does nothing), the list finishes, and any
        // other content falls to the default behaviour.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof PublicLinkFragment) {
            initLinkListFragment(currentNode);
        }
        else if(fragment instanceof PublicLinkParamsFragment) {
            if(((PublicLinkParamsFragment) fragment).getFromTarget() == SOURCE_TARGET_FRAG_MYFILES)
                finish();
            else if(((PublicLinkParamsFragment) fragment).getFromTarget() == SOURCE_TARGET_FRAG_LIST)
                initLinkListFragment(currentNode);
            else if(((PublicLinkParamsFragment) fragment).getFromTarget() == SOURCE_TARGET_FRAG_LINK)
                initLinkFragment(currentNode, currentLink, SOURCE_TARGET_FRAG_LINK_PARAM);
        }
        else if(fragment instanceof PublicLinkListFragment) {
            finish();
        } else
            super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    protected void showSnackMessageShort(String text) {
        // Short and long variants differ only in display duration; both anchor to
        // coordinatorLayout.
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnackMessageLong(String text) {
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
    }

}
