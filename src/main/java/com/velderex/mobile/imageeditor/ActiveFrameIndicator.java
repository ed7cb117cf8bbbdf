/*
 * Draws a highlight around an ImageFrameView. It inflates a layout holding four edge bars and sets
 * a selected-state background. setDragableEdges shows or hides each bar and then calls updateSize.
 * updateSize sizes the bars to half the parent frame's width or height, and does nothing unless
 * the direct parent is an ImageFrameView.
 */
package com.velderex.mobile.imageeditor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velderex.mobile.R;

public class ActiveFrameIndicator extends RelativeLayout {
    private View left;
    private View top;
    private View right;
    private View bottom;
    /**
     * Thickness in pixels of every edge bar, worked out once in init.
     */
    private int indicatorThickness;

    public ActiveFrameIndicator(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.active_frame_indicator_layout, this, true);
        // Lets children that draw outside this layout's bounds or into its padding stay visible
        // instead of being clipped.
        setClipChildren(false);
        setClipToPadding(false);

        left = findViewById(R.id.frameindicator_left);
        top = findViewById(R.id.frameindicator_top);
        right = findViewById(R.id.frameindicator_right);
        bottom = findViewById(R.id.frameindicator_bottom);

        // 5dp is converted to pixels with the display density and rounded; at density 2.0 this
        // gives 10 px.
        indicatorThickness = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));

        Drawable bitmapDrawable = ContextCompat.getDrawable(getContext(), R.drawable.selected_button);

        // setBackground exists only from Jelly Bean on, so older platforms use
        // setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(bitmapDrawable);
        }else{
            setBackground(bitmapDrawable);
        }
    }

    // edges are ordered left, top, right, bottom
    public void setDragableEdges(boolean[] edges) {
        // The array needs at least four entries. Hidden bars use GONE so they take no layout
        // space.
        left.setVisibility(edges[0] ? View.VISIBLE : View.GONE);
        top.setVisibility(edges[1] ? View.VISIBLE : View.GONE);
        right.setVisibility(edges[2] ? View.VISIBLE : View.GONE);
        bottom.setVisibility(edges[3] ? View.VISIBLE : View.GONE);

        updateSize();
    }

    public void updateSize() {
        if (!(getParent() instanceof ImageFrameView)) {
            return;
        }
        ImageFrameView parent = (ImageFrameView)getParent();
        Rect rect = parent.getFrameSize();
        // Bars span half the frame: a 300x201 frame gives width 150 and height Math.round(100.5) =
        // 101. Vertical bars get thickness x height and horizontal bars get width x thickness.
        int width = (int) Math.round(rect.width() * 0.5);
        int height = (int) Math.round(rect.height() * 0.5);

        setLayoutParams(left, indicatorThickness, height);
        setLayoutParams(top, width, indicatorThickness);
        setLayoutParams(right, indicatorThickness, height);
        setLayoutParams(bottom, width, indicatorThickness);
    }

    /**
     * Edits the child's existing params, so the child must already have LayoutParams from
     * inflation.
     */
    private void setLayoutParams(View v, int width, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = width;
        params.height = height;
        v.setLayoutParams(params);
    }
}
