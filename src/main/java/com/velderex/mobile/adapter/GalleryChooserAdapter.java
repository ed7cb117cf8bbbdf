/*
 * Shows device images from a MediaStore cursor as a grid of square thumbnails and marks the
 * selected ones. In mode 1 each row is checked against the caller's selectedMediaIds list; in any
 * other mode it is checked against selectedIdSingle. Each holder sends its taps straight to the
 * MediaClickedListener and uses the boolean result to set its own check icon. Binding redraws the
 * marks from the adapter's selection state, and onViewRecycled cancels image loads for reused
 * cells.
 */
package com.velderex.mobile.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;

import java.util.List;

public class GalleryChooserAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private MediaClickedListener mediaClickedListener;
    /**
     * Read but never modified here, so a rebind shows only the selections the caller has put into
     * the list.
     */
    private List<Long> selectedMediaIds;
    private int targetWidth;
    private int mode;
    private long selectedIdSingle;

    public GalleryChooserAdapter(Context context, Cursor cursor, int rows, MediaClickedListener mediaClickedListener, List<Long> selectedMediaIds, int mode) {
        super(context, cursor);
        this.mediaClickedListener = mediaClickedListener;
        this.selectedMediaIds = selectedMediaIds;
        // Cell side in pixels: the display width split evenly by the column count, for example
        // 1080 / 4 = 270. rows must be non-zero.
        this.targetWidth = VeldeRexApp.sDisplayWidth / rows;
        this.mode = mode;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131493018, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Each holder gets the listener directly because ViewHolder is static and cannot reach the
        // adapter's fields.
        holder.mediaClickedListener = mediaClickedListener;
        ViewGroup.LayoutParams params = holder.galleryImage.getLayoutParams();
        params.width = targetWidth;
        params.height = targetWidth;
        holder.galleryImage.setLayoutParams(params);

        return (VH) holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The cursor must come from a MediaStore images query that includes the _ID and DATA
            // columns.
            long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            viewHolder.mediaId = mediaId;
            viewHolder.filePath = filePath;

            // mode 1 allows multiple selection
            if (mode == 1) {
                if (selectedMediaIds.contains(mediaId))
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                else viewHolder.selectIcon.setVisibility(View.INVISIBLE);
            } else {
                if (mediaId == selectedIdSingle)
                    viewHolder.selectIcon.setVisibility(View.VISIBLE);
                else viewHolder.selectIcon.setVisibility(View.INVISIBLE);
            }

            // The image is loaded by content uri and decoded at exactly the cell size. The resized
            // result is what gets cached on disk, and animation is off so recycled cells appear
            // without a fade.
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
            Glide.with(context)
                    .loadFromMediaStore(uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .override(targetWidth, targetWidth)
                    .dontAnimate()
                    .into(viewHolder.galleryImage);
        }
    }

    // clear Glide resource
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ViewHolder) {
            // Cancels any pending thumbnail load so that it cannot land in a cell now showing
            // another image.
            Glide.clear(((ViewHolder) holder).galleryImage);
        }
    }

    public interface MediaClickedListener {
        /**
         * Returns whether the item is selected after the tap. The tapped holder shows or hides its
         * check icon from this value.
         */
        boolean mediaClicked(Long id, String filePath);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        long mediaId;
        String filePath;

        ImageView selectIcon;
        MediaClickedListener mediaClickedListener;
        ImageView galleryImage;

        ViewHolder(View view) {
            super(view);
            galleryImage = (ImageView) view.findViewById(R.id.image);
            selectIcon = (ImageView) view.findViewById(R.id.icon_selected);
            galleryImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mediaClickedListener != null) {
                // An exception thrown by the listener is reported to Crashlytics and leaves the
                // icon unchanged.
                try {
                    boolean selected = mediaClickedListener.mediaClicked(mediaId, filePath);
                    selectIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }


}
