/*
 * Shows the users a file or folder is shared with and lets the user switch read and write access
 * for each user, or for all users at once. On start it loads the node's shares, then the profiles
 * of the shared users, and builds two parallel lists: an editable one bound to the adapter and a
 * snapshot of the server state. Pressing home compares the two lists index by index, sends one
 * delete or update request per changed user and closes the activity. A shared listener counts the
 * responses and, once the last one arrives, posts a result message and a reload of the parent
 * folder's node list through the default EventBus.
 */
package com.selrenix.valocloud.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.adapters.UserPermissionListAdapter;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.eventbus.message.actions.nodes.MsgNeedLoadServerNodeList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.Share;
import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.model.metadata.UserWithPermission;
import com.selrenix.valocloud.model.metadata.UserWithPermissionList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FilePermissionListFragment extends BaseFragment {
    private ShareList sharesList;
    private UserProfileList usersList;
    /**
     * Editable list shown by the adapter; the per-user rows and the two "all" checkboxes change
     * its items directly.
     */
    private UserWithPermissionList userList;
    /**
     * Snapshot of the permissions as loaded, filled in the same order as userList, so index i in
     * both lists always refers to the same user; storeChangesAndExit depends on that.
     */
    private UserWithPermissionList storedUserList;
    private UserPermissionListAdapter adapter;
    private RecyclerView recyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;

    private CheckBox readAllCheckBox, writeAllCheckBox;
    private TextView fileName;
    private TextView fileDescription;
    private ImageView fileIcon;
    private TextView commentTextView;

    private Node currentNode;

    /**
     * Counts of loaded users with read and with write access, recomputed on each load and used
     * only to preset the "all" checkboxes.
     */
    private int readCheckCnt = 0;
    private int writeCheckCnt = 0;
    /**
     * User ids taken from the shares; cleared before each load so repeated loads don't accumulate
     * duplicates.
     */
    private List<String> ids = new ArrayList<>();

    /**
     * Measured widths of the write and read column headers; they stay 0 until the first layout
     * pass and are handed to the adapter in redrawList.
     */
    private int wWidth;
    private int rWidth;



    @Override
    protected boolean isSectionEmpty() {
        return false;
    }

    @Override
    protected void setErrorState(String message, int icon) {

    }


    @Override
    protected int getEmptyDummyLayoutId() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_permissions;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userList = new UserWithPermissionList();
        storedUserList = new UserWithPermissionList();
        // The fragment must be created with arguments holding a serialized Node under "node";
        // without them the cast or getArguments fails here.
        currentNode = (Node) getArguments().getSerializable("node");
        // Reset so that onStart fetches the permission list for this instance.
        flagPermissionListWasLoaded = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.title_permissions));

        fileName = view.findViewById(R.id.fileName);
        fileName.setText(currentNode.getShortName());
        fileDescription = view.findViewById(R.id.fileDescription);
        fileDescription.setText(getInfoString(currentNode));
        fileIcon = view.findViewById(R.id.fileIcon);
        // Files get an icon chosen from their name's mime type, and folders get the fixed folder
        // image.
        if( currentNode.isFile() )
            fileIcon.setImageResource(MimeType.getIconForFile(currentNode.getName(), true, false));
        else
            fileIcon.setImageResource(R.drawable.image_file_type_folder);

        commentTextView = view.findViewById(R.id.commentTextView);
        readAllCheckBox = view.findViewById(R.id.checkBoxReadAll);
        writeAllCheckBox = view.findViewById(R.id.checkBoxWriteAll);

        final LinearLayout writeLayout = view.findViewById(R.id.writeLayout);
        final LinearLayout readLayout = view.findViewById(R.id.readLayout);

        // Widths are only known after layout, so a one-shot listener reads them; it removes itself
        // first so later layouts don't overwrite the value.
        ViewTreeObserver vto = writeLayout.getViewTreeObserver();
        if( vto.isAlive() ){
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    writeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    wWidth = writeLayout.getWidth();
                }
            });
        }
        ViewTreeObserver vto2 = readLayout.getViewTreeObserver();
        if( vto2.isAlive() ){
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    readLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    rWidth = readLayout.getWidth();
                }
            });
        }


    }

    /**
     * Read is required for write, so clearing read-all also clears write-all; that setChecked
     * fires the write listener, which clears write on every user too. Example: unchecking with 3
     * users leaves all 3 with read=false and write=false.
     */
    private void readAllCheckBoxClick(boolean checked) {
        if( !checked )
            writeAllCheckBox.setChecked(checked);
        synchronized (userList){
            for( int i = 0; i < userList.size(); i++ ){
                userList.get(i).setReadPermission(checked);
                if( !checked )
                    userList.get(i).setWritePermission(checked);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirror of readAllCheckBoxClick: granting write to all forces read-all on, whose listener
     * then sets read=true for every user as well.
     */
    private void writeAllCheckBoxClick(boolean checked) {
        if( checked )
            readAllCheckBox.setChecked(checked);
        synchronized (userList){
            for( int i = 0; i < userList.size(); i++ ){
                userList.get(i).setWritePermission(checked);
                if( checked )
                    userList.get(i).setReadPermission(checked);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Files show size and update time, for example "<size>, <time>"; folders show only the update
     * time.
     */
    private String getInfoString(Node node) {
        StringBuilder sb = new StringBuilder();
        if( node.isFile() ){
            sb.append(Util.convertFileSize(node.getSize())).append(", ").append(Util.getTimeZone(node.getUpdatedAt()));
        }else{
            sb.append(Util.getTimeZone(node.getUpdatedAt()));
        }
        return sb.toString();
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The list and its layout manager are set up here, before onViewCreated runs, so the
        // RecyclerView is ready when data arrives.
        recyclerView = view.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        initToolBarMenu(menu);
    }

    /**
     * Each item is looked up and null-checked because the inflated menu may lack any of them; the
     * ones found are hidden.
     */
    private void initToolBarMenu(Menu menu) {
        MenuItem multiselect = menu.findItem(R.id.action_multyselect);
        if (multiselect != null) multiselect.setVisible(false);

        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) settings.setVisible(false);

        MenuItem search = menu.findItem(R.id.action_find);
        if (search != null) search.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) searchItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                storeChangesAndExit();
                break;
            default: inDevelopingMessage();
            break;
        }

        return true;
    }

    private int requestCount = 0;
    private boolean hasErrors = false;
    /**
     * For each index the current flags are compared with the snapshot. Example: stored read+write,
     * now neither gives needDelete; now read only gives needStore; unchanged resets both flags. If
     * nothing changed, including before any load when both lists are empty, the activity just
     * finishes.
     */
    public void storeChangesAndExit() {
        boolean needStore = false;
        UserWithPermission storedItem, usersItem;
        for (int i = 0; i < userList.size(); i++) {
            usersItem = userList.get(i);
            storedItem = storedUserList.get(i);
            if( usersItem.isReadPermission() == storedItem.isReadPermission() &&
                    usersItem.isWritePermission() == storedItem.isWritePermission()){
                usersItem.setNeedStore(false);
                usersItem.setNeedDelete(false);
            }else {
                if( !usersItem.isReadPermission() && !usersItem.isWritePermission()){
                    usersItem.setNeedDelete(true);
                }else{
                    usersItem.setNeedStore(true);
                }
                needStore = true;
            }
        }

        if( needStore ){
            changeSharesProcess(userList);
        }else{
            if( isAdded() ) getActivity().finish();
        }
    }


    /**
     * requestCount goes up once per request sent; the activity is finished right after sending, so
     * the outcome is reported only through the EventBus messages posted by
     * handleChangeSharesProcess.
     */
    private void changeSharesProcess(UserWithPermissionList list) {
        hasErrors = false;
        for (UserWithPermission item: list){
            if( item.isNeedDelete() ){
                requestCount++;
                RequestService.getInstance().performDestroyShare(Settings.getContext(), item.getShareId(), changeShareStatusListener);
            }else{
                if( item.isNeedStore() ) {
                    requestCount++;
                    boolean isReadOnly;
                    // Read-only means read without write. Example: write=true gives false;
                    // read=true, write=false gives true. Items with neither flag went to the
                    // delete branch above.
                    isReadOnly = item.isWritePermission() ? false : item.isReadPermission();
                    RequestService.getInstance().performUpdateShare(Settings.getContext(), item.getShareId(), isReadOnly, changeShareStatusListener);
                }
            }
        }
        if( isAdded() )  getActivity().finish();
    }

    /**
     * One listener serves every request of a save; each response, success or failure, counts down
     * once, and any failure marks the whole batch as failed.
     */
    private RequestService.BaseListener changeShareStatusListener = new RequestService.BaseListener() {
        @Override
        public void onRequestSuccess(Object result) {
            requestCount--;
            handleChangeSharesProcess();
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hasErrors = true;
            requestCount--;
            handleChangeSharesProcess();
        }
    };

    /**
     * Acts only when the last outstanding response arrives: it posts a single success or failure
     * text, then asks for the parent folder's node list to be reloaded so it reflects the new
     * shares.
     */
    private void handleChangeSharesProcess() {
        if( requestCount==0 ){
            if( hasErrors ){
                EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_update_permissions));
            }else{
                EventBus.getDefault().post(new MsgShowText(R.string.msg_permissions_have_been_updated));
            }
            EventBus.getDefault().post(new MsgNeedLoadServerNodeList(currentNode.getParentId()));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Once the data has arrived, later onStart calls skip loading; while the flag is still
        // false, for example after a failed user-list request, the next onStart tries again.
        if( ! flagPermissionListWasLoaded ){
            loadPermissionList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private boolean flagPermissionListWasLoaded = false;
    private void loadPermissionList() {
        RequestService.getInstance().performGetSharesList(getActivity(), currentNode.getId(), new RequestService.BaseListener<ShareList>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(ShareList shareList) {
                // Responses that arrive after the fragment is detached are dropped, since the
                // views and activity are no longer usable.
                if( ! isAdded() ) return;
                flagPermissionListWasLoaded = true;
                sharesList = shareList;
                callBack_loadPermissionList(shareList);
            }
        });

    }

    /**
     * Shares without a user id are skipped; the remaining ids are sent as one profile request. A
     * null share list ends the load here.
     */
    private void callBack_loadPermissionList(ShareList shareList) {
        ids.clear();
        if (shareList != null) {
            for (Share item : shareList) {
                if( item.getUserId() != null )
                    ids.add(item.getUserId());
            }
            getUserList(ids);
        }
    }


    private void getUserList(List<String> ids) {
        RequestService.getInstance().performGetUserList(getActivity(), ids, null, new RequestService.BaseListener<UserProfileList>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                flagPermissionListWasLoaded = false;
            }
            @Override
            public void onRequestSuccess(UserProfileList userProfilesList) {
                if( ! isAdded() )
                    return;
                usersList = userProfilesList;
                callBack_getUserList();
            }
        });
    }


    /**
     * Linear scan that returns the first share whose user id matches, or null if none does; called
     * once per loaded profile.
     */
    private Share getUserShare(String id) {
        for (Share share : sharesList) {
            if (share.getUserId() != null && share.getUserId().equals(id)) {
                return share;
            }
        }
        return null;
    }

    /**
     * Only profiles that have a matching share become rows, and a profile object and its snapshot
     * copy are added together to keep the two lists aligned. Example: 3 shared users, one
     * read-only, give readCheckCnt=3 and writeCheckCnt=2, so read-all is checked and write-all is
     * not.
     */
    private void callBack_getUserList() {
        userList.clear();
        storedUserList.clear();
        readCheckCnt = 0;
        writeCheckCnt = 0;
        Share share;
        UserWithPermission userWithPermission;
        for (UserProfile row : usersList) {
            share = getUserShare(row.getId());
            if (share != null) {
                userWithPermission = new UserWithPermission();
                userWithPermission.setFirstName(row.getFirstName());
                userWithPermission.setLastName(row.getLastName());
                userWithPermission.setEmail(row.getEmail());
                userWithPermission.setImageUrl(row.getAvatarUrl());

                if (share.isReadOnly()) {
                    ++readCheckCnt;
                    userWithPermission.setReadPermission(true);
                    userWithPermission.setWritePermission(false);
                } else {
                    ++readCheckCnt;
                    ++writeCheckCnt;
                    userWithPermission.setReadPermission(true);
                    userWithPermission.setWritePermission(true);
                }
                userWithPermission.setUserId(row.getId());
                userWithPermission.setShareId(share.getId());
                userList.add(userWithPermission);

                // make a copy of user
                UserWithPermission copyUser = new UserWithPermission();
                copyUser.setFirstName(row.getFirstName());
                copyUser.setLastName(row.getLastName());
                copyUser.setEmail(row.getEmail());
                copyUser.setImageUrl(row.getAvatarUrl());

                if (share.isReadOnly()) {
                    copyUser.setReadPermission(true);
                    copyUser.setWritePermission(false);
                } else {
                    copyUser.setReadPermission(true);
                    copyUser.setWritePermission(true);
                }
                copyUser.setUserId(row.getId());
                copyUser.setShareId(share.getId());
                storedUserList.add(copyUser);
            }
        }

        // On the first load no checkbox listener is attached yet, so presetting the boxes here
        // doesn't rewrite any user's permissions.
        if (readCheckCnt > 0 && userList.size() == readCheckCnt)
            readAllCheckBox.setChecked(true);
        if (writeCheckCnt > 0 && userList.size() == writeCheckCnt)
            writeAllCheckBox.setChecked(true);
        redrawList();
    }


    /**
     * With more than one user the "all" checkboxes and the user count are shown; with exactly one
     * they are hidden, and INVISIBLE keeps their space in the layout; with none the views keep
     * their earlier state. A new adapter is built on every call.
     */
    private void redrawList() {
        if( userList.size() > 1 ){
            readAllCheckBox.setVisibility(View.VISIBLE);
            writeAllCheckBox.setVisibility(View.VISIBLE);
            commentTextView.setText(getString(R.string.label_file_is_shared_for_users) + " " + userList.size());
        }else if( userList.size() == 1 ){
            readAllCheckBox.setVisibility(View.INVISIBLE);
            writeAllCheckBox.setVisibility(View.INVISIBLE);
            commentTextView.setText(getString(R.string.label_file_is_shared_for_user));
        }

        adapter = new UserPermissionListAdapter(getActivity().getApplicationContext(), userList);
        adapter.setWidths(wWidth, rWidth);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Listeners are attached only after the adapter exists, because the click handlers call
        // adapter.notifyDataSetChanged.
        readAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                readAllCheckBoxClick(isChecked);
            }
        });

        writeAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                writeAllCheckBoxClick(isChecked);
            }
        });
    }




}
