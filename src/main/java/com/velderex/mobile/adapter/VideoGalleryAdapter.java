/*
 * Shows device videos from a MediaStore cursor as a grid of square thumbnails with mm:ss
 * durations, and marks which ones are selected. In single-choice mode (choiceType 0) one selected
 * id gets a cover. In append mode (choiceType 1) a row gets a cover and a running number if its id
 * was clicked in this session or its path is among the initial paths. Selection state lives in
 * static fields so the static ViewHolder can update it on click, and onBindViewHolder reads it, so
 * a cover changes only when the row is next bound. In append mode populateInitialPaths must run
 * before the first bind, since binding reads the initial path array.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoGalleryAdapter<VH extends RecyclerView.ViewHolder> extends FullCursorRecyclerAdapter {

    /**
     * Static, so it is shared by every instance and overwritten by each construction; 0 means
     * single choice and 1 means append mode.
     */
    private static int choiceType; // In multi-choice (append) mode - either photos or videos
    //To have a crosscheck for initial photo selection
    private static String[] initialPathsIfApplicable;
    /**
     * Only created when choiceType is 1; holds ids in click order, and a row's position in this
     * list sets the number it shows.
     */
    private static ArrayList<Long> selectedVideoIdsInAppendMode; // Prerequisite: in multi-choice mode.

    private MediaClickedListener mediaClickedListener;
    private Context context;
    /**
     * Only read when binding in single-choice mode; starts at -1 on construction and changes on a
     * click or through setSelectedVideoIdManual.
     */
    private static long selectedVideoId;
    private int targetWidth;

    public VideoGalleryAdapter(Context ctx, Cursor c, int columnCount, MediaClickedListener mcl, int choiceType) {
        super(c);
        this.context = ctx;
        this.mediaClickedListener = mcl;
        // Cell edge in pixels: with a 1080 px display and 3 columns each thumbnail is 360 px
        // square; columnCount must not be zero or the integer division throws.
        this.targetWidth = VeldeRexApp.sDisplayWidth / columnCount;

        selectedVideoId = -1;
        this.choiceType = choiceType;
        if (choiceType == 1) {
            selectedVideoIdsInAppendMode = new ArrayList<Long>();
        }
    }

    /**
     * This stays here to track the initially selected paths in MultiChoice (or append) mode.
     */
    public void populateInitialPaths(String[] initialPathsIfApplicable) {
        // Outside append mode the paths are ignored, but the grid is still rebound.
        if (choiceType == 1)
            this.initialPathsIfApplicable = initialPathsIfApplicable;
        notifyDataSetChanged();
    }

    /**
     * Makes sure that certain element is checked in the gridview on initial load
     */
    public void setSelectedVideoIdManual(int selectedVideoId) {
        // The int widens to long so it compares directly against the cursor _ID values at bind
        // time.
        this.selectedVideoId = selectedVideoId;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_video_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.mediaClickedListener = mediaClickedListener;

        // Thumbnail and selection cover get the same square size so the cover fully overlays the
        // image.
        ViewGroup.LayoutParams params = viewHolder.videoThumbnail.getLayoutParams();
        params.width = targetWidth;
        params.height = targetWidth;
        viewHolder.videoThumbnail.setLayoutParams(params);

        ViewGroup.LayoutParams params1 = viewHolder.ifSelectedCover.getLayoutParams();
        params1.width = targetWidth;
        params1.height = targetWidth;
        viewHolder.ifSelectedCover.setLayoutParams(params1);

        return (VH) viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof ViewHolder) {
            ViewHolder thisHolder = (ViewHolder) holder;

            long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

            // DURATION is in milliseconds.
            float videoTimeAsFloat = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

            thisHolder.mediaId = videoId;
            thisHolder.filePath = path;

            // Example: 125000 ms gives floor(2.08) = 2 minutes and floor(5000 / 1000) = 5 seconds,
            // shown as "02:05"; single digits get a leading zero.
            int minutes = (int) Math.floor(videoTimeAsFloat / 60000), seconds = (int) Math.floor((videoTimeAsFloat % 60000) / 1000);
            String durationText = (minutes > 9 ? String.valueOf(minutes) : ("0" + String.valueOf(minutes))) +
                    ":" + (seconds > 9 ? String.valueOf(seconds) : ("0" + String.valueOf(seconds)));
            thisHolder.durationText.setText(durationText);

            // The image for the thumbnails is loaded asynchronously so as not to clog up the UI thread
            // The path here indicates a file path
            Glide.with(context)
                    .loadFromMediaStore(Uri.fromFile(new File(thisHolder.filePath)))
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(thisHolder.videoThumbnail);

            if (choiceType == 0) {
                // Keep track of selected video to make sure that it stays selected after a scroll
                if (selectedVideoId == thisHolder.mediaId) {
                    thisHolder.ifSelectedCover.setVisibility(View.VISIBLE);
                    thisHolder.selectedAmountText.setVisibility(View.GONE);
                } else {
                    thisHolder.ifSelectedCover.setVisibility(View.GONE);
                    thisHolder.selectedAmountText.setVisibility(View.GONE);
                }
            } else if (choiceType == 1) {
                // A row counts as selected when its id was clicked in this session or its file
                // path is among the initial paths.
                if (selectedVideoIdsInAppendMode.contains(thisHolder.mediaId) ||
                        Arrays.asList(initialPathsIfApplicable).contains(thisHolder.filePath)) {
                    thisHolder.ifSelectedCover.setVisibility(View.VISIBLE);
                    thisHolder.selectedAmountText.setVisibility(View.VISIBLE);
                } else {
                    thisHolder.ifSelectedCover.setVisibility(View.GONE);
                    thisHolder.selectedAmountText.setVisibility(View.GONE);
                }

                // Initial paths are numbered by their 1-based position; any other row starts
                // counting after all of them.
                int initialPaths = Arrays.asList(initialPathsIfApplicable)
                        .contains(thisHolder.filePath) ?
                        Arrays.asList(initialPathsIfApplicable).indexOf(thisHolder.filePath) + 1 :
                        initialPathsIfApplicable.length;
                // Example with 3 initial paths: the second initial path gets -1 + 2 + 1 = 2, and
                // the first video clicked afterwards gets 0 + 3 + 1 = 4, the next 5. Unselected
                // rows get a number too, but the text is hidden.
                int selectedNumber = selectedVideoIdsInAppendMode
                        .indexOf(thisHolder.mediaId) + initialPaths + 1;
                thisHolder.selectedAmountText.setText(Integer.toString(selectedNumber));
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ViewHolder) {
            ViewHolder thisHolder = (ViewHolder) holder;
            //Clear references to the recycled views to avoid race conditions
            Glide.clear(thisHolder.videoThumbnail);
        }
    }

    /**
     * Static nested class, which is why the selection fields it writes are static too.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView videoThumbnail;
        TextView durationText;
        View ifSelectedCover;
        TextView selectedAmountText;

        RelativeLayout videoThumbnailContainer;

        String filePath;
        long mediaId;

        MediaClickedListener mediaClickedListener;

        ViewHolder(View itemView) {
            super(itemView);

            videoThumbnail = itemView.findViewById(R.id.imgViewVideoListThumbnail);
            durationText = itemView.findViewById(2131297401);
            selectedAmountText = itemView.findViewById(R.id.galleryImageInfo);
            ifSelectedCover = itemView.findViewById(R.id.ifSelectedCover);
            videoThumbnailContainer = itemView.findViewById(R.id.videoThumbnailContainer);

            videoThumbnailContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mediaClickedListener != null) {
                try {
                    // The listener decides the outcome; in append mode true means the item is now
                    // selected and false that it was deselected.
                    boolean clicked = mediaClickedListener.mediaClicked(mediaId, filePath, choiceType);
                    // Recorded on every click in either mode; if the listener throws, this and the
                    // append list stay unchanged.
                    selectedVideoId = mediaId;

                    if (choiceType == 1) {
                        if (clicked) {
                            selectedVideoIdsInAppendMode.add(mediaId);
                        } else {
                            // mediaId is a long, which cannot narrow to remove(int), so it boxes
                            // to Long and remove(Object) deletes the id by value.
                            selectedVideoIdsInAppendMode.remove(mediaId);
                        }
                    }
                } catch (Exception e) {
                    // Catch exceptions from the listener implementation
                    Crashlytics.logException(e);
                }
            }
        }
    }

    public interface MediaClickedListener {
        /**
         * Receives the clicked id, its file path and the current choice type; the click handler
         * catches the IOException, like any other exception, and logs it.
         */
        boolean mediaClicked(Long imageId, String path, int choiceType) throws IOException;
    }
}
