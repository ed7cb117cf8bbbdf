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
import android.widget.GridView;
import android.widget.TextView;

import com.velderex.mobile.activity.CameraActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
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

    @Test
    public void cameraPhotoGoesIntoTheEditor() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        PictureEditorActivity editor = editor("cam");
        ImageFrameView frame = first(editor.getWindow().getDecorView(), ImageFrameView.class);
        tap(frame);
        tap(frame);
        Fragment picker = editor.getSupportFragmentManager().findFragmentByTag("selectPicutreChooser");
        picker.getView().findViewById(R.id.btn_camera).performClick();
        idle();
        Intent request = shadowOf(editor).peekNextStartedActivity();
        CameraActivity camera = (CameraActivity) next(editor);
        // The second filter of the list, then the shutter; the device hands the JPEG to the callback the code set.
        camera.findViewById(R.id.toolbar_title).performClick();
        RecyclerView filters = camera.findViewById(R.id.camera_filter_list);
        await(() -> filters.getChildCount() > 1);
        filters.getChildAt(1).performClick();
        idle();
        assertEquals("Contrast", ((TextView) camera.findViewById(R.id.toolbar_title)).getText().toString());
        click(camera, R.id.camera_take_picture_button);
        Camera device = ReflectionHelpers.getField(camera.getSupportFragmentManager().findFragmentById(R.id.container), "mCamera");
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
        jpeg.onPictureTaken(jpeg(Color.RED), device);
        idle();
        assertTrue(ShadowGPUImage.rendered.get(ShadowGPUImage.rendered.size() - 1) instanceof GPUImageContrastFilter);
        click(camera, R.id.save_button);
        idle();
        shadowOf(editor).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        await(frame::isImageLoaded);
        assertTrue(new File(((Uri) shadowOf(camera).getResultIntent().getParcelableExtra(VelderexCamera.EXTRA_OUTPUT_URI)).getPath()).length() > 0);
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
