/*
 * Shows cursor rows as square cards in a RecyclerView, loading the "categoryimage" column with
 * Glide and "categoryname" as the title. It sizes every holder's icon to one side length computed
 * in the constructor. A card click passes the row's "categoryid" to the hosting Context through
 * MyFrameCallback.onMyPatternClicked.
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

public class MyPatternAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public MyPatternAdapter(Context ctx, Cursor c) {
        super(ctx, c);
        context = ctx;
        // The side is (display width - 4 × this dimension) / 3, rounded. For example, 1080 and 12
        // px give 344.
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

            return (VH) new MyPatternAdapter.ViewHolder(itemView);
        }

        // View types other than 333 are left to CursorRecyclerAdapter, and onBindViewHolder skips
        // the holders it creates.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        return (VH) holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof MyPatternAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("categoryimage")))
                    .into(vh.icon);

            vh.name.setText(cursor.getString(cursor.getColumnIndex("categoryname")));
            // The listener reads this field only at click time, so a recycled holder reports the
            // row bound most recently, or null if nothing has been bound yet.
            vh.patternCategoryId = cursor.getString(cursor.getColumnIndex("categoryid"));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        String patternCategoryId;
        CardView cardView;

        ViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            cardView = (CardView) view.findViewById(R.id.layout_card);
            // A ClassCastException is raised on click if the Context does not implement
            // MyFrameCallback.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyFrameCallback) context).onMyPatternClicked(patternCategoryId);
                }
            });

            // The icon's params come from inflation against the parent. Editing them here makes
            // the icon targetSize square before the first layout.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;
        }
    }
}
