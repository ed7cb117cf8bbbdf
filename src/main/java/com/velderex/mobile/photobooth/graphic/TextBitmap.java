/*
 * Renders a string into an ARGB bitmap one character at a time, in horizontal rows or vertical
 * columns. setText splits the text into lines of per-character entries. createText then measures
 * every entry with the shared paint and sizes the block from those bounds and the spacing fields.
 * It draws each line into its own bitmap through one of eight align-and-orientation drawers,
 * stacks those into a block bitmap, and scales and places the block inside the margin-padded
 * output. setText must run first so the line list is filled; paint and spacing changes apply at
 * the next createText, because all measuring happens there.
 */
package com.velderex.mobile.photobooth.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.velderex.mobile.photobooth.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextBitmap {
	
	/**
	 * One drawn unit of a line, usually one char but a whole code point after merging in setText;
	 * bound stays null until measure() runs, so hAbs and vAbs need measure first.
	 */
	class SingleText {
		String text;
		Rect bound = null;
		
		SingleText(String text) {
			this.text = text;
		}
		
		void measure() {
			this.bound = new Rect();
			paint.getTextBounds(text, 0, text.length(), bound);
			// Glyphs with no ink, such as a space, give an empty bound; borrowing the bounds of
			// "a" makes them take up room like a letter.
			if (bound.width() == 0 || bound.height() == 0) {
				paint.getTextBounds("a", 0, 1, bound);
			}
		}
		/**
		 * Since width() is right minus left, this equals -left: adding it to a draw x puts the
		 * glyph's left ink edge exactly at that x.
		 */
		float hAbs() {
			return Math.abs(bound.width()) - bound.right;
		}
		/**
		 * Equals -top, how far the ink rises above the baseline; height minus this is bottom, the
		 * ink below the baseline, which the vertical drawers add when stepping down.
		 */
		float vAbs() {
			return Math.abs(bound.height()) - bound.bottom;
		}
	}
	
	private String text = "";
	/**
	 * One list per line, each with at least one entry because empty lines are replaced by a space;
	 * filled by setText, measured and read by createText.
	 */
	private List<List<SingleText>> textLines;
	private TextOrientation orientation = TextOrientation.HORIZONTAL;
	private TextAlign align = TextAlign.LEFT;
	private Gravity gravity = Gravity.START;
	/**
	 * When set, it replaces the measured size as the output size before margins, and widens lines
	 * so alignment has room.
	 */
	private Size boundSize = null;

	/**
	 * Padding in pixels on every side of the output bitmap.
	 */
	private float margin ;
	/**
	 * A multiplier: gaps between letters are hSpace * space and gaps between lines are vSpace *
	 * space.
	 */
	private float space ;
	private float hSpace = 0  ;
	private float vSpace = 0  ;
	/**
	 * When positive, createText's scale becomes text size divided by this; at 0 the block keeps
	 * scale 1.
	 */
	private float viewSize = 0;
	
	/**
	 * Shared by every measure and draw call, so settings made through getPaint affect both.
	 */
	private TextPaint paint = new TextPaint();
	
	public TextBitmap() {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        
        textLines = new ArrayList<List<SingleText>>();
	}
	
	public String getText() {
		return text;
	}
		
	/**
	 * text must not be null, since isEmpty is called on it; an empty string becomes a single space
	 * so there is always one line with one entry.
	 */
	public void setText(String text) {
		if (text.isEmpty()) {
			text = " ";
		}
		this.text = text;
		
		textLines.clear();
		String[] lines = splitLines(text);
		
		for (String line : lines) {
			List<SingleText> singleTexts = new ArrayList<TextBitmap.SingleText>(line.length());
			
			char[] chars = line.toCharArray();
			if (chars.length <= 0) {
				chars = new char[]{' '};
			}
			for (char ch : chars) {
				singleTexts.add(new SingleText(String.valueOf(ch)));
			}
			
			// Merge characters matched as one symbol (e.g. surrogate pairs) into a single entry
			Pattern regex = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
			Matcher m = regex.matcher(line);
			// Each match is one code point from the class, so it spans one or two chars; bias
			// counts entries already removed, turning string offsets into list indexes. For "x", a
			// two-char pair, then "y", the match is 1..3: entry 1 takes both chars, entry 2 is
			// removed, and bias becomes 1.
			int bias = 0;
			while (m.find()) {
				int start = m.start() - bias;
				int end = m.end() - bias;
				singleTexts.get(start).text = m.group();
				for (int i = start + 1; i < end; i++) {
					singleTexts.remove(i);
					bias++;
				}
			}
			
			textLines.add(singleTexts);
		}
	}

	public TextPaint getPaint() {
		return paint;
	}

	public TextOrientation getOrientation() {
		return orientation;
	}

	public void setOrientation(TextOrientation orientation) {
		this.orientation = orientation;
	}
	
	public TextAlign getAlign() {
		return align;
	}
	
	public void setAlign(TextAlign align) {
		this.align = align;
	}
	
	public void setMargin(float margin) {
		this.margin = margin;
	}
	
	public void setSpace(float space) {
		this.space = space;
	}

	public float getHSpace() {
		return hSpace;
	}

	public void setHSpace(float hSpace) {
		this.hSpace = hSpace;
	}
	
	public float getVSpace() {
		return vSpace;
	}
	
	public void setVSpace(float vSpace) {
		this.vSpace = vSpace;
	}

	/**
	 * Returns the block size before margins: horizontal height sums each line's mirrored max
	 * height plus a line gap, and width is the widest line with its letter gaps; vertical swaps
	 * roles. Each step truncates to int. Rows 40 and 30 high with a gap of 10 give 50, then 90,
	 * then 80 after the last gap is removed.
	 */
	private Size measure() {
		int imageWidth = 0, imageHeight = 0;
		int tmpWidth, tmpHeight;
		
		for (List<SingleText> singleTexts : textLines) {
			for (SingleText singleText : singleTexts) {
				singleText.measure();
			}
			int hSpaceCount = singleTexts.size() - 1;
			if (orientation == TextOrientation.HORIZONTAL) {
				imageHeight = (int) (imageHeight + (maxHeight(singleTexts, true) + vSpace * space));

				tmpWidth = lineWidth(singleTexts);
				if (tmpWidth > imageWidth) {
					imageWidth = (int) (tmpWidth + (hSpaceCount) * (hSpace * space));
				}
			} else {
				imageWidth = (int) (imageWidth + (maxWidth(singleTexts) + vSpace * space));
				
				tmpHeight = lineHeight(singleTexts);
				if (tmpHeight > imageHeight) {
					imageHeight = (int) (tmpHeight + (hSpaceCount) * (hSpace * space));
				}
			}
		}
		// Remove the line spacing counted after the last line
		if (orientation == TextOrientation.HORIZONTAL) {
			imageHeight = (int) (imageHeight - vSpace * space);
		} else {
			imageWidth = (int) (imageWidth - vSpace * space);
		}
		return new Size(imageWidth, imageHeight);		
	}

	private int lineWidth(List<SingleText> singleTexts) {
		int lineWidth = 0;
		for (SingleText v : singleTexts) {
			lineWidth += v.bound.width();
		}
		return lineWidth;
	}
	
	/**
	 * Sums height + bottom per entry (2*height - vAbs), the same step the vertical drawers advance
	 * by, so it is a column's length without gaps.
	 */
	private int lineHeight(List<SingleText> singleTexts) {
		int lineHeight = 0;
		for (SingleText v : singleTexts) {
			lineHeight += (2 * v.bound.height() - v.vAbs());
		}
		return lineHeight;
	}

	/**
	 * Returns the tallest bound height; with mirror it adds how far that height exceeds the
	 * smallest vAbs. Heights 30 and 20 with vAbs 25 and 20 give 30 + (30 - 20) = 40.
	 */
	private int maxHeight(List<SingleText> singleTexts, boolean mirror) {
		int maxHeight = Integer.MIN_VALUE;
		float minYAbs = Float.MAX_VALUE;
		float yAbs = 0;
		//The maximum height
		for (SingleText v : singleTexts) {
			if (v.bound.height() > maxHeight) {
				maxHeight = v.bound.height();
			}
			if (mirror) yAbs = v.vAbs();
			if (yAbs < minYAbs) {
				minYAbs = yAbs;
			}
		}
		//In mirror mode, add the gap between the maximum height and the smallest vAbs
		if (mirror) {
			float maxHeightF = maxHeight;
			if (minYAbs < maxHeightF) {
				maxHeight += maxHeightF - minYAbs;
			}
		}
		return maxHeight;
	}
	
	private int maxWidth(List<SingleText> singleTexts) {
		int maxWidth = Integer.MIN_VALUE;
		for (SingleText v : singleTexts) {
			if (v.bound.width() > maxWidth) {
				maxWidth = v.bound.width();
			}
		}
		return maxWidth;
	}

	/**
	 * Each '\n' and each '\r' ends a line by itself, and empty lines become a single space, so
	 * "a\r\nb" gives "a", " ", "b".
	 */
	private String[] splitLines(String text) {
		String[] lines ;
		//	text is empty
		if (text.isEmpty()) {
			lines = new String[1];
			lines[0] = " ";
		} else {
			List<String> linesList = new ArrayList<String>();
			char[] chars = text.toCharArray();
			String tmp = "";
			
			for (char ch : chars) {
				if (ch == '\n' || ch == '\r') {
					if (tmp.isEmpty()) {
						tmp = " ";
					}
					linesList.add(tmp);
					tmp = "";
				} else {
					tmp += ch;
				}
			}
			
			if (tmp.isEmpty()) {
				tmp = " ";
			}
			linesList.add(tmp);
			lines = new String[linesList.size()];
			lines = linesList.toArray(lines);
		}
		return lines;
	}

	/**
	 * Returns a new bitmap that the caller owns; the line and block bitmaps made along the way are
	 * recycled here once drawn.
	 */
	public Bitmap createText() {
		Size textSize = measure();

		float scale = 1;
		if (viewSize > 0 ) {
			scale = paint.getTextSize() / viewSize;
		}

		// Output is boundSize when set, else the measured size, plus margin on both sides.
		Bitmap origin = Bitmap.createBitmap(
				(int) (margin * 2 + (boundSize != null ? boundSize.w : textSize.w)),
				(int) (margin * 2 + (boundSize != null ? boundSize.h : textSize.h)), 
				Bitmap.Config.ARGB_8888);
		
		Matrix matrix = new Matrix();
		Canvas originCanvas = new Canvas(origin);

		Bitmap hvLines ;

		if (orientation == TextOrientation.HORIZONTAL) {
			int maxWidth = 0;
			// The block is at least as wide as the scaled bound, so rows align across the full
			// bound, but never narrower than the text.
			if (boundSize != null) {
				maxWidth = (int)(boundSize.w * scale);
				if(maxWidth < textSize.w) {
					maxWidth = textSize.w;
				}
			} else {
				maxWidth = textSize.w;
			}
			hvLines = Bitmap.createBitmap(maxWidth, textSize.h, Bitmap.Config.ARGB_8888);
			Canvas hvCanvas = new Canvas(hvLines);
			Bitmap line = null;
			float lineOffset = 0;
			for (int i = 0; i < textLines.size(); i++) {
				List<SingleText> singleTexts = textLines.get(i);
				matrix.reset();
				// Each row's bitmap is as tall as its mirrored max height, the value measure
				// summed, so rows stack without overlap.
				int lineHeight = maxHeight(singleTexts, true);

				switch (align) {
				case LEFT:
					line = createHLLine(singleTexts, maxWidth, lineHeight);
					break;
				case RIGHT:
					line = createHRLine(singleTexts, maxWidth, lineHeight);
					break;
				case CENTER:
					line = createHCLine(singleTexts, maxWidth, lineHeight);
					break;
				case JUSTIFY:
					line = createHJLine(singleTexts, maxWidth, lineHeight);
					break;
				default:
					break;
				}
				
				// Rows go top to bottom at the running offset, which then grows by the row height
				// plus the line gap.
				matrix.postTranslate(0, lineOffset);
				lineOffset += vSpace * space + lineHeight;
				if(line != null) {
					hvCanvas.drawBitmap(line, matrix, null);
					line.recycle();
				}
			}
		} else {
			int maxHeight = 0;
			if (boundSize != null) {
				maxHeight = (int)(boundSize.h * scale);
				if(maxHeight < textSize.h) {
					maxHeight = textSize.h;
				}
			} else {
				maxHeight = textSize.h;
			}
			hvLines = Bitmap.createBitmap(textSize.w, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas hvCanvas = new Canvas(hvLines);
			Bitmap line = null;
			float lineOffset = 0;
			for (int i = 0; i < textLines.size(); i++) {
				List<SingleText> singleTexts = textLines.get(i);
				matrix.reset();
				// Column width is the widest glyph; columns go left to right in the same way as
				// rows.
				int lineWidth = maxWidth(singleTexts);

				switch (align) {
				case LEFT:
					line = createVLLine(singleTexts, lineWidth, maxHeight);
					break;
				case RIGHT:
					line = createVRLine(singleTexts, lineWidth, maxHeight);
					break;
				case CENTER:
					line = createVCLine(singleTexts, lineWidth, maxHeight);
					break;
				case JUSTIFY:
					line = createVJLine(singleTexts, lineWidth, maxHeight);
					break;
				default:
					break;
				}
				
				matrix.postTranslate(lineOffset, 0);
				lineOffset += vSpace * space + lineWidth;
				if(line != null) {
					hvCanvas.drawBitmap(line, matrix, null);
					line.recycle();
				}
			}
		}


		float resMargin = margin;

		// oImgScale maps the block into output pixels; the hvImg sizes include margins so they
		// compare directly with the output size.
		float oImgScale = 1.0f / scale;
		int oImgWidth = origin.getWidth();
		int oImgHeight = origin.getHeight();
		int hvImgWidth = (int) (hvLines.getWidth() * oImgScale + margin * 2);
		int hvImgHeight = (int) (hvLines.getHeight() * oImgScale + margin * 2);
		int ofsWidth = hvImgWidth - oImgWidth;
		int ofsHeight = hvImgHeight - oImgHeight;

		// too big
		if (ofsWidth > 0 || ofsHeight > 0) {
			if (ofsWidth > ofsHeight) {
				oImgScale *= 1.0f * oImgWidth / hvImgWidth;
			} else {
				oImgScale *= 1.0f * oImgHeight / hvImgHeight;
			}
			hvImgWidth = (int) (hvLines.getWidth() * oImgScale + margin * 2);
			hvImgHeight = (int) (hvLines.getHeight() * oImgScale + margin * 2);
		}

		float offsetX = resMargin;
		float offsetY = resMargin;
		// Horizontal text is centered across, and gravity picks top, middle or bottom; vertical
		// text swaps axes. The hvImg sizes hold the margins, so centering adds one back: an output
		// 220 wide and a block of 180 give 20 + 10 = 30 with margin 10.
		if (orientation == TextOrientation.HORIZONTAL) {
			offsetX = (oImgWidth - hvImgWidth) / 2.0f + resMargin;
			switch (gravity) {
			case START:
				break;
			case CENTER:
				offsetY += (oImgHeight - hvImgHeight) / 2.0f;
				break;
			case END:
				offsetY += oImgHeight - hvImgHeight;  
				break;
			default:
				break;
			}
		} else {
			offsetY = (oImgHeight - hvImgHeight) / 2.0f + resMargin;
			switch (gravity) {
			case START:
				break;
			case CENTER:
				offsetX += (oImgWidth - hvImgWidth) / 2.0f; 
				break;
			case END:
				offsetX += oImgWidth - hvImgWidth; 
				break;
			default:
				break;
			}
		}

		// Scale is applied before translation so the offsets stay in output pixels.
		matrix.reset();
		matrix.postScale(oImgScale, oImgScale);
		matrix.postTranslate(offsetX, offsetY);
		originCanvas.drawBitmap(hvLines, matrix, null);
		hvLines.recycle();
		return origin;
	}
		
		/**
		 * Baseline sits at the line's plain max height; each glyph's left ink edge lands at
		 * letterOffset, which then advances by the glyph width plus the letter gap.
		 */
		private Bitmap createHLLine(List<SingleText> singleTexts, int maxWidth, int lineHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, lineHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			float letterOffset = 0;
			int drawOffsetY = maxHeight(singleTexts, false);
			
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = single.text;
				int letterWidth = single.bound.width();
				canvas.drawText(chr, single.hAbs() + letterOffset, drawOffsetY, paint);
				letterOffset += letterWidth + hSpace * space;
			}
			return bitmap;
		}
		
		private Bitmap createHRLine(List<SingleText> singleTexts, int maxWidth, int lineHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, lineHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int hSpaceCount = singleTexts.size() - 1;
			int lineWidth = lineWidth(singleTexts);
			// Start so the row ends flush at maxWidth: 200 wide, glyphs totalling 90 and two gaps
			// of 5 start at 200 - 100 = 100.
			float letterOffset = maxWidth - (lineWidth + (hSpaceCount) * hSpace * space);
			int drawOffsetY = maxHeight(singleTexts, false);
			
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				int letterWidth = single.bound.width();
				canvas.drawText(chr, single.hAbs() + letterOffset, drawOffsetY, paint);
				letterOffset += letterWidth + hSpace * space;
			}
			return bitmap;
		}
		private Bitmap createHCLine(List<SingleText> singleTexts, int maxWidth, int lineHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, lineHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int hSpaceCount = singleTexts.size() - 1;
			int lineWidth = lineWidth(singleTexts);
			// Half the free width goes before the row, so 200 and a 100-wide row start at 50.
			float letterOffset = maxWidth / 2.0f - (lineWidth + (hSpaceCount) * hSpace * space) / 2.0f;
			int drawOffsetY = maxHeight(singleTexts, false);
			
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				int letterWidth = single.bound.width();
				canvas.drawText(chr, single.hAbs() + letterOffset, drawOffsetY, paint);
				letterOffset += letterWidth + hSpace * space;
			}

			return bitmap;
		}
		
		private Bitmap createHJLine(List<SingleText> singleTexts, int maxWidth, int lineHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, lineHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int hSpaceCount = singleTexts.size() - 1;
			int lineWidth = lineWidth(singleTexts);
			
			float letterOffset = 0;
			int drawOffsetY = maxHeight(singleTexts, false);
			
			// Spread the remaining width evenly between the letters
			float avgSpace = (maxWidth - (lineWidth + (hSpaceCount) * hSpace * space)) / (singleTexts.size() - 1);
			// Free width is shared among the size-1 gaps: 200 wide, 90 of glyphs and two gaps of 5
			// leave 100, adding 50 to each step.
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				
				int letterWidth = single.bound.width();
				canvas.drawText(chr, single.hAbs() + letterOffset, drawOffsetY, paint);
				letterOffset += letterWidth + hSpace * space + avgSpace;
			}
			return bitmap;
		}

		/**
		 * Each baseline sits at drawOffsetY plus the heights so far, and drawOffsetY grows by the
		 * gap and the glyph's bottom, so each glyph steps down height + bottom + gap; x = hAbs
		 * puts its left ink edge at 0.
		 */
		private Bitmap createVLLine(List<SingleText> singleTexts, int maxWidth, int maxHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			float letterOffset = 0;
			float drawOffsetY = 0;
			
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				
				Rect bound = single.bound;
				letterOffset += bound.height();
				canvas.drawText(chr, single.hAbs(), drawOffsetY + letterOffset, paint);
				drawOffsetY += hSpace * space + (bound.height() - single.vAbs());
			}
			return bitmap;
		}
		
		private Bitmap createVRLine(List<SingleText> singleTexts, int maxWidth, int maxHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int hSpaceCount = singleTexts.size() - 1;
			int lineHeight = lineHeight(singleTexts);
			float letterOffset = 0;
			// Start so the column ends flush at maxHeight, using lineHeight, which sums the same
			// height + bottom steps.
			float drawOffsetY = maxHeight - (lineHeight + (hSpaceCount) * hSpace * space);
			
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				
				Rect bound = single.bound;
				letterOffset += bound.height();
				canvas.drawText(chr, single.hAbs(), drawOffsetY + letterOffset, paint);
				drawOffsetY += hSpace * space + (bound.height() - single.vAbs());
			}
			return bitmap;
		}
		private Bitmap createVCLine(List<SingleText> singleTexts, int maxWidth, int maxHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			int hSpaceCount = singleTexts.size() - 1;
			int lineHeight = lineHeight(singleTexts);
			float letterOffset = 0;
			// Half the free height goes above the column.
			float drawOffsetY = maxHeight / 2.0f - (lineHeight + (hSpaceCount) * hSpace * space) / 2.0f;
			final float letterSpace = hSpace * space;
			
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				
				Rect bound = single.bound;
				letterOffset += bound.height();
				canvas.drawText(chr, single.hAbs(), drawOffsetY + letterOffset, paint);
				drawOffsetY += letterSpace + (bound.height() - single.vAbs());
			}

			return bitmap;
		}
		
		private Bitmap createVJLine(List<SingleText> singleTexts, int maxWidth, int maxHeight) {
			Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			int hSpaceCount = singleTexts.size() - 1;
			int lineHeight = lineHeight(singleTexts);
			
			float letterOffset = 0;
			float drawOffsetY = 0;
			
			final float letterSpace = hSpace * space;
			// Spread the remaining height evenly between the letters
			float avgSpace = (maxHeight - (lineHeight + (hSpaceCount) * letterSpace)) / (singleTexts.size() - 1);
			// Free height is shared among the size-1 gaps, as in createHJLine.
			for (int i = 0; i < singleTexts.size(); i++) {
				SingleText single = singleTexts.get(i);
				String chr = "" + single.text;
				
				Rect bound = single.bound;
				letterOffset += bound.height();
				canvas.drawText(chr, single.hAbs(), drawOffsetY + letterOffset, paint);
				drawOffsetY += letterSpace + (bound.height() - single.vAbs()) + avgSpace;
			}
			return bitmap;
		}
}
