/*
 * The surface callbacks open the camera preview and free it. The record button starts the
 * count-down, and its time-up starts MediaRecorder. The recorder's max-duration notice calls
 * finishRecording, which frees the camera, saves the clip's first frame as a JPEG cover and shows
 * the creation area. From then on, the menu callbacks swap fragments in the bottom, top and
 * text-editor containers. doneMenuClick composes the cover and leaves. A null camera means no
 * preview, and a non-null recorder means recording, and release() resets both.
 */
package com.velderex.mobile.photobooth.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.activity.ShareActivity;
import com.velderex.mobile.photobooth.event.CreationMenuCallback;
import com.velderex.mobile.photobooth.event.DrawingMenuCallback;
import com.velderex.mobile.photobooth.event.FrameMenuCallback;
import com.velderex.mobile.photobooth.event.StickerGifCallback;
import com.velderex.mobile.photobooth.event.TextEditorCallback;
import com.velderex.mobile.photobooth.event.TextMenuCallback;
import com.velderex.mobile.photobooth.fragment.CreationBottomMenuFragment;
import com.velderex.mobile.photobooth.fragment.DrawingBottomMenuFragment;
import com.velderex.mobile.photobooth.fragment.DrawingTopMenuFragment;
import com.velderex.mobile.photobooth.fragment.FrameMenuFragment;
import com.velderex.mobile.photobooth.fragment.StickerListFragment;
import com.velderex.mobile.photobooth.fragment.TextEditorFragment;
import com.velderex.mobile.photobooth.fragment.TextMenuFragment;
import com.velderex.mobile.photobooth.graphic.sticker.GifSticker;
import com.velderex.mobile.photobooth.graphic.sticker.TextSticker;
import com.velderex.mobile.photobooth.view.BlinkingView;
import com.velderex.mobile.photobooth.view.CountDownText;
import com.velderex.mobile.photobooth.view.DrawingView;
import com.velderex.mobile.photobooth.view.StickerView;
import com.velderex.mobile.videoutil.VideoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The yoyo recorder: after a count-down it records a short silent clip from the camera and hands
 * it to ShareActivity as a loop ("isLoop", "videoSource"), with its first frame as the cover. Before
 * that, the capture takes a frame, stickers, text and drawing from the photobooth's menus, which
 * are drawn onto the cover.
 */
public class RecordActivity extends DefaultActivity implements SurfaceHolder.Callback, CreationMenuCallback,
        FrameMenuCallback, StickerGifCallback, TextMenuCallback, TextEditorCallback, DrawingMenuCallback {

    /**
     * MediaRecorder reports MAX_DURATION_REACHED when this cap is hit, and that notice is the only
     * call to finishRecording, so every clip runs about 2000 ms.
     */
    private static final int MAX_DURATION_MS = 2000;

    /**
     * Null when the camera could not be opened or has been released; the record button ignores
     * taps while it is null.
     */
    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private File videoFile;
    private CountDownText countDown;
    private BlinkingView recordingIndicator;
    private File coverFile;
    /**
     * capture stays null until finishRecording succeeds, and doneMenuClick reads it; frame stays
     * null until a frame is picked.
     */
    private Bitmap capture, frame;
    private StickerView stickerView;
    private DrawingView drawingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The capture, its stickers and drawing are not kept, so the menus over them, which hold
        // them by reference, are not brought back either: a recreated recorder starts anew.
        super.onCreate(null);
        setContentView(R.layout.activity_record);
        holder = ((SurfaceView) findViewById(R.id.surface_record)).getHolder();
        // The camera is opened in surfaceCreated, not here, because the preview needs a live
        // surface.
        holder.addCallback(this);
        recordingIndicator = (BlinkingView) findViewById(R.id.recording_indicator);
        countDown = (CountDownText) findViewById(R.id.count_down);
        countDown.setOnTimeUpListener(new CountDownText.OnTimeUpListener() {
            @Override
            public void onTimeUp() {
                startRecording();
            }
        });
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored while recording or counting, so repeated taps neither restart
                // the count-down nor start a second recorder.
                if (camera != null && recorder == null && !countDown.isCounting())
                    countDown.start();
            }
        });
        stickerView = (StickerView) findViewById(R.id.sticker_view);
        drawingView = (DrawingView) findViewById(R.id.drawing_view);
        // Touch stays off until the drawing menu opens, so touches reach the stickers beneath.
        drawingView.setTouchEnabled(false);
        findViewById(R.id.btn_booth_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneMenuClick();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera = Camera.open();
            // A 90 degree turn shows the sensor's landscape image upright on a portrait screen.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Both a failed open and a failed preview end here; clearing camera makes the record
            // button do nothing.
            camera = null;
            Toast.makeText(this, R.string.act_camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is tied to this surface, so it cannot outlive it.
        release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The count-down is stopped first so its time-up cannot call startRecording after release
        // has cleared the camera.
        countDown.stop();
        release();
    }

    private void startRecording() {
        videoFile = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_VIDEO);
        // Returns before unlock, so the camera keeps previewing and the user can try again.
        if (videoFile == null) return;
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can use it.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder needs the source set before the output format, and the format before the
        // encoder, size and file. No audio source is set, so the clip is silent.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(640, 480);
        // Matches the display turn so players show the clip upright.
        recorder.setOrientationHint(90);
        recorder.setMaxDuration(MAX_DURATION_MS);
        recorder.setOutputFile(videoFile.getPath());
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    finishRecording();
            }
        });
        try {
            recorder.prepare();
            recorder.start();
            recordingIndicator.startBlinking();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the camera is freed too, so nothing can be recorded until the surface is
            // created again.
            release();
        }
    }

    private void finishRecording() {
        recorder.stop();
        // release() also stops the blinking and frees the camera, so the live preview ends here.
        release();
        String path = videoFile.getPath();
        File cover = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_JPEG);
        try {
            if (cover == null) throw new IOException("The media folder can't be created");
            // Takes the frame at time 0 as the cover picture.
            VideoUtils.convertBitmapToJpg(VideoUtils.getVideoFrame(path, 0, false, 0, 1, false), cover, false);
        } catch (IOException e) {
            e.printStackTrace();
            // Reopens the camera on the same surface so the user can record again; the failed
            // clip's file is left in place.
            surfaceCreated(holder);
            return;
        }
        coverFile = cover;
        // The cover is read back from the JPEG, so capture matches the file exactly.
        capture = BitmapFactory.decodeFile(cover.getPath());
        ((ImageView) findViewById(R.id.image_capture)).setImageBitmap(capture);
        findViewById(R.id.creation_area).setVisibility(View.VISIBLE);
        showMenu(R.id.bottom_menu_container, new CreationBottomMenuFragment());
    }

    /** Draws the frame, the drawing and the stickers onto the capture and goes on to posting it. */
    @Override
    public void doneMenuClick() {
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        Bitmap result = capture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Rect whole = new Rect(0, 0, result.getWidth(), result.getHeight());
        // Order sets the layers: frame, then drawing, then stickers on top. A null source rect
        // stretches the frame and drawing over the whole capture.
        if (frame != null) canvas.drawBitmap(frame, null, whole, null);
        if (drawingView.getDrawingBitmap() != null) canvas.drawBitmap(drawingView.getDrawingBitmap(), null, whole, null);
        stickerView.drawStickers(result);
        // Overwrites the first-frame cover; if writing fails, the error is only logged and the
        // post goes on.
        try (FileOutputStream out = new FileOutputStream(coverFile)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String path = videoFile.getPath();
        // The same clip path is sent under both videoSource and param_uri_merge_video.
        startActivity(new Intent(this, ShareActivity.class)
                .putExtra("isLoop", true)
                .putExtra("videoSource", path)
                .putExtra("param_uri_merge_video", path)
                .putExtra("param_hint_video", false)
                .putExtra("param_cover", coverFile.getPath()));
        // Finishing keeps Back from returning to a recorder whose camera is already freed.
        finish();
    }

    private void showMenu(int container, Fragment menu) {
        // Replacing keeps one menu per container. commitAllowingStateLoss lets a callback that
        // arrives after the state is saved still switch menus.
        getSupportFragmentManager().beginTransaction().replace(container, menu).commitAllowingStateLoss();
    }

    private void hideMenu(int container) {
        Fragment menu = getSupportFragmentManager().findFragmentById(container);
        // Does nothing when the container is already empty.
        if (menu != null) getSupportFragmentManager().beginTransaction().remove(menu).commitAllowingStateLoss();
    }

    @Override
    public void cancelMenuClick() {
        finish();
    }

    @Override
    public void frameMenuClick() {
        showMenu(R.id.bottom_menu_container, new FrameMenuFragment());
    }

    @Override
    public void closeFrameMenu() {
        showMenu(R.id.bottom_menu_container, new CreationBottomMenuFragment());
    }

    @Override
    public void onFrameSelected(String tag, Bitmap frame) {
        this.frame = frame;
        ((ImageView) findViewById(R.id.image_booth_frame)).setImageBitmap(frame);
    }

    @Override
    public void stickerMenuClick() {
        showMenu(R.id.bottom_menu_container, StickerListFragment.instance(this));
    }

    @Override
    public void closeStickerList() {
        // Closing any submenu goes back to the creation menu through closeFrameMenu.
        closeFrameMenu();
    }

    @Override
    public void onStickerSelected(Bitmap bitmap, String tag) {
        // A null bitmap is ignored and the sticker list stays open.
        if (bitmap == null) return;
        StickerView.Sticker sticker = new StickerView.Sticker(bitmap);
        sticker.setId(tag);
        stickerView.addSticker(sticker);
        closeFrameMenu();
    }

    @Override
    public void onAnimationSelected(byte[] bytes, String tag) {
        GifSticker sticker = GifSticker.create(bytes);
        // If the bytes do not make a GIF sticker, nothing is added, but the list still closes.
        if (sticker != null) {
            sticker.setId(tag);
            stickerView.addSticker(sticker);
        }
        closeFrameMenu();
    }

    @Override
    public void textMenuClick() {
        TextSticker sticker = new TextSticker.Builder(this).build();
        // The sticker is added at once, and the text menu edits that same instance.
        stickerView.addSticker(sticker);
        showMenu(R.id.bottom_menu_container, TextMenuFragment.instance(sticker));
    }

    @Override
    public void closeTextMenu() {
        closeFrameMenu();
    }

    @Override
    public void showTextEditor(TextSticker sticker) {
        showMenu(R.id.text_editor_container, TextEditorFragment.instance(sticker));
    }

    @Override
    public void closeTextEditor(TextSticker sticker) {
        hideMenu(R.id.text_editor_container);
    }

    @Override
    public void drawingMenuClick() {
        // Touch is on only while drawing; doneDraw turns it off again.
        drawingView.setTouchEnabled(true);
        showMenu(R.id.top_menu_container, DrawingTopMenuFragment.instance(drawingView));
        showMenu(R.id.bottom_menu_container, DrawingBottomMenuFragment.instance(drawingView));
    }

    @Override
    public void doneDraw() {
        drawingView.setTouchEnabled(false);
        hideMenu(R.id.top_menu_container);
        closeFrameMenu();
    }

    private void release() {
        // Each part is checked before it is freed, so release can run again from onPause,
        // surfaceDestroyed and the failure paths.
        recordingIndicator.stopBlinking();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            // The preview is stopped before the camera is released.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
