/*
 * Fills a RecyclerView from a database cursor with square sticker images, each a third of the
 * screen width after padding. The constructor computes the cell size once. onCreateViewHolder
 * inflates the sticker cell only for view type 333 and otherwise defers to the base cursor
 * adapter. onBindViewHolder uses Glide to load the cursor's file column into that cell's image.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velderex.mobile.VeldeRexApp;

/**
 * Cursor backed adapter showing sticker previews in a three column grid.
 * @see  CursorRecyclerAdapter
 */
public class ShopStickerPreviewAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter{

    private Context context;
    private int targetSize;


    public ShopStickerPreviewAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        // Worked example: with a 1080 px display and 12 px padding, 1080 - 48 = 1032, which the
        // next line rounds to 344 px per cell.
        targetSize = VeldeRexApp.sDisplayWidth - (padding * 4);
        targetSize = Math.round(targetSize / 3.0f);
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext()).inflate(2131493105, parent, false);
            return (VH) new ShopStickerPreviewAdapter.ViewHolder(v);
        }
        // Other view types get whatever holder the base adapter builds, and the bind step below
        // leaves those holders untouched.
        return (VH) super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {


        if (viewHolder instanceof ShopStickerPreviewAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) viewHolder;

            Glide.with(context)
                    .load(cursor.getString(cursor.getColumnIndex("file")))
                    .fitCenter()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(2131231533)
                    .into(vh.icon);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(2131296789);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            // The image is forced square at the computed size by changing the inflated layout
            // params in place, before the view is first laid out.
            params.width = targetSize;
            params.height = targetSize;
        }
    }

}
