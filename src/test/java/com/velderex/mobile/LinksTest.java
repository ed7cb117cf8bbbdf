/*
 * Drives the app end to end under Robolectric through its push and link entry points. Push data
 * goes straight to the app's messaging listener service. The posted notification is read back from
 * the shadow NotificationManager, and its content intent is fired to build the
 * PushNotificationActivity it starts. Links travel the same road as a marketing push carrying only
 * deeplink and mp_message, so each link test checks the Intent that activity starts next, and some
 * build that target to check the page it shows. Other tests resolve VIEW links against the
 * manifest and drive web view clients, the creation tutorial and the install-referrer broadcast.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.ChooseFrameActivity;
import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.NotificationActivitiesActivity;
import com.velderex.mobile.activity.PushNotificationActivity;
import com.velderex.mobile.activity.SearchActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.data.User;
import com.velderex.mobile.service.FirebaseInstanceIDListenerService;
import com.velderex.mobile.service.FirebaseNotificationListenerService;
import com.velderex.mobile.service.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.PushArea;

/**
 * The tests take the server fixture and the sign-in, wait and activity helpers from AppFlow; all
 * notification helpers below share the application's one NotificationManager.
 */
public class LinksTest extends AppFlow {

    // Push: the token, the notification and where a tap leads.

    @Test
    public void pushTokenIsSentSignedOutThenUpdatedForTheSignedInUser() throws Exception {
        // The push area of the server fixture records which user each registered token belongs to.
        PushArea push = server.area(PushArea.class);
        refreshToken("token-1");
        // Before anyone signs in, the token is registered with no signed-in owner; registration
        // reaches the server later, so the check waits on it.
        await(() -> "".equals(push.owner("token-1")));
        signedIn("tia", "secret1");
        // A token refreshed after sign-in must be registered again, now under the signed-in user's
        // name.
        refreshToken("token-2");
        await(() -> "tia".equals(push.owner("token-2")));
    }

    @Test
    public void aPushedFollowShowsItsNotificationAndOpensTheFollowersProfile() throws Exception {
        // addUser returns the new user's id, which is used both as the push's userid and to build
        // the expected profile URI.
        int ana = server.addUser("Ana Lima", "ana", "ana@example.com", "secret1");
        signedIn("paul", "secret1");
        // viewid is the signed-in user's own id, so the push is meant for this viewer and is
        // shown.
        notify(new JSONObject().put("event", 3).put("userid", ana).put("name", "Ana Lima").put("avatar", "").put("viewid", me()));
        Notification shown = only();
        assertEquals("Ana Lima", shown.extras.getString(Notification.EXTRA_TITLE));
        // The expected body is the follower string formatted with no name, trimmed and given a
        // capital first letter.
        String text = app().getString(R.string.notif_new_follower, "").trim(); // the sender is the title
        assertEquals(text.substring(0, 1).toUpperCase() + text.substring(1), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping builds PushNotificationActivity, which starts the profile page; its fragment
        // must carry the follower's user URI.
        Activity profile = next(tap(shown));
        assertEquals(User.buildUri(ana), page(profile).getArguments().getParcelable("uri"));
    }

    @Test
    public void pushesForSomeoneElseOrWhileSignedOutShowNothing() throws Exception {
        int ana = server.addUser("Ana Lima", "ana", "ana@example.com", "secret1");
        JSONObject follow = new JSONObject().put("event", 3).put("userid", ana).put("name", "Ana Lima").put("avatar", "");
        // While signed out the push is dropped, so nothing is posted.
        notify(follow);
        assertTrue(notifications().isEmpty());
        signedIn("paul", "secret1");
        // put changes follow itself, so this second push carries a viewid naming the other user
        // rather than the viewer; it is dropped too.
        notify(follow.put("viewid", ana));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aPrivateMessageOpensTheConversationAndSeveralPendingOpenTheActivities() throws Exception {
        int ana = server.addUser("Ana Lima", "ana", "ana@example.com", "secret1");
        signedIn("paul", "secret1");
        notify(new JSONObject().put("event", 8).put("userid", ana).put("name", "Ana Lima").put("avatar", "")
                .put("extinf", new JSONObject().put("message", "see you at the walk")));
        // A single message notification opens the conversation directly, with the sender's id
        // passed as the string extra fromid.
        Activity conversation = next(tap(only()));
        assertTrue(conversation instanceof DetailMessageActivity);
        assertEquals(String.valueOf(ana), conversation.getIntent().getStringExtra("fromid"));

        // Clears the message notification so that only() below counts just the two new pushes.
        notificationManager().cancelAll();
        notify(new JSONObject().put("event", 2).put("userid", ana).put("name", "Ana Lima").put("avatar", "").put("photoid", 11));
        notify(new JSONObject().put("event", 3).put("userid", ana).put("name", "Ana Lima").put("avatar", ""));
        // Two different pending pushes end up as one posted notification, since only() demands
        // exactly one, and its tap opens the activities list rather than either push's own page.
        assertTrue(next(tap(only())) instanceof NotificationActivitiesActivity);
    }

    @Test
    public void serverNewsShowsOnMainAndAGroupEventOpensTheGroup() throws Exception {
        int ana = server.addUser("Ana Lima", "ana", "ana@example.com", "secret1");
        signedIn("paul", "secret1");
        // This push carries a sender, subject and message but no userid.
        notify(new JSONObject().put("event", 5).put("sender", "VeldeRex").put("subject", "Maintenance").put("message", "Back at nine"));
        // Its tap opens the main screen, which shows the subject and message in a dialog.
        Activity main = next(tap(only()));
        assertTrue(main instanceof MainActivity);
        assertTrue(texts(dialog().getWindow().getDecorView()).containsAll(List.of("Maintenance", "Back at nine")));

        notificationManager().cancelAll();
        // A raw data message without the notification wrapper that notify() adds; the group and
        // the sender come as nested objects.
        push(Map.of("message", new JSONObject().put("event", 52).put("group", new JSONObject().put("_id", "g1").put("name", "Walkers"))
                .put("frm", new JSONObject().put("userid", ana).put("name", "Ana Lima").put("avatar", "")).toString()));
        Notification shown = only();
        // The group's name, not the sender's, becomes the title.
        assertEquals("Walkers", shown.extras.getString(Notification.EXTRA_TITLE));
        // The started intent is read without building the activity, since only its extras are
        // checked: the group content URI, the group id and the event number under notifEvent.
        Intent group = shadowOf(tap(shown)).getNextStartedActivity();
        assertEquals(Group.CONTENT_URI, group.getParcelableExtra("uri"));
        assertEquals("g1", group.getStringExtra("groupid"));
        assertEquals(52, group.getIntExtra("notifEvent", 0));
    }

    // Links: a pushed velderex:// link goes through Utils.handleUriVelderexScheme.

    @Test
    public void linksToPostsPeopleStoriesContestsAndGroupsOpenTheirPages() throws Exception {
        signedIn("lia", "secret1");
        // Each value holds the expected fragment's simple name, the argument key to read and the
        // value that key must hold.
        Map<String, Object[]> pages = new HashMap<>();
        // A post's detail page gets the bare media content URI under uri, not one built from the
        // id.
        pages.put("velderex://detail/11", new Object[]{"MediaDetailFragment", "uri", Media.CONTENT_URI});
        pages.put("velderex://profile/2", new Object[]{"ProfileFragment", "uri", User.buildUri(2)});
        pages.put("velderex://comment/11", new Object[]{"CommentFragment", "photoid", "11"});
        pages.put("velderex://commentlist/12", new Object[]{"CommentFragment", "photoid", "12"});
        // Like lists are told apart by isText: false for a post's list, true for the group list
        // further down.
        pages.put("velderex://likelist/11", new Object[]{"LikeFragment", "isText", false});
        pages.put("velderex://share/11", new Object[]{"ShareFragment", "photoID", "11"});
        // Group links pass their id on unchanged as a string, so ids that are not numbers work.
        pages.put("velderex://group_comment/ft1", new Object[]{"CommentFragment", "photoid", "ft1"});
        pages.put("velderex://groupcommentlist/ft2", new Object[]{"CommentFragment", "photoid", "ft2"});
        pages.put("velderex://grouplikelist/ft1", new Object[]{"LikeFragment", "isText", true});
        pages.put("velderex://group_share/ft3", new Object[]{"ShareFragment", "photoID", "ft3"});
        pages.put("velderex://hashtag/photowalk", new Object[]{"HashtagFragment", "hashtag", "photowalk"});
        pages.put("velderex://story/7", new Object[]{"StoryDetailFragment", "uri", Story.buildUri(7)});
        pages.put("velderex://contest/3", new Object[]{"ContestGalleryFragment", "uri", Contest.buildUri(3)});
        pages.put("velderex://group/g1", new Object[]{"GroupDetailFragment", "groupid", "g1"});
        // For each link, the intent must target SingleFragmentToolbarActivity; building it then
        // shows which fragment it hosts and what that fragment received under the key.
        for (Map.Entry<String, Object[]> link : pages.entrySet()) {
            Intent intent = link(link.getKey());
            assertEquals(link.getKey(), SingleFragmentToolbarActivity.class.getName(), intent.getComponent().getClassName());
            Fragment page = page(Robolectric.buildActivity(SingleFragmentToolbarActivity.class, intent).setup().get());
            assertEquals(link.getKey(), link.getValue()[0], page.getClass().getSimpleName());
            assertEquals(link.getKey(), link.getValue()[2], page.getArguments().get((String) link.getValue()[1]));
        }
    }

    @Test
    public void linksToPagesOfMainOpenThemOnMain() throws Exception {
        signedIn("lia", "secret1");
        Map<String, String> pages = new HashMap<>();
        pages.put("velderex://board", "BoardsPagerFragment");
        pages.put("velderex://topup", "TopUpMixCreditFragment");
        pages.put("velderex://contest", "ContestFragment");
        pages.put("velderex://offaccounts", "OfficialAccountFragment");
        pages.put("velderex://group", "FeedFragment");
        pages.put("velderex://privatemessage", "PMFragment");
        for (Map.Entry<String, String> link : pages.entrySet()) {
            Intent intent = link(link.getKey());
            // The started intent carries the parsed link as deeplinkuri, and MainActivity built
            // from it must put the matching page in its main container.
            assertEquals(Uri.parse(link.getKey()), intent.getParcelableExtra("deeplinkuri"));
            Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(link.getKey(), link.getValue(), page.getClass().getSimpleName());
        }
    }

    @Test
    public void linksToTheShopAndToCreatingOpenThemAtTheirPage() throws Exception {
        signedIn("lia", "secret1");
        Intent frames = link("velderex://frame/4");
        assertEquals(ShopActivity.class.getName(), frames.getComponent().getClassName());
        // A frame link opens the shop at the frame menu, with the path passed as a string
        // categoryId.
        assertEquals(ShopActivity.FLAG_FRAME, frames.getIntExtra("targetMenu", 0));
        assertEquals("4", frames.getStringExtra("categoryId"));
        assertEquals(ShopActivity.FLAG_STICKER, link("velderex://sticker/2").getIntExtra("targetMenu", 0));
        // The package link's targetMenu is checked as the literal 5, as no constant is used for
        // it.
        assertEquals(5, link("velderex://package").getIntExtra("targetMenu", 0));
        // packageid passes its path as categoryId, the same extra the frame link uses.
        assertEquals("9", link("velderex://packageid/9").getStringExtra("categoryId"));
        assertEquals(ShopActivity.class.getName(), link("velderex://shop").getComponent().getClassName());
        Intent create = link("velderex://create/picture");
        assertEquals(ChooseFrameActivity.class.getName(), create.getComponent().getClassName());
        // The create links pick the editor page through targetPage: 1 for picture, 3 for video.
        assertEquals(1, create.getIntExtra("targetPage", 0));
        assertEquals(3, link("velderex://create/video").getIntExtra("targetPage", 0));
    }

    @Test
    public void linksToSearchActivitiesSettingsMessagesAndSignIn() throws Exception {
        // Checked before signing in, so the sign-in link resolves while signed out.
        Intent login = link("velderex://login");
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AuthActivity.PAGE_LOGIN, login.getIntExtra(AuthActivity.ARGS_PAGE, -1));
        signedIn("lia", "secret1");
        assertEquals(SearchActivity.class.getName(), link("velderex://search").getComponent().getClassName());
        Intent notifications = link("velderex://notifications");
        assertEquals(NotificationActivitiesActivity.class.getName(), notifications.getComponent().getClassName());
        // Both activity links open NotificationActivitiesActivity, told apart by targetPage: 0
        // here, 1 for followingactivities.
        assertEquals(0, notifications.getIntExtra("targetPage", -1));
        assertEquals(1, link("velderex://followingactivities").getIntExtra("targetPage", -1));
        assertEquals(SettingActivity.class.getName(), link("velderex://settings").getComponent().getClassName());
        // With an id, privatemessage opens that conversation; without one it opens the messages
        // page on main, as tested above.
        Intent message = link("velderex://privatemessage/5");
        assertEquals(DetailMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("5", message.getStringExtra("fromid"));
    }

    @Test
    public void browserAndJobLinksOpenWebPagesAndAnUnknownHostOrPostIdNothing() throws Exception {
        signedIn("lia", "secret1");
        // The job link's url comes from the app's stored job URL, so it is set before pushing.
        VeldeRexApp.getInstance().setVelderexJobUrl(JOBS);
        // The path is percent-encoded; it is decoded and, lacking a scheme, given http, as the
        // expected url shows.
        Intent browser = link("velderex://browser/127.0.0.1:8089%2Ffiles%2Fphotowalk.html");
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/files/photowalk.html", browser.getStringExtra("url"));
        Intent job = link("velderex://picmixjob");
        assertEquals(JOBS, job.getStringExtra("url"));
        // The job link uses the key target_page, not the targetPage used by the other links.
        assertEquals(2, job.getIntExtra("target_page", 0));
        // An unknown host starts nothing after the tap, so the next started intent is null.
        assertNull(link("velderex://nosuchpage/1"));
        // Nor does a link to a post whose id is no number.
        assertNull(link("velderex://detail/latest"));
    }

    @Test
    public void viewLinksFromOutsideReachTheActivitiesTheManifestNames() throws Exception {
        signedIn("lia", "secret1");
        // Each host that an activity reads from its link resolves to that activity alone.
        Map<String, Class<?>> readers = new HashMap<>(Map.of("login", AuthActivity.class, "create", ChooseFrameActivity.class,
                "hashtag", SearchActivity.class, "settings", SettingActivity.class, "browser", WebViewActivity.class));
        // Every post and group comment, like and share host resolves to
        // SingleFragmentToolbarActivity.
        for (String host : "detail profile comment group_comment share group_share likelist grouplikelist commentlist groupcommentlist".split(" ")) {
            readers.put(host, SingleFragmentToolbarActivity.class);
        }
        for (Map.Entry<String, Class<?>> reader : readers.entrySet()) {
            // A path segment is added so that hosts needing an id match; the result must be
            // exactly the one activity, so a second filter for the same host would fail.
            assertEquals(reader.getKey(), List.of(reader.getValue().getName()), handlers("velderex://" + reader.getKey() + "/1"));
        }
        // A host with no filter resolves to no activity at all.
        assertEquals(List.of(), handlers("velderex://nosuchpage"));

        // From here each reader is built from a browsable VIEW intent, as an outside app would
        // send it, to check it reads its own link.
        Activity login = Robolectric.buildActivity(AuthActivity.class, view("velderex://login")).setup().get();
        assertTrue(login.findViewById(R.id.email).isShown() && login.findViewById(R.id.button_login).isShown());
        Activity search = Robolectric.buildActivity(SearchActivity.class, view("velderex://hashtag/photowalk")).setup().get();
        // A hashtag link fills the search query with the tag prefixed by a hash sign.
        assertEquals("#photowalk", ((SearchView) search.findViewById(R.id.search_view)).getQuery().toString());
        Activity profile = Robolectric.buildActivity(SingleFragmentToolbarActivity.class, view("velderex://profile/2")).setup().get();
        assertEquals(User.buildUri(2), page(profile).getArguments().getParcelable("uri"));
        Activity create = Robolectric.buildActivity(ChooseFrameActivity.class, view("velderex://create/picture")).setup().get();
        assertTrue(create.findViewById(R.id.grid_choose_frame) != null);
        // Here the path is a full encoded URL with its scheme, loaded as it decodes.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, view("velderex://browser/http%3A%2F%2F127.0.0.1%3A8089%2F")).setup().get();
        assertEquals("http://127.0.0.1:8089/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // Web pages.

    @Test
    public void aMailLinkOnAPageReachedFromAnotherOpensTheMailNotTheEarlierPage() throws Exception {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, view("velderex://browser/http%3A%2F%2F127.0.0.1%3A8089%2F")).setup().get();
        WebView page = web.findViewById(R.id.webview);
        // The first override moves within the page; the mail link comes from the page reached that
        // way.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8089/files/photowalk.html");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:team@example.com");
        // getNextStartedActivity takes the most recently started intent, so the last activity
        // started must be the mail view.
        assertEquals(Uri.parse("mailto:team@example.com"), shadowOf(web).getNextStartedActivity().getData());
    }

    @Test
    public void theJobEntryIsLeftOutOfTheMenuWhileTheServersSwitchIsOff() throws Exception {
        // With the server's switch not set, the left menu's job entry, found by its tag, is
        // hidden.
        assertEquals(View.GONE, signedIn("jo", "secret1").findViewById(R.id.left_menu).findViewWithTag("11").getVisibility());
    }

    @Test
    public void jobPageFromTheMenuRoutesItsLinks() throws Exception {
        // The switch is set before signing in, so the main screen's menu is built with the job
        // entry visible.
        VeldeRexApp.getInstance().setVelderexJobShow(1);
        Activity main = signedIn("jo", "secret1");
        // The job URL is set after sign-in but before the entry is opened, which is when the page
        // reads it.
        VeldeRexApp.getInstance().setVelderexJobUrl(JOBS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_menu).findViewWithTag("11").getVisibility());
        WebViewActivity jobs = (WebViewActivity) menu(main, 11);
        WebView view = jobs.findViewById(R.id.webview);
        assertEquals(JOBS, shadowOf(view).getLastLoadedUrl());
        // The job page is loaded with the session id in the VELDEREX_SESS header.
        assertEquals(VeldeRexApp.getInstance().getSession().getSession(), shadowOf(view).getLastAdditionalHttpHeaders().get("VELDEREX_SESS"));

        // App links clicked in the job page are routed like pushed links, here starting the
        // profile with its user URI.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "velderex://profile/2");
        Intent profile = shadowOf(jobs).getNextStartedActivity();
        assertEquals(User.buildUri(2), profile.getParcelableExtra("uri"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, JOBS + "?page=2"); // the job site stays here
        assertEquals(JOBS + "?page=2", shadowOf(view).getLastLoadedUrl());
        // A page outside the job site finishes the job page and opens a new WebViewActivity that
        // loads it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/files/photowalk.html");
        Activity other = next(jobs); // another site opens in a page of its own
        assertTrue(jobs.isFinishing());
        assertEquals("http://127.0.0.1:8089/files/photowalk.html", shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl());

        // The browser menu item hands the current page to an outside VIEW intent.
        shadowOf(other).clickMenuItem(R.id.action_browser);
        Intent outside = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8089/files/photowalk.html"), outside.getData());
        WebView otherView = other.findViewById(R.id.webview);
        // The closebrowser link finishes the web page.
        shadowOf(otherView).getWebViewClient().shouldOverrideUrlLoading(otherView, "velderex://closebrowser");
        assertTrue(other.isFinishing());
    }

    // The tutorial and the install referrer.

    @Test
    public void creationTutorialAfterSignUpLeadsToTheEditorAndItsPages() throws Exception {
        AuthActivity registered = Robolectric.buildActivity(AuthActivity.class).setup().get();
        registered.onLoginSuccessedFromRegister(); // where a registration ends
        Activity main = next(registered);
        // The floating button on main opens the creation screen, where the first visit shows the
        // tutorial overlay.
        click(main, R.id.fab);
        Activity create = next(main);
        assertTrue(create.findViewById(R.id.rel_tutorial).isShown());
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(create, R.id.rel_tutorial);
        ConfigurationInfo gl = new ConfigurationInfo(); // the editor's GPUImage asks for OpenGL ES 2.0, as a phone has
        gl.reqGlEsVersion = 0x20000;
        // Set before next(create) builds the editor that the tutorial tap started.
        shadowOf(app().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        Activity editor = next(create);
        // The editor is started with isShowTutorial and shows its own tutorial overlay.
        assertTrue(editor.getIntent().getBooleanExtra("isShowTutorial", false) && editor.findViewById(R.id.rel_tutorial).isShown());
        GridView grid = create.findViewById(R.id.grid_choose_frame); // the single-photo editor has the tutorial under its help button
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity single = next(create);
        click(single, R.id.actionHelp);
        // The help button opens the tutorial activity, kept for the pager checks below.
        Activity tutorial = next(single);
        click(main, R.id.fab); // once only
        assertFalse(next(main).findViewById(R.id.rel_tutorial).isShown());

        android.support.v4.view.ViewPager pages = tutorial.findViewById(R.id.viewpager_tutorial);
        // The tutorial pager holds three pages.
        assertEquals(3, pages.getAdapter().getCount());
        // The captions are looked up by raw resource id; the first one must appear among the
        // pager's texts.
        String[] captions = app().getResources().getStringArray(2130903049);
        assertTrue(texts(pages).contains(captions[0]));
        // Clicking the first page closes the tutorial.
        pages.getChildAt(0).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void installReferrerReachesMixpanel() throws Exception {
        // Addressed to the app's own package, so its receiver gets the referrer broadcast.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=friends&utm_campaign=spring"));
        // The broadcast is delivered during idle, before the preferences are read.
        idle();
        // The Mixpanel library stores each referrer parameter under its own key in this
        // preferences file.
        Map<String, ?> referral = app().getSharedPreferences("com.mixpanel.android.mpmetrics.ReferralInfo", 0).getAll();
        assertEquals("friends", referral.get("utm_source"));
        assertEquals("spring", referral.get("utm_campaign"));
    }

    /**
     * The job site's page, used as the server-given job URL and as the base for in-site links.
     */
    private static final String JOBS = "http://127.0.0.1:8089/files/jobs.html";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int me() {
        // The signed-in user's id from the current session, used to address a push to the viewer.
        return VeldeRexApp.getInstance().getSession().getUserid();
    }

    /**
     * The push service issues a new token and tells the app's listener, which enqueues the
     * registration job; the job runs as the job scheduler would run it.
     */
    private static void refreshToken(String token) {
        FirebaseInstanceId.getInstance().issueToken(token);
        Robolectric.buildService(FirebaseInstanceIDListenerService.class).create().get().onTokenRefresh();
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleWork(new Intent());
    }

    /** Hands the app the data message the push server sends on the app's topic. */
    private static void push(Map<String, String> data) {
        // The message is sent from the app's topic, as the push server would send it.
        Robolectric.buildService(FirebaseNotificationListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(app().getString(R.string.gcm_topic), data));
        // Lets the work started by the listener run before the caller checks notifications.
        idle();
    }

    /** A personal notification, as the server sends it. */
    private static void notify(JSONObject notification) throws Exception {
        // Wraps the notification object under notification in the message's JSON string.
        push(Map.of("message", new JSONObject().put("notification", notification).toString()));
    }

    private static NotificationManager notificationManager() {
        return app().getSystemService(NotificationManager.class);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static Notification only() {
        // Fails on no notification as well as on more than one.
        assertEquals(1, notifications().size());
        return notifications().get(0);
    }

    /** Taps the notification and builds the PushNotificationActivity it starts. */
    private static Activity tap(Notification notification) throws Exception {
        // Fires the notification's PendingIntent as a tap would.
        notification.contentIntent.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Every notification must lead to PushNotificationActivity first.
        assertEquals(PushNotificationActivity.class.getName(), intent.getComponent().getClassName());
        // Setting the activity up runs its routing, which starts the link's target.
        return Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
    }

    /** Pushes the link as a message without text (what the marketing push sends), taps it and returns what it starts. */
    private static Intent link(String link) throws Exception {
        // Clears earlier notifications so that only() sees just this link's.
        notificationManager().cancelAll();
        push(Map.of("deeplink", link, "mp_message", "Have a look"));
        // Null when the link routes nowhere.
        return shadowOf(tap(only())).getNextStartedActivity();
    }

    private static Intent view(String link) {
        // The browsable category is what the manifest's link filters are matched with.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The activities the manifest's filters offer for the link, by name. */
    private static List<String> handlers(String link) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(view(link), 0)) names.add(info.activityInfo.name);
        return names;
    }

    /** The page a SingleFragmentToolbarActivity shows. */
    private static Fragment page(Activity activity) {
        // SingleFragmentToolbarActivity hosts its page in group_fragment_container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.group_fragment_container);
    }
}
