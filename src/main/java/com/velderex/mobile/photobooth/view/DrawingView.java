/*
 * Lets the user draw strokes with a finger and keeps them both as a history of brush objects and
 * as pixels in a bitmap. Each touch-down creates a new instance of the chosen brush class and
 * feeds it the touch points. On lift the brush is painted once into the bitmap through the shared
 * canvas, while onDraw shows the bitmap with the unfinished stroke on top. Undo drops the last
 * brush and replays the rest into a wiped bitmap, so the history and the bitmap have to stay in
 * step. Listeners hear when a stroke starts, moves and stops, and draw scales the bitmap onto a
 * target picture.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.velderex.mobile.photobooth.event.OnDrawListener;
import com.velderex.mobile.photobooth.graphic.brush.DrawingBrush;
import com.velderex.mobile.photobooth.graphic.brush.PenBrush;
import com.velderex.mobile.photobooth.util.RLog;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    /**
     * Both defaults are replaced in the constructor by values read from resources, and each new
     * stroke takes the size and color current at its touch-down.
     */
    private float brushSize = 50F;
    private int color = 0xffffffff;
    /**
     * The stroke in progress, set from touch-down until lift or cancel and drawn live by onDraw
     * over the committed bitmap.
     */
    private DrawingBrush curBrush;
    private Bitmap bitmap;
    /**
     * Wraps bitmap and is rebuilt with it in reset, and committed strokes and undo replays paint
     * through it.
     */
    private Canvas canvas;
    private List<OnDrawListener> listeners;
    /**
     * Every stroke started and not yet cancelled, undone or cleared, in drawing order, and undo
     * replays this list.
     */
    private List<DrawingBrush> drawingBrushes;
    private boolean touchEnabled = true;
    /**
     * When true, onDraw shows only the stroke in progress, while committed strokes still go into
     * the bitmap.
     */
    private boolean willNotDrawBitmap = false;
    /**
     * Instantiated by reflection at each touch-down, so it needs a no-argument constructor that
     * can be called.
     */
    private Class<? extends DrawingBrush> nextBrush = PenBrush.class;
    /**
     * Mean of horizontal and vertical dots per inch, which velocityTo uses to turn pixels per
     * millisecond into inches per second.
     */
    private float density;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final Resources res = getResources();
        brushSize = res.getDimensionPixelSize(2131165357);
        color = ContextCompat.getColor(context, 2131100018);
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.density = (displayMetrics.xdpi + displayMetrics.ydpi) / 2;
        drawingBrushes = new ArrayList<>();
        listeners = new ArrayList<>();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event to views underneath and starts no stroke.
        if (!touchEnabled) return false;
        onTouch(event);
        // Claiming the event keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (willNotDrawBitmap == false && bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        if (curBrush != null) {
            curBrush.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // History is emptied together with the bitmap, so undo cannot replay strokes the wiped
        // bitmap no longer holds.
        drawingBrushes.clear();
        reset();
    }

    /**
     * The loop runs at most twice: a bitmap of another size is recycled and nulled, and the next
     * pass creates one at the current size. A bitmap that matches is erased and reused. For
     * example, a 1080x1920 bitmap in a view now 1080x1080 is replaced by a 1080x1080 one.
     */
    private void reset() {
        for (; ; ) {
            final int w = getWidth();
            final int h = getHeight();
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                break;
            } else if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
                bitmap.recycle();
                bitmap = null;
            } else {
                bitmap.eraseColor(Color.TRANSPARENT);
                break;
            }
        }
    }

    /**
     * Afterwards the bitmap stays null until reset runs again from onSizeChanged, undo or the next
     * committed stroke.
     */
    public void clear() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            drawingBrushes.clear();
            invalidate();
        }
    }

    /**
     * Abstract classes and interfaces are ignored without error and the previous brush class stays
     * selected.
     */
    public void setDrawingBrush(Class<? extends DrawingBrush> cls) {
        if (!Modifier.isAbstract(cls.getModifiers()) && !Modifier.isInterface(cls.getModifiers())) {
            this.nextBrush = cls;
        }
    }

    public float getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(float size) {
        this.brushSize = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getDrawingCount() {
        return drawingBrushes.size();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public Bitmap getDrawingBitmap() {
        return bitmap;
    }

    public void setWillNotDrawBitmap(boolean willNotDrawBitmap) {
        this.willNotDrawBitmap = willNotDrawBitmap;
    }

    public Class<? extends DrawingBrush> getBrush() {
        return nextBrush;
    }

    public List<Bundle> getPropertiesList(boolean isPhoto) {
        final List<Bundle> list = new ArrayList<>();
        for (DrawingBrush b : drawingBrushes) {
            Bundle bundle = new Bundle();
            bundle.putString("MEDIA_TYPE", isPhoto ? "PHOTO" : "VIDEO");
            bundle.putString("PEN_TYPE", b.getBrushName());
            bundle.putFloat("PEN_SIZE", b.getBrushSize());
            // The mask drops alpha, so 0x80FF0000 becomes "#FF0000".
            bundle.putString("PEN_COLOR", String.format("#%06X", (0xFFFFFF & b.getColor())));
            list.add(bundle);
        }
        return list;
    }

    public void addOnDrawListener(OnDrawListener listener) {
        listeners.add(listener);
    }

    public void removeOnDrawListener(OnDrawListener listener) {
        listeners.remove(listener);
    }

    /**
     * Precondition: the bitmap must exist, because its size is read. The drawing is scaled to
     * cover the target while keeping its aspect ratio, and the overflow on one axis is cropped,
     * centred by default.
     */
    public void draw(Bitmap target, Rect dstRect) {
        final int targetWidth = target.getWidth();
        final int targetHeight = target.getHeight();
        final int drawingWidth = bitmap.getWidth();
        final int drawingHeight = bitmap.getHeight();
        float scale = (float) targetWidth / drawingWidth;
        // Scaling to the target width leaves the height short, so the height scale is used instead
        // and the width is cropped. For example, a 1080x1920 drawing on a 1000x1000 target keeps
        // scale 0.926, since 1920*0.926 is about 1778, which skips this branch.
        if (drawingHeight * scale < targetHeight) {
            scale = (float) targetHeight / drawingHeight;
            float dx = (drawingWidth * scale - targetWidth) / -2;
            if (dstRect != null) {
                // Moves the crop so the centre of dstRect, in drawing coordinates, lands on the
                // target's centre.
                dx += (drawingWidth / 2f - new Rect(dstRect).centerX()) * scale;
            }
            float dy = 0;
            final Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
            final Canvas canvas = new Canvas(target);
            canvas.drawBitmap(bitmap, m, null);
        } else {
            float dx = 0;
            // In the example, dy = (1778 - 1000) / -2, about -389, which centres the drawing
            // vertically.
            float dy = (drawingHeight * scale - targetHeight) / -2;
            if (dstRect != null) {
                dy += (drawingHeight / 2f - new Rect(dstRect).centerY()) * scale;
            }
            final Matrix m = new Matrix();
            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
            final Canvas canvas = new Canvas(target);
            canvas.drawBitmap(bitmap, m, null);
        }
    }

    /**
     * Only the four actions below are handled, and other action codes, such as extra pointers,
     * match no case.
     */
    public void onTouch(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                try {
                    curBrush = nextBrush.newInstance();
                    curBrush.onCreate(this, color, brushSize);
                    // The stroke joins the history at touch-down, before it has any points.
                    drawingBrushes.add(curBrush);
                    for (OnDrawListener drawListener : listeners) {
                        drawListener.onDrawStart(this);
                    }
                } catch (InstantiationException e) {
                    RLog.e(e);
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    RLog.e(e);
                    throw new RuntimeException(e);
                }
                // falls through so the first point is fed to the new brush
            }
            case MotionEvent.ACTION_MOVE: {
                // The raw action is passed along so the brush can tell the first point from later
                // ones.
                curBrush.updateTouch(motionEvent.getAction(), new TouchPoint(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime()));
                for (OnDrawListener drawListener : listeners) {
                    drawListener.onDrawing(this);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                curBrush.updateTouch(motionEvent.getAction(), new TouchPoint(motionEvent.getX(), motionEvent.getY(), motionEvent.getEventTime()));
                // After clear() the bitmap is null, and reset recreates it at the view's current
                // size before the commit.
                if (bitmap == null) reset();
                // Commits the finished stroke into the bitmap, after which it is shown only
                // through the bitmap.
                curBrush.onDraw(canvas);
                curBrush = null;
                for (OnDrawListener drawListener : listeners) {
                    drawListener.onDrawStop(this);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled stroke is dropped from the history and never committed.
                drawingBrushes.remove(curBrush);
                // Listeners are not told about a cancelled stroke.
                curBrush = null;
                invalidate();
                break;
            }
        }
    }

    /**
     * Painted pixels cannot be taken out one stroke at a time, so the bitmap is wiped and the
     * remaining strokes are replayed in order. With an empty history it just wipes the bitmap.
     */
    public void undo() {
        int count = drawingBrushes.size();
        if (count > 0) {
            drawingBrushes.remove(count - 1);
        }
        reset();
        for (DrawingBrush drawingBrush : drawingBrushes) {
            drawingBrush.onDraw(canvas);
        }
        invalidate();
    }

    /**
     * Inner class so that velocityTo can read the view's density. c1 is the curve control point
     * toward the previous point and c2 the one toward the next point.
     */
    public class TouchPoint {
        public float x;
        public float y;
        public long time;
        public float velocity;
        public float c1x;
        public float c1y;
        public float c2x;
        public float c2y;

        private TouchPoint(float x, float y, long time) {
            reset(x, y, time);
        }

        /**
         * Both control points start on the point itself, which gives straight segments until
         * findControlPoints moves them. Returns this so the call can be chained.
         */
        public TouchPoint reset(float x, float y, long time) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.c1x = this.c2x = this.x = x;
            this.c1y = this.c2y = this.y = y;
            velocity = 0;
            return this;
        }

        /**
         * Exact float comparison, so only the very same coordinates match.
         */
        public boolean equals(float x, float y) {
            return this.x == x && this.y == y;
        }

        private float distanceTo(TouchPoint v) {
            float dx = v.x - x;
            float dy = v.y - y;
            dx *= dx;
            dy *= dy;
            dx += dy;
            return (float) Math.sqrt(dx);
        }

        public float velocityTo(TouchPoint v) {
            // For example, 40 px in 10 ms at 400 dpi gives 40000 / 4000 = 10 inches per second.
            return (1000 * distanceTo(v)) / (Math.abs(v.time - time) * density);
        }

        /**
         * With one neighbour missing, only the control point toward the other one moves, 40% of
         * the way. With both neighbours, the segment midpoints are shifted so the point at ratio k
         * between them sits on this point, then each is pulled 20% toward it. For example, this
         * (0,0), v0 (-10,0) and v2 (20,0) give k = 1/3 and no shift, so c1x goes from -5 to -4 and
         * c2x from 10 to 8.
         */
        public void findControlPoints(TouchPoint v0, TouchPoint v2) {
            final float smooth = 0.80f;
            if (v0 == null && v2 == null) {
                return;
            } else if (v0 == null) {
                c2x = x + ((v2.x - x) * smooth / 2);
                c2y = y + ((v2.y - y) * smooth / 2);
                return;
            } else if (v2 == null) {
                c1x = x + ((v0.x - x) * smooth / 2);
                c1y = y + ((v0.y - y) * smooth / 2);
                return;
            }
            c1x = (x + v0.x) / 2;
            c1y = (y + v0.y) / 2;
            c2x = (x + v2.x) / 2;
            c2y = (y + v2.y) / 2;
            float d0 = distanceTo(v0);
            float d2 = distanceTo(v2);
            final float k = d0 / (d0 + d2);
            final float midX = c1x + ((c2x - c1x) * k);
            final float midY = c1y + ((c2y - c1y) * k);
            final float shiftX = x - midX;
            final float shiftY = y - midY;
            c1x += (shiftX + (midX - c1x) * (1 - smooth));
            c1y += (shiftY + (midY - c1y) * (1 - smooth));
            c2x += (shiftX + (midX - c2x) * (1 - smooth));
            c2y += (shiftY + (midY - c2y) * (1 - smooth));
        }
    }
}
