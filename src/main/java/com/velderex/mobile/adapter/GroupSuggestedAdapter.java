/*
 * Shows suggested groups from a cursor as a grid of cover images with titles, and a tap opens that
 * group's screen. The constructor computes one cell width from the display width and a padding
 * dimension. It stores the width in a static field that each holder reads when it sizes its views.
 * The width must therefore be computed before holders are made, and the adapter built most
 * recently sets the width for all holders.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Group;

/**
 * Adapter for the grid of suggested groups
 */

public class GroupSuggestedAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * Static, so shared by every instance; each new adapter overwrites it.
     */
    private static int widthImage;

    public GroupSuggestedAdapter(Context context, Cursor c) {
        super(context, c);

        Resources resource = context.getResources();
        int padding = resource.getDimensionPixelSize(2131165260);
        this.context = context;

        // Two cells per row. A 1080 px display with 40 px of padding gives (1080 - 40) / 2 = 520
        // px per cell.
        widthImage = (VeldeRexApp.sDisplayWidth - padding) / 2;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 333 builds a group tile that keeps the adapter's context for starting
        // activities; other types go to the superclass.
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493037, parent, false);
            return (VH) new ViewHolder(itemView, context);
        } else {
            return (VH) super.onCreateViewHolder(parent, viewType);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof ViewHolder) {
            // Begin using data
            ViewHolder viewHolder = (ViewHolder) holder;
            // getColumnIndexOrThrow makes a missing column fail at once with
            // IllegalArgumentException instead of reading index -1.
            String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover"));

            Glide.with(context)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(2131230869)
                    .centerCrop()
                    .dontAnimate()
                    .into(viewHolder.photo);

            viewHolder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            // groupid is stored on the holder because the click handler opens the group screen
            // with it.
            viewHolder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("groupid"));

        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // recycle
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Cancels any pending cover load so it cannot land on a tile reused for another group.
            Glide.clear(viewHolder.photo);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        RelativeLayout container;
        ImageView photo;
        TextView title;
        Context context;
        String groupId;

        ViewHolder(View view, Context context) {
            super(view);
            this.context = context;

            container = (RelativeLayout) view.findViewById(R.id.container);
            photo = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(com.facebook.login.R.id.title);
            container.setOnClickListener(this);

            ViewGroup.LayoutParams lp = photo.getLayoutParams();
            // The photo is 3:2. With a 520 px width the height is 2 * 520 / 3 = 1040 / 3 = 346 px
            // after integer division.
            lp.width = widthImage;
            lp.height = 2 * widthImage / 3;

            lp = container.getLayoutParams();
            lp.width = widthImage;
        }

        @Override
        public void onClick(View view) {
            if (view == container) {
                // Starts the single-fragment activity with the Group content URI and this tile's
                // groupid as extras.
                context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                        .putExtra("uri", Group.CONTENT_URI)
                        .putExtra("groupid", groupId));
            }
        }
    }
}
