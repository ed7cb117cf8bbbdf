/*
 * Shows pattern thumbnails for one category, with an extra first cell of id 0 for "no pattern". A
 * CursorAdapter is used only to position the cursor, so list position p maps to cursor row p-1 and
 * the item count is the row count plus one. The selected id and the listener are static, so every
 * PatternAdapter instance shares them. Tapping a cell with a different id stores it, notifies the
 * listener with that pattern's id, url, name and category, then redraws this adapter.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.ViewHolder> {
    private Context context;
    /**
     * It is static so one selection is shared across the adapters of all categories. It starts at
     * 0, which matches the "no pattern" cell, so that cell shows the border until another pattern
     * is picked.
     */
    private static int selectedPatternId;
    private int categoryId;
    private String categoryName;
    private PatternCursorAdapter patternCursorAdapter;
    /**
     * This is shared by all instances, and setPatternChangedListener replaces it for every one of
     * them. While it is null, a click only updates the selection and redraws.
     */
    private static PatternChangedListener patternChangedListener;

    public PatternAdapter(Context context, Cursor c, int categoryId, String categoryName) {
        this.context = context;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        // The inner adapter's newView and bindView are empty. Only getItem and getCount are used,
        // to move through and count the cursor.
        patternCursorAdapter = new PatternCursorAdapter(context, c, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493099, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            // first item is the "no pattern" choice
            holder.patternId = 0;
            holder.imgPattern.setImageResource(2131230844);
            holder.selectionBorder.setVisibility(selectedPatternId == holder.patternId ? View.VISIBLE : View.INVISIBLE);
            // The url is cleared so a recycled holder does not carry a url from an earlier
            // thumbnail row.
            holder.patternUrl = null;

        } else {
            // The position is shifted by one for the extra first cell. For example, position 3
            // reads cursor row 2. getItem moves the cursor and returns it.
            Cursor c = (Cursor) patternCursorAdapter.getItem(position - 1);
            holder.patternId = c.getInt(c.getColumnIndex("_id"));
            holder.patternName = c.getString(c.getColumnIndex("pattern"));
            holder.patternCatId = c.getInt(c.getColumnIndex("categoryid"));
            holder.patternCatName = categoryName;
            Glide.with(context)
                    .load(c.getString(c.getColumnIndex("thumb")))
                    .placeholder(2131231499)
                    .into(holder.imgPattern);
            holder.selectionBorder.setVisibility(selectedPatternId == holder.patternId ? View.VISIBLE : View.INVISIBLE);
            // patternName and patternUrl are both read from the same "pattern" column.
            holder.patternUrl = c.getString(c.getColumnIndex("pattern"));
        }
    }

    @Override
    public int getItemCount() {
        // For example, a cursor with 5 rows gives 6 cells, the first being "no pattern".
        return patternCursorAdapter.getCount() + 1;
    }

    public static void setPatternChangedListener(PatternChangedListener patternChangedListener) {
        PatternAdapter.patternChangedListener = patternChangedListener;
    }

    class PatternCursorAdapter extends CursorAdapter {

        public PatternCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgPattern;
        View selectionBorder;
        String patternUrl;
        int patternId;
        String patternName;
        int patternCatId;
        String patternCatName;

        ViewHolder(View itemView) {
            super(itemView);
            imgPattern = (ImageView) itemView.findViewById(2131296789);
            selectionBorder = itemView.findViewById(2131296357);
            imgPattern.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Tapping the cell that is already selected does nothing, so the listener is not fired
            // twice for one choice.
            if (patternId != selectedPatternId) {
                selectedPatternId = patternId;
                if (patternChangedListener != null) {
                    patternChangedListener.onPatternChanged(patternId, patternUrl, patternName, patternCatId, patternCatName);
                }
                // A full refresh moves the border: on rebind, the old cell hides it and this one
                // shows it. Only this adapter is refreshed, and other instances see the new static
                // value when they next bind.
                PatternAdapter.this.notifyDataSetChanged();
            }
        }
    }

    public interface PatternChangedListener {
        void onPatternChanged(int patternId, String patternUrl, String patternName, int patternCatId, String patternCatName);
    }
}
