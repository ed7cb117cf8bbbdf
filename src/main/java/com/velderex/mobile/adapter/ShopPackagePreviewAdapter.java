/*
 * Fills a grid with package preview images from the cursor's preview_image column, using its own
 * item layout. Each image is sized to the same square used by the shop grids. Holders carry no id
 * and no click handling.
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
import com.velderex.mobile.VeldeRexApp;

public class ShopPackagePreviewAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public ShopPackagePreviewAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // Square side: display width minus four paddings, divided by three and rounded, e.g. (1080
        // - 48) / 3 = 344.
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - padding * 4;
        targetSize = Math.round(targetSize / 3.0f);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 333 gets the preview layout; any other type is delegated to
        // CursorRecyclerAdapter and left untouched by onBindViewHolder.
        if(viewType == 333){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493100, parent, false);
            return (VH) new ViewHolder(v);
        }
        return (VH) super.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ShopPackagePreviewAdapter.ViewHolder) {
            ViewHolder itemViewHolder = (ViewHolder) viewHolder;
            String thumb = cursor.getString(cursor.getColumnIndex("preview_image"));
            Glide.with(context).load(thumb).into(itemViewHolder.icon);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(2131297043);
            // Set once per holder, so recycled previews keep the same square.
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;
        }
    }
}
