/*
 * Binds cursor rows of stickers into the same square card layout, loading the file column into the
 * image with Glide and showing the name column as the title. Cursor handling comes from
 * CursorRecyclerAdapter; this class only inflates holders and fills them from the row it is
 * handed.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;

public class DetailMyStickerAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public DetailMyStickerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        int imagePadding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - imagePadding * 4;
        // A third of the display width left after four paddings, rounded; 1080 px with 12 px
        // padding gives 344.
        targetSize = Math.round(targetSize/ 3.0f);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(2131493053, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        final ViewHolder holder;
        if (viewHolder instanceof DetailMyStickerAdapter.ViewHolder) {
            holder = (ViewHolder) viewHolder;
            // Column indexes are looked up again on every bind, and the file column's string is
            // handed to Glide as the image source.
            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("file"))).into(holder.icon);
            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);

            // Sets the image view's layout params fields directly so each sticker fills a
            // targetSize square.
            ViewGroup.LayoutParams vp = icon.getLayoutParams();
            vp.width = targetSize;
            vp.height = targetSize;
        }
    }

}
