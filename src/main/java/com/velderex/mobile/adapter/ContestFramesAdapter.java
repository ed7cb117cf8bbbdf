/*
 * Binds cursor rows to clickable contest banner cards in a RecyclerView, and leaves every other
 * view type to the CursorRecyclerAdapter superclass. onBindViewHolder copies the row's banner URL,
 * names, ids, rules and description into the holder, then loads the banner with Glide. Tapping a
 * card packs those stored holder values into a Bundle and passes it to the OnItemClickListener
 * given to the constructor.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.data.ContestFrames;

public class ContestFramesAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    /**
     * Receives the Bundle built on a banner tap, with keys bannerUrl, url, rules, categoryId,
     * frameCategoryId, categoryName and contestUri.
     */
    public interface OnItemClickListener {
        void onBannerClicked(Bundle args);
    }

    private String TAG = ContestFramesAdapter.class.getSimpleName();

    private OnItemClickListener onItemClickListener;

    /**
     * The listener is stored as given and is called from ViewHolder.onClick without a null check,
     * so it must be non-null before any card is tapped.
     */
    public ContestFramesAdapter(Context context, Cursor c, OnItemClickListener listener) {
        super(context, c);
        onItemClickListener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 inflates a banner card; any other view type is created by the
        // superclass.
        if (viewType == 333) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contest_frame_item, parent, false);
            return (VH) new ViewHolder(view);
        } else return (VH) super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Holders of other types are not touched here; banner holders read the cursor, which must
        // already be positioned on this item's row.
        if (holder instanceof ContestFramesAdapter.ViewHolder){
            ViewHolder itemHolder = (ViewHolder) holder;
            // The row values are kept on the holder so onClick can build its Bundle later without
            // the cursor, which moves on as other rows are bound.
            itemHolder.bannerUrl = cursor.getString(cursor.getColumnIndex("bnr"));
            Glide.with(context).load(itemHolder.bannerUrl).into(itemHolder.banner);
            itemHolder.title.setText(cursor.getString(cursor.getColumnIndex("categoryname")));
            // ctst must hold a number, because onClick parses it with Long.valueOf to build the
            // contest URI.
            itemHolder.contestId = cursor.getString(cursor.getColumnIndex("ctst"));
            itemHolder.categoryId = cursor.getString(cursor.getColumnIndex("categoryid"));
            itemHolder.categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
            itemHolder.rules = cursor.getString(cursor.getColumnIndex("rule"));
            itemHolder.urlDesc = cursor.getString(cursor.getColumnIndex("desc"));
            final StringBuilder sb = new StringBuilder();
            sb.append(itemHolder.getAdapterPosition()).append("\n")
            .append(itemHolder.contestId).append("\n")
            .append(itemHolder.categoryId);
        }
    }

    /**
     * Holds one card's views plus the row values copied in by onBindViewHolder; it is an inner
     * class so onClick can reach the adapter's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        String bannerUrl;
        String contestId;
        String categoryId;
        String rules;
        String urlDesc;
        String categoryName;
        ImageView banner;
        TextView title;
        CardView container;

    public ViewHolder(View view) {
            super(view);
            banner = (ImageView) view.findViewById(R.id.banner);
            title = (TextView) view.findViewById(R.id.title);
            container = (CardView) view.findViewById(R.id.container);
            // The holder is its own click listener, and onClick checks that the view is the
            // container before acting.
            container.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (v == container) {
                Bundle args = new Bundle();
                args.putString("bannerUrl", bannerUrl);
                args.putString("url", urlDesc);
                args.putString("rules", rules);
                // The contest id travels as "categoryId", the frame category as "frameCategoryId"
                args.putString("categoryId", contestId);
                args.putString("frameCategoryId", categoryId);
                args.putString("categoryName", categoryName);
                // Long.valueOf throws NumberFormatException when contestId is null or not numeric,
                // and in that case the listener is not called.
                args.putParcelable("contestUri",
                        ContestFrames.buildUri(Long.valueOf(contestId)));
                onItemClickListener.onBannerClicked(args);
            }
        }
    }

}
