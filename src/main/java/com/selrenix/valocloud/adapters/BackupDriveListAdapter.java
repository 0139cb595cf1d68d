/*
 * Shows a DriveList as rows that carry a drive name and reports row taps to an optional listener.
 * The ViewHolder puts its click handler on the itemLayout and forwards the adapter position
 * together with a click type of 0. The list is fixed at construction, and no method replaces it or
 * notifies a change.
 */
package com.selrenix.valocloud.adapters;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;

/**
 * Адаптер для списка Backup Drives
 */

public class BackupDriveListAdapter extends RecyclerView.Adapter<BackupDriveListAdapter.ViewHolder> {

    private Context mContext;
    private DriveList mDrives;
    private OnItemClickListener mOnItemClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconImageView;
        public TextView nameTextView;
        public ConstraintLayout itemLayout;

        public ViewHolder(View v) {
            super(v);
            iconImageView = v.findViewById(R.id.driveIcon);
            nameTextView = v.findViewById(R.id.driveName);
            itemLayout = v.findViewById(R.id.itemLayout);
            // Only itemLayout is the click target, not the whole inflated view.
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps do nothing until a listener has been set.
            if (mOnItemClickListener!=null) {
                // The click type is always 0 here, because these rows have a single kind of tap.
                mOnItemClickListener.onItemClick(view, getAdapterPosition(), 0);
            }
        }
    }

    public BackupDriveListAdapter(Context context, DriveList list) {
        this.mContext = context;
        this.mDrives= list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public BackupDriveListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drive_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Drive drive = this.mDrives.get(position);
        // Only the name is bound, so iconImageView keeps whatever the layout gives it.
        holder.nameTextView.setText(drive.getDriveName());
    }

    @Override
    public int getItemCount() {
        return this.mDrives.size();
    }

    public interface OnItemClickListener {
        /**
         * clickType lets one listener interface tell kinds of taps apart; this adapter only ever
         * sends 0.
         */
        void onItemClick(View view, int position, int clickType);
    }
}
