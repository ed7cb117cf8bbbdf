/*
 * Shows a palette of colors, read from a typed-array resource, as swipeable pages of ten swatches
 * with page dots and a preview swatch. The constructor builds every page layout up front, and the
 * pager adapter only attaches and detaches those prebuilt layouts. A tap on a swatch combines its
 * position with the current page to find a color index, shows that color in the preview and passes
 * it to the listener. Touches on the preview area are forwarded to the pager or to an outside
 * listener.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velderex.mobile.photobooth.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPicker extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {
  private int preMeasureHeight;
  /**
   * Swatches per page; it also sets the cell width, since the screen is split into this many cells
   * plus one for the preview.
   */
  private final int VISIBLE_COUNT = 10;
  private int colors[];
  private ViewPager colorPager;
  private View colorPreview;
  private List<LinearLayout> pageLayouts;
  private LinearLayout indicatorLayout;
  private OnColorSelectedListener colorListener = null;
  private View.OnTouchListener touchListener = null;

  public interface OnColorSelectedListener {
    void onColorSelected(int IColor);
  }

  public ColorPicker(Context context) {
    this(context, null);
  }

  public ColorPicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * If a step throws, the exception is dropped and the view stays as far as it was built; a
   * failure before the height is computed leaves getPreMeasureHeight at 0.
   */
  public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    preMeasureHeight = 0;
    try {
      Resources resources = getResources();

      TypedArray typedColors = resources.obtainTypedArray(2130903043);
      colors = new int[typedColors.length()];
      for (int i = 0; i < typedColors.length(); i++) {
        // A color entry that cannot be read falls back to opaque white.
        colors[i] = typedColors.getColor(i, 0xFFFFFFFF);
      }
      typedColors.recycle();

      // Example: a 1080-pixel-wide screen gives w = 1080 / 11 = 98 pixels per cell and cellW = 78,
      // so each swatch sits inside its cell with a margin.
      int w = resources.getDisplayMetrics().widthPixels / (VISIBLE_COUNT + 1);
      int cellW = (int) (w * 0.8f);
      // Rounds the palette length to whole pages, so 30 colors give 3 pages; this count sizes both
      // the dot row and the pager.
      int vCount = Math.round(colors.length / (1.0f * VISIBLE_COUNT));


      View view = LayoutInflater.from(context).inflate(2131493204, this, true);

      int indicatorSize = resources.getDimensionPixelSize(2131165424);
      int wideSpacer = resources.getDimensionPixelSize(2131165423);
      indicatorLayout = (LinearLayout) findViewById(R.id.color_picker_indicator_layout);
      RelativeLayout.LayoutParams params = (LayoutParams) indicatorLayout.getLayoutParams();
      params.topMargin = wideSpacer;
      params.bottomMargin = wideSpacer;
      indicatorLayout.requestLayout();

      for (int k = 0; k < vCount; k++) {
        View indicator = new View(context);
        LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
        int spacerSize = resources.getDimensionPixelSize(2131165422);
        indicatorLp.setMargins(spacerSize, 0, spacerSize, 0);
        indicatorLp.setMargins(spacerSize, 0, spacerSize, 0);
        indicator.setLayoutParams(indicatorLp);
        // The first dot starts with the selected background because the pager opens on page 0.
        indicator.setBackgroundResource(k == 0 ? 2131231160 : 2131231159);
        indicatorLayout.addView(indicator);
      }

      findViewById(R.id.color_picker_preview_layout).setOnTouchListener(this);
      findViewById(R.id.color_picker_preview_layout).setBackgroundColor(ContextCompat.getColor(getContext(), 2131099879));

      RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.color_picker_preview);
      params = (LayoutParams) previewLayout.getLayoutParams();
      params.width = w;
      params.height = w;
      previewLayout.setOnTouchListener(this);
      previewLayout.requestLayout();


      colorPreview = findViewById(R.id.color_picker_preview_icon);
      params = (LayoutParams) colorPreview.getLayoutParams();
      params.width = cellW;
      params.height = cellW;
      colorPreview.requestLayout();

      colorPager = (ViewPager) findViewById(R.id.color_picker_viewpager);
      ViewGroup.LayoutParams pagerParam = colorPager.getLayoutParams();
      pagerParam.height = w;
      colorPager.requestLayout();

      pageLayouts = new ArrayList<>(vCount);
      colorPager.setBackgroundColor(ContextCompat.getColor(getContext(), 2131099879));
      for (int i = 0; i < vCount; i++) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout baseLinearLayout = new LinearLayout(context);
        baseLinearLayout.setLayoutParams(lp);
        baseLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        baseLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        pageLayouts.add(baseLinearLayout);
        for (int j = i * VISIBLE_COUNT; j < ((i + 1) * VISIBLE_COUNT); j++) {
          // mutate gives each swatch its own drawable state, so coloring its layer does not
          // recolor other swatches built from the same resource.
          LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getContext(), 2131230995).mutate();
          ((GradientDrawable) ld.findDrawableByLayerId(R.id.color)).setColor(colors[j]);

          RelativeLayout drawbleLayout = new RelativeLayout(context);
          drawbleLayout.setLayoutParams(new LinearLayout.LayoutParams(w, w));

          View indicator = new View(context);
          RelativeLayout.LayoutParams indicatorLp = new RelativeLayout.LayoutParams(cellW, cellW);
          indicatorLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
          indicator.setLayoutParams(indicatorLp);
          indicator.setBackgroundDrawable(ld);
          drawbleLayout.addView(indicator);
          // Every cell shares this view's onClick, which finds the color from the cell's position
          // within its page.
          drawbleLayout.setOnClickListener(this);
          baseLinearLayout.addView(drawbleLayout);
        }
      }
      ColorPickerPagerAdapter colorPagerAdapter = new ColorPickerPagerAdapter();
      colorPager.setAdapter(colorPagerAdapter);
      colorPager.addOnPageChangeListener(this);
      colorPager.setCurrentItem(0, false);

      // Height a parent can reserve before measuring: the pager row, the dot row, one more
      // dimension, and the margins above and below the dots.
      preMeasureHeight = w + indicatorSize + resources.getDimensionPixelSize(2131165393) + (wideSpacer * 2);
      view.requestLayout();

    } catch (Exception e) {
    }
  }


  @Override
  public void onClick(View v) {
    LinearLayout color = (LinearLayout) v.getParent();
    // Example: the third cell on page 1 gives 2 + 1 * 10 = index 12.
    int index = color.indexOfChild(v) + (colorPager.getCurrentItem() * VISIBLE_COUNT);
    int newColor = colors[index];
    setSelectedColor(newColor);
    if (colorListener != null) {
      colorListener.onColorSelected(newColor);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // Resets every dot to the unselected background, then marks the dot of the newly shown page.
    for (int p = 0; p < pageLayouts.size(); p++) {
      indicatorLayout.getChildAt(p).setBackgroundResource(2131231159);
    }
    indicatorLayout.getChildAt(position).setBackgroundResource(2131231160);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  private class ColorPickerPagerAdapter extends PagerAdapter {

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View v = pageLayouts.get(position);
      container.addView(v, 0);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The page stays in pageLayouts, so instantiateItem can add the same view again later.
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return pageLayouts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Pages are the views themselves, so identity is the match.
      return view == object;
    }

  }

  public void setOnColorSelectedListeneer(OnColorSelectedListener listener) {
    colorListener = listener;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Touches on the preview swatch go to the outside listener, while touches on the surrounding
    // preview layout are fed to the pager so swipes there also change pages; returning true
    // consumes every touch either way.
    if (v.getId() == R.id.color_picker_preview && touchListener != null) {
      touchListener.onTouch(v, event);
    }
    if (v.getId() == R.id.color_picker_preview_layout) {
      colorPager.onTouchEvent(event);
    }
    return true;
  }

  public void setOnPreviewTouchListener(View.OnTouchListener listener) {
    touchListener = listener;
  }

  public void setSelectedColor(int col) {
    // Each call loads the preview drawable again and sets its color layer before installing it.
    LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(getContext(), 2131230999);
    ((GradientDrawable) ld.findDrawableByLayerId(R.id.color)).setColor(col);
    colorPreview.setBackgroundDrawable(ld);
  }

  public int getPreMeasureHeight() {
    return preMeasureHeight;
  }
}
