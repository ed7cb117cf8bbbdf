/*
 * Draws a rule-of-thirds grid: two horizontal and two vertical white lines across the view's area
 * inside its padding. onLayout recomputes that area whenever the size or position changes and
 * drops the cached line points. drawGrid rebuilds the points on the next draw. Before the first
 * layout the area is empty and no grid is drawn.
 */
package com.velderex.mobile.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velderex.mobile.R;

public class GridOverlayView extends View {

    protected int mThisWidth;
    protected int mThisHeight;
    private final RectF mViewRect = new RectF();
    private float[] mGridPoints = null;
    private Paint mGridPaint;

    public GridOverlayView(Context context) {
        super(context);
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public GridOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Takes both spec sizes as given, whatever the spec mode, so the view fills the space it is
     * offered.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int contentXSpace = getPaddingLeft();
            int contentYSpace = getPaddingTop();
            int right_bound = getWidth() - getPaddingRight();
            int bottom_bound = getHeight() - getPaddingBottom();

            mThisWidth = right_bound - contentXSpace;
            mThisHeight = bottom_bound - contentYSpace;
            setupBounds();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLayer(canvas);
        drawGrid(canvas);
    }
    /**
     * Only the three-argument constructor calls this. On API 11 to 17 it switches the view to a
     * software layer; on other levels it does nothing.
     */
    @SuppressLint("NewApi") protected void init() {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    private void setupBounds() {
        mViewRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mThisWidth, getPaddingTop() + mThisHeight);
        mGridPoints = null;
    }

    protected void drawLayer(Canvas canvas) {
        canvas.save();
        canvas.clipRect(mViewRect, Region.Op.DIFFERENCE);
        canvas.restore();
    }

    protected void drawGrid(Canvas canvas) {

        if (null == mGridPoints && !mViewRect.isEmpty()) {
            // 16 floats hold four lines, each as two points of x and y, which drawLines reads in
            // groups of four. Example: area (0,0,900,1200) gives horizontal lines at y 400 and 800
            // and vertical lines at x 300 and 600.
            mGridPoints = new float[4 * 2 * 2];
            int index = 0;
            for (int i = 0; i < 2; i++) {
                mGridPoints[index++] = mViewRect.left;
                mGridPoints[index++] = mViewRect.top + mViewRect.height() * (i + 1.0f) / 3.0f;
                mGridPoints[index++] = mViewRect.right;
                mGridPoints[index++] = mViewRect.top + mViewRect.height() * (i + 1.0f) / 3.0f;
            }
            for (int i = 0; i < 2; i++) {
                mGridPoints[index++] = mViewRect.left + mViewRect.width() * (i + 1.0f) / 3.0f;
                mGridPoints[index++] = mViewRect.top;
                mGridPoints[index++] = mViewRect.left + mViewRect.width() * (i + 1.0f) / 3.0f;
                mGridPoints[index++] = mViewRect.bottom;
            }
        }

        if (null != mGridPoints) {
            // Stroke width and colour are set again on every draw, from the dimension resource and
            // from white.
            mGridPaint.setStrokeWidth(getResources().getDimensionPixelSize(
                R.dimen.draw_grid_stroke_width));
            mGridPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            canvas.drawLines(mGridPoints, mGridPaint);
        }
    }
}
