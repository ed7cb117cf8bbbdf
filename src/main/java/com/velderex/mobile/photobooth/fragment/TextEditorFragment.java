/*
 * Lets the user edit a TextSticker's text with the soft keyboard and keeps the editor panel pinned
 * just above the keyboard. onViewCreated fills the field, shows the keyboard and dims the sticker,
 * and each keystroke is then copied into the sticker. A global layout listener on the activity's
 * root content view measures the keyboard on each layout. When the measured height drops after the
 * keyboard has appeared, close() removes that listener, hands the sticker to the host's
 * TextEditorCallback and undims it, at most once. The back key and the hide button only hide the
 * keyboard, and that hiding leads to the close.
 */
package com.velderex.mobile.photobooth.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.velderex.mobile.R;
import com.velderex.mobile.photobooth.event.OnBackPressedListener;
import com.velderex.mobile.photobooth.event.TextEditorCallback;
import com.velderex.mobile.photobooth.graphic.sticker.TextSticker;
import com.velderex.mobile.photobooth.util.RLog;
import com.velderex.mobile.photobooth.view.BackPressEditText;

public class TextEditorFragment extends Fragment implements TextWatcher, View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener, OnBackPressedListener {
    private TextSticker textSticker;
    private View contentView;
    private View activityView;
    private int keyboardHeight = 0;
    private int containerHeight = 0;
    /**
     * Set once close() has run; it blocks a second close and stops later keyboard toggles.
     */
    private boolean closed = false;
    private TextEditorCallback callback;

    /**
     * True once a keyboard taller than 100px has been measured; reset before the keyboard is
     * requested in onViewCreated.
     */
    private boolean keyboardAppear = false;

    public static TextEditorFragment instance(TextSticker textSticker) {
        TextEditorFragment fragment = new TextEditorFragment();
        fragment.textSticker = textSticker;

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement TextEditorCallback; attaching to any other context
        // throws.
        if (context instanceof TextEditorCallback) {
            callback = (TextEditorCallback) context;
        } else {
            throw new ClassCastException("Activity must implement " + TextEditorCallback.class.getCanonicalName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_editor, container, false);
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        this.contentView = contentView;

        BackPressEditText editText = (BackPressEditText) contentView.findViewById(R.id.editText);

        activityView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        View container = (View) contentView.getParent();

        editText.setText(textSticker.getText());

        activityView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        container.addOnLayoutChangeListener(this);

        editText.setOnBackPressedListener(this);
        editText.addTextChangedListener(this);
        // Consuming every touch keeps taps on the editor from reaching the views beneath it.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        contentView.findViewById(R.id.hideKeyboardBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closed) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                }
            }
        });

        if (textSticker.isDefault()) {
            editText.selectAll();
        }

        keyboardAppear = false;

        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        textSticker.setDim(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        textSticker.setText(s.toString());
    }

    @Override
    public void onBackPressed() {
        if (!closed) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The container's height is taken from its first layout only; the listener removes itself,
        // so later size changes are not picked up.
        containerHeight = bottom - top;
        v.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        activityView.getWindowVisibleDisplayFrame(r);
        // The keyboard height is the part of the root view below the visible frame: a 1920px root
        // with a visible bottom of 1120 gives 800.
        int newKeyboardHeight = activityView.getRootView().getHeight() - r.bottom;
        if (newKeyboardHeight > 100) { // More than 100px hidden: keyboard is shown
            if (!keyboardAppear) {
                keyboardAppear = true;
            }
        }

        // Any drop in height after the keyboard has appeared closes the editor, for example 800
        // falling to 0 when the keyboard is hidden.
        if (keyboardHeight > newKeyboardHeight && keyboardAppear) {
            keyboardAppear = false;

            close();
        }

        keyboardHeight = newKeyboardHeight;

        updatePosition();
        RLog.d("Keyboard height %d", newKeyboardHeight);
    }

    private void updatePosition() {
        View v = (View) contentView.getParent();
        if (v != null) {
            // Places the container so its bottom meets the top of the keyboard: with a 1920px
            // parent, an 800px keyboard and a 150px container, y is 970.
            v.setY(((View) v.getParent()).getHeight() - (keyboardHeight + containerHeight));
        }
    }

    private void close() {
        if (!closed) {
            // removeGlobalOnLayoutListener is used below API 16, and removeOnGlobalLayoutListener
            // from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activityView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                activityView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            callback.closeTextEditor(textSticker);
            textSticker.setDim(false);

            closed = true;
        }
    }
}
