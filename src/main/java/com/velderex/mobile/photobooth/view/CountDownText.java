/*
 * Counts down from a start number to zero at one number per second, fading each digit in and then
 * out while a stroke traces the view's four edges and retracts, drawn over the text. start()
 * resets the state and posts this view as a Runnable on a Handler bound to the constructing
 * thread's looper. run() then reposts itself every 10 ms, rebuilding the path and text alpha from
 * the timer, stepping down a number each time a second passes, and calling the OnTimeUpListener
 * when it reaches zero. stop() removes queued ticks and sets canceled, which run() checks first.
 */
package com.velderex.mobile.photobooth.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velderex.mobile.photobooth.R;
import com.velderex.mobile.photobooth.util.Timer;

public class CountDownText extends AppCompatTextView implements Runnable {

    private int time = 3;
    private int curNumber = 3;
    private boolean canceled = false, counting = false;
    private Handler animHandler;
    private Timer timer;
    private Path path;
    private Paint paint;
    private OnTimeUpListener listener;

    public CountDownText(Context context) {
        this(context, null);
    }

    public CountDownText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The text starts fully transparent; run() sets its alpha on every tick, so no digit shows
        // until a count begins.
        setTextColor(Color.argb(0, 255, 255, 255));
        animHandler = new Handler();
        path = new Path();
        timer = new Timer();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(getResources().getDimension(R.dimen.dimen_4dp));
    }

    public void setOnTimeUpListener(OnTimeUpListener listener) {
        this.listener = listener;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @SuppressLint("SetTextI18n")
    public void start() {
        counting = true;
        // Removing queued ticks before posting keeps a restart from running two tick chains at
        // once, which would step the numbers down twice as fast.
        animHandler.removeCallbacks(this);
        path.reset();
        curNumber = time;
        canceled = false;
        setText("" + curNumber);
        // This marks the start of the current number; it is captured again on each step down, so
        // elapsed time is always measured within one number.
        timer.capture();
        animHandler.post(this);
    }

    public void stop() {
        counting = false;
        setText("");
        path.reset();
        animHandler.removeCallbacks(this);
        // A tick that still runs after this clears the view and returns without reposting.
        canceled = true;
        invalidate();
    }

    public boolean isCounting() {
        return counting;
    }

    @Override
    public void run() {
        if (canceled) {
            setText("");
            path.reset();
            invalidate();
            return;
        }
        // segments along the four edges: top (x1..x2), right (y1..y2), bottom (x3..x4), left (y3..y4)
        float w = getWidth(), h = getHeight(), x1 = 0f, y1 = 0f, x2 = w, y2 = h, x3 = w,
                y3 = h, x4 = 0f, y4 = 0f;
        // Elapsed time is divided by 1000 and used as seconds within the current number.
        float seconds = timer.elapsed() / 1000f;
        int alpha;
        // In the first half-second each edge segment grows from a corner; with w 200 and seconds
        // 0.25, x2 is 100, so the top runs 0 to 100 and the bottom runs 200 to 100.
        if (seconds < 0.5f) {
            x2 = w * (seconds * 2f);
            y2 = h * (seconds * 2f);
            x4 = w - x2;
            y4 = h - y2;
            // Alpha rises over the first half and falls over the second. For example, seconds 0.25
            // gives 127 and seconds 0.75 also gives 127.
            alpha = (int) (255 * (seconds) * 2);
        } else {
            // In the second half the start points advance, so each segment shrinks toward its far
            // corner; with w 200 and seconds 0.75, the top runs 100 to 200.
            x1 = w * ((seconds - 0.5f) * 2f);
            y1 = h * ((seconds - 0.5f) * 2f);
            x3 = w - x1;
            y3 = h - y1;
            alpha = (int) (255 - 255 * (seconds - 0.5f) * 2);
        }
        path.reset();
        path.moveTo(x1, 0f);
        path.lineTo(x2, 0f);
        path.close();
        path.moveTo(w, y1);
        path.lineTo(w, y2);
        path.close();
        path.moveTo(x3, h);
        path.lineTo(x4, h);
        path.close();
        path.moveTo(0f, y3);
        path.lineTo(0f, y4);
        // Clamped because seconds can pass 1 before the tick that ends the number, which would make
        // alpha negative.
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        setTextColor(Color.argb(alpha, 255, 255, 255));
        // After a full second the number drops; at zero the text and path clear and the listener
        // fires without a repost, which ends the chain, otherwise the timer restarts for the next
        // number.
        if (seconds >= 1) {
            curNumber = curNumber - 1;
            if (curNumber <= 0) {
                setText("");
                path.reset();
                counting = false;
                if (listener != null) listener.onTimeUp();
            } else {
                setText("" + curNumber);
                timer.capture();
                animHandler.postDelayed(this, 10);
            }

        } else {
            animHandler.postDelayed(this, 10);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is drawn after super.onDraw, so the edge stroke lies over the digit.
        canvas.drawPath(path, paint);
    }

    public interface OnTimeUpListener {
        void onTimeUp();
    }
}
