/*
 * Shows the GPUImageFilterTools filter list as a row of icons with titles, and marks one row as
 * selected with a border. Each holder passes its click to the adapter's inner listener. That
 * listener records the chosen type and position, hands them to the outside listener and redraws
 * the list so the border moves. The selected position is static, so every instance of this adapter
 * shares it, and the constructor resets it to 0.
 */
package com.velderex.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.mobile.R;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

public class FilterAdapter extends RecyclerView.Adapter {

  private GPUImageFilterTools.FilterType selectedFilter = GPUImageFilterTools.FilterType.NORMAL;
  private FilterChangedListener changedListener;
  private FilterChangedListener innerListener;

  /**
   * Static, so a new adapter or a setSelectedPosition call on any instance changes which row every
   * instance highlights.
   */
  private static int selectedPosition;

  public FilterAdapter() {
    selectedPosition = 0;
    // Every holder gets this one listener, so all clicks go through the same record-then-forward
    // path.
    innerListener = new FilterChangedListener() {
      @Override public void onFilterChanged(GPUImageFilterTools.FilterType filterType,int position) {
        selectedFilter = filterType;
        selectedPosition = position;
        if (changedListener != null) {
          changedListener.onFilterChanged(filterType, position);
          // Rebinding every row is what moves the border. This call sits inside the null check, so
          // with no outer listener set the stored position changes but the rows are not redrawn.
          notifyDataSetChanged();
        }
      }
    };
  }

  /**
   * Does not notify the adapter, so rows show the new border only when they are next bound.
   */
  public void setSelectedPosition(int selectedPosition) {
    FilterAdapter.selectedPosition = selectedPosition;
  }

  public void setOnFilterChangedListener(FilterChangedListener listener) {
    changedListener = listener;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View v = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.filter_view_adapter_item, viewGroup, false);
    return new ViewHolder(v);
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // Rows past the end of the names list are left as inflated, with no title, icon or border
    // state.
    if (position < GPUImageFilterTools.filters.getNames().size()) {
      ViewHolder holder = (ViewHolder) viewHolder;
      holder.txtTitle.setText(GPUImageFilterTools.filters.getNames().get(position));
      holder.type = GPUImageFilterTools.filters.getFilters().get(position);
      holder.filterIcon.setImageResource(GPUImageFilterTools.filters.getSampleResIds().get(position));
      holder.changedListener = innerListener;
      if (position == selectedPosition) {
        holder.selectedBorder.setVisibility(View.VISIBLE);
      } else {
        holder.selectedBorder.setVisibility(View.GONE);
      }
    }
  }

  @Override public int getItemCount() {
    return GPUImageFilterTools.filters.getNames().size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener {

    View selectedBorder;
    TextView txtTitle;
    ImageView filterIcon;
    GPUImageFilterTools.FilterType type;
    FilterChangedListener changedListener;

    ViewHolder(View itemView) {
      super(itemView);
      filterIcon = (ImageView) itemView.findViewById(R.id.filter_icon_image);
      txtTitle = (TextView) itemView.findViewById(R.id.filter_title_text);
      selectedBorder = itemView.findViewById(R.id.filter_icon_red_border);
      itemView.setOnClickListener(this);
    }

    /**
     * getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the holder's position is
     * not yet known, and that value is forwarded as is.
     */
    @Override public void onClick(View v) {
      if (changedListener != null) {
        changedListener.onFilterChanged(type,getAdapterPosition());
      }
    }
  }

  public interface FilterChangedListener {
    void onFilterChanged(GPUImageFilterTools.FilterType filterType,int postion);
  }
}
