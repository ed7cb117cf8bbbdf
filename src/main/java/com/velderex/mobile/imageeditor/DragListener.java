/*
 * Handles drag and drop between image frames. A frame is highlighted when a drag enters it and
 * cleared on exit or drop. On a drop, the dragged frame and the target swap layout params, padding
 * and positions in their LinearLayout parents. Both then reload their bitmaps, and the dragged
 * frame is made active at its next draw. The drag's local state is expected to be a view whose
 * parent is the source ImageFrameView.
 */
package com.velderex.mobile.imageeditor;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;

public class DragListener implements View.OnDragListener {
    Drawable enterShape = VeldeRexApp.getInstance().getResources().getDrawable(R.drawable.shape_droptarget);

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        View draggedView = (View) event.getLocalState();

        // Targets that are not frames are logged and still return true.
        if ((v instanceof ImageFrameView) == false) {
            Log.e("DragListener", "invalid target:" + v);
            return true;
        }

        ImageFrameView dropped = (ImageFrameView) v;

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Do nothing
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                // The highlight is skipped while the drag is over its own source frame.
                if (draggedView.getParent() != dropped) {
                    dropped.onDragEntered();
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                dropped.onDragExited();
                break;
            case DragEvent.ACTION_DROP:
                dropped.onDragExited();

                if (draggedView.getParent() instanceof ImageFrameView) {
                    if (draggedView.getParent().getParent() instanceof LinearLayout) {
                        if (dropped.getParent() instanceof LinearLayout) {
                            final ImageFrameView dragged = (ImageFrameView) draggedView.getParent();
                            LinearLayout draggedParent = (LinearLayout) draggedView.getParent().getParent();
                            LinearLayout droppedParentImageFrame = (LinearLayout) dropped.getParent();

                            // Dropping a frame onto itself only clears the highlight.
                            if (dragged != dropped) {
                                int draggedIdx = -1, droppedIdx = -1;

                                // The indices let each frame be put back where the other one was.
                                // If an index stays -1 the swap is skipped, but both bitmaps still
                                // reload.
                                for (int i = 0; i < draggedParent.getChildCount(); i++) {
                                    if (draggedParent.getChildAt(i) == dragged) {
                                        draggedIdx = i;
                                        break;
                                    }
                                }

                                for (int i = 0; i < droppedParentImageFrame.getChildCount(); i++) {
                                    if (droppedParentImageFrame.getChildAt(i) == dropped) {
                                        droppedIdx = i;
                                        break;
                                    }
                                }

                                // exchange layout
                                if (draggedIdx >= 0 && droppedIdx >= 0) {
                                    // The target's params and padding are saved before being
                                    // overwritten so the values can be exchanged. Sizes stay with
                                    // the positions and the frames trade places.
                                    ViewGroup.LayoutParams tempLayoutParams = dropped.getLayoutParams();
                                    int paddingLeft = dropped.getPaddingLeft();
                                    int paddingTop = dropped.getPaddingTop();
                                    int paddingRight = dropped.getPaddingRight();
                                    int paddingBottom = dropped.getPaddingBottom();

                                    dropped.setLayoutParams(dragged.getLayoutParams());
                                    dropped.setPadding(dragged.getPaddingLeft(), dragged.getPaddingTop(), dragged.getPaddingRight(), dragged.getPaddingBottom());

                                    dragged.setLayoutParams(tempLayoutParams);
                                    dragged.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                                    // A view must be removed before it can be added elsewhere.
                                    // With a shared parent [A dragged, B, C dropped]: remove A
                                    // gives [B,C]; index 2 is past the end, so A is appended,
                                    // giving [B,C,A]; remove C and insert it at 0, giving [C,B,A].
                                    draggedParent.removeView(dragged);

                                    if (droppedIdx >= droppedParentImageFrame.getChildCount()) {
                                        droppedParentImageFrame.addView(dragged);
                                    } else {
                                        droppedParentImageFrame.addView(dragged, droppedIdx);
                                    }

                                    droppedParentImageFrame.removeView(dropped);

                                    if (draggedIdx >= draggedParent.getChildCount()) {
                                        draggedParent.addView(dropped);
                                    } else {
                                        draggedParent.addView(dropped, draggedIdx);
                                    }
                                }

                                dropped.reloadBitmap();
                                dragged.reloadBitmap();

                                // This one-shot listener removes itself and activates the frame
                                // once the swapped layout is about to draw.
                                dragged.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        dragged.getViewTreeObserver().removeOnPreDrawListener(this);
                                        dragged.setActive(true);
                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Do nothing
                break;
            default:
                break;
        }

        return true;
    }
}
