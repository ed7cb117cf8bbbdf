/*
 * Dims everything outside a given rectangle by filling four bands around it, in white at alpha 235
 * or a colour set later. setDisplayArea builds two full-width bands above and below the area and
 * two side strips between its top and bottom, then onDraw fills each band.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DisplayAreaView extends View {

    private Paint paint = null;
    private List<Rect> bounds = null;

    public DisplayAreaView(Context context) {
        this(context, null);
    }

    public DisplayAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 255, 255, 255));
        bounds = new ArrayList<>();
    }

    public void setDisplayArea(final Rect area) {
        // The area is copied, so later changes to the caller's Rect do not move the bands. With w
        // 1080, h 1920 and an area of (100, 200, 980, 1700), the bands are (0,200,100,1700),
        // (0,0,1080,200), (980,200,1080,1700) and (0,1700,1080,1920).
        Rect displayArea = new Rect(area);
        int w = getWidth(), h = getHeight();
        // Before layout the view's size is 0, so the display's pixel size is used instead.
        if (w == 0 || h == 0) {
            w = getResources().getDisplayMetrics().widthPixels;
            h = getResources().getDisplayMetrics().heightPixels;
        }
        bounds.clear();
        bounds.add(new Rect(0, displayArea.top, displayArea.left, displayArea.bottom));
        bounds.add(new Rect(0, 0, w, displayArea.top));
        bounds.add(new Rect(displayArea.right, displayArea.top, w, displayArea.bottom));
        bounds.add(new Rect(0, displayArea.bottom, w, h));
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setDisplayArea has filled the list.
        if (bounds.size() <= 0) return;
        try {
            for (Rect rect : bounds) {
                canvas.drawRect(rect, paint);
            }
        } catch (Exception e) {
            // drawing errors are ignored
        }
    }
}
