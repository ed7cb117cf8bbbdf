/*
 * Tests the picture editor under Robolectric, from taking or picking a photo through text,
 * stickers, frames, patterns, watermark, tags, hashtags and venues, to the saved picture on the
 * finishing page. Three shadows replace what the host cannot run: GPUImage's filter rendering, the
 * Play services client connection and the fused location provider. Screens started for a result
 * are opened with open, which stores the request intent in the static field request; returnResult
 * then hands the finished screen's result back with that intent, so each returnResult must follow
 * the open it answers. The picture checks compare the saved bitmap against the editor's layout,
 * scaled to the bitmap's width, using the colour tolerance in near.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.velderex.mobile.activity.CameraActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.PictureFinishingFragment;
import com.velderex.mobile.imageeditor.ImageFrameView;
import com.velderex.mobile.imageeditor.ImageTextView;
import com.velderex.mobile.imageeditor.StickerView;
import com.velderex.mobile.imageeditor.TagView;
import com.velderex.mobile.utils.VelderexCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * instrumentedPackages makes Robolectric instrument the GPUImage and Play services classes so the
 * shadows listed in shadows can replace their methods.
 */
@Config(shadows = {EditorTest.ShadowGPUImage.class, EditorTest.ShadowPlayServicesClient.class, EditorTest.ShadowFusedLocation.class},
        instrumentedPackages = {"jp.co.cyberagent.android.gpuimage", "com.google.android.gms.common.api.internal", "com.google.android.gms.internal.location"})
public class EditorTest extends AppFlow {

    /**
     * Stands in for the GPU that GPUImage renders a filter with (EGL, which the host lacks): it
     * records the filter that was to be applied and hands the picture back unfiltered.
     */
    @Implements(GPUImage.class)
    public static class ShadowGPUImage {
        /**
         * The list is static and shared by every GPUImage instance; the camera test checks only
         * its last entry.
         */
        static final List<GPUImageFilter> rendered = new ArrayList<>();
        @RealObject GPUImage real;

        @Implementation
        protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
            // The filter field is read at call time, so the entry is whatever filter was set on
            // this GPUImage when rendering was asked for.
            rendered.add(ReflectionHelpers.getField(real, "filter"));
            // The same bitmap comes back unfiltered, and the recycle flag is ignored.
            return bitmap;
        }
    }

    /**
     * Stands in for Google Play services' connection, which the host lacks: a client built for the
     * location service connects and tells its callbacks so.
     */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw")
    public static class ShadowPlayServicesClient {
        @RealObject Object real;
        private boolean connected;

        /**
         * Each onConnected call is posted to the main looper, so callbacks run on the next idle
         * rather than inside connect, as a real asynchronous connection would. The callbacks list
         * is reached through the fields zagr then zaol, and a copy of it is iterated.
         */
        @Implementation
        protected void connect() {
            connected = true;
            List<GoogleApiClient.ConnectionCallbacks> callbacks = ReflectionHelpers.getField(ReflectionHelpers.getField(real, "zagr"), "zaol");
            for (GoogleApiClient.ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(null));
            }
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void disconnect() {
            connected = false;
        }
    }

    /** Stands in for Play services' fused location provider: the device is at {@link #position}. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocation {
        /**
         * Null until a test sets it, so getLastLocation gives no position by default.
         */
        static Location position;

        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            return position;
        }

        /**
         * No updates are ever delivered; only the last location reaches the app.
         */
        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            return null;
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            return null;
        }
    }

    /** What a phone has: the permissions granted, and OpenGL ES 2.0 (GPUImage checks for it). */
    @Before
    public void grant() {
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion 0x20000 is 2 << 16, which is version 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs in, presses + and opens the single-photo editor from the creation grid. */
    private static PictureEditorActivity editor(String username) throws Exception {
        // Entry 0 of the creation grid opens the single-photo editor.
        return (PictureEditorActivity) create(signedIn(username, "secret1"), 0);
    }

    /** Presses + on the main screen and the creation grid's entry at the position; returns the page it opens. */
    private static Activity create(Activity main, int position) throws Exception {
        click(main, R.id.fab);
        Activity choose = next(main);
        GridView grid = choose.findViewById(R.id.grid_choose_frame);
        // The item's view is built by the adapter and passed in, since the click listener may read
        // it.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return next(choose);
    }

    /** Taps the middle of the view, as a finger would. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Down and up 50 ms apart, well under the long-press timeout, so the view sees a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the editor and puts a photo of the colour into it through the picker's camera. */
    private static PictureEditorActivity photoInEditor(String username, int color) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back camera with orientation 90 is registered as camera 0 so the camera screen has a
        // device to open.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        PictureEditorActivity editor = editor(username);
        ImageFrameView frame = first(editor.getWindow().getDecorView(), ImageFrameView.class);
        // The picture chooser fragment is looked up only after two taps on the frame.
        tap(frame);
        tap(frame);
        Fragment picker = editor.getSupportFragmentManager().findFragmentByTag("selectPicutreChooser");
        CameraActivity camera = (CameraActivity) open(editor, picker.getView().findViewById(R.id.btn_camera));
        // Only red photos go through the filter list. The second filter is expected to be
        // Contrast, which cameraPhotoGoesIntoTheEditor then finds among the rendered filters.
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
        // The camera fragment's private mCamera field holds the device, and the device holds the
        // JPEG callback the app passed when taking the picture.
        Camera device = ReflectionHelpers.getField(camera.getSupportFragmentManager().findFragmentById(R.id.container), "mCamera");
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
        // The callback gets a 400 by 300 JPEG of the colour as if the shutter had fired.
        jpeg.onPictureTaken(jpeg(color), device);
        idle();
        click(camera, R.id.save_button);
        idle();
        returnResult(editor, camera);
        // Waits until the frame reports its picture loaded, so callers can edit at once.
        await(frame::isImageLoaded);
        return editor;
    }

    /** Clicks the row that shows the text: the nearest clickable view holding it. */
    private static void clickRow(View list, String text) {
        // Climbs from the text to the first ancestor with a click listener. The text must be shown
        // under the given root, or withText returns null and the climb fails.
        View view = withText(list, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View withText(View root, String text) {
        // Depth-first search for the first shown TextView whose text equals the given text
        // exactly.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // Set by open and by the cover test, and read by returnResult; it must hold the intent of the
    // screen whose result is returned next.
    private static Intent request;

    /** Clicks the view, which starts an activity for its result, and builds that activity. */
    private static Activity open(Activity from, View button) throws Exception {
        return open(from, button, button::performClick);
    }

    private static Activity open(Activity from, View button, Runnable press) throws Exception {
        press.run();
        idle();
        // The intent is peeked before next consumes it, so returnResult can pass it back later.
        request = shadowOf(from).peekNextStartedActivity();
        return next(from);
    }

    /** Hands what the started activity finished with back to the one that asked for it. */
    private static void returnResult(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        // The request intent lets the receiving shadow match the result to the request code it
        // started with.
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
        // The last render was expected to use the Contrast filter that the camera's filter list
        // applied.
        assertTrue(ShadowGPUImage.rendered.get(ShadowGPUImage.rendered.size() - 1) instanceof GPUImageContrastFilter);
        show(editor, "editor-camera");
    }

    @Test
    public void hashtagFoundBySearchGoesIntoTheCaption() throws Exception {
        PictureFinishingFragment page = finishing(photoInEditor("tagger", Color.BLUE));
        PictureEditorActivity editor = (PictureEditorActivity) page.getActivity();
        ((EditText) page.getView().findViewById(R.id.title)).setText("Evening");
        Activity hashtags = open(editor, page.getView().findViewById(R.id.add_hashtag));
        await(() -> texts(hashtags.getWindow().getDecorView()).contains("travel"));
        // Passing false types the query without submitting, so the list filters as the user types.
        first(hashtags.getWindow().getDecorView(), SearchView.class).setQuery("food", false);
        await(() -> !texts(hashtags.getWindow().getDecorView()).contains("travel"));
        clickRow(hashtags.findViewById(R.id.list), "food");
        returnResult(editor, hashtags);
        assertEquals("Evening #food", ((EditText) page.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tagPlacedOnThePhotoIsListedOnTheFinishingPage() throws Exception {
        PictureFinishingFragment page = finishing(photoInEditor("tagsetter", Color.BLUE));
        PictureEditorActivity editor = (PictureEditorActivity) page.getActivity();
        page.getView().findViewById(R.id.image_tags).performClick();
        await(() -> editor.getSupportFragmentManager().findFragmentByTag("PictureTagEditor") != null);
        Fragment tagger = editor.getSupportFragmentManager().findFragmentByTag("PictureTagEditor");
        View photo = tagger.getView().findViewById(R.id.image);
        // The tap acts as the press, so open records the hashtag request that the tap starts.
        Activity hashtags = open(editor, photo, () -> tap(photo));
        await(() -> texts(hashtags.getWindow().getDecorView()).contains("travel"));
        clickRow(hashtags.findViewById(R.id.list), "travel");
        returnResult(editor, hashtags);
        assertNotNull(first(tagger.getView(), TagView.class));
        click(editor, R.id.confirm);
        await(() -> ((TextView) page.getView().findViewById(R.id.image_tags)).getText().toString().trim().equals("#travel"));
        assertEquals(1, editor.getTagInfos().size());
        // The tag sits where the tap was, the middle of the photo, give or take one pixel.
        assertEquals(photo.getWidth() / 2f, editor.getTagInfos().get(0).getxPos(), 1);
    }

    @Test
    public void venueNearbyFoundByNameGoesOnTheFinishingPage() throws Exception {
        // The permission is denied first so the editor explains and asks. The fused position is
        // set to latitude -6.19 and longitude 106.823.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocation.position = new Location("fused");
        ShadowFusedLocation.position.setLatitude(-6.1900);
        ShadowFusedLocation.position.setLongitude(106.8230);
        PictureEditorActivity editor = photoInEditor("traveller", Color.BLUE);
        // The editor asks for the position first, explaining why, then the system asks.
        DialogFragment why = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("location");
        why.getView().findViewById(R.id.button).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The system dialog is skipped: the grant is made on the app, and the result is delivered
        // straight to the editor with request code 0.
        editor.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(-6.19, VeldeRexApp.getLastLat(), 0.001);

        PictureFinishingFragment page = finishing(editor);
        Activity places = open(editor, page.getView().findViewById(R.id.location));
        View list = places.findViewById(R.id.location_rv);
        await(() -> texts(list).contains("Monas Park"));
        // Each venue shows its name then its address, in the order the server returns them.
        assertEquals(Arrays.asList("Kopi Senja", "Jl. Sabang 12", "Monas Park", "Jl. Medan Merdeka", "Kopi Kota Tua", "Jl. Pintu Besar 3"), texts(list));
        // Passing true submits the query, filtering the venues by name.
        first(places.getWindow().getDecorView(), SearchView.class).setQuery("kopi", true);
        await(() -> !texts(list).contains("Monas Park"));
        assertEquals(Arrays.asList("Kopi Senja", "Jl. Sabang 12", "Kopi Kota Tua", "Jl. Pintu Besar 3"), texts(list)); // not Bandung's
        clickRow(list, "Kopi Kota Tua");
        returnResult(editor, places);
        assertEquals("Kopi Kota Tua", ((TextView) page.getView().findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void coverPhotoEditedFromTheProfileShowsOnIt() throws Exception {
        Activity main = signedIn("covered", "secret1");
        // The left menu entry tagged "12" opens the profile.
        main.findViewById(R.id.left_menu).findViewWithTag("12").performClick();
        idle();
        // The profile's controller is kept so it can be paused and resumed around the editor's
        // result.
        ActivityController<? extends Activity> controller = controller(main);
        Activity profile = controller.get();
        ImageView cover = profile.findViewById(R.id.cover);
        await(() -> texts(profile.getWindow().getDecorView()).contains("covered"));
        cover.performClick();
        confirm();
        Fragment picker = ((AppCompatActivity) profile).getSupportFragmentManager().findFragmentByTag("selectPicutreChooser");
        picker.getView().findViewById(R.id.btn_gallery).performClick();
        idle();
        // The gallery app hands back a picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        Files.write(picture.toPath(), jpeg(Color.GREEN));
        // The gallery request is consumed and answered with the file's URI, as a gallery app would
        // return it.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // request is set by hand because this editor was started by the result, not through open.
        request = shadowOf(profile).peekNextStartedActivity();
        PictureEditorActivity editor = (PictureEditorActivity) next(profile);
        ImageFrameView frame = first(editor.getWindow().getDecorView(), ImageFrameView.class);
        await(frame::isImageLoaded);
        click(editor, R.id.actionNext);
        await(editor::isFinishing);
        // The profile is paused before the result and resumed after it, as when returning from
        // another screen.
        controller.pause();
        returnResult(profile, editor);
        controller.resume();
        String url = VeldeRexApp.getInstance().getSession().getCover();
        // The session's cover URL must point at a cover- file on the test server after the upload.
        assertTrue(url, url.startsWith("http://127.0.0.1:8089/files/cover-"));
        // Android passes the change of the user table on to the observers of its rows; Robolectric's resolver does not.
        profile.getContentResolver().notifyChange(User.buildUri(VeldeRexApp.getInstance().getSession().getUserid()), null);
        await(() -> cover.getDrawable() != null);
        // Glide wraps the bitmap; getCurrent unwraps it so its centre pixel can be compared with
        // green.
        Bitmap shown = ((GlideBitmapDrawable) cover.getDrawable().getCurrent()).getBitmap();
        assertTrue(near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), Color.GREEN));
    }

    /** Builds the activity that the given one started last and keeps its lifecycle at hand. */
    private static ActivityController<? extends Activity> controller(Activity from) throws Exception {
        // Consumes the started intent, loads the class it names, and builds that activity through
        // create, start and resume. Ten idles let its first loads run.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        for (int i = 0; i < 10; i++) idle();
        return controller;
    }

    @Test
    public void textTypedAndMovedIsInThePostedPicture() throws Exception {
        PictureEditorActivity editor = photoInEditor("writer", Color.BLUE);
        ImageTextView text = addText(editor, "Hello there");
        EditText field = text.findViewById(R.id.img_text);
        float x = text.getX(), y = text.getY();
        drag(field, 0, 150);
        // A 150-pixel drag down moves the text by 150 in y, within one pixel, and leaves x where
        // it was.
        assertEquals(y + 150, text.getY(), 1);
        assertEquals(x, text.getX(), 1);
        Bitmap posted = posted(finishing(editor));
        assertTrue(drawn(posted, text, Color.BLUE));
    }

    /** Adds a text with the editor's text tool and types the words into it. */
    private static ImageTextView addText(PictureEditorActivity editor, String words) {
        click(editor, R.id.menuText);
        click(editor, R.id.btnTextAdd);
        idle();
        // The first ImageTextView under the editor layout is the text just added.
        ImageTextView text = first(editor.findViewById(R.id.pictEditorLayout), ImageTextView.class);
        ((EditText) text.findViewById(R.id.img_text)).setText(words);
        idle();
        return text;
    }

    @Test
    public void deletedTextIsNotInThePostedPicture() throws Exception {
        PictureEditorActivity editor = photoInEditor("eraser", Color.BLUE);
        addText(editor, "Gone soon");
        click(editor, R.id.btnTextErase);
        assertNull(first(editor.findViewById(R.id.pictEditorLayout), ImageTextView.class));
        Bitmap posted = posted(finishing(editor));
        // The picture is sampled every 8 pixels over its top four fifths; for a picture 300 pixels
        // high, only rows below 240 are checked.
        for (int x = 0; x < posted.getWidth(); x += 8) { // all the photo but the watermark's corner
            for (int y = 0; y < posted.getHeight() * 4 / 5; y += 8) assertTrue(near(posted.getPixel(x, y), Color.BLUE));
        }
    }

    @Test
    public void customWatermarkIsInThePostedPictureAndKeptForTheNextPhoto() throws Exception {
        PictureEditorActivity editor = photoInEditor("marker", Color.BLUE);
        Activity watermark = open(editor, editor.findViewById(R.id.actionWatermark));
        // The default watermark is on until custom text is typed, which switches it off.
        assertTrue(((SwitchCompat) watermark.findViewById(R.id.btn_switch)).isChecked());
        type(watermark, R.id.text, "  by marker ");
        assertFalse(((SwitchCompat) watermark.findViewById(R.id.btn_switch)).isChecked());
        click(watermark, R.id.btn_ok);
        returnResult(editor, watermark);
        TextView mark = editor.findViewById(R.id.txtWatermark);
        // The typed text is shown trimmed of its spaces, in place of the image watermark.
        assertEquals("by marker", mark.getText().toString());
        assertFalse(editor.findViewById(R.id.imgWatermark).isShown());
        PictureFinishingFragment page = finishing(editor);
        assertTrue(drawn(posted(page), mark, Color.BLUE));
        assertEquals("Custom", page.getArguments().getString("LocWatermark"));
        // Another user's editor in the same app still shows the custom watermark.
        PictureEditorActivity again = editor("marker2");
        assertEquals("by marker", ((TextView) again.findViewById(R.id.txtWatermark)).getText().toString());
        assertTrue(again.findViewById(R.id.txtWatermark).isShown());
    }

    @Test
    public void frameChosenFromItsCategoryIsDrawnOverThePostedPhoto() throws Exception {
        PictureEditorActivity editor = photoInEditor("framer", Color.BLUE);
        useBeachFrame(editor);
        View frame = editor.findViewById(R.id.imgMyFrame);
        assertTrue(frame.isShown());
        assertTrue(drawn(posted(finishing(editor)), frame, Color.BLUE));
    }

    @Test
    public void freeStickerPlacedAndMovedIsInThePostedPicture() throws Exception {
        PictureEditorActivity editor = photoInEditor("sticky", Color.BLUE);
        click(editor, R.id.menuSticker);
        Activity stickers = open(editor, editor.findViewById(R.id.btnAddSticker));
        // Waits for the sticker grid to hold a shown ImageView with a click listener.
        await(() -> stickers.findViewById(2131297419) != null && clickable(stickers.findViewById(2131297419), ImageView.class) != null);
        assertEquals(2, ((TabLayout) stickers.findViewById(2131297233)).getTabCount()); // the free sets; Cats is not bought
        clickable(stickers.findViewById(2131297419), ImageView.class).performClick(); // a sticker of the shown set
        returnResult(editor, stickers);
        // The returned sticker id must be one of three; the default 0 fails if the extra is
        // missing.
        assertTrue(Arrays.asList(2011, 2012, 2031).contains(shadowOf(stickers).getResultIntent().getIntExtra("_id", 0)));
        await(() -> first(editor.findViewById(R.id.pictEditorLayout), StickerView.class) != null);
        StickerView sticker = first(editor.findViewById(R.id.pictEditorLayout), StickerView.class);
        float y = sticker.getY();
        drag(sticker.findViewById(R.id.imgSticker), 0, -100);
        // A drag of -100 moves the sticker up by 100, within one pixel.
        assertEquals(y - 100, sticker.getY(), 1);
        assertTrue(drawn(posted(finishing(editor)), sticker.findViewById(R.id.imgSticker), Color.BLUE));
    }

    @Test
    public void freePatternFillsTheBorderOfThePostedPicture() throws Exception {
        PictureEditorActivity editor = photoInEditor("patterned", Color.BLUE);
        click(editor, R.id.btnBGPattern);
        View patterns = editor.findViewById(R.id.subMenuBGPattern);
        await(() -> clickable(patterns, ImageView.class) != null);
        // The cell after "no pattern": Red dots, the free pattern of Dots.
        clickable(first(patterns, RecyclerView.class).getChildAt(1), ImageView.class).performClick();
        // The pattern is set once the editor's background becomes a bitmap drawable.
        await(() -> editor.findViewById(R.id.pictEditor).getBackground() instanceof BitmapDrawable);
        click(editor, R.id.btnDone);
        click(editor, R.id.btnBorder);
        ((SeekBar) editor.findViewById(R.id.seekBarBorderSize)).setProgress(40);
        click(editor, R.id.btnDone);
        idle();
        Bitmap posted = posted(finishing(editor));
        assertTrue(near(posted.getPixel(3, posted.getHeight() / 2), 0x2850c8));
        // The middle of the picture must still be the blue photo.
        assertTrue(near(posted.getPixel(posted.getWidth() / 2, posted.getHeight() / 2), Color.BLUE));
    }

    /** The first visible view of the type under the root that reacts to a click. */
    private static <T extends View> T clickable(View root, Class<T> type) {
        // Depth-first search for the first shown view of the type that has a click listener.
        if (type.isInstance(root) && root.isShown() && root.hasOnClickListeners()) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = clickable(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void framesAndStickersAreFoundByWhatTheyAreCalled() throws Exception {
        PictureEditorActivity editor = editor("seeker");
        Activity frames = open(editor, editor.findViewById(R.id.menuFrame));
        search(frames, "cake");
        await(() -> texts(frames.getWindow().getDecorView()).contains("Cake"));
        assertTrue(texts(frames.getWindow().getDecorView()).contains("Birthday")); // its category
        assertFalse(texts(frames.getWindow().getDecorView()).contains("Balloons"));
        click(editor, R.id.menuSticker);
        Activity stickers = open(editor, editor.findViewById(R.id.btnAddSticker));
        search(stickers, "kitten");
        await(() -> texts(stickers.getWindow().getDecorView()).contains("Cats")); // "Cats and kittens", not yet bought
        // The search shows exactly the query word, the set's name and the number 25.
        assertEquals(Arrays.asList("kitten", "Cats", "25"), texts(stickers.getWindow().getDecorView()));
    }

    /** Opens the page's search from its tool bar and types the words. */
    private static void search(Activity page, String words) {
        ((MenuItem) ReflectionHelpers.getField(page, "searchMenuItem")).expandActionView();
        shadowOf(page).clickMenuItem(R.id.action_search);
        idle();
        android.support.v7.widget.SearchView field = ReflectionHelpers.getField(page, "searchView");
        field.setQuery(words, false);
        idle();
    }

    /** Opens the editor's frames, Summer, then Beach, and uses it: the user takes the free frame. */
    private static void useBeachFrame(PictureEditorActivity editor) throws Exception {
        // Summer, then Beach, is opened in the frame screen; its button takes the frame, and the
        // screen finishes with the result for the editor.
        Activity frames = open(editor, editor.findViewById(R.id.menuFrame));
        View screen = frames.getWindow().getDecorView();
        await(() -> texts(screen).contains("Birthday"));
        clickRow(screen, "Summer");
        await(() -> texts(screen).contains("Sunset"));
        clickRow(screen, "Beach");
        await(() -> frames.findViewById(R.id.button) != null && frames.findViewById(R.id.button).isShown());
        // On failure, the assert message lists every text on the screen.
        assertTrue(texts(screen).toString(), texts(screen).contains("Beach : Sand border"));
        click(frames, R.id.button);
        await(frames::isFinishing);
        returnResult(editor, frames);
    }

    @Test
    public void ownedFrameOpensTheEditorFromMyFrames() throws Exception {
        Activity main = signedIn("owner", "secret1");
        useBeachFrame((PictureEditorActivity) create(main, 0));
        // Entry 6 of the creation grid opens the user's own items, where only the frame taken
        // above should be listed.
        Activity mine = create(main, 6); // my items
        View screen = mine.getWindow().getDecorView();
        await(() -> texts(screen).contains("Summer"));
        assertFalse(texts(screen).contains("Birthday")); // nothing of it taken
        clickRow(screen, "Summer");
        await(() -> texts(mine.findViewById(R.id.detail_grid)).contains("Beach"));
        assertEquals(Arrays.asList("Beach"), texts(mine.findViewById(R.id.detail_grid)));
        clickRow(mine.findViewById(R.id.detail_grid), "Beach");
        await(() -> shadowOf(mine).peekNextStartedActivity() != null);
        PictureEditorActivity editor = (PictureEditorActivity) next(mine);
        View frame = editor.findViewById(R.id.imgMyFrame);
        assertTrue(frame.isShown());
        // The frame's corner pixel must match the border colour that the frame tests also check.
        assertTrue(near(((BitmapDrawable) ((ImageView) frame).getDrawable()).getBitmap().getPixel(1, 1), 0xc82828));
    }

    /** Drags the view by the distance with a finger: down, a move, up. */
    private static void drag(View view, float dx, float dy) {
        // Down at the centre, a single move by the full distance 200 ms later, then up 100 ms
        // after that; the view sees the whole offset in one step.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** The picture the editor saved for posting, as the finishing page holds it. */
    private static Bitmap posted(PictureFinishingFragment page) {
        // The saved picture's path is read from the finishing fragment's imgPath argument.
        return BitmapFactory.decodeFile(page.getArguments().getString("imgPath"));
    }

    /** Whether the picture shows something other than the photo's colour where the view sits in the editor. */
    private static boolean drawn(Bitmap picture, View view, int photo) {
        View layout = view.getRootView().findViewById(R.id.pictEditorLayout);
        // Layout positions map to picture pixels by width ratio. For example, with a 1080-pixel
        // picture and a 540-pixel layout, scale is 2, so a view 100 pixels into the layout is
        // checked from picture x 200. Every second pixel is sampled, coordinates are clamped to
        // the last column and row, and the first pixel not near the photo colour returns true.
        float scale = picture.getWidth() / (float) layout.getWidth();
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        layout.getLocationInWindow(origin);
        for (int x = at[0] - origin[0]; x < at[0] - origin[0] + view.getWidth(); x += 2) {
            for (int y = at[1] - origin[1]; y < at[1] - origin[1] + view.getHeight(); y += 2) {
                int pixel = picture.getPixel(Math.min((int) (x * scale), picture.getWidth() - 1), Math.min((int) (y * scale), picture.getHeight() - 1));
                if (!near(pixel, photo)) return true;
            }
        }
        return false;
    }

    /** Whether the colours are the same but for what JPEG and 16-bit colour change. */
    static boolean near(int pixel, int color) {
        // The sum of the three channel differences must stay under 40, and alpha is ignored. For
        // example, (250, 5, 0) against pure red gives 5 + 5 + 0 = 10, which counts as near.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    private static byte[] jpeg(int color) {
        // Each call makes a 400 by 300 picture of one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
