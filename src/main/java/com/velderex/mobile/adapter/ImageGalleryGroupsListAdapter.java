/*
 * Lists gallery group names from an in-memory list and reports a tap by passing the tapped name to
 * an ElementClickedListener. One key is marked active and its row is drawn bold. setActiveKey and
 * swapDataset both replace state and call notifyDataSetChanged, so every visible row is bound
 * again. The active key starts as a string resource. The names double as keys, so if two entries
 * have the same text, both turn bold when that text is active.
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

import java.util.ArrayList;

//Lists the gallery image groups by name

public class ImageGalleryGroupsListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    public interface ElementClickedListener {
        void onElementClicked(String key);
    }

    private ArrayList<String> dataset;
    private ImageGalleryGroupsListAdapter.ElementClickedListener eclInterface;
    private Context context;
    /**
     * Compared with equals against each row's name; null or empty names are never bold.
     */
    private String activeKey;

    public void setActiveKey(String activeKey) {
        this.activeKey = activeKey;
        notifyDataSetChanged();
    }

    /**
     * The list is held by reference, so edits made to it elsewhere appear only after a notify
     * call.
     */
    public ImageGalleryGroupsListAdapter(ArrayList<String> ds, ImageGalleryGroupsListAdapter.ElementClickedListener ec, Context context) {
        dataset = ds;
        eclInterface = ec;
        this.context = context;
        // Reading the initial key needs a usable context here, before any setActiveKey call.
        activeKey = context.getString(2131755199);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131493208, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.ecl = eclInterface;
        return vh;
    }

    public void swapDataset(ArrayList<String> array) {
        dataset = array;
        notifyDataSetChanged();    //refresh the content of the list
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            // Begin using data
            ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.keyStr = dataset.get(position);
            viewHolder.groupName.setText(viewHolder.keyStr);
            // Name width is capped at 70% of the display, for example 1080 * 7 / 10 = 756 px.
            // Longer names stay on one line and end with an ellipsis.
            viewHolder.groupName.setMaxWidth(VeldeRexApp.sDisplayWidth * 7 / 10);
            viewHolder.groupName.setSingleLine();
            viewHolder.groupName.setHorizontallyScrolling(false);
            viewHolder.groupName.setEllipsize(TextUtils.TruncateAt.END);

            // Every branch sets a typeface because holders are reused; without this, a recycled
            // bold row could stay bold for a new name.
            if (viewHolder.keyStr != null && !viewHolder.keyStr.isEmpty()) {
                if (viewHolder.keyStr.equals(activeKey)) {
                    viewHolder.groupName.setTypeface(null, Typeface.BOLD);
                } else {
                    viewHolder.groupName.setTypeface(null, Typeface.NORMAL);
                }
            } else {
                viewHolder.groupName.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null dataset counts as empty, so the list can be shown before any names are supplied.
        if (dataset != null) {
            return dataset.size();
        } else {
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageGalleryGroupsListAdapter.ElementClickedListener ecl;
        String keyStr;
        RelativeLayout container;
        TextView groupName;
        TextView groupElementCount;


        ViewHolder(View view) {
            super(view);

            container = (RelativeLayout) view.findViewById(2131297396);
            groupName = (TextView) view.findViewById(2131296725);
            groupElementCount = (TextView) view.findViewById(2131296724);
            // The count view is hidden once here, and no bind shows it again.
            groupElementCount.setVisibility(View.GONE);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == container) {
                if (ecl != null) {
                    // keyStr holds the name bound last, so the callback gets exactly the text this
                    // row shows.
                    ecl.onElementClicked(keyStr);
                }
            }
        }
    }
}
