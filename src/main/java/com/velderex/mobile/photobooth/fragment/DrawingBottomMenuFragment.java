/*
 * Bottom drawing menu holding a color palette and a DrawSeeker, both bound to the DrawingView
 * supplied through instance. A color chosen in the palette becomes the DrawingView's color.
 * Touches on the palette's preview are passed on to the seeker.
 */
package com.velderex.mobile.photobooth.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.photobooth.view.ColorPicker;
import com.velderex.mobile.photobooth.view.DrawSeeker;
import com.velderex.mobile.photobooth.view.DrawingView;

public class DrawingBottomMenuFragment extends Fragment implements View.OnTouchListener, ColorPicker.OnColorSelectedListener {

    private DrawingView drawingView;

    private DrawSeeker drawSeeker;

    /**
     * Create the fragment through this factory rather than the constructor: onViewCreated reads
     * drawingView, so it must be set before the view is built.
     */
    public static DrawingBottomMenuFragment instance(DrawingView drawingView) {
        DrawingBottomMenuFragment fragment = new DrawingBottomMenuFragment();
        fragment.drawingView = drawingView;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drawing_bottom_menu, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ColorPicker colorPicker = (ColorPicker) view.findViewById(R.id.palette);
        colorPicker.setOnColorSelectedListeneer(this);
        colorPicker.setOnPreviewTouchListener(this);
        // Starts the palette on the view's current color, so opening the menu doesn't change what
        // is drawn.
        colorPicker.setSelectedColor(drawingView.getColor());

        drawSeeker = (DrawSeeker) view.findViewById(R.id.seeker);
        drawSeeker.setDrawingView(drawingView);
        drawSeeker.setInset(colorPicker.getPreMeasureHeight());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true claims the gesture, so the following move and up events also reach the
        // seeker.
        drawSeeker.onTouch(event);
        return true;
    }

    @Override
    public void onColorSelected(int newColor) {
        drawingView.setColor(newColor);
    }
}
