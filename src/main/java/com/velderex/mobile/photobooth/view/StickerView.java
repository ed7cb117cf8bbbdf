/*
 * A View that places bitmap stickers over its area, lets the user drag, scale and rotate them
 * through a MultiTouchController, and deletes a sticker dropped on a bin icon. The controller
 * calls back into getDraggableObjectAtPoint, selectObject, getPositionAndScale and
 * setPositionAndScale, and each Sticker turns the pose it receives into its own matrix, which
 * onDraw paints in list order. After the controller has handled an event, onTouch passes it to
 * performBin. performBin shows the bin once a drag has really moved the active sticker, runs a
 * ValueAnimator that shrinks the sticker into the bin or back out, and removes it on release over
 * the bin. drawStickers maps every sticker from view coordinates onto an output bitmap of any
 * size.
 */
package com.velderex.mobile.photobooth.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velderex.mobile.photobooth.R;
import com.velderex.mobile.photobooth.event.StickerListener;
import com.velderex.mobile.photobooth.util.MultiTouchController;
import com.velderex.mobile.photobooth.util.RLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StickerView extends View implements
    Animator.AnimatorListener,
    ValueAnimator.AnimatorUpdateListener,
    MultiTouchController.MultiTouchObjectCanvas<StickerView.Sticker> {

  /**
   * Paint order: later entries are drawn on top and hit-tested first, and selectObject moves a
   * touched sticker to the end.
   */
  private List<Sticker> stickers;

  /**
   * Bit 0x1 enables rotation and bit 0x2 selects separate X/Y scaling; the initial value 1 gives
   * rotation with uniform scale.
   */
  private int mUIMode = 1;

  /**
   * Converts radians to degrees in [0, 360) for rotations above -2π, e.g. -π/2 gives (-90 + 360) %
   * 360 = 270 and 3π gives 900 % 360 = 180.
   */
  private static float absoluteRotationDegree(
      float rotation) {
    return (rotation * 180 / (float) Math.PI + 360) % 360;
  }

  /**
   * One bitmap with its pose in view coordinates: top-left offset x/y, per-axis scale and angle,
   * all folded into matrix by setPos.
   */
  public static class Sticker {

    private String id = null;

    private StickerView parent = null;
    private Bitmap bitmap = null;
    private float x;
    private float y;
    private float scaleX;
    private float scaleY;
    /**
     * Radians, normalised by setPos to [0, 2π).
     */
    private float angle;
    /**
     * View size the pose refers to; setPos checks bounds against it and draw maps from it onto a
     * target bitmap.
     */
    private int displayWidth;
    private int displayHeight;
    private boolean dim = false;
    /**
     * Rebuilt on each accepted setPos: scale, then rotate about the scaled centre, then translate
     * to x/y.
     */
    private Matrix matrix;

    public Sticker(Bitmap b) {
      bitmap = b;
      matrix = new Matrix();
    }

    /**
     * Sizes the sticker to a third of the display width and centres it, e.g. dw 1080 with a 360 px
     * wide bitmap gives sc 1 and x in [340, 380). If the view is not laid out yet, dw is 0, setPos
     * rejects the pose and onSizeChanged later calls init again.
     */
    private void init(int dw, int dh) {
      displayWidth = dw;
      displayHeight = dh;
      float sc = dw / 3f / bitmap.getWidth();
      float w = bitmap.getWidth() * sc;
      float h = bitmap.getHeight() * sc;
      // Each axis gets a random offset in [-20, 20) px around the centred position.
      setPos((dw - w) / 2f - 20f + new Random().nextFloat() * 40,
          (dh - h) / 2f - 20f + new Random().nextFloat() * 40,
          sc, sc, 0);
    }

    protected void onDraw(Canvas canvas) {
      // The fill covers the whole canvas before this bitmap is painted, so it darkens every
      // sticker drawn earlier but not this one.
      if (dim) {
        canvas.drawColor(Color.parseColor("#64000000"));
      }
      if (parent == null)
        return;
      canvas.drawBitmap(bitmap, matrix, parent.stickerBitmapPaint);

    }

    /**
     * Draw sticker to a certain bitmap of given size
     *
     * @param targetBitmap the target you want to draw on
     * @param cropRect the display area used to center the sticker, may be null
     */
    public void draw(Bitmap targetBitmap, Rect cropRect) {
        int actual_fw = targetBitmap.getWidth();
        int actual_fh = targetBitmap.getHeight();

        // Fit by width first, e.g. display 1080x1920 into a 1080x1080 target gives scale 1, and
        // 1920 is not below 1080, so the else branch centres vertically with offsety -420.
        float scale = (float)actual_fw/displayWidth;
        float offsetx = 0f, offsety = 0f;

        // Scaled display is shorter than the target, so fit by height instead, e.g. 1080x1920 into
        // 2160x4000 gives scale about 2.083 and offsetx about -45, trimming the overflowing width
        // equally on both sides.
        if(displayHeight * scale < actual_fh) {
            scale = (float)actual_fh/displayHeight;
            offsetx = -((scale * displayWidth - actual_fw)/2f);

            if(cropRect != null) {
                Rect displayRect = new Rect(cropRect);
                float displayCenterX = ((float)displayWidth)/2;
                // Moves the crop centre onto the target centre, e.g. a crop centred at x 440 in a
                // 1080 wide display adds (540 - 440) * scale.
                offsetx += (displayCenterX - displayRect.centerX())*scale;
            }
        }
        else {
            offsety = -((scale * displayHeight - actual_fh)/2f);

            if(cropRect != null) {
                Rect displayRect = new Rect(cropRect);
                float displayCenterY = ((float)displayHeight)/2;
                offsety += (displayCenterY - displayRect.centerY())*scale;
            }
        }

        // Works on a copy so the on-screen matrix stays unchanged; the post operations act in
        // target pixels after the sticker's own transform.
        Matrix m = new Matrix(matrix);
        m.postScale(scale, scale);
        m.postTranslate(offsetx, offsety);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        // Draws straight into targetBitmap, which must be mutable for a Canvas to wrap it.
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawBitmap(bitmap, m, p);

    }

      /**
       * After this the bitmap is recycled, so the sticker can no longer be drawn.
       */
      public void clear() {
      if(bitmap != null) {
          bitmap.recycle();
      }
    }

    /**
     * Redraw is requested only on the main thread; calls from other threads change state without
     * invalidating.
     */
    protected void invalidate() {
      if (parent == null)
        return;
      if (Looper.myLooper() == Looper.getMainLooper()) {
        parent.invalidate();
      }
    }

    /**
     * Returns false while detached, because the scale mode is read from the parent's mUIMode.
     */
    protected final boolean setPos(MultiTouchController.PositionAndScale newPos) {
      if (parent == null)
        return false;
      return setPos(newPos.getXOff(), newPos.getYOff(),
          ((parent.mUIMode & 0x2) != 0) ?
              newPos.getScaleX() : newPos.getScale(),
          ((parent.mUIMode & 0x2) != 0) ?
              newPos.getScaleY() : newPos.getScale(),
          newPos.getAngle());
    }

    /**
     * Rejects a pose that would leave less than 50 px of the scaled bitmap inside the display on
     * any side, e.g. with displayWidth 1080 any x above 1030 fails, and the old pose is kept.
     */
    protected final boolean setPos(float x, float y, float scaleX,
        float scaleY, float angle) {
      float w = bitmap.getWidth();
      float h = bitmap.getHeight();
      float sw = w * scaleX;
      float sh = h * scaleY;

      if (x > displayWidth - 50 || x + sw < 50 ||
        y > displayHeight- 50 || y + sh < 50) {
        return false;
      } // off the screen

      // The matrix takes degrees, while the field keeps the normalised angle in radians.
      angle = absoluteRotationDegree(angle);
      this.x = x;
      this.y = y;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.angle = (float) Math.PI * angle / 180;
      this.matrix.reset();
      this.matrix.postScale(scaleX, scaleY);
      this.matrix.postRotate(angle, sw / 2, sh / 2);
      this.matrix.postTranslate(x, y);
      invalidate();
      return true;
    }

    /**
     * Tests the unrotated scaled rectangle, so corners of a rotated sticker are tested against
     * where they would be without rotation.
     */
    public boolean containsPoint(float x, float y) {
      float w = bitmap.getWidth();
      float h = bitmap.getHeight();
      float sw = w * scaleX;
      float sh = h * scaleY;

      return (x >= this.x && x <= this.x + sw &&
          y >= this.y && y <= this.y + sh);
    }

    public StickerView getParent() {
      return parent;
    }

    public float getX() {
      return x;
    }

    public float getY() {
      return y;
    }

    public float getScaleX() {
      return scaleX;
    }

    public float getScaleY() {
      return scaleY;
    }

    public float getAngle() {
      return angle;
    }

    public Bitmap getBitmap() {
      return bitmap;
    }

    /**
     * A null bitmap fails on isRecycled; the old bitmap is recycled, and the scale is kept, so a
     * new bitmap of different size changes the displayed size.
     */
    public void setBitmap(Bitmap b) {
      if(b.isRecycled()) {
        throw new IllegalArgumentException("Bitmap has been recycled");
      }
      bitmap.recycle();
      bitmap = b;
      invalidate();
    }

    public void setDim(boolean dim) {
      this.dim = dim;
      invalidate();
    }

    /**
     * Returns an empty Bundle when no id was set.
     */
    public Bundle getProperties() {
      Bundle b = new Bundle();
      if(id != null) {
          b.putString("STICKER_ID", id);
      }
      return b;
    }



    public void setId(String id) {
        this.id = id;
    }
  }

  private MultiTouchController<Sticker> multiTouchController;
  /**
   * Selected sticker that performBin acts on; cleared when it is removed.
   */
  private Sticker activeSticker;

  /**
   * Crop area passed to Sticker.draw and used to place the bin; null means the whole view.
   */
  private Rect displayArea = null;

  /**
   * Repositions the bin: with an area, the bin keeps its width and left/right edges and moves to a
   * quarter of its width below the area's top; without one, it is rebuilt from the view width.
   */
  public void setDisplayArea(Rect displayableArea) {
    this.displayArea = displayableArea;
    if(displayArea != null) {
      // E.g. bin width 145 and area top 200 give top (int) 236.25 = 236 and bottom 381, keeping it
      // square.
      int binTop = (int)(0.25f*(float)bound.width() + displayableArea.top);
      bound.top = binTop;
      bound.bottom = binTop + bound.width();
    }
    else {
      int fw = getWidth();
      int fh = getHeight();

      RLog.d("Set display area: w %d, h %d | lw %d, lh %d", fw, fh,
              getLayoutParams().width,
              getLayoutParams().height
      );

      // E.g. width 1080 gives side 145.8, y 364 and x 467, so bound becomes (467, 364, 612, 509).
      float sizex = 0.135f*fw;
      int y = (int)(sizex * 2.5f);
      int x = (int)((fw - sizex)/2f);
      bound.set(x, y, (int)(x+sizex), (int)(y+sizex));


    }

    RLog.d(bound.toString());

    // Also restores the size the bin animation may have changed.
    binDrawable.setBounds(bound);

  }

  private StickerListener stickerListener = null;

  /**
   * The view has no size during construction, so the first bin placement uses the screen width;
   * onSizeChanged recomputes it through setDisplayArea.
   */
  private void init() {

      float fw = getResources().getDisplayMetrics().widthPixels;
      float fh = getResources().getDisplayMetrics().heightPixels;
      RLog.d("sticker init fw %f, fh %f",
              Float.valueOf(fw),
              Float.valueOf(fh)
      );

      float sizex = 0.135f*fw;
      int y = (int)(sizex * 2.5f);
      int x = (int)((fw - sizex)/2f);


      stickers = new ArrayList<>();
      bound = new Rect(x, y, (int)(x+sizex), (int)(y+sizex));
      binDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete);
      binDrawable.setBounds(bound);

    animMatrix = new Matrix();
    multiTouchController = new MultiTouchController<>(this);
    activeSticker = null;
    stickerBitmapPaint = new Paint();
    stickerBitmapPaint.setAntiAlias(true);
    stickerBitmapPaint.setFilterBitmap(true);
    stickerBitmapPaint.setDither(true);
    stickerActivePaint = new Paint(stickerBitmapPaint);
    stickerActivePaint.setStyle(Paint.Style.STROKE);
    stickerActivePaint.setColor(Color.RED);
    stickerActivePaint.setStrokeWidth(1);


    // Float.MIN_VALUE in pX marks that no drag baseline has been captured; setPositionAndScale
    // captures one on its next call.
    pA = Float.MIN_VALUE;
    pSX = Float.MIN_VALUE;
    pSY = Float.MIN_VALUE;
    pX = Float.MIN_VALUE;
    pY = Float.MIN_VALUE;
  }

  public StickerView(Context context) {
    super(context);
    init();
  }

  public StickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StickerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Duplicates are ignored by identity, since Sticker does not override equals.
   */
  public void addSticker(Sticker s) {
    if (!stickers.contains(s)) {
      stickers.add(s);
      s.parent = this;
      // Parent is set first so the setPos inside init can redraw; init uses the current view size.
      s.init(getWidth(), getHeight());
    }
  }

  /**
   * Detaches without recycling the bitmap; the listener is called only when notifyChange is set
   * and the sticker was present.
   */
  public void removeSticker(Sticker s, boolean notifyChange) {
    if (stickers.remove(s)) {
      s.parent = null;
      if (activeSticker == s)
        activeSticker = null;

      if (notifyChange) {
        if (stickerListener != null) {
          stickerListener.onRemoved(s);
        }
      }
      invalidate();
    }
  }

  /**
   * Iterates a copy because removeSticker mutates stickers; the listener is not told, and each
   * bitmap is recycled.
   */
  public void clearStickers() {
    ArrayList<Sticker> cl = new ArrayList<>(stickers);
    for (Sticker s : cl) {
      removeSticker(s, false);
      s.clear();
    }
  }

  /**
   * A new list is returned, but the Sticker objects in it are shared.
   */
  public List<Sticker> getStickers() {
    return new ArrayList<Sticker>(stickers);
  }

  public Sticker getActiveSticker() {
    return activeSticker;
  }

  /**
   * The listener gets the new and previous selection before activeSticker changes; the drag
   * baseline and change flag are reset only when a listener exists.
   */
  public void setActiveSticker(Sticker sticker, boolean notifyChange) {
    if(notifyChange && (sticker != activeSticker)) {
      if(stickerListener != null) {
        stickerListener.onSelectionChanged(sticker, activeSticker);
        pX = Float.MIN_VALUE;
        propertiesChanged = false;
      }
    }
    activeSticker = sticker;
    invalidate();
  }

    public void setActiveStrokeWidth(float stickerActiveStrokeWidth) {
    stickerActivePaint.setStrokeWidth(stickerActiveStrokeWidth);
    invalidate();
  }

  public void setActiveStrokeWidthRes(int res) {
    setActiveStrokeWidth(getResources().getDimension(res));
  }

  public void setActiveColor(int stickerActiveColor) {
    stickerActivePaint.setColor(stickerActiveColor);
    invalidate();
  }

  public void setActiveColorRes(int res) {
    setActiveColor(ContextCompat.getColor(getContext(), res));
    invalidate();
  }


  public void setStickerListener(StickerListener listener) {
    stickerListener = listener;
  }

  /**
   * Both bounds use the smaller tolerance, e.g. isBetween(103, 100, 5, 5) is true and
   * isBetween(106, 100, 5, 5) is false.
   */
  private boolean isBetween(float a, float b, float toleranceL, float toleranceR) {
    return a >= (b - Math.min(toleranceL, toleranceR)) &&
        a <= (b + Math.min(toleranceL, toleranceR));
  }

  // =====================
  // TOUCH LISTENER
  // =====================
  private boolean touchable = true;

  /**
   * When false, onTouchEvent returns false without passing events to the controller or bin logic.
   */
  public void setTouchable(boolean b) {
    this.touchable = b;
  }

  /**
   * Stickers are drawn in list order, each cropped by the same displayArea.
   */
  public void drawStickers(Bitmap targetBitmap) {
    for(Sticker sticker : stickers) {
        sticker.draw(targetBitmap, displayArea);
    }
  }

  /**
   * The controller runs first because it can change activeSticker and propertiesChanged, which
   * performBin then reads.
   */
  public boolean onTouch(MotionEvent event) {
    boolean f = multiTouchController.onTouchEvent(event);
    performBin(event.getAction(), (int)event.getX(), (int)event.getY(), event.getPointerCount() == 1);
    // Releasing the last finger ends the gesture, so the next drag captures a fresh baseline and
    // may notify again.
    if(event.getAction() == MotionEvent.ACTION_UP && event.getPointerCount() == 1) {
      propertiesChanged = false;
      pX = Float.MIN_VALUE;
    }
    return f;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return touchable && onTouch(event);
  }

  private Paint stickerBitmapPaint;
  private Paint stickerActivePaint;
  // =====================
  // ON DRAW ===========
  // =====================
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The animating sticker is skipped here and painted after the loop with animMatrix, so it
    // appears above all others.
    for (Sticker sticker : stickers) {
        if(sticker != animSticker) {
            sticker.onDraw(canvas);
        }
    }

    // Checks for recycling because a removed sticker can stay in animSticker.
    if(animSticker != null && !animSticker.bitmap.isRecycled()) {
      canvas.drawBitmap(animSticker.bitmap, animMatrix, stickerBitmapPaint);
    }

    // Bin is painted last, only while a drag shows it.
    if(binActive) {
        binDrawable.draw(canvas);
    }
  }

  /**
   * Sticker painted with animMatrix during and after the bin animation; set by animateIn and
   * cleared only when an outward animation ends.
   */
  private Sticker animSticker = null;
  /**
   * Picks the topmost sticker under the point, or null on empty area, which clears the selection
   * and notifies the listener.
   */
  public Sticker getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
    float x = touchPoint.getX(), y = touchPoint.getY();
    Sticker selected = null;
    // iterate backwards as later stickers are drawn on top, and we
    // should get the topmost one first.
    for (int i = stickers.size() - 1; i >= 0; i--) {
      Sticker s = stickers.get(i);
      if (s.containsPoint(x, y)) {
        selected = s;
        break;
      }
    }
    setActiveSticker(selected, true);
    activeSticker = selected;

    return selected;
  }



  private ValueAnimator animator = null;
  private Matrix animMatrix = null;
  /**
   * Progress from 0 to 1 of the current animation; mirrored when an animation is reversed midway.
   */
  private float animPercent = 0f;
  /**
   * Direction: true moves the sticker into the bin, false back to its own pose.
   */
  private boolean animIn = true;
  private Drawable binDrawable;
  /**
   * Resting square of the bin; the animation resizes the drawable around its centre without
   * changing this rect.
   */
  private Rect bound;
  /**
   * Runs toward the bin when inside is true and back out otherwise, over 150 ms.
   */
  private void animateIn() {
    animIn = inside;
    animSticker = activeSticker;

    // Reversing: listeners are removed before end so onAnimationEnd does not clear animSticker,
    // and progress is mirrored, e.g. 0.3 inward becomes 0.7 outward, which is the same
    // interpolated pose.
    if(animator != null && animator.isRunning()) {
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.end();
        animPercent = 1f - animPercent;
    }
    else animPercent = 0f;

    animator = ValueAnimator.ofFloat(animPercent, 1.0f);
    animator.setDuration(150);

    animator.addUpdateListener(this);
    animator.addListener(this);
    animator.start();
  }

  /**
   * Linear interpolation from initial toward target, e.g. 10 to 4 at 0.25 gives |10 - 4| * 0.25 =
   * 1.5, so 8.5.
   */
  private float calculateResult(float initial, float target, float percent) {
    float differenz = (float)Math.sqrt(Math.pow((initial - target), 2));
    differenz *= percent;

    if(initial > target) {
      return initial - differenz;
    }
    else {
      return initial + differenz;
    }
  }
  /**
   * Each frame interpolates position, scale, rotation, bin size and bin tint between the sticker's
   * pose and its resting pose in the bin.
   */
  @Override
  public void onAnimationUpdate(ValueAnimator valueAnimator) {
    // handle scaling, rotation, translation;

    animPercent = (float)valueAnimator.getAnimatedValue();
    int centerX = bound.centerX();
    int centerY = bound.centerY();
    float widthBin = (float)bound.width();
    float widthBmp = (float)animSticker.bitmap.getWidth();
    float heightBmp = (float)animSticker.bitmap.getHeight();

    // Sets the longer side to 80% of the bin width, e.g. bin 145 and bitmap 300x200 give scale 116
    // / 300, about 0.387, a 116x77 sticker centred on the bin.
    float maximum = Math.max(widthBmp, heightBmp);
    float actualScale = (float)bound.width()*0.8f;
    float unifiedScale = actualScale/maximum;


    // The bin grows to 1.3 times its width while the sticker is inside.
    float FIXED_SCALE_BIN = 1.3f;
    float FIXED_SIZE = (float)bound.width()*FIXED_SCALE_BIN;

    // sticker position while it sits centered in the bin
    float binX = (centerX - ((widthBmp*unifiedScale)/2f));
    float binY = (centerY - ((heightBmp*unifiedScale)/2f));

    // The resting angle is 0 or 360, whichever is nearer, e.g. 300 degrees turns 60 degrees up to
    // 360 instead of 300 back to 0.
    float stickerRotation = absoluteRotationDegree(animSticker.angle);
    // resting rotation in the bin: a full turn when the sticker is past half a turn
    float binRotation = stickerRotation > 180 ? 360f : 0f;

    float binFromX;
    float binFromY;
    float binToX;
    float binToY;
    float binFromScaleX;
    float binFromScaleY;
    float binToScaleX;
    float binToScaleY;
    float binFromRotation;
    float binToRotation;
    float binFromSize;
    float binToSize;
    int color;

    if(animIn) {
      binFromX = animSticker.x;
      binFromY = animSticker.y;
      binToX = binX;
      binToY = binY;

      binFromScaleX = animSticker.scaleX;
      binFromScaleY = animSticker.scaleY;
      binToScaleX = unifiedScale;
      binToScaleY = unifiedScale;

      binFromRotation = stickerRotation;
      binToRotation = binRotation;

      binFromSize = widthBin;
      binToSize = FIXED_SIZE;

      // Tint runs from rgb(255, 255, 255) at 0 to rgb(229, 57, 53) at 1; the else branch runs the
      // reverse.
      int red = 255 - (int)(animPercent*26f);
      int green = 255 - (int)(animPercent*198f);
      int blue = 255 - (int)(animPercent*202f);
      color = Color.rgb(red, green, blue);
    }
    else {
      binFromX = binX;
      binFromY = binY;
      binToX = animSticker.x;
      binToY = animSticker.y;

      binFromScaleX = unifiedScale;
      binFromScaleY = unifiedScale;
      binToScaleX = animSticker.scaleX;
      binToScaleY = animSticker.scaleY;

      binFromRotation = binRotation;
      binToRotation = stickerRotation;

      binFromSize = FIXED_SIZE;
      binToSize = widthBin;

      int red = (int)(animPercent*26f) + 229;
      int green = (int)(animPercent*198f) + 57;
      int blue = (int)(animPercent*202f) + 53;
      color = Color.rgb(red, green, blue);
    }

    // MULTIPLY makes white leave the icon unchanged.
    binDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

    float posX = calculateResult(binFromX, binToX, animPercent);
    float posY = calculateResult(binFromY, binToY, animPercent);

    float scaleX = calculateResult(binFromScaleX, binToScaleX, animPercent);
    float scaleY = calculateResult(binFromScaleY, binToScaleY, animPercent);

    float rotation = calculateResult(binFromRotation, binToRotation, animPercent);

    float size = calculateResult(binFromSize, binToSize, animPercent);

    float stickerSizeX = (float)animSticker.bitmap.getWidth()*(scaleX);
    float stickerSizeY = (float)animSticker.bitmap.getHeight()*(scaleY) ;

    // Built in the same order as Sticker.setPos, so at progress 0 or 1 it matches the sticker's
    // own matrix.
    animMatrix.reset();
    animMatrix.postScale(scaleX, scaleY);
    animMatrix.postRotate(rotation, stickerSizeX/2f, stickerSizeY/2f);
    animMatrix.postTranslate(posX, posY);

    int rad = (int)(size/2f);
    int cx = bound.centerX();
    int cy = bound.centerY();

    // Square of side size centred on the resting bin centre.
    binDrawable.setBounds(cx - rad, cy - rad, cx + rad, cy + rad);

    invalidate();
  }

  @Override
  public void onAnimationStart(Animator animator) {

  }

  @Override
  public void onAnimationEnd(Animator animator) {
    if(!animIn) {
      animIn = true;
      animSticker = null;
      invalidate();
    }
  }

  @Override
  public void onAnimationCancel(Animator animator) {

  }

  @Override
  public void onAnimationRepeat(Animator animator) {

  }


  /**
   * Reports the current pose; the mode bits tell the controller whether to track uniform scale,
   * separate X/Y scale and rotation, and uniform scale is the mean of both axes.
   */
  @Override
  public void getPositionAndScale(Sticker object, MultiTouchController.PositionAndScale objPosAndScaleOut) {
    objPosAndScaleOut.set(object.x, object.y,
        (mUIMode & 0x2) == 0,
        (object.scaleX + object.scaleY) / 2,
        (mUIMode & 0x2) != 0,
        object.scaleX, object.scaleY,
        (mUIMode & 0x1) != 0,
        object.angle);
  }

  /**
   * Pose at the start of the current drag, used to ignore jitter below the isBetween tolerances.
   */
  private float pX = Float.MIN_VALUE;
  private float pY;
  private float pA;
  private float pSX;
  private float pSY;

  /**
   * binActive shows the bin, inside records whether the finger is over it, and propertiesChanged
   * records whether this drag has produced a real change.
   */
  private boolean binActive = false;
  private boolean inside = false;
  private boolean propertiesChanged = false;

  /**
   * Bin logic per touch event: no selection hides the bin; a second finger hides it and lets a
   * held sticker back out; releasing over it deletes the sticker; movement toggles inside and
   * animates on each crossing.
   */
  private void performBin(int action, int x, int y, boolean singleTouch) {

    if (activeSticker == null) {
      binActive = false;
      inside = false;
      invalidate();
      return;
    }
    if (!singleTouch) {
        binActive = false;
        if (inside) {
            inside = false;
            animateIn();
        }
    } else {
      // Release ends the gesture; the sticker is removed only if the finger was over the bin.
      if (action == MotionEvent.ACTION_UP) {
        if (inside) {
          removeSticker(activeSticker, true);
          // animator is non-null here, because inside becomes true only right before animateIn
          // creates one.
          if (animator.isRunning()) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.end();
          }
          // Restores the untinted, resting bin for the next drag.
          binDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            binDrawable.setBounds(bound);
        }
        inside = false;
        binActive = false;
      } else {
        boolean isInside = bound.contains(x, y);
        // The bin appears only after setPositionAndScale has reported a real change, which needs a
        // listener.
        binActive = propertiesChanged;
        if (binActive) {
          if (!inside) {
            if (isInside) {
              inside = true;
              animateIn();
            }
          } else {
            if (!isInside) {
              inside = false;
              animateIn();
            }
          }
        }

      }
    }
    invalidate();
  }

  /**
   * Applies a controller pose and tells the listener once per drag when it first differs from the
   * drag's starting pose by more than 5 px or 0.05 in scale or angle.
   */
  @Override
  public boolean setPositionAndScale(Sticker object, MultiTouchController.PositionAndScale newObjPosAndScale,
                                     MultiTouchController.PointInfo touchPoint) {
    // The first call of a drag captures the baseline, so that call is never counted as a change.
    if(pX == Float.MIN_VALUE) {
      pX = newObjPosAndScale.getXOff();
      pY = newObjPosAndScale.getYOff();
      pSX = newObjPosAndScale.getScaleX();
      pSY = newObjPosAndScale.getScaleY();
      pA = newObjPosAndScale.getAngle();
    }
    boolean change = true;
    if(isBetween(newObjPosAndScale.getXOff(), pX, 5, 5) &&
            isBetween(newObjPosAndScale.getYOff(), pY, 5, 5) &&
            isBetween(newObjPosAndScale.getScaleX(), pSX, 0.05f, 0.05f) &&
            isBetween(newObjPosAndScale.getScaleY(), pSY, 0.05f, 0.05f) &&
            isBetween(newObjPosAndScale.getAngle(), pA, 0.05f, 0.05f)) {
      change = false;
    }
    // The pose is applied even for small moves; only the notification is filtered.
    boolean ret = object.setPos(newObjPosAndScale);
    if(change && ret) {
      // A rejected off-screen pose does not count as a change.
      if(!propertiesChanged) {
        if((stickerListener != null)) {
          propertiesChanged = true;
          stickerListener.onPropertiesChanged(object);
        }
      }
    }

    return ret;
  }

  @Override
  public void selectObject(Sticker object, MultiTouchController.PointInfo touchPoint) {
    if (object != null) {
      stickers.remove(object);
      stickers.add(object);
    }

    invalidate();
  }

  // ==========
  // ON Size Changed
  // ===========

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    for (Sticker s : stickers) {
      s.displayWidth = w;
      // The new size is stored before setPos so the bounds check uses it.
      s.displayHeight = h;
      if(!s.setPos(s.x, s.y, s.scaleX, s.scaleY, s.angle))
        s.init(w, h);
    }
    RLog.d("On Size Changed : w %d, h %d", Integer.valueOf(w), Integer.valueOf(h));
    // Recomputes the bin from the new size or the current display area.
    setDisplayArea(displayArea);
  }

  @Override
  protected void finalize() throws Throwable {
    clearStickers();
    super.finalize();
  }
}
