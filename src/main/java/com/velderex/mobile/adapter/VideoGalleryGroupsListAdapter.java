/*
 * Lists video folders with their item counts and bolds the one last picked. The LinkedHashMap of
 * name to count is copied into parallel key and value arrays in insertion order, so a row position
 * indexes both. A row click reports the folder name to the listener and then records it as the
 * active key, and the bold styling follows on the next bind. The active key is static and is reset
 * to the all-pictures string each time an adapter is built.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;

import java.util.LinkedHashMap;

/**
 * RecyclerView adapter for mobile, containing a list of available video "buckets" in the photo gallery
 * on the user's device.
 */
public class VideoGalleryGroupsListAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter {

    private LinkedHashMap<String, Integer> dataset;
    private String[] datasetKeys;
    private Integer[] datasetValues;
    /**
     * Shared across instances and compared with row keys by equals, so only a label that exactly
     * matches a map key is bolded.
     */
    private static String activeKey;

    private ElementClickedListener eclInterface;

    public VideoGalleryGroupsListAdapter(LinkedHashMap dataSource, ElementClickedListener ecl, Context ctx) {
        this.dataset = dataSource;
        // A null map leaves both arrays empty, matching the zero count from getItemCount.
        this.datasetKeys = this.dataset != null ? this.dataset.keySet().toArray(new String[this.dataset.size()]) : new String[0];
        this.datasetValues = this.dataset != null ? this.dataset.values().toArray(new Integer[this.dataset.size()]) : new Integer[0];
        this.eclInterface = ecl;
        activeKey = ctx.getString(R.string.picturesAll);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_video_folder_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        vh.ecl = this.eclInterface;
        return vh;
    }

    /**
     * Rebuilds both arrays the same way as the constructor and rebinds every row; the active key
     * is kept even if the new map lacks it.
     */
    public void swapDataset(LinkedHashMap<String, Integer> dataSource) {
        this.dataset = dataSource;
        this.datasetKeys = this.dataset != null ? this.dataset.keySet().toArray(new String[this.dataset.size()]) : new String[0];
        this.datasetValues = this.dataset != null ? this.dataset.values().toArray(new Integer[this.dataset.size()]) : new Integer[0];
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder thisHolder = (ViewHolder) holder;
            thisHolder.keyStr = this.datasetKeys[position];

            //Ensure less than 70% screen width
            thisHolder.groupName.setText(thisHolder.keyStr);
            // Multiplying before dividing keeps precision: a 1080 px display gives 7560 / 10 = 756
            // px.
            thisHolder.groupName.setMaxWidth(VeldeRexApp.sDisplayWidth * 7 / 10);
            thisHolder.groupName.setSingleLine();
            thisHolder.groupName.setHorizontallyScrolling(false);
            thisHolder.groupName.setEllipsize(TextUtils.TruncateAt.END);

            thisHolder.groupElementCount.setText(this.datasetValues[position].toString());

            // Both typefaces are set on every bind, so a recycled row never keeps the bold style
            // of a previous folder.
            if (thisHolder.keyStr.equals(activeKey)) {
                thisHolder.groupName.setTypeface(null, Typeface.BOLD);
                thisHolder.groupElementCount.setTypeface(null, Typeface.BOLD);
            } else {
                thisHolder.groupName.setTypeface(null, Typeface.NORMAL);
                thisHolder.groupElementCount.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (this.dataset != null) return this.dataset.size();
        else return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout container;
        TextView groupName;
        TextView groupElementCount;

        String keyStr;

        ElementClickedListener ecl;

        ViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.galleryGroupItem);
            this.groupName = itemView.findViewById(R.id.galleryGroupName);
            this.groupElementCount = itemView.findViewById(R.id.galleryGroupNoOfElements);

            this.container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the container has this click listener, and nothing happens without an element
            // listener.
            if (v == this.container && this.ecl != null) {
                this.ecl.onElementClicked(this.keyStr);
                // Set after the callback, so if the callback throws the highlight does not move.
                activeKey = this.keyStr;
            }
        }
    }

    public interface ElementClickedListener {
        void onElementClicked(String name);
    }
}
