/*
 * Shows the stickers of one category from a database cursor, one square image per row, and reports
 * taps to the hosting context. The adapter holds the category id and name given at construction.
 * Each bind copies them onto the holder along with the row's _id and file path, so onClick can
 * pass all four to StickerSelectionListener without touching the cursor.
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
 * Cursor backed adapter showing the stickers of one category; a tap is passed to the
 * hosting {@link StickerSelectionListener}.
 * @see  CursorRecyclerAdapter
 */
public class StickerAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView imgSticker;
        int stickerId;
        String stickerUrl;
        int categoryId;
        String categoryName;
        Context context;

        ViewHolder(View view) {
            super(view);

            // The holder keeps the view's context, and that is the context checked for the
            // listener on tap.
            context = view.getContext();
            
            int padding = context.getResources().getDimensionPixelSize(2131165401);
            // The cell size is computed per holder from a different padding dimension than the
            // shop adapters use. For example, a 1080 px width with 10 px padding gives (1080 - 40)
            // / 3 ≈ 346.67, which rounds to 347.
            int targetSize =  VeldeRexApp.sDisplayWidth - (padding * 4);
            targetSize = Math.round(targetSize / 3.0f);

            imgSticker = (ImageView) view.findViewById(2131296789);
            imgSticker.setOnClickListener(this);

            ViewGroup.LayoutParams params = imgSticker.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;

        }

        @Override
        public void onClick(View view) {

            // If the context does not implement the listener, the tap is ignored rather than
            // failing.
            if (context instanceof StickerSelectionListener){
                ((StickerSelectionListener)context).onStickerSelected(stickerId, stickerUrl, categoryId,categoryName);
            }
        }
    }

    private int categoryId;
    private String categoryName;


    public StickerAdapter(Context context, Cursor c, int categoryId, String categoryName) {
        super(context, c);
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(2131493105, parent, false);
        // Every view type gets this holder, so the unchecked cast in onBindViewHolder succeeds for
        // holders made here.
        return (VH)new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        ViewHolder vh = (ViewHolder)viewHolder;
        vh.stickerId = cursor.getInt(cursor.getColumnIndex("_id"));

        // Glide is tied to the application context here, so the load is not cancelled along with
        // an activity's lifecycle.
        Glide.with(VeldeRexApp.getInstance().getApplicationContext())
                .load(cursor.getString(cursor.getColumnIndex("file")))
                .fitCenter()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(2131231533)
                .into(vh.imgSticker);

        vh.stickerUrl = cursor.getString(cursor.getColumnIndex("file"));

        vh.categoryId = categoryId;
        vh.categoryName = categoryName;
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
    }

    public interface StickerSelectionListener{
        void onStickerSelected(int stickerId, String stickerUrl, int categoryId, String categoryName);
    }

}
