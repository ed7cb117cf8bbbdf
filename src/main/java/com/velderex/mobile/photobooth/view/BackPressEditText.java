/*
 * An EditText that reports a released Back key to a listener before the input method handles it,
 * so callers can react when Back dismisses the soft keyboard.
 */
package com.velderex.mobile.photobooth.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.velderex.mobile.photobooth.event.OnBackPressedListener;

public class BackPressEditText extends AppCompatEditText {

    /**
     * Defaults to a no-op so onKeyPreIme can call it without a null check.
     */
    private OnBackPressedListener onBackPressedListener =
            new OnBackPressedListener() {
                @Override
                public void onBackPressed() {
                }
            };

    public BackPressEditText(Context context) {
        super(context);
    }

    public BackPressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener){
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            onBackPressedListener.onBackPressed();
            // Returning false leaves the event unconsumed, so normal Back handling, such as hiding
            // the keyboard, still runs; key-down events and other keys go to super.
            return false;
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
