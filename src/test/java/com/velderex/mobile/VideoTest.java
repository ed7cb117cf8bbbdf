package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.velderex.mobile.activity.ShareActivity;
import com.velderex.mobile.photobooth.activity.RecordActivity;
import com.velderex.mobile.photobooth.view.DrawingView;
import com.velderex.mobile.photobooth.view.StickerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Video and the photobooth, from the + button: the photobooth's capture with the frames and
 * stickers of its outside services (stood in for on this machine), text and drawing, on to posting.
 */
public class VideoTest extends AppFlow {

    @Test
    public void photoboothCaptureTakesFramesStickersTextAndDrawingFromItsMenusOnToPosting() throws Exception {
        Activity main = signedIn("cleo", "secret1");
        Activity booth = fromPlusButton(main, 5);
        assertTrue(booth instanceof RecordActivity);
        record(booth);

        // The frames of frames-host.example: the close button, then the two frames.
        click(booth, R.id.btn_frame);
        idle();
        RecyclerView frames = booth.findViewById(R.id.recycler_view);
        await(() -> frames.getAdapter().getItemCount() == 3 && frames.getChildCount() == 3);
        frames.getChildAt(2).performClick();
        await(() -> ((android.widget.ImageView) booth.findViewById(R.id.image_booth_frame)).getDrawable() != null);
        click(booth, R.id.btn_back);
        idle();

        // The gif and the still stickers of api.sticker-service.example; the still one is placed.
        click(booth, R.id.btn_sticker);
        idle();
        RecyclerView stickers = booth.findViewById(R.id.recyclerview);
        await(() -> stickers.getAdapter().getItemCount() >= 2 && stickers.getChildCount() >= 2);
        stickers.getChildAt(stickers.getChildCount() - 1).performClick();
        StickerView placed = booth.findViewById(R.id.sticker_view);
        await(() -> placed.getStickers().size() == 1);

        // A text on the capture, written in the editor.
        click(booth, R.id.btn_text);
        idle();
        click(booth, R.id.btn_edit_text);
        idle();
        type(booth, R.id.editText, "Hello booth");
        click(booth, R.id.hideKeyboardBT);
        idle();
        click(booth, R.id.btn_close_menu);
        idle();
        assertEquals(2, placed.getStickers().size());
        assertEquals("Hello booth", ((com.velderex.mobile.photobooth.graphic.sticker.TextSticker) placed.getStickers().get(1)).getText());

        // A stroke drawn across the capture.
        click(booth, R.id.btn_draw);
        idle();
        DrawingView drawing = booth.findViewById(R.id.drawing_view);
        long t = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 200, 0));
        assertEquals(1, drawing.getDrawingCount());
        click(booth, R.id.btn_done);
        idle();

        // The capture goes on to the posting page with the frame drawn on its cover.
        click(booth, R.id.btn_booth_next);
        Intent share = shadowOf(booth).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("isLoop", false));
        Bitmap cover = BitmapFactory.decodeFile(share.getStringExtra("param_cover"));
        int corner = cover.getPixel(2, 2);
        assertTrue(Color.blue(corner) > 190 && Color.red(corner) < 60 && Color.green(corner) < 60);
    }

    /** Presses + and the create page's entry at the position (3 video, 5 photobooth), with every permission granted; returns the screen it starts. */
    private static Activity fromPlusButton(Activity main, int position) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click(main, R.id.fab);
        Activity choose = started(main);
        GridView entries = choose.findViewById(R.id.grid_choose_frame);
        entries.performItemClick(entries.getChildAt(position), position, 0);
        return started(choose);
    }

    /** Records the photobooth's clip: the device creates the preview surface, the count-down runs, the recorder reaches its longest. */
    private static void record(Activity booth) throws Exception {
        SurfaceHolder holder = ((SurfaceView) booth.findViewById(R.id.surface_record)).getHolder();
        ((SurfaceHolder.Callback) booth).surfaceCreated(holder);
        click(booth, R.id.btn_record);
        Field field = RecordActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        await(() -> {
            try {
                return field.get(booth) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        MediaRecorder recorder = (MediaRecorder) field.get(booth);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        assertEquals(View.VISIBLE, booth.findViewById(R.id.creation_area).getVisibility());
    }
}
