/*
 * Shows cursor rows as square cards in a RecyclerView, loading the "image" column into the icon
 * with Glide and "categoryname" into the title. The constructor works out one side length that
 * every holder uses. Clicking a card sends the row's "categoryid" to the hosting Context through
 * MyFrameCallback.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.callback.MyFrameCallback;

public class MyFrameAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public MyFrameAdapter(Context ctx, Cursor c) {
        super(ctx, c);
        context = ctx;
        // The side length is the display width minus four times this dimension, divided by three
        // and rounded. For example, a width of 1080 and a dimension of 12 px give (1080 - 48) / 3
        // = 344.
        int dimen = ctx.getResources().getDimensionPixelSize(2131165571);
        dimen = VeldeRexApp.sDisplayWidth - (dimen * 4);
        float target = dimen / 3.0f;
        targetSize = Math.round(target);
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // standard grid item view type
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(2131493053, parent, false);

            return (VH) new MyFrameAdapter.ViewHolder(itemView);
        }

        // Other view types come from CursorRecyclerAdapter, so onBindViewHolder must ignore
        // holders that are not this ViewHolder.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        return (VH) holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof MyFrameAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("image")))
                    .into(vh.icon);

            vh.name.setText(cursor.getString(cursor.getColumnIndex("categoryname")));
            // The id is stored on the holder because the click listener is set only once. On click
            // it reads whatever row was bound last, and it is null before the first bind.
            vh.frameId = cursor.getString(cursor.getColumnIndex("categoryid"));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        String frameId;
        CardView cardView;

        ViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            cardView = (CardView) view.findViewById(R.id.layout_card);

            // The item was inflated with a parent, so the icon already has layout params. They are
            // edited in place to make it targetSize square.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;

            // The cast throws ClassCastException if the Context does not implement
            // MyFrameCallback.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyFrameCallback) context).onMyFrameClicked(frameId);
                }
            });
        }
    }
}
