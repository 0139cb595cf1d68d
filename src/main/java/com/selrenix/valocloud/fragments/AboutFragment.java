/*
 * Screen showing the app version, server host, help link, support email and call-center number,
 * each wired to a dial, mail or browser intent. Lifecycle order matters: onCreate reads the title
 * string, onViewCreated binds views and fills the labels, and onActivityCreated puts that title on
 * MainActivity's action bar and locks its drawer. Seven quick taps on the logo schedule
 * sendMailWithLog, which copies logs, the database and a backup ini through MyLog and offers them
 * as attachments in a mail chooser. onLogoClick and its delayed runnable share the tap counter,
 * the timestamp and the stopCount flag.
 */
package com.selrenix.valocloud.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.utils.Settings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AboutFragment extends BaseFragment {

    /**
     * Request code for the log-mail chooser; onActivityResult does nothing with the result.
     */
    public static final int REQUEST_CODE_SEND_EMAIL = 1122;

    @BindView(R.id.logoImageView)
    protected ImageView logoImageView;

    /**
     * Set in onCreate and read in initInterface, which runs later from onActivityCreated.
     */
    protected String fragmentTitle;

    /**
     * Paths of the copies made by MyLog. Any may be null, and then that file is left out of the
     * mail.
     */
    private String eventLogFilePath;
    private String errorLogFilePath;
    private String dataBasePath;
    private String iniFilePath;

    /**
     * True from the seventh quick tap until the delayed send runs. Taps are ignored meanwhile, so
     * only one send is scheduled at a time.
     */
    private boolean stopCount;

    private int clickedCount = 0;
    private long lastClickedTime = 0;

    /**
     * A tap counts only if it comes within 500 ms of the previous counted tap. A slower tap resets
     * the run and isn't counted itself. Example: the first tap sets lastClickedTime to now, with
     * offset 0 and count 1. Six more taps, each under 500 ms apart, bring the count to 7, which
     * passes the > 6 check. A 600 ms pause zeroes the count and time, and the next tap begins
     * again at 1.
     */
    @OnClick(R.id.logoImageView)
    public void onLogoClick(final View view) {
        if (stopCount) {
            return;
        }
        final long currTime = System.currentTimeMillis();
        // Zero means no run is in progress, so this tap starts one with an offset of 0.
        if (lastClickedTime == 0) {
            lastClickedTime = currTime;
        }

        final long timeOffset = currTime - lastClickedTime;
        if (timeOffset < 500) {
            // Increase count if time between clicks is less than 0.5 seconds
            clickedCount++;
            lastClickedTime = currTime;
        } else {
            clickedCount = 0;
            lastClickedTime = 0;
        }
        if (clickedCount > 6) {
            stopCount = true;
            showSnackMessageLong("Prepare for sending logs...");
            // Handler() binds to the calling thread's looper, here the UI thread delivering the
            // click, so the runnable runs there after 2.5 s.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Cleared before sending so taps work again afterwards. The old
                    // lastClickedTime makes the next tap start a new run. Nothing is sent once
                    // the user has left the screen.
                    stopCount = false;
                    if (isAdded()) {
                        sendMailWithLog();
                    }
                }
            }, 2500);
            // The count resets at once, but stopCount keeps taps out until the runnable clears it.
            clickedCount = 0;
        }
    }

    /**
     * Each path becomes a content URI through FileProvider, with the package name as authority.
     * The order is event log, error log, database, then ini. The read-permission flag lets the
     * chosen mail app open those URIs. The mail goes to the last active user's address from
     * Settings, and the chooser is started under REQUEST_CODE_SEND_EMAIL.
     */
    private void sendMailWithLog(){
        eventLogFilePath = MyLog.copyEventLog();
        errorLogFilePath = MyLog.copyErrorLog();
        dataBasePath = MyLog.copyDataBase();
        iniFilePath = MyLog.copyBackupStatusIni();
        final ArrayList<Uri> uris = new ArrayList<>();

        if (eventLogFilePath != null) {
            uris.add(FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    getActivity().getApplication().getPackageName(),
                    new File(eventLogFilePath)));
        }
        if (errorLogFilePath != null) {
            uris.add(FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    getActivity().getApplication().getPackageName(),
                    new File(errorLogFilePath)));
        }
        if (dataBasePath != null) {
            uris.add(FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    getActivity().getApplication().getPackageName(),
                    new File(dataBasePath)));
        }
        if (iniFilePath != null) {
            uris.add(FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    getActivity().getApplication().getPackageName(),
                    new File(iniFilePath)));
        }

        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list is what allows several attachments in one
        // intent.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                new String[]{
                        Settings.getLastActiveUserEmail()
                });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logs");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Events and Errors Logs");
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

        startActivityForResult(Intent.createChooser(emailIntent, "Send email..."),
                REQUEST_CODE_SEND_EMAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void setErrorState(final String error, int error_id) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        ButterKnife.bind(this, view);
        initVersionLabel(view);
        initServerLabel(view);
        initHelpLink(view);
        initSupportEmailLink(view);
        initCallCenter(view);
    }

    private void initVersionLabel(final View view) {
        final String version = "2.1.1";
        final String text = getString(R.string.label_current_version) + ": " + version;
        final TextView labelVersionTextView =
                view.findViewById(R.id.labelVersion);
        labelVersionTextView.setText(text);
    }

    /**
     * Shows only the host plus path of the configured base URL, through getHostName.
     */
    private void initServerLabel(final View view) {
        final String baseUrl = ServerConfig.getBaseUrl(getActivity());
        final String server = getHostName(baseUrl);
        final TextView serverTextView =
                view.findViewById(R.id.labelServer);
        serverTextView.setText(server);
    }

    /**
     * Returns the input unchanged when it doesn't parse as a URL or has no host. For a URL with
     * host h and path /p it returns h/p, and with an empty path just h. Scheme, port, user info,
     * query and fragment are dropped.
     */
    private String getHostName(final String url) {
        // Get host and path from the link
        String res = url;
        try {
            final URL u = new URL(url);
            if (!u.getHost().isEmpty()) {
                res = (u.getPath().isEmpty()) ? u.getHost() : u.getHost() + u.getPath();
            }
        } catch (final MalformedURLException ignored) {
        }
        return res;
    }

    /**
     * Opens the dialer with the call-center number from a string resource filled in. ACTION_DIAL
     * leaves placing the call to the user, so no call permission is involved.
     */
    private void initCallCenter(final View view) {
        final TextView phoneTextView = view.findViewById(R.id.labelPhone);
        final String phoneNumber = getString(R.string.label_call_center);
        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
        });
    }

    /**
     * The message/rfc822 type narrows the chooser to mail apps. Only the recipient is filled in.
     */
    private void initSupportEmailLink(final View view) {
        final String supportEmail = ServerConfig.getSupportEmail(getActivity());
        final TextView emailTextView = view.findViewById(R.id.supportEmailTextView);
        emailTextView.setText(supportEmail);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                final Intent i = Intent.createChooser(intent, getString(R.string.header_choose_email_client));
                startActivity(i);
            }
        });
    }

    /**
     * Shows the help link trimmed by getHostName, but opens the full link in a browser chooser.
     */
    private void initHelpLink(final View view) {
        // Help Link
        final String helpLink = ServerConfig.getHelpLink(getActivity());
        final TextView helpLinkTextView = view.findViewById(R.id.helpLinkTextView);
        // Show only host and path
        helpLinkTextView.setText(getHostName(helpLink));
        helpLinkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Open browser
                final Intent browser = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(helpLink));
                // Choosing browser
                final Intent browserChooser = Intent.createChooser(browser,
                        getString(R.string.header_choose_browser));
                startActivity(browserChooser);
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        initInterface();
    }

    /**
     * Acts only when hosted by MainActivity; elsewhere the title and drawer are left as they are.
     * The drawer is locked closed so it can't be opened on this screen.
     */
    private void initInterface() {
        if (getActivity() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getActivity();

            final ActionBar actionBar = mainActivity.getSupportActionBar();
            actionBar.setTitle(this.fragmentTitle);

            final DrawerLayout drawer = mainActivity.getDrawerLayout();
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Hides four toolbar actions. Each lookup is null-checked because the inflated menu may lack
     * the item.
     */
    private void initToolBarMenu(final Menu menu) {
        final MenuItem multyselectItem = menu.findItem(R.id.action_multyselect);
        if (multyselectItem != null) multyselectItem.setVisible(false);

        final MenuItem settingsItem = menu.findItem(R.id.action_settings);
        if (settingsItem != null) settingsItem.setVisible(false);

        final MenuItem findItem = menu.findItem(R.id.action_find);
        if (findItem != null) findItem.setVisible(false);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) searchItem.setVisible(false);
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        initToolBarMenu(menu);
    }

    /**
     * Home finishes the whole activity; any other item calls inDevelopingMessage. True is returned
     * in both cases, so the item counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            getActivity().finish();
        } else {
            inDevelopingMessage();
        }

        return true;
    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return 0;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fragmentTitle = getString(R.string.title_about);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }
}
