/*
 * Lists users who can be picked for sharing, each with a selection check box, and keeps the
 * selection on each UserProfile in the list passed to the constructor. getSelectedCount and
 * selectAllChecks hold a lock on that list while they walk it. A box change updates its item and
 * then tells the optional click listener. selectAllChecks changes only the items, so the boxes on
 * screen show it once rows are bound again.
 */
package com.selrenix.valocloud.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.model.UserProfileList;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class UsersForShareAdapter extends RecyclerView.Adapter<UsersForShareAdapter.ViewHolder>{

    private UserProfileList users;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * May stay null; the check box listener checks for that before calling it.
     */
    OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Counts selected items under a lock on the list.
     */
    public int getSelectedCount(){
        int selectedCnt = 0;
        synchronized (users){
            for (UserProfile item : users) {
                if (item.isSelected()) {
                    selectedCnt++;
                }
            }
        }
        return selectedCnt;
    }

    public void selectAllChecks(){
        // Deselect all when everything is already selected, otherwise select all
        boolean checkedAll = getSelectedCount() != users.size();

        synchronized (users){
            for (UserProfile item : users) {
                item.setSelected(checkedAll);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public CircleImageView image;
        public TextView name;
        public CheckBox selectCheckBox;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            image = view.findViewById(R.id.imageView);
            name = view.findViewById(R.id.nameTextView);
            selectCheckBox = view.findViewById(R.id.selectCheckBox);

            selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes up while the holder is not tied to a row, and returning
                    // keeps users.get from being called with -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    UserProfile item = users.get(position);
                    item.setSelected(b);
                    if (mItemClickListener != null) {
                        // The listener gets the check box itself as the view, and the position is
                        // read again at call time.
                        mItemClickListener.onItemClick(compoundButton, getAdapterPosition());
                    }
                }
            });
        }
    }

    public UsersForShareAdapter(Context context, UserProfileList users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_for_sharing, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserProfile user = users.get(position);
        String imageUrl;

        imageUrl = user.getAvatarUrl();
        if (imageUrl == null) {
            // Cancelling any pending load stops an earlier request for a recycled view from
            // replacing the placeholder.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.image_dummy_contact_list_photo);
        } else {
            Picasso.with(context).load(imageUrl)
                    .error(R.drawable.image_dummy_contact_list_photo)
                    .into(holder.image);
        }

        holder.name.setText(user.generateName());
        // A change of state here runs the check box listener, which stores the same value and also
        // calls the click listener during binding.
        holder.selectCheckBox.setChecked(user.isSelected());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
