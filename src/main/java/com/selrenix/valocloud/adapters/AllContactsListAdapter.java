/*
 * Binds a NodeList of contact nodes to RecyclerView rows, each showing a name and a round photo.
 * onCreateViewHolder inflates a row, and its ViewHolder sends taps on the row block to the one
 * adapter-wide listener along with the adapter position. onBindViewHolder walks from node to
 * current version to metadata to contact and fills the row, decoding a Base64 photo into a Bitmap.
 * swapList replaces the backing list and redraws every row.
 */
package com.selrenix.valocloud.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.model.MetaData;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.model.metadata.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Адаптер для списка All Contacts
 */

public class AllContactsListAdapter extends RecyclerView.Adapter<AllContactsListAdapter.ViewHolder> {

    /**
     * getItemCount and onBindViewHolder read this list directly, so it must be non-null once the
     * adapter is attached.
     */
    private NodeList list;
    /**
     * onClick calls this listener with no null check, so setOnItemClickListener must run before
     * any row can be tapped.
     */
    AllContactsListAdapter.OnItemClickListener mItemClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View view;
        public LinearLayout itemLinearLayout;
        public TextView nameTextView;
        public CircleImageView photoImageView;

        public ViewHolder(View v) {
            super(v);
            itemLinearLayout = v.findViewById(R.id.itemBlock);
            nameTextView = v.findViewById(R.id.userNameTextView);
            photoImageView = v.findViewById(R.id.circleView);
            view = v;
            // Only the itemBlock layout takes the click, not the whole row view.
            itemLinearLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
            // removed or just after the data changed, and the listener receives that value
            // unchanged.
            mItemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public AllContactsListAdapter(NodeList list) {
        this.list = list;
    }

    public void setOnItemClickListener(AllContactsListAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public void swapList(NodeList list) {
        this.list = list;
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public AllContactsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_list, parent, false);
        AllContactsListAdapter.ViewHolder vh = new AllContactsListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(AllContactsListAdapter.ViewHolder h, int index) {
        // If the version, its metadata or its contact is missing, the row is reset to empty text
        // and the placeholder photo, and binding stops.
        NodeVersion currentVersion = list.get(index).getCurrentVersion();
        MetaData metaData = currentVersion == null ? null : currentVersion.getMetaData();
        Contact contact = metaData == null ? null : metaData.getContact();
        if (contact == null) {
            h.nameTextView.setText("");
            h.photoImageView.setImageResource(R.drawable.image_dummy_contact_list_photo);
            return;
        }

        // The name falls back in order: full name, then the first email, then empty text. For
        // example, a null full name with emails {"a@b"} shows "a@b", and a null full name with an
        // empty email array shows "".
        if (contact.getFullName() != null) {
            h.nameTextView.setText(contact.getFullName());
        } else if (contact.getEmails()!=null && contact.getEmails().length>0) {
            h.nameTextView.setText(contact.getEmails()[0]);
        } else {
            h.nameTextView.setText("");
        }


        // Both branches set the image, so a recycled holder never keeps the previous contact's
        // photo.
        if (contact.getPhoto() != null) {
            Bitmap bmp = getBitmapFromBase64(contact.getPhoto());
            h.photoImageView.setImageBitmap(bmp);
        } else {
            h.photoImageView.setImageResource(R.drawable.image_dummy_contact_list_photo);
        }
    }

    private Bitmap getBitmapFromBase64(String base64Image) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, and
        // that null is passed on to the image view.
        byte[] imageAsBytes = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The position passed here is the adapter position at the moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
