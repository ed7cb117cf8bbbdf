/*
 * Shows the rows of a database Cursor in a RecyclerView, with lists of plain header and footer
 * views around them. Adapter positions run headers first, then one item per cursor row, then
 * footers. getItemViewType, getItemCount and onBindViewHolder all work out these bands from
 * headers.size() and the live cursor count. Header and footer views sit inside FrameLayout holders
 * made here. Subclasses supply holders for row types and bind each row through the abstract
 * onBindViewHolder(VH, Cursor) once the cursor is on that row. swapCursor replaces the data and
 * closes the cursor it replaces.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {


    protected Context context;
    //Cursor
    private Cursor mCursor;
    /**
     * True while a non-null cursor is held; together with the null check on mCursor it gates every
     * cursor read.
     */
    private boolean mDataValid;
    /**
     * Index of the _id column used for item ids, or -1 when there is no cursor.
     */
    private int mRowIdColumn;
    /**
     * Copy of headers.size(), refreshed by addHeader and removeHeader; row binding subtracts it to
     * turn an adapter position into a cursor position.
     */
    private int mHeaderSize;

    List<View> headers = new ArrayList<View>();
    List<View> footers = new ArrayList<View>();


    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        mCursor = cursor;
        mDataValid = mCursor != null;
        // getColumnIndex returns -1 rather than throwing when the cursor has no _id column.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public void addHeader(View v) {
        if (!headers.contains(v)) {
            headers.add(v);
            // The new header is last in the header band, so its position is the new size minus
            // one; for example, the third header lands at position 2.
            notifyItemInserted(headers.size()-1);
            mHeaderSize = headers.size();
        }
    }

    public void removeHeader(View v) {
        if (headers.contains(v)) {
            // The index is taken before removal, because once the view is gone indexOf would
            // return -1.
            notifyItemRemoved(headers.indexOf(v));
            headers.remove(v);
            mHeaderSize = headers.size();
        }
    }

    public boolean containsFooter(View v) {
        return footers.contains(v);
    }

    public void addFooter(View v) {
        if (!footers.contains(v)) {
            footers.add(v);
            // Footers follow headers and cursor rows: with 2 headers, 10 rows and this as the
            // first footer, the inserted position is 2 + 10 + 1 - 1 = 12.
            notifyItemInserted(headers.size() + getCursorItemCount() + footers.size()-1);
        }
    }

    public boolean removeFooter(View v) {
        if (footers.contains(v)) {
            notifyItemRemoved(headers.size() + getCursorItemCount() + footers.indexOf(v));
            footers.remove(v);
            return true;
        }

        // When the view is not a footer, the whole list is refreshed and false is returned.
        notifyDataSetChanged();

        return false;
    }

    /**
     * Gives 0 when there is no valid cursor and also when getCount throws, so position arithmetic
     * elsewhere still works.
     */
    private int getCursorItemCount() {
        if (mDataValid && mCursor != null) {
            try {
                return mCursor.getCount();
            } catch(Exception e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return headers.size() + getCursorItemCount() + footers.size();
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null) {
            if (mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIdColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Stable ids are switched on whatever the caller passes.
        super.setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Header and footer positions are always bound; cursor-row positions are bound only while
        // the cursor is open.
        if (position < headers.size() || position >= headers.size() + getCursorItemCount()
                || (mCursor != null && !mCursor.isClosed())) {

            if (position < headers.size()) {
                prepareHeaderFooter((HeaderFooterViewHolder) holder, headers.get(position));
            } else if (position >= headers.size() + getCursorItemCount()) {
                prepareHeaderFooter((HeaderFooterViewHolder) holder,
                        footers.get(position - headers.size() -
                                getCursorItemCount()));
            } else {
                if (!mDataValid) {
                    throw new IllegalStateException("this should only be called when the cursor is valid");
                }
                if (mCursor.isClosed()) {
                    return;
                }
                // Cursor rows start after the headers, so with 2 headers, position 5 reads cursor
                // row 3.
                if(mHeaderSize > 0) {
                    if (!mCursor.moveToPosition(position - mHeaderSize)) {
                        throw new IllegalStateException("couldn't move cursor to position " + (position - mHeaderSize) + " cursor size is " + mCursor.getCount());
                    }
                } else {
                    if (!mCursor.moveToPosition(position)) {
                        throw new IllegalStateException("couldn't move cursor to position " + position + " cursor size is " + mCursor.getCount());
                    }

                }

            }

            // This is reached for header and footer holders as well, so onBindViewHolder(VH,
            // Cursor) must accept holders that are not its own row type.
            if (mCursor != null && !mCursor.isClosed()) {
                onBindViewHolder(holder, mCursor);
            }
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets a full-width FrameLayout holder here; subclasses return their own
        // holder for row types and hand the rest to this method.
        FrameLayout base = new FrameLayout(parent.getContext());
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        base.setLayoutParams(layoutParams);

        return (VH) new HeaderFooterViewHolder(base);
    }

    private void prepareHeaderFooter(HeaderFooterViewHolder headerFooterViewHolder, View view) {
        headerFooterViewHolder.base.removeAllViews();
        // A view can have only one parent, so it is detached from the holder that showed it before
        // by clearing that parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeAllViews();
        }

        headerFooterViewHolder.base.addView(view);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            // 111 marks headers, 222 footers and 333 cursor rows; subclasses match on 333 to
            // create row holders.
            return 111;
        } else if (position >= headers.size() + getCursorItemCount()) {
            return 222;
        }
        return 333;
    }

    public void swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (mCursor != null) {
            // Unlike the constructor, this throws if the new cursor has no _id column.
            mRowIdColumn = cursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }

        // The old cursor is closed only after the new one is installed and observers are notified.
        if(oldCursor != null)
            oldCursor.close();
    }

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {

        FrameLayout base;

        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
            base = (FrameLayout) itemView;
        }
    }

}
