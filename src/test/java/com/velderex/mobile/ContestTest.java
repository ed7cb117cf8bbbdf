/*
 * Runs the contest flows end to end under Robolectric. The flows are: listing contests by tab,
 * joining from a gallery through terms, questionnaire and required inputs, joining from a post's
 * options, and the Twitter-link requirement. Tests sign users in against the test server, click
 * through real activities, and rebuild each started activity from the intent its caller started.
 * The helpers reply and startedIntent consume started intents from the shadow activity, so their
 * call order has to follow the order in which the app starts screens. gallery opens a fresh main
 * screen on each call, so it reports what the server holds at that moment. upload signs a user in
 * and posts a photo over HTTP, giving the feed a post to open options on.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.ContestFrameActivity;
import com.velderex.mobile.activity.ContestQuestionnaireActivity;
import com.velderex.mobile.activity.ContestTermActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.adapter.ContestGalleryAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ContestTest extends AppFlow {

    /** What a phone has: storage granted, and OpenGL ES 2.0, which the editor's GPUImage asks for. */
    @Before
    public void phone() {
        // Storage permissions are granted up front so the editor's picture picker does not stop to
        // ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is 2 << 16,
        // which reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    @Test
    public void theMenuListsRunningContestsAndTheOthersOnTheSecondTab() throws Exception {
        Activity main = signedIn("carla", "secret1");
        menu(main, 5);
        ViewPager pager = main.findViewById(R.id.viewpager);
        await(() -> tab(pager).contains("City Lights"));
        assertTrue(tab(pager).contains("Street Food"));
        assertFalse(tab(pager).contains("Autumn Leaves"));
        // Jumping without smooth scrolling moves scrollX at once, so page finds the second tab's
        // page on the next check.
        pager.setCurrentItem(1, false);
        await(() -> tab(pager).contains("Autumn Leaves"));
        assertFalse(tab(pager).contains("City Lights"));
    }

    @Test
    public void theCreateMenuOpensContestFramesAndAFrameOpensTheEditorForItsContest() throws Exception {
        Activity main = signedIn("dora", "secret1");
        click(main, R.id.fab);
        Activity choose = next(main);
        AdapterView<?> entries = choose.findViewById(R.id.grid_choose_frame);
        // Entry 4 of the creation grid is the one that leads to contest frames; its started intent
        // is used to build the frame screen.
        entries.performItemClick(null, 4, 4);
        // The controller is kept so the screen can be destroyed once the editor intent has been
        // read.
        ActivityController<?> screen = Robolectric.buildActivity(ContestFrameActivity.class, startedIntent(choose)).setup();
        Activity frames = (Activity) screen.get();
        View root = frames.getWindow().getDecorView();
        await(() -> texts(root).contains("City Lights frames"));
        row(root.findViewById(R.id.recycler_view), "City Lights frames").performClick();
        // After the category click, the first RecyclerView in the tree is expected to hold the
        // category's two frames.
        await(() -> first(root, RecyclerView.class) != null && first(root, RecyclerView.class).getChildCount() == 2);
        first(root, RecyclerView.class).getChildAt(0).findViewById(R.id.thumb).performClick();
        Intent editor = startedIntent(frames);
        screen.pause().stop().destroy(); // its frame list reloads no more
        assertEquals(PictureEditorActivity.class.getName(), editor.getComponent().getClassName());
        // Here the contest id travels as a string extra named ctst, and the frame's category sits
        // in a ContentValues parcel.
        assertEquals("1", editor.getStringExtra("ctst"));
        assertEquals("71", editor.getStringExtra("frameId"));
        assertEquals("7", ((ContentValues) editor.getParcelableExtra("frame")).getAsString("categoryid"));
    }

    @Test
    public void aContestRowOpensItsTermsPageAndItsGallery() throws Exception {
        Activity main = signedIn("emil", "secret1");
        menu(main, 5);
        ViewPager pager = main.findViewById(R.id.viewpager);
        await(() -> tab(pager).contains("Street Food"));
        clickText(row(pager, "Street Food"), main.getString(R.string.term_condition));
        Activity terms = next(main);
        assertTrue(terms instanceof ContestTermActivity);
        String page = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page is fetched over HTTP and must contain the terms text; the URL is the assert
        // message, so a failure shows which page was loaded.
        assertTrue(page, new String(new URL(page).openStream().readAllBytes(), "UTF-8").contains("Contest terms"));
        clickText(row(pager, "Street Food"), main.getString(R.string.gallery));
        Activity gallery = next(main);
        await(() -> gallery.findViewById(R.id.btn_join_contest).isShown());
        // Street Food has no entries yet, so its gallery adapter is empty once the join button
        // shows.
        assertEquals(0, ((AdapterView<?>) gallery.findViewById(R.id.grid_gallery)).getAdapter().getCount());
    }

    @Test
    public void joiningFromTheGalleryTakesTermsAndRequirementsThenAPhotoInTheContestFrameShowsInTheGallery() throws Exception {
        Activity main = signedIn("fern", "secret1");
        menu(main, 5);
        ViewPager pager = main.findViewById(R.id.viewpager);
        await(() -> tab(pager).contains("City Lights"));
        clickText(row(pager, "City Lights"), main.getString(R.string.gallery));
        Activity gallery = next(main);
        await(() -> gallery.findViewById(R.id.btn_join_contest).isShown());
        click(gallery, R.id.btn_join_contest);
        Activity terms = started(gallery);
        click(terms, R.id.btn_agree);
        // Agreeing finishes the terms screen; handing its result to the gallery makes the gallery
        // start the questionnaire.
        Activity questionnaire = reply(gallery, terms);
        assertTrue(questionnaire instanceof ContestQuestionnaireActivity);
        click(questionnaire, R.id.btn_submit);
        // Submitting with no answer selected only toasts and leaves the questionnaire open.
        assertEquals(questionnaire.getString(R.string.act_questionnaire_incomplete), ShadowToast.getTextOfLatestToast());

        // Back from the questionnaire unanswered: the requirements page refuses to go on.
        shadowOf(gallery).receiveResult(new Intent(gallery, ContestQuestionnaireActivity.class), Activity.RESULT_CANCELED, null);
        // btnSubmit belongs to the requirements page, which is now on the gallery screen.
        click(gallery, R.id.btnSubmit);
        assertEquals(gallery.getString(R.string.error_questionnaire_answer), alert());
        click(gallery, R.id.lblFillQuestionnaire);
        questionnaire = started(gallery);
        // The idle lets the spinner's selection listener run before submit reads the answer.
        first(questionnaire.getWindow().getDecorView(), Spinner.class).setSelection(2);
        idle();
        click(questionnaire, R.id.btn_submit);
        // With an answer given, the questionnaire's result starts nothing new from the gallery, so
        // reply returns null.
        assertNull(reply(gallery, questionnaire));

        // The city is asked for and required; the camera is optional.
        assertEquals("Your city", ((TextView) gallery.findViewById(R.id.lblInput1)).getText().toString());
        click(gallery, R.id.btnSubmit);
        assertEquals(gallery.getString(R.string.error_input_code), alert());
        type(gallery, R.id.txtInput1, "Lisbon");
        click(gallery, R.id.btnSubmit);
        idle();
        // A valid city makes the gallery start the frame screen, with the answers and input passed
        // along as extras.
        Intent frames = startedIntent(gallery);
        assertEquals(ContestFrameActivity.class.getName(), frames.getComponent().getClassName());
        assertEquals(1, frames.getIntExtra("ctst", 0));
        // Spinner position 2 comes back as answer "1" for question q1.
        assertEquals("{\"q1\":\"1\"}", frames.getStringExtra("contestAnswer"));
        assertEquals("Lisbon", frames.getStringExtra("contestInput1"));

        // A frame of the contest, a photo in it, and the post joins the contest from the feed.
        ActivityController<ContestFrameActivity> screen = Robolectric.buildActivity(ContestFrameActivity.class, frames).setup();
        Activity frame = screen.get();
        await(() -> first(frame.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 2);
        first(frame.getWindow().getDecorView(), RecyclerView.class).getChildAt(1).findViewById(R.id.thumb).performClick();
        Activity editor = started(frame);
        // Destroying the frame screen stops its list from reloading while the editor works.
        screen.pause().stop().destroy(); // its frame list reloads no more
        Activity feed = postFromEditor(editor);
        assertTrue(feed instanceof MainActivity);
        // The expected toast is the success string, formatted with the lower-cased word for photo
        // and the contest name.
        String joined = feed.getString(R.string.message_success_join_contest, feed.getString(R.string.photo).toLowerCase(), "City Lights");
        await(() -> ShadowToast.showedToast(joined));
        List<String> entries = gallery("City Lights");
        assertEquals(1, entries.size());
        // The entry's picture: the frame's border, and the photo in its see-through middle.
        JSONObject media = new JSONObject(PostPhotoTest.api("media/detail", "session_id=" + VeldeRexApp.getInstance().getSession().getSession()
                + "&photoid=" + entries.get(0)).getString("media"));
        Bitmap entry = BitmapFactory.decodeStream(new URL(media.getString("photo")).openStream());
        // The corner pixel must match the frame's border colour. The centre must match the dark
        // grey photo that postFromEditor placed.
        assertTrue(EditorTest.near(entry.getPixel(1, 1), 0xc82828));
        assertTrue(EditorTest.near(entry.getPixel(entry.getWidth() / 2, entry.getHeight() / 2), Color.DKGRAY));
    }

    @Test
    public void aPostWithoutTheContestsFrameIsSentToTheFrameRequirementFirst() throws Exception {
        // The post opened here is not in the contest's frame, so the editor shows the frame
        // requirement instead of the input form.
        Activity editor = joinFromOptions("jack", "City Lights");
        await(() -> editor.findViewById(R.id.deskripsi1_requirements_contest) != null
                && editor.findViewById(R.id.deskripsi1_requirements_contest).isShown());
        click(editor, R.id.button);
        Intent frames = startedIntent(editor);
        assertEquals(ContestFrameActivity.class.getName(), frames.getComponent().getClassName());
        // The frame screen is asked for the contest's category as a string extra.
        assertEquals("1", frames.getStringExtra("categoryId"));
    }

    /** Puts a picture from the device's gallery into the editor, then posts it; returns the screen the post lands on. */
    private static Activity postFromEditor(Activity editor) throws Exception {
        // pickIntoEditor feeds a 300 by 300 dark grey picture, which the contest test later finds
        // in the middle of the entry.
        PostPhotoTest.pickIntoEditor(editor, "night.jpg", 300, 300, Color.DKGRAY);
        // Both the finishing fragment and its share button must exist before the click, or the
        // click would find no view.
        await(() -> ((FragmentActivity) editor).getSupportFragmentManager().findFragmentByTag("PictureFinishing") != null
                && editor.findViewById(R.id.btn_share) != null);
        click(editor, R.id.btn_share);
        return started(editor);
    }

    @Test
    public void aPostEntersAContestFromItsOptionsOnceTheRequiredInputIsGivenThenShowsInTheGalleryOnce() throws Exception {
        Activity editor = joinFromOptions("hana", "Street Food");
        await(() -> editor.findViewById(R.id.layoutInput1) != null && editor.findViewById(R.id.layoutInput1).isShown());
        assertEquals("Name of the dish", ((TextView) editor.findViewById(R.id.lblInput1)).getText().toString());
        type(editor, R.id.txtInput1, "Pastel de nata");
        click(editor, R.id.btnSubmit);
        // A successful join finishes the editor, which is what this wait checks.
        await(editor::isFinishing);
        List<String> gallery = gallery("Street Food");
        assertEquals(1, gallery.size());

        // The same post a second time is refused as already entered.
        joinFromOptions(null, "Street Food");
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("already"));
        // The gallery holds the same single entry after the refused second attempt.
        assertEquals(gallery, gallery("Street Food"));
    }

    @Test
    public void aContestSharedThroughTwitterRefusesTheEntryUntilTheAccountIsLinked() throws Exception {
        Activity editor = joinFromOptions("ivan", "Night Run");
        await(() -> editor.findViewById(R.id.twContainer) != null && editor.findViewById(R.id.twContainer).isShown());
        click(editor, R.id.btnSubmit);
        // Twenty rounds of idling, each with a 20 ms sleep, give background work about 400 ms to
        // answer before the checks.
        for (int i = 0; i < 20; i++, Thread.sleep(20)) idle();
        assertFalse(editor.isFinishing());
        // The submit's progress dialog must be gone, or it would block the Twitter link button.
        assertFalse(dialog().isShowing()); // the submit's progress leaves the Twitter step free
        click(editor, R.id.connectTw); // no Twitter account answers
        for (int i = 0; i < 20; i++, Thread.sleep(20)) idle();
        click(editor, R.id.btnSubmit);
        for (int i = 0; i < 20; i++, Thread.sleep(20)) idle();
        assertFalse(editor.isFinishing());
        // An active session is set on the Twitter SDK's session manager, so the next link attempt
        // finds an account. The token values are arbitrary.
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("token", "secret"), 42L, "ivan_runs"));
        click(editor, R.id.connectTw);
        for (int i = 0; i < 20; i++, Thread.sleep(20)) idle();
        click(editor, R.id.btnSubmit);
        await(editor::isFinishing);
        assertEquals(1, gallery("Night Run").size());
    }

    /**
     * Signs the user in (a new one, with a photo posted, when named; else the one signed in), then joins the contest through the post's options in the following
     * feed; returns the editor screen the join opens.
     */
    private static Activity joinFromOptions(String user, String contest) throws Exception {
        // The contest is chosen from the editor that the post's Join a Contest option opens.
        Activity main;
        if (user == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        } else {
            // A new user gets a photo posted from outside the app first, so the feed has a post
            // with an options button.
            server.addUser(user, user, user + "@example.com", "secret1");
            upload(user);
            Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
            click(auth, R.id.login);
            idle();
            main = signIn(auth, user, "secret1");
        }
        View feed = main.findViewById(R.id.main_container);
        // findViewById returns the first match in the tree, so the first post's options button is
        // the one used.
        await(() -> feed.findViewById(R.id.buttonOption) != null && feed.findViewById(R.id.buttonOption).isShown());
        feed.findViewById(R.id.buttonOption).performClick();
        idle();
        await(() -> dialog() != null && dialog().findViewById(R.id.tv_jointacontest) != null);
        dialog().findViewById(R.id.tv_jointacontest).performClick();
        Activity editor = started(main);
        View root = editor.getWindow().getDecorView();
        await(() -> texts(root).contains(contest));
        // The contest row is looked for in the first RecyclerView of the editor's screen.
        row(first(root, RecyclerView.class), contest).performClick();
        return editor;
    }

    /** The photos in the contest's gallery, opened from the menu's contest list. */
    private static List<String> gallery(String contest) throws Exception {
        // A fresh main screen is used on each call so the gallery reflects the server's current
        // entries.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, 5);
        ViewPager pager = main.findViewById(R.id.viewpager);
        await(() -> tab(pager).contains(contest));
        clickText(row(pager, contest), main.getString(R.string.gallery));
        Activity gallery = next(main);
        AdapterView<?> grid = gallery.findViewById(R.id.grid_gallery);
        await(() -> gallery.findViewById(R.id.btn_join_contest).isShown());
        // The extra idling lets a late gallery load finish after the join button has shown.
        for (int i = 0; i < 20; i++, Thread.sleep(20)) idle();
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Only ContestPost items count; any other item the adapter holds is skipped. Ids are
            // compared as strings.
            if (item instanceof ContestGalleryAdapter.ContestPost) photos.add(String.valueOf(((ContestGalleryAdapter.ContestPost) item).getPhotoId()));
        }
        return photos;
    }

    /** Posts a photo for the user from another device, through the stand-in's sign-in and upload paths. */
    private static void upload(String user) throws Exception {
        // Signs in with the user name in the email field, as the server accepts it, and reads the
        // session id from the JSON reply.
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/user/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            // The form body is not URL-encoded, so this only works for user names with URL-safe
            // characters.
            out.write(("email=" + user + "&password=secret1").getBytes(StandardCharsets.UTF_8));
        }
        String session = new JSONObject(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("session");
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/photo/upload").openConnection();
        upload.setDoOutput(true);
        // The boundary "part" must match the --part delimiters written below. The final delimiter
        // ends with two dashes.
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--part\r\nContent-Disposition: form-data; name=\"session_id\"\r\n\r\n" + session
                    + "\r\n--part\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"photo.png\"\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // The PNG path is relative to the working directory the tests run in.
            out.write(Files.readAllBytes(Paths.get("stubs/server/data/files/placeholder.png")));
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals(200, upload.getResponseCode());
    }

    /** Hands the finished activity's result back to the one that asked; returns what that starts next. */
    private static Activity reply(Activity to, Activity finished) throws Exception {
        assertTrue(finished.isFinishing());
        // The finished screen's own intent stands for the request, and its result code and data
        // are copied over from its shadow.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Ten rounds of about 20 ms let the receiving screen act on the result before the check
        // for a started activity.
        for (int i = 0; i < 10; i++, Thread.sleep(20)) idle();
        // peekNextStartedActivity leaves the intent in place, so next can still consume it when
        // one exists.
        return shadowOf(to).peekNextStartedActivity() == null ? null : next(to);
    }

    /** The message of the latest alert, which it then closes. */
    private static String alert() throws Exception {
        // Waits until the dialog is both created and showing. The message is read from the
        // platform's message id before the dialog is dismissed.
        await(() -> dialog() != null && dialog().isShowing());
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        dialog().dismiss();
        return message;
    }

    /** The item of the list (or of the pager's page on screen) that shows the text. */
    private static View row(View list, String text) {
        // For a pager, the search runs in the RecyclerView of the page on screen; when the text is
        // missing, the error lists what was shown.
        if (list instanceof ViewPager) list = first(page((ViewPager) list), RecyclerView.class);
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (texts(((ViewGroup) list).getChildAt(i)).contains(text)) return ((ViewGroup) list).getChildAt(i);
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** The intent of the activity that the given one starts next. */
    private static Intent startedIntent(Activity from) throws Exception {
        // Peeking waits without consuming the intent; getNextStartedActivity then removes it, so
        // the next call sees the one after.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The texts of the pager's page on screen. */
    private static List<String> tab(ViewPager pager) {
        return texts(page(pager));
    }

    /**
     * Picks the child whose left edge equals the pager's scroll offset. For example, with
     * 1080-pixel pages after moving to item 1, scrollX is 1080 and the second page, whose left is
     * 1080, is chosen. Zero-width children are skipped, and null comes back when none matches.
     */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0) return page;
        }
        return null;
    }
}
