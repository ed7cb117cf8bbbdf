/*
 * Renders a list of recorded strokes, each with its own path, width, color and brush, and holds
 * the current brush settings that a new stroke would use. getDrawings and getPropertyList describe
 * the same list in order, either as brush names or as Bundles holding brush, size and hex color.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CanvasView extends View {

  class Draw {
    Path path;
    float size;
    int color;
    Brush brush;
  }

  private boolean moving = false;
  private boolean invalidateAble = true;
  private Runnable run = new Runnable() {
    public void run() {
      invalidate();
      invalidateAble = true;
    }
  };
  private List<Draw> draws = new ArrayList<>();

  public enum Brush {
    BRUSH, HIGHLIGHT, NEON;

    public final String toString() {
      // Capitalizes only the first letter, so HIGHLIGHT becomes "Highlight"; this text is what
      // getDrawings and the PEN_TYPE key return.
      return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }
  }

  private PathEffect effect = new CornerPathEffect(10);
  private Brush tempBrush = Brush.BRUSH;
  /**
   * Field initializers run after the View super constructor, so getResources already works here.
   */
  private float tempSize = getResources().getDimensionPixelSize(2131165357);
  private float glowSize = getResources().getDimensionPixelSize(2131165356);
  private int tempColor;

  public CanvasView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    tempColor = ContextCompat.getColor(context, 2131100018);
    // Software rendering is needed for the BlurMaskFilter used by the neon glow, which
    // hardware-accelerated canvases do not apply.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  public Brush getBrush() {
    return tempBrush;
  }

  public void setBrush(Brush brush) {
    this.tempBrush = brush;
  }

  public float getSize() {
    return tempSize;
  }

  public void setSize(float size) {
    this.tempSize = size;
  }

  public int getColor() {
    return tempColor;
  }

  public void setColor(int color) {
    this.tempColor = color;
  }

  public int getCount() {
    return draws.size();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Draw d : draws) {
      draw(canvas, d);
    }
  }

  /**
   * A fresh Paint per stroke keeps one stroke's color, width and alpha from leaking into the next.
   */
  private void draw(Canvas canvas, Draw dw) {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setColor(dw.color);
    paint.setStrokeWidth(dw.size);
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);
    paint.setPathEffect(effect);

    // Neon first draws a stroke in the chosen color, widened by glowSize and blurred, then draws
    // the plain stroke on top in white, giving a white core with a colored halo.
    if (dw.brush == Brush.NEON) {
      paint.setColor(Color.WHITE);
      Paint glow = new Paint(paint);
      glow.setStrokeWidth(dw.size + glowSize);
      glow.setAntiAlias(true);
      glow.setColor(dw.color);
      // Alpha is set after setColor because setColor replaces the alpha as well.
      glow.setAlpha(200);
      glow.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
      canvas.drawPath(dw.path, glow);
    }

    if (dw.brush == Brush.HIGHLIGHT) {
      paint.setStrokeCap(Paint.Cap.SQUARE);
      paint.setAlpha(180);
    }

    canvas.drawPath(dw.path, paint);
  }

  public List<String> getDrawings() {
    List<String> ret = new ArrayList<>();
    for (Draw draw : draws) {
      ret.add(draw.brush.toString());
    }
    return ret;
  }

  public List<Bundle> getPropertyList() {
    List<Bundle> ret = new ArrayList<>();
    for (Draw draw : draws) {
      Bundle b = new Bundle();
      b.putString("PEN_TYPE", draw.brush.toString());
      b.putFloat("PEN_SIZE", draw.size);
      // Masking drops the alpha byte, so 0x80FF0000 is written as "#FF0000".
      b.putString("PEN_COLOR", String.format("#%06X", (0xFFFFFF & draw.color)));
      ret.add(b);
    }
    return ret;
  }


}
