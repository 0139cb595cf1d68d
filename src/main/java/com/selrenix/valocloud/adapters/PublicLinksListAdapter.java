/*
 * Binds a list of public external links to RecyclerView rows, each showing the link text and a
 * line built from the creation date and an optional comment. Taps on the row block and on the menu
 * icon go to separate listener methods, and are ignored when no listener was given. swipeList
 * replaces the list and rebinds every row.
 */
package com.selrenix.valocloud.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.model.PublicExternalLinkList;
import com.selrenix.valocloud.utils.Util;

public class PublicLinksListAdapter extends RecyclerView.Adapter<PublicLinksListAdapter.ViewHolder> {
    private PublicExternalLinkList mExternalLinks;
    private OnItemClickListener mListener;

    public PublicLinksListAdapter(PublicExternalLinkList externalLinks, OnItemClickListener listener) {
        mExternalLinks = externalLinks;
        mListener = listener;
    }

    /**
     * Replaces the backing list and redraws all rows from it.
     */
    public void swipeList(PublicExternalLinkList externalLinks){
        mExternalLinks = externalLinks;
        notifyDataSetChanged();
    }

    @Override
    public PublicLinksListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_public_list_link, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.fillItem(mExternalLinks.get(position));
    }

    @Override
    public int getItemCount() {
        return mExternalLinks.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView linkTextView;
        TextView infoTextView;
        ImageView menuImageView;
        LinearLayout itemBlock;

        public ViewHolder(View itemView) {
            super(itemView);
            linkTextView = itemView.findViewById(R.id.linkTextView);
            infoTextView = itemView.findViewById(R.id.infoTextView);
            menuImageView = itemView.findViewById(R.id.menuImageView);
            itemBlock = itemView.findViewById(R.id.linearLayout);
            itemBlock.setOnClickListener(this);
            menuImageView.setOnClickListener(this);
        }

        public void fillItem(PublicExternalLink link) {
            linkTextView.setText(link.getLinkText());
            // Builds "date" or "date | comment"; a null comment adds nothing.
            String comment = new StringBuilder().append(Util.getTimeZone(link.getCreatedAt())).append(link.getComment() == null ? "" : " | " + link.getComment()).toString();
            infoTextView.setText(comment);
        }

        @Override
        public void onClick(View v) {
            // The ids are compared so that one handler can serve both the row block and the menu
            // icon; other views send no event.
            if(R.id.menuImageView == v.getId()) {
                if(mListener != null){
                    mListener.onItemMenuClick(v, getAdapterPosition());
                }
            } else if(R.id.linearLayout == v.getId()) {
                if(mListener != null){
                    mListener.onItemClick(v, getAdapterPosition());
                }
            }
        }
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
        void onItemMenuClick(View view, int position);
    }
}
