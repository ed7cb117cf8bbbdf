/*
 * Resizes the two image frames on either side of a BorderView while the user drags it. ACTION_DOWN
 * finds the neighbouring frames in the border's LinearLayout, records their content sizes,
 * registers pre-draw listeners and finds the root frame. ACTION_MOVE moves size from one frame to
 * the other, clamped to minimumFrameSize, and shows size text through the frame tree. ACTION_UP or
 * CANCEL hides that text, removes the listeners and asks both frames to refit their bitmaps. The
 * offset dX/dY is shared between the move code and the two listeners, which hand it to the frames
 * and clear it once both have used it.
 */
package com.velderex.mobile.imageeditor;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BorderTouchListener implements View.OnTouchListener {
    private boolean enabled;

    /**
     * Last applied displacement in pixels along the split axis; the value for the other axis is
     * always set to zero by the move methods.
     */
    private int dX;
    private int dY;
    /**
     * Raw screen position of the previous event. It is pulled back when a move is clamped, so it
     * marks where the border actually stopped.
     */
    private float lastX;
    private float lastY;

    private int splitDirection; // LinearLayout.HORIZONTAL(0) or LinearLayout.VERTICAL(1)
    /**
     * Content sizes, padding excluded, along the split axis. They are captured on ACTION_DOWN and
     * updated after each move.
     */
    private int firstLayoutSize;
    private int secondLayoutSize;
    /**
     * Size of the frame outside the dragged pair. It is re-applied unchanged on each move so that
     * frame keeps its size.
     */
    private int thirdLayoutSize;
    private int minimumFrameSize;

    private ViewGroup.LayoutParams params;

    private ImageFrameView firstFrame = null;
    private ImageFrameView secondFrame = null;
    private ImageFrameView thirdFrame = null;
    private LinearLayout parentLayout = null;

    private ImageFrameView rootFrame = null;

    public BorderTouchListener(int minimumFrameSize) {
        this.minimumFrameSize = minimumFrameSize;
        this.enabled = true;
    }

    public void changeMinFrameSize(int minimumFrameSize) {
        this.minimumFrameSize = minimumFrameSize;
    }

    public void setEnabled(boolean _enable) {
        enabled = _enable;
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Each flag records whether that frame's pre-draw listener has applied the current offset.
     * Both are reset on every move, and whichever listener runs second clears dX/dY, so both
     * frames get the same offset exactly once.
     */
    private boolean firstFrameResized = false;
    private boolean secondFrameResized = false;

    ViewTreeObserver.OnPreDrawListener firstPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (dX != 0 || dY != 0) {
                firstFrame.adjustBitmapOnResized(dX, dY);
                firstFrameResized = true;

                if (secondFrameResized) {
                    dX = dY = 0;
                }
            }
            return true;
        }
    };

    ViewTreeObserver.OnPreDrawListener secondPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {

            if (dX != 0 || dY != 0) {
                // The second frame gets the negated offset because it shrinks by the amount the
                // first one grows.
                secondFrame.adjustBitmapOnResized(-dX, -dY);
                secondFrameResized = true;

                if (firstFrameResized) {
                    dX = dY = 0;
                }
            }
            return true;
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false for anything but a BorderView, or while disabled, leaves the event to
        // other handlers.
        if (!(view instanceof BorderView))
            return false;

        if (!isEnabled() )
            return false;

        BorderView borderView = (BorderView) view;

        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                lastX = event.getRawX();
                lastY = event.getRawY();

                // search container
                parentLayout = (LinearLayout) view.getParent();
                int cntFrames = parentLayout.getChildCount();

                // The loop starts at 1 because a border needs a frame before it. The layout is
                // assumed to alternate frame, border, frame, so children i-1 and i+1 are frames.
                // With five children the frame not next to the border is at index 4 when the
                // border is at 1, and at index 0 otherwise.
                for (int i = 1; i < cntFrames; i++) {
                    if (parentLayout.getChildAt(i) == view) {
                        firstFrame = (ImageFrameView) parentLayout.getChildAt(i - 1);
                        secondFrame = (ImageFrameView) parentLayout.getChildAt(i + 1);

                        if (cntFrames > 3) {
                            if (i == 1) {
                                thirdFrame = (ImageFrameView) parentLayout.getChildAt(4);
                            } else {
                                thirdFrame = (ImageFrameView) parentLayout.getChildAt(0);
                            }
                        } else {
                            thirdFrame = null;
                        }
                        break;
                    }
                }

                firstFrame.getViewTreeObserver().addOnPreDrawListener(firstPreDrawListener);
                secondFrame.getViewTreeObserver().addOnPreDrawListener(secondPreDrawListener);

                // A HORIZONTAL border divides side-by-side frames, so widths change; a VERTICAL
                // border changes heights.
                splitDirection = borderView.getOrientation();
                if (splitDirection == LinearLayout.HORIZONTAL) {
                    firstLayoutSize = (firstFrame.getWidth() - firstFrame.getPaddingLeft() - firstFrame.getPaddingRight());
                    secondLayoutSize = (secondFrame.getWidth() - secondFrame.getPaddingLeft() - secondFrame.getPaddingRight());

                    if (thirdFrame != null) {
                        thirdLayoutSize = (thirdFrame.getWidth() - thirdFrame.getPaddingLeft() - thirdFrame.getPaddingRight());
                    }
                } else if (splitDirection == LinearLayout.VERTICAL) {
                    firstLayoutSize = (firstFrame.getHeight() - firstFrame.getPaddingTop() - firstFrame.getPaddingBottom());
                    secondLayoutSize = (secondFrame.getHeight() - secondFrame.getPaddingTop() - secondFrame.getPaddingBottom());

                    if (thirdFrame != null) {
                        thirdLayoutSize = (thirdFrame.getHeight() - thirdFrame.getPaddingTop() - thirdFrame.getPaddingBottom());
                    }
                }

                // The root found here is reused on every move to show size text, and on release to
                // hide it.
                rootFrame = searchRootFrame(parentLayout);

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (splitDirection == LinearLayout.HORIZONTAL) {
                    moveHorizontal(event);
                } else if (splitDirection == LinearLayout.VERTICAL) {
                    moveVertical(event);
                }

                updateFrameSize(rootFrame);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                // After release, the ImageFrameView that holds this border's layout updates its
                // touch delegate.
                if (view.getParent() instanceof LinearLayout && view.getParent().getParent() instanceof ImageFrameView) {
                    ((ImageFrameView) view.getParent().getParent()).updateTouchDelegate();
                }

                hideFrameSize(rootFrame);

                // remove listener
                firstFrame.getViewTreeObserver().removeOnPreDrawListener(firstPreDrawListener);
                secondFrame.getViewTreeObserver().removeOnPreDrawListener(secondPreDrawListener);

                // reload bitmaps based on current moved position and offset
                firstFrame.refitBitmapAfterResize();
                secondFrame.refitBitmapAfterResize();
            }
        } catch (Exception e) {
            // A failure only prints the stack trace; the event still counts as consumed.
            e.printStackTrace();
        }

        // Returning true for every action keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * Example: first size 100, second 200, minimum 50, finger moves -70. Since 30 < 50, dX becomes
     * 50-100 = -50 and lastX gains 50-100+70 = 20. That puts lastX where the border stopped, 20 px
     * behind the finger.
     */
    private void moveHorizontal(MotionEvent event) {
        dX = Math.round(event.getRawX() - lastX);
        dY = 0;
        lastX = event.getRawX();
        lastY = event.getRawY();

        if (firstLayoutSize + dX < minimumFrameSize) {
            lastX += minimumFrameSize - firstLayoutSize - dX;
            dX = minimumFrameSize - firstLayoutSize;
        } else {
            int secondContentSize = secondLayoutSize - dX;

            if (secondContentSize < minimumFrameSize) {
                lastX += secondLayoutSize - minimumFrameSize - dX;
                dX = secondLayoutSize - minimumFrameSize;
            }
        }

        if (dX != 0) {
            firstFrameResized = secondFrameResized = false;

            // Layout widths add the padding back, because the stored sizes count content only.
            params = firstFrame.getLayoutParams();
            params.width = firstLayoutSize + dX + firstFrame.getPaddingLeft() + firstFrame.getPaddingRight();

            firstFrame.setLayoutParams(params);
            firstLayoutSize += dX;

            params = secondFrame.getLayoutParams();
            params.width = secondLayoutSize - dX + secondFrame.getPaddingLeft() + secondFrame.getPaddingRight();
            secondFrame.setLayoutParams(params);
            secondLayoutSize -= dX;

            if (thirdFrame != null) {
                params = thirdFrame.getLayoutParams();
                params.width = thirdLayoutSize + thirdFrame.getPaddingLeft() + thirdFrame.getPaddingRight();
                thirdFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Works like moveHorizontal, but along Y and with heights.
     */
    private void moveVertical(MotionEvent event) {
        dY = Math.round(event.getRawY() - lastY);
        dX = 0;
        lastX = event.getRawX();
        lastY = event.getRawY();

        if (firstLayoutSize + dY < minimumFrameSize) {
            lastY += minimumFrameSize - firstLayoutSize - dY;
            dY = minimumFrameSize - firstLayoutSize;
        } else {
            int secondContentSize = secondLayoutSize - dY;

            if (secondContentSize < minimumFrameSize) {
                lastY += secondLayoutSize - minimumFrameSize - dY;
                dY = secondLayoutSize - minimumFrameSize;
            }
        }

        if (dY != 0) {
            firstFrameResized = secondFrameResized = false;
            params = firstFrame.getLayoutParams();
            params.height = firstLayoutSize + dY + firstFrame.getPaddingTop() + firstFrame.getPaddingBottom();
            firstFrame.setLayoutParams(params);
            firstLayoutSize += dY;

            params = secondFrame.getLayoutParams();
            params.height = secondLayoutSize - dY + secondFrame.getPaddingTop() + secondFrame.getPaddingBottom();
            secondFrame.setLayoutParams(params);
            secondLayoutSize -= dY;

            if (thirdFrame != null) {
                params = thirdFrame.getLayoutParams();
                params.height = thirdLayoutSize + thirdFrame.getPaddingTop() + thirdFrame.getPaddingBottom();
                thirdFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Root frame is the top-most frame but can be a child of a LinearLayout.
     *
     * @param linearLayout LinearLayout that is currently handling move event
     * @return root frame that contains all frames
     */
    private ImageFrameView searchRootFrame(LinearLayout linearLayout) {
        // Climbs one level per pass: LinearLayout, then its ImageFrameView parent. It stops at a
        // frame marked root or at a frame not inside a LinearLayout. It returns null if a layout's
        // parent is not an ImageFrameView.
        while (true) {
            ViewParent viewParent = linearLayout.getParent();

            if (!(viewParent instanceof ImageFrameView)) {
                return null;
            }

            ImageFrameView parentFrame = (ImageFrameView) viewParent;

            if (parentFrame.isRoot()) {
                return parentFrame;
            }

            if (parentFrame.getParent() instanceof LinearLayout) {
                linearLayout = (LinearLayout) parentFrame.getParent();
            } else {
                return parentFrame;
            }
        }
    }

    /**
     * Walks the frame tree. A frame whose first child is an ImageView is a leaf and hides its size
     * text; a frame holding a LinearLayout is searched recursively. Border views fail the
     * instanceof check and are skipped.
     */
    private void hideFrameSize(ImageFrameView parentFrame) {
        if (parentFrame.getChildAt(0) instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) parentFrame.getChildAt(0);

            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View view = linearLayout.getChildAt(i);

                if (view instanceof ImageFrameView) {
                    ImageFrameView imageFrame = (ImageFrameView) view;
                    View childFrame = imageFrame.getChildAt(0);

                    if (childFrame instanceof ImageView) {
                        imageFrame.hideSizeText();
                    } else if (childFrame instanceof LinearLayout) {
                        hideFrameSize(imageFrame);
                    }
                }
            }
        }
    }

    /**
     * Same walk as hideFrameSize. Leaves show their size text for the current split direction.
     */
    private void updateFrameSize(ImageFrameView parentFrame) {
        if (parentFrame.getChildAt(0) instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) parentFrame.getChildAt(0);

            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View view = linearLayout.getChildAt(i);

                if (view instanceof ImageFrameView) {
                    ImageFrameView imageFrame = (ImageFrameView) view;
                    View childFrame = imageFrame.getChildAt(0);

                    if (childFrame instanceof ImageView) {
                        imageFrame.showSizeText(splitDirection);
                    } else if (childFrame instanceof LinearLayout) {
                        updateFrameSize(imageFrame);
                    }
                }
            }
        }
    }
}
