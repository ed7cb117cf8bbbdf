/*
 * Wraps a decoded GIF animation as a sticker whose bitmap is redrawn with the frame for a given
 * time. create decodes the bytes and sizes an ARGB bitmap to the animation. The constructor binds
 * a Canvas to that bitmap and draws frame zero, so a new sticker never shows blank. updateFrame
 * clears, seeks and redraws into the shared bitmap; onDraw calls it with the uptime clock only
 * while autoPlay is true.
 */
package com.velderex.mobile.photobooth.graphic.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;

import com.velderex.mobile.photobooth.view.StickerView;

public class GifSticker extends StickerView.Sticker {
    private Canvas canvas;
    private boolean autoPlay;
    private Movie movie;

    private GifSticker(Bitmap bitmap, Movie movie) {
        super(bitmap);

        canvas = new Canvas(bitmap);
        autoPlay = false;
        this.movie = movie;
        updateFrame(0);
    }

    public static GifSticker create(byte[] data) {
        Movie movie = Movie.decodeByteArray(data, 0, data.length);

        // A failed decode or a zero-sized animation returns null instead of a sticker, so callers
        // must check the result.
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            return new GifSticker(bitmap, movie);
        }

        return null;
    }

    public void updateFrame(long timeMs) {
        int duration = movie.duration();
        // a GIF without a duration loops over one second
        long timeInPlay = (timeMs % (duration == 0 ? 1000 : duration));

        // Clearing first keeps transparent areas of the new frame from showing the previous frame
        // underneath.
        getBitmap().eraseColor(Color.TRANSPARENT);
        // For example, duration 800 and timeMs 2000 seek to 400.
        movie.setTime((int) timeInPlay);
        movie.draw(canvas, 0, 0);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (autoPlay)
            updateFrame(SystemClock.uptimeMillis());
    }
}
