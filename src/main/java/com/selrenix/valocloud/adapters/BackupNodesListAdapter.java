/*
 * Lists backup nodes, either hdd drives or the "images" and "contacts" folders, as device-style
 * rows. onBindViewHolder chooses a label: the node's own name for system type "hdd", otherwise a
 * localized photos or contacts string. It then chooses an icon whose color depends on
 * isCurrentDevice. While binding it also records which positions hold images and contacts, and
 * when showProgress is set it writes the matching percentage into that row's bar. The play and
 * settings buttons and both progress blocks are hidden on every bind, and taps on the whole row go
 * to the listener with the adapter position.
 */
package com.selrenix.valocloud.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

/**
 * Адаптер для списка Backup Images/Contacts
 */

public class BackupNodesListAdapter extends RecyclerView.Adapter<BackupNodesListAdapter.ViewHolder> {

    private NodeList nodeList;
    BackupNodesListAdapter.OnItemClickListener mItemClickListener;

    private Context ctx;

    /**
     * imagePosition and contactPosition keep their old values until the new rows are bound.
     */
    public void setNewList(NodeList nodeList) {
        this.nodeList = nodeList;
        notifyDataSetChanged();
    }

    public void setCurrentDevice(boolean currentDevice) {
        // No notify is issued, so only rows bound after this call pick up the new icon color.
        this.isCurrentDevice = currentDevice;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView driveNameTextView;    //текст с именем
        public TextView backupTimeTextView;   //текст с датой и временем
        public ImageView driveImageView;    //фото
        public ImageView buttonPlayImageView; //кнопка плей/пауза
        public ProgressBar progressBar;
        public LinearLayout progressBlockLayout;
        public LinearLayout progressTextBlockLayout;
        public LinearLayout buttonSettingsLayout;

        public ViewHolder(View v) {
            super(v);
            driveNameTextView = v.findViewById(R.id.deviceName);
            backupTimeTextView = v.findViewById(R.id.backupTime);
            driveImageView = v.findViewById(R.id.imageDevice);
            buttonPlayImageView = v.findViewById(R.id.imageButtonPlay);
            progressBar = v.findViewById(R.id.progressBar);
            progressBlockLayout = v.findViewById(R.id.progressBlockLayout);
            progressTextBlockLayout = v.findViewById(R.id.progressBlockText);
            buttonSettingsLayout = v.findViewById(R.id.buttonSettingsLayout);
            // The whole row view is the click target.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // There is no null check, so a listener must be set before any tap.
            mItemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public BackupNodesListAdapter(Context ctx, NodeList list) {
        this.nodeList = list;
        this.ctx = ctx;
    }

    public void setOnItemClickListener(BackupNodesListAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @Override
    public BackupNodesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list, parent, false);
        BackupNodesListAdapter.ViewHolder vh = new BackupNodesListAdapter.ViewHolder(v);
        return vh;
    }

    private boolean showProgress = false;
    private int progressContacts = -1;
    private int progressImages = -1;
    /**
     * These positions are recorded during onBindViewHolder; -1 means no images or contacts row has
     * been bound yet.
     */
    private int contactPosition = -1;
    private int imagePosition = -1;
    private boolean isCurrentDevice = false;

    @Override
    public void onBindViewHolder(BackupNodesListAdapter.ViewHolder holder, int position) {

        Node node = nodeList.get(position);
        String name = node.getName();
        // getSystemType must be non-null, and it is matched case-insensitively, so "HDD" also
        // shows the raw name.
        if (node.getSystemType().equalsIgnoreCase("hdd")) {
            holder.driveNameTextView.setText(name);
        } else {
            String label;
            // This check is case-sensitive, and any non-hdd name other than exactly "images" gets
            // the contacts label.
            if (name.equals("images")) {
                label = ctx.getString(R.string.label_my_photos);
            } else {
                label = ctx.getString(R.string.label_my_contacts);
            }
            holder.driveNameTextView.setText(label);
        }

        holder.buttonPlayImageView.setVisibility(View.GONE);
        holder.buttonSettingsLayout.setVisibility(View.GONE);

        // Blue icons mark the current device, and gray icons mark any other device.
        if (name.equalsIgnoreCase("images")) {
            imagePosition = position;
            if (isCurrentDevice) {
                holder.driveImageView.setImageResource(R.drawable.image_photos_blue);
            } else {
                holder.driveImageView.setImageResource(R.drawable.image_photos_gray);
            }
        }

        if (name.equalsIgnoreCase("contacts")) {
            contactPosition = position;
            if (isCurrentDevice) {
                holder.driveImageView.setImageResource(R.drawable.image_contacts_blue);
            } else {
                holder.driveImageView.setImageResource(R.drawable.image_contacts_gray);
            }
        }


        // This runs after the name checks, so an hdd node named "images" still ends up with the
        // hdd icon. Both progress blocks are hidden in either branch.
        if (node.getSystemType().equalsIgnoreCase("hdd")) {
            holder.driveImageView.setImageResource(R.drawable.image_hdd_gray);
            holder.progressTextBlockLayout.setVisibility(View.GONE);
            holder.progressBlockLayout.setVisibility(View.GONE);
        } else {
            holder.progressTextBlockLayout.setVisibility(View.GONE);
            holder.progressBlockLayout.setVisibility(View.GONE);
        }

        // Only the bar's value changes here; its container stays hidden as set above.
        if (position==this.imagePosition) {
            if (this.showProgress) {
                holder.progressBar.setProgress(this.progressImages);
            }
        }

        if (position==this.contactPosition) {
            if (this.showProgress) {
                holder.progressBar.setProgress(this.progressContacts);
            }
        }
    }



    @Override
    public int getItemCount() {
        return nodeList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
