/*
 * Binds a fixed list of HorizontalVideoFilter items to cards with an image and a title, and
 * highlights the item whose index was passed to the constructor. Position 0 uses one layout and
 * every later position uses another; getItemViewType chooses the type and onCreateViewHolder
 * inflates the matching layout. The highlighted index is set only in the constructor, so changing
 * it means building a new adapter.
 */
package com.velderex.mobile.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.model.HorizontalVideoFilter;

import java.util.List;

public class FilterVideoAdapter extends RecyclerView.Adapter<FilterVideoAdapter.ViewHolder> {
    private List<HorizontalVideoFilter> listItem;
    /**
     * Index of the highlighted item. If it is out of range, for example -1, no row is highlighted.
     */
    private int mPosition;

    private final int CONSTANT = 0;
    private final int ADJUSTABLE = 1;

    public FilterVideoAdapter(List<HorizontalVideoFilter> listItem, int position) {
        this.listItem = listItem;
        this.mPosition = position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public RelativeLayout mAdjustableIndicator;
        public ImageView mImg;
        public View mView;
        public CardView cardView;
        public View mIndicator;

        public ViewHolder(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.tvName);
            mImg = (ImageView) v.findViewById(R.id.imgSticker);
            mView = v.findViewById(R.id.viewSelected);
            cardView = v.findViewById(R.id.cardHorizontalFilter);
            mIndicator = v.findViewById(R.id.indicator);
            // findViewById returns null when the inflated layout lacks this view, and
            // onBindViewHolder checks for that before using it.
            mAdjustableIndicator = v.findViewById(R.id.adjustableIndicator);
        }
    }

    @Override
    public FilterVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == CONSTANT) {
            layout = R.layout.sticker_category_padding_item;
        } else {
            layout = R.layout.sticker_category_transform_item;
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag is the bind position and is rewritten on every bind, because holders are
        // recycled between positions.
        holder.cardView.setTag(position);
        holder.mImg.setImageResource(listItem.get(position).getmImg());
        holder.mTextView.setText(listItem.get(position).getmTitle());
        // The selected row shows the indicator and, where its layout has one, the adjustable
        // indicator; every other row hides both.
        if(position == mPosition) {
            holder.mIndicator.setVisibility(View.VISIBLE);
            if(holder.mAdjustableIndicator != null) {
                holder.mAdjustableIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mIndicator.setVisibility(View.GONE);
            if(holder.mAdjustableIndicator != null) {
                holder.mAdjustableIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for a list of four, position 0 gets CONSTANT (padding layout) and positions 1
        // to 3 get ADJUSTABLE (transform layout).
        if (position > 0) return ADJUSTABLE;
        return CONSTANT;
    }
}
