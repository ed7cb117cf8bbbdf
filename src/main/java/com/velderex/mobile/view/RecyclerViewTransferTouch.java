package com.velderex.mobile.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A RecyclerView that stops scrolling its own content while its parent has been authorized to
 * take over the drag (the parent moves the whole list instead).
 */
public class RecyclerViewTransferTouch extends RecyclerView {

    private boolean parentViewAuthorized;

    public RecyclerViewTransferTouch(Context context) {
        super(context);
    }

    public RecyclerViewTransferTouch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewTransferTouch(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isParentViewAuthorized() {
        return parentViewAuthorized;
    }

    public void setParentViewIsAuthorized(boolean authorized) {
        parentViewAuthorized = authorized;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (parentViewAuthorized) return true;
        return super.onTouchEvent(e);
    }
}
