package com.velderex.mobile.photobooth.util;

import android.view.MotionEvent;

/**
 * Turns touches into moves of the objects of a MultiTouchObjectCanvas: one finger drags the
 * object it went down on, two fingers also scale it by their distance and turn it by the angle
 * of the line between them. The object's pose when the fingers change is the anchor that every
 * later move is measured from.
 */
public class MultiTouchController<T> {

    /** Pinches narrower than this many pixels count as this wide, so a scale never jumps. */
    private static final float MIN_SEPARATION = 30f;

    public interface MultiTouchObjectCanvas<T> {
        /** The object under the point, or null. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** Fills objPosAndScaleOut with the object's pose and which parts of it may change. */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Moves the object to the new pose; returns false if the pose was refused. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /** Called with the object a gesture starts on, and with null when the gesture ends. */
        void selectObject(T obj, PointInfo touchPoint);
    }

    /** The centre of the fingers on screen and, for two fingers, their spread and angle. */
    public static class PointInfo {
        private float x, y, diameter, width, height, angle;
        private boolean multiTouch;

        public float getX() { return x; }
        public float getY() { return y; }

        /** Reads the fingers still down, leaving out the one at index skip (-1 for none). */
        private void set(MotionEvent event, int skip) {
            int first = -1, second = -1;
            for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
                if (i == skip) continue;
                if (first < 0) first = i;
                else second = i;
            }
            if (first < 0) return;
            multiTouch = second >= 0;
            if (!multiTouch) {
                x = event.getX(first);
                y = event.getY(first);
                return;
            }
            float dx = event.getX(second) - event.getX(first);
            float dy = event.getY(second) - event.getY(first);
            x = (event.getX(first) + event.getX(second)) / 2f;
            y = (event.getY(first) + event.getY(second)) / 2f;
            width = Math.max(MIN_SEPARATION, Math.abs(dx));
            height = Math.max(MIN_SEPARATION, Math.abs(dy));
            diameter = Math.max(MIN_SEPARATION, (float) Math.sqrt(dx * dx + dy * dy));
            angle = (float) Math.atan2(dy, dx);
        }
    }

    /**
     * An object's pose: offset, uniform scale, per-axis scale and angle in radians, each scale
     * and the angle with a flag that tells whether a gesture may change it.
     */
    public static class PositionAndScale {
        private float xOff, yOff, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale,
                        boolean updateScaleXY, float scaleX, float scaleY,
                        boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale == 0f ? 1f : scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX == 0f ? 1f : scaleX;
            this.scaleY = scaleY == 0f ? 1f : scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() { return xOff; }
        public float getYOff() { return yOff; }
        public float getScale() { return scale; }
        public float getScaleX() { return scaleX; }
        public float getScaleY() { return scaleY; }
        public float getAngle() { return angle; }
    }

    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo currPt = new PointInfo();
    private final PositionAndScale currXform = new PositionAndScale();
    private T selectedObject;

    // The anchor: the touch centre in the object's own units, and each scale and the angle
    // relative to the fingers' spread and angle.
    private float startPosX, startPosY, startScaleOverDiam, startScaleXOverWidth,
            startScaleYOverHeight, startAngleMinusPtAngle;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    /** Always takes the touch. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        currPt.set(event, pointerUp ? event.getActionIndex() : -1);

        if (action == MotionEvent.ACTION_DOWN) {
            selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
            if (selectedObject != null) {
                objectCanvas.selectObject(selectedObject, currPt);
                anchor();
            }
        } else if (selectedObject != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                dragOrPinch();
            } else if (pointerUp || action == MotionEvent.ACTION_POINTER_DOWN) {
                anchor();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                selectedObject = null;
                objectCanvas.selectObject(null, currPt);
            }
        }
        return true;
    }

    private float objectScale() {
        return currXform.updateScale ? currXform.scale : 1f;
    }

    private void anchor() {
        objectCanvas.getPositionAndScale(selectedObject, currXform);
        startPosX = (currPt.x - currXform.xOff) / objectScale();
        startPosY = (currPt.y - currXform.yOff) / objectScale();
        if (currPt.multiTouch) {
            startScaleOverDiam = currXform.scale / currPt.diameter;
            startScaleXOverWidth = currXform.scaleX / currPt.width;
            startScaleYOverHeight = currXform.scaleY / currPt.height;
            startAngleMinusPtAngle = currXform.angle - currPt.angle;
        }
    }

    private void dragOrPinch() {
        PositionAndScale p = currXform;
        float scale = p.scale, scaleX = p.scaleX, scaleY = p.scaleY, angle = p.angle;
        if (currPt.multiTouch) {
            if (p.updateScale) scale = startScaleOverDiam * currPt.diameter;
            if (p.updateScaleXY) {
                scaleX = startScaleXOverWidth * currPt.width;
                scaleY = startScaleYOverHeight * currPt.height;
            }
            if (p.updateAngle) angle = startAngleMinusPtAngle + currPt.angle;
        }
        float objScale = p.updateScale ? scale : 1f;
        p.set(currPt.x - startPosX * objScale, currPt.y - startPosY * objScale,
                p.updateScale, scale, p.updateScaleXY, scaleX, scaleY, p.updateAngle, angle);
        objectCanvas.setPositionAndScale(selectedObject, p, currPt);
    }
}
