/*
 * Shows the chosen video segments as a reorderable list of thumbnails with their lengths,
 * optionally followed by one load-more row. Both row kinds share one ViewHolder, and clicks are
 * routed to the listener by which view was tapped. Each bound segment row starts a background task
 * that builds a thumbnail from the file and sets it only if the holder still shows that file.
 * Reordering and removal only send change notifications over the list the caller supplied.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.model.EAVideoSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class VideoListRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter {

    private ArrayList<EAVideoSegment> dataset;
    private int maxDuration = 30;

    private Context context;
    private VideoThumbnailClickedListener vtcListener;
    /**
     * When true, getItemCount adds one row after the segments for the load-more button.
     */
    private boolean hasLoadButton = true;
    /**
     * View type ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int TITLE = 0, LOAD_MORE = 1;

    public VideoListRecyclerViewAdapter(Context ctx, ArrayList<EAVideoSegment> dataset, VideoThumbnailClickedListener vtcListener) {
        this.context = ctx;
        this.dataset = dataset;
        this.vtcListener = vtcListener;
    }

    public void setHasLoadButton(boolean hasLoadButton) {
        this.hasLoadButton = hasLoadButton;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (this.hasLoadButton) {
            return this.dataset.size() + 1;
        } else {
            return this.dataset.size();
        }
    }

    /**
     * Sends notifications only and leaves dataset as is: the removed row animates out and rows
     * from position to the end rebind so their adapter positions refresh.
     */
    public void removeDatasetElement(int position) {
        this.notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * Adds each segment's end minus start rounded to a whole number, e.g. lengths 4.4 and 2.6 give
     * 4 + 3 = 7.
     */
    private float calculateTotalLengthOfVideos() {
        float result = 0.0F;

        for (int i = 0; i < dataset.size(); ++i) {
            float[] startEnd = dataset.get(i).getStartEndTimes();
            result += Math.round(startEnd[1] - startEnd[0]);
        }

        return result;
    }

    public void replaceDataset(ArrayList<EAVideoSegment> newDataList) {
        this.dataset = newDataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the segments use the load-more layout, and every segment position is a
        // segment row.
        if (position < this.dataset.size()) return this.TITLE;
        else return this.LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = null;

        if (viewType == this.TITLE) {
            v = LayoutInflater.from(context)
                    .inflate(R.layout.layout_video_list_item, parent, false);
        } else if (viewType == this.LOAD_MORE) {
            v = LayoutInflater.from(context)
                    .inflate(R.layout.layout_video_list_load_more_button, parent, false);
        } else {
            return null;
        }

        ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.viewType = viewType;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder thisHolder = (ViewHolder) holder;
            // Assigned on every bind, including the load-more row, which gets no other binding.
            thisHolder.vtcListener = this.vtcListener;

            if (position < this.dataset.size()) {
                EAVideoSegment seg = this.dataset.get(position);
                thisHolder.path = seg.getFilePath();
                float[] startEnd = seg.getStartEndTimes();

                calculateTotalLengthOfVideos();
                thisHolder.videoDuration = startEnd[1] - startEnd[0];

                if (thisHolder.videoTimeIndicator != null) {
                    // Shows whole seconds after a fixed "00:": a length of 7.6 reads "00:07" and
                    // 12.3 reads "00:12".
                    String videoTimeSymbolicRepresentation = String.format(Locale.ENGLISH, "00:%s",
                            Math.floor(startEnd[1] - startEnd[0]) < 10 ?
                                    ("0" + (int) Math.floor(startEnd[1] - startEnd[0])) :
                                    Integer.toString((int) Math.floor(startEnd[1] - startEnd[0])));
                    thisHolder
                            .videoTimeIndicator
                            .setText(videoTimeSymbolicRepresentation);
                }

                // Thumbnail is generated off the UI thread
                AsyncTask<String, Void, Bitmap> at = new AsyncTask<String, Void, Bitmap>() {

                    Bitmap result = null;

                    @Override
                    protected Bitmap doInBackground(String... strings) {
                        try {
                            result = ThumbnailUtils
                                    .createVideoThumbnail(
                                            strings[0],
                                            MediaStore.Video.Thumbnails.MINI_KIND);
                        } catch (Exception e) {
                            // A failed decode yields null, which clears the image in
                            // onPostExecute.
                            result = null;
                            e.printStackTrace();
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // The holder may have been rebound to another segment while the thumbnail
                        // was built; comparing paths stops a late result from landing on the wrong
                        // row.
                        if (TextUtils.equals(seg.getFilePath(), thisHolder.path)) {
                            thisHolder.imgView.setImageBitmap(bitmap);
                        }
                    }
                };

                // One task runs per bind, so scrolling back to a row builds its thumbnail again.
                at.execute(seg.getFilePath());
            }
        }
    }

    /**
     * Shifts items with adjacent swaps so the ones in between keep their order: moving 0 to 3
     * turns [A,B,C,D] into [B,C,D,A]. A single notifyItemMoved covers it, and the method always
     * returns true.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(dataset, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(dataset, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imgView;
        TextView videoTimeIndicator;
        ImageView imgClose;
        FrameLayout addMoreLayout;

        String path;
        float videoDuration;

        VideoThumbnailClickedListener vtcListener;
        int viewType;

        ViewHolder(View itemView) {
            super(itemView);

            this.imgView = itemView.findViewById(R.id.imgViewVideoListThumbnail);
            // Either layout may lack some of these views, so each lookup is null-checked before a
            // listener is attached.
            if (this.imgView != null) {
                this.imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.imgView.setOnClickListener(this);
            }

            this.videoTimeIndicator = itemView.findViewById(R.id.videoTimeReadout);

            this.imgClose = itemView.findViewById(R.id.imgViewVideoListThumbnailClose);
            if (this.imgClose != null)
                this.imgClose.setOnClickListener(this);
            this.addMoreLayout = itemView.findViewById(R.id.addMoreLayout);

            if (this.addMoreLayout != null) {
                this.addMoreLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Views are matched by identity; a click on any other view does nothing.
            if (v == this.imgView) {
                this.vtcListener.onVideoThumbnailClicked(this.path);
            } else if (v == this.addMoreLayout) {
                this.vtcListener.onAddVideoButtonClicked();
            } else if (v == this.imgClose) {
                // The position is read at click time, so it reflects moves and removals made since
                // the last bind.
                this.vtcListener.onVideoDeleteButtonClicked(this.getAdapterPosition());
            }
        }
    }

    public interface VideoThumbnailClickedListener {
        void onVideoThumbnailClicked(String path);

        void onAddVideoButtonClicked();

        void onVideoDeleteButtonClicked(int position);
    }
}
