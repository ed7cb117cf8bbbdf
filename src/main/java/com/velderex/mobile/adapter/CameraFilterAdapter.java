/*
 * Lists image filters from GPUImageFilterTools.filters, one row per name, each showing a sample
 * icon and a title. A click reports the position to the optional listener, then toggleSelection
 * marks that single position and rebinds every row so only its icon shows activated. The names,
 * sample resource ids and filter types are all read by the same position, so those lists must line
 * up, and each must be at least as long as names.
 */
package com.velderex.mobile.adapter;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.mobile.R;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

public class CameraFilterAdapter extends RecyclerView.Adapter<CameraFilterAdapter.ViewHolder> {
    /**
     * Empty at first, so no icon is activated until a click. After a toggle, it holds exactly one
     * true entry.
     */
    private SparseBooleanArray activatedItems = new SparseBooleanArray();
    private OnFilterChangedListener filterChangedListener;
    private int mViewWidth;
    private int mViewHeight;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false);

        // Records each new item's laid-out size once and then removes the listener. The method
        // name differs before API 16. Each created holder overwrites the two size fields.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mViewWidth = view.getWidth();
                    mViewHeight = view.getHeight();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.filterIcon.setImageResource(GPUImageFilterTools.filters.getSampleResIds().get(position));
        // Positions not in the array default to false, i.e. not activated.
        holder.filterIcon.setActivated(activatedItems.get(position, false));
        holder.filterTitle.setText(getFilterName(position));
    }

    @Override
    public int getItemCount() {
        return GPUImageFilterTools.filters.getNames().size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private int position = -1;

        public ImageView filterIcon;
        public TextView filterTitle;

        public ViewHolder(View view) {
            super(view);
            filterIcon = (ImageView) view.findViewById(R.id.filter_icon);
            filterTitle = (TextView) view.findViewById(R.id.filter_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            StringBuilder sb = new StringBuilder();
            sb.append("Adapter position : ");
            sb.append(getAdapterPosition());
            // getAdapterPosition returns NO_POSITION (-1) when the item has no current position,
            // and that value is then passed on as is.
            position = getAdapterPosition();
            sb = new StringBuilder();
            sb.append("Position : ");
            sb.append(position);
            if(filterChangedListener!=null){
                filterChangedListener.onFilterSelected(v, position);
            }
            // The listener runs before the highlight moves, so inside the callback the previous
            // selection is still the activated one.
            toggleSelection(position);
        }
    }

    /**
     * Uses the same index as the names and sample icons shown in onBindViewHolder.
     */
    public GPUImageFilterTools.FilterType getFilter(int position){
        return GPUImageFilterTools.filters.getFilters().get(position);
    }

    public String getFilterName(int position){
        return GPUImageFilterTools.filters.getNames().get(position);
    }

    public void toggleSelection(int position) {
        // Clearing first makes the selection single. notifyDataSetChanged rebinds every row so the
        // old highlight goes away.
        activatedItems.clear();
        activatedItems.put(position, true);
        notifyDataSetChanged();
    }

    public interface OnFilterChangedListener {
        void onFilterSelected(View view, int position);
    }
    public void setFilterChangedListener(OnFilterChangedListener filterChangedListener) {
        this.filterChangedListener = filterChangedListener;
    }
}
