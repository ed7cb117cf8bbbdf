/*
 * A menu fragment that edits one TextSticker through three pages in a ViewPager: a font list, a
 * color grid and style controls. Clicks and seek bar moves write straight into the sticker, and
 * init() copies the sticker's current values back into the controls. Each registered button maps
 * to a ButtonGroup, so selecting one button clears the others in its group only. The host context
 * must implement TextMenuCallback, which receives the edit-text and close requests. switchText
 * replaces the sticker, first removing the old one from its parent if it has one and was never
 * edited.
 */
package com.velderex.mobile.photobooth.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velderex.mobile.photobooth.R;
import com.velderex.mobile.photobooth.event.TextMenuCallback;
import com.velderex.mobile.photobooth.graphic.TextAlign;
import com.velderex.mobile.photobooth.graphic.TextOrientation;
import com.velderex.mobile.photobooth.graphic.sticker.TextSticker;
import com.velderex.mobile.photobooth.util.FontHelper;
import com.velderex.mobile.photobooth.view.SquareImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextMenuFragment extends Fragment
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Sticker being edited; assigned by instance() and replaced by switchText, and every handler
   * below reads it at call time.
   */
  private TextSticker textSticker;

  private ViewPager pager;
  private RecyclerView colorList;
  private SeekBar hSpacing;
  private SeekBar vSpacing;
  private RecyclerView fontList;

  private FontAdapter fontAdapter;
  private ColorAdapter colorAdapter;

  /**
   * Do-nothing default so callback calls before onAttach are harmless; onAttach replaces it with
   * the host.
   */
  private TextMenuCallback callback = new TextMenuCallback() {
    @Override
    public void closeTextMenu() {

    }

    @Override
    public void showTextEditor(TextSticker textSticker) {

    }
  };

  /**
   * Keys are the button views themselves, so looking a button up by id means scanning the keys
   * (see selectButton(int)).
   */
  private Map<View, ButtonGroup> buttonGroups = new HashMap<>();

  /**
   * Id of the last selected page tab, 0 meaning none; onViewCreated replays a click on it when the
   * view is rebuilt.
   */
  private int currentMenuButtonId = 0;

  public static TextMenuFragment instance(@NonNull TextSticker textSticker) {
    TextMenuFragment fragment = new TextMenuFragment();
    fragment.textSticker = textSticker;
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement the callback fails here with ClassCastException rather than
    // later on a click.
    if (context instanceof TextMenuCallback) {
      callback = (TextMenuCallback) context;
    } else {
      throw new ClassCastException(
          "Activity must implement " + TextMenuCallback.class.getCanonicalName());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_text_menu, container, false);
  }

  @SuppressLint("InflateParams")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Pages are inflated with no parent, so PageAdapter is what attaches them to the pager.
    View style = inflate(R.layout.text_menu_style_page);
    View color = inflate(R.layout.text_menu_color_page);

    hSpacing = (SeekBar) style.findViewById(R.id.h_space_progress);
    vSpacing = (SeekBar) style.findViewById(R.id.v_space_progress);

    colorList = (RecyclerView) color.findViewById(R.id.color_list);
    // The fonts page layout's root is the RecyclerView itself, while the color list is found
    // inside its page by id.
    fontList = (RecyclerView) inflate(R.layout.text_menu_fonts_page);

    // List order fixes the pager positions: 0 fonts, 1 colors, 2 style; the indices in onClick
    // depend on this order.
    List<View> pages = new ArrayList<>();
    pages.add(fontList);
    pages.add(colorList);
    pages.add(style);

    pager = (ViewPager) view.findViewById(R.id.text_sliding_pages);

    PageAdapter pageAdapter = new PageAdapter(pages);

    pager.setAdapter(pageAdapter);
    pager.setCurrentItem(0, false);

    // Ten color cells per grid row.
    final int spanCount = 10;
    GridLayoutManager colorGridManager = new GridLayoutManager(getContext(), spanCount);

    LinearLayoutManager fontLinerManager = new LinearLayoutManager(getContext());
    fontLinerManager.setOrientation(LinearLayoutManager.VERTICAL);

    final int[] colorValues = getResources().getIntArray(R.array.pleasing_colors);
    List<String> fonts = FontHelper.getFonts();

    // Every holder starts unselected; init() marks the sticker's color through
    // colorAdapter.select.
    List<ColorHolder> colors = ColorHolder.newInstances(colorValues);
    List<FontHolder> fontHolders = FontHolder.newInstances(fonts);

    colorList.setHasFixedSize(true);

    colorAdapter = new ColorAdapter(colors);
    fontAdapter = new FontAdapter(fontHolders);

    colorList.addItemDecoration(new Divider());
    colorList.setLayoutManager(colorGridManager);
    fontList.setLayoutManager(fontLinerManager);

    colorList.setAdapter(colorAdapter);
    fontList.setAdapter(fontAdapter);

    int thumbSize = getResources().getDimensionPixelSize(R.dimen.small_thumb_size);
    Bitmap smallThumb = BitmapFactory
        .decodeResource(getResources(), R.drawable.general_seek_thumb_normal);
    Bitmap scaledThumb = Bitmap.createScaledBitmap(smallThumb, thumbSize, thumbSize, true);
    BitmapDrawable thumbDrawable = new BitmapDrawable(getResources(), scaledThumb);
    // Bounds are set to the scaled bitmap's own size, small_thumb_size on each side.
    thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
    smallThumb.recycle();

    hSpacing.setThumb(thumbDrawable);

    // A separate mutated copy keeps the two seek bars' thumb state apart while they share the same
    // bitmap.
    vSpacing.setThumb(thumbDrawable.getConstantState().newDrawable().mutate());

    // NO_GROUP buttons still get click handling but never take a selected state.
    setOnClickListener(view, R.id.btn_edit_text, ButtonGroup.NO_GROUP);
    setOnClickListener(view, R.id.btn_pages_fonts, ButtonGroup.MENU_GROUP);
    setOnClickListener(view, R.id.btn_pages_style, ButtonGroup.MENU_GROUP);
    setOnClickListener(view, R.id.btn_pages_color, ButtonGroup.MENU_GROUP);
    setOnClickListener(view, R.id.btn_close_menu, ButtonGroup.NO_GROUP);
    setOnClickListener(style, R.id.correction_horizontal, ButtonGroup.STYLE_ORIENTATION_GROUP);
    setOnClickListener(style, R.id.correction_vertical, ButtonGroup.STYLE_ORIENTATION_GROUP);
    setOnClickListener(style, R.id.text_align_left, ButtonGroup.STYLE_ALIGNMENT_GROUP);
    setOnClickListener(style, R.id.text_align_right, ButtonGroup.STYLE_ALIGNMENT_GROUP);
    setOnClickListener(style, R.id.text_align_center, ButtonGroup.STYLE_ALIGNMENT_GROUP);
    setOnClickListener(style, R.id.text_align_justify, ButtonGroup.STYLE_ALIGNMENT_GROUP);

    // Returning true consumes every touch on the menu root so it does not pass through to views
    // underneath.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Must run after the adapters and seek bars exist and the buttons are registered, since init
    // selects through buttonGroups.
    init();

    // performClick goes through onClick, which moves the pager and highlights the tab; otherwise
    // the pager is already at page 0, so only the fonts tab is highlighted.
    if (currentMenuButtonId != 0) {

      View btn = view.findViewById(currentMenuButtonId);
      btn.performClick();

    } else {

      selectButton(R.id.btn_pages_fonts);
    }
  }

  private void setOnClickListener(View v, int id, ButtonGroup group) {
    View button = v.findViewById(id);
    button.setOnClickListener(this);
    buttonGroups.put(button, group);
  }

  private View inflate(@LayoutRes int resId) {
    return LayoutInflater.from(getContext()).inflate(resId, null);
  }

  /**
   * Maps an orientation to its button; values without a case select nothing.
   */
  private void selectButton(TextOrientation orientation) {

    switch (orientation) {
      case HORIZONTAL:
        selectButton(R.id.correction_horizontal);
        break;
      case VERTICAL:
        selectButton(R.id.correction_vertical);
        break;
    }
  }

  private void selectButton(TextAlign align) {
    switch (align) {
      case LEFT:
        selectButton(R.id.text_align_left);
        break;
      case RIGHT:
        selectButton(R.id.text_align_right);
        break;
      case CENTER:
        selectButton(R.id.text_align_center);
        break;
      case JUSTIFY:
        selectButton(R.id.text_align_justify);
        break;
    }
  }

  /**
   * Selects the first registered button with this id; an unregistered id does nothing.
   */
  private void selectButton(@IdRes int id) {
    for (View key : buttonGroups.keySet()) {

      if (key.getId() == id) {

        selectButton(key);
        break;
      }
    }
  }

  /**
   * Unregistered views and NO_GROUP buttons are ignored; the target becomes selected and every
   * other button in its group is cleared, leaving other groups alone. For example, tapping
   * text_align_right clears left, center and justify but keeps the orientation and tab selections.
   */
  private void selectButton(View target) {
    Set<View> keys = buttonGroups.keySet();

    if (!keys.contains(target)) {
      return;
    }

    ButtonGroup group = buttonGroups.get(target);

    if (group == ButtonGroup.NO_GROUP) {
      return;
    }

    if (group == ButtonGroup.MENU_GROUP) {
      currentMenuButtonId = target.getId();
    }

    target.setSelected(true);

    for (View btn : keys) {

      if (buttonGroups.get(btn) == group && btn != target) {
        btn.setSelected(false);
      }
    }
  }

  /**
   * Seek bar listeners are detached while progress is set so onProgressChanged does not write
   * these values back into the sticker. Spacing floats are truncated, e.g. 12.7 becomes 12.
   */
  private void init() {

    hSpacing.setOnSeekBarChangeListener(null);
    vSpacing.setOnSeekBarChangeListener(null);

    selectButton(textSticker.getAlign());
    selectButton(textSticker.getOrientation());

    fontAdapter.select(textSticker.getFont());
    colorAdapter.select(textSticker.getColor());

    hSpacing.setProgress((int) textSticker.getHorizontalSpace());
    vSpacing.setProgress((int) textSticker.getVerticalSpace());

    hSpacing.setOnSeekBarChangeListener(this);
    vSpacing.setOnSeekBarChangeListener(this);
  }

  /**
   * The outgoing sticker is dropped only if it was never edited and is still attached to a parent;
   * init then loads the new sticker's values into the controls.
   */
  public void switchText(TextSticker textSticker) {
    if (!this.textSticker.isEdited() && this.textSticker.getParent() != null) {
      this.textSticker.getParent().removeSticker(this.textSticker, false);
      this.textSticker.clear();
    }
    this.textSticker = textSticker;
    init();
  }

  /**
   * Absolute difference of the two values, e.g. distance(3, 10) is 7.
   */
  private float distance(float a, float b) {
    return Math.max(a, b) - Math.min(a, b);
  }

  /**
   * Applies the button's action to the sticker or pager, then updates the highlight; for NO_GROUP
   * buttons that last call returns early.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.btn_edit_text:
        callback.showTextEditor(textSticker);
        break;

      case R.id.btn_pages_fonts:
        if (pager.getCurrentItem() != 0) {
          pager.setCurrentItem(0, true);
        }
        break;

      case R.id.btn_pages_color:
        if (pager.getCurrentItem() != 1) {
          pager.setCurrentItem(1, true);
          // the second call is intentional
          pager.setCurrentItem(1, true);
        }
        break;

      case R.id.btn_pages_style:
        if (pager.getCurrentItem() != 2) {
          pager.setCurrentItem(2, true);
        }
        break;

      case R.id.btn_close_menu:
        callback.closeTextMenu();
        break;

      case R.id.text_align_center:
        textSticker.setAlign(TextAlign.CENTER);
        break;

      case R.id.text_align_justify:
        textSticker.setAlign(TextAlign.JUSTIFY);
        break;

      case R.id.text_align_left:
        textSticker.setAlign(TextAlign.LEFT);
        break;

      case R.id.text_align_right:
        textSticker.setAlign(TextAlign.RIGHT);
        break;

      case R.id.correction_horizontal:
        textSticker.setOrientation(TextOrientation.HORIZONTAL);
        break;

      case R.id.correction_vertical:
        textSticker.setOrientation(TextOrientation.VERTICAL);
        break;
    }

    selectButton(v);
  }

  /**
   * Progress is used as the spacing value as is, whether or not the user moved the bar.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    switch (seekBar.getId()) {
      case R.id.h_space_progress:
        textSticker.setHorizontalSpace(progress);
        break;

      case R.id.v_space_progress:
        textSticker.setVerticalSpace(progress);
        break;
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {

  }

  /**
   * Buttons in the same group are mutually exclusive; NO_GROUP buttons are never highlighted.
   */
  enum ButtonGroup {

    NO_GROUP, MENU_GROUP, STYLE_ORIENTATION_GROUP, STYLE_ALIGNMENT_GROUP

  }

  /**
   * Palette entry with a selection flag that ColorAdapter sets in select and reads when binding.
   */
  static class ColorHolder {
    boolean selected;
    int color;

    ColorHolder(int color) {
      this.color = color;
      this.selected = false;
    }

    static List<ColorHolder> newInstances(int... colors) {
      List<ColorHolder> result = new ArrayList<>(colors.length);

      for (int i : colors) {
        result.add(new ColorHolder(i));
      }

      return result;
    }
  }

  /**
   * Font entry whose Typeface is loaded on first bind and then cached in the font field.
   */
  static class FontHolder {
    String name;
    Typeface font;
    boolean selected;

    FontHolder(String name) {
      this.font = null;
      this.name = name;
      this.selected = false;
    }

    static List<FontHolder> newInstances(List<String> fonts) {
      List<FontHolder> result = new ArrayList<>(fonts.size());

      for (String s : fonts) {
        result.add(new FontHolder(s));
      }

      return result;
    }
  }

  /**
   * Serves a fixed list of views; each page's view is its own key, which is why isViewFromObject
   * compares by identity.
   */
  class PageAdapter extends PagerAdapter {

    private List<View> views;

    PageAdapter(@NonNull List<View> views) {
      this.views = views;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = views.get(position);
      // The stored view is attached each time the page is instantiated, and destroyItem detaches
      // it so it can be attached again later.
      container.addView(view, 0);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
      view.removeView((View) object);
    }

    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder>
      implements View.OnClickListener {

    private List<FontHolder> fontHolders;

    FontAdapter(@NonNull List<FontHolder> fontHolders) {
      this.fontHolders = fontHolders;
    }

    /**
     * Marks only holders whose name equals fontName, so an unknown name leaves none selected, then
     * rebinds every row.
     */
    void select(@NonNull String fontName) {

      for (FontHolder holder : fontHolders) {
        holder.selected = holder.name.equals(fontName);
      }

      notifyDataSetChanged();
    }

    @Override
    public TextMenuFragment.FontAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {

      View view = LayoutInflater.from(getContext())
          .inflate(R.layout.text_menu_font_item, parent, false);
      view.setOnClickListener(this);

      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      FontHolder fontHolder = fontHolders.get(position);
      Typeface font = fontHolder.font;

      // First bind loads the Typeface by name and stores it, so later binds reuse it.
      if (font == null) {

        font = FontHelper.loadFromName(getContext(), fontHolder.name);
        fontHolder.font = font;

      }

      // The selected font is drawn in black, the others in grey; INVISIBLE keeps the indicator's
      // space in the row.
      final int selectedColor = Color.BLACK;
      final int unSelectedColor = Color.parseColor("#9e9e9e");

      int textColor = fontHolder.selected ? selectedColor : unSelectedColor;

      holder.textView.setTypeface(font);
      holder.textView.setTextColor(textColor);
      holder.textView.setText(fontHolder.name);
      holder.indicator.setVisibility(fontHolder.selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
      return fontHolders.size();
    }

    /**
     * Applies the tapped font and selection, then scrolls by the item's top edge minus half the
     * list height. For example, with height 600 and item y 450 the list scrolls 150 down; with y
     * 100 it scrolls 200 up.
     */
    @Override
    public void onClick(View v) {

      int position = fontList.getChildAdapterPosition(v);
      String fontName = fontHolders.get(position).name;

      textSticker.setFont(fontName);

      select(fontName);

      int height = fontList.getHeight();
      int middle = height / 2;
      float center = middle;
      float y = v.getY();
      float off = distance(center, y);
      off = center > y ? off * -1f : off;

      fontList.smoothScrollBy(0, (int) off);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

      View indicator;
      TextView textView;

      ViewHolder(View itemView) {
        super(itemView);

        indicator = itemView.findViewById(R.id.font_selected_indicator);
        textView = (TextView) itemView.findViewById(R.id.font_name);
      }
    }
  }

  class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder>
      implements View.OnClickListener {

    private List<ColorHolder> colorHolders;

    ColorAdapter(List<ColorHolder> colorHolders) {
      this.colorHolders = colorHolders;
    }

    /**
     * The alpha is forced opaque so a translucent sticker color matches its opaque palette entry,
     * e.g. 0x80FF0000 matches 0xFFFF0000.
     */
    void select(@ColorInt int color) {
      color |= 0xff000000;

      for (ColorHolder holder : colorHolders) {
        holder.selected = holder.color == color;
      }

      notifyDataSetChanged();
    }

    @Override
    public TextMenuFragment.ColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
      // Inflated with no parent through the fragment's helper; the layout root must be a
      // SquareImageView for this cast.
      View view = inflate(R.layout.text_menu_color_item);
      view.setOnClickListener(this);
      return new ViewHolder((SquareImageView) view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      ColorHolder colorHolder = colorHolders.get(position);
      SquareImageView colorView = holder.colorView;
      // mutate() gives this cell its own background state so setColor here does not tint other
      // cells sharing the drawable.
      GradientDrawable background = (GradientDrawable) colorView.getBackground().mutate();
      background.setColor(colorHolder.color);

      // The selected cell gets a mark image on top of its color; the others get the template_trans
      // image.
      if (colorHolder.selected) {
        colorView.setImageResource(R.drawable.boosterui_magic_stack_video_select);
      } else {
        colorView.setImageResource(R.drawable.template_trans);
      }
    }

    @Override
    public int getItemCount() {
      return colorHolders.size();
    }

    /**
     * Same as the font list: sets the color, reselects, then scrolls the tapped cell's row toward
     * the vertical middle of the grid.
     */
    @Override
    public void onClick(View v) {
      int position = colorList.getChildAdapterPosition(v);
      int color = colorHolders.get(position).color;

      textSticker.setColor(color);

      select(color);

      int height = colorList.getHeight();
      int middle = height / 2;
      float center = middle;
      float y = v.getY();
      float off = distance(center, y);
      off = center > y ? off * -1f : off;

      colorList.smoothScrollBy(0, (int) off);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

      SquareImageView colorView;

      ViewHolder(SquareImageView view) {
        super(view);

        colorView = view;
      }
    }
  }

  class Divider extends RecyclerView.ItemDecoration {

    private Divider() {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

      // Each cell gets item_decor_space on its left and right and twice that on top and bottom,
      // e.g. 4px gives 4 sideways and 8 vertically; the resource is read on every call.
      int space = getResources().getDimensionPixelSize(R.dimen.item_decor_space);
      int vDivider = space * 2;
      int hDivider = space;

      outRect.set(hDivider, vDivider, hDivider, vDivider);
    }
  }
}
