package com.velderex.mobile.videoutil;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The preview player of the video gallery: a FeedVideoView that reports player errors and can be
 * hidden while its tab is not shown.
 */
public class GalleryVideoView extends FeedVideoView {

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();

        void onVideoError(int what, int extra);
    }

    private MediaPlayerListener galleryListener;

    public GalleryVideoView(Context context) {
        super(context);
    }

    public GalleryVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(final MediaPlayerListener listener) {
        galleryListener = listener;
        setListener(new FeedVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                listener.onVideoPrepared();
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
            }

            @Override
            public void onVideoEnd() {
                listener.onVideoEnd();
            }
        });
    }

    /**
     * The view takes its size from its parent, so of these only the preview flag is used.
     */
    public void setHeighScreen(int heightScreen, boolean preview, float density) {
        setPreview(preview);
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    /**
     * Also shows the view again if it was hidden.
     */
    @Override
    public void play() {
        setHidden(false);
        super.play();
    }

    @Override
    protected boolean onPlayerError(int what, int extra) {
        if (galleryListener != null) galleryListener.onVideoError(what, extra);
        return true;
    }
}
