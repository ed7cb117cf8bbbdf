/*
 * Wraps the caller's adapter in HeaderFooterAdapter, which orders the grid's positions as header
 * rows, then items padded to a whole row, then footer rows. Each header or footer view is held in
 * a FullWidthLayout, which the wrapper returns as the first cell of its row. The column count is
 * read back after each measure, and a change notifies the wrapper so positions are recomputed.
 * Adding or removing headers and footers notifies it too.
 */
package com.velderex.mobile.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with full-width header and footer rows. Each header or footer takes a whole row: the
 * view sits in the row's first cell, stretched to the grid's width, and the other cells stay
 * empty. getAdapter() returns the wrapping adapter, whose positions count those rows; its getItem
 * is null for them.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<FullWidthLayout> headers = new ArrayList<>();
    private final List<FullWidthLayout> footers = new ArrayList<>();
    private HeaderFooterAdapter wrapper;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Works before or after setAdapter, since the wrapper reads the header and footer lists on
     * every call.
     */
    public void addHeaderView(View view) {
        headers.add(new FullWidthLayout(view));
        changed();
    }

    public void addFooterView(View view) {
        footers.add(new FullWidthLayout(view));
        changed();
    }

    public boolean removeHeaderView(View view) {
        return remove(headers, view);
    }

    public boolean removeFooterView(View view) {
        return remove(footers, view);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    public int getFooterViewCount() {
        return footers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrapper = adapter == null ? null : new HeaderFooterAdapter(adapter);
        super.setAdapter(wrapper);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Columns are known only after GridView has measured. A change, say from 3 to 2, shifts
        // every cell, so the wrapper is refreshed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (wrapper != null && getNumColumns() > 0 && getNumColumns() != wrapper.columns) {
            wrapper.columns = getNumColumns();
            wrapper.notifyDataSetChanged();
        }
    }

    private boolean remove(List<FullWidthLayout> list, View view) {
        for (int i = 0; i < list.size(); i++) {
            // Compares against the view the caller added, which is the holder's only child.
            if (list.get(i).getChildAt(0) == view) {
                // removeAllViews detaches the view so it can later be given another parent.
                list.remove(i).removeAllViews();
                changed();
                return true;
            }
        }
        return false;
    }

    private void changed() {
        if (wrapper != null) wrapper.notifyDataSetChanged();
    }

    /**
     * Holds a header or footer and measures it across the grid's whole inner width.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(View view) {
            super(GridViewWithHeaderAndFooter.this.getContext());
            // A view can have only one parent, so it is detached from its current one first.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            addView(view);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Reads the grid's measured width, so it relies on the grid having been measured
            // before its cells.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        int columns;
        private int observers;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderFooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // At least 1, because getNumColumns can be below 1 before the grid's first measure and
            // the counts below divide by columns.
            columns = Math.max(1, getNumColumns());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver o) {
            super.registerDataSetObserver(o);
            // Listens on the wrapped adapter only from the first observer until the last one
            // leaves, so each change is forwarded once, however many observers there are.
            if (observers++ == 0) adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver o) {
            super.unregisterDataSetObserver(o);
            if (--observers == 0) adapter.unregisterDataSetObserver(observer);
        }

        private int itemCells() {
            int count = adapter.getCount();
            // Rounds up to whole rows: 7 items in 3 columns take 9 cells, the last two empty.
            return (count + columns - 1) / columns * columns;
        }

        /**
         * The index into the wrapped adapter, or -1 for header, footer and empty cells.
         */
        private int adapterPosition(int position) {
            // Example with 1 header and 3 columns: positions 0 to 2 form the header row, so
            // position 3 is item 0.
            int p = position - headers.size() * columns;
            return p >= 0 && p < adapter.getCount() ? p : -1;
        }

        @Override
        public int getCount() {
            // Example: 1 header, 1 footer, 7 items, 3 columns give 3 + 3 + 9 = 15 cells.
            return (headers.size() + footers.size()) * columns + itemCells();
        }

        @Override
        public Object getItem(int position) {
            int p = adapterPosition(position);
            return p >= 0 ? adapter.getItem(p) : null;
        }

        @Override
        public long getItemId(int position) {
            int p = adapterPosition(position);
            return p >= 0 ? adapter.getItemId(p) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int p = adapterPosition(position);
            // Header, footer and padding cells are marked ignore, so GridView never recycles them
            // as item views.
            return p >= 0 ? adapter.getItemViewType(p) : ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header, footer and empty cells are disabled, so not every position is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int p = adapterPosition(position);
            return p >= 0 && adapter.isEnabled(p);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = adapterPosition(position);
            if (p >= 0) return adapter.getView(p, convertView, parent);
            int headerCells = headers.size() * columns;
            int footerStart = headerCells + itemCells();
            // With 3 columns, cell 0 returns the first header and cells 1 and 2 get empty views.
            // In the 15-cell example, footerStart is 12, so cell 12 holds the footer.
            if (position < headerCells && position % columns == 0) {
                return headers.get(position / columns);
            }
            if (position >= footerStart && (position - footerStart) % columns == 0) {
                return footers.get((position - footerStart) / columns);
            }
            // An invisible view keeps the cell's place; its ignored type keeps it from being
            // reused.
            View empty = new View(parent.getContext());
            empty.setVisibility(INVISIBLE);
            return empty;
        }
    }
}
