package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velderex.mobile.activity.PlayActivity;
import com.velderex.mobile.activity.ShareActivity;
import com.velderex.mobile.fragment.VelderexVideoRecordFragment;
import com.velderex.mobile.photobooth.activity.RecordActivity;
import com.velderex.mobile.photobooth.view.DrawingView;
import com.velderex.mobile.photobooth.view.SquareRelativeLayout;
import com.velderex.mobile.photobooth.view.StickerView;
import com.velderex.mobile.videoutil.FeedVideoView;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.velderex.mobile.videoutil.customfilters.VariableInstagramFilter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video and the photobooth, from the + button: the photobooth's capture with the frames and
 * stickers of its outside services (stood in for on this machine), text and drawing, on to posting.
 */
@Config(shadows = EditorTest.ShadowGPUImage.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class VideoTest extends AppFlow {

    /** The start of an MP4 file (its ftyp box), standing for a clip that the host can't encode. */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    @Test
    public void photoboothCaptureTakesFramesStickersTextAndDrawingFromItsMenusAndIsPostedAsAVideo() throws Exception {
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

        // Posted: the first upload shows an interstitial ad, whose closing finishes the posting page;
        // the feed uploads the cover (video/cover) and the clip (video/upload); the stand-in keeps
        // both, once, and the post shows in the following feed.
        Activity posting = share(share, "Booth loop");
        await(() -> texts(main.getWindow().getDecorView()).contains("Booth loop"));
        assertTrue(posting.isFinishing());
        JSONArray feed = followingFeed();
        assertEquals(1, feed.length());
        JSONObject post = feed.getJSONObject(0);
        assertEquals("video", post.getString("type"));
        JSONObject media = new JSONObject(post.getString("media"));
        assertTrue(new URL(media.getString("video")).openStream().readAllBytes().length > 0);
        Bitmap cover = BitmapFactory.decodeStream(new URL(media.getString("photo")).openStream());
        int corner = cover.getPixel(2, 2);
        assertTrue(Color.blue(corner) > 190 && Color.red(corner) < 60 && Color.green(corner) < 60);

        // Played from the feed: the row's play button streams the stored clip (the device's player
        // is Robolectric's, told the clip's length).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getString("video")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View feedRoot = main.getWindow().getDecorView();
        main.findViewById(R.id.play2).performClick();
        FeedVideoView player = first(feedRoot, FeedVideoView.class);
        await(() -> player != null && player.isVideoPrepared());
        assertEquals(View.GONE, main.findViewById(R.id.play2).getVisibility());
        awaitPostedAs("cleo", "Booth loop", R.string.yoyo);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "Load data".equals(log.msg))); // the frame menu's log
    }

    @Test
    public void aRecreatedPhotoboothStartsAnewInsteadOfBringingBackItsMenus() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<RecordActivity> booth = Robolectric.buildActivity(RecordActivity.class).setup();
        record(booth.get());
        click(booth.get(), R.id.btn_draw);
        idle();
        booth.recreate(); // the drawing menus
        idle();
        record(booth.get());
        click(booth.get(), R.id.btn_text);
        idle();
        click(booth.get(), R.id.btn_edit_text);
        idle();
        booth.recreate(); // the text editor
        idle();
        assertEquals(View.GONE, booth.get().findViewById(R.id.creation_area).getVisibility());
        assertEquals(null, booth.get().getSupportFragmentManager().findFragmentById(R.id.text_editor_container));
    }

    @Test
    public void theSquareLayoutTakesTheShorterSideThatItsParentAllows() {
        SquareRelativeLayout square = new SquareRelativeLayout(RuntimeEnvironment.getApplication());
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(Arrays.asList(300, 300), Arrays.asList(square.getMeasuredWidth(), square.getMeasuredHeight()));
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(Arrays.asList(300, 300), Arrays.asList(square.getMeasuredWidth(), square.getMeasuredHeight()));
    }

    @Test
    public void videoPickedFromTheGalleryIsFilteredTrimmedGivenItsCoverAndPosted() throws Exception {
        Activity main = signedIn("dina", "secret1");
        // The device's media store holds the test's clip of 6 s; the device's retriever knows its
        // length and its frames at 0, 2 and 4 s (red, green, blue).
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walk.mp4");
        writeClip(clip, 6);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), i * 2000000L, frame);
        }
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        Videos.clip = clip;

        Activity gallery = fromPlusButton(main, 3);
        idle();
        click(gallery, R.id.next_Btn);
        Activity edit = started(gallery);
        // The filter page: the third filter; the trim page: kept from 2 s on; the cover page: the
        // second frame of the kept part (4 s).
        RecyclerView strip = edit.findViewById(R.id.recycler_view);
        TabLayout pages = edit.findViewById(R.id.tab_layout);
        await(() -> strip.getChildCount() > 2);
        strip.getChildAt(2).performClick();
        pages.getTabAt(1).select();
        idle();
        strip.getChildAt(1).performClick();
        pages.getTabAt(2).select();
        idle();
        strip.getChildAt(1).performClick();
        click(edit, R.id.btn_next);
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(2, share.getIntExtra("param_position", -1));
        assertTrue(EditorTest.ShadowGPUImage.rendered.get(EditorTest.ShadowGPUImage.rendered.size() - 1) instanceof VariableInstagramFilter);

        // Posted: the stand-in keeps the trimmed clip (4 of the 6 s) and the chosen cover.
        share(share, "Evening walk");
        await(() -> texts(main.getWindow().getDecorView()).contains("Evening walk"));
        JSONObject media = new JSONObject(newestInFollowingFeed().getString("media"));
        File stored = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stored.mp4");
        Files.write(stored.toPath(), new URL(media.getString("video")).openStream().readAllBytes());
        assertEquals(4000, MovieCreator.build(stored.getPath()).getTracks().get(0).getDuration());
        int corner = BitmapFactory.decodeStream(new URL(media.getString("photo")).openStream()).getPixel(2, 2);
        assertTrue(Color.blue(corner) > 190 && Color.red(corner) < 60 && Color.green(corner) < 60);
        awaitPostedAs("dina", "Evening walk", R.string.video);
    }

    @Test
    public void videoRecordedWithTheCameraIsJoinedAndGoesThroughTheEditorToPosting() throws Exception {
        Activity main = signedIn("eli", "secret1");
        // The device's back camera, whose camcorder offers its high-quality profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 1280, 720, 3, 96000, 44100, 1));
        Activity recorder = fromPlusButton(main, 3);
        ((TabLayout) recorder.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        SurfaceView preview = recorder.findViewById(R.id.record_preview);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        View button = recorder.findViewById(R.id.record_button);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Field field = VelderexVideoRecordFragment.class.getDeclaredField("recorder");
        field.setAccessible(true);
        VelderexVideoRecordFragment fragment = null;
        for (Fragment f : ((FragmentActivity) recorder).getSupportFragmentManager().getFragments()) {
            if (f instanceof VelderexVideoRecordFragment) fragment = (VelderexVideoRecordFragment) f;
        }
        MediaRecorder segment = (MediaRecorder) field.get(fragment);
        // The device's recorder writes the segment; it runs for 2.5 s.
        writeClip(new File(shadowOf(segment).getOutputPath()), 3);
        Thread.sleep(2500);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(shadowOf(segment).getOutputPath(), fragment.mListUri.get(0).getPath());

        // Next is offered once more than 2 s are recorded; it joins the segments (isoparser) and
        // opens the editor on its filter page, whose Next goes on to posting with the joined clip.
        assertTrue(fragment.getProgressValue() > 2000);
        click(recorder, R.id.next_Btn);
        Activity edit = started(recorder);
        assertEquals(0, ((TabLayout) edit.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // The filter page: the second filter, whose tint the cover shows in place of the first's.
        View tint = edit.findViewById(R.id.cover);
        RecyclerView strip = edit.findViewById(R.id.recycler_view);
        await(() -> tint.getBackground() != null && strip.getChildCount() > 1);
        int normal = ((ColorDrawable) tint.getBackground()).getColor();
        strip.getChildAt(1).performClick();
        click(edit, R.id.btn_next);
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(3000, MovieCreator.build(share.getStringExtra("param_uri_merge_video")).getTracks().get(0).getDuration());
        assertTrue(new File(share.getStringExtra("param_cover")).length() > 0);

        // The posting page's cover plays the clip (PlayActivity, on Robolectric's player told its length).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(share.getStringExtra("param_uri_merge_video")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity posting = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        click(posting, R.id.img_cover_video);
        Activity play = next(posting);
        assertTrue(play instanceof PlayActivity);
        int shown = ((ColorDrawable) play.findViewById(R.id.cover).getBackground()).getColor();
        assertEquals(((ColorDrawable) tint.getBackground()).getColor(), shown);
        assertNotEquals(normal, shown);
        await(() -> ((FeedVideoView) play.findViewById(R.id.videoplayer_play)).isVideoPrepared());
    }

    /** Writes a real MP4 of the given seconds: a video track of 10 samples a second, a key frame each second. */
    static void writeClip(File file, int seconds) throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new Clip(seconds));
        try (FileChannel channel = new FileOutputStream(file).getChannel()) {
            new DefaultMp4Builder().build(movie).writeContainer(channel);
        }
    }

    /** The video track of the test's clips: samples of 500 bytes, 100 ms each. */
    static class Clip extends AbstractTrack {
        private final TrackMetaData meta = new TrackMetaData();
        private final List<Sample> samples = new ArrayList<>();
        private final long[] durations, keys;

        Clip(int seconds) {
            super("clip");
            meta.setTimescale(1000);
            meta.setWidth(320);
            meta.setHeight(320);
            durations = new long[seconds * 10];
            keys = new long[seconds];
            Arrays.fill(durations, 100);
            for (int i = 0; i < durations.length; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[500])));
            for (int i = 0; i < seconds; i++) keys[i] = i * 10 + 1;
        }

        @Override public SampleDescriptionBox getSampleDescriptionBox() {
            SampleDescriptionBox box = new SampleDescriptionBox();
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setWidth(320);
            entry.setHeight(320);
            box.addBox(entry);
            return box;
        }
        @Override public long[] getSampleDurations() { return durations; }
        @Override public long[] getSyncSamples() { return keys; }
        @Override public TrackMetaData getTrackMetaData() { return meta; }
        @Override public String getHandler() { return "vide"; }
        @Override public List<Sample> getSamples() { return samples; }
        @Override public void close() { }
    }

    /** The device's media store: one video, the test's clip of 6 seconds. */
    public static class Videos extends PostPhotoTest.Gallery {
        static File clip;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DURATION});
            cursor.addRow(new Object[]{8L, clip.getAbsolutePath(), 1L, "Camera", 6000});
            return cursor;
        }
    }

    /** The newest post of the signed-in user's following feed, as the stand-in serves it. */
    private static JSONObject newestInFollowingFeed() throws Exception {
        return followingFeed().getJSONObject(0);
    }

    /** The posts of the signed-in user's following feed, as the stand-in serves them. */
    private static JSONArray followingFeed() throws Exception {
        URL feed = new URL("http://127.0.0.1:8089/api/feed/following?session_id=" + VeldeRexApp.getInstance().getSession().getSession());
        return new JSONObject(new String(feed.openStream().readAllBytes(), "UTF-8")).getJSONArray("feeds");
    }

    /** Signs the user in again, so that the feed is the stand-in's, and waits until the post's row says what was posted ("Posted a Video"). */
    private static void awaitPostedAs(String username, String caption, int kind) throws Exception {
        Activity main = loggedIn(username, "secret1");
        String label = main.getString(R.string.post_un) + " " + main.getString(kind);
        await(() -> PeopleTest.rowOf(main, caption) != null
                && ((TextView) PeopleTest.rowOf(main, caption).findViewById(R.id.repost)).getText().toString().startsWith(label));
    }

    /** Writes the caption on the posting page that the intent opens and shares; returns the page. */
    private static Activity share(Intent intent, String caption) {
        Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        type(share, R.id.caption, caption);
        click(share, R.id.btn_share);
        return share;
    }

    /** Presses + and the create page's entry at the position (3 video, 5 photobooth), with every permission granted and OpenGL ES 2.0 (GPUImage checks for it); returns the screen it starts. */
    private static Activity fromPlusButton(Activity main, int position) throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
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
        // The device's recorder writes the clip.
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), CLIP);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        assertEquals(View.VISIBLE, booth.findViewById(R.id.creation_area).getVisibility());
    }
}
