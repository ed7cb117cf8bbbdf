/*
 * A vertical brush-size slider that takes touch events passed in through onTouch. It keeps a
 * percent from 0 to 100 that maps linearly onto the brush size range from resources and pushes
 * each new size to the DrawingView. It draws a ruler line, a knob on the track and a preview
 * circle whose radius is half the brush size. The inner Anim plays a show animation on press and a
 * hide animation on release. While Anim is running, moves still change the size but Anim's ticks
 * draw the circles. onMeasure sets the track geometry from the display height, the view's screen
 * position and the inset.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velderex.mobile.photobooth.R;
import com.velderex.mobile.photobooth.util.Timer;

public class DrawSeeker extends View {

    private Path seekPath, prevPath, rulerPath;
    private Paint fillPaint, strokePaint, rulerPaint;
    private RectF seekArea;
    private Anim anim;
    private DrawingView drawingView = null;
    /**
     * touchY holds the last event y so each move adds only its own delta; percent is the slider
     * position from 0 to 100.
     */
    private float touchY = 0, prevX = 0, strokeWidth = 0, percent = 0, seekSize = 0;
    private float prevMaxSize = 0, prevMinSize = 0, inset = 0;
    /**
     * Counts moves in a row that push past either end of the track.
     */
    private int tryOver = 0;
    private int loc[] = new int[2];

    public DrawSeeker(Context context) {
        this(context, null);
    }

    public DrawSeeker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawSeeker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources r = getResources();
        strokeWidth = r.getDimensionPixelSize(R.dimen.dp_1);
        seekPath = new Path();
        prevPath = new Path();
        rulerPath = new Path();
        seekArea = new RectF();
        anim = new Anim();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.panel_bg));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.menu_bg));
        rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rulerPaint.setStyle(Paint.Style.STROKE);
        rulerPaint.setStrokeWidth(strokeWidth * 2);
        rulerPaint.setColor(Color.BLACK);
        rulerPaint.setAlpha(100);
        rulerPaint.setStrokeCap(Paint.Cap.ROUND);
        rulerPaint.setStrokeJoin(Paint.Join.ROUND);
        seekSize = r.getDimensionPixelSize(R.dimen.draw_seeker_radius);
        prevMinSize = r.getDimension(R.dimen.paint_brush_min_size);
        prevMaxSize = r.getDimension(R.dimen.paint_brush_max_size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(rulerPath, rulerPaint);
        canvas.drawPath(seekPath, fillPaint);
        canvas.drawPath(seekPath, strokePaint);
        canvas.drawPath(prevPath, fillPaint);
        canvas.drawPath(prevPath, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Resources r = getResources();
        int h = r.getDisplayMetrics().heightPixels;
        float pLeft = r.getDimension(R.dimen.paint_margin_left);
        float maxBrushSize = r.getDimension(R.dimen.paint_brush_max_size);
        float prevWidth = r.getDimension(R.dimen.paint_margin_left_width);
        getLocationOnScreen(loc);
        // With a display height of 1920, a view at screen y 0 and inset 0, the track runs from
        // bottom 1920 up to top 960. The preview centre sits 1.5 brush maxima to the right of the
        // track's right edge.
        seekArea.left = getX() + pLeft + prevWidth / 2f - strokeWidth / 2f;
        seekArea.bottom = h - loc[1] - inset;
        seekArea.top = seekArea.bottom - h / 2f;
        seekArea.right = seekArea.left + maxBrushSize / 1.5f;
        prevX = seekArea.right + maxBrushSize * 1.5f;
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
        float f = drawingView.getBrushSize();
        // A size outside the range throws. With a minimum of 4, a maximum of 44 and a size of 14,
        // percent is 10 * 100 / 40, or 25.
        if (f < prevMinSize || f > prevMaxSize)
            throw new IllegalArgumentException("Size must >= " + prevMinSize + " and <= " + prevMaxSize);
        percent = (f - prevMinSize) * 100 / (prevMaxSize - prevMinSize);
    }

    public void onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                anim.show();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                anim.close();
                break;
            case MotionEvent.ACTION_MOVE:
                // temp is positive when the finger moves up. It is scaled to a share of track
                // height, so 10 px on a 960 px track adds about 1.04 percent.
                float temp = touchY - event.getY();
                touchY = event.getY();
                float move = 0f;
                // pushing past either end for more than 15 moves wraps around
                if (temp >= 0) {
                    move = temp * 100 / seekArea.height();
                    percent = percent + move;
                    if (percent <= 100) {
                        tryOver = 0;
                    } else {
                        // Each move past 100 clamps to 100 and counts, and the 17th in a row
                        // wraps, so 101.5 becomes 1.5; a move that stays in range resets the
                        // count.
                        if (tryOver > 15) {
                            tryOver = 0;
                            percent = percent % 100;
                        } else {
                            tryOver++;
                            percent = 100;
                        }
                    }
                } else {
                    move = temp * (-1) * 100 / seekArea.height();
                    percent = percent - move;
                    if (percent >= 0) {
                        tryOver = 0;
                    } else {
                        if (tryOver > 15) {
                            tryOver = 0;
                            // Adding 100 before the modulo keeps the wrap positive: -2 becomes 98.
                            percent = (percent + 100) % 100;
                        } else {
                            tryOver++;
                            percent = 0;
                        }
                    }
                }
                if (drawingView != null) {
                    // This reverses the mapping in setDrawingView, so percent 25 with a range of 4
                    // to 44 gives size 14.
                    float s = prevMinSize + (prevMaxSize - prevMinSize) * percent / 100f;
                    drawingView.setBrushSize(s);
                }
                // While an animation runs, its ticks redraw the circles, so the move does not draw
                // them here.
                if (anim.state != anim.NOTHING) break;
                seekPath.reset();
                prevPath.reset();
                // Percent is measured up from the bottom: 25 on a track from 1920 to 960 gives y
                // 1680.
                float y = seekArea.bottom - seekArea.height() * percent / 100f;
                seekPath.addCircle(seekArea.left, y, seekSize, Path.Direction.CW);
                float max = prevMaxSize / 2f, min = prevMinSize / 2f;
                float px = min + (max - min) * percent / 100f;
                prevPath.addCircle(prevX, y, px, Path.Direction.CW);
                invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * The inset is read only in onMeasure, so it takes effect at the next measure.
     */
    public void setInset(float inset) {
        this.inset = inset;
    }

    /**
     * Animation percent runs from 0 to 100 over DURATION ms. The first half draws the ruler upward
     * from the track bottom. The second half grows the knob and preview circles and slides the
     * preview out to prevX. Closing plays this in reverse. This percent shadows the slider's,
     * which is read as seekPercent.
     */
    class Anim implements Runnable {
        /**
         * SLEEP is the delay in ms between ticks; DURATION is the time in ms for a full run from 0
         * to 100.
         */
        final int NOTHING = 0, SHOWING = 1, CLOSING = 2, SLEEP = 15, DURATION = 300;
        int state = NOTHING;
        /**
         * tempPercent keeps the percent from the last show or close, so a reversal midway carries
         * on from the current point.
         */
        float percent = 0, tempPercent = 0;
        Handler handler;
        Timer timer;

        Anim() {
            handler = new Handler();
            timer = new Timer();
        }

        @Override
        public void run() {
            rulerPath.reset();
            seekPath.reset();
            prevPath.reset();
            rulerPath.moveTo(seekArea.left, seekArea.bottom);
            float h = seekArea.height(), seekPercent = DrawSeeker.this.percent, px2 = seekArea.left;
            float dx = prevX - seekArea.left, max = prevMaxSize / 2f, min = prevMinSize / 2f;
            switch (state) {
                case SHOWING:
                    // With tempPercent 40 and 60 ms elapsed, percent becomes 40 + 20 = 60.
                    percent = tempPercent + (float) (100.0 * timer.elapsed() / (double) DURATION);
                    if (percent >= 100) percent = 100f;
                    break;
                case CLOSING:
                    percent = tempPercent - (float) (100.0 * timer.elapsed() / (double) DURATION);
                    if (percent <= 0) percent = 0;
                    break;
            }
            if (percent < 50) {
                // In the first half the ruler grows; at percent 25 it reaches halfway up the
                // track.
                float y = seekArea.bottom - h * (percent * 2 / 100f);
                rulerPath.lineTo(seekArea.left, y);
            } else {
                rulerPath.lineTo(seekArea.left, seekArea.top);
                float y = seekArea.bottom - h * seekPercent / 100f;
                // In the second half the factor (percent - 50) * 2 / 100 runs from 0 to 1; at 75
                // both circles are at half size and the preview is halfway to prevX.
                float r = seekSize * ((percent - 50) * 2) / 100f;
                seekPath.addCircle(px2, y, r, Path.Direction.CW);
                r = (min + (max - min) * seekPercent / 100f) * ((percent - 50) * 2 / 100f);
                px2 = seekArea.left + dx * ((percent - 50) * 2 / 100f);
                prevPath.addCircle(px2, y, r, Path.Direction.CW);
            }
            switch (state) {
                case SHOWING:
                    if (percent >= 100) {
                        state = NOTHING;
                    }
                    break;
                case CLOSING:
                    if (percent <= 0) {
                        state = NOTHING;
                        // The ruler is cleared only when a close ends; after a show it stays
                        // drawn.
                        rulerPath.reset();
                    }
                    break;
            }
            invalidate();
            // Ticks repost only while a state is active, so the chain ends at NOTHING.
            if (state != NOTHING) handler.postDelayed(this, SLEEP);
        }

        void show() {
            timer.capture();
            tempPercent = percent;
            // A tick chain is only posted when idle. If one is already scheduled, only the
            // direction changes, so two chains never run together.
            if (state == NOTHING) {
                state = SHOWING;
                handler.post(this);
            } else {
                state = SHOWING;
            }
        }

        void close() {
            timer.capture();
            tempPercent = percent;
            // Like show(), this posts only when idle and otherwise just turns the running chain
            // around.
            if (state == NOTHING) {
                state = CLOSING;
                handler.post(this);
            } else {
                state = CLOSING;
            }
        }
    }
}
