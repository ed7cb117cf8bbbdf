/*
 * Shows a ranked list of hashtags from a cursor, one row per cursor row, with the rank taken from
 * the cursor position. The top three rows are numbered and drawn larger and bold. Tapping a row
 * hands the displayed hashtag text, including its leading "#", to the listener set through
 * setOnItemClickListener. onViewRecycled clears any Glide request attached to the row container.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.utils.Utils;

public class FeedTrendingAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * Last bound cursor position. Rows animate only when bound at a greater position; starting at
     * -1 lets the first row animate.
     */
    private int lastPosition = -1;

    /**
     * Optional; taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        /**
         * Receives the row's shown text, including the "#" prefix.
         */
        void onItemClick(String hastag);
    }

    public FeedTrendingAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 333 gets the hashtag row; others go to CursorRecyclerAdapter.
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(2131493109, parent, false);
            return (VH) new ViewHolder(itemView);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        if (vh instanceof FeedTrendingAdapter.ViewHolder) {
            ViewHolder holder = ((ViewHolder) vh);
            // Rank is one-based: cursor position 0 shows as 1.
            int position = cursor.getPosition() + 1;
            // A null hashtag value becomes "#null" through string concatenation.
            String hastag = "#" + cursor.getString(cursor.getColumnIndex("hashtag"));
            holder.number.setText(String.valueOf(position));
            holder.hastag.setText(hastag);

            // the top three entries are numbered and emphasised
            switch (position) {
                case 1:
                    holder.number.setVisibility(View.VISIBLE);
                    holder.number.setTextSize(20);
                    holder.number.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.hastag.setTextSize(20);
                    holder.hastag.setTypeface(Typeface.DEFAULT_BOLD);
                    break;

                case 2:
                    holder.number.setVisibility(View.VISIBLE);
                    holder.number.setTextSize(18);
                    holder.number.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.hastag.setTextSize(18);
                    holder.hastag.setTypeface(Typeface.DEFAULT_BOLD);
                    break;

                case 3:
                    holder.number.setVisibility(View.VISIBLE);
                    holder.number.setTextSize(16);
                    holder.number.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.hastag.setTextSize(16);
                    holder.hastag.setTypeface(Typeface.DEFAULT_BOLD);
                    break;

                default:
                    holder.number.setVisibility(View.GONE);
                    holder.number.setTextSize(14);
                    holder.number.setTypeface(Typeface.DEFAULT);
                    holder.hastag.setTextSize(14);
                    holder.hastag.setTypeface(Typeface.DEFAULT);
                    break;
            }

            if (lastPosition < cursor.getPosition()) {
                Utils.setAnimation(context, holder.container);
            }
            lastPosition = cursor.getPosition();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder vh) {
        super.onViewRecycled(vh);
        if (vh instanceof FeedTrendingAdapter.ViewHolder) {
            ViewHolder holder = ((ViewHolder) vh);
            Glide.clear(holder.container);
        }
    }

    /**
     * Declared as an inner class so onClick reads the adapter's current onItemClickListener at tap
     * time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout container;
        TextView number;
        TextView hastag;

        ViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.container);
            number = (TextView) itemView.findViewById(R.id.number);
            hastag = (TextView) itemView.findViewById(R.id.hastag);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the hashtag back from the view, so the listener receives exactly what bind
            // displayed.
            if (onItemClickListener != null && view == container) {
                onItemClickListener.onItemClick(hastag.getText().toString());
            }
        }
    }
}
