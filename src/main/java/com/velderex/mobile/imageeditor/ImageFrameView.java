/*
 * Implements one frame of a collage editor as a FrameLayout that is either a leaf or a container.
 * A leaf holds a rounded image view and a size label; a container, after split, holds a
 * LinearLayout of child frames with BorderView dividers between them. A leaf decodes its bitmap
 * from a URI at the frame's size and keeps an unfiltered original plus a filtered current image.
 * It positions them through a Matrix shared with an ImageTouchListener, which is created by the
 * first bitmap shown. Brightness, contrast and an optional GPUImage filter are chained in one
 * filter group, and begin/cancel edit pairs snapshot and restore the applied values. Recursive
 * methods walk the tree by testing child 0, many steps wait for one-shot pre-draw listeners so
 * sizes exist, and the touch-delegate size and root scales are static and shared by every frame.
 */
package com.velderex.mobile.imageeditor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GalleryCollageAdapter.CollageImage;
import com.velderex.mobile.fragment.PictureEditorFragment;
import com.velderex.mobile.utils.ImageUtils;
import com.velderex.mobile.utils.ViewGlobalLayoutCleanupHelper;
import com.velderex.mobile.videoutil.customfilters.VariableInstagramFilter;
import com.velderex.mobile.view.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools.FilterType;

public class ImageFrameView extends FrameLayout{
	private ImageUtils imgUtils; 
	/**
	 * Created lazily by applyBitmapCore. Its Matrix is the one most positioning code edits and
	 * shows, and split moves this object to the first child frame.
	 */
	private ImageTouchListener imgTouchListener;
	private RoundedImageView imageView;
	private ActiveFrameIndicator borderActiveView;
	private View dragTargetIndicator;
	private boolean isRoot;
	/**
	 * -1 means unset, and updateSize then falls back to PictureEditorFragment.EDITOR_SIZE when
	 * scaling paddings.
	 */
	private int editorSize = -1;
	/**
	 * Set true by applyBitmapCore and false by reset; reloadBitmap and refitBitmapAfterResize do
	 * nothing while it is false.
	 */
	private boolean imageLoaded = false;
	/**
	 * The bitmap on screen, normally the filtered render. applyBitmap recycles the previous one
	 * when a different bitmap replaces it.
	 */
	private Bitmap currentImage = null;
	/**
	 * Unfiltered source that the filter group renders from. It is decoded on demand and recycled
	 * by clearOriginalImage.
	 */
	private Bitmap originalImage = null;
	/**
	 * Fill scale of the raw bitmap, recomputed by applyBitmapCore and adjustBitmapOnResized even
	 * in fit mode; setZoom scales back to it before zooming.
	 */
	private float baseScale = 0f;
	private float zoomScale = 1f;
	/**
	 * Zoom percent above 1x, so setZoom gives zoomScale = 1 + zoomValue/100; 50 gives 1.5.
	 */
	private int zoomValue = 0;
	/**
	 * brightness, contrast and cornerRadius hold the snapshot taken by the matching beginEdit
	 * method and restored by cancelEdit; the applied fields are the live values.
	 */
	private float brightness = 0f;
	private float appliedBrightness = 0f;
	private float contrast = 1f;
	private float appliedContrast = 1f;
	private int cornerRadius = 0;
	private int appliedCornerRadius = 0;
	/**
	 * Degrees in steps of 90. loadBitmap rotates the decoded bitmap by it and swaps the target
	 * width and height for 90 and 270.
	 */
	private int currRotation = 0;
	private GPUImage mGPUImage = new GPUImage(getContext());
	private GPUImageBrightnessFilter brightnessFilter;
	private GPUImageContrastFilter contrastFilter;
	/**
	 * Rebuilt by setCustomFilter with brightness first, contrast second and the optional custom
	 * filter third.
	 */
	private GPUImageFilterGroup filterGroup;
	private GPUImageFilter customFilter;
	private FilterType customFilterType;
	/**
	 * customFilter and customFilterType are the snapshot from beginEditCustomFilter; the applied
	 * pair is what the group currently holds.
	 */
	private GPUImageFilter appliedCustomFilter;
	private FilterType appliedFilterType;
	private float currentFilterStrength = 1.0f;
	/**
	 * Copy of the group's filter list taken by beginEditCustomFilter so that
	 * cancelEditCustomFilter can put it back.
	 */
	private List<GPUImageFilter> prevStateFilterList;
	private boolean active;
	private OnSelectedListener selectedListener;
	/**
	 * Matrix that applyFilter sets on the image view after swapping in the rendered bitmap;
	 * setCustomFilter takes it from the touch listener.
	 */
	private Matrix inheritMatrix;
	/**
	 * Fill-mode matrix saved when fitBitmapInFrame() switches to fit mode, so switching back can
	 * restore the user's framing.
	 */
	private Matrix matchFrameMatrix;
	/**
	 * Two values whose ratios to the larger one become per-axis factors for touch-delegate
	 * margins; {3, 4} gives {0.75, 1}.
	 */
	private static int[] ROOT_SCALES;
	private File imageFile; 
	private Uri imageUri;
	private int bitmapSampleSize;
	/**
	 * Margin in pixels around borders. Every constructor call resets it and its base to the
	 * dimension resource.
	 */
	public static int TOUCH_DELEGATE_SIZE;
	private static int BASE_TOUCH_DELEGATE_SIZE;
	private static int MAXIMUM_TOUCH_DELEGATE_SIZE = 50;
	private boolean imageScrollable;
	private int savedStateFilterPos;
	private float[] savedStateMatrixValues;
	private TextView sizeText;
	private float savedTransX, savedTransY;
	private int applyIdx; //to determine which bitmap to apply for this ImageFrameView
	private int filterPosition;
	/**
	 * Shrinks the margin linearly with integer arithmetic: base 30 with value 10 gives 30*40/50 =
	 * 24, value 0 keeps 30, 50 gives 0 and values above 50 go negative.
	 */
	public static void UPDATE_TOUCH_DELEGATE_SIZE(int value) {
		TOUCH_DELEGATE_SIZE = BASE_TOUCH_DELEGATE_SIZE * (MAXIMUM_TOUCH_DELEGATE_SIZE - value) / MAXIMUM_TOUCH_DELEGATE_SIZE;
	}
	/**
	 * Stores the array reference as given. Every later ImageFrameView construction replaces it
	 * with {1, 1}.
	 */
	public static void UPDATE_ROOT_SCALES(int[] value) {
		ROOT_SCALES = value;
	}
	
	/**
	 * Positions of 21 and above send split and applyBrightnessContrastFilter down their
	 * process-cache paths instead of re-decoding the URI.
	 */
	public int getFilterPosition() {
		return filterPosition;
	}
	public void setFilterPosition(int filterPosition) {
		this.filterPosition = filterPosition;
	}
	
	/**
	 * A new frame is a leaf showing the placeholder, with brightness 0 and contrast 1 in its
	 * filter group. Its LinearLayout weight of 1 shares the parent row equally until updateSize
	 * sets explicit sizes.
	 */
	public ImageFrameView(Context context, OnSelectedListener selectedListener) {
		super(context);
		this.selectedListener = selectedListener;
		imageScrollable = true;
		Resources r = getResources();
		// Static values: building any frame, including the children made by split, undoes earlier
		// UPDATE_TOUCH_DELEGATE_SIZE and UPDATE_ROOT_SCALES calls.
		TOUCH_DELEGATE_SIZE = BASE_TOUCH_DELEGATE_SIZE = r.getDimensionPixelSize(R.dimen.frame_border_touch_delegate_max_size);
		ROOT_SCALES = new int[] {1, 1};		
		appliedFilterType = customFilterType = FilterType.NORMAL;
		imgUtils = new ImageUtils(getContext());
		
		filterGroup = new GPUImageFilterGroup();

		prevStateFilterList = new ArrayList<GPUImageFilter>();
		brightnessFilter = new GPUImageBrightnessFilter(brightness);
		contrastFilter = new GPUImageContrastFilter(contrast);

		filterGroup.addFilter(brightnessFilter);
		filterGroup.addFilter(contrastFilter);
		
		ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		((LinearLayout.LayoutParams)lp).weight = 1;
		// The parameters must stay LinearLayout.LayoutParams because setAppliedCornerRadius and
		// updateSize cast them to that type.
		setLayoutParams(lp);
		setImageView();		
	}

	public void setEditorSize(int frameSize) {
		this.editorSize = frameSize;
	}

	/**
	 * The image view is added first and so becomes child 0; recursive methods recognise a leaf by
	 * a RoundedImageView there. The size label is child 1, and the placeholder uses FIT_XY until
	 * applyBitmapCore switches to MATRIX.
	 */
	public void setImageView() {
		ViewGroup.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		imageView = new RoundedImageView(getContext());
		imageView.setImageResource(R.drawable.collage_image_placeholder);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setLayoutParams(imageViewLayoutParams);
		imageView.setBackgroundColor(Color.WHITE);
		addView(imageView);
		
		Resources r = getResources();
		// The 4 dp horizontal padding of the size label, converted to pixels.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());				
		FrameLayout.LayoutParams sizeTextLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);				
		sizeText = new TextView(getContext());		
		sizeText.setBackgroundColor(0xaa323232);
		sizeText.setTextColor(Color.WHITE);
		sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		sizeText.setPadding((int)px, 0, (int)px, 0);
		sizeText.setLayoutParams(sizeTextLayoutParams);		
		sizeText.setVisibility(View.GONE);
		addView(sizeText);
	}

	public ImageView getImageView() {
		return imageView;
	}
	
	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	public boolean isRoot() {
		return this.isRoot;
	}

	/**
	 * Any earlier indicator is removed first so that repeated calls do not stack overlays. When
	 * every adjoining border accepts touches, a lasting ActiveFrameIndicator with draggable edges
	 * is shown. Otherwise only a 150 ms flash appears, and only if the frame was not already
	 * active. Deactivating recycles originalImage. The active flag is written last so the flash
	 * check sees the old state.
	 */
	public void setActive(boolean active) {
		if (borderActiveView != null) {
			removeView(borderActiveView);
		}
		Log.i("imageframe", "setActive:" + active + "this:"+this);
		if (active) {
			// Edge slots: border before this frame in a row, before it in a column, after it in a
			// row, after it in a column.
			boolean[] dragableEdges = new boolean[] {false, false, false, false};
			if (updateBorderIndicator(this, dragableEdges)) {
				borderActiveView = new ActiveFrameIndicator(getContext());					
				addView(borderActiveView);
				borderActiveView.setDragableEdges(dragableEdges);			
			} else {
				Log.i("currentActive:", "" + this.active);				
				if (!this.active) {
					final View activeFrameIndicator = new View(getContext());
					activeFrameIndicator.setBackgroundResource(R.drawable.frame_border_active);
					addView(activeFrameIndicator);				
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							removeView(activeFrameIndicator);						
						}
					}, 150);				
				}
			}
		}
		else {			
			clearOriginalImage();
		}
		this.active = active;
	}
	
	/**
	 * Finds ifv in its LinearLayout parent and marks the edges that touch a neighbouring
	 * BorderView. For [frame, border, frame, border, frame] in a row, the middle frame gets slots
	 * 0 and 2. It returns false at once if an adjoining border has touch disabled, then climbs to
	 * the enclosing frame so outer borders mark edges too. The recursive call's result is not
	 * used, so only borders at this level can produce false.
	 */
	private boolean updateBorderIndicator(ImageFrameView ifv, boolean[] dragableEdges) {
		if (ifv.getParent() instanceof LinearLayout) {
			LinearLayout parent = (LinearLayout) ifv.getParent();
			int cc = parent.getChildCount();
			for (int i = 0; i < cc; i++) {
				if (parent.getChildAt(i) != ifv) {
					continue;
				}
				int prevBorderIdx = i - 1;
				if (prevBorderIdx > 0 && parent.getChildAt(prevBorderIdx) instanceof BorderView) {					
					BorderView siblingBorder = (BorderView) parent.getChildAt(prevBorderIdx);
					Log.i("setActive siblingBorder : ", "" + siblingBorder+ ", isTouchEnabled:" + siblingBorder.isTouchEnabled());					
					if (!siblingBorder.isTouchEnabled()) {
						return false;
					}
					if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
						if (!dragableEdges[0])
							dragableEdges[0] = true;
					}
					else {						
						if (!dragableEdges[1])
							dragableEdges[1] = true;
					}
				}
				int nextBorderIdx = i + 1;				
				if (nextBorderIdx < cc && parent.getChildAt(nextBorderIdx) instanceof BorderView) {
					BorderView siblingBorder = (BorderView) parent.getChildAt(nextBorderIdx);
					if (!siblingBorder.isTouchEnabled()) {
						return false;
					}
					if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
						if (!dragableEdges[2])
							dragableEdges[2] = true;
					}
					else {
						if (!dragableEdges[3])
							dragableEdges[3] = true;
					}
				}
				// Stops after the frame itself is found, because its neighbours are the only
				// children of interest.
				break;
			}
			
			// Outer borders around the enclosing container also border this frame, so their edges
			// are added to the same array.
			if (parent.getParent() != null && parent.getParent() instanceof ImageFrameView) {
				updateBorderIndicator((ImageFrameView) parent.getParent(), dragableEdges);
			}
		}
		return true;
	}
	
	/**
	 * onDragExited removes only the view stored here.
	 */
	public void onDragEntered() {
		Log.i(ImageFrameView.this + ".onDragEntered", "");
		dragTargetIndicator = new View(getContext());
		dragTargetIndicator.setBackgroundResource(R.drawable.frame_border_active);
		addView(dragTargetIndicator);
	}

	public void onDragExited() {
		if (dragTargetIndicator != null)
			removeView(dragTargetIndicator);
	}

	public boolean isActive() {
		return this.active;
	}
	
	public boolean isImageScrollable() {
		return imageScrollable;
	}

	public void setImageScrollable(boolean imageScrollable) {
		this.imageScrollable = imageScrollable;
	}
	
	/**
	 * Restores the default edit state and pushes brightness 0, contrast 1 and NORMAL into the
	 * filters without rendering. Bitmaps, imageUri and the touch listener are left alone, and
	 * applyIdx goes back to 0 for the next bitmap distribution.
	 */
	public void reset() {
		imageLoaded = false;
		applyIdx = 0;
		baseScale = 0f;
		zoomValue = 0;
		zoomScale = 1f;
		cornerRadius = 0;
		appliedCornerRadius = 0;
		currRotation = 0;
		brightness = 0f;
		contrast = 1f;
		setBrightness(brightness, false);
		setContrast(contrast, false);
		setCustomFilter(FilterType.NORMAL, false);
	}
	
	int cacheFilterPosition = 0;
	/**
	 * Copies made by cacheBitmaps for split: [0] current image, [1] original, [2] before-process
	 * cache, [3] after-process cache.
	 */
	Bitmap[] caches;
	Bitmap beforeProcessCache, afterProcessCache;
	Bitmap lastASTProcessCache;
	public void cacheFilterPosition() {
		cacheFilterPosition = getFilterPosition();		
	}
	public int getCachedFilterPosition() {
		return cacheFilterPosition;
	}
	
	/**
	 * Copies are made only while caches is null, so later calls on the same frame keep the first
	 * snapshot. Missing or recycled bitmaps become null entries, and the others become mutable
	 * ARGB_8888 copies. split passes this frame itself, so the checks and the copies refer to the
	 * same bitmaps.
	 */
	private void cacheBitmaps(ImageFrameView imageFrameView) {
		if (caches == null) {
			caches = new Bitmap[4];
			if (currentImage == null || currentImage.isRecycled())
				caches[0] = null;
			else
				caches[0] = imageFrameView.currentImage.copy(Bitmap.Config.ARGB_8888, true);
			if (originalImage == null || originalImage.isRecycled())
				caches[1] = null;
			else
				caches[1] = imageFrameView.originalImage.copy(Bitmap.Config.ARGB_8888, true);
			if (getBeforeProcessCache() == null || getBeforeProcessCache().isRecycled())
				caches[2] = null;
			else
				caches[2] = imageFrameView.getBeforeProcessCache().copy(Bitmap.Config.ARGB_8888, true);
			if (getAfterProcessCache() == null || getAfterProcessCache().isRecycled())
				caches[3] = null;
			else
				caches[3] = imageFrameView.getAfterProcessCache().copy(Bitmap.Config.ARGB_8888, true);
		}
		cacheFilterPosition = getFilterPosition();
		Log.i("SPLIT", "" + caches[0] + " " + caches[1] + " " + caches[2] + " " + caches[3] + " " + getFilterPosition());
	}
	
	/**
	 * VERTICAL builds a vertical column and any other value a horizontal row. The container ends up
	 * with order frames and a BorderView between each pair, so frames sit at even indices and
	 * borders at odd ones; buildElements and remove rely on this.
	 */
	public void split(int type, int order, final int borderThickness, int borderActiveThickness, final boolean selectFirst, BorderTouchListener borderTouchListener) {		
		// The snapshot must come before removeAllViews detaches the image view; the first child
		// takes over these copies.
		cacheBitmaps(this);
		removeAllViews();
		ImageFrameView firstFrame = null;
		// The frame stops being a drop target once it is a container; each child frame gets its
		// own DragListener below.
		setOnDragListener(null);
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(type == LinearLayout.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);			
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(layoutParams);
		addView(linearLayout);

		for (int i = 0; i < order; i++) {
			final ImageFrameView imageFrameView = new ImageFrameView(getContext(), selectedListener);
			
			imageFrameView.setImageScrollable(isImageScrollable());
			if (i == 0) {
				// The first child inherits this frame's image at its own first pre-draw, when it
				// has a size to fit the bitmap into.
				if (imageLoaded) {
					imageFrameView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						public boolean onPreDraw() {
							imageFrameView.getViewTreeObserver().removeOnPreDrawListener(this);
							// Moving the listener object carries this frame's matrix, flips and
							// fit or fill mode to the child. The parent's reference is cleared so
							// the two do not share it.
							imageFrameView.imgTouchListener                  = imgTouchListener;
							imageFrameView.imageUri                          = imageUri;							
							imageFrameView.imageFile                         = imageFile;
							
							imgTouchListener                                 = null;
							imageView.setImageResource(0);
							imageView.setImageDrawable(null);
							imageView.setImageBitmap(null);
							
							imageFrameView.imageLoaded                       = imageLoaded;
							imageFrameView.currentImage                      = caches[0];
							imageFrameView.originalImage                     = caches[1];
							imageFrameView.setBeforeProcessCache(caches[2]);
							imageFrameView.setAfterProcessCache(caches[3]);
							imageFrameView.setFilterPosition(getFilterPosition());
							imageFrameView.zoomValue                         = zoomValue;
							imageFrameView.currRotation                      = currRotation;
							imageFrameView.setAppliedCornerRadius(appliedCornerRadius);
							// Filter type, brightness and contrast are set on the child's own
							// group without rendering. Rendering happens below, through
							// reloadBitmap or applyBitmapDirect.
							imageFrameView.setCustomFilter(appliedFilterType, false);
							imageFrameView.setBrightness(appliedBrightness, false);
							imageFrameView.setContrast(appliedContrast, false);
							// Below 21 the child re-decodes the URI at its new size, with
							// reloadBitmap waiting for another pre-draw. Otherwise the cached
							// current image is shown as it is.
							if (imageFrameView.getFilterPosition() < 21) {
								Log.i("SPLIT", "update selected " + imageFrameView.getFilterPosition());
								imageFrameView.reloadBitmap();
							}
							else {
								imageFrameView.applyBitmapDirect(imageFrameView.currentImage, false);
							}
							
							if (selectedListener != null && selectFirst) {
								selectedListener.onSelected(imageFrameView);
							}
							// The parent's bitmap is recycled only after the child holds its own
							// copy.
							if (currentImage != null) {
								currentImage.recycle();
								currentImage = null;
							}
							return true;
						}
					});
				}
				else if (selectedListener != null && selectFirst) {
					firstFrame = imageFrameView;
				}
			}

			linearLayout.addView(imageFrameView);
			imageFrameView.setOnDragListener(new DragListener());
			// Borders go only between frames, so an order of 3 gives frame, border, frame, border,
			// frame.
			if (i < order - 1) {
				BorderView borderView = new BorderView(getContext(), type);
				borderView.setBorderSize(borderThickness);
				borderView.setOnTouchListener(borderTouchListener);
				linearLayout.addView(borderView);
			}			
		}
		if (firstFrame != null) {
			final ImageFrameView selectedFrame = firstFrame;
			selectedFrame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					selectedFrame.getViewTreeObserver().removeOnPreDrawListener(this);
					selectedListener.onSelected(selectedFrame);
					return true;
				}
			});
		}
		updateTouchDelegate();
	}
	
	/**
	 * Only a non-root frame inside a container owned by an ImageFrameView can be removed. It
	 * leaves along with one adjoining border. If a single frame remains, it replaces the container
	 * frame in the grandparent row and takes that frame's layout params and root flag. Otherwise
	 * the frame now at the removed index is selected. Any exception goes to the crash reporter
	 * rather than the caller.
	 */
	public void remove() {
		if (isRoot() || !(getParent() instanceof LinearLayout)) {
			return;
		}
		
		LinearLayout imageContainer = (LinearLayout) getParent();
		
		if (!(imageContainer.getParent() instanceof ImageFrameView)) {
			return;
		}			
				
		// Trace with [F0, B1, F2, B3, F4]: removing F2 deletes index 2, then B3 at index 2, which
		// leaves [F0, B1, F4]. Removing F4 deletes index 4, then B3 at index 3.
		try {
			int totalChildren = imageContainer.getChildCount();
			int current = 0;
			for (int i = 0; i < totalChildren; i++) {
				if (imageContainer.getChildAt(i) == this) { //found!
					current = i; 
					break;
				}
			}
			
			//remove the image view
			imageContainer.removeViewAt(current);
			
			//remove the border view
			imageContainer.removeViewAt(current == (totalChildren - 1) ? current - 1 : current);
			
			// From [F0, B1, F2], removing either frame leaves one child, so the nested container
			// is collapsed.
			if (imageContainer.getChildCount() == 1) { //there is only 1 child left
				ImageFrameView remainingImageFrameView = (ImageFrameView) imageContainer.getChildAt(0);
				ImageFrameView parentImageFrameView = (ImageFrameView) imageContainer.getParent();
				remainingImageFrameView.setLayoutParams(parentImageFrameView.getLayoutParams());
				remainingImageFrameView.isRoot = parentImageFrameView.isRoot;
				if (parentImageFrameView.getParent() instanceof LinearLayout) {
					LinearLayout linearLayout = (LinearLayout) parentImageFrameView.getParent();
					// The remaining frame must be detached from the old container before it can be
					// added to the grandparent row.
					imageContainer.removeAllViews();
					for (int i = 0, childrens = linearLayout.getChildCount(); i < childrens; i++) {
						if (linearLayout.getChildAt(i) == parentImageFrameView) {
							linearLayout.removeViewAt(i);
							linearLayout.addView(remainingImageFrameView, i);
						}
					}
					updateSelectedFrame(remainingImageFrameView); //select the remaining frame
				}
			} 
			else {
				// After removing the last of five children, current 4 lies past a count of 3, so
				// it steps back to 2, the preceding frame.
				if (current > imageContainer.getChildCount())
					current -= 2;
				if (imageContainer.getChildAt(current) instanceof ImageFrameView) {
					updateSelectedFrame((ImageFrameView) imageContainer.getChildAt(current)); //select the sibling after remove
				}
			}
			// Border positions changed, so the container owner's touch delegates are rebuilt.
			ImageFrameView imageFrameContainerParent = (ImageFrameView) imageContainer.getParent();
			imageFrameContainerParent.updateTouchDelegate();
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
	}
	
	/**
	 * Descends through the first child of each container to reach a leaf, which reloads its own
	 * image and is reported as selected.
	 */
	public void updateSelectedFrame(ImageFrameView frameView) {		
		ImageFrameView actualFrame = frameView;		
		while (actualFrame.getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) actualFrame.getChildAt(0);
			if (imageContainer.getChildAt(0) instanceof ImageFrameView) {
				actualFrame = (ImageFrameView) imageContainer.getChildAt(0);
			}
			else {
				break;
			}
		}
		// reloadBitmap does nothing for a leaf without a loaded image and otherwise waits for the
		// next pre-draw.
		actualFrame.reloadBitmap();
		if (selectedListener != null) {
			selectedListener.onSelected(actualFrame);
		}
	}
	
	/**
	 * Uses the image view's measured size. Before layout (0) it falls back to this frame's layout
	 * params, and when those are MATCH_PARENT or WRAP_CONTENT (negative) to the enclosing frame's
	 * params. A child given width 300 by updateSize reports 300 before it is measured. The result
	 * can still be negative, and loadBitmap handles that.
	 */
	public Rect getFrameSize() {
		Rect size = new Rect(0, 0, 0, 0);
		size.right = imageView.getWidth();
		size.bottom = imageView.getHeight();
		if (size.right <= 0) {
			size.right = getLayoutParams().width;
			if (size.right < 0 && getParent() instanceof LinearLayout && getParent().getParent() instanceof ImageFrameView) {
				size.right = ((ImageFrameView)getParent().getParent()).getLayoutParams().width;
			}
		}
		if (size.bottom <= 0) {
			size.bottom = getLayoutParams().height;
			if (size.bottom < 0 && getParent() instanceof LinearLayout && getParent().getParent() instanceof ImageFrameView) {
				size.bottom = ((ImageFrameView)getParent().getParent()).getLayoutParams().height;
			}
		}	
		return size;
	}

	/**
	 * Decodes uri through ImageUtils with its EXIF orientation and a sample size aimed at the
	 * frame size. It then rotates the result by currRotation. It returns null on IOException.
	 * imageUri is recorded whenever no IOException occurs.
	 */
	private Bitmap loadBitmap(Uri uri) {
		Rect size = getFrameSize();
		int frameW = size.width();
		int frameH = size.height();
		int maxTextureSize = 1024;
		// The longer side is clamped to 1024 while keeping the aspect ratio: 2048x1536 gives a
		// ratio of 0.5 and so 1024x768.
		if (frameW > maxTextureSize || frameH > maxTextureSize) { //scale down if the size is bigger than OpenGL max texture size				
			float ratio = (float)maxTextureSize / (float) Math.max(frameW, frameH);					
			frameW = Math.round(ratio * (float) frameW);
			frameH = Math.round(ratio * (float) frameH);
		}
		// The exception is thrown and caught here only so that it reaches the log and the crash
		// reporter; decoding continues at 360x360.
		if (frameW < 0 || frameH < 0) {					
			try {
				throw new Exception("Invalid bitmap size:" + frameW + "x" + frameH);
			} catch (Exception ex) {
				Log.e("ImageFrameView", "logException");
				ex.printStackTrace();				
				Crashlytics.logException(ex);
			}
			frameW = 360;
			frameH = 360;
		}
		Bitmap bmp = null;
		try {
			int orientation = imgUtils.getExifOrientation(uri);
			// For 90 and 270 the bitmap is decoded at the swapped size, so that after rotation it
			// matches the frame.
			if (currRotation == 90 || currRotation == 270) {
				bitmapSampleSize = imgUtils.calculateBitmapSampleSize(uri, frameH, frameW, orientation);
				bmp = imgUtils.prepareImage(uri, bitmapSampleSize, orientation, frameH, frameW);				
			}
			else {
				bitmapSampleSize = imgUtils.calculateBitmapSampleSize(uri, frameW, frameH, orientation);
				bmp = imgUtils.prepareImage(uri, bitmapSampleSize, orientation, frameW, frameH);
			}
			if (bmp != null && currRotation != 0) {
				Matrix matrix = new Matrix();						
		        matrix.postRotate(currRotation);
		        Bitmap rotatedBitmap = null;
		        rotatedBitmap = Bitmap.createBitmap(bmp , 0, 0, bmp.getWidth(), bmp.getHeight(),
		                                             matrix, true);
		        // createBitmap can return its source, so the source is recycled only when a new
		        // bitmap came back.
		        if (bmp != rotatedBitmap) {
		        	bmp.recycle();
		        	bmp = null;
		        }
		        bmp = rotatedBitmap;
		        String msg = String.format("setImage frameW: %d, frameH: %d, sampleSize: %d, orientation: %d", frameW, frameH, bitmapSampleSize, orientation);
		        Log.i("setImage", msg); 
			}
			System.gc();
		    imageUri = uri;		    
		} catch (IOException ex) {
			Log.e("ImageFrameView", "IOException:" + ex.getMessage());
		}			
	    return bmp;
	}
	
	/**
	 * isReset clears zoom, rotation, filters and the listener's state, but only when a listener
	 * exists, meaning an image was shown before. imageFile changes only on a successful decode. On
	 * failure a toast appears and the old image stays.
	 */
	public void setImage(Uri uri, File file, boolean isReset) {
		if (isReset) {
			if (imgTouchListener != null) {
				reset();
				imgTouchListener.reset();
			}
		}		
		Bitmap bmp = loadBitmap(uri);
		if (bmp != null) {		
			imageFile = file;
			applyBitmap(bmp);
		}
		else {
			Toast.makeText(getContext(), "Failed to load image", Toast.LENGTH_SHORT).show();
		}
	}
	
	public Uri getImageUri() {
		return imageUri;
	}
	
	public File getImageFile() {
		return imageFile;
	}
	
	/**
	 * At the next pre-draw the URI is decoded again at the current frame size and shown. It then
	 * becomes the filter source and is rendered. applyFilter replaces currentImage with the
	 * filtered output, so it must run before clearOriginalImage recycles the source. The matrix is
	 * rebuilt for fit or fill mode afterwards.
	 */
	public void reloadBitmap() {
		if (!imageLoaded || currentImage == null) {
			return;
		}
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				try {					
					Bitmap bmp = loadBitmap(imageUri);
					applyBitmap(bmp);
					originalImage = bmp;
					applyFilter();
					
					clearOriginalImage();										
					
					Rect size = getFrameSize();
					int frameW = size.width();
					int frameH = size.height();
					if (imgTouchListener != null) {
						Matrix matrix = imgTouchListener.getMatrix();
						if (!imgTouchListener.isEnabled()) {				
							fitBitmapInFrame(matrix, currentImage.getWidth(), currentImage.getHeight(), frameW, frameH);
							imageView.setImageMatrix(matrix);				
						}
						else { // fill the frame, keeping flip and zoom
							// Fill mode covers the frame: frame 400x300 with image 800x400 gives
							// max(0.5, 0.75) = 0.75. The image is then 600x300, so transX is -100
							// and transY is 0.
							float scaleX = frameW/(float)currentImage.getWidth();
							float scaleY = frameH/(float)currentImage.getHeight();
							float scale = Math.max(scaleX, scaleY);
							Log.i("RELOAD_BITMAP", "currentImage:" + currentImage.getWidth() + "," + currentImage.getHeight());
							float[] matrixValues = new float[9];
							matrix.getValues(matrixValues);
							Log.i("RELOAD_BITMAP", "before scale:" + matrixValues[Matrix.MSCALE_X] + "x" + matrixValues[Matrix.MSCALE_Y] 
									+ ", translate:" + matrixValues[Matrix.MTRANS_X] + "x" + matrixValues[Matrix.MTRANS_Y]);
							matrix.setScale(scale, scale);							
							float transX = 0;
							float transY = 0;
							if (currentImage.getWidth() * scale > frameW) {
								transX = -(currentImage.getWidth() * scale - frameW) / 2F;
							}
							if (currentImage.getHeight() * scale > frameH) {
								transY = -(currentImage.getHeight() * scale - frameH) / 2F;
							}
							matrix.postTranslate(transX, transY);
							// Flip signs come from the values read before setScale overwrote the
							// matrix.
							float scaleOriginX = matrixValues[Matrix.MSCALE_X] < 0 ? -1 : 1;
							float scaleOriginY = matrixValues[Matrix.MSCALE_Y] < 0 ? -1 : 1;
							matrix.postScale(scaleOriginX, scaleOriginY, Math.round((float)frameW/2F), Math.round((float)frameH/2F));
							if (imgTouchListener.isEnabled() && zoomScale != 1f && zoomValue != 0) {
								Log.i("UpdateZoomLevelTo", "zoomable, zoomScale:" + zoomScale + ", zooomValue:" + zoomValue);
								matrix.postScale(zoomScale, zoomScale, Math.round((float)frameW/2F), Math.round((float)frameH/2F));
							}
							imageView.setImageMatrix(matrix);							
							imgTouchListener.setMatrix(matrix);
							matrixValues = new float[9];
							matrix.getValues(matrixValues);
							Log.i("RELOAD_BITMAP", "after scale:" + matrixValues[Matrix.MSCALE_X] + "x" + matrixValues[Matrix.MSCALE_Y] 
									+ ", translate:" + matrixValues[Matrix.MTRANS_X] + "x" + matrixValues[Matrix.MTRANS_Y]);
						}
					}					
				} catch (Exception ex) {
					Log.e("ImageFrameView", "IOException:" + ex.getMessage());
				}
				return true;
			}
		});		
	}
	
	/**
	 * Containers recurse into their child frames. For a fill-mode leaf the zoom is divided out
	 * first. If the remaining scale is not ±1 within 1e-5, adjustBitmapOnResized runs at the next
	 * pre-draw and reapplies zoomScale itself; otherwise the zoom is multiplied back. Fit-mode
	 * leaves are refitted at the next pre-draw.
	 */
	public void refitBitmapAfterResize() {
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					((ImageFrameView) child).refitBitmapAfterResize();
				}
			}
		}
		else {					
			if (!imageLoaded || currentImage == null || imgTouchListener == null) {
				return;
			}
			final Matrix matrix = imgTouchListener.getMatrix();
			if (imgTouchListener.isEnabled()) {	
				float[] matrixValues = new float[9];
				// Undoes the zoom around the origin and leaves it undone when the adjust branch is
				// taken.
				matrix.postScale(1/zoomScale, 1/zoomScale);
				matrix.getValues(matrixValues);
				Log.i("RELOAD_BITMAP_2", "zoomScale:" + zoomScale + ", scaleX:" + matrixValues[Matrix.MSCALE_X] + ", scaleY:" + matrixValues[Matrix.MSCALE_Y] 
						+ ",tx:" + matrixValues[Matrix.MTRANS_X] + ", ty:" + matrixValues[Matrix.MTRANS_Y]);
				if (Math.abs(Math.abs(matrixValues[Matrix.MSCALE_X]) - 1) > 0.00001f) { //not yet converted to original size
					getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						public boolean onPreDraw() {
							getViewTreeObserver().removeOnPreDrawListener(this);
							adjustBitmapOnResized(0, 0);
							return true;
						}
					});
				}
				else {
					matrix.postScale(zoomScale, zoomScale);
				}
			}
			else {
				getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(this);
						Rect size = getFrameSize();
						int frameW = size.width();
						int frameH = size.height();
						fitBitmapInFrame(matrix, currentImage.getWidth(), currentImage.getHeight(), frameW, frameH);
						return true;
					}
				});
			}
		}
	}
	
	/**
	 * Takes ownership of bmp. The previous current image is recycled unless it is the same object,
	 * so passing currentImage back in keeps it alive.
	 */
	public void applyBitmap(Bitmap bmp) {
		if (this.currentImage != null && this.currentImage != bmp) { //recycle current image bitmap
			this.currentImage.recycle();
			this.currentImage = null;
		}
		this.currentImage = bmp;
		applyBitmapCore(bmp);
	}
	
	/**
	 * Shows bmp without making it currentImage, so later filtering and refits still use the stored
	 * bitmap.
	 */
	public void applyBitmapBlended(Bitmap bmp) {
		applyBitmapCore(bmp);
	}
	
	/**
	 * Replaces currentImage without recycling the old one. With isTotalAST a copy becomes the
	 * after-process cache, so bmp must not be null in that case.
	 */
	public void applyBitmapDirect(Bitmap bmp, boolean isTotalAST) {		
		this.currentImage = bmp;
		if (isTotalAST) {
			setAfterProcessCache(bmp.copy(Bitmap.Config.ARGB_8888, true));
		}
		applyBitmapCore(bmp);
	}
	
	/**
	 * Builds the matrix for a newly shown bitmap. Fill mode scales by the larger ratio and centres
	 * with a negative offset; fit mode scales by the smaller ratio and centres with a positive
	 * offset. For frame 400x300 and bitmap 800x400, fill uses 0.75 with transX -100, and fit uses
	 * 0.5 with transY 50. Earlier flips, then zoom, are applied around the frame centre.
	 */
	private void applyBitmapCore(Bitmap bmp) {					
		if (bmp != null) {
			Rect size = getFrameSize();
			int frameW = size.width();
			int frameH = size.height();
			float bmpW = bmp.getWidth();
			float bmpH = bmp.getHeight();
			float scaleX = frameW/bmpW;
			float scaleY = frameH/bmpH;
			int frameCenterX = Math.round((float)frameW / 2f);
			int frameCenterY = Math.round((float)frameH / 2f);
			
			float scale = Math.max(scaleX, scaleY); //fill the frame; fallback to "fit inside the frame" if isEnabled is false
			// The fill scale is stored even when fit mode uses another, because setZoom measures
			// zoom against it.
			baseScale = scale;
			Matrix matrix;
			int flipScaleX = 1;
			int flipScaleY = 1;
			Log.i("IMAGE_TOUCH_LISTENER", "" + imgTouchListener);
			// The first bitmap creates the listener with a fresh matrix, so the listener starts
			// with no flips and in the mode it is constructed with.
			if (imgTouchListener == null) { // for initialization
				matrix = new Matrix();
				imgTouchListener = new ImageTouchListener(matrix, new Matrix(), imageScrollable);
			}
			else {
				matrix = imgTouchListener.getMatrix();		
				float[] matrixValues = new float[9];
				matrix.getValues(matrixValues);
				Log.i("applybitmapcore", "prevScalex:" + matrixValues[Matrix.MSCALE_X] + ", prevScaley:" + matrixValues[Matrix.MSCALE_Y]);
				// A negative scale entry marks a flip; it is read before setScale discards it.
				flipScaleX = matrixValues[Matrix.MSCALE_X] < 0 ? -1 : 1;  
				flipScaleY = matrixValues[Matrix.MSCALE_Y] < 0 ? -1 : 1;
			}			
									
			if (!imgTouchListener.isEnabled()) {
				scale = Math.min(scaleX, scaleY);  //fit inside the frame
			}
			matrix.setScale(scale, scale);			
			float transX = 0;
			float transY = 0;			
			if (imgTouchListener.isEnabled()) { //center the image in fill frame mode
				if (bmpW * scale > frameW) {
					transX = -(bmpW * scale - frameW) / 2F;
				}
				if (bmpH * scale > frameH) {
					transY = -(bmpH * scale - frameH) / 2F;
				}
				matrix.postTranslate(transX, transY);
			}
			else {
				if (bmpW * scale < frameW) {
					transX = (frameW - bmpW * scale) / 2F;
				}
				if (bmpH * scale < frameH) {
					transY = (frameH - bmpH * scale) / 2F;
				}
				matrix.postTranslate(transX, transY);
			}
			Log.i("APPLY_BITMAP_CORE", "translate:" + transX + "x" + transY + ", scale:" + scaleX + "x" + scaleY);
			// Mirroring around the frame centre keeps the image in place while flipping it.
			matrix.postScale(flipScaleX, flipScaleY, (float)frameCenterX, (float)frameCenterY);
			Log.i("APPLY_BITMAP_CORE", "flipH:" + flipScaleX + ", flipV:" + flipScaleY + ", frameCx:" + frameCenterX + ", frameCy:" + frameCenterY);
			if (imgTouchListener.isEnabled() && zoomScale != 1f && zoomValue != 0) {
				Log.i("UpdateZoomLevelTo", "zoomable, zoomScale:" + zoomScale + ", zooomValue:" + zoomValue);
				matrix.postScale(zoomScale, zoomScale, (float) frameCenterX, (float) frameCenterY);
			}
			// MATRIX scale type is what makes the image matrix take effect instead of the
			// placeholder's FIT_XY.
			imageView.setScaleType(ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);								
			imageView.setImageBitmap(bmp);
			imageView.setOnTouchListener(imgTouchListener);
			imageLoaded = true;					
		}
	}
	
	/**
	 * Depth-first over the leaves, handing out URIs in order. The counter is applyIdx on the frame
	 * the walk started from, and it wraps. Three URIs over five leaves give 0, 1, 2, 0, 1. Android
	 * resource URIs are skipped but still use up an index, and an empty array changes nothing.
	 */
	public void applyBitmap(ImageFrameView imageFrameView, String[] mediaUris) {	
		if (applyIdx >= mediaUris.length) {
			applyIdx = 0;
		}
		if (imageFrameView.getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) imageFrameView.getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					applyBitmap((ImageFrameView) child, mediaUris);
				}
			}
		}
		else {
			if (applyIdx < mediaUris.length) {
				Uri uri = Uri.parse(mediaUris[applyIdx++]);
				if (!uri.getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
					imageFrameView.setImage(uri, null, true);
				}
			}
		}
	}
	
	/**
	 * The same wrapping walk as the URI variant. Resource URIs restore the placeholder look, and
	 * other entries show their thumbnail through applyBitmap, which takes ownership of it. An
	 * entry with a null media URI goes to the thumbnail branch.
	 */
	public void applyBitmap(ImageFrameView imageFrameView, List<CollageImage> collageBitmaps) {
		if (applyIdx >= collageBitmaps.size()) {
			applyIdx = 0;
		}
		if (imageFrameView.getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) imageFrameView.getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					applyBitmap((ImageFrameView) child, collageBitmaps);
				}
			}
		}
		else {
			if (applyIdx < collageBitmaps.size()) {
				CollageImage collageImg = collageBitmaps.get(applyIdx++);					
				if (collageImg.getMediaUri() != null && collageImg.getMediaUri().getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
					imageFrameView.imageView.setImageResource(R.drawable.collage_image_placeholder);
					imageFrameView.imageView.setScaleType(ScaleType.FIT_XY);
					imageFrameView.imageView.setBackgroundColor(Color.WHITE);
				} 
				else {
					imageFrameView.applyBitmap(collageImg.getThumbBitmap());
				}
			}
		}
	}
	
	/**
	 * Recurses first and then recycles this frame's current and original bitmaps and removes every
	 * child, leaving an empty frame. The process caches are left to ASTCacheCleanup.
	 */
	public void clean() {
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					((ImageFrameView) child).clean();
				}
			}			
		}
		imageView.setImageBitmap(null);
		imageView.setImageDrawable(null);
		imageView.setImageResource(0);
		if (currentImage != null) {
			currentImage.recycle();
			currentImage = null;
			
		}
		if (originalImage != null) {
			originalImage.recycle();
			originalImage = null;
		}
		removeAllViews();
		System.gc();
	}
	
	public boolean isImageLoaded() {
		return imageLoaded;
	}
	
	/**
	 * Snapshots the applied value for cancelEditBrightness and decodes a fresh original for
	 * previews to render from.
	 */
	public void beginEditBrightness() {
		brightness = appliedBrightness;
		loadOriginalImage();
	}
	
	/**
	 * Restores the snapshot, renders from the original and then recycles it.
	 */
	public void cancelEditBrightness() {
		appliedBrightness = brightness;
		brightnessFilter.setBrightness(appliedBrightness);
		applyFilter();
		clearOriginalImage();
	}
	
	/**
	 * The value goes straight into the filter. Only isApplied renders, through
	 * applyBrightnessContrastFilter; reset and split pass false and render later.
	 */
	public void setBrightness(float value, boolean isApplied) {
		appliedBrightness = value;
		brightnessFilter.setBrightness(appliedBrightness);
		if (isApplied) {
			applyBrightnessContrastFilter();
		}
	}
	
	public float getBrightness() {
		return appliedBrightness;
	}
	
	/**
	 * Snapshots the applied contrast and decodes a fresh original, as beginEditBrightness does.
	 */
	public void beginEditContrast() {
		contrast = appliedContrast;
		loadOriginalImage();
	}
	
	/**
	 * Restores the snapshot, renders from the original and then recycles it.
	 */
	public void cancelEditContrast() {
		appliedContrast = contrast;
		contrastFilter.setContrast(contrast);
		applyFilter();
		clearOriginalImage();
	}

	public void setContrast(float value, boolean isApplied) {
		appliedContrast = value;
		contrastFilter.setContrast(appliedContrast);
		if (isApplied) {
			applyBrightnessContrastFilter();
		}
	}
	
	public float getContrast() {
		return appliedContrast;
	}
	
	/**
	 * Needs both a URI and a shown image. originalImage changes only when decoding succeeds.
	 */
	private void loadOriginalImage() {
		if (imageUri == null || currentImage == null) {
			return;
		}
		Bitmap bmp = loadBitmap(imageUri);
		if (bmp != null) {
			originalImage = bmp;
		}
	}
	
	/**
	 * Also asks for garbage collection after recycling.
	 */
	private void clearOriginalImage() {
		if (originalImage != null) {
			originalImage.recycle();
			originalImage = null;
			System.gc();
		}
	}
	
	/**
	 * Copies the group's current list and applied filter so cancelEditCustomFilter can rebuild
	 * exactly this group.
	 */
	public void beginEditCustomFilter() {
		String list = "";
		for (int i = 0; i < filterGroup.getFilters().size(); i++) {
			list += filterGroup.getFilters().get(i).getClass().getName() + "\n";
		}
		prevStateFilterList.clear();
		prevStateFilterList.addAll(filterGroup.getFilters());
		customFilter = appliedCustomFilter;		
		customFilterType = appliedFilterType;
	}

	private float cachedFilterStrength;
	public void cacheFilterStrength() {
		cachedFilterStrength = currentFilterStrength;
	}
	public float getCachedFilterStrength() {
		return cachedFilterStrength;
	}
	/**
	 * A VariableInstagramFilter takes the value as its parameter. Otherwise each filter in the
	 * group gets a mapped setting: for 0.5 the vignette end is 0.85, the posterize levels are 5 +
	 * (int)2.5 = 7, and the contrast is 1.375. The group's base contrast filter is a
	 * GPUImageContrastFilter as well, so the contrast branch reaches it too. The result is
	 * rendered at once.
	 */
	public void changeFilterStrength(float value) {
		currentFilterStrength = value;
		if (appliedCustomFilter instanceof VariableInstagramFilter) {
			((VariableInstagramFilter) appliedCustomFilter).replaceParamValue(value);
		}
		else {
			for (int i = 0; i < filterGroup.getFilters().size(); i++) {
				GPUImageFilter filter = filterGroup.getFilters().get(i);
				if (filter instanceof GPUImageBrightnessFilter) {
					// brightness keeps its own value
				}
				else if (filter instanceof GPUImageEmbossFilter) {
					((GPUImageEmbossFilter)filter).setIntensity(value);
				}
				else if (filter instanceof GPUImagePixelationFilter) {
					((GPUImagePixelationFilter)filter).setPixel(value);
				}
				else if (filter instanceof GPUImageVignetteFilter) {
					((GPUImageVignetteFilter)filter).setVignetteEnd(1f - 0.3f * value);
				}
				else if (filter instanceof GPUImagePosterizeFilter) {
					((GPUImagePosterizeFilter)filter).setColorLevels(5 + (int)(value * 5));
				}
				else if (filter instanceof GPUImageContrastFilter) {
					((GPUImageContrastFilter)filter).setContrast(1f + value * 0.75f);
				}
			}	
		}		
		applyFilter();
	}	
	
	public void saveFilterPos() {
		this.savedStateFilterPos = getFilterPosition();
	}
	
	/**
	 * No-op before any image has created a touch listener. The saved translations feed
	 * restoreTranslations.
	 */
	public void saveMatrix() {
		Matrix m = getImgTouchListenerMatrix();
		if (m == null) {
			return;
		}
		savedStateMatrixValues = new float[9];
		m.getValues(savedStateMatrixValues);
		String log = "";
		for (int i = 0; i < savedStateMatrixValues.length; i++) {
			log += savedStateMatrixValues[i] + " ";
		}
		Log.i("SAVE_MATRIX", log);
		savedTransX = savedStateMatrixValues[Matrix.MTRANS_X];
		savedTransY = savedStateMatrixValues[Matrix.MTRANS_Y];
	}
		
	/**
	 * Refits to the current size first, then keeps that scale and puts back only the saved
	 * translation. A copy goes to the view and to the touch listener, which must exist.
	 */
	public void restoreTranslations() {
		Log.i("RESTORE_TRANSLATIONS", "" + savedTransX + " " + savedTransY);
		adjustBitmapOnResized(0f, 0f);
		float[] matrixValues = new float[9];
		imageView.getImageMatrix().getValues(matrixValues);
		Log.i("RESTORE_TRANSLATIONS", "" + matrixValues[Matrix.MSCALE_X] + " " + matrixValues[Matrix.MSCALE_Y]);
		matrixValues[Matrix.MTRANS_X] = savedTransX;
		matrixValues[Matrix.MTRANS_Y] = savedTransY;
		Matrix matrix = new Matrix();
		matrix.setValues(matrixValues);
		imageView.setImageMatrix(matrix);
		setImgTouchListenerMatrix(matrixValues);	
	}		
	
	public void setInheritMatrix(Matrix matrix) {
		inheritMatrix = matrix;
	}

	/**
	 * Gives the listener a new Matrix object built from the values; the listener must already
	 * exist.
	 */
	public void setImgTouchListenerMatrix(float[] matrixValues) {
		Matrix m = new Matrix();
		m.setValues(matrixValues);
		imgTouchListener.setMatrix(m);
	}
	
	public Matrix getImgTouchListenerMatrix() {		
		if (imgTouchListener != null) {
			Matrix m = imgTouchListener.getMatrix();
			return m;
		}
		return null;
	}
	
	public void logMatrix(String tag, Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		String log = "";
		for (int i = 0; i < 9; i++) {
			log += values[i] + (i%3 == 2 ? "\n" : " ");
		}
	}
	
	/**
	 * Keeps the current touch matrix for applyFilter and rebuilds the group as brightness,
	 * contrast and, unless NORMAL, a new filter instance for the type. Editing the list from
	 * getFilters directly does not refresh the group's merged list. The NORMAL branch therefore
	 * refreshes it explicitly, while addFilter covers the other branch.
	 */
	public void setCustomFilter(final FilterType filterType, boolean isApplied) {
		Log.i("FILTER", "setCustomFilter " + filterType);
		if (imgTouchListener != null) {
			inheritMatrix = imgTouchListener.getMatrix();
			logMatrix("inherited_matrix", inheritMatrix);
		}
		filterGroup.getFilters().clear();
		filterGroup.getFilters().add(brightnessFilter);
		filterGroup.getFilters().add(contrastFilter);		
		if (filterType != FilterType.NORMAL) {
			appliedCustomFilter = GPUImageFilterTools.createFilterForType(getContext(), filterType);			
			filterGroup.addFilter(appliedCustomFilter);
		}
		else {
			appliedCustomFilter = null;
			filterGroup.updateMergedFilters();
		}
		appliedFilterType = filterType;
		customFilterType = filterType;
		if (isApplied) {
			applyFilter();
		}		
	}
	
	public FilterType getCustomFilterType() {
		return customFilterType;
	}
	
	/**
	 * Puts back the snapshot list, filter and type, refreshes the merged list, renders and
	 * recycles the original.
	 */
	public void cancelEditCustomFilter() {
		filterGroup.getFilters().remove(appliedCustomFilter);
		filterGroup.getFilters().clear();
		filterGroup.getFilters().addAll(prevStateFilterList);
		appliedCustomFilter = customFilter;
		appliedFilterType = customFilterType;
		filterGroup.updateMergedFilters();
		applyFilter();	
		clearOriginalImage();
	}
	
	/**
	 * Decodes the original if it is missing or recycled, renders the whole group on it and shows
	 * the result as currentImage. inheritMatrix is set again afterwards so the new bitmap keeps
	 * the earlier position. A NullPointerException goes to the crash reporter instead of the
	 * caller.
	 */
	private void applyFilter() {
		try {
			Log.i("applyFilter", "originalImage:" + originalImage);			
			if (originalImage == null || originalImage.isRecycled()) {
				loadOriginalImage();				
			} 
			if (originalImage != null) {
				Log.i("applyFilter", "originalImage:" + originalImage + ", size:" + originalImage.getWidth() + "x" + originalImage.getHeight());
				mGPUImage.setFilter(filterGroup);		
				currentImage = mGPUImage.getBitmapWithFilterApplied(originalImage);
				imageView.setImageBitmap(currentImage);
			
				if (imgTouchListener != null) {
					imageView.setImageMatrix(inheritMatrix);
				}
			}
		} catch (NullPointerException e) {
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * The && binds first: when a live original is held, or the position is 21 or above, the source
	 * is the after-process cache. originalImage then points at that cache bitmap, so
	 * clearOriginalImage would recycle the cache. Otherwise the URI is decoded again. The matrix
	 * is refitted at the next pre-draw.
	 */
	public void applyBrightnessContrastFilter() { // For brightness/contrast
		if (originalImage != null && !originalImage.isRecycled() || getFilterPosition() >= 21) {
			originalImage = getAfterProcessCache();
		} else
			loadOriginalImage();
		if (originalImage != null) {
			Log.i("BrightnessContrastFilter", "originalImage:" + originalImage + ", size:" + originalImage.getWidth() + "x" + originalImage.getHeight());
			mGPUImage.setFilter(filterGroup);
			Log.i("SPLIT", currentImage.isRecycled() + " " + originalImage.isRecycled());
			currentImage = mGPUImage.getBitmapWithFilterApplied(originalImage);
			imageView.setImageBitmap(currentImage);
			resetMatrix();
		}
	}

	/**
	 * VERTICAL shows the height, centred vertically on the left edge; other types show the width,
	 * centred horizontally on the top edge.
	 */
	public void showSizeText(int type) {
		FrameLayout.LayoutParams sizeTextLayoutParams = (FrameLayout.LayoutParams)sizeText.getLayoutParams();
		if (type == LinearLayout.VERTICAL) {
			sizeTextLayoutParams.topMargin = Math.round((imageView.getHeight() - sizeText.getHeight()) / 2F);
			sizeTextLayoutParams.leftMargin = 0;
			sizeText.setText(String.valueOf(imageView.getHeight()));
		}
		else {
			sizeTextLayoutParams.topMargin = 0;
			sizeTextLayoutParams.leftMargin = Math.round((imageView.getWidth() - sizeText.getWidth()) / 2F);
			sizeText.setText(String.valueOf(imageView.getWidth()));
		}
		// Until the label has been measured it stays INVISIBLE, which unlike GONE still lays it
		// out, so a later call has a size to centre with.
		if (sizeText.getHeight() == 0 && sizeText.getWidth() == 0) {
			sizeText.setVisibility(View.INVISIBLE);
		} else
			sizeText.setVisibility(View.VISIBLE);
	}
	
	public void hideSizeText() {
		sizeText.setVisibility(View.GONE);
	}
	
	/**
	 * Steps by 90 and wraps, so 270 becomes 0.
	 */
	public void rotate() {
		currRotation += 90;
		currRotation %= 360;
		rotateTo(currRotation);
	}
	
	/**
	 * Clears the touch matrix, keeping only the flip signs when returning to 0, so other angles
	 * carry no flip into applyBitmapCore. It then decodes the URI again, and loadBitmap rotates to
	 * the new angle. It shows the bitmap, renders filters from it and recycles it.
	 */
	public void rotateTo(final int rotateDegree) {		
		float[] scaleValues = new float[9];
		if (imgTouchListener != null) {
			imgTouchListener.getMatrix().getValues(scaleValues);
			imgTouchListener.getMatrix().reset();
			if (rotateDegree == 0) {
				int scaleX = scaleValues[Matrix.MSCALE_X] < 0 ? -1 : 1;
				int scaleY = scaleValues[Matrix.MSCALE_Y] < 0 ? -1 : 1;
				imgTouchListener.getMatrix().setScale(scaleX, scaleY);
			}	
		}
		currRotation = rotateDegree;
		Bitmap bmp = loadBitmap(imageUri);
		if (bmp != null) {
			applyBitmap(bmp);
			originalImage = bmp;
			applyFilter();
			clearOriginalImage();
		}
	}
	
	/**
	 * Mirrors around the image view centre in place. Other methods detect this flip from the sign
	 * of the scale entries.
	 */
	public void flipVertical() {
		Matrix m = imgTouchListener.getMatrix();
		m.postScale(1F, -1F, (float)Math.round(imageView.getWidth()/2f), (float)Math.round(imageView.getHeight()/2f));
		imageView.setImageMatrix(m);
	}
	
	/**
	 * Mirrors horizontally around the image view centre in place; other methods detect this flip
	 * from the sign of the x scale entry.
	 */
	public void flipHorizontal() {
		Matrix m = imgTouchListener.getMatrix();
		m.postScale(-1F, 1F, (float)Math.round(imageView.getWidth()/2f), (float)Math.round(imageView.getHeight()/2f));
		imageView.setImageMatrix(m);
	}
	
	/**
	 * Length of the first column, which is the scale whatever the rotation or flip: scale 0.5
	 * turned 90 degrees gives MSCALE_X 0 and MSKEW_Y 0.5, so the result is 0.5.
	 */
	private float getRealScale(float[] matrixValues) {
		return (float)Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X] + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
	}
	
	/**
	 * Rounded degrees from atan2(MSKEW_X, MSCALE_X). A horizontal flip alone reads as ±180.
	 * Callers test for both 90 and -90, so the sign of a quarter turn does not matter to them.
	 */
	private float getRotation(float[] matrixValues) {
		return (float)Math.round(Math.atan2((double) matrixValues[Matrix.MSKEW_X], (double) matrixValues[Matrix.MSCALE_X]) * 180/Math.PI);
	}
	
	/**
	 * Pushes the image so that it covers the frame without gaps. It works on the touch listener's
	 * matrix, which is the one every caller passes, and uses the argument only as a null check.
	 * Flips are undone around the centre, fixed up, then applied again.
	 */
	public void matchBitmapInFrame(Matrix matrix) {
		if (matrix == null) {
			return;
		}
		Matrix m = imgTouchListener.getMatrix();
		float[] matrixValues = new float[9];
		m.getValues(matrixValues);
		
		float fw = imageView.getWidth(); // frame width
		float fh = imageView.getHeight(); // frame height
		boolean isFlipHMatrix = matrixValues[Matrix.MSCALE_X] < 0;
		boolean isFlipVMatrix = matrixValues[Matrix.MSCALE_Y] < 0;
		float scale = getRealScale(matrixValues);
		float angle = getRotation(matrixValues);
		float bw = currentImage.getWidth() * scale; // bitmap width
		float bh = currentImage.getHeight() * scale; // bitmap height
		if (angle == 90 || angle == -90) {
			float tmp = bw;
			bw = bh;
			bh = tmp;
		}
		int flipCodeX = isFlipHMatrix ? -1 : 1;
		int flipCodeY = isFlipVMatrix ? -1 : 1;
		float cx = fw/2;
		float cy = fh/2;
		m.postScale(flipCodeX, flipCodeY, cx, cy);
		m.getValues(matrixValues);
		// A positive offset leaves a gap at the left or top, so it is moved back to 0: tx 30 gives
		// -30.
		float diffLeft = matrixValues[Matrix.MTRANS_X] > 0 ? 0 - matrixValues[Matrix.MTRANS_X] : 0;
		float diffTop = matrixValues[Matrix.MTRANS_Y] > 0 ? 0 - matrixValues[Matrix.MTRANS_Y] : 0;
		m.postTranslate(diffLeft, diffTop);
		m.getValues(matrixValues);
		float tx = 0;
		float ty = 0;
		if (matrixValues[Matrix.MTRANS_X] < 0) {
			if (fw == -1) {
				tx = 0;
			}
			else if (fw > matrixValues[Matrix.MTRANS_X] + bw) {
				// Frame 400 wide with image 600 wide at tx -250: the right edge at 350 leaves a 50
				// px gap, so the image moves right by 50.
				tx = fw - (matrixValues[Matrix.MTRANS_X] + bw);
			}
		}
		// the vertical gap is closed the same way as the horizontal one
		if (matrixValues[Matrix.MTRANS_Y] < 0) {
			if (fh == -1) {
				ty = 0;
			}
			else if (fh > matrixValues[Matrix.MTRANS_Y] + bh) {
				ty = fh - (matrixValues[Matrix.MTRANS_Y] + bh);
			}
		}
		if (tx != 0 || ty != 0) {
			m.postTranslate(tx, ty);
		}
		m.postScale(flipCodeX, flipCodeY, cx, cy);
	}
	
	/**
	 * Centres only the axes where the scaled bitmap is smaller than the frame: frame 400x300 and
	 * bitmap 800x400 at 0.5 give tx 0 and ty 50.
	 */
	private void centerBitmapInFrame(Matrix matrix, float bw, float bh, float fw, float fh) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		float scale = getRealScale(matrixValues);
		float scaledWidth = bw * scale;
		float scaledHeight = bh * scale;		
		Log.i("IMAGE_FRAME_VIEW", String.format("centerBitmapInFrame - scaledWidth: %f, scaledHeight: %f", scaledWidth, scaledHeight));
		float tx = 0;
		float ty = 0;
		if (scaledWidth < fw) {
			tx = (fw - scaledWidth) / 2;
		}
		if (scaledHeight < fh) {
			ty = (fh - scaledHeight) / 2;
		}
		matrix.postTranslate(tx, ty);
		Log.i("IMAGE_FRAME_VIEW", String.format("centerBitmapInFrame - tx: %f, ty:%f", tx, ty));
	}
	
	/**
	 * Discards the matrix and scales the whole bitmap to fit inside the frame, centred. It then
	 * mirrors around the centre on every axis whose scale entry was not positive before the reset.
	 */
	private void fitBitmapInFrame(Matrix matrix, float bw, float bh, float fw, float fh) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		boolean isFlipHMatrix = matrixValues[Matrix.MSCALE_X] <= 0;
		boolean isFlipVMatrix = matrixValues[Matrix.MSCALE_Y] <= 0;
		float cx = fw/2;
		float cy = fh/2;
		float scaleFitFrameX = fw / bw;
		float scaleFitFrameY = fh / bh;
		float scaleFitFrame = Math.min(scaleFitFrameX, scaleFitFrameY);
		matrix.reset();
		matrix.setScale(scaleFitFrame, scaleFitFrame);
		Log.i("IMAGE_FRAME_VIEW", String.format("fitBitmapInFrame - fw: %f, fh:%f, bw:%f, bh:%f, scale: %f", fw, fh, bw, bh, scaleFitFrame));		
		centerBitmapInFrame(matrix, bw, bh, fw, fh);
		matrix.postScale(isFlipHMatrix ? -1 : 1, isFlipVMatrix ? -1 : 1, cx, cy);
	}

	/**
	 * Switches between fit and fill and returns the new enabled state, which is true for fill and
	 * also true when no image exists. Entering fit mode saves a copy of the fill matrix. Leaving
	 * it restores that copy, adjusted for flips made meanwhile, and refits it to the current size.
	 */
	public boolean fitBitmapInFrame() {
		if (imgTouchListener != null) {
			Rect size = getFrameSize();
			int frameW = size.width();
			int frameH = size.height();
			imgTouchListener.setEnabled(!imgTouchListener.isEnabled());
			if (!imgTouchListener.isEnabled()) {
				Matrix matrix = imgTouchListener.getMatrix();
				matchFrameMatrix = new Matrix(matrix);
				fitBitmapInFrame(matrix, currentImage.getWidth(), currentImage.getHeight(), frameW, frameH);
				imageView.setImageMatrix(matrix);
			}
			else {
				Matrix matrix = imgTouchListener.getMatrix();
				float[] matrixValues = new float[9];
				matrix.getValues(matrixValues);
				boolean isFlippedH = matrixValues[Matrix.MSCALE_X] > 0 ? false : true;
				boolean isFlippedV = matrixValues[Matrix.MSCALE_Y] > 0 ? false : true;
				Log.i("FIT_BITMAP_IN_FRAME", "flippedH:" + isFlippedH + ",flippedV:" + isFlippedV);
				if (matchFrameMatrix != null) {
					float cx = frameW/2f;
					float cy = frameH/2f;
					float[] oldMatrixValues = new float[9];
					matchFrameMatrix.getValues(oldMatrixValues);
					boolean isFilppedHOld = oldMatrixValues[Matrix.MSCALE_X] > 0 ? false : true;
					boolean isFlippedVOld = oldMatrixValues[Matrix.MSCALE_Y] > 0 ? false : true;
					// Works as an exclusive or: -1 when the flip state now differs from the saved
					// one. Flipped now and unflipped then gives -1 on that axis.
					int flippedHFactor = isFlippedH ? (!isFilppedHOld ? -1 : 1) : (isFilppedHOld ? -1 : 1);
					int flippedVFactor = isFlippedV ? (!isFlippedVOld ? -1 : 1) : (isFlippedVOld ? -1 : 1);
					matchFrameMatrix.postScale(flippedHFactor, flippedVFactor, cx, cy);
					imgTouchListener.setMatrix(matchFrameMatrix);
					imageView.setImageMatrix(matchFrameMatrix);
					adjustBitmapOnResized(0f, 0f);
				}
				else {
					// The same bitmap is passed back in, so applyBitmap does not recycle it and
					// only rebuilds the fill matrix.
					applyBitmap(currentImage);
				}
			}			
			return imgTouchListener.isEnabled();
		}
		return true;
	}
	
	/**
	 * Containers hand each child half of dx and dy. A fill-mode leaf scales its displayed image,
	 * with the size swapped at ±90, until it covers the frame. It then shifts by half the delta,
	 * zooms and clamps gaps. An image shown at 300x300 in a 400x300 frame scales by max(1.33, 1) =
	 * 1.33. Fit-mode leaves refit.
	 */
	public void adjustBitmapOnResized(float dx, float dy) {
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					((ImageFrameView) child).adjustBitmapOnResized(dx/2, dy/2);
				}
			}
			// Only leaves reach the active-indicator update below.
			return;
		}
		else {
			if (imgTouchListener != null) {
				Matrix matrix = imgTouchListener.getMatrix();
				float[] matrixValues = new float[9];
				matrix.getValues(matrixValues);
				float fw = imageView.getWidth();
				float fh = imageView.getHeight();
				if (imgTouchListener.isEnabled()) {
					float oldRealScale = getRealScale(matrixValues);
					float oldAngle = getRotation(matrixValues);
					Log.i("ADJUST_BITMAP", "rscale:" + oldRealScale + ", rotate:" + oldAngle + "tx:" + matrixValues[Matrix.MTRANS_X] + ",ty:" + matrixValues[Matrix.MTRANS_Y]);
					float oldWidth = currentImage.getWidth() * oldRealScale;
					float oldHeight = currentImage.getHeight() * oldRealScale;
					Log.i("ADJUST_BITMAP", "currBitmapWidth:" + oldWidth + ",currBitmapHeight:" + oldHeight);
					if (oldAngle == 90 || oldAngle == -90) {
						float tmp = oldWidth;
						oldWidth = oldHeight;
						oldHeight = tmp;
					}
					float scaleX = fw/oldWidth;
					float scaleY = fh/oldHeight;
					float scale = Math.max(scaleX, scaleY);
					Log.i("ADJUST_BITMAP", "scaleX:" + scaleX + ",scaleY:" + scaleY + ",scale:" + scale);
					baseScale = Math.max(fw/(float)currentImage.getWidth(), fh/(float)currentImage.getHeight());
					
					float cx = fw/2F;
					float cy = fh/2F;
					matrix.postScale(scale, scale, cx, cy);
					matrix.getValues(matrixValues);
					// A leaf called directly with dx 10 shifts by 5; through one container level
					// it shifts by 2.5.
					matrix.postTranslate(dx/2f, dy/2f);
					matrix.postScale(zoomScale, zoomScale, cx, cy);
					matchBitmapInFrame(matrix);
				}
				else {
					fitBitmapInFrame(matrix, currentImage.getWidth(), currentImage.getHeight(), fw, fh);
				}
				matrix.getValues(matrixValues);
				float newRealScale = getRealScale(matrixValues);
				Log.i("ADJUST_BITMAP", "rscale:" + newRealScale + "tx:" + matrixValues[Matrix.MTRANS_X] + ",ty:" + matrixValues[Matrix.MTRANS_Y]);
				imageView.setImageMatrix(matrix);
			}
		}
		if (isActive() && borderActiveView != null) {
			borderActiveView.updateSize();
		}
	}	
	
	/**
	 * False before an image exists, since fill is the listener's state and fit means touch is
	 * disabled.
	 */
	public boolean isFitInFrame() {
		if (imgTouchListener != null) {
			return !imgTouchListener.isEnabled();
		}
		else
			return false;
	}
	
	/**
	 * Restores the snapshot and converts it to pixels as dp.
	 */
	public void cancelEditCornerRadius() {
		appliedCornerRadius = cornerRadius;
		int cornerRadiusPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedCornerRadius, getResources().getDisplayMetrics()));		
		imageView.setRadius(cornerRadiusPx);
	}
	
	public void beginEditCornerRadius() {
		cornerRadius = appliedCornerRadius;
	}
	
	/**
	 * The radius grows with the frame's shorter edge: a 360 px edge with radius 20 gives 360/180 *
	 * 20 / 2 = 20 px. MATCH_PARENT sizes fall back to the current measured size, which is 0 before
	 * layout.
	 */
	public void setAppliedCornerRadius(int cornerRadius) {
		appliedCornerRadius = cornerRadius;
		if (imageView != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
			int width = params.width;
			int height = params.height;
			if (width < 0) {
				width = getWidth();
			}
			if (height < 0) {
				height = getHeight();				
			}
			float smallEdge = Math.min(width, height) / 180f * (float)cornerRadius / 2f;
			imageView.setRadius(smallEdge);
		}
	}
	
	public int getCornerRadius() {
		return appliedCornerRadius;
	}
	
	/**
	 * onSelected reports the frame to edit; onZoomValueChanged reports the zoom percent.
	 */
	public interface OnSelectedListener {
		public void onSelected(ImageFrameView selectedView);
		public void onZoomValueChanged(int zoomValue);
	}
	
	/**
	 * Converts a zoom factor to a percent: 1.25 gives 25, and any factor of 1 or less gives 1. The
	 * factor itself is kept as zoomScale.
	 */
	public void updateZoom(float zoomValue) {
		if (zoomValue > 1f) {
			this.zoomValue = Math.round((zoomValue-1f) * 100);
		}
		else {
			this.zoomValue = 1;
		}
		zoomScale = zoomValue;
		if (selectedListener != null) {
			selectedListener.onZoomValueChanged(this.zoomValue);
		}
	}
	
	/**
	 * Scales back to the fill scale by |baseScale / MSCALE_X|, which also holds when flipped, then
	 * zooms by 1 + zoomValue/100. Both steps act around the view centre before gaps are clamped.
	 * baseScale 0.75 at current 1.5 restores by 0.5, and 40 then gives 0.75 * 1.4 = 1.05.
	 */
	public void setZoom(int zoomValue) {
		if (imageView == null || imgTouchListener == null) {
			return;
		}
		Matrix matrix = imgTouchListener.getMatrix();
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);		
		this.zoomValue = zoomValue;
		
		float currScale = matrixValues[Matrix.MSCALE_X];
		float restoreScale = Math.abs(baseScale / currScale);
		Log.i("MATRIX", "currScale:" + currScale + ", restorScale:" + restoreScale);
		matrix.postScale(restoreScale, restoreScale, Math.round(imageView.getWidth()/2f), Math.round(imageView.getHeight()/2f));
		float newScale = (float)zoomValue / 100 + 1f;
		matrix.postScale(newScale, newScale, Math.round(imageView.getWidth()/2f), Math.round(imageView.getHeight()/2f));		
		zoomScale = newScale;
		matrix.getValues(matrixValues);		
		matchBitmapInFrame(matrix);

		imageView.setImageMatrix(matrix);
	}
	
	public int getZoom() {
		return zoomValue;
	}
	
	/**
	 * On a press in a leaf, this frame is selected only when the touch lies inside the area inset
	 * by the delegate margin on each axis. Presses near the edges are left for the border
	 * delegates. With margin 40 and scales {0.75, 1} the inset is 30 px across and 40 px down. It
	 * returns false so children still receive the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			float maxRootScale = (float) Math.max(ROOT_SCALES[0], ROOT_SCALES[1]);
			float[] scale = new float[] {(float)ROOT_SCALES[0]/maxRootScale, (float)ROOT_SCALES[1]/maxRootScale};
			
			if (getChildAt(0) instanceof ImageView) {				
				int viewWidth = (int) imageView.getWidth();
				int viewHeight = (int) imageView.getHeight();
				// Touch coordinates are in this frame's space, which includes its padding, so the
				// padding is added to the image view's size.
				if (getPaddingLeft() > 0 || getPaddingRight() > 0) {
					viewWidth += getPaddingLeft() + getPaddingRight();
				}
				if (getPaddingTop() > 0 || getPaddingBottom() > 0) {
					viewHeight += getPaddingTop() + getPaddingBottom();
				}
				Log.i("TOUCH_DELEGATE", "onInterceptTouchEvent,w:" + viewWidth + ",h:" + viewHeight + ", x:" + ev.getX() + ", y:" + ev.getY() 
						+ ", delegate:" + TOUCH_DELEGATE_SIZE + " " + TOUCH_DELEGATE_SIZE*scale[0] + " " + TOUCH_DELEGATE_SIZE*scale[1]);
				if (ev.getX() > TOUCH_DELEGATE_SIZE*scale[0] && ev.getX() < (viewWidth - TOUCH_DELEGATE_SIZE*scale[0]) 
						&& ev.getY() > TOUCH_DELEGATE_SIZE*scale[1] && ev.getY() < (viewHeight - TOUCH_DELEGATE_SIZE*scale[1]) 
						&& selectedListener != null) {
					selectedListener.onSelected(this);
				}
			}
		}
		return false;
	}
	
	/**
	 * borderWidth is passed on as the border thickness, and cornerRadius as both the active border
	 * thickness and the corner radius. Sizes are applied at the first pre-draw, once the built
	 * frames have dimensions. Bitmaps follow at the next pre-draw so they fit the new sizes, and
	 * returning false skips the current draw while sizes change.
	 */
	public void loadSavedLayout(String layout, int borderWidth, int cornerRadius, BorderTouchListener borderTouchListener, String[] mediaUris, int frameSize) {
		try {
			final List<CustomFrameElement> elements = CustomFrameElement.fromLayoutString(0, layout);
			removeAllViews();
			reset();
			Log.i("LoadSavedLayout", "" + elements.size());
			if (elements.size() > 0) {					
				// Only the first top-level element is built.
				buildElements(elements.get(0), this, borderWidth, cornerRadius, borderTouchListener);
				getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(this);
						try {
							updateSize(elements.get(0), ImageFrameView.this, frameSize);
						} catch (Exception ex) {
							Crashlytics.logException(ex);
							Crashlytics.log("LoadSavedLayout:" + layout);
							ex.printStackTrace();
						}
						updateTouchDelegate();
						getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							public boolean onPreDraw() {
								applyBitmap(ImageFrameView.this, mediaUris);								
								getViewTreeObserver().removeOnPreDrawListener(this);
								
								ImageFrameView selectedImageFrameView = findFirstFrame(ImageFrameView.this);
								if (selectedImageFrameView != null && selectedListener != null) {
									selectedListener.onSelected(selectedImageFrameView);									
								}
								return false;
							}
						});
						System.gc();
						return false;
					}
				});
			}		
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Crashlytics.log("LoadSavedLayout:" + layout);
			ex.printStackTrace();
		}
	}
	
	/**
	 * The same two-pass flow as the URI variant, filling leaves from thumbnails; no frame is
	 * selected afterwards.
	 */
	public void loadSavedLayout(String layout, int borderWidth, int cornerRadius, BorderTouchListener borderTouchListener, final List<CollageImage> collageBitmaps, final int frameSize) {
		try {
			final List<CustomFrameElement> elements = CustomFrameElement.fromLayoutString(0, layout);			
			removeAllViews();
			reset();
			if (elements.size() > 0) {
				buildElements(elements.get(0), this, borderWidth, cornerRadius, borderTouchListener);
				getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(this);
						try {
							updateSize(elements.get(0), ImageFrameView.this, frameSize);
						} catch (Exception ex) {
							Crashlytics.logException(ex);
							Crashlytics.log("LoadSavedLayout:" + layout);
						}
						updateTouchDelegate();
						getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							public boolean onPreDraw() {
								applyBitmap(ImageFrameView.this, collageBitmaps);								
								getViewTreeObserver().removeOnPreDrawListener(this);
								return false;
							}
						});
						return false;
					}
				});
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Crashlytics.log("LoadSavedLayout:" + layout);
			return;
		}		
	}
	
	/**
	 * Each element's container string starts with its type before the first dash. H and V split
	 * the frame into one child per element child and recurse, while leaves only receive the corner
	 * radius. An "H" element with two children gives [frame, border, frame], and child 1 is built
	 * into index 2.
	 */
	public void buildElements(CustomFrameElement element, ImageFrameView imageFrameView, int borderWidth, int cornerRadius, BorderTouchListener borderTouchListener) {
		if (element == null) {
			return;
		}		
		imageFrameView.setAppliedCornerRadius(cornerRadius);
		String[] cc = element.getContainer().split("-");
		// C = Child (Actual image view), H = Horizontal Container, V =
		// Vertical Container
		String containerType = cc[0];
		if ("H".equals(containerType) || "V".equals(containerType)) {
			List<CustomFrameElement> childs = element.getChilds();
			if (containerType.equals("V")) {
				imageFrameView.split(LinearLayout.VERTICAL, childs.size(), borderWidth, cornerRadius, false, borderTouchListener);
			} else if (containerType.equals("H")) {
				imageFrameView.split(LinearLayout.HORIZONTAL, childs.size(), borderWidth, cornerRadius, false, borderTouchListener);
			}

			if (imageFrameView.getChildAt(0) instanceof LinearLayout) {
				LinearLayout imageContainer = (LinearLayout) imageFrameView.getChildAt(0);
				for (int j = 0; j < childs.size(); j++) {
					// Guards against a container with fewer children than the element lists.
					View v = (imageContainer.getChildCount() - 1) >= (j * 2) ? imageContainer.getChildAt(j * 2) : null;
					if (v instanceof ImageFrameView) {
						ImageFrameView iv = (ImageFrameView) v;
						buildElements(childs.get(j), iv, borderWidth, cornerRadius, borderTouchListener);
					}

				}
			}
		}
	}
	
	/**
	 * After the pending layout, sizes other than MATCH_PARENT are pinned to the measured size.
	 * Each new border listener gets minimumFrameSize. Leaves scale their current
	 * padding, so repeated calls compound: padding 10 with scale 1.5 gives 15, truncated to int.
	 */
	public void updateBorderTouchListeners(final int minimumFrameSize, final int borderWidth, final float[] scales) {
		post(new Runnable() {
			public void run() {
				ViewGroup.LayoutParams params = getLayoutParams();
				if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
					params.width = getMeasuredWidth();
				}
				if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
					params.height = getMeasuredHeight();
				}
				setLayoutParams(params);
				Log.i("updateBorderTouchListeners", getMeasuredWidth() + " " + getMeasuredHeight() + " " + minimumFrameSize);
			}
		});
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);
				// Replaces the listener split gave each border with one carrying the new minimum
				// frame size.
				if (child instanceof BorderView) {
					((BorderView) child).setOnTouchListener(new BorderTouchListener(minimumFrameSize));
				}
				else if (child instanceof ImageFrameView) {
					((ImageFrameView)child).updateBorderTouchListeners(minimumFrameSize, borderWidth, scales);
				}
			}
		}
		else if (getChildAt(0) instanceof RoundedImageView) { //update padding scale
			// Leaves scale their padding and refit the bitmap at the next pre-draw.
			setViewPaddings(scalePaddings(scales));
			resetMatrix();
		}
	}
		
	/**
	 * Pins measured sizes as updateBorderTouchListeners does, but changes the minimum on the
	 * existing border listeners instead of replacing them, and leaves padding alone.
	 */
	public void updateBorderMinimumFrameSizes(final int minimumFrameSize) {
		post(new Runnable() {
			public void run() {
				ViewGroup.LayoutParams params = getLayoutParams();
				if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
					params.width = getMeasuredWidth();
				}
				if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
					params.height = getMeasuredHeight();
				}
				setLayoutParams(params);
				Log.i("updateBorderTouchListeners", getMeasuredWidth() + " " + getMeasuredHeight() + " " + minimumFrameSize);
			}
		});	
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);
				if (child instanceof BorderView) {
					((BorderView) child).changeMinimumFrameSize(minimumFrameSize);
				} else if (child instanceof ImageFrameView) {
					((ImageFrameView) child).updateBorderMinimumFrameSizes(minimumFrameSize);
				}
			}
		}
	}
	
	/**
	 * Sets each child frame's share of this container from its element factor: width for H, height
	 * for V, with the other side MATCH_PARENT. A 600 px wide H container with child factor 40
	 * gives that child 240. The frames are counted by j, skipping borders. Sizing recurses with
	 * the new sizes, which getFrameSize can read before layout.
	 */
	public void updateSize(CustomFrameElement element, ImageFrameView imageFrameView, int frameSize) {
		if (element == null || imageFrameView == null) {
			return;
		}	
			
		String[] cc = element.getContainer().split("-");
		String factor = cc[1];
		String currentContainer = cc[0];
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageFrameView
				.getLayoutParams();
		// Explicit sizes are used when set, and measured sizes stand in for MATCH_PARENT or
		// WRAP_CONTENT.
		int containerWidth = layoutParams.width;
		int containerHeight = layoutParams.height;
		if (containerWidth < 0)
			containerWidth = imageFrameView.getWidth();
		if (containerHeight < 0)
			containerHeight = imageFrameView.getHeight();
		if (currentContainer.equals("H") || currentContainer.equals("V")) {
			List<CustomFrameElement> childs = element.getChilds();
			if (childs != null) {
				if (imageFrameView.getChildAt(0) instanceof LinearLayout) {					
					LinearLayout imageContainer = (LinearLayout) imageFrameView.getChildAt(0);
					for (int i = 0, j = 0; i < imageContainer.getChildCount(); i++) {
						View child = imageContainer.getChildAt(i);
						if (child instanceof ImageFrameView) {
							ImageFrameView childImfv = (ImageFrameView) child;
							CustomFrameElement childElement = childs.get(j++);
							String childFactor = childElement.getContainer().split("-")[1];
							int containerPercent = 100;
							try {
								// A factor is either a percent or
								// "percent(top,right,bottom,left)". If parsing fails it is logged,
								// and the percent stays 100 or whatever was parsed before the
								// failure.
								if (!childFactor.contains("(")) {
									containerPercent = Integer.parseInt(childFactor);
								} else {
									containerPercent = Integer.parseInt(childFactor.substring(0, childFactor.indexOf("(")));
									String[] paddings = childFactor.substring(childFactor.indexOf("(") + 1, childFactor.indexOf(")")).split(",");
									int[] convertedPaddings = new int[paddings.length];
									// top, right, bottom, left
									int imageEditorSize = editorSize == -1 ? PictureEditorFragment.EDITOR_SIZE : editorSize;
									int imageEditorWidth = PictureEditorFragment.EDITOR_WIDTH;
									int imageEditorHeight = PictureEditorFragment.EDITOR_HEIGHT;
									for (int p = 0; p < paddings.length; p++) {
										convertedPaddings[p] = Integer.parseInt(paddings[p]);
										// frameSize 1000 scales every padding by the editor size
										// over 360, so an editor of 720 turns 10 into 20. 1001
										// scales right and left by the editor width and top and
										// bottom by its height. Other values keep the raw numbers.
										if (frameSize == 1000) {
											convertedPaddings[p] = Math.round((imageEditorSize/360f) * convertedPaddings[p]);
										}
										else if (frameSize == 1001) {
											if (p % 2 == 1)
												convertedPaddings[p] = Math.round((imageEditorWidth/360f) * convertedPaddings[p]);
											else
												convertedPaddings[p] = Math.round((imageEditorHeight/360f) * convertedPaddings[p]);
										}
										Log.i("padding val:", "padding:" + convertedPaddings[p]);
									}
									if (convertedPaddings.length == 4) {
										childImfv.setPadding(convertedPaddings[3], convertedPaddings[0], convertedPaddings[1], convertedPaddings[2]);
									}
								}
							} catch (Exception ex) {
								Log.e("ImageFrameView", "Exception:" + ex.getMessage());
							}
							
							LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams) childImfv.getLayoutParams();
							if (currentContainer.equals("H")) {
								childLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
								childLayoutParams.width = Math.round(containerWidth * (containerPercent / 100f));
							} else {
								childLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
								childLayoutParams.height = Math.round(containerHeight * (containerPercent / 100f));
							}
							childImfv.setLayoutParams(childLayoutParams);
							// The radius depends on the frame's size, so it is applied again after
							// resizing.
							childImfv.setAppliedCornerRadius(childImfv.getCornerRadius());
							updateSize(childElement, (ImageFrameView) imageContainer.getChildAt(i), frameSize);
						}
					}
				} else if (imageFrameView.getChildAt(0) instanceof ImageFrameView) {
					ImageFrameView childImfv = (ImageFrameView) imageFrameView.getChildAt(0);
					LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams) childImfv.getLayoutParams();
					if (currentContainer.equals("H")) {
						childLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
						childLayoutParams.width = Math.round(containerWidth * (Integer.parseInt(factor) / 100f));
					} else {
						childLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
						childLayoutParams.height = Math.round(containerHeight * (Integer.parseInt(factor) / 100f));
					}
					childImfv.setAppliedCornerRadius(cornerRadius);
				}
			}
		}
	}
	
	/**
	 * At the next pre-draw, once hit rects are valid, a container gives its LinearLayout a
	 * composite delegate. Each border's hit rect is widened across its thickness by the margin
	 * times the axis scale, plus the padding of the neighbouring frames on that side. Child frames
	 * repeat this for their own borders, and leaves do nothing.
	 */
	public void updateTouchDelegate() {
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				float maxRootScale = (float) Math.max(ROOT_SCALES[0], ROOT_SCALES[1]);
				float[] scale = new float[] {(float)ROOT_SCALES[0]/maxRootScale, (float)ROOT_SCALES[1]/maxRootScale};				
				Log.i("DELEGATE", "" + scale[0] + " " + scale[1]);
				if (getChildAt(0) instanceof LinearLayout) {
					LinearLayout content = (LinearLayout) getChildAt(0);
					TouchDelegateComposite compositeDelegate = new TouchDelegateComposite(content);
					int childCount = content.getChildCount();
					for (int i = 0; i < childCount; i++) {
						if ((content.getChildAt(i) instanceof BorderView)) {
							BorderView childBorder = (BorderView) content.getChildAt(i);
							TouchDelegate delegate;
							Rect delegateArea = new Rect();
							childBorder.getHitRect(delegateArea);
		
							if (childBorder.getOrientation() == LinearLayout.VERTICAL) {
								Log.i("updateTouchDelegate", "" + TOUCH_DELEGATE_SIZE);
								// The float product is truncated when stored into the int rect. A
								// border spanning 300 to 304 with margin 20, scale 1 and a
								// padding-bottom of 6 above becomes 274 to 324.
								delegateArea.top -= TOUCH_DELEGATE_SIZE*scale[1];
								delegateArea.bottom += TOUCH_DELEGATE_SIZE*scale[1];
								if (i > 0 && content.getChildAt(i - 1) instanceof ImageFrameView) {
									delegateArea.top -= ((ImageFrameView) content.getChildAt(i - 1)).getPaddingBottom();
								}
								if (i < childCount - 1 && content.getChildAt(i + 1) instanceof ImageFrameView) {
									delegateArea.bottom += ((ImageFrameView) content.getChildAt(i + 1)).getPaddingTop();
								}
								Log.i("updateTouchDelegate", "" + childBorder.getHeight() + " " + delegateArea.height());
							} else {
								Log.i("updateTouchDelegate", "" + TOUCH_DELEGATE_SIZE);
								delegateArea.left -= TOUCH_DELEGATE_SIZE*scale[0];
								delegateArea.right += TOUCH_DELEGATE_SIZE*scale[0];
								if (i > 0 && content.getChildAt(i - 1) instanceof ImageFrameView) {
									delegateArea.left -= ((ImageFrameView) content.getChildAt(i - 1)).getPaddingRight();
								}
								if (i < childCount - 1 && content.getChildAt(i + 1) instanceof ImageFrameView) {
									delegateArea.right += ((ImageFrameView) content.getChildAt(i + 1)).getPaddingLeft();
								}
								Log.i("updateTouchDelegate", "" + childBorder.getWidth() + " " + delegateArea.width());
							}
							
							delegate = new TouchDelegate(delegateArea, childBorder);
							
							compositeDelegate.addDelegate(delegate);
						} else if (content.getChildAt(i) instanceof ImageFrameView) {
							((ImageFrameView) content.getChildAt(i)).updateTouchDelegate();
						}
					}
					content.setTouchDelegate(compositeDelegate);
				}
				return true;
			}
		});		
	}
	
	/**
	 * Depth-first search for the first leaf, found by a RoundedImageView at child 0. Returns null
	 * for a frame with no children, such as one after clean.
	 */
	private ImageFrameView findFirstFrame(ImageFrameView imageFrameView) {
		View child = imageFrameView.getChildAt(0);

		if (child instanceof RoundedImageView) {
			return imageFrameView;
		} else if (child instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) child;
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				if (imageContainer.getChildAt(i) instanceof ImageFrameView) {
					ImageFrameView temp = findFirstFrame((ImageFrameView) imageContainer.getChildAt(i));
					if (temp != null)
						return temp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * One-shot global-layout listener: it removes itself and then adjusts the bitmap with the
	 * delta stored in it.
	 */
	class ObserverAdjustBitmapResized implements ViewTreeObserver.OnGlobalLayoutListener {
		public float dx, dy;
		@Override
		public void onGlobalLayout() {
			ViewGlobalLayoutCleanupHelper.removeGlobalLayoutListener(getViewTreeObserver(), this);
			adjustBitmapOnResized(dx, dy);
		}
    }
	
	/**
	 * One shared instance, so the last dx and dy set before the next layout are the ones used.
	 */
	private ObserverAdjustBitmapResized observerAdjustBitmapOnResized = new ObserverAdjustBitmapResized();
	public void observedAdjustBitmapOnResized(float dx, float dy) {
		observerAdjustBitmapOnResized.dx = dx;
		observerAdjustBitmapOnResized.dy = dy;
		getViewTreeObserver().addOnGlobalLayoutListener(observerAdjustBitmapOnResized);
	}
	
	/**
	 * At the next pre-draw it rebuilds the matrix as reloadBitmap does, fitting in fit mode or
	 * covering the frame with flips and zoom kept in fill mode. It needs currentImage to be set
	 * once a listener exists.
	 */
	public void resetMatrix() {
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				Rect size = getFrameSize();
				int frameW = size.width();
				int frameH = size.height();
				if (imgTouchListener != null) {
					Matrix matrix = imgTouchListener.getMatrix();
					if (!imgTouchListener.isEnabled()) {				
						fitBitmapInFrame(matrix, currentImage.getWidth(), currentImage.getHeight(), frameW, frameH);
						imageView.setImageMatrix(matrix);				
					}
					else { // fill the frame, keeping flip and zoom
						float scaleX = frameW/(float)currentImage.getWidth();
						float scaleY = frameH/(float)currentImage.getHeight();
						float scale = Math.max(scaleX, scaleY);
						Log.i("RESET_MATRIX", "currentImage:" + currentImage.getWidth() + "," + currentImage.getHeight());
						float[] matrixValues = new float[9];
						matrix.getValues(matrixValues);
						Log.i("RESET_MATRIX", "before scale:" + matrixValues[Matrix.MSCALE_X] + "x" + matrixValues[Matrix.MSCALE_Y] 
								+ ", translate:" + matrixValues[Matrix.MTRANS_X] + "x" + matrixValues[Matrix.MTRANS_Y]);
						matrix.setScale(scale, scale);							
						float transX = 0;
						float transY = 0;
						if (currentImage.getWidth() * scale > frameW) {
							transX = -(currentImage.getWidth() * scale - frameW) / 2F;
						}
						if (currentImage.getHeight() * scale > frameH) {
							transY = -(currentImage.getHeight() * scale - frameH) / 2F;
						}
						matrix.postTranslate(transX, transY);
						float scaleOriginX = matrixValues[Matrix.MSCALE_X] < 0 ? -1 : 1;
						float scaleOriginY = matrixValues[Matrix.MSCALE_Y] < 0 ? -1 : 1;
						matrix.postScale(scaleOriginX, scaleOriginY, Math.round((float)frameW/2F), Math.round((float)frameH/2F));
						if (imgTouchListener.isEnabled() && zoomScale != 1f && zoomValue != 0) {
							Log.i("UpdateZoomLevelTo", "zoomable, zoomScale:" + zoomScale + ", zooomValue:" + zoomValue);
							matrix.postScale(zoomScale, zoomScale, Math.round((float)frameW/2F), Math.round((float)frameH/2F));
						}
						imageView.setImageMatrix(matrix);							
						imgTouchListener.setMatrix(matrix);
						matrixValues = new float[9];
						matrix.getValues(matrixValues);
						Log.i("RESET_MATRIX", "after scale:" + matrixValues[Matrix.MSCALE_X] + "x" + matrixValues[Matrix.MSCALE_Y] 
								+ ", translate:" + matrixValues[Matrix.MTRANS_X] + "x" + matrixValues[Matrix.MTRANS_Y]);
					}
				}
				return true;
			}
		});
	}
		
	/**
	 * Left and right scale by the x factor and top and bottom by the y factor, in setPadding
	 * order.
	 */
	private float[] scalePaddings(float[] scale) {
		float[] scaledPadds = new float[] {getPaddingLeft() * scale[0], 
				getPaddingTop() * scale[1],
				getPaddingRight() * scale[0],
				getPaddingBottom() * scale[1]};
		return scaledPadds;
	}
	
	/**
	 * Fractions are truncated, so 15.9 becomes 15.
	 */
	private void setViewPaddings(float[] paddings) {
		setPadding((int)paddings[0], (int)paddings[1], (int)paddings[2], (int)paddings[3]);
	}
	/**
	 * With a custom filter applied it returns whatever original is held, possibly null. Otherwise
	 * it decodes one on demand when none is held.
	 */
	public Bitmap getOriginalImage() {
		if (getAppliedCustomFilter() != null) {
			return originalImage;
		}
		
		if (originalImage == null) {
			loadOriginalImage();
		}		
		return originalImage;
	}
	public Bitmap getCurrentImage() {  
		return currentImage;
	}
	/**
	 * currentImage must not be null.
	 */
	public boolean isCurrentImageRecycled() {
		return currentImage.isRecycled();
	}
	public GPUImageFilter getAppliedCustomFilter() {
		return appliedCustomFilter;
	}
	/**
	 * The stored cache is recycled before the new one is kept, so the bitmap passed in must not be
	 * the one already stored.
	 */
	public void setAfterProcessCache(Bitmap afterProcessCache) {
		if (this.afterProcessCache != null) {
			this.afterProcessCache.recycle();
			this.afterProcessCache = null;
		}
		this.afterProcessCache = afterProcessCache;
	}
	public Bitmap getAfterProcessCache() {
		return afterProcessCache;
	}
	/**
	 * Recycles the stored before-process cache first, so the bitmap passed in must not be the one
	 * already stored.
	 */
	public void setBeforeProcessCache(Bitmap beforeProcessCache) {
		if (this.beforeProcessCache != null) {
			this.beforeProcessCache.recycle();
			this.beforeProcessCache = null;
		}
		this.beforeProcessCache = beforeProcessCache;
	}
	public Bitmap getBeforeProcessCache() {
		return beforeProcessCache;
	}
	
	/**
	 * Recycles the stored bitmap first, so the bitmap passed in must not be the one already
	 * stored.
	 */
	public void setLastASTProcessCache(Bitmap lastASTProcessCache) {
		if (this.lastASTProcessCache != null) {
			this.lastASTProcessCache.recycle();
			this.lastASTProcessCache = null;
		}
		this.lastASTProcessCache = lastASTProcessCache;
	}
	
	public Bitmap getLastASTProcessCache() {
		return lastASTProcessCache;
	}
	
	/**
	 * Recurses through containers; leaves recycle their before-process and after-process caches,
	 * while the last AST cache is kept.
	 */
	public void ASTCacheCleanup() {
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					((ImageFrameView) child).ASTCacheCleanup();
				}
			}
		}
		else if (getChildAt(0) instanceof RoundedImageView) {
			if (afterProcessCache != null) {
				afterProcessCache.recycle();
				afterProcessCache = null;
			}
			if (beforeProcessCache != null) {
				beforeProcessCache.recycle();
				beforeProcessCache = null;
			}					
		}
	}
	
	/**
	 * Callback for iterateImageFrameViews, called once per leaf frame.
	 */
	public interface OnIterationListener {
		void onIterate(ImageFrameView imageFrameView);
	}
	/**
	 * Visits leaves depth-first in child order. Any frame whose child 0 is not a LinearLayout
	 * counts as a leaf, including an emptied one.
	 */
	public void iterateImageFrameViews(OnIterationListener listener) {
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout imageContainer = (LinearLayout) getChildAt(0);
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				View child = imageContainer.getChildAt(i);	
				if (child instanceof ImageFrameView) {
					((ImageFrameView) child).iterateImageFrameViews(listener);
				}
			}			
		}
		else {
			listener.onIterate(this);
		}
	}
}
