/*
 * A sticker whose bitmap is rendered text held by a TextBitmap. The Builder sets defaults (sample
 * text, centered horizontal layout, zero space and margin, the Comfortaa typeface), applies the
 * paint style in build, renders the first bitmap and hands its TextBitmap to the new sticker.
 * Every setter changes the TextBitmap or its paint, marks the sticker edited and calls updateText,
 * which re-renders and moves the sticker to keep its centre. getProperties exports the current
 * style as a Bundle.
 */
package com.velderex.mobile.photobooth.graphic.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.TypedValue;

import com.velderex.mobile.photobooth.graphic.TextAlign;
import com.velderex.mobile.photobooth.graphic.TextBitmap;
import com.velderex.mobile.photobooth.graphic.TextOrientation;
import com.velderex.mobile.photobooth.util.FontHelper;
import com.velderex.mobile.photobooth.view.StickerView;

public class TextSticker extends StickerView.Sticker {
    /**
     * Pixel spacing that a UI value of 100 maps to; getters and setters convert between that 0 to
     * 100 scale and pixels.
     */
    private final float MAX_SPACE = 20f;
    private TextBitmap textBitmap;
    private String font;
    /**
     * Set by every setter; isDefault is cleared only by setText, and styleChanged only by the
     * spacing, orientation and alignment setters.
     */
    private boolean edited;
    private boolean isDefault;
    private boolean styleChanged;

    private TextSticker(Bitmap bitmap) {
        super(bitmap);
        edited = false;
        isDefault = true;
        styleChanged = false;
    }

    public String getText() {
        return textBitmap.getText();
    }

    public void setText(String text) {
        edited = true;
        isDefault = false;
        textBitmap.setText(text);
        updateText();
    }

    public float getHorizontalSpace() {
        return textBitmap.getHSpace() * 100 / MAX_SPACE;
    }

    public void setHorizontalSpace(float value) {
        edited = true;
        styleChanged = true;
        // For example, a UI value of 50 stores 10 pixels, and getHorizontalSpace turns 10 back
        // into 50.
        value = value * MAX_SPACE / 100;
        textBitmap.setHSpace(value);
        updateText();
    }

    public float getVerticalSpace() {
        return textBitmap.getVSpace() * 100 / MAX_SPACE;
    }

    public void setVerticalSpace(float value) {
        edited = true;
        styleChanged = true;
        value = value * MAX_SPACE / 100;
        textBitmap.setVSpace(value);
        updateText();
    }

    public String getFont() {
        return font;
    }

    public void setFont(String fontName) {
        edited = true;
        font = fontName;
        // Loading a typeface needs a Context from the parent view; when detached only the name is
        // stored and the paint keeps its old typeface, though the text is still re-rendered.
        if (getParent() != null) {
            Context context = getParent().getContext();
            Typeface tf = FontHelper.loadFromName(context, fontName);
            textBitmap.getPaint().setTypeface(tf);
        }
        updateText();
    }

    public int getColor() {
        TextPaint paint = textBitmap.getPaint();
        return paint.getColor();
    }

    public void setColor(int color) {
        edited = true;
        TextPaint paint = textBitmap.getPaint();

        // Setting a colour on a Paint also sets its alpha, so the old alpha is restored and the
        // alpha in the passed colour is ignored.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);

        updateText();
    }

    public TextOrientation getOrientation() {
        return textBitmap.getOrientation();
    }

    public void setOrientation(TextOrientation orientation) {
        edited = true;
        styleChanged = true;
        textBitmap.setOrientation(orientation);
        updateText();
    }

    public TextAlign getAlign() {
        return textBitmap.getAlign();
    }

    public void setAlign(TextAlign align) {
        edited = true;
        styleChanged = true;
        textBitmap.setAlign(align);
        updateText();
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isDefault() {
        return isDefault;
    }

    // re-renders the text and shifts the sticker so it stays centered on the same point
    private void updateText() {
        Bitmap bitmap = getBitmap();
        int oldWidth = 0;
        int oldHeight = 0;

        // With no bitmap or a recycled one the old size counts as zero, so the whole new size is
        // treated as growth.
        if (bitmap != null && !bitmap.isRecycled()) {
            oldWidth = bitmap.getWidth();
            oldHeight = bitmap.getHeight();
        }

        bitmap = textBitmap.createText();

        setBitmap(bitmap);
        int dw = bitmap.getWidth() - oldWidth;
        int dh = bitmap.getHeight() - oldHeight;
        // Half the growth times the scale is the shift that keeps the centre: old width 200, new
        // 260 and scaleX 2 give dw 60 and dx 60.
        float dx = dw * getScaleX() / 2.f;
        float dy = dh * getScaleY() / 2.f;

        setPos(getX() - dx, getY() - dy, getScaleX(), getScaleY(), getAngle());
    }

    /**
     * The only way to obtain a TextSticker, since the constructor is private and build is what
     * supplies the TextBitmap the getters and setters rely on.
     */
    public static class Builder {
        private Context context;
        private String fontName = "Comfortaa";
        private String text = "Tap to edit\ntext";
        private TextBitmap textBitmap;

        public Builder(Context context) {
            this.context = context;

            textBitmap = new TextBitmap();
            textBitmap.setText(text);
            textBitmap.setAlign(TextAlign.CENTER);
            textBitmap.setOrientation(TextOrientation.HORIZONTAL);
            textBitmap.setSpace(0);
            textBitmap.setMargin(0);

            // The default name must be a key in FontHelper's map so getFont and the loaded
            // typeface agree.
            textBitmap.getPaint().setTypeface(FontHelper.loadFromName(context, fontName));
        }

        public Builder setColor(int color) {
            textBitmap.getPaint().setColor(color);
            return this;
        }

        public Builder setColorRes(int colorId) {
            return setColor(ContextCompat.getColor(context, colorId));
        }

        public Builder setSpace(float space) {
            textBitmap.setSpace(space);
            return this;
        }

        public Builder setSpaceRes(int dimenId) {
            return setSpace(context.getResources().getDimension(dimenId));
        }

        public Builder setMargin(float margin) {
            textBitmap.setMargin(margin);
            return this;
        }

        public Builder setMarginRes(int dimenId) {
            return setMargin(context.getResources().getDimension(dimenId));
        }

        public TextSticker build() {
            float textSize = 50;
            // Converts 50 dp to pixels with the display density, so density 2 gives a 100-pixel
            // text size.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, context.getResources().getDisplayMetrics());
            TextPaint paint = textBitmap.getPaint();
            paint.setTextSize(size);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            Bitmap bitmap = textBitmap.createText();
            TextSticker textSticker = new TextSticker(bitmap);
            // Assigned after construction because the constructor takes only the bitmap; any
            // method touching textBitmap would fail before this line.
            textSticker.textBitmap = textBitmap;
            textSticker.font = fontName;

            return textSticker;
        }
    }

    @Override
    public Bundle getProperties() {
        Bundle bundle = new Bundle();

        bundle.putString("FONT_ID", font);
        bundle.putString("TEXT_ORIENTATION", getOrientation().toString());
        bundle.putString("TEXT_ALIGNMENT", getAlign().toString());
        bundle.putFloat("HORIZONTAL_SPACING", getHorizontalSpace());
        bundle.putFloat("VERTICAL_SPACING", getVerticalSpace());
        // Masking drops alpha and formats six uppercase hex digits, so 0xFF3366CC becomes
        // "#3366CC".
        bundle.putString("TEXT_DRAWING_COLOR", String.format("#%06X", (0xFFFFFF & getColor())));

        return bundle;
    }
}
