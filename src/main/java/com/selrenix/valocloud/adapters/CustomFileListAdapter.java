/*
 * Shows a list of nodes, meaning files and folders, as RecyclerView rows. Each row shows an icon,
 * a short name and either an info line (size and date) or an owner label. Callers change the
 * shared NodeList in place through selection, download-progress and offline-mode calls, or replace
 * it with swapList; the single-row updates call notifyItemChanged for that row. Row and icon taps
 * go to one OnItemClickListener as a position plus one of the *_CLICKED codes. setUserList decides
 * which info line is used, and setAlphaForFile, hideNode and the two flags change how later bound
 * rows look.
 */
package com.selrenix.valocloud.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.utils.Settings;
import com.selrenix.valocloud.utils.Util;

import java.util.Iterator;

public class CustomFileListAdapter extends RecyclerView.Adapter<CustomFileListAdapter.ViewHolder> {
    /**
     * Event codes passed as the third argument of onItemClick, so one callback can tell a row tap
     * apart from taps on the settings, shared and link icons.
     */
    public static final int ITEM_CLICKED = 1;
    public static final int SETTINGS_CLICKED = 2;
    public static final int SHARED_CLICKED = 3;
    public static final int LINK_CLICKED = 4;
    private NodeList nodesList;
    private UserProfileList users;
    private boolean multySelectedMode = false;
    /**
     * When true, rows that are not downloading hide the share icon as INVISIBLE, which keeps its
     * space; setShowSharingFlag stores its argument here unchanged.
     */
    private boolean noShowSharing = false;
    /**
     * When true, the link icon is GONE on every row, whatever the node's public-link state.
     */
    private boolean noShowLinks = false;
    /**
     * Opacity for file rows only; folder rows are always bound at 1.0.
     */
    private float alpha = 1.0f;
    /**
     * Id of one node whose row is drawn at 0.2 opacity; while it is null no row matches, because
     * equals(null) is false.
     */
    private String hideNodeId;

    private String prefixFrom = Settings.getContext().getString(R.string.label_from);
    public boolean isMultySelectedMode() {
        return multySelectedMode;
    }

    public void setMultySelectMode(boolean mode) {
        multySelectedMode = mode;
    }

    /**
     * Toggles selection as a group: if every node is already selected, all are deselected,
     * otherwise all are selected. With an empty list the check stays true, so the flag is false
     * and nothing changes.
     */
    public void selectAllItemsClick() {
        synchronized (nodesList) {
            boolean isAllItemsSelected = true;
            for (int i = 0; i < nodesList.size(); i++) {
                isAllItemsSelected = isAllItemsSelected && nodesList.get(i).isSelected();
            }
            boolean selectionFlag = !isAllItemsSelected;
            for (int i = 0; i < nodesList.size(); i++) {
                nodesList.get(i).setSelected(selectionFlag);
            }
        }

    }

    /**
     * Updates only the first node with the given id and stops there. The value is cast to byte,
     * and any value of 100 or more resets progress to 0 and switches the node to MODE_OFFLINE. For
     * example, 40 stores 40 and redraws that row, while 100 leaves 0 and offline mode.
     */
    public  void setNodeDownloadProgress(String nodeId, int progress){
        for (int i = 0; i < nodesList.size(); i++) {
            if(nodesList.get(i).getId().equals(nodeId)){
                Node node = nodesList.get(i);
                node.setDownloadProgress((byte) progress);
                if(progress >= 100) {
                    node.setDownloadProgress((byte) 0);
                    node.setOffline(Node.MODE_OFFLINE);
                }
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Sets the offline state of the first node with this id and redraws only that row; an unknown
     * id changes nothing.
     */
    public void setNodeOfflineMode(String nodeId, int value) {
        for (int i = 0; i < nodesList.size(); i++) {
            if(nodesList.get(i).getId().equals(nodeId)){
                nodesList.get(i).setOffline(value);
                notifyItemChanged(i);
                return;
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position, int eventType);
    }

    OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setShowSharingFlag(boolean showSharing) {
        noShowSharing = showSharing;
    }

    public void setShowLinksFlag(boolean showLinks) {
        noShowLinks = showLinks;
    }

    public void setUserList(UserProfileList users) {
        this.users = users;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View item;
        public TextView fileNameTextView;
        public TextView fileInfoTextView;
        public CheckBox selectCheckBox;
        public ImageView imageFolder;
        public ImageView imagePopupMenu;
        public ImageView imageShared;
        public ImageView imageLink;
        public ImageView imagePlane;
        public ProgressBar progressBar;

        public ViewHolder(View v) {
            super(v);
            item = v;
            fileNameTextView = v.findViewById(R.id.fileName);
            fileInfoTextView = v.findViewById(R.id.fileInfo);
            selectCheckBox = v.findViewById(R.id.check);
            imageFolder = v.findViewById(R.id.imageFolder);
            imagePopupMenu = v.findViewById(R.id.imageSettings);
            imageShared = v.findViewById(R.id.imageShared);
            imageLink = v.findViewById(R.id.imageLink);
            imagePlane = v.findViewById(R.id.imagePlane);
            progressBar = v.findViewById(R.id.fileLoadProgress);
            item.setOnClickListener(this);
            imagePopupMenu.setOnClickListener(this);
            imageShared.setOnClickListener(this);
            imageLink.setOnClickListener(this);
            // Writes checkbox changes straight back to the node, so selection lives in the model
            // and not in the reused view.
            selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = getAdapterPosition();
                    // A holder that is being removed or not yet laid out has no adapter position,
                    // and indexing the list with it would fail.
                    if (pos != RecyclerView.NO_POSITION) {
                        nodesList.get(pos).setSelected(isChecked);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // The root row view goes to the else branch as ITEM_CLICKED. An ImageView whose id
            // matches none of the three icons sends no event.
            if(v instanceof ImageView) {
                if(v.getId() == R.id.imageShared) {
                    mItemClickListener.onItemClick(v, getAdapterPosition(), SHARED_CLICKED);
                } else if(v.getId() == R.id.imageLink) {
                    mItemClickListener.onItemClick(v, getAdapterPosition(), LINK_CLICKED);
                } else if(v.getId() == R.id.imageSettings) {
                    mItemClickListener.onItemClick(v, getAdapterPosition(), SETTINGS_CLICKED);
                }
            } else {
                mItemClickListener.onItemClick(v, getAdapterPosition(), ITEM_CLICKED);
            }
        }

    }

    public CustomFileListAdapter(NodeList nodesList) {
        this.nodesList = nodesList;
    }

    /**
     * Replaces the whole backing list and rebinds every row; selection and progress are read from
     * the new list's nodes.
     */
    public void swapList(NodeList nodesList) {
        this.nodesList = nodesList;
        notifyDataSetChanged();
    }

    public void setAlphaForFile(float itemAlpha) {
        alpha = itemAlpha;
    }

    public void hideNode(String idNode) {
        hideNodeId = idNode;
    }

    @Override
    public CustomFileListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_node_list_ex01, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CustomFileListAdapter.ViewHolder holder, int position) {
        // Holders are reused for different nodes, so each branch below sets every view property it
        // touches in both cases. Otherwise a recycled row would keep the icon, colour or
        // visibility of the node it showed before.
        Node currentNode = nodesList.get(position);

        if(currentNode.isFile()) {
            holder.imageFolder.setImageResource(MimeType.getIconForFile(currentNode.getName(), true, false));
            holder.item.setAlpha(alpha);
        } else {
            holder.imageFolder.setImageResource(R.drawable.image_file_type_folder);
            holder.item.setAlpha(1.0f);
        }
        holder.fileNameTextView.setText(currentNode.getShortName());
        holder.selectCheckBox.setChecked(currentNode.isSelected());
        // With a user list set, the info line shows the owner label in place of size and date.
        if(users != null) {
            holder.fileInfoTextView.setText(getUserLabelById(currentNode.getUserId()));
        } else {
            holder.fileInfoTextView.setText(getInfoString(currentNode));
        }
        if(noShowLinks) {
            holder.imageLink.setVisibility(View.GONE);
        } else if (currentNode.isHasPublicLink()) {
            holder.imageLink.setVisibility(View.VISIBLE);
        } else {
            holder.imageLink.setVisibility(View.GONE);
        }

        // offline state 2: download in progress
        if(currentNode.isOffline() == Node.MODE_DOWNLOADING) {
            holder.imageFolder.setAlpha(0.2f);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(currentNode.getDownloadProgress());
            holder.imagePlane.setVisibility(View.VISIBLE);
            holder.imageShared.setVisibility(View.GONE);
            holder.imagePopupMenu.setVisibility(View.GONE);
        } else {
            holder.imageFolder.setAlpha(1.0f);
            holder.progressBar.setVisibility(View.INVISIBLE);
            if(noShowSharing) {
                holder.imageShared.setVisibility(View.INVISIBLE);
            } else {
                // The share icon is GONE rather than INVISIBLE here, so rows without shares give
                // up its space.
                holder.imageShared.setVisibility(currentNode.isHasShares()
                        ? View.VISIBLE : View.GONE);
            }
            holder.imagePlane.setVisibility(View.GONE);
            holder.imagePopupMenu.setVisibility(View.VISIBLE);
        }

        NodeVersion currentVersion = currentNode.getCurrentVersion();
        // A current version flagged as infected colours the name with infected_file_color; a node
        // with no current version uses the normal text colour.
        if(currentVersion != null && currentVersion.isInfected() == true) {
            holder.fileNameTextView.setTextColor(NexeticApplication.getInstance().getApplicationContext().getResources().getColor(R.color.infected_file_color));
        } else {
            holder.fileNameTextView.setTextColor(NexeticApplication.getInstance().getApplicationContext().getResources().getColor(android.R.color.primary_text_light));
        }

        // Runs after the file/folder alpha, so the hidden node is dimmed to 0.2 whether it is a
        // file or a folder.
        if(currentNode.getId().equals(hideNodeId) == true) {
            holder.item.setAlpha(0.2f);
        }


    }

    /**
     * Does a linear search of the user list for a matching id and gives "prefix: First Last". When
     * both names are blank after trimming, it gives "prefix: email" instead. For example, first "
     * " and last "" gives the email form. No match returns an empty string.
     */
    private String getUserLabelById(String userId) {
        UserProfile currentUser;
        Iterator<UserProfile> iterator = users.iterator();
        while (iterator.hasNext()) {
            currentUser = iterator.next();
            if(currentUser.getId().equals(userId)) {
                String userFullName = prefixFrom + ": " +
                        currentUser.getFirstName() + " " + currentUser.getLastName();
                if(currentUser.getFirstName().trim().length() == 0 && currentUser.getLastName().trim().length() == 0) {
                    userFullName = prefixFrom + ": " +currentUser.getEmail();
                }
                return userFullName;
            }
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return nodesList.size();
    }

    /**
     * Files use their current version's update time and folders their own update time. A file with
     * no current version passes a null date on to Util.getTimeZone. Files get "size, date" and
     * folders only the date.
     */
    private String getInfoString(Node node) {

        String nodeDate = null;
        if (node.isFile()) {
            if (node.getCurrentVersion() != null) {
                nodeDate = node.getCurrentVersion().getUpdatedAt();
            }
        } else {
            nodeDate = node.getUpdatedAt();
        }
        StringBuilder builder = new StringBuilder();
        return node.isFile()
                ? builder.append(Util.convertFileSize(node.getSize())).append(", ").append(Util.getTimeZone(nodeDate)).toString()
                : Util.getTimeZone(nodeDate);
    }
}
