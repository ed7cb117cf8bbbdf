/*
 * Shows cover stories from a cursor as full-width cards with a cover image and, for rows with a
 * video, a play button that swaps the cover for an inline FeedVideoView. onBindViewHolder copies
 * the row into the holder, turns relative video paths into full URLs and picks a cache file named
 * by photo id. playvideo plays from that file if it exists; otherwise it streams the URL while
 * VideoDownloader fills the cache, and pausevideo brings the cover back. Tapping the cover, or a
 * single tap on the playing video, opens SingleFragmentToolbarActivity for the story. Play and
 * pause changes are reported to the VideoCarouselListener set through setListener.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Carousel;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.VideoDownloader;
import com.velderex.mobile.videoutil.FeedVideoView;
import com.velderex.mobile.view.CoverStoryView;

import java.io.File;

public class CoverStoryAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {


    /**
     * Called from playvideo and pausevideo with the holder's row position, without a null check,
     * so setListener must run before any video plays.
     */
    private CoverStoryView.VideoCarouselListener listener;

    public void setListener(CoverStoryView.VideoCarouselListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, View.OnClickListener,
            View.OnTouchListener, VideoDownloader.VideoDownloaderListener,
            FeedVideoView.MediaPlayerListener {


        /**
         * Used only to recognise single taps on the video view.
         */
        GestureDetector gestureDetector;
        ImageView cover;
        ImageView play;
        FeedVideoView videoView;

        long userId;
        /**
         * Row _id, used to build the Carousel URI passed to the story screen.
         */
        long id;
        long photoId;


        String name;

        String video, title;

        /**
         * These start empty so a holder has non-null values before its first bind.
         */
        String category = "", source = "", articleid = "";

        boolean played = false;

        /**
         * Cache file for this row's video, set in onBindViewHolder only for rows that have a
         * video.
         */
        File file;

        /**
         * Cursor position at bind time, passed to the listener on play and pause.
         */
        int position;

        /**
         * True once videoView has a data source for the current bind. It is reset on each bind and
         * when the video ends, so the next play sets the source again.
         */
        boolean isSetVideo;

        String featured;


        public ViewHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.cover);
            play = (ImageView) view.findViewById(R.id.playVideo);
            videoView = (FeedVideoView) view.findViewById(R.id.videoView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) play.getLayoutParams();
            // The play button is a square a quarter of the display width wide; the cover keeps a
            // 1.8:1 ratio, so a 1080 px display gives a 600 px tall cover.
            layoutParams.width = VeldeRexApp.sDisplayWidth / 4;
            layoutParams.height = VeldeRexApp.sDisplayWidth / 4;

            layoutParams = (RelativeLayout.LayoutParams) cover.getLayoutParams();
            layoutParams.width = VeldeRexApp.sDisplayWidth;
            layoutParams.height = (int)(VeldeRexApp.sDisplayWidth/1.8f);

            videoView.setListener(this);
            cover.setOnClickListener(this);
            play.setOnClickListener(this);
            videoView.setOnTouchListener(this);
            // Only onSingleTapUp returns true, so gestureDetector.onTouchEvent reports true only
            // for the up event of a single tap.
            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onSuccesDownload(File file) {

        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

        @Override
        public void onClick(View v) {
            // A cover tap logs an analytics event with uploader, name and title, then opens the
            // story; unlike the video-tap path it sends no id extra.
            if (v == cover) {
                AnalyticsUtils.trackEvent(
                        context.getString(R.string.cat_carousel),
                        context.getString(R.string.act_video),
                        userId + "-" + name + "-" + title);
                context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                        .putExtra("uri", Carousel.buildUri(id))
                        .putExtra("uploader", userId)
                        .putExtra("photoid", photoId)
                        .putExtra("name", name)
                        .putExtra("title", title)
                        .putExtra("category", category)
                        .putExtra("source", source));
            } else if (v == play) {
                playvideo();
            }
        }

        @Override
        public void onVideoEnd() {
            isSetVideo = false;
            pausevideo();
        }

        @Override
        public void onVideoPrepared() {

        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The handler returns true for every event, so the video view takes all touches even
            // when no tap is recognised.
            if (v == videoView) {
                // A single tap on the playing video opens the story
                if (gestureDetector.onTouchEvent(event)) {
                    AnalyticsUtils.trackEvent(
                            context.getString(R.string.cat_carousel),
                            context.getString(R.string.act_video),
                            userId + "-" + name + "-" + title);
                    context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Carousel.buildUri(id))
                            .putExtra("photoid", photoId)
                            .putExtra("uploader", userId)
                            .putExtra("name", name)
                            .putExtra("title", title)
                            .putExtra("category", category)
                            .putExtra("source", source)
                            .putExtra("id", articleid));
                    // The video is paused once the story screen has been started.
                    pausevideo();
                }
            }
            return true;
        }

        /**
         * Expects a row that was bound with a video, because it reads file, which is set only in
         * that case.
         */
        public void playvideo() {
            if (cover.getVisibility() == View.VISIBLE) {
                cover.setVisibility(View.GONE);
            }

            videoView.setVisibility(View.VISIBLE);
            play.setVisibility(View.GONE);

            // Play from the cache when available, otherwise stream and download in the background
            if (file.exists() && !isSetVideo) {
                videoView.setDataSource(file.getPath());
                isSetVideo = true;
            } else {
                if (!isSetVideo) {
                    isSetVideo = true;
                    videoView.setDataSourceStream(video, this, this);
                    new VideoDownloader(file, this).execute(video);
                }
            }
            // Called on every play, so a paused video resumes with its source kept.
            videoView.playFromFeed();
            listener.videoPlayStatus(true, position);

        }

        public void pausevideo() {
            // A row without a video skips everything here, the listener call included; the string
            // "null" counts as no video, as it does in onBindViewHolder.
            if (video != null && !video.isEmpty() && !video.equals("null")) {
                play.setVisibility(View.VISIBLE);
                cover.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                videoView.pause();
                listener.videoPlayStatus(false, position);
            }
        }

        public boolean isPlayed() {
            return played;
        }

        public String getVideo() {
            return video;
        }
    }

    public CoverStoryAdapter(Context context, Cursor c) {
        super(context, c);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 inflates a cover story card; any other view type is created by the
        // superclass.
        if (viewType == 333) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cover_story_item, parent, false);
            return new ViewHolder(view);
        } else return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof CoverStoryAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;

            // getColumnIndexOrThrow makes a missing column throw IllegalArgumentException instead
            // of reading at index -1.
            vh.featured = cursor.getString(cursor.getColumnIndexOrThrow("featured"));
            vh.userId = cursor.getLong(cursor.getColumnIndexOrThrow("uploader"));
            vh.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            vh.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            vh.video = cursor.getString(cursor.getColumnIndexOrThrow("video"));
            vh.photoId = cursor.getLong(cursor.getColumnIndexOrThrow("photoid"));
            vh.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
            vh.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
            vh.articleid = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            vh.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Reset so a recycled holder sets the new row's source on its first play.
            vh.isSetVideo = false;

            // Relative video paths get the domain prepended
            if (vh.video != null && !vh.video.isEmpty() && !vh.video.equals("null")) {
                // A value that does not contain the domain string, such as v/12.mp4, gets
                // http_domain prepended; a value that already contains it is left as it is.
                if (!vh.video.contains(context.getString(R.string.domain))) {
                    String httpDomain = context.getString(R.string.http_domain);
                    vh.video = httpDomain + vh.video;
                }
            }

            Glide.with(context)
                    .load(vh.featured)
                    .into(vh.cover);

            if(vh.video != null && !vh.video.isEmpty() && !vh.video.equals("null")){
                vh.play.setVisibility(View.VISIBLE);
                // Creates the video cache directory if it is absent; mkdir creates only the last
                // level of the path.
                File fileCacheDir = FileCache.getDirCacheVideo(context);
                if (!fileCacheDir.exists()) {
                    fileCacheDir.mkdir();
                }

                // The cache file is named from the photo id, so rows with the same photo id share
                // one file.
                vh.file = FileCache.getFileCacheVideo(fileCacheDir, String.valueOf(vh.photoId));


                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) vh.videoView.getLayoutParams();

                layoutParams.width = VeldeRexApp.sDisplayWidth;
                layoutParams.height = (int)(VeldeRexApp.sDisplayWidth/1.8f);

                // The video view gets the cover's 1.8:1 size and center-crop scaling, so the card
                // keeps its height when the two are swapped.
                vh.videoView.setScaleType(FeedVideoView.ScaleType.CENTER_CROP);
            } else {
                // Rows without a video show no play button, so playvideo cannot be reached from
                // them through the button.
                vh.play.setVisibility(View.GONE);
            }

            // Stored for the listener calls in playvideo and pausevideo.
            vh.position = cursor.getPosition();
        }
    }
}
