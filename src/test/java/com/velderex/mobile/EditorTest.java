package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.velderex.mobile.activity.CameraActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.fragment.PictureFinishingFragment;
import com.velderex.mobile.imageeditor.ImageFrameView;
import com.velderex.mobile.utils.VelderexCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

@Config(shadows = EditorTest.ShadowGPUImage.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class EditorTest extends AppFlow {

    /**
     * Stands in for the GPU that GPUImage renders a filter with (EGL, which the host lacks): it
     * records the filter that was to be applied and hands the picture back unfiltered.
     */
    @Implements(GPUImage.class)
    public static class ShadowGPUImage {
        static final List<GPUImageFilter> rendered = new ArrayList<>();
        @RealObject GPUImage real;

        @Implementation
        protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
            rendered.add(ReflectionHelpers.getField(real, "filter"));
            return bitmap;
        }
    }

    /** What a phone has: the permissions granted, and OpenGL ES 2.0 (GPUImage checks for it). */
    @Before
    public void grant() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs in, presses + and opens the single-photo editor from the creation grid. */
    private static PictureEditorActivity editor(String username) throws Exception {
        Activity main = signedIn(username, "secret1");
        click(main, R.id.fab);
        Activity choose = next(main);
        GridView grid = choose.findViewById(R.id.grid_choose_frame);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return (PictureEditorActivity) next(choose);
    }

    /** Taps the middle of the view, as a finger would. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the editor and puts a photo of the colour into it through the picker's camera. */
    private static PictureEditorActivity photoInEditor(String username, int color) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        PictureEditorActivity editor = editor(username);
        ImageFrameView frame = first(editor.getWindow().getDecorView(), ImageFrameView.class);
        tap(frame);
        tap(frame);
        Fragment picker = editor.getSupportFragmentManager().findFragmentByTag("selectPicutreChooser");
        picker.getView().findViewById(R.id.btn_camera).performClick();
        idle();
        Intent request = shadowOf(editor).peekNextStartedActivity();
        CameraActivity camera = (CameraActivity) next(editor);
        if (color == Color.RED) { // the second filter of the list
            camera.findViewById(R.id.toolbar_title).performClick();
            RecyclerView filters = camera.findViewById(R.id.camera_filter_list);
            await(() -> filters.getChildCount() > 1);
            filters.getChildAt(1).performClick();
            idle();
            assertEquals("Contrast", ((TextView) camera.findViewById(R.id.toolbar_title)).getText().toString());
        }
        // The shutter; the device hands the JPEG to the callback the code gave it.
        click(camera, R.id.camera_take_picture_button);
        Camera device = ReflectionHelpers.getField(camera.getSupportFragmentManager().findFragmentById(R.id.container), "mCamera");
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
        jpeg.onPictureTaken(jpeg(color), device);
        idle();
        click(camera, R.id.save_button);
        idle();
        returnResult(editor, request, camera);
        await(frame::isImageLoaded);
        return editor;
    }

    /** Clicks the row that shows the text: the nearest clickable view holding it. */
    private static void clickRow(View list, String text) {
        View view = withText(list, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Hands what the started activity finished with back to the one that asked for it. */
    private static void returnResult(Activity to, Intent request, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Presses Next in the editor and returns the finishing page it opens. */
    private static PictureFinishingFragment finishing(PictureEditorActivity editor) throws Exception {
        click(editor, R.id.actionNext);
        await(() -> editor.getSupportFragmentManager().findFragmentByTag("PictureFinishing") != null);
        return (PictureFinishingFragment) editor.getSupportFragmentManager().findFragmentByTag("PictureFinishing");
    }

    @Test
    public void cameraPhotoGoesIntoTheEditor() throws Exception {
        PictureEditorActivity editor = photoInEditor("cam", Color.RED);
        assertTrue(ShadowGPUImage.rendered.get(ShadowGPUImage.rendered.size() - 1) instanceof GPUImageContrastFilter);
        show(editor, "editor-camera");
    }

    @Test
    public void hashtagFoundBySearchGoesIntoTheCaption() throws Exception {
        PictureFinishingFragment page = finishing(photoInEditor("tagger", Color.BLUE));
        PictureEditorActivity editor = (PictureEditorActivity) page.getActivity();
        ((EditText) page.getView().findViewById(R.id.title)).setText("Evening");
        page.getView().findViewById(R.id.add_hashtag).performClick();
        Intent request = shadowOf(editor).peekNextStartedActivity();
        Activity hashtags = next(editor);
        await(() -> texts(hashtags.getWindow().getDecorView()).contains("travel"));
        first(hashtags.getWindow().getDecorView(), SearchView.class).setQuery("food", false);
        await(() -> !texts(hashtags.getWindow().getDecorView()).contains("travel"));
        clickRow(hashtags.findViewById(R.id.list), "food");
        returnResult(editor, request, hashtags);
        assertEquals("Evening #food", ((EditText) page.getView().findViewById(R.id.title)).getText().toString());
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
