/*
 * Runs the user profile screen: cached name, email and avatar, mobile-data switches for sync and
 * backup, PIN setup, a downloadable user manual and logout. Profile values are cached in a private
 * SharedPreferences store, "USER_PROFILE". On view creation the fields are filled from that cache,
 * then the profile and preferences are fetched from the server, and the cache is rewritten
 * wherever the server differs. Name edits are committed on focus loss or Enter, and only a name
 * that differs from the cache is sent. Avatar changes go through a permission request, image
 * compression and upload, then a profile reload that fetches the new image. Manual downloads
 * report back through a receiver that is registered only between onStart and onStop.
 */
package com.selrenix.valocloud.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.activity.UserProfileActivity;
import com.selrenix.valocloud.activity.pincode.OptionPinCodeActivity;
import com.selrenix.valocloud.application.AppState;
import com.selrenix.valocloud.backupnew.controllers.BackupController;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.download.FileDownloader;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.system.SystemUnauthorizedStatusMessage;
import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.model.UpdateUserProfileParams;
import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.services.AvatarLoader;
import com.selrenix.valocloud.utils.CompressImageTask;
import com.selrenix.valocloud.utils.FilesUtils;
import com.selrenix.valocloud.utils.LocalSettings;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * The fragment is itself the focus and key listener for both name fields, so onFocusChange and
 * onKey tell them apart by view id.
 */
public class UserProfileFragment extends BaseFragment implements View.OnFocusChangeListener,
                                                                 View.OnKeyListener {
    private static final String TAG = "UserProfile";
    /**
     * The avatar lives at filesDir + AVATAR_DIR_NAME + AVATAR_FILE_NAME; getAvatarFileName and
     * getImageFromCache build the same path from literals, so all three must change together.
     */
    public static final String AVATAR_DIR_NAME = "/avatar/";
    public static final String AVATAR_FILE_NAME = "avatar.png";
    /**
     * Codes 101 and 102 are routed by onActivityResult, and codes 201 to 203 by
     * onRequestPermissionsResult; each value must stay distinct within its switch.
     */
    private final int REQUEST_CODE_UPLOAD_FILE = 101;
    private final int REQUEST_CODE_TAKE_PICTURE = 102;
    private final int PERMISSIONS_REQUEST_TAKE_PHOTO = 201;
    private final int PERMISSIONS_REQUEST_MANUAL_DOWNLOAD = 202;
    private final int PERMISSIONS_REQUEST_GET_PHOTO_FROM_GALLERY = 203;

    /**
     * Set in onCreate and applied to the action bar by initInterface.
     */
    protected String fragmentTitle;
    /**
     * Cache of first name, last name, email and avatar URL, keyed by UserProfile constants; the
     * print* methods read it and the put* methods write it.
     */
    private SharedPreferences mSharedPreferences;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private CircleImageView avatarImageView;
    private TextInputLayout firstNameTextInputLayout;
    private TextInputLayout lastNameTextInputLayout;
    private TextInputLayout emailTextInputLayout;
    private FrameLayout upFrame;
    private CheckBox mobileForSyncCheckBox;
    private CheckBox mobileForBackupCheckBox;
    /**
     * Stays null until downloadFile runs; the receiver uses that null to ignore completion
     * broadcasts received before this fragment has enqueued anything.
     */
    private DownloadManager dm;
    /**
     * Id returned by DownloadManager.enqueue; the receiver filters its query on it and the
     * progress dialog is handed it.
     */
    private long downloadUID;
    /**
     * Set when the manual-download permission is granted and consumed in onResume, which then
     * calls downloadFile.
     */
    private boolean needStartDownload = false;
    /**
     * Set only by the logout confirmation and never cleared here; once set, checkIfNeedStoreForm
     * sends no more name updates.
     */
    private boolean flagLogout = false;
    private static final String MANUAL_FILE_NAME = "valo_cloud_manual.pdf";

    /**
     * Builds a fresh instance each time; no arguments are attached.
     */
    public static UserProfileFragment getInstance() {
        return new UserProfileFragment();
    }

    /**
     * Left empty, so error states from the base class change nothing on this screen.
     */
    @Override
    protected void setErrorState(String errorMessage, int errorActionId) {

    }

    @Override
    protected int getEmptyDummyLayoutId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_profile;
    }

    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The title is read from resources here and shown later by initInterface once the activity
        // exists.
        fragmentTitle = getString(R.string.title_valo_cloud_settings);
        super.onCreate(savedInstanceState);
        // Private store opened with the activity context; every cache read and write in this class
        // goes through this one instance.
        mSharedPreferences = getActivity().getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout given by getLayoutId.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // init editable fields with listeners
        boolean canEditUsername = UserData.isAllowToChangeUsername();
        // Editing starts from the locally stored permission; onLoadUserPreferences later replaces
        // it with the server's value.
        firstNameTextInputLayout = view.findViewById(R.id.firstNameTextInputLayout);
        firstNameEditText = view.findViewById(R.id.firstNameEditText);
        firstNameEditText.setEnabled(canEditUsername);
        firstNameEditText.setOnFocusChangeListener(this);
        firstNameEditText.setOnKeyListener(this);
        firstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint appears only while the trimmed text is empty, so a field holding only
                // spaces shows the hint again; otherwise the hint is cleared.
                String name = firstNameEditText.getText().toString().trim();
                if (name.equals("")) {
                    firstNameTextInputLayout.setHint(getString(R.string.hint_enter_first_name));
                } else {
                    firstNameTextInputLayout.setHint(null);
                }
            }
        });
        lastNameTextInputLayout = view.findViewById(R.id.lastNameTextInputLayout);
        lastNameEditText = view.findViewById(R.id.lastNameEditText);
        lastNameEditText.setEnabled(canEditUsername);
        lastNameEditText.setOnFocusChangeListener(this);
        lastNameEditText.setOnKeyListener(this);
        lastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same hint rule as the first-name watcher, with the last-name hint text.
                String name = lastNameEditText.getText().toString().trim();
                if (name.equals("")) {
                    lastNameTextInputLayout.setHint(getString(R.string.hint_enter_last_name));
                } else {
                    lastNameTextInputLayout.setHint(null);
                }
            }
        });
        emailTextInputLayout = view.findViewById(R.id.emailTextInputLayout);
        // Email gets no listeners: it is shown from the cache and never sent to the server, though
        // enableUserInput toggles it too.
        emailEditText = view.findViewById(R.id.emailEditText);
        upFrame = view.findViewById(R.id.contentContainer);
        LinearLayout pinCodeLayout = view.findViewById(R.id.layoutPinCode);
        pinCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes to PIN setup or PIN check, depending on whether a PIN is stored.
                checkPinCodeProcess();
            }
        });
        LinearLayout aboutTheApplicationLayout = view.findViewById(R.id.layoutAboutApplication);
        aboutTheApplicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity receives the class name of the fragment to show under the
                // "name.fragment.extra" key.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("name.fragment.extra", AboutFragment.class.getName());
                startActivity(intent);
            }
        });
        LinearLayout userManualLayout = view.findViewById(R.id.layoutUserManual);
        userManualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A permission check may be needed before the download can start.
                tryDownloadFile();
            }
        });
        mobileForSyncCheckBox = view.findViewById(R.id.mobileForSyncCheckBox);
        // Each checkbox gets its stored state before its listener is attached, so this initial
        // setChecked sends nothing to the server.
        boolean canUse = Settings.canUseGsmInternetForSync();
        mobileForSyncCheckBox.setChecked(canUse);
        mobileForSyncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written to three stores, and then the whole LocalSettings payload is
                // pushed to the server for this device.
                Settings.setUseGsmInternetForSync(isChecked);
                AppState.setCanUseGsmForSync(isChecked);
                LocalSettings.setUseMobileInternetForSync(isChecked);
                updatePreferencesOnServer();
            }
        });
        mobileForBackupCheckBox = view.findViewById(R.id.mobileForBackupCheckBox);
        canUse = Settings.canUseGsmInternetForBackup();
        mobileForBackupCheckBox.setChecked(canUse);
        mobileForBackupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setUseGsmInternetForBackup(isChecked);
                AppState.setCanUseGsmForBackup(isChecked);
                LocalSettings.setUseMobileInternetForBackup(isChecked);
                updatePreferencesOnServer();
                // Backup is restarted only when mobile data is being turned on and the backup
                // status says it stopped because internet use was forbidden.
                if (isChecked && BackupStatusController.getStatus() == BackupStatusController.STATUS_USE_INTERNET_FORBIDDEN) {
                    BackupController.restartBackup(getActivity().getApplicationContext());
                }
            }
        });
        avatarImageView = view.findViewById(R.id.circleView);
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
        // Logout asks for confirmation first; the actual logout happens in the dialog's positive
        // button.
        View btnLogout = view.findViewById(R.id.logoutButton);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmLogoutDialog();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached values go in first so the fields fill at once; the two server requests that
        // follow may overwrite them when they answer.
        setHasOptionsMenu(true);
        Log.d(TAG, "onViewCreated()");
        loadProfileFromCache();
        loadProfileFromServer();
        loadUserPreferencesFromServer();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast in initInterface requires the host activity to be UserProfileActivity.
        initInterface();
    }

    private void checkPinCodeProcess() {
        // An empty stored PIN means none is set yet, so the setup screen opens; otherwise the host
        // activity runs the PIN check, which again requires a UserProfileActivity host.
        if("".equals(UserData.getUserPin())){
            Intent intent = new Intent(getActivity(), OptionPinCodeActivity.class);

            startActivity(intent);
        } else {
            ((UserProfileActivity)getActivity()).startCheckPinActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission result arrives before the fragment resumes, so the download waits until
        // this point; the flag is cleared first so it runs once per grant.
        if (needStartDownload) {
            needStartDownload = false;
            downloadFile();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog if it is still visible when the fragment is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Completion broadcasts are heard only between onStart and onStop; a download that
        // finishes while the fragment is stopped opens nothing. This registration must stay paired
        // with the unregister in onStop.
        getActivity().registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared temp cache when the fragment leaves its activity.
        Util.clearTempCache();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // checking if user changed first or lastname
        Log.d(TAG, "onFocusChange(View v, boolean hasFocus) hasFocus = " + hasFocus);
        // Only losing focus counts, and only on the two name fields; gaining focus and other views
        // are ignored.
        if (!hasFocus) {
            int id = v.getId();
            if (id == R.id.firstNameEditText || id == R.id.lastNameEditText) {
                Log.d(TAG, "   ^no focus on " +
                           ((id == R.id.firstNameEditText) ? "firstNameEditText" : "lastNameEditText"));
                checkIfNeedStoreForm();
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // checking if user changed first or lastname
        Log.d(TAG, "onKey(View v, int keyCode, KeyEvent event)");
        // Only the key-down of Enter is consumed: the keyboard is hidden and the names are
        // checked. The key-up and all other keys return false, so the field handles them normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                Log.d(TAG, "   ^KEYCODE_ENTER");
                hideKeyboard();
                checkIfNeedStoreForm();
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    private void checkIfNeedStoreForm() {
        Log.d(TAG, "checkIfNeedStoreForm()");
        // here checking if user changed first or lastname
        // store names in server if it needs and cache all info
        if (flagLogout) {
            return;
        }
        // checking firstName
        String firstName = firstNameEditText.getText().toString().trim();
        // Trimmed text is compared with the cached value. With "Ann" cached, " Ann " sends
        // nothing, while "Anna" calls storeFirstName("Anna"). The two names are checked
        // independently, so two requests can be in flight at once.
        String storedFirstname = mSharedPreferences.getString(UserProfile.KEY_FIRST_NAME, "");
        if (!storedFirstname.equals(firstName)) {
            storeFirstName(firstName);
        }
        // checking lastName
        String lastName = lastNameEditText.getText().toString().trim();
        String storedLastname = mSharedPreferences.getString(UserProfile.KEY_LAST_NAME, "");
        if (!storedLastname.equals(lastName)) {
            storeLastName(lastName);
        }
    }

    private void loadProfileFromCache() {
        // Fills the fields from local storage only; no request is made.
        Log.d(TAG, "loadProfileFromCache()");
        printFirstName();
        printLastName();
        printEmail();
        drawAvatar();
    }

    private void drawAvatar() {
        Log.d(TAG, "drawAvatar()");
        // Guards the calls that arrive from async callbacks after the fragment may already be
        // detached.
        if (isAdded()) {
            setupAvatarBitmap();
        }
    }

    private void setupAvatarBitmap() {
        Log.d(TAG, "setupAvatarBitmap()");
        // An empty cached URL means there is no avatar, so the placeholder is shown. Otherwise the
        // file on disk is used, and the placeholder is shown again when that file is missing or
        // cannot be decoded.
        String avatarUrl = mSharedPreferences.getString(UserProfile.KEY_AVATAR_URL, "");
        if (avatarUrl.equals("")) {
            avatarImageView.setImageResource(R.drawable.image_dummy_profile_photo_gray);
        } else {
            Bitmap bmp = getImageFromCache(getActivity());
            if (bmp != null) {
                avatarImageView.setImageBitmap(bmp);
            } else {
                avatarImageView.setImageResource(R.drawable.image_dummy_profile_photo_gray);
            }
        }
    }

    public static String getAvatarFileName(Context ctx) {
        // Same path as getImageFromCache and the AVATAR_* constants.
        return ctx.getFilesDir().getAbsolutePath() + "/avatar/" + "avatar.png";
    }

    public static Bitmap getImageFromCache(Context ctx) {
        // With no context, null comes back and the caller falls back to the placeholder.
        if (ctx == null) {
            return null;
        }
        Bitmap bmp = null;
        String savePath = ctx.getFilesDir().getAbsolutePath() + "/avatar/";
        File fileStorage = new File(savePath);
        // Creating the avatar directory here is a side effect of every read.
        if (!fileStorage.exists()) {
            fileStorage.mkdirs();
        }
        String fileName = savePath + "avatar.png";
        File file = new File(fileName);
        if (file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                // BitmapFactory returns null for data it cannot decode, so a damaged file gives a
                // null result instead of an exception.
                bmp = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                FilesUtils.closeQuietly(in);
            }
        }
        return bmp;
    }

    private void printFirstName() {
        Log.d(TAG, "printFirstName()");
        // Skips the update when the fragment is detached or the view is not yet built.
        if ((!isAdded()) || (firstNameEditText == null)) {
            return;
        }
        String firstName = mSharedPreferences.getString(UserProfile.KEY_FIRST_NAME, "");
        // For the name fields, setText also fires the text watcher, which sets the hint again from
        // the new text.
        if (!firstName.equals("")) {
            firstNameTextInputLayout.setHint(null);
        }
        firstNameEditText.setText(firstName);
    }

    private void printLastName() {
        Log.d(TAG, "printLastName()");
        if ((!isAdded()) || (lastNameEditText == null)) {
            return;
        }
        String lastName = mSharedPreferences.getString(UserProfile.KEY_LAST_NAME, "");
        if (!lastName.equals("")) {
            lastNameTextInputLayout.setHint(null);
        }
        lastNameEditText.setText(lastName);
    }

    private void printEmail() {
        Log.d(TAG, "printEmail()");
        if ((!isAdded()) || (emailEditText == null)) {
            return;
        }
        String email = mSharedPreferences.getString(UserProfile.KEY_USER_EMAIL, "");
        // Email has no watcher, so the hint is cleared only here and only when an address is
        // cached.
        if (!email.equals("")) {
            emailTextInputLayout.setHint(null);
        }
        emailEditText.setText(email);
    }

    private void storeFirstName(final String firstName) {
        Log.d(TAG, "storeFirstName()");
        // store it in server and in cache
        openProgress();
        UpdateUserProfileParams params = UpdateUserProfileParams.createWithFirstName(firstName);
        RequestService.getInstance().updateUserProfile(Settings.getContext(), params, new RequestService.BaseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                closeProgress();
                onFirstNameStored(firstName);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
            }
        });
    }

    private void onFirstNameStored(String firstName) {
        Log.d(TAG, "onFirstNameStored()");
        // store it in cache
        putFirstNameToCache(firstName);
    }

    private void putFirstNameToCache(String firstName) {
        Log.d(TAG, "putFirstNameToCache()");
        // apply writes asynchronously; later reads of this instance already see the new value.
        mSharedPreferences.edit().putString(UserProfile.KEY_FIRST_NAME, firstName).apply();
    }

    private void storeLastName(final String lastName) {
        Log.d(TAG, "storeLastName()");
        // store it in server and in cache
        openProgress();
        UpdateUserProfileParams params = UpdateUserProfileParams.createWithLastName(lastName);
        RequestService.getInstance().updateUserProfile(Settings.getContext(), params, new RequestService.BaseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                closeProgress();
                onLastNameStored(lastName);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
            }
        });
    }

    private void onLastNameStored(String lastName) {
        Log.d(TAG, "onLastNameStored()");
        // store it in cache
        putLastNameToCache(lastName);
    }

    private void putLastNameToCache(String lastName) {
        Log.d(TAG, "putLastNameToCache()");
        mSharedPreferences.edit().putString(UserProfile.KEY_LAST_NAME, lastName).apply();
    }

    private void deleteAvatarFromServer() {
        Log.d(TAG, "deleteAvatarFromServer()");
        // Nothing local changes unless the server confirms the deletion.
        openProgress();
        RequestService.getInstance().performDeleteAvatar(Settings.getContext(), new RequestService.BaseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                closeProgress();
                onDeleteAvatarFromServer();
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
            }
        });
    }

    private void onDeleteAvatarFromServer() {
        Log.d(TAG, "onDeleteAvatarFromServer()");
        deleteAvatarFromCache();
        // An empty URL is the no-avatar marker that setupAvatarBitmap checks, so the placeholder
        // is drawn next.
        putAvatarUrlToCache("");
        drawAvatar();
    }

    private void deleteAvatarFromCache() {
        Log.d(TAG, "deleteAvatarFromCache()");
        // get files directory, and delete avatar in it
        String savePath = Settings.getContext().getFilesDir().getAbsolutePath() + AVATAR_DIR_NAME;
        String fileName = savePath + AVATAR_FILE_NAME;
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
            // The redraw flag is raised only when a file was actually removed.
            UserData.setNeedRedrawAvatar(true);
        }
    }

    private void putAvatarUrlToCache(String urlStr) {
        Log.d(TAG, "putAvatarUrlToCache(String urlStr)");
        mSharedPreferences.edit().putString(UserProfile.KEY_AVATAR_URL, urlStr).apply();
    }

    private void loadProfileFromServer() {
        Log.d(TAG, "loadProfileFromServer()");
        // Also called after a successful avatar upload, so the fresh avatar URL comes back through
        // onLoadProfileFromServer.
        openProgress();
        RequestService.getInstance().getUserProfile(Settings.getContext(), new RequestService.BaseListener<UserProfile>() {
            @Override
            public void onRequestSuccess(UserProfile userProfile) {
                closeProgress();
                onLoadProfileFromServer(userProfile);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                closeProgress();
            }
        });
    }

    private void loadUserPreferencesFromServer() {
        Log.d(TAG, "loadUserPreferencesFromServer()");
        openProgress();
        RequestService.getInstance().getUserPreferences(Settings.getContext(),
                UserData.getDeviceId(), new RequestService.BaseListener<UserPreferences>() {
                    @Override
                    public void onRequestSuccess(UserPreferences userPreferences) {
                        closeProgress();
                        onLoadUserPreferences(userPreferences);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        closeProgress();
                    }
                });
    }

    private void enableUserInput(boolean enabled) {
        Log.d(TAG, "enableUserInput(boolean isAllow)");
        // Email is toggled along with the two name fields.
        firstNameEditText.setEnabled(enabled);
        lastNameEditText.setEnabled(enabled);
        emailEditText.setEnabled(enabled);
    }

    private void onLoadUserPreferences(UserPreferences userPreferences) {
        Log.d(TAG, "onLoadUserPreferences(UserPreferences userPreferences)");
        // With no preferences object, the current enabled state and stored values stay as they
        // are.
        if (userPreferences == null) {
            return;
        }
        // The server's flag replaces the one read in onCreateView and is stored for the next time
        // the screen opens.
        boolean canInput = userPreferences.isAllowToChangeName();
        enableUserInput(canInput);
        UserData.setAllowToChangeUsername(canInput);
        UserData.storeDiskQuota(userPreferences.getDisplaySizeQuota());
        UserData.storeFileSizeLimit(userPreferences.getFileSizeLimit());
    }

    private void onLoadProfileFromServer(UserProfile userProfile) {
        Log.d(TAG, "onLoadProfileFromServer(UserProfile userProfile)");
        // store extracting info in cache
        // firstnameEditText
        UserData.storeDiskUsed(userProfile.getDisplaySize());
        String serverfirstname = userProfile.getFirstName();
        // Compared with the field's current, untrimmed text rather than the cache, so a server
        // value that differs replaces both the cache and any unsaved text in the field.
        String localfirstname = firstNameEditText.getText().toString();
        if (!localfirstname.equals(serverfirstname)) {
            putFirstNameToCache(serverfirstname);
            printFirstName();
        }
        // lastnameEditText
        String serverlastname = userProfile.getLastName();
        String locallastname = lastNameEditText.getText().toString();
        if (!locallastname.equals(serverlastname)) {
            putLastNameToCache(serverlastname);
            printLastName();
        }
        // avatar
        String cachedAvatar = mSharedPreferences.getString(UserProfile.KEY_AVATAR_URL, "");
        String currentAvatar = userProfile.getAvatarUrl();
        // A changed URL starts a download. A null server URL never equals the cached string, so it
        // reaches the loader, which deletes the file and returns null.
        if (!cachedAvatar.equals(userProfile.getAvatarUrl())) {
            loadAvatarFromServer(userProfile.getAvatarUrl());
        }
    }

    private void loadAvatarFromServer(String url) {
        Log.d(TAG, "loadAvatarFromServer(String urlStr)");
        // load avatar and update it in cache, then redraw
        // in asyncTask
        new ParticularAvatarLoader(Settings.getContext()).execute(url);
    }

    /**
     * Extends AvatarLoader so that a null URL deletes the stored avatar instead of loading one;
     * the string returned by doInBackground becomes the cached avatar URL.
     */
    private class ParticularAvatarLoader extends AvatarLoader {

        public ParticularAvatarLoader(Context ctx) {
            super(ctx);
        }

        @Override
        protected String doInBackground(String... params) {
            String savePath = ctx.getFilesDir().getAbsolutePath() + AVATAR_DIR_NAME;
            String fileName = savePath + AVATAR_FILE_NAME;
            // A null URL means the profile has no avatar, so the old file is removed and null is
            // returned.
            if (params[0] == null) {
                // for the Url equal null we must delete old avatar file
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
                return null;
            }
            // Any non-null URL is handled by AvatarLoader.
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(String url) {
            closeProgress();
            // The returned URL is cached before drawAvatar reads it. A null value removes the key,
            // as SharedPreferences treats a null putString as a removal, so the placeholder is
            // shown.
            UserData.setNeedRedrawAvatar(true);
            putAvatarUrlToCache(url);
            drawAvatar();
        }
    }

    /**
     * Takes the image URL in params[0] and the target file path in params[1]. It returns the URL
     * after a successful save and null otherwise, and the result is cached as the avatar URL.
     */
    private class ImageLoader extends AsyncTask<String, String, String> {
        private Bitmap bmp = null;
        public ImageLoader() {

        }
        @Override
        protected String doInBackground(String... params) {
            String urlStr = params[0];
            String fileName = params[1];
            // A null URL only deletes the target file.
            if(urlStr == null) {
                File file = new File(fileName);
                if(file.exists()) {
                    file.delete();
                }
                return null;
            }
            try {
                InputStream in = new URL(urlStr).openConnection().getInputStream();
                try {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The old file is replaced only after a bitmap decoded, so a failed download leaves
            // the previous avatar on disk.
            if (bmp != null) {
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(fileName);
                    // PNG is lossless, so the quality argument of 0 is ignored.
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return urlStr;
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            openProgress();
        }
        @Override
        protected void onPostExecute(String url) {
            closeProgress();
            UserData.setNeedRedrawAvatar(true);
            putAvatarUrlToCache(url);
            drawAvatar();
        }
    }

    private void updatePreferencesOnServer() {
        // The null listener means no callback runs, whether the request succeeds or fails.
        RequestService.getInstance().storePreferencesString(Settings.getContext(),
                UserData.getDeviceId(), LocalSettings.getDataAsString(), null);
    }

    // =============================================================================================
    // ToolBar & MenuBar business
    private void initInterface() {
        ((UserProfileActivity) getActivity()).getSupportActionBar().setTitle(fragmentTitle);
    }

    private void initToolBarMenu(Menu menu) {
        // Each of the four shared toolbar actions is hidden when the inflated menu contains it.
        MenuItem item = menu.findItem(R.id.action_multyselect);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_settings);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_find);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the host activity with a fade. Every other item only shows the
        // in-development message, and true is returned in all cases.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            default:
                inDevelopingMessage();
                break;
        }
        return true;
    }

    private void showPopupMenu(View view) {

        // The popup is anchored to the tapped avatar view.
        PopupMenu popup = new PopupMenu(getActivity(), view, Gravity.LEFT);


        popup.inflate(R.menu.menu_add_profile_photo);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_take_photo:
                        tryTakePhoto();
                        break;
                    case R.id.action_add_from_galery:
                        tryGetFileFromGallery();
                        break;
                    case R.id.action_delete_photo:
                        // Deleting goes through the server first; the local file and URL are
                        // cleared only on success.
                        deleteAvatarFromServer();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        popup.show();
    }

    private void tryGetFileFromGallery() {
        // The gallery picker needs read access to external storage.
        boolean permissionGranted =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            getFileFromGallery();
        } else {
            // The fragment's own requestPermissions is used, so the answer reaches this fragment's
            // onRequestPermissionsResult with code 203.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_GET_PHOTO_FROM_GALLERY);
        }
    }

    private void getFileFromGallery() {
        // Picks from the media store's external images through a chooser; when no app can handle
        // it, a snackbar is shown.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooseFile = Intent.createChooser(intent, getString(R.string.title_file_chooser));
        try {
            startActivityForResult(chooseFile, REQUEST_CODE_UPLOAD_FILE);
        } catch (ActivityNotFoundException e) {
            Snackbar.make(upFrame, getString(R.string.error_file_chooser),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case PERMISSIONS_REQUEST_TAKE_PHOTO:
                // permission request result for taking photo or uploading photo..
                if (grantResults.length == 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        tryTakePhoto();
                    }
                } else if ((grantResults.length == 2)
                           && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                           && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    tryTakePhoto();
                }
                break;
            case PERMISSIONS_REQUEST_MANUAL_DOWNLOAD:
                if ((grantResults.length == 1)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Only sets the flag; onResume then starts the download.
                    needStartDownload = true;
                }
                break;
            case PERMISSIONS_REQUEST_GET_PHOTO_FROM_GALLERY:
                if ((grantResults.length == 1)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // A denial leaves the avatar unchanged with no message.
                    getFileFromGallery();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_UPLOAD_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception while resolving or compressing the picked file leaves the avatar
                    // unchanged and tells the user.
                    try {
                        startFileUpload(data);
                    } catch (Exception e) {
                        Snackbar.make(upFrame, getString(R.string.error_msg_failed_to_upload_the_avatar),
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // Relies on photoFullName being set before the camera was launched.
                if ((resultCode == Activity.RESULT_OK) && (photoFullName != null)) {
                    processStoreNewPhoto(photoFullName);
                }
                break;
        }
    }

    private void startFileUpload(Intent data) throws IOException {
        // The content URI is resolved to a file path before compression; the resulting IOException
        // reaches the catch in onActivityResult.
        Uri fileUri = data.getData();
        String filePath = FilesUtils.getPath(context, fileUri);
        prepareAvatarForUpload(filePath);
    }

    @Override
    protected void startFileUpload(String filePath) {
        // Path-based entry into the same compress-then-upload flow.
        prepareAvatarForUpload(filePath);
    }

    private void prepareAvatarForUpload(String filePath) {
        new CompressImageTask() {
            @Override
            protected void onPreExecute() {
                // The processing dialog covers the compression.
                showProgress(getString(R.string.msg_wait_processing_photo));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                hideProgress();
                // Only a successful compression leads to an upload, using the file
                // CompressImageTask wrote to its cache; on failure the dialog just closes.
                if (success) {
                    String compressedPath = getFileNameInCache();
                    uploadAvatar(compressedPath);
                }
            }
        }.execute(filePath);
    }

    protected void uploadAvatar(String filePath) {
        // Without internet access only a snackbar is shown and no request is made.
        if (!AppState.isAccessToInternet()) {
            Snackbar.make(upFrame, getString(R.string.error_no_internet),
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        UpdateUserProfileParams params = new UpdateUserProfileParams();
        File imageFile = new File(filePath);
        params.setAvatarFile(imageFile);

        openProgress();
        showProgress(getString(R.string.msg_wait_uploading_avatar));
        RequestService.getInstance().updateUserProfile(Settings.getContext(),
                params, new RequestService.BaseListener<String>() {
            @Override
            public void onRequestSuccess(String obj) {
                // Callbacks can arrive after the fragment is detached, so UI work runs only while
                // it is added. On success the profile is reloaded, and the changed avatar URL then
                // triggers the download.
                if (isAdded()) {
                   closeProgressBars();
                   hideProgress();
                    loadProfileFromServer();
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (isAdded()) {
                    closeProgressBars();
                    hideProgress();
                    Snackbar.make(upFrame, getString(R.string.error_msg_failed_to_upload_the_avatar),
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showConfirmLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_do_you_really_want_to_leave);
        builder.setTitle(R.string.header_logout);
        builder.setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // actually logging out
                flagLogout = true;
                showProgress();
                // Logout proceeds by posting this message on the default EventBus; this fragment
                // does nothing further itself.
                EventBus.getDefault().post(new SystemUnauthorizedStatusMessage());
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void hideProgress() {
        // Tolerates a null or already hidden dialog.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void showProgress() {
        // A dialog that is already visible is reused, so repeated calls do not stack dialogs.
        if (dialog != null) {
            if (dialog.isShowing()) {
                return;
            }
        }
        dialog = new ProgressDialog(context);
        dialog.setMessage(getResources().getString(R.string.msg_in_process));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key-down cancels every pending request and closes the dialog, back key-up
                // is consumed, and other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        RequestService.getInstance().cancelAllRequest();
                        dialog.dismiss();
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });

        // Touching outside cannot close it; only the back key or hideProgress can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The query asks only for this fragment's download, so it reads that row whatever
            // download's completion caused the broadcast.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadUID);
            // no download has been started yet
            if(dm == null) {
                return;
            }
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Only a successful status opens the file; failed or unfinished downloads are
                // ignored.
                if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    String fullPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    openManual(fullPath);
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    };

    private void tryDownloadFile() {
        // Saving into the public Downloads folder needs write permission; without it the request
        // is made and the answer arrives under code 202.
        boolean permissionGranted =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            downloadFile();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_MANUAL_DOWNLOAD);
        }
    }

    private void downloadFile() {
        dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Context ctx = getActivity();
        String url = ServerConfig.getManualLink(ctx);
        // With no manual link configured, nothing happens.
        if (url.equals("")) {
            return;
        }
        // check file exists in Download folder
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), MANUAL_FILE_NAME);
        // A manual already in Downloads is opened directly and never downloaded again; a new
        // download saves under the same name, so later taps take this path.
        if (file.exists()) {
            openManual(file.getAbsolutePath());
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Requests carry the user's token and the API Accept header.
            request.addRequestHeader("X-Nexetic-Auth", UserData.getUserToken());
            request.addRequestHeader("Accept", "application/valo.api.v2");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, MANUAL_FILE_NAME);
            request.allowScanningByMediaScanner();
            request.setTitle(MANUAL_FILE_NAME);
            // The id is kept for the completion receiver and passed to the progress dialog.
            downloadUID = dm.enqueue(request);
            showProgressDialog(MANUAL_FILE_NAME);
        }
    }

    private void showProgressDialog(String name) {
        // Both buttons just dismiss the dialog; neither one cancels the download.
        DownloadProgressDialogFragment
                .newInstance(new BaseDialogFragment.NoticeDialogListener() {
                                 @Override
                                 public void onDialogPositiveClick(DialogFragment dialog) {
                                     dialog.dismiss();
                                 }

                                 @Override
                                 public void onDialogNegativeClick(DialogFragment dialog) {
                                     dialog.dismiss();
                                 }
                             }, name, downloadUID)
                .show(getActivity().getSupportFragmentManager(), null);
    }

    private void openManual(String fileName) {
        // The MIME type is derived from the file name; with none found, a snackbar is shown
        // instead of opening the file.
        String mime = MimeType.getMimeType(fileName);
        if (mime != null) {
            FileDownloader.openFileInExternalApp (getActivity(), fileName);
        } else {
            Snackbar.make(upFrame, getString(R.string.error_msg_failed_detect_mime_type),
                    Snackbar.LENGTH_SHORT).show();
        }
    }
}
