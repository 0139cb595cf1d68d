/*
 * Shows users in a RecyclerView, each with a read and a write permission check box, and writes
 * each tap straight into the UserWithPermission items of the list passed to the constructor. Each
 * ViewHolder sets the widths of its two check box containers once, when it is built, from the
 * values given to setWidths, so setWidths has to be called before rows are created. The two check
 * box listeners find their item by adapter position and keep the pairing rule that write implies
 * read. Binding loads the avatar with Picasso, or shows a placeholder, then sets the name and both
 * boxes.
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
import com.selrenix.valocloud.model.metadata.UserWithPermission;
import com.selrenix.valocloud.model.metadata.UserWithPermissionList;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPermissionListAdapter extends RecyclerView.Adapter<UserPermissionListAdapter.ViewHolder> {

    /**
     * Shared with the caller: the listeners change the permission flags of these items in place,
     * so the caller sees the edits without copying anything back.
     */
    private UserWithPermissionList userList;
    private Context context;
    /**
     * Container widths applied as LayoutParams.width; they stay 0 if setWidths is never called,
     * which gives both containers zero width.
     */
    private int wWidth, rWidth;

    /**
     * Read only in the ViewHolder constructor, so calling this after rows exist leaves those rows
     * unchanged until new holders are created.
     */
    public void setWidths(int wWidth, int rWidth){
        this.wWidth = wWidth;
        this.rWidth = rWidth;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView image;
        public TextView name;
        public CheckBox readCheckBox, writeCheckBox;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imageView);
            name = view.findViewById(R.id.nameTextView);
            readCheckBox = view.findViewById(R.id.readCheckBox);
            writeCheckBox = view.findViewById(R.id.writeCheckBox);

            // The read container takes rWidth and the write container takes wWidth.
            View container = view.findViewById(R.id.readCheckBoxContainer);
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = rWidth;
            container.setLayoutParams(params);

            container = view.findViewById(R.id.writeCheckBoxContainer);
            params = container.getLayoutParams();
            params.width = wWidth;
            container.setLayoutParams(params);

            // Removing read permission also removes write permission
            readCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes up while the holder is not tied to a row, and returning
                    // here keeps userList.get from being called with -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    UserWithPermission item = userList.get(position);
                    item.setReadPermission(b);
                    // Unchecking read also clears write: setChecked(false) on the write box runs
                    // its listener, which stores false again and stops there because its cascade
                    // only runs on true.
                    if (!b) {
                        item.setWritePermission(b);
                        writeCheckBox.setChecked(b);
                    }
                }
            });

            // Granting write permission also grants read permission
            writeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    UserWithPermission item = userList.get(position);
                    item.setWritePermission(b);
                    // Checking write also checks read; the read listener then stores true and
                    // stops, since it cascades only on false.
                    if (b) {
                        item.setReadPermission(b);
                        readCheckBox.setChecked(b);
                    }
                }
            });
        }
    }

    public UserPermissionListAdapter(Context context, UserWithPermissionList userList) {
        this.context = context;
        this.userList = userList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_permission_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserWithPermission user = userList.get(position);

        String imageUrl = user.getImageUrl();
        // Cancelling any pending load stops an earlier request for a recycled view from replacing
        // the placeholder later.
        if (imageUrl == null) {
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.image_dummy_contact_list_photo);
        } else {
            // The placeholder is also shown if the URL fails to load.
            Picasso.with(context).load(imageUrl)
                    .error(R.drawable.image_dummy_contact_list_photo)
                    .into(holder.image);
        }

        holder.name.setText(generateName(user));
        // setChecked runs the listeners above when the box state changes, so the item's flags are
        // passed through the same read/write rules.
        holder.readCheckBox.setChecked(user.isReadPermission());
        holder.writeCheckBox.setChecked(user.isWritePermission());
    }

    /**
     * Gives "first last" only when both parts are non-empty, for example "Ann" and "" gives the
     * email instead; both names are expected to be non-null.
     */
    private String generateName(UserWithPermission user){
        if ((!user.getFirstName().isEmpty()) && (!user.getLastName().isEmpty())) {
            return user.getFirstName() + " " + user.getLastName();
        }
        return user.getEmail();
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }
}
