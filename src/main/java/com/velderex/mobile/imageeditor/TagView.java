/*
 * Shows a tag label, made of a dot and a single-line text bubble, positioned over an image with
 * RelativeLayout margins so that the dot's centre sits at the TagInfo's x/y point. putTag rebuilds
 * the children for four layouts, chosen by whether xDirection is "right" and whether yDirection is
 * "top". Where the placement depends on the text's size, putTag defers the margin math to a
 * one-shot pre-draw listener. After the first layout a TagOnTouchListener is attached: dragging
 * writes the dot position back into TagInfo, a tap changes the orientation and calls putTag, and a
 * long press goes to the TagLongClickListener.
 */
package com.velderex.mobile.imageeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.utils.ViewGlobalLayoutCleanupHelper;

@SuppressWarnings("deprecation")
public class TagView extends LinearLayout {

	private TagInfo tagInfo;

	// tag dot
	private ImageView tagDot;
	private TextView tagText;

	private TagLongClickListener listener;
	private int paddingToDot;
	private int paddingToEnd;
	private int tagDotRadius;

	public TagView(Context context, TagInfo tagInfo, final View imageLayout) {
		super(context);

		this.tagInfo = tagInfo;
		// putTag reads these params back and casts them to RelativeLayout.LayoutParams, so they
		// must be set before it runs.
		RelativeLayout.LayoutParams tagViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(tagViewParams);

		tagDot = new ImageView(context);
		tagDot.setImageResource(R.drawable.tag_dot);

		tagText = new TextView(context);
		
		
		tagText.setText(tagInfo.getText());
		tagText.setTextColor(context.getResources().getColor(R.color.black));
		tagText.setGravity(Gravity.CENTER_VERTICAL);
		tagText.setMaxLines(1);
		
		
		// The text padding is 16dp on the dot side and 8dp on the far side, and the dot is 5dp in
		// radius, all converted to pixels.
		paddingToDot = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics()));

		paddingToEnd = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
						.getDisplayMetrics()));

		tagDotRadius = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics()));

		putTag();

		// The touch listener waits for a layout pass, because imageLayout's width and height,
		// which bound dragging, are only known then; the observer removes itself so this runs
		// once.
		this.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						ViewGlobalLayoutCleanupHelper.removeGlobalLayoutListener(getViewTreeObserver(), this);
						setOnTouchListener(new TagOnTouchListener(getContext(),
								VeldeRexApp.sDisplayWidth,
								imageLayout.getWidth(),
								imageLayout.getHeight()) {

							@Override
							public boolean onTouch(View view, MotionEvent event) {
								// super.onTouch moves the margins first, so the position written
								// below reflects the updated placement.
								boolean result = super.onTouch(view, event);

								switch (event.getAction()) {
								case MotionEvent.ACTION_MOVE: 
									RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view
											.getLayoutParams();
									int xPos = param.leftMargin;
									int yPos = param.topMargin;

									// start position of dot relative to tag
									xPos = xPos + tagDotRadius;
									yPos = yPos + tagDotRadius;

									// Converts the margins back to the dot centre for each
									// orientation; for right/top with top 100, radius 10 and text
									// height 40, yPos = 100 + 10 + 40 - 10 = 140.
									if (tagInfo.getxDirection().equals("right")) {

										if (tagInfo.getyDirection().equals(
												"top")) {
											yPos += tagText.getHeight()
													- tagDotRadius;
										}

									} else {
										if (tagInfo.getyDirection().equals(
												"top")) {
											yPos += tagText.getHeight()
													- tagDotRadius;
										}

										// In left layouts the dot follows the text, so its centre
										// lies a text width further right.
										xPos += tagText.getWidth();

									}

									tagInfo.setxPos(xPos);
									tagInfo.setyPos(yPos);

									break;
								}

								return result;
							}

							@Override
							public boolean onClick(MotionEvent event, View view) {
								// Each tap moves to the next orientation: right-bottom, then
								// left-bottom, then left-top, then right-top, then back to
								// right-bottom.
								if (tagInfo.getxDirection().equals("right")) {
									if (tagInfo.getyDirection().equals("top")) {
										tagInfo.setyDirection("bottom");
									} else {
										tagInfo.setxDirection("left");
									}
								} else {
									if (tagInfo.getyDirection().equals("top")) {
										tagInfo.setxDirection("right");
									} else {
										tagInfo.setyDirection("top");
									}
								}

								putTag();
								// This value becomes the result of TagOnTouchListener's ACTION_UP.
								return false;
							}

							@Override
							public boolean onLongClick(MotionEvent event,
									View view) {
								if (listener != null) {
									// The cast holds because this listener is attached to the
									// TagView itself.
									listener.onLongClicked((TagView) view);
								}
								return false;
							}

						});
					}
				});
	}

	public void setTagLongClickListener(TagLongClickListener listener) {
		this.listener = listener;
	}

	public TagInfo getTagInfo() {
		return this.tagInfo;
	}

	/**
	 * Removes all children first so they can be re-added in the order the new orientation needs.
	 */
	private void putTag() {
		
		this.removeAllViews();
		
		RelativeLayout.LayoutParams tagViewParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

		final LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
				tagDotRadius * 2, tagDotRadius * 2);
		tagDot.setLayoutParams(dotParams);

		LinearLayout.LayoutParams tagTextParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tagText.setLayoutParams(tagTextParams);

		float xPos = tagInfo.getxPos();
		float yPos = tagInfo.getyPos();

		// Moves from the dot centre to the dot's top-left corner; this is used where the dot sits
		// at the tag's top-left.
		xPos = xPos - tagDotRadius;
		yPos = yPos - tagDotRadius;

		if (tagInfo.getxDirection().equals("right")) {
			this.addView(tagDot);
			this.addView(tagText);
			if (tagInfo.getyDirection().equals("top")) {
				tagText.setBackgroundResource(R.drawable.tag_text_top_right);

				// The text height is not known until measured, so the placement waits until just
				// before drawing and runs once. A dot topMargin of textHeight - r puts its centre
				// textHeight below the tag's top, and top = yPos - textHeight then lands that
				// centre on yPos.
				this.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {

							@Override
							public boolean onPreDraw() {
								getViewTreeObserver().removeOnPreDrawListener(
										this);

								int textHeight = tagText.getHeight();

								dotParams.topMargin = textHeight - tagDotRadius;
								tagDot.setLayoutParams(dotParams);

								RelativeLayout.LayoutParams tagViewParams = (RelativeLayout.LayoutParams) getLayoutParams();

								tagViewParams.leftMargin = Math.round(tagInfo
										.getxPos() - tagDotRadius);
								tagViewParams.topMargin = Math.round(tagInfo
										.getyPos() - textHeight);
								
								setLayoutParams(tagViewParams);

								// Returning false cancels this drawing pass, so the new params are
								// drawn in the next one instead of one frame at the old position.
								return false;
							}
						});

			} else {
				tagText.setBackgroundResource(R.drawable.tag_text_bottom_right);
				// Pushing the text down by the radius lines the text up with the dot's centre, and
				// the margins need no measurement here, so they are set at once.
				tagTextParams.topMargin = tagDotRadius;

				tagViewParams.leftMargin = Math.round(xPos);
				tagViewParams.topMargin = Math.round(yPos);
				setLayoutParams(tagViewParams);
			}

			// The larger padding goes on the dot side, leaving room for the dot beside the text.
			tagText.setPadding(paddingToDot, 0, paddingToEnd, 0);

		} else {
			this.addView(tagText);
			this.addView(tagDot);

			if (tagInfo.getyDirection().equals("top")) {
				tagText.setBackgroundResource(R.drawable.tag_text_top_left);
			} else {
				tagText.setBackgroundResource(R.drawable.tag_text_bottom_left);
				tagTextParams.topMargin = tagDotRadius;
			}

			tagText.setPadding(paddingToEnd, 0, paddingToDot, 0);

			this.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							getViewTreeObserver().removeOnPreDrawListener(this);

							int textHeight = tagText.getMeasuredHeight();
							int textWidth = tagText.getMeasuredWidth();

							RelativeLayout.LayoutParams tagViewParams = (RelativeLayout.LayoutParams) getLayoutParams();

							if (tagInfo.getyDirection().equals("top")) {
								dotParams.topMargin = textHeight - tagDotRadius;
								tagDot.setLayoutParams(dotParams);

								tagViewParams.topMargin = Math.round(tagInfo.getyPos() - textHeight);

								
							} else {
								// In the bottom layout the dot is at the tag's top, so its centre
								// is one radius below the top margin.
								tagViewParams.topMargin = Math.round(tagInfo.getyPos() - tagDotRadius);
							}
							
							// The dot follows the text, so its centre sits at leftMargin +
							// textWidth + r; solving for leftMargin puts that centre on xPos.
							tagViewParams.leftMargin = Math.round(tagInfo
									.getxPos() - tagDotRadius - textWidth);

							setLayoutParams(tagViewParams);

							return false;
						}
					});

		}
	}

	public interface TagLongClickListener {
		public void onLongClicked(TagView view);
	}
}
