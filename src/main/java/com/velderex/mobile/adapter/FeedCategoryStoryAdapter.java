/*
 * Lists story categories from a cursor as clickable titles. Rows of view type 333 get this class's
 * holder, which keeps the row's id and name from binding so that a tap can log an analytics event
 * and open SingleFragmentToolbarActivity for that category. Other view types are built by
 * CursorRecyclerAdapter.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.StoryCategory;
import com.velderex.mobile.utils.AnalyticsUtils;

public class FeedCategoryStoryAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    public FeedCategoryStoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // 333 is the view type of cursor rows
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(2131493107, parent, false);
            return (VH) new ViewHolder(itemView, context);
        } else {
            // Holders built by the base class fail the instanceof check in onBindViewHolder, so
            // this class leaves them unbound.
            return (VH) super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        final ViewHolder holder;
        if (viewHolder instanceof ViewHolder) {
            holder = (ViewHolder) viewHolder;
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no id or
            // name column.
            holder.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            holder.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            holder.title.setText(holder.name);
        }
    }

    /**
     * Static, so it keeps the context handed in by the adapter instead of reaching an outer
     * instance.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Context context;
        TextView title;
        int id;
        String name;

        public ViewHolder(View view, Context context) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            this.context = context;

            // Only the title view takes clicks, and id and name are read at tap time, so they
            // match the most recent bind.
            title.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The category name is the event label; the extras give the started activity the
            // category content URI plus the row's id and name.
            AnalyticsUtils.trackEvent(context.getString(2131756085), context.getString(2131755246), name);
            context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                    .putExtra("uri", StoryCategory.CONTENT_URI)
                    .putExtra("id", id)
                    .putExtra("name", name));
        }
    }

}
