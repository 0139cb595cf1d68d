/*
 * Shows the properties of one file or folder passed in the fragment arguments, and lets the owner
 * share it with other users. onCreate reads the node, the copy flag and an optional owner profile.
 * onCreateView fills the views from the node alone and hides the blocks that don't apply to this
 * viewer (owner or not, file or folder, deleted or not). onStart then requests folder properties
 * and the share list, and their callbacks overwrite the first texts. Sharing goes from the
 * share-count click through the user picker, started for result with request code 201, into
 * onActivityResult, which shares the node directly or first copies it into the user's own files
 * folder and shares the copy.
 */
package com.selrenix.valocloud.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.activity.MainActivity;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.eventbus.message.MsgShowText;
import com.selrenix.valocloud.fragments.warnings.WarningActionOnCopyFromBackup;
import com.selrenix.valocloud.model.DirProperties;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.Share;
import com.selrenix.valocloud.model.ShareList;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.UserData;
import com.selrenix.valocloud.utils.Util;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FileInfoFragment extends BaseFragment {


  /**
   * Argument key. When true, the node is copied into the user's files folder before sharing, and
   * the share click shows a warning dialog first.
   */
  public static final String EXTRA_NEED_COPY_TO_MYFILES = "extraNeedCopyToMyFiles";
  /**
   * Argument key for the node owner's profile. When it is present, loadUserData draws it instead
   * of requesting the owner from the server.
   */
  public static final String EXTRA_USER_PROFILE = "extraUserProfile";

  /**
   * Read from the "node" argument. The view setup dereferences it without null checks, so the
   * fragment needs that argument.
   */
  private Node currentNode;
  private ImageView fileIconImage;
  private TextView fileNameTextView;
  private TextView fileSizeTextView;
  private TextView filesTotalTextView;
  private TextView foldersTotalTextView;
  private TextView fileCreateTextView;
  private TextView fileShareTextView;
  private TextView fileUpdateTextView;
  private TextView userSharedCountTextView;

  private TextView shareCommentTextView;

  private TextView fileVersionTextView;
  private TextView nodeOwnerNameTextView;

  private UserProfile userProfile;

  public CircleImageView nodeOwnerImage;

  private View shareBlockView;
  /**
   * Set in onCreateView by comparing the signed-in user's id with the node's user id. It decides
   * which blocks are shown and how the share list response is read.
   */
  private boolean userIsNodeOwner = true;
  private boolean needCopyBeforeShare = false;

  /**
   * The picker result is kept in fields so it is still available after the asynchronous copy step,
   * before createShares runs.
   */
  private ArrayList<String> userIdsList = null;
  /**
   * Stays true when the picker result omits the "readOnly" extra.
   */
  private boolean readOnly = true;
  /**
   * Cleared on each use, so the picker always receives exactly one node id.
   */
  private ArrayList<String> nodesIds = new ArrayList<>();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    setTitle(getString(R.string.title_properties));
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      // If the arguments lack "node", currentNode stays null.
      currentNode = (Node) args.getSerializable("node");
      needCopyBeforeShare = args.getBoolean(EXTRA_NEED_COPY_TO_MYFILES, false);
      userProfile = (UserProfile) args.getSerializable(EXTRA_USER_PROFILE);
    }
  }

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final View root = super.onCreateView(inflater, container, savedInstanceState);

    String me = UserData.getUserId();
    // Ids are compared as strings. Any other user id, such as a node shared with the viewer, marks
    // the viewer as a non-owner.
    if (me.equals(currentNode.getUserId())) {
      userIsNodeOwner = true;
    } else {
      userIsNodeOwner = false;
    }


    // The owner block is kept only for non-owners of nodes that are not deleted. Otherwise the
    // owner views stay null, and drawUserData checks for that.
    if (userIsNodeOwner || currentNode.isDeleted()) {
      root.findViewById(R.id.userBlockLayout).setVisibility(View.GONE);
    } else {
      nodeOwnerNameTextView = root.findViewById(R.id.userNameTextView);
      nodeOwnerImage = root.findViewById(R.id.ownerImageView);
    }

    fileIconImage = root.findViewById(R.id.fileTypeImageView);
    fileIconImage.setImageResource(MimeType.getIconForFile(currentNode.getName(), currentNode.isFile(), true));

    fileNameTextView = root.findViewById(R.id.fileNameTextView);
    fileNameTextView.setText(currentNode.getName());

    fileSizeTextView = root.findViewById(R.id.fileSizeTextView);
    // For folders this is the node's own size until loadDirProperties replaces it with the display
    // size from the server.
    fileSizeTextView.setText(Util.convertFileSize(currentNode.getSize()));

    // Folders label the size as content size.
    if (!currentNode.isFile()) {
      ((TextView) root.findViewById(R.id.label_size)).setText(R.string.label_content_size);
    }

    if (!currentNode.isFile()) {
      filesTotalTextView = root.findViewById(R.id.totalFilesTextView);
      filesTotalTextView.setText(String.valueOf(currentNode.getTotalFiles()));

      foldersTotalTextView = root.findViewById(R.id.totalSubfoldersTextView);
      foldersTotalTextView.setText(String.valueOf(currentNode.getTotalDirs()));
    } else {
      root.findViewById(R.id.blockTotalFiles).setVisibility(View.GONE);
      root.findViewById(R.id.blockTotalSubfolders).setVisibility(View.GONE);
    }

    fileCreateTextView = root.findViewById(R.id.createDateTextView);
    String timeCreate = Util.getTimeZone(currentNode.getCreatedAt());
    fileCreateTextView.setText(timeCreate);


    // The shared-at block is hidden for owners. For others, the share-list callback makes it
    // visible and fills in the date when exactly one share comes back.
    shareBlockView = root.findViewById(R.id.blockSharedAt);
    fileShareTextView = root.findViewById(R.id.sharedDateTextView);
    if (userIsNodeOwner) {
      shareBlockView.setVisibility(View.GONE);
    }

    fileUpdateTextView = root.findViewById(R.id.updateDateTextView);
    // For a file, the update date is the creation time of its current version when there is one,
    // otherwise the node's updatedAt. Folders always use updatedAt.
    if (currentNode.isFile()) {
      if (currentNode.getCurrentVersion() != null) {
        String timeUpdate = Util.getTimeZone(currentNode.getCurrentVersion().getCreatedAt());
        fileUpdateTextView.setText(timeUpdate);
      } else {
        String timeUpdate = Util.getTimeZone(currentNode.getUpdatedAt());
        fileUpdateTextView.setText(timeUpdate);
      }
    } else {
      String timeUpdate = Util.getTimeZone(currentNode.getUpdatedAt());
      fileUpdateTextView.setText(timeUpdate);
    }


    fileVersionTextView = root.findViewById(R.id.fileVersionTextView);
    if (currentNode.isFile()) {
      fileVersionTextView = root.findViewById(R.id.fileVersionTextView);
      if (currentNode.getCurrentVersion() != null) {
        fileVersionTextView.setText(Util.getTimeZone(currentNode.getCurrentVersion().getCreatedAt()));
      }
      // Tapping the version opens the version list in a new MainActivity. The fragment class name
      // and its arguments, including the node, are passed as extras.
      fileVersionTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bundle args = new Bundle();
          args.putSerializable("node", currentNode);
          Intent intent = new Intent(getActivity(), MainActivity.class);
          intent.putExtra("name.fragment.extra", FileVersionListFragment.class.getName());
          intent.putExtra("args.fragment.extra", args);
          getActivity().startActivity(intent);
        }
      });

    } else {
      root.findViewById(R.id.blockVersions).setVisibility(View.GONE);
    }

    userSharedCountTextView = root.findViewById(R.id.userShareCountTextView);
    // Tapping the share count starts the share flow in buttonShareClick.
    userSharedCountTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        buttonShareClick();
      }
    });

    // The share info block is shown only to the owner of a node that is not deleted.
    if (!userIsNodeOwner || currentNode.isDeleted()) {
      root.findViewById(R.id.blockShareInfo).setVisibility(View.GONE);
    }

    shareCommentTextView = root.findViewById(R.id.commentTextView);

    // The comment block is shown to non-owners only. It holds the share message set by
    // loadDataAboutSharing.
    if (userIsNodeOwner) {
      root.findViewById(R.id.commentBlockLayout).setVisibility(View.GONE);
    } else {
      root.findViewById(R.id.commentBlockLayout).setVisibility(View.VISIBLE);
    }

    return root;
  }


  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }


  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Turns on the options menu so that onCreateOptionsMenu can hide the toolbar actions.
    setHasOptionsMenu(true);
  }

  /**
   * Both requests run on every start, so the size, totals and share count reload when the user
   * returns from the version list or the permission list. The return from the user picker comes
   * before its shares are created, so createShares reloads the share count once they are.
   */
  @Override
  public void onStart() {
    super.onStart();
    loadDirProperties();
    loadDataAboutSharing();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Only folders are requested. Files keep the size set in onCreateView, and filesTotalTextView is
   * only assigned for folders. A failed request leaves the earlier values in place.
   */
  private void loadDirProperties() {
    if (currentNode == null) {
      return;
    }
    if (currentNode.isFile()) {
      return;
    }
    RequestService.getInstance().getNodeProperties(Settings.getContext(), currentNode.getId(), new RequestService.BaseListener<DirProperties>() {
      @Override
      public void onRequestSuccess(DirProperties dirProperties) {
        // The response can arrive after the fragment is detached, so the views are updated only
        // while it is added.
        if (isAdded()) {
          fileSizeTextView.setText(Util.convertFileSize(dirProperties.getDisplaySize()));
          filesTotalTextView.setText(String.valueOf(dirProperties.getTotalFiles()));
          foldersTotalTextView.setText(String.valueOf(dirProperties.getTotalDirs()));
        }
      }

      @Override
      public void onRequestFailure(SpiceException spiceException) {
      }
    });
  }


  /**
   * For the owner, shows the share count and stores whether any share exists on the node, which
   * buttonShareClick reads later. For example, 3 shares give "3" and hasShares true, and an empty
   * list gives "0" and false. For a non-owner, exactly one share fills the message, the date and
   * the owner. Any other count only draws the profile passed in the arguments, if there is one.
   */
  private void loadDataAboutSharing() {
    RequestService.getInstance().performGetSharesList(getActivity(), currentNode.getId(), new RequestService.BaseListener<ShareList>() {
      @Override
      public void onRequestSuccess(ShareList shareList) {
        if (userIsNodeOwner) {
          if (shareList.size() > 0) {
            userSharedCountTextView.setText(String.valueOf(shareList.size()));
            if (currentNode != null) {
              currentNode.setHasShares(true);
            }
          } else {
            userSharedCountTextView.setText("0");
            if (currentNode != null) {
              currentNode.setHasShares(false);
            }
          }

        } else {
          // A non-owner's list is read as the share made to them, so only a single entry is used.
          if (shareList.size() == 1) {
            final Share share = shareList.get(0);
            shareCommentTextView.setText(share.getMessage());
            if (fileShareTextView != null) {
              shareBlockView.setVisibility(View.VISIBLE);
              String timeShare = Util.getTimeZone(share.getCreatedAt());
              fileShareTextView.setText(timeShare);
            }
            loadUserData(currentNode.getUserId());
          } else if (userProfile != null) {
            drawUserData(userProfile);
          }
        }
      }

      @Override
      public void onRequestFailure(SpiceException spiceException) {
      }
    });

  }


  /**
   * Uses the profile from the arguments when it exists. Otherwise it requests this one user and
   * draws the result only when exactly one profile comes back, so an empty or larger result leaves
   * the block unchanged.
   */
  private void loadUserData(String userId) {
    if (userProfile != null) {
      drawUserData(userProfile);
    } else {
      List<String> userIds = new ArrayList<>();
      userIds.add(userId);
      RequestService.getInstance().performGetUserList(getActivity(), userIds, null, new RequestService.BaseListener<UserProfileList>() {
        @Override
        public void onRequestSuccess(final UserProfileList userProfileList) {
          if (userProfileList != null && userProfileList.size() == 1) {
            drawUserData(userProfileList.get(0));
          }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }
      });
    }
  }

  /**
   * The parameter hides the field of the same name, so the profile drawn is the one passed in.
   */
  private void drawUserData(UserProfile userProfile) {
    // The owner block is not set up for deleted nodes
    if (nodeOwnerNameTextView == null) {
      return;
    }
    nodeOwnerNameTextView.setText(userProfile.generateName());

    // Picasso loads the avatar asynchronously and shows the placeholder drawable if the load
    // fails.
    Picasso.with(context)
      .load(userProfile.getAvatarUrl())
      .error(R.drawable.image_dummy_contact_list_photo)
      .into(nodeOwnerImage);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes the host activity, and every other item shows the in-development message.
    // Returning true marks every item as handled.
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().finish();
        break;
      default:
        inDevelopingMessage();
        break;
    }
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    initToolBarMenu(menu);
  }

  /**
   * Hides four toolbar actions. Any item missing from the menu is skipped.
   */
  private void initToolBarMenu(Menu menu) {
    MenuItem item;
    item = menu.findItem(R.id.action_multyselect);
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

  /**
   * The warning dialog must be confirmed before sharing a node that needs copying. Confirm
   * dismisses it and opens the picker; cancel only dismisses it.
   */
  private void shareFileFromBackup() {
    WarningActionOnCopyFromBackup.newInstance(new BaseDialogFragment.NoticeDialogListener() {
      @Override
      public void onDialogPositiveClick(DialogFragment dialog) {
        if (dialog != null) {
          dialog.dismiss();
        }
        openSelectUsersActivity(currentNode);
      }

      @Override
      public void onDialogNegativeClick(DialogFragment dialog) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    } ).show(getActivity().getSupportFragmentManager(), null);
  }

  /**
   * Request code 201 is the one onActivityResult matches to continue the share.
   */
  private void openSelectUsersActivity(Node node) {
    nodesIds.clear();
    nodesIds.add(node.getId());

    Bundle args = new Bundle();
    args.putSerializable("nodesIds", nodesIds);

    Intent intent = new Intent(getActivity(), MainActivity.class);
    intent.putExtra("name.fragment.extra", UsersForSharingFragment.class.getName());
    intent.putExtra("args.fragment.extra", args);
    startActivityForResult(intent, 201);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes and cancelled results are ignored. An OK result from the picker is read
    // for its extras.
    if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
      userIdsList = data.getStringArrayListExtra("userIdsList");
      readOnly = data.getBooleanExtra("readOnly", true);
      processShare();
    }
  }

  /**
   * Shares the node itself, or, when the copy flag is set, the copy made in the user's files
   * folder.
   */
  private void processShare() {
    if (needCopyBeforeShare) {
      copyNodeToMyFilesFolder();
    } else {
      ArrayList<String> fileIds = new ArrayList<>();
      fileIds.add(currentNode.getId());
      createShares(fileIds, userIdsList, readOnly);
    }
  }

  /**
   * Copies the node into the folder from UserData.getMyFilesNodeId. On success it shares the id of
   * the new node returned, not the original. On failure it posts an error text through EventBus.
   * Progress is closed on both paths.
   */
  private void copyNodeToMyFilesFolder() {
    openProgress();
    RequestService.getInstance().performCopyNodeFromBackup(Settings.getContext(), currentNode.getId(), UserData.getMyFilesNodeId(),
      new RequestService.BaseListener<Node>() {
        @Override
        public void onRequestSuccess(Node node) {
          closeProgress();
          ArrayList<String> nodesId = new ArrayList<>();
          nodesId.add(node.getId());
          createShares(nodesId, userIdsList, readOnly);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
          closeProgress();
          EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_copy_file_before_share));
        }
      });
  }

  /**
   * Does nothing when either list is null or empty. For example, a picker result with no users
   * sends no request and shows no message.
   */
  private void createShares(List<String> nodesIds, List<String> userIds, boolean readOnly) {
    if (nodesIds != null && nodesIds.size() > 0 && userIds != null && userIds.size() > 0) {
      openProgress();
      RequestService.getInstance().performCreateShares(Settings.getContext(), nodesIds, userIds, readOnly, new RequestService.BaseListener<ShareList>() {
        @Override
        public void onRequestSuccess(final ShareList shareList) {
          closeProgress();
          // Reloading the share list refreshes the count and the node's hasShares flag, so the
          // next click opens the permission list.
          loadDataAboutSharing();
          EventBus.getDefault().post(new MsgShowText(R.string.msg_permissions_have_been_updated));
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
          closeProgress();
          EventBus.getDefault().post(new MsgShowText(R.string.error_msg_failed_to_share));
        }
      });
    }
  }

  /**
   * A node that needs copying always goes through the warning. Otherwise, a node with shares opens
   * its permission list, and one without shares opens the user picker for result.
   */
  private void buttonShareClick() {
    if (needCopyBeforeShare) {
      shareFileFromBackup();
    } else {
      // This is the flag stored by the last share-list load, or the value the node arrived with if
      // no load has finished yet.
      if (currentNode.isHasShares()) {
        Bundle args = new Bundle();
        args.putSerializable("node", currentNode);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", FilePermissionListFragment.class.getName());
        intent.putExtra("args.fragment.extra", args);
        getActivity().startActivity(intent);

      } else {
        ArrayList<String> fileIds = new ArrayList<>();
        fileIds.add(currentNode.getId());
        Bundle args = new Bundle();
        args.putSerializable("nodesIds", fileIds);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("name.fragment.extra", UsersForSharingFragment.class.getName());
        intent.putExtra("args.fragment.extra", args);
        startActivityForResult(intent, 201);
      }
    }
  }

  @Override
  protected int getEmptyDummyLayoutId() {
    // No empty-state layout is used. isSectionEmpty always reports content, since a single node is
    // always shown.
    return 0;
  }

  @Override
  protected boolean isSectionEmpty(){
    return false;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_file_info;
  }

  @Override
  protected void setErrorState(String messageId, int code) {

  }


}
