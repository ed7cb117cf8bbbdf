package com.velderex.mobile.videoutil;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one video on a TextureView. A source is prepared as soon as it is set; play() starts it
 * once prepared, and again from the start after it ended.
 */
public class FeedVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * NONE shows the whole video inside the view, keeping its ratio; CENTER_CROP fills the view
     * and crops the overflow; FIT stretches the video to the view.
     */
    public enum ScaleType {
        NONE, CENTER_CROP, FIT
    }

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoSizeChanged(int width, int height);

        void onVideoEnd();
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private MediaPlayerListener listener;
    private ScaleType scaleType = ScaleType.FIT;
    private boolean prepared;
    private boolean startRequested;
    private boolean preview;
    private int widthScreen;
    private int videoWidth, videoHeight;

    public FeedVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public FeedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateTransform();
    }

    /**
     * The screen width: the side of the square the video is shown in while in preview, and the
     * view's size until it has been laid out.
     */
    public void setWidthScreen(int widthScreen) {
        this.widthScreen = widthScreen;
        updateTransform();
    }

    /**
     * In preview the video is shown in a screen-wide square at the top of the view.
     */
    public void setPreview(boolean preview) {
        this.preview = preview;
        updateTransform();
    }

    /**
     * A local video file.
     */
    public void setDataSource(String path) {
        open(path, null, null);
    }

    /**
     * A video streamed from url. Player errors and buffering news go to the given listeners.
     */
    public void setDataSourceStream(String url, MediaPlayer.OnErrorListener errorListener,
                                    MediaPlayer.OnInfoListener infoListener) {
        open(url, errorListener, infoListener);
    }

    public boolean isVideoPrepared() {
        return prepared;
    }

    public void play() {
        startRequested = true;
        if (prepared && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    /**
     * Starts or resumes a video in a feed; the same as play().
     */
    public void playFromFeed() {
        play();
    }

    public void pause() {
        startRequested = false;
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /**
     * Pauses and goes back to the start, so the next play() starts over.
     */
    public void stop() {
        pause();
        if (prepared) mediaPlayer.seekTo(0);
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startRequested = false;
    }

    /**
     * Called for a player error when no error listener was given; true keeps the player from
     * reporting the end of the video.
     */
    protected boolean onPlayerError(int what, int extra) {
        Log.e("FeedVideoView", "player error " + what + ", " + extra);
        return false;
    }

    private void open(String source, final MediaPlayer.OnErrorListener errorListener,
                      MediaPlayer.OnInfoListener infoListener) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null) listener.onVideoPrepared();
                if (startRequested && mp == mediaPlayer && !mp.isPlaying()) mp.start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateTransform();
                if (listener != null) listener.onVideoSizeChanged(width, height);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) listener.onVideoEnd();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (errorListener != null) return errorListener.onError(mp, what, extra);
                return onPlayerError(what, extra);
            }
        });
        mediaPlayer.setOnInfoListener(infoListener);
        if (surface != null) mediaPlayer.setSurface(surface);
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("FeedVideoView", "IOException:" + e.getMessage());
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            } else {
                onPlayerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void updateTransform() {
        float viewWidth = getWidth() > 0 ? getWidth() : widthScreen;
        float viewHeight = getHeight() > 0 ? getHeight() : widthScreen;
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) return;

        float areaWidth = preview && widthScreen > 0 ? widthScreen : viewWidth;
        float areaHeight = preview && widthScreen > 0 ? widthScreen : viewHeight;
        float width = areaWidth;
        float height = areaHeight;
        if (scaleType != ScaleType.FIT) {
            float scaleX = areaWidth / videoWidth;
            float scaleY = areaHeight / videoHeight;
            float scale = scaleType == ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            width = videoWidth * scale;
            height = videoHeight * scale;
        }
        // The texture is drawn stretched over the whole view; the matrix sizes it and centres it
        // in the area.
        Matrix matrix = new Matrix();
        matrix.setScale(width / viewWidth, height / viewHeight);
        matrix.postTranslate((areaWidth - width) / 2f, (areaHeight - height) / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
