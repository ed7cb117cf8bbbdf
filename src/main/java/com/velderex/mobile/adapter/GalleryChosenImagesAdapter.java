package com.velderex.mobile.adapter;

import android.content.Context;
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

/**
 * Adapter for the Gallery view, using RecyclerView.
 */
public class GalleryChosenImagesAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
    /**
     * Both layouts inflated below must contain an ImageView with id image, because the ViewHolder
     * constructor looks it up and attaches the click listener to it.
     */
    protected Context context;

    private SelectedMediaClickedListener mediaClickedListener;

    private List<Long> selectedMediaIds;
    private List<String> selectedFilePaths;

    private int targetWidth;

    private static int DELETE_ONE = 0;
    private static int DELETE_ALL = 1;

    /**
     * Constructor to set up all the necessary parameters.
     *
     * @param context
     * @param columnCount
     * @param mediaClickedListener
     * @param selectedMediaIds
     * @param selectedFilePaths
     */
    public GalleryChosenImagesAdapter(Context context, int columnCount, SelectedMediaClickedListener mediaClickedListener, List<Long> selectedMediaIds, List<String> selectedFilePaths) {
        this.context = context;
        this.mediaClickedListener = mediaClickedListener;
        this.selectedMediaIds = selectedMediaIds;
        this.selectedFilePaths = selectedFilePaths;
        // Integer division of the display width by the column count gives the square cell size,
        // e.g. 1080 / 4 = 270 px. A column count of zero throws ArithmeticException.
        targetWidth = VeldeRexApp.sDisplayWidth / columnCount; //device's width divided by number of columns
    }

    /**
     * Get ViewType for each item.
     * If this item corresponds to the last position, then it has a viewType of DELETE_ALL.
     * Otherwise, it has viewType of DELETE_ONE.
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // The position equal to the list size is the extra last cell, the clear-all button. Every
        // lower position maps to a selected item.
        if (position == selectedMediaIds.size()) {
            return DELETE_ALL;
        } else {    //DELETE_ONE
            return DELETE_ONE;
        }
    }

    /**
     * OnCreateViewHolder will inflate different view layout based on different viewType.
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DELETE_ONE) {
            View itemRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_selected_item, parent, false);
            return (VH) new ViewHolder(itemRow, DELETE_ONE);
        }else if (viewType == DELETE_ALL){
            View itemRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_selected_item_delete, parent, false);
            return (VH) new ViewHolder(itemRow, DELETE_ALL);
        }
        return null;
    }

    /**
     * OnBindViewHolder will bind different data based on different viewType.
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder vh = (ViewHolder) holder;
            if (vh.viewType == DELETE_ONE) {
                // Both lists are read at the same index, so they must stay the same length and in
                // the same order.
                vh.mediaId = selectedMediaIds.get(position);
                vh.filePath = selectedFilePaths.get(position);

                Glide.with(context).load(vh.filePath)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .override(targetWidth, targetWidth) //Resize to the cell size.
                        .into(vh.galleryImage);
            }

            // Set on every bind, for both view types, so a recycled holder always calls the
            // adapter's current listener.
            vh.mediaClickedListener = mediaClickedListener;

            // Both cell kinds, including the clear-all cell, are forced to the same square size so
            // the grid stays aligned.
            ViewGroup.LayoutParams layoutParams = vh.galleryImage.getLayoutParams();
            layoutParams.width = targetWidth;
            layoutParams.height = targetWidth;
            vh.galleryImage.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        // Must stay in step with getItemViewType, which treats index size() as the clear-all cell.
        return selectedMediaIds.size() + 1; //Add one more item for the button that deselects all photos.
    }

    public interface SelectedMediaClickedListener {

        public void selectedMediaClicked(Long mediaId, String filePath);

        public void clearAllMediaClicked();
    }

    /**
     * Holds one cell. mediaId and filePath are only filled for DELETE_ONE cells; the clear-all
     * cell keeps the defaults.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView galleryImage;
        ImageView selectIcon;

        long mediaId;
        String filePath;
        int viewType;

        SelectedMediaClickedListener mediaClickedListener;

        ViewHolder(View view, int viewType) {
            super(view);
            galleryImage = (ImageView) view.findViewById(R.id.image);
            selectIcon = (ImageView) view.findViewById(R.id.select_icon);
            this.viewType = viewType;
            galleryImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener is called inside try/catch. Any exception it throws is logged to
            // Crashlytics and swallowed rather than crashing the click.
            if (viewType == DELETE_ONE && mediaClickedListener != null) {
                try {
                    mediaClickedListener.selectedMediaClicked(mediaId, filePath);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else if (viewType == DELETE_ALL && mediaClickedListener != null) {
                try {
                    mediaClickedListener.clearAllMediaClicked();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }
}
