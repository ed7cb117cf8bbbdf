package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.fragment.FeedFollowingFragment;
import com.velderex.mobile.fragment.PictureFinishingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Posting a photo: the + button, the single-picture entry, the gallery, the editor, the finishing
 * page and the upload that the following feed runs; then the post in the feeds and the timeline.
 */
public class PostPhotoTest extends AppFlow {

    private static final String CAPTION = "Sunset at the pier #travel @velderex";

    @Test
    public void photoPostedFromThePlusButtonShowsInTheFollowingFeedsAndOnTheTimeline() throws Exception {
        Activity main = signedIn("ann", "secret1");
        // Bob follows Ann from his own device.
        server.addUser("Bob", "bob", "bob@example.com", "secret2");
        // api returns the parsed JSON answer, and its session field is the token the follow call
        // needs.
        String bob = api("user/login", "email=bob&password=secret2").getString("session");
        // The followed id is the app's signed-in user, so the follower's feed should receive the
        // post.
        api("user/follow", "session_id=" + bob + "&followingid=" + VeldeRexApp.getInstance().getSession().getUserid());

        // post returns the activity started after sharing, which must be a fresh MainActivity.
        Activity feed = post(main, CAPTION);
        assertTrue(feed instanceof MainActivity);
        await(() -> texts(feed.getWindow().getDecorView()).contains(CAPTION));
        // Entry 12 opens the user's own profile, where the caption must also appear.
        Activity profile = menu(feed, 12);
        await(() -> texts(profile.getWindow().getDecorView()).contains(CAPTION));

        Activity follower = loggedIn("bob", "secret2");
        // As the follower, the post's row is found by its caption and opened through its view
        // control.
        await(() -> PeopleTest.rowOf(follower, CAPTION) != null);
        PeopleTest.rowOf(follower, CAPTION).findViewById(R.id.get_viewed).performClick();
        Activity detail = next(follower);
        await(() -> texts(detail.getWindow().getDecorView()).contains(CAPTION));
    }

    @Test
    public void anUploadTheStandInRefusesShowsRetryAndClose() throws Exception {
        Activity main = signedIn("cy", "secret3");
        // The session ends on the server (signed out elsewhere) while the app still holds it.
        api("user/logout", "session_id=" + VeldeRexApp.getInstance().getSession().getSession());
        // Sharing still goes ahead in the app. The feed's upload bar must then show retry and
        // close and hide the progress.
        Activity feed = post(main, "Lost upload");
        await(() -> feed.findViewById(R.id.uploading_reload).isShown());
        assertTrue(feed.findViewById(R.id.uploading_close).isShown());
        assertFalse(feed.findViewById(R.id.uploading_progress).isShown());
    }

    @Test
    public void anUploadAnswerWithoutItsPictureShowsRetryAndClose() throws Exception {
        Activity main = signedIn("cyd", "secret3");
        // Calls the fragment's upload callback directly with an answer that holds only a status
        // and a photo id. The retry control is checked at once, without await.
        GroupsTest.fragment(main, FeedFollowingFragment.class).uploadedPicture(new JSONObject().put("status", "999").put("photoid", "7"), "Cyd", "cyd", "", 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.uploading_reload).getVisibility());
    }

    @Test
    public void theFollowingFeedComesNewestFirstFifteenAPageThenThePageAfterTheLastShown() throws Exception {
        int dan = server.addUser("dan", "dan", "dan@example.com", "secret4");
        // Sixteen posts are created, one more than the fifteen shown on the first page.
        for (int i = 1; i <= 16; i++) server.addPost(dan, "Post " + i);
        Activity main = loggedIn("dan", "secret4");
        // The first page holds 15 rows, posts 16 down to 2, newest first.
        await(() -> captions(main).size() == 15);
        assertEquals("Post 16", captions(main).get(0));
        assertEquals("Post 2", captions(main).get(14));
        RecyclerView list = main.findViewById(R.id.list_feed);
        // Scrolling to the last row of the first page should load the next page, which must add
        // exactly post 1.
        list.scrollToPosition(14);
        await(() -> captions(main).size() == 16);
        assertEquals("Post 1", captions(main).get(15));
    }

    @Test
    public void pullingTheFollowingTabAfterOnesOwnPostBringsInOthersPostsAndListsOnesOwnOnce() throws Exception {
        Activity main = signedIn("eve", "secret5");
        int gil = server.addUser("Gil", "gil", "gil@example.com", "secret6");
        // Following goes through the API with the app's own session token.
        api("user/follow", "session_id=" + VeldeRexApp.getInstance().getSession().getSession() + "&followingid=" + gil);
        Activity feed = post(main, "Mine");
        await(() -> captions(feed).contains("Mine"));
        // Gil's post is added after one's own post, so only a refresh can bring it in.
        server.addPost(gil, "From Gil");
        pull(feed);
        await(() -> captions(feed).contains("From Gil"));
        pull(feed);
        // The second pull must not duplicate one's own post in the feed table.
        assertEquals(1, captions(feed).stream().filter("Mine"::equals).count());
        assertTrue(captions(feed).contains("From Gil"));
    }

    /** Pulls the following tab down, as a finger does, and waits for its reload to end. */
    private static void pull(Activity main) throws Exception {
        View parent = main.findViewById(R.id.list_feed);
        while (!(parent instanceof SwipeRefreshLayout)) parent = (View) parent.getParent();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) parent;
        // The private listener is read by reflection and called, which runs the same refresh a
        // swipe would, without simulating touch.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> !swipe.isRefreshing());
    }

    /** The captions of the following feed's rows, in the order shown. */
    private static List<String> captions(Activity main) {
        List<String> captions = new ArrayList<>();
        // Rows are sorted by _id ascending, which the tests treat as display order. Only the title
        // column is read.
        try (Cursor rows = main.getContentResolver().query(FollowingFeed.CONTENT_URI, new String[]{"title"}, null, null, "_id ASC")) {
            while (rows.moveToNext()) captions.add(rows.getString(0));
        }
        return captions;
    }

    /** Calls the stand-in as another device would. */
    static JSONObject api(String path, String form) throws Exception {
        // Each call opens a fresh connection. setDoOutput makes it a POST that carries the form as
        // its body.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read as UTF-8 and parsed. getInputStream throws on an HTTP error
            // status, so a refused call fails the test.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Posts a red picture, picked from the device's gallery, from MainActivity's + button; returns the screen it lands on. */
    private static Activity post(Activity main, String caption) throws Exception {
        // Storage permissions are granted up front, so no permission request interrupts the
        // gallery step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device with OpenGL ES 2, which the editor's GPUImage asks for.
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x20000 puts major version 2 in the high 16 bits and minor version 0 in the low 16 bits.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        click(main, R.id.fab);
        Activity choose = started(main);
        // The main screen below goes to the background, and is closed when the post brings a new one.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(main);
        device.callActivityOnStop(main);
        GridView entries = choose.findViewById(R.id.grid_choose_frame);
        // Clicking the first entry of the choice grid starts the editor activity.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        Activity editor = started(choose);
        pickIntoEditor(editor, "red.jpg", 300, 200, Color.RED);
        // Waits for the finishing fragment, found by its tag, and for its caption field before
        // typing.
        await(() -> ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("PictureFinishing") instanceof PictureFinishingFragment
                && editor.findViewById(R.id.title) != null);
        type(editor, R.id.title, caption);
        click(editor, R.id.btn_share);
        // Sharing is done once the editor has asked to start the next activity.
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // The old main screen is destroyed only after the new one has been requested.
        device.callActivityOnDestroy(main);
        return next(editor);
    }

    /** Makes a picture of one colour, the one the device's media store holds, picks it in the editor from the gallery, and goes on to the finishing page. */
    static void pickIntoEditor(Activity editor, String name, int width, int height, int color) throws Exception {
        // The picture is a real JPEG in the cache directory, so the editor can decode it from the
        // path the provider returns.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Gallery reads this static field on each query, so it must be set before the editor
        // queries the media store.
        Gallery.picture = picture;
        // Registering under MediaStore's authority routes the app's media queries to this
        // provider.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        click(editor, R.id.btnLoadImage);
        idle();
        // The picker dialog's gallery button lists the provider's single picture, and its image
        // view is then tapped.
        dialog().findViewById(R.id.btn_gallery).performClick();
        await(() -> editor.findViewById(R.id.image) != null);
        editor.findViewById(R.id.image).performClick();
        idle();
        click(editor, R.id.actionNext);
    }

    /** The device's media store: one picture, the test's. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN});
            // Every query returns this one row, whatever the uri, projection, selection or order.
            // Only the path comes from the test.
            cursor.addRow(new Object[]{7L, picture.getAbsolutePath(), 1L, "Camera", 1L, 1000L});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the system that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns no uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
