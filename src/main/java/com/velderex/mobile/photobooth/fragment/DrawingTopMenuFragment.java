/*
 * Top drawing menu that switches the DrawingView's brush, undoes strokes and reports completion to
 * the host through DrawingMenuCallback. Each button is registered in buttonGroups with a
 * ButtonGroup. selectButton marks the tapped MENU_GROUP button selected and clears the others in
 * that group, while the NO_GROUP buttons, undo and done, never take selection. Between
 * onViewCreated and onDetach the fragment listens to the DrawingView: it shows undo when a stroke
 * stops and hides undo once undo leaves no drawings.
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
import com.velderex.mobile.photobooth.event.DrawingMenuCallback;
import com.velderex.mobile.photobooth.event.OnDrawListener;
import com.velderex.mobile.photobooth.graphic.brush.Highlighter;
import com.velderex.mobile.photobooth.graphic.brush.Neon;
import com.velderex.mobile.photobooth.graphic.brush.PenBrush;
import com.velderex.mobile.photobooth.view.DrawingView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DrawingTopMenuFragment extends Fragment implements View.OnClickListener, OnDrawListener {

    /**
     * MENU_GROUP buttons share one selected state; NO_GROUP buttons act without changing
     * selection.
     */
    enum ButtonGroup {NO_GROUP, MENU_GROUP}

    private DrawingView drawingView;

    private DrawingMenuCallback callback;

    private View undoView;

    /**
     * Keys are the button views registered in onViewCreated. The map drives both lookup by id and
     * deselection across a group.
     */
    private Map<View, ButtonGroup> buttonGroups = new HashMap<>();

    /**
     * Must be used to create the fragment, because onViewCreated and onDetach dereference
     * drawingView.
     */
    public static DrawingTopMenuFragment instance(DrawingView drawingView) {
        DrawingTopMenuFragment fragment = new DrawingTopMenuFragment();
        fragment.drawingView = drawingView;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DrawingMenuCallback)) {
            throw new ClassCastException("Activity must implements : " + DrawingMenuCallback.class.getCanonicalName());
        }
        callback = (DrawingMenuCallback) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drawing_top_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setOnClickListener(view, R.id.btn_undo, ButtonGroup.NO_GROUP);
        setOnClickListener(view, R.id.btn_eraser, ButtonGroup.MENU_GROUP);
        setOnClickListener(view, R.id.btn_pen, ButtonGroup.MENU_GROUP);
        setOnClickListener(view, R.id.btn_neon, ButtonGroup.MENU_GROUP);
        setOnClickListener(view, R.id.btn_done, ButtonGroup.NO_GROUP);

        // Highlights the button for the brush class already active, so the menu starts in step
        // with the view. A brush that is neither PenBrush nor Highlighter falls through to neon.
        if (drawingView.getBrush() == PenBrush.class) {
            selectButton(R.id.btn_pen);
        } else if (drawingView.getBrush() == Highlighter.class) {
            selectButton(R.id.btn_eraser);
        } else {
            selectButton(R.id.btn_neon);
        }

        undoView = view.findViewById(R.id.btn_undo);
        // Undo appears only when there is a drawing to undo: a count of 0 hides it and a count of
        // 3 shows it.
        undoView.setVisibility(drawingView.getDrawingCount() > 0 ? View.VISIBLE : View.GONE);

        // consume touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // from now on the undo button is shown whenever the user finishes a stroke
        drawingView.addOnDrawListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                callback.doneDraw();
                break;
            case R.id.btn_eraser:
                drawingView.setDrawingBrush(Highlighter.class);
                break;
            case R.id.btn_neon:
                drawingView.setDrawingBrush(Neon.class);
                break;
            case R.id.btn_pen:
                drawingView.setDrawingBrush(PenBrush.class);
                break;
            case R.id.btn_undo:
                drawingView.undo();
                // After the last drawing is undone the count is 0 and the button hides; it comes
                // back on the next onDrawStop.
                if (drawingView.getDrawingCount() == 0) {
                    view.setVisibility(View.GONE);
                }
                break;
        }
        // Runs for every tap, but returns early for undo and done because they are NO_GROUP, so
        // only brush taps change selection.
        selectButton(view);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters so the DrawingView stops calling back into this detached fragment and its
        // undoView.
        drawingView.removeOnDrawListener(this);
    }

    private void setOnClickListener(View parent, int id, ButtonGroup btnGroup) {
        View clickView = parent.findViewById(id);
        clickView.setOnClickListener(this);
        buttonGroups.put(clickView, btnGroup);
    }

    /**
     * Finds the registered view by id and delegates to it. An unregistered id leaves selection
     * unchanged.
     */
    private void selectButton(int id) {
        Set<View> views = buttonGroups.keySet();
        for (View view : views) {
            if (view.getId() == id) {
                selectButton(view);
                break;
            }
        }
    }

    private void selectButton(View stateView) {
        Set<View> views = buttonGroups.keySet();
        if (!views.contains(stateView)) {
            return; // this view is not part of buttonGroups
        }

        ButtonGroup group = buttonGroups.get(stateView);
        if (group == ButtonGroup.NO_GROUP) {
            return;
        }

        // Selects first, then clears every other view of the same group, so exactly one MENU_GROUP
        // button ends up selected.
        stateView.setSelected(true);

        for (View view : views) {
            ButtonGroup buttonGroup = buttonGroups.get(view);
            if (buttonGroup == group && view != stateView) {
                view.setSelected(false);
            }
        }
    }

    @Override
    public void onDrawStart(DrawingView drawingView) {
    }

    @Override
    public void onDrawing(DrawingView drawingView) {
    }

    @Override
    public void onDrawStop(DrawingView drawingView) {
        // Runs after each finished stroke, so undo is visible whenever there is something to undo.
        undoView.setVisibility(View.VISIBLE);
    }
}
