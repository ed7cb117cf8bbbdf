/*
 * Supplies an AdapterView with contest posts, each shown as a square photo thumbnail sized so that
 * three fit in a row. Callers fill it through add and clear. Neither method notifies the view, so
 * the display updates only after notifyDataSetChanged is called. getView loads each post's photo
 * URL with Glide.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ContestGalleryAdapter extends BaseAdapter {

    /**
     * One post with a photo URL, a video URL and a numeric id; only photo is used for display.
     */
    public class ContestPost {

        String photo;
        String video;
        int photoId;

        public int getPhotoId() {
            return photoId;
        }
    }

    public class ViewHolder {

        ImageView icon;

        /**
         * Makes the thumbnail a square of the adapter's targetSize, which the constructor sets
         * before any view is made.
         */
        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.thumb);
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;
        }
    }

    private Context context;

    private int targetSize;

    private List<ContestPost> posts = new ArrayList<ContestPost>();

    public ContestGalleryAdapter(Context context) {
        this.context = context;

        // Three thumbnails per row
        int adapterPadding = context.getResources().getDimensionPixelSize(R.dimen.gallery_adapter_padding);
        // Four paddings come off the display width and the rest is split three ways, rounded: 720
        // px with 8 px padding gives (720 - 32) / 3.0 ≈ 229.3, so 229.
        targetSize = VeldeRexApp.sDisplayWidth - (adapterPadding * 4);
        targetSize = Math.round(targetSize / 3.0f);
    }

    public void add(int id, String photo, String video) {
        ContestPost post = new ContestPost();
        post.photoId = id;
        post.photo = photo;
        post.video = video;
        posts.add(post);
    }

    public void clear() {
        posts.clear();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (posts.size() > position)
            return posts.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they change when posts are added or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh view and holder in place of convertView.
        convertView = LayoutInflater.from(context).inflate(R.layout.contest_content_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);
        // Positions past the end of the list leave the thumbnail empty.
        if(posts.size() > position) {
            ContestPost post = posts.get(position);
            viewHolder = (ViewHolder) convertView.getTag();
            Glide.with(context).load(post.photo).into(viewHolder.icon);
        }
        return convertView;
    }
}
