/*
 * Shows the creation bottom menu and forwards its sticker, text, drawing and frame button taps to
 * the hosting activity through CreationMenuCallback. onAttach takes the host as the callback,
 * onViewCreated wires the four buttons to onClick, and onClick maps the tapped view id to one
 * callback method.
 */
package com.velderex.mobile.photobooth.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.photobooth.event.CreationMenuCallback;

public class CreationBottomMenuFragment extends Fragment implements View.OnClickListener {

    private CreationMenuCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that doesn't implement CreationMenuCallback fails at once with
        // ClassCastException, so onClick can use callback without a null check.
        if (!(context instanceof CreationMenuCallback)) {
            throw new ClassCastException("Activity must implement " + CreationMenuCallback.class.getCanonicalName());
        }
        callback = (CreationMenuCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.bottom_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_sticker).setOnClickListener(this);
        view.findViewById(R.id.btn_text).setOnClickListener(this);
        view.findViewById(R.id.btn_draw).setOnClickListener(this);
        view.findViewById(R.id.btn_frame).setOnClickListener(this);

        // consume touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the four wired button ids reach a callback; taps on any other view do nothing.
        switch (view.getId()) {
            case R.id.btn_draw:
                callback.drawingMenuClick();
                break;
            case R.id.btn_frame:
                callback.frameMenuClick();
                break;
            case R.id.btn_sticker:
                callback.stickerMenuClick();
                break;
            case R.id.btn_text:
                callback.textMenuClick();
                break;
        }
    }
}
