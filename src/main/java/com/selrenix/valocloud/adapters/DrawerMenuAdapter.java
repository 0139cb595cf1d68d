/*
 * Builds a navigation drawer list whose row 0 is a profile header and whose other rows are menu
 * items, with row n showing menuItemsList entry n-1. Header name, email and avatar key come from
 * the "USER_PROFILE" shared preferences, at construction and again on redrawHeader. The avatar
 * bitmap is decoded off the main thread by LoadAvatarTask, which then rebinds row 0. Taps on menu
 * rows report their adapter position, and a tap on the header options icon reports position 0.
 */
package com.selrenix.valocloud.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.backupnew.controllers.BackupStatusController;
import com.selrenix.valocloud.drawer.BaseDrawerItem;
import com.selrenix.valocloud.fragments.UserProfileFragment;
import com.selrenix.valocloud.model.UserProfile;

import java.util.List;

public class DrawerMenuAdapter extends RecyclerView.Adapter<DrawerMenuAdapter.ViewHolder> {

    /**
     * getItemViewType returns only TYPE_HEADER for position 0 and TYPE_ITEM for all other
     * positions.
     */
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;
    private Context ctx;

    private List<BaseDrawerItem> menuItemsList;
    private String name;        //header view name
    private String email ;       //header view email
    private int profile ;

    private OnItemClickListener clickListener;
    /**
     * Shows the backup-status icon on one fixed menu row when true; it takes effect at the next
     * bind of that row.
     */
    private boolean isBackupOn = false;

    /**
     * Stored avatar preference value, used only to notice a change; the bitmap file path comes
     * from UserProfileFragment.getAvatarFileName.
     */
    private String avatarUrl = null;
    /**
     * Decoded avatar, or null to show the placeholder photo; read on the main thread in
     * onBindViewHolder.
     */
    private Bitmap bmp;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * 1 for a menu row and 0 for the header; onBindViewHolder branches on it, and only the
         * views for that type are looked up.
         */
        int Holderid;

        TextView textView;
        ImageView imageView;
        ImageView backupImageView;
        ImageView profile;
        ImageView optionsView;
        TextView Name;
        TextView email;
        View allView;


        public ViewHolder(View itemView,int ViewType) {  // Creating ViewHolder Constructor with View and viewType As a parameter
            super(itemView);

            allView = itemView;
            if (ViewType == TYPE_ITEM) {
                textView = itemView.findViewById(R.id.title);
                imageView = itemView.findViewById(R.id.image);
                backupImageView = itemView.findViewById(R.id.iconBackupStatus);
                Holderid = 1;

            }

            else{
                Name = itemView.findViewById(R.id.name);
                email = itemView.findViewById(R.id.email);
                profile = itemView.findViewById(R.id.circleView);
                optionsView = itemView.findViewById(R.id.optionsImageView);
                Holderid = 0;

            }
        }
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public void setBackupStatus(boolean status) {
        isBackupOn = status;
    }

    public DrawerMenuAdapter(Context ctx, List<BaseDrawerItem> menuItemsList, OnItemClickListener clickListener) {
        this.ctx = ctx;
        this.menuItemsList = menuItemsList;
        this.clickListener = clickListener;
        // With no stored values, name becomes a single space and email and avatarUrl become empty
        // strings.
        SharedPreferences sharedPref = ctx.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE);
        String firstName = sharedPref.getString(UserProfile.KEY_FIRST_NAME, "");
        String lastName = sharedPref.getString(UserProfile.KEY_LAST_NAME, "");
        name = firstName + " " + lastName;
        email = sharedPref.getString(UserProfile.KEY_USER_EMAIL,"");
        avatarUrl = sharedPref.getString(UserProfile.KEY_AVATAR_URL, "");
        // Row 0 is refreshed either at once (no avatar) or after the background decode finishes.
        loadAvatarFromCache();
    }

    /**
     * Rereads the profile preferences and rebinds the header only if something changed. A changed
     * avatar key starts a reload, which ends with notifyItemChanged(0) itself and so also shows
     * any new name or email. Otherwise a separate notify is made only when the name or email
     * differed.
     */
    public void redrawHeader() {
        boolean needRedraw = false;
        SharedPreferences sharedPref = ctx.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE);
        String firstName = sharedPref.getString(UserProfile.KEY_FIRST_NAME, "");
        String lastName = sharedPref.getString(UserProfile.KEY_LAST_NAME, "");
        if((firstName + " " + lastName).equals(name) == false) {
            name = firstName + " " + lastName;
            needRedraw = true;
        }
        if(sharedPref.getString(UserProfile.KEY_USER_EMAIL,"").equals(email) == false) {
            email = sharedPref.getString(UserProfile.KEY_USER_EMAIL, "");
            needRedraw = true;
        }
        String avatarFileName = sharedPref.getString(UserProfile.KEY_AVATAR_URL, "");
        if(avatarFileName.equals(avatarUrl) == false) {
            avatarUrl = avatarFileName;
            loadAvatarFromCache();
        } else if (needRedraw == true){
            notifyItemChanged(0);
        }
    }

    private void loadAvatarFromCache() {
        // An empty key means no avatar: the bitmap is cleared so the header falls back to the
        // placeholder photo.
        if(avatarUrl.equals("") == true) { // no avatar set
            bmp = null;
            notifyItemChanged(0);
        } else {
            // Every change of the avatar key starts a new AsyncTask.
            new LoadAvatarTask().execute();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false);
            ViewHolder vhItem = new ViewHolder(v, viewType);
            return vhItem;

        }
        else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_header, parent, false);
            ViewHolder vhHeader = new ViewHolder(v, viewType);
            return vhHeader;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (holder.Holderid == 1) {
            // Row positions are shifted by one because position 0 is the header, so row 1 shows
            // the first menu item.
            holder.textView.setText(menuItemsList.get(position - 1).getTitle());                                // Setting the Text with the array of our Titles
            holder.imageView.setImageResource(menuItemsList.get(position - 1).getImage());                      // Settimg the image with array of our icons

            // The backup icon is shown only on position 3, the third menu item; every other row
            // sets it INVISIBLE so a recycled holder does not keep it.
            if(position == 3 && isBackupOn) {
                holder.backupImageView.setVisibility(View.VISIBLE);
            } else {
                holder.backupImageView.setVisibility(View.INVISIBLE);
            }

            // A new listener is attached on every bind and captures this bind's position.
            holder.allView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view,position);
                }
            });
        }
        else{

            if(bmp != null) {
                holder.profile.setImageBitmap(bmp);
            } else {
                holder.profile.setImageResource(R.drawable.image_dummy_profile_photo);
            }

            holder.Name.setText(name);
            holder.email.setText(email);
            holder.optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(view,0);
                }
            });
            holder.profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the avatar only writes the backup status string to the log.
                    Log.i("VALO_INFO", "Backup status = " + BackupStatusController.getStatusString());
                }
            });
        }
    }

    /**
     * The path is read on the main thread in onPreExecute and decoded in doInBackground. The
     * result is stored and row 0 rebound on the main thread in onPostExecute. A failed decode
     * gives a null bitmap, which shows the placeholder.
     */
    private class LoadAvatarTask extends AsyncTask<Void, Void, Bitmap> {
        String fileName = null;
        @Override
        protected void onPreExecute() {
            fileName = UserProfileFragment.getAvatarFileName(ctx);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bmp = BitmapFactory.decodeFile(fileName);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            bmp = resultBitmap;
            notifyItemChanged(0);
        }
    }


    @Override
    public int getItemCount() {

        // One row more than the menu items, for the header.
        return menuItemsList.size() + 1;

    }


    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

}
