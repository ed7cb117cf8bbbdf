/*
 * Drives the app's group features end to end under Robolectric, one user story per test, against
 * the local test server that the AppFlow base class provides. Each test signs accounts in, works
 * the real screens through clicks, typing, dialogs and web view link taps, and then checks both
 * what the UI shows and what the server's pages serve. Switching accounts first clears the app's
 * local group rows, so the next screen must rebuild from the server, as it would on a second
 * phone. The private helpers at the bottom share this flow: open the groups tab, create or open a
 * group, find rows and fragments, and fetch server pages with the current session.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.support.v7.widget.SearchView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.firebase.messaging.RemoteMessage;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.GroupMember;
import com.velderex.mobile.data.GroupMessage;
import com.velderex.mobile.fragment.CommentFragment;
import com.velderex.mobile.fragment.GroupCreateFragment;
import com.velderex.mobile.fragment.GroupDetailWebviewFragment;
import com.velderex.mobile.fragment.GroupSettingNotifFragment;
import com.velderex.mobile.fragment.GroupHomeFragment;
import com.velderex.mobile.fragment.GroupInviteVelderexFragment;
import com.velderex.mobile.fragment.GroupJoinRequestFragment;
import com.velderex.mobile.fragment.GroupMemberFragment;
import com.velderex.mobile.fragment.GroupMessageFragment;
import com.velderex.mobile.fragment.GroupMoreFragment;
import com.velderex.mobile.service.FirebaseNotificationListenerService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test relies on helpers inherited from AppFlow, such as signedIn, next, started, click,
 * type, await, idle, confirm, dialog, texts and find, and on its shared server field. The helpers
 * below build on those.
 */
public class GroupsTest extends AppFlow {

    /**
     * Base URL of the group pages the server renders. The tests append "feeds?gid=" and a group id
     * to get the feed page that the group screen's web view loads.
     */
    private static final String PAGES = "http://127.0.0.1:8089/group/";

    /** Lets the screens' last loads finish before the next test starts its app. */
    @After
    public void settle() throws InterruptedException {
        // Runs twenty idle passes with a 20 ms sleep after each, about 400 ms in all, so that
        // background loads started by one test cannot land in the next.
        for (int i = 0; i < 20; i++, Thread.sleep(20)) idle();
    }

    /**
     * A new owner with no groups sees the empty-state text. Creating a closed group must first
     * reject an empty name, then open a detail screen whose tabs each carry a differently coloured
     * icon. The group then fills the owner's grid and shows among another account's suggestions.
     */
    @Test
    public void createdGroupShowsInItsOwnersGridAndIsSuggestedToOthers() throws Exception {
        Activity main = signedIn("gina", "secret1");
        View home = groupsTab(main).getView();
        assertTrue(home.findViewById(R.id.desc).isShown()); // no groups yet
        home.findViewById(R.id.create).performClick();
        Activity create = next(main);
        click(create, R.id.button);
        // Clicking create before typing a name must raise the empty-name toast and leave the form
        // open.
        assertEquals(create.getString(R.string.str_error_empty_groupname), ShadowToast.getTextOfLatestToast());
        type(create, R.id.edit_name, "Hikers");
        type(create, R.id.edit_desc, "Weekend walks");
        click(create, R.id.radio_closed);
        click(create, R.id.button);
        Activity detail = started(create);
        await(() -> texts(detail.getWindow().getDecorView()).contains("Hikers"));
        assertTrue(detail.findViewById(R.id.fgd_tabLayout).isShown());
        TabLayout tabs = detail.findViewById(R.id.fgd_tabLayout);
        Set<Integer> icons = new HashSet<>(); // each tab's own icon, told apart by its colour
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab uses a custom view, and its icon is looked up by a raw resource id.
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(2131296789);
            await(() -> icon.getDrawable() != null);
            // Glide sets the icon asynchronously, so the await above waits for a drawable.
            // getCurrent() then unwraps it to the drawable actually drawn, whose bitmap can be
            // sampled.
            Bitmap shown = ((GlideBitmapDrawable) icon.getDrawable().getCurrent()).getBitmap();
            // Samples the centre column at one eighth of the height, for example pixel (32, 8) on
            // a 64 by 64 icon. The set keeps only distinct colours, so three tabs with three
            // different icons give a size of 3.
            icons.add(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8));
        }
        assertEquals(3, icons.size());

        View mine = groupsTab(main).getView();
        await(() -> texts(mine).contains("Hikers"));
        // Once the owner has a group, the empty-state description must be hidden.
        assertFalse(mine.findViewById(R.id.desc).isShown());

        Activity other = switchTo("hugo");
        View suggested = groupsTab(other).getView();
        // The other account has no groups, so the new group can only appear among the suggestions,
        // and the empty-state text stays visible.
        showing(suggested, "Hikers");
        assertTrue(suggested.findViewById(R.id.desc).isShown());
    }

    /**
     * A second account opens a public group from the suggestions as a non-member, joins it, and
     * then leaves from the settings screen. After leaving, the group returns to the suggestions.
     */
    @Test
    public void aPublicGroupIsJoinedFromTheSuggestionsAndLeftFromItsSettings() throws Exception {
        String gid = groupId(createGroup(signedIn("ines", "secret1"), "Cooks", R.id.radio_public));
        Activity main = switchTo("jon");
        Activity detail = openGroup(main, "Cooks").get();
        WebView page = detail.findViewById(R.id.fgd_webview);
        // Proves that even a non-member's screen loads the group's feed page for this id.
        await(() -> (PAGES + "feeds?gid=" + gid).equals(shadowOf(page).getLastLoadedUrl()));
        assertTrue(texts(detail.findViewById(R.id.fgd_btn_join).getRootView()).contains("Join"));
        click(detail, R.id.fgd_btn_join);
        await(() -> detail.findViewById(R.id.fgd_tabLayout).isShown());
        // The count covers the owner plus the account that just joined.
        assertTrue(texts(detail.getWindow().getDecorView()).contains("2 members"));

        fragment(detail, GroupMoreFragment.class).getView().findViewById(R.id.leave).performClick();
        idle();
        confirm();
        // Confirming the leave must close the group screen.
        await(detail::isFinishing);
        View after = groupsTab(main).getView();
        await(() -> after.findViewById(R.id.desc).isShown()); // in no group
        showing(after, "Cooks");
    }

    @Test
    public void aMembersTextPostIsOnTheFeedPageWhoseLinksOpenItsOptions() throws Exception {
        // The owner posts a text, finds the post's options link in the feed HTML, and taps it four
        // times. The dialog must flip between mute and unmute, and between turning commenting off
        // and on, before the post is removed. Each change is checked against the server's page.
        Activity detail = textPosted("kim", "Readers", R.id.radio_closed, "First book: Dune");
        GroupDetailWebviewFragment feeds = fragment(detail, GroupDetailWebviewFragment.class);
        WebView web = feeds.getView().findViewById(R.id.webview);
        String url = PAGES + "feeds?gid=" + groupId(detail);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String html = fetch(url);
        assertTrue(html.contains("First book: Dune"));
        // The (?s) flag lets .* cross line breaks, and the greedy leading .* makes the capture the
        // last quoted options link on the page. With two posts, the later link in the HTML is
        // kept. Without any match the whole page is returned unchanged.
        String options = html.replaceFirst("(?s).*\"(velderex://group_options/\\d+)\".*", "$1");
        // Calling the web view client directly acts as a tap on that link inside the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, options);
        await(() -> dialog() != null && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(detail.getString(R.string.title_mute_aword)));
        clickText(dialog().getWindow().getDecorView(), detail.getString(R.string.title_mute_aword));
        // The toast text is compared with a string looked up by raw resource id.
        await(() -> detail.getString(2131755835).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, options);
        // Reopening the same link now offers unmute, which shows the mute above took effect.
        await(() -> dialog() != null && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(detail.getString(R.string.title_unmute_aword)));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Turn off commenting"));
        dialog().findViewById(R.id.tv_commenting).performClick();
        await(() -> detail.getString(2131755335).equals(ShadowToast.getTextOfLatestToast()));
        // Comment links vanish from the freshly fetched page once commenting is off for the post.
        assertFalse(fetch(url).contains("velderex://group_comment/")); // comments turned off

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, options);
        await(() -> dialog() != null && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains("Turn on commenting"));
        dialog().findViewById(R.id.tv_commenting).performClick();
        await(() -> detail.getString(2131755336).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fetch(url).contains("velderex://group_comment/")); // and on again

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, options);
        // Waits until the options dialog has been rebuilt with its remove entry before clicking
        // it.
        await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tv_removed) != null);
        dialog().findViewById(R.id.tv_removed).performClick();
        idle();
        confirm();
        await(() -> detail.getString(2131755993).equals(ShadowToast.getTextOfLatestToast()));
        // After removal, the server's feed page no longer contains the post.
        assertFalse(fetch(url).contains("First book: Dune"));
    }

    @Test
    public void twoMembersChatAndThePushesOfAJoinAndAReplyReachTheStatusBarAndTheOpenChat() throws Exception {
        createGroup(signedIn("lea", "secret1"), "Runners", R.id.radio_public);
        Activity detail = openGroup(switchTo("max"), "Runners").get();
        click(detail, R.id.fgd_btn_join);
        await(() -> detail.findViewById(R.id.fgd_tabLayout).isShown());
        // Called once here so the Message tab is open and its input views exist before typing.
        chat(detail);
        type(detail, R.id.message, "Run at seven?");
        click(detail, R.id.messageSend);
        await(() -> texts(chat(detail)).contains("Run at seven?"));

        // The owner's phone shows the stand-in's push of the join in the status bar.
        Activity owners = openGroup(switchTo("lea"), "Runners").get();
        // Creates and starts the app's messaging service so its onMessageReceived can be called
        // directly.
        FirebaseNotificationListenerService push = Robolectric.setupService(FirebaseNotificationListenerService.class);
        // Replays the most recent server push containing that event fragment. It goes in as the
        // "message" data entry, the key the service is handed here.
        push.onMessageReceived(new RemoteMessage("/topics/group", Collections.singletonMap("message", pushed("\"event\":52"))));
        idle();
        NotificationManager notifications = (NotificationManager) owners.getSystemService(Context.NOTIFICATION_SERVICE);
        // The only notification so far must carry the join text formatted with the joining
        // account's name.
        assertEquals(owners.getString(R.string.push_notification_group_join, "max"),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        await(() -> texts(chat(owners)).contains("Run at seven?"));
        type(owners, R.id.message, "Yes, at the park");
        click(owners, R.id.messageSend);
        // Waits until the server has recorded a push holding the reply, so pushed() below can find
        // it.
        await(() -> server.pushes.stream().anyMatch(sent -> sent.contains("Yes, at the park")));

        // Back on max's phone, the push of the reply comes into his open chat, not the status bar.
        switchTo("max");
        // The same push service instance is reused, now with the joiner signed in again.
        push.onMessageReceived(new RemoteMessage("/topics/group", Collections.singletonMap("message", pushed("Yes, at the park"))));
        await(() -> texts(chat(detail)).contains("Yes, at the park"));
        // The count stays at one, the join notification, so the reply added no notification of its
        // own.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void aClosedGroupsJoinRequestWaitsForItsAdminWhoAcceptsIt() throws Exception {
        String gid = groupId(createGroup(signedIn("nina", "secret1"), "Chess", R.id.radio_closed));
        Activity detail = openGroup(switchTo("omar"), "Chess").get();
        assertTrue(fetch(PAGES + "feeds?gid=" + gid).contains("Only members see the posts"));
        click(detail, R.id.fgd_btn_join);
        TextView join = detail.findViewById(R.id.fgd_btn_join);
        // The join button's label must change to a string looked up by raw resource id, and the
        // button must stop taking clicks.
        await(() -> detail.getString(2131756011).contentEquals(join.getText()));
        assertFalse(join.isClickable());
        assertFalse(detail.findViewById(R.id.fgd_tabLayout).isShown());

        Activity admin = openGroup(switchTo("nina"), "Chess").get();
        // The request banner only appears once the admin's feed fragment has loaded, so both are
        // awaited.
        await(() -> fragment(admin, GroupDetailWebviewFragment.class) != null
                && fragment(admin, GroupDetailWebviewFragment.class).getView().findViewById(R.id.requestContainer).isShown());
        fragment(admin, GroupDetailWebviewFragment.class).getView().findViewById(R.id.requestContainer).performClick();
        idle();
        View requests = fragment(admin, GroupJoinRequestFragment.class).getView();
        await(() -> texts(requests).contains("omar"));
        row(requests, "omar").findViewById(R.id.btn_accept).performClick();
        // An accepted request leaves the pending list.
        await(() -> !texts(requests).contains("omar"));

        Activity member = openGroup(switchTo("omar"), "Chess").get();
        // After acceptance, the former requester's screen shows the member tabs.
        await(() -> member.findViewById(R.id.fgd_tabLayout).isShown());
    }

    @Test
    public void theOwnerPromotesAMemberThenRemovesThem() throws Exception {
        createGroup(signedIn("pia", "secret1"), "Choir", R.id.radio_public);
        Activity joined = openGroup(switchTo("quin"), "Choir").get();
        click(joined, R.id.fgd_btn_join);
        await(() -> joined.findViewById(R.id.fgd_tabLayout).isShown());

        Activity owner = openGroup(switchTo("pia"), "Choir").get();
        // The member count view opens the member list.
        click(owner, R.id.fgd_tv_count_member);
        idle();
        View members = fragment(owner, GroupMemberFragment.class).getView();
        await(() -> texts(members).contains("quin"));
        assertTrue(row(members, "quin").findViewById(R.id.lbl_role_member).isShown());
        row(members, "quin").findViewById(R.id.action_more).performClick();
        idle();
        clickText(dialog().getWindow().getDecorView(), owner.getString(2131755954)); // Promote
        idle();
        confirm();
        // The row's role label must switch from member to moderator.
        await(() -> row(members, "quin").findViewById(R.id.lbl_role_moderator).isShown());

        row(members, "quin").findViewById(R.id.action_more).performClick();
        idle();
        // Kicking also goes through a confirmation before the row disappears.
        dialog().findViewById(R.id.txtKick).performClick();
        idle();
        confirm();
        await(() -> !texts(members).contains("quin"));
    }

    @Test
    public void theOwnerEditsTheGroupAndItsPicturesFromItsSettings() throws Exception {
        Activity main = signedIn("rosa", "secret1");
        Activity detail = createGroup(main, "Painters", R.id.radio_public);
        View more = fragment(detail, GroupMoreFragment.class).getView();
        await(() -> more.findViewById(R.id.edit).getVisibility() == View.VISIBLE); // the owner's only
        more.findViewById(R.id.edit).performClick();
        idle();
        GroupCreateFragment edit = fragment(detail, GroupCreateFragment.class);
        TextView name = edit.getView().findViewById(R.id.edit_name);
        await(() -> "Painters".contentEquals(name.getText()));
        // The cover as the picture editor hands it back after a tap on it.
        edit.getView().findViewById(R.id.img_group_cover).performClick();
        idle();
        // Four arbitrary bytes are enough, because the test only checks that the server serves
        // back the same bytes.
        File cover = File.createTempFile("cover", ".jpg");
        Files.write(cover.toPath(), new byte[]{1, 2, 3, 4});
        // Delivers the picture editor's result directly to the fragment, with request code 10 and
        // the file path in the "cover" extra.
        edit.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("cover", cover.getPath()));
        name.setText("Oil Painters");
        edit.getView().findViewById(R.id.radio_private).performClick();
        edit.getView().findViewById(R.id.button).performClick();
        await(() -> texts(detail.getWindow().getDecorView()).contains("Oil Painters"));

        // Clearing local rows makes the reopened screen store the group as the server returns it.
        forgetLocalGroups();
        Activity again = openGroup(main, "Oil Painters").get();
        Cursor row = again.getContentResolver().query(Group.CONTENT_URI, null, "groupid=?", new String[]{groupId(detail)}, null);
        assertTrue(row.moveToFirst());
        // The type column must hold the value saved after the private radio was chosen.
        assertEquals("3", row.getString(row.getColumnIndexOrThrow("type")));
        // The cover URL stored for the group must serve exactly the bytes written above.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), fetchBytes(row.getString(row.getColumnIndexOrThrow("cover"))));
    }
    @Test
    public void aMembersNotificationSettingsAreKeptByTheServer() throws Exception {
        Activity main = signedIn("sam", "secret1");
        Activity detail = createGroup(main, "Birders", R.id.radio_public);
        fragment(detail, GroupMoreFragment.class).getView().findViewById(R.id.setting_notif).performClick();
        idle();
        View settings = fragment(detail, GroupSettingNotifFragment.class).getView();
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_message)).isChecked());
        settings.findViewById(R.id.switch_message).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        // Saving closes the group screen.
        await(detail::isFinishing);

        forgetLocalGroups();
        Activity again = openGroup(main, "Birders").get();
        await(() -> again.findViewById(R.id.fgd_tabLayout).isShown());
        fragment(again, GroupMoreFragment.class).getView().findViewById(R.id.setting_notif).performClick();
        idle();
        View saved = fragment(again, GroupSettingNotifFragment.class).getView();
        // The message switch reloads as off, which can only come from the server after the local
        // rows were dropped.
        await(() -> !((CompoundButton) saved.findViewById(R.id.switch_message)).isChecked());
        assertTrue(((CompoundButton) saved.findViewById(R.id.switch_post)).isChecked());
    }

    @Test
    public void aGroupIsReportedOnTheReportPageInTheAppsWebView() throws Exception {
        Activity detail = createGroup(signedIn("tia", "secret1"), "Traders", R.id.radio_public);
        fragment(detail, GroupMoreFragment.class).getView().findViewById(R.id.report).performClick();
        Activity report = next(detail);
        WebView web = report.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the assertion message, so a failure shows what was actually loaded.
        assertTrue(url, url.startsWith("https://groups.example/group/group_report.php?") && url.contains("gid=" + groupId(detail)));
        String form = fetch(url);
        assertTrue(form.contains("name=\"reason\""));
        // The form sent as the page's Report button does.
        HttpURLConnection send = (HttpURLConnection) new URL(new URL(url), "group_report.php").openConnection();
        // Enabling output makes HttpURLConnection send the body as a POST.
        send.setDoOutput(true);
        send.getOutputStream().write(("gid=" + groupId(detail) + "&session_id=" + VeldeRexApp.getInstance().getSession().getSession()
                + "&reason=Spam").getBytes(StandardCharsets.UTF_8));
        String thanks = new String(send.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(thanks.contains("Thank you"));
        // The close-browser link must finish the report activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "velderex://closebrowser");
        assertTrue(report.isFinishing());
    }

    @Test
    public void aPhotoPostedToTheGroupIsUploadedByItsScreenAndShownOnItsFeedPage() throws Exception {
        Activity detail = createGroup(signedIn("uma", "secret1"), "Gardeners", R.id.radio_public);
        Activity post = postScreen(detail, "Tomatoes");
        // The photo button starts a picker for a result, which is answered below.
        click(post, R.id.btn_photo);
        File photo = File.createTempFile("tomatoes", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG is written to a temp file so its width can be recognised after
            // upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker that the post screen started, with the photo's file URI as the data.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        click(post, R.id.imgNextButton);
        await(post::isFinishing);
        String url = PAGES + "feeds?gid=" + groupId(detail);
        // Polls the page until the upload has produced an image tag.
        await(() -> fetchQuietly(url).contains("<img src="));
        String page = fetch(url);
        assertTrue(page.contains("Tomatoes"));
        // Takes the last image source on the page, using the same greedy capture as the links
        // above.
        byte[] served = fetchBytes(page.replaceFirst("(?s).*<img src=\"([^\"]+)\".*", "$1"));
        // A decoded width of 40 shows the served image is the uploaded one rather than a
        // placeholder.
        assertEquals(40, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
    }

    @Test
    public void aMemberInvitesSomeoneFoundBySearchWithAMessageHoldingTheGroupsLink() throws Exception {
        // Creates the invitee's account first, so the search can find it.
        signedIn("yuri", "secret1");
        Activity detail = createGroup(switchTo("xena"), "Sailors", R.id.radio_private);
        // Read after switchTo, so it is the owner's user id, used below to open the conversation
        // from the invitee's side.
        String xena = String.valueOf(VeldeRexApp.getInstance().getSession().getUserid());
        click(detail, R.id.fgd_tv_invite);
        idle();
        detail.findViewById(R.id.imgVeldeRex).performClick();
        idle();
        View invite = fragment(detail, GroupInviteVelderexFragment.class).getView();
        ((SearchView) invite.findViewById(R.id.searchView)).setQuery("yuri", true);
        View people = invite.findViewById(R.id.list);
        await(() -> find(people, "yuri") != null);
        // Selects the person through a row child found by raw resource id.
        row(people, "yuri").findViewById(2131296470).performClick();
        shadowOf(detail).clickMenuItem(R.id.action_send);
        await(() -> detail.getString(R.string.send_message_success).equals(ShadowToast.getTextOfLatestToast()));

        switchTo("yuri");
        Activity conversation = Robolectric.buildActivity(DetailMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailMessageActivity.class).putExtra("fromid", xena)).setup().get();
        // Only the link's prefix is checked, since the rest depends on the group.
        await(() -> texts(conversation.getWindow().getDecorView()).stream().anyMatch(text -> text.contains("http://share.example/g/")));
    }

    @Test
    public void aNewPostIsSharedToTheGroupsPickedAmongOnesOwn() throws Exception {
        Activity main = signedIn("zoe", "secret1");
        createGroup(main, "Climbers", R.id.radio_public);
        String divers = groupId(createGroup(main, "Divers", R.id.radio_closed));
        // The finishing page of a new post opens the pick of groups thus.
        Activity pick = Robolectric.buildActivity(SingleFragmentToolbarActivity.class, new Intent(main, SingleFragmentToolbarActivity.class)
                .putExtra("targetPage", 4).putExtra("groupSelected", "[]")).setup().get();
        View list = pick.findViewById(R.id.list);
        await(() -> find(list, "Climbers") != null && find(list, "Divers") != null);
        // A tap on the row toggles its selection, which shows its check mark.
        row(list, "Divers").performClick();
        assertTrue(row(list, "Divers").findViewById(R.id.check).isShown());
        // Confirms the selection through a menu item given by raw resource id.
        shadowOf(pick).clickMenuItem(2131297156);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent chosen = shadowOf(pick).getResultIntent();
        assertEquals(1, chosen.getIntExtra("count", 0));
        // Only the closed group was picked, and the result is flagged private.
        assertTrue(chosen.getBooleanExtra("isPrivate", false));
        assertEquals(divers, new JSONArray(chosen.getStringExtra("groupSelected")).getJSONObject(0).getString("groupid"));
    }

    @Test
    public void anOwnerLeavesOnlyAfterTheOthersAndOwnsAtMostFiveGroups() throws Exception {
        Activity owner = signedIn("abe", "secret1");
        createGroup(owner, "Anglers", R.id.radio_public);
        Activity joined = openGroup(switchTo("bea"), "Anglers").get();
        click(joined, R.id.fgd_btn_join);
        await(() -> joined.findViewById(R.id.fgd_tabLayout).isShown());

        Activity main = switchTo("abe");
        Activity detail = openGroup(main, "Anglers").get();
        await(() -> fragment(detail, GroupMoreFragment.class) != null);
        fragment(detail, GroupMoreFragment.class).getView().findViewById(R.id.leave).performClick();
        idle();
        confirm();
        // The first confirm is for leaving. The owner then gets a second dialog refusing it while
        // others remain.
        await(() -> dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(detail.getString(R.string.err_private_group)));
        confirm(); // to the members, to make one of them admin
        await(() -> fragment(detail, GroupMemberFragment.class) != null);
        // The refused owner stays on the group screen.
        assertFalse(detail.isFinishing());

        // Together with Anglers these make five owned groups, so the sixth attempt below must be
        // refused.
        for (String name : new String[]{"Anglers 2", "Anglers 3", "Anglers 4", "Anglers 5"}) createGroup(main, name, R.id.radio_public);
        View home = groupsTab(main).getView();
        await(() -> home.findViewById(R.id.create) != null);
        home.findViewById(R.id.create).performClick();
        Activity create = next(main);
        type(create, R.id.edit_name, "Anglers 6");
        click(create, R.id.button);
        // The maximum-groups dialog appears instead of a group screen.
        await(() -> dialog() != null && dialog().isShowing()
                && texts(dialog().getWindow().getDecorView()).contains(create.getString(R.string.md_you_have_reached_the_maximum_number_of_groups)));
    }

    @Test
    public void aMemberCommentsOnAGroupPostFromItsFeedPagesLink() throws Exception {
        Activity detail = textPosted("cal", "Potters", R.id.radio_public, "New glaze");
        String url = PAGES + "feeds?gid=" + groupId(detail);
        // Greedy capture of the last comment link on the page, as with the options link.
        String link = fetch(url).replaceFirst("(?s).*\"(velderex://group_comment/\\d+)\".*", "$1");
        WebView web = fragment(detail, GroupDetailWebviewFragment.class).getView().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        idle();
        View comments = fragment(detail, CommentFragment.class).getView();
        ((TextView) comments.findViewById(R.id.commentText)).setText("Lovely blue");
        comments.findViewById(R.id.send).performClick();
        // Polls the server until the post shows one comment.
        await(() -> fetchQuietly(url).contains("1 comments"));
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("doRefresh(\"comment\"")); // the page is told
    }

    @Test
    public void theGroupsTabsSearchFindsGroupsByNameButNotOthersPrivateOnes() throws Exception {
        Activity owner = signedIn("dan", "secret1");
        createGroup(owner, "Vintage Cars", R.id.radio_public);
        createGroup(owner, "Secret Cars Club", R.id.radio_private);
        Activity main = switchTo("eve");
        View home = groupsTab(main).getView();
        await(() -> home.findViewById(R.id.seeMore) != null);
        home.findViewById(R.id.seeMore).performClick();
        Activity search = next(main);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Cars", true);
        await(() -> texts(search.getWindow().getDecorView()).contains("Vintage Cars"));
        assertFalse(texts(search.getWindow().getDecorView()).contains("Secret Cars Club"));
    }

    /** The latest push of the stand-in that holds the text. */
    private static String pushed(String text) {
        // Scans from the newest recorded push backwards, so the latest push containing the text is
        // returned. With no match it fails the test, naming the text.
        for (int i = server.pushes.size() - 1; i >= 0; i--) if (server.pushes.get(i).contains(text)) return server.pushes.get(i);
        throw new AssertionError(text);
    }

    /**
     * Creates a group through the groups tab with the given radio id as its type. It returns the
     * group screen once its tabs show, which means the creator is a member.
     */
    private static Activity createGroup(Activity main, String name, int type) throws Exception {
        View home = groupsTab(main).getView();
        await(() -> home.findViewById(R.id.create) != null);
        home.findViewById(R.id.create).performClick();
        Activity create = next(main);
        type(create, R.id.edit_name, name);
        click(create, type);
        click(create, R.id.button);
        Activity detail = started(create);
        await(() -> detail.findViewById(R.id.fgd_tabLayout).isShown());
        return detail;
    }

    /** Opens the group from the groups tab, where it shows among one's groups or the suggested ones. */
    private static ActivityController<SingleFragmentToolbarActivity> openGroup(Activity main, String name) throws Exception {
        View home = groupsTab(main).getView();
        showing(home, name);
        tap(home.getRootView(), name);
        ActivityController<SingleFragmentToolbarActivity> group = Robolectric.buildActivity(SingleFragmentToolbarActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return group;
    }

    /** The group's screen after its new owner posted the text to it. */
    private static Activity textPosted(String owner, String group, int type, String text) throws Exception {
        Activity detail = createGroup(signedIn(owner, "secret1"), group, type);
        Activity post = postScreen(detail, text);
        click(post, R.id.imgNextButton);
        await(post::isFinishing);
        return detail;
    }

    /** The group's post screen, from its + button, with the text typed. */
    private static Activity postScreen(Activity detail, String text) throws Exception {
        click(detail, R.id.fgd_fab_main);
        click(detail, R.id.fgd_fab_text);
        Activity post = next(detail);
        type(post, R.id.title, text);
        return post;
    }

    /** Waits for the group to show on the groups tab: among one's groups, or along the suggestions. */
    private static void showing(View home, String name) throws InterruptedException {
        // A one-element array, because the await lambda cannot reassign a local int.
        int[] at = {0};
        await(() -> {
            if (texts(home.getRootView()).contains(name)) return true;
            View seeMore = home.findViewById(R.id.seeMore);
            // The suggestion list is looked up in the section two levels above the see-more view.
            RecyclerView suggested = seeMore == null ? null : ((View) seeMore.getParent().getParent()).findViewById(R.id.list);
            int count = suggested == null ? 0 : suggested.getAdapter().getItemCount();
            // Each failed poll scrolls to the next suggestion, cycling with modulo. With three
            // items it visits 0, 1, 2, 0 and so on, so off-screen rows get bound and their names
            // can appear.
            if (count > 0) suggested.scrollToPosition(at[0]++ % count);
            return false;
        });
    }

    /** The group screen's Message tab, opened. */
    private static View chat(Activity detail) {
        ((ViewPager) detail.findViewById(R.id.fgd_pager)).setCurrentItem(1);
        idle();
        return fragment(detail, GroupMessageFragment.class).getView();
    }

    private static String groupId(Activity detail) {
        // The group id travels as the "groupid" extra of the group screen's intent.
        return detail.getIntent().getStringExtra("groupid");
    }

    /** The list row that shows the text. */
    private static View row(View list, String text) {
        View view = find(list, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Clicks the clickable view that holds the text shown. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Fetches a page of the stand-in as the app's web view does, with the session header when signed in. */
    static String fetch(String url) throws Exception {
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    /**
     * Turns fetch's checked exceptions into an unchecked one, which lets the await conditions call
     * it.
     */
    private static String fetchQuietly(String url) {
        try {
            return fetch(url);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] fetchBytes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without a session, the request goes out with no session header.
        if (VeldeRexApp.getInstance().getSession() != null) {
            connection.setRequestProperty("VELDEREX_SESS", VeldeRexApp.getInstance().getSession().getSession());
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Signs another account in on the app's own log-in page, as a second phone would: the rows the
     * first one kept of groups and their chats are not on it.
     */
    private static Activity switchTo(String username) throws Exception {
        // Local rows are dropped before signing in, so nothing from the previous account leaks
        // into the new one's screens.
        forgetLocalGroups();
        // Registers the account on the server with the password the sign-in below uses.
        server.addUser(username, username, username + "@example.com", "secret1");
        Activity auth = Robolectric.buildActivity(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN)).setup().get();
        return signIn(auth, username, "secret1");
    }

    /** Drops the rows the app keeps of groups, their chats and members, so what shows next comes from the server. */
    private static void forgetLocalGroups() {
        ContentResolver rows = RuntimeEnvironment.getApplication().getContentResolver();
        // A null selection deletes every row of each table.
        for (Uri table : new Uri[]{Group.CONTENT_URI, GroupMessage.CONTENT_URI, GroupMember.CONTENT_URI}) rows.delete(table, null, null);
    }

    private static GroupHomeFragment groupsTab(Activity main) throws Exception {
        menu(main, 7);
        // The fragment and its view are created asynchronously after the menu switch, so both are
        // awaited before use.
        await(() -> fragment(main, GroupHomeFragment.class) != null && fragment(main, GroupHomeFragment.class).getView() != null);
        idle();
        return fragment(main, GroupHomeFragment.class);
    }

    /** The first fragment of the type that the activity holds, at any depth. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // The activity must be a FragmentActivity, or the cast throws.
        return fragment(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    /**
     * Depth first: each fragment is tested before its children, in the manager's list order, and
     * the first match wins. Null entries are skipped, and null is returned when nothing matches.
     */
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T found = fragment == null ? null : fragment(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }
}
