/*
 * A horizontal RecyclerView carousel that snaps so one item sits in the centre of the screen.
 * fling and onScrollStateChanged share the same arithmetic: from the first and last visible items
 * they compute how far to scroll to centre either one. They then pick a side by swipe speed, by
 * direction, or by which item edge has passed the screen centre. dispatchTouchEvent tells the
 * listener when a touch starts and ends, so the host can turn its own swiping off in between. The
 * code assumes a LinearLayoutManager.
 */
package com.velderex.mobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;

public class CoverStoryView extends RecyclerView{

    public interface VideoCarouselListener {
        void videoPlayStatus(boolean isPausePlay, int position);
        void canSwipeStatus(boolean canScroll);
    }

    private VideoCarouselListener listener;

    public void setListener(VideoCarouselListener listener) {
        this.listener = listener;
    }

    public CoverStoryView(Context context) {
        super(context);
    }

    public CoverStoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverStoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always returns true from finally, so the RecyclerView's own fling never runs. Any exception,
     * such as a missing view or a different layout manager, is only logged.
     */
    @Override
    public boolean fling(int velocityX, int velocityY)
    {
        try
        {
            LinearLayoutManager layoutManager= (LinearLayoutManager) getLayoutManager();
            int widthOfScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
            View lastView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            View firstView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            // minScrollX is the left edge that would centre the last visible item, and maxScrollX
            // the right edge that would centre the first. Example, screen 1080 and items 800 wide:
            // minScrollX 140 and maxScrollX 940; a last-item left of 700 gives ldx 560, and a
            // first-item right of 300 gives rdx 640.
            int minScrollX = (widthOfScreen - lastView.getWidth()) / 2;
            int maxScrollX = (widthOfScreen - firstView.getWidth()) / 2 + firstView.getWidth();
            int lx = lastView.getLeft();
            int rx = firstView.getRight();
            int ldx = lx - minScrollX;
            int rdx = maxScrollX - rx;
            // Below 1000 px/s the item positions decide and the direction only breaks a tie. A
            // faster fling goes by direction alone, and positive velocity moves to the last item.
            if (Math.abs(velocityX) < 1000) {
                if (lx > widthOfScreen / 2) {
                    smoothScrollBy(-rdx, 0);
                } else if (rx < widthOfScreen / 2) {
                    smoothScrollBy(ldx, 0);
                } else if (velocityX > 0) {
                    smoothScrollBy(ldx, 0);
                } else {
                    smoothScrollBy(-rdx, 0);
                }
            } else if (velocityX > 0) {
                smoothScrollBy(ldx, 0);
            } else {
                smoothScrollBy(-rdx, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            return true;
        }

    }

    @Override
    public void onScrollStateChanged(int state)
    {
        super.onScrollStateChanged(state);
        // When the scroll stops, the view snaps only if an item edge has passed the screen centre.
        if (state == SCROLL_STATE_IDLE)
        {
            LinearLayoutManager layoutManager= (LinearLayoutManager) getLayoutManager();
            int widthOfScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
            View lastView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            View firstView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            // With no visible children there is nothing to snap.
            if ((lastView == null) || (firstView == null)) {
                return;
            }
            int minScrollX = (widthOfScreen - lastView.getWidth()) / 2;
            int maxScrollX = (widthOfScreen - firstView.getWidth()) / 2 + firstView.getWidth();
            int lx = lastView.getLeft();
            int rx = firstView.getRight();
            int ldx = lx - minScrollX;
            int rdx = maxScrollX - rx;
            if (lx > widthOfScreen / 2)
                smoothScrollBy(-rdx, 0);
            else if (rx < widthOfScreen / 2) {
                smoothScrollBy(ldx, 0);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // listener is called without a null check, so setListener must run before the first touch.
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.canSwipeStatus(false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.canSwipeStatus(true);
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
