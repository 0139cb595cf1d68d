/*
 * Binds a list of nodes, each standing for one version of a file, to RecyclerView rows that show
 * name, size and creation date, and an icon from the file name. The first row carries the
 * current-version mark. Taps on the row or its settings icon go to one OnItemClickListener as a
 * position plus an event code.
 */
package com.selrenix.valocloud.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.enums.MimeType;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.utils.Util;

public class CustomFileVersionListAdapter extends RecyclerView.Adapter<CustomFileVersionListAdapter.ViewHolder>{

    private NodeList nodes;
    /**
     * Event codes passed as the third argument of onItemClick.
     */
    public static final int ITEM_CLICKED = 1;
    public static final int SETTINGS_CLICKED = 2;

    public interface OnItemClickListener {
        void onItemClick(View v, int position, int eventType);
    }

    OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public CustomFileVersionListAdapter(NodeList nodes) {
        this.nodes = nodes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_node_for_versions, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Node currentNode = nodes.get(position);
        holder.fileNameTextView.setText(currentNode.getShortName());
        holder.fileInfoTextView.setText(getInfoString(currentNode));
        holder.imageFolder.setImageResource(MimeType.getIconForFile(currentNode.getName(), true, false));
        // Only the first row gets the current-version mark, so the list order decides which
        // version counts as current. The else branch clears the mark on recycled holders.
        if(position == 0) {
            holder.imageCheck.setVisibility(View.VISIBLE);
        } else {
            holder.imageCheck.setVisibility(View.INVISIBLE);
        }

        NodeVersion currentVersion = currentNode.getCurrentVersion();
        // Infected current versions get infected_file_color; every other row resets to the normal
        // colour, because holders are reused.
        if(currentVersion != null && currentVersion.isInfected() == true) {
            holder.fileNameTextView.setTextColor(NexeticApplication.getInstance().getApplicationContext().getResources().getColor(R.color.infected_file_color));
        } else {
            holder.fileNameTextView.setTextColor(NexeticApplication.getInstance().getApplicationContext().getResources().getColor(android.R.color.primary_text_light));
        }

    }

    /**
     * Unlike the file list, this uses the node's creation date; files show "size, date" and other
     * nodes only the date.
     */
    private String getInfoString(Node node) {
        String nodeDate = node.getCreatedAt();
        return node.isFile()
                ? new StringBuilder().append(Util.convertFileSize(node.getSize())).append(", ").append(Util.getTimeZone(nodeDate)).toString()
                : Util.getTimeZone(nodeDate);
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View item;
        public TextView fileNameTextView;
        public TextView fileInfoTextView;
        public ImageView imageFolder;
        public ImageView imagePopupMenu;
        public ImageView imageCheck;

        public ViewHolder(View v) {
            super(v);
            item = v;
            fileNameTextView = v.findViewById(R.id.fileName);
            fileInfoTextView = v.findViewById(R.id.fileInfo);
            imageFolder = v.findViewById(R.id.imageFolder);
            imagePopupMenu = v.findViewById(R.id.imageSettings);
            imageCheck = v.findViewById(R.id.imageCurrentVersion);

            item.setOnClickListener(this);
            imagePopupMenu.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The settings image is the only ImageView given this listener, so any ImageView click
            // is reported as SETTINGS_CLICKED and the root row as ITEM_CLICKED.
            if(v instanceof ImageView) {
                mItemClickListener.onItemClick(v, getAdapterPosition(), SETTINGS_CLICKED);
            } else {
                mItemClickListener.onItemClick(v, getAdapterPosition(), ITEM_CLICKED);
            }
        }
    }

}
