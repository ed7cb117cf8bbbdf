/*
 * Lists hashtag search results from a cursor as "#tag" rows. Every row's name view uses the single
 * click listener passed to the constructor. That listener receives only the clicked TextView,
 * whose text is the row's only data.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.mobile.R;

public class SearchHashtagAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {


    /**
     * Shared by every row; a null listener leaves the names without a click action.
     */
    View.OnClickListener clickListener;
    public SearchHashtagAdapter(Context context, Cursor cursor, View.OnClickListener clickListener) {
        super(context, cursor);
        this.clickListener=clickListener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // 333 is the view type of a regular list row
        if (viewType == 333) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.velderex_list_row_hashtag_name, parent, false);
            return (VH) new ViewHolder(itemView);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof SearchHashtagAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // Example: a hashtag column value "cat" is shown as "#cat".
            holder.mName.setText("#" + cursor.getString(cursor.getColumnIndex("hashtag")));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView mName;

        ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.txt_name);
            // Set once when the holder is created, so recycled rows keep the same listener.
            mName.setOnClickListener(clickListener);
        }

    }

}
