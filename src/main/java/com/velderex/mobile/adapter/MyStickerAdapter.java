/*
 * Shows cursor rows as square cards in a RecyclerView, loading the "image" column with Glide and
 * the "name" column as the title. All holders share one icon size worked out in the constructor.
 * Clicking a card hands the row's "_id" to the hosting Context through
 * MyFrameCallback.onMyStickerClicked.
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

public class MyStickerAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public MyStickerAdapter(Context ctx, Cursor c) {
        super(ctx, c);
        context = ctx;
        // The icon side is the display width minus four of these dimensions, split three ways and
        // rounded. For example, 1080 px and 12 px give (1080 - 48) / 3 = 344.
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

            return (VH) new MyStickerAdapter.ViewHolder(itemView);
        }

        // Holders for other view types come from the superclass, which is why binding checks the
        // holder's class.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        return (VH) holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof MyStickerAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("image")))
                    .into(vh.icon);

            vh.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            // Keeping the id on the holder lets the single listener set at creation follow
            // recycling. It sends the last bound row's id, or null before any bind.
            vh.stickerCategoryId = cursor.getString(cursor.getColumnIndex("_id"));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        String stickerCategoryId;
        CardView cardView;

        ViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            cardView = (CardView) view.findViewById(R.id.layout_card);

            // Inflation against the parent has already given the icon layout params, which are
            // changed in place to a targetSize square.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;

            // The click casts the Context to MyFrameCallback and throws ClassCastException if it
            // does not implement it.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyFrameCallback) context).onMyStickerClicked(stickerCategoryId);
                }
            });
        }
    }
}
