/*
 * Drives the app through what users do with posts: liking, commenting with mentions, the post
 * options menu, detail-screen actions, sharing, and the popular, trending and explore feeds. Each
 * test seeds users and posts on `server` or through `PostPhotoTest.api`, logs in through the UI,
 * and acts on rows found by caption. It then waits with `await` until both the screen and the
 * server's answers agree. The private helpers at the end read the feed tables through the content
 * resolver, query the server for a post's detail or a following feed, and find the options dialog
 * among the fragments.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velderex.mobile.data.ExploreFeed;
import com.velderex.mobile.data.MyFollowing;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.model.MentionUser;
import com.velderex.mobile.service.FollowingLoaderService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * What people do with the posts in the feeds: likes, comments, the post's options, and the feeds
 * made from the posts and their likes.
 */
public class FeedTest extends AppFlow {

    @Test
    public void aLikeFromTheFollowingFeedIsCountedTheLikesListShowsTheLikerAndALikeAgainTakesItBack() throws Exception {
        int post = server.addPost(server.addUser("ben", "ben", "ben@example.com", "secret1"), "Morning run #sport");
        Activity main = loggedIn("ben", "secret1");
        View row = feedRow(main, "Morning run #sport");
        row.findViewById(R.id.like).performClick();
        // The like label may carry words around the number, so every non-digit is stripped first:
        // a label such as "1 like" becomes "1".
        await(() -> "1".equals(((TextView) PeopleTest.rowOf(main, "Morning run #sport").findViewById(R.id.get_like2)).getText().toString().replaceAll("\\D", "")));
        PeopleTest.rowOf(main, "Morning run #sport").findViewById(R.id.get_like2).performClick();
        Activity likes = next(main);
        await(() -> PeopleTest.rowOf(likes, "ben") != null);
        // A second click on the same like button takes the like back, so the server's like count
        // for the post must return to zero.
        PeopleTest.rowOf(main, "Morning run #sport").findViewById(R.id.like).performClick();
        // The session is read from the app after the UI login, so the check below asks the server
        // as the same user who clicked.
        String ben = VeldeRexApp.getInstance().getSession().getSession();
        await(() -> detail(ben, post).optInt("like_list") == 0);
    }

    @Test
    public void theOptionsTurnCommentsOffThenDeleteThePost() throws Exception {
        int post = server.addPost(server.addUser("cole", "cole", "cole@example.com", "secret1"), "Harbour lights");
        Activity main = loggedIn("cole", "secret1");
        feedRow(main, "Harbour lights").findViewById(R.id.buttonOption).performClick();
        idle();
        option(main).getView().findViewById(R.id.tv_commenting).performClick();
        await(() -> !PeopleTest.rowOf(main, "Harbour lights").findViewById(R.id.comment2).isShown());
        // A fresh API session lets the test post a comment directly, to see how the server answers
        // once comments were turned off from the options.
        String cole = PostPhotoTest.api("user/login", "email=cole&password=secret1").getString("session");
        assertEquals("002", PostPhotoTest.api("comment/post", "session_id=" + cole + "&photoid=" + post + "&comment=hi").getString("status"));
        feedRow(main, "Harbour lights").findViewById(R.id.buttonOption).performClick();
        idle();
        option(main).getView().findViewById(R.id.tv_removed).performClick();
        confirm();
        await(() -> PeopleTest.rowOf(main, "Harbour lights") == null);
    }

    @Test
    public void aCommentOffersThePeopleFollowedKeepsTheMentionAndItsWriterDeletesIt() throws Exception {
        server.addUser("eli", "eli", "eli@example.com", "secret2");
        int post = server.addPost(server.addUser("dee", "dee", "dee@example.com", "secret1"), "Picnic by the lake");
        String dee = PostPhotoTest.api("user/login", "email=dee&password=secret1").getString("session");
        PostPhotoTest.api("user/follow", "session_id=" + dee + "&followingid=" + PostPhotoTest.api("user/profile", "username=eli").getInt("userid"));
        Activity main = loggedIn("dee", "secret1");
        // The following loader is run by hand so the local following table fills. The user
        // followed exactly one person above, so one row is expected.
        Robolectric.setupService(FollowingLoaderService.class).onHandleWork(new Intent());
        await(() -> {
            try (Cursor rows = main.getContentResolver().query(MyFollowing.CONTENT_URI, null, null, null, null)) {
                return rows.getCount() == 1;
            }
        });
        feedRow(main, "Picnic by the lake").findViewById(R.id.comment2).performClick();
        Activity comments = next(main);
        MultiAutoCompleteTextView field = comments.findViewById(R.id.commentText);
        // The text ends with a bare "@" and the cursor is moved to the end, so the appended letter
        // lands where a typed one would.
        field.setText("Lovely day @");
        field.setSelection(field.length());
        field.getText().append("e"); // typed at the cursor
        await(() -> offered(field).contains("@eli"));
        // The text is replaced with the finished mention before sending, so the saved comment
        // keeps "@eli" whatever the suggestion list did.
        field.setText("Lovely day @eli");
        click(comments, R.id.send);
        // Both the new row on screen and the server's comment count are awaited, so the delete
        // below acts on a comment that was saved.
        await(() -> PeopleTest.rowOf(comments, "Lovely day @eli") != null
                && commentCount(dee, post) == 1);
        idle();
        // A long click on the comment text is what offers deletion. The test waits for a dialog
        // that shows the delete-comment string before confirming.
        PeopleTest.rowOf(comments, "Lovely day @eli").findViewById(R.id.comment).performLongClick();
        String delete = comments.getString(R.string.dialog_delete_comment);
        await(() -> dialog() != null && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(delete));
        confirm();
        await(() -> PeopleTest.rowOf(comments, "Lovely day @eli") == null);
        assertEquals(0, commentCount(dee, post));
    }

    @Test
    public void popularPutsTheMostLikedFirstAndTrendingTheMostUsedHashtag() throws Exception {
        int ivy = server.addUser("ivy", "ivy", "ivy@example.com", "secret1");
        int calm = server.addPost(ivy, "Calm #hill");
        int waves = server.addPost(ivy, "Waves #sea");
        server.addPost(ivy, "Shells #sea");
        // Two other users each like the calm post once, giving it two likes and the other posts
        // none, so it must lead the popular feed.
        for (String liker : new String[]{"jon", "kai"}) {
            server.addUser(liker, liker, liker + "@example.com", "secret2");
            String session = PostPhotoTest.api("user/login", "email=" + liker + "&password=secret2").getString("session");
            PostPhotoTest.api("media/like", "session_id=" + session + "&photoid=" + calm);
        }
        Activity main = signedIn("lea", "secret3");
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        // The wait is for a post without likes to arrive, so the popular table is filled before
        // its first row is checked.
        await(() -> ids(main, PopularFeed.CONTENT_URI).contains(waves));
        assertEquals(calm, (int) ids(main, PopularFeed.CONTENT_URI).get(0));
        // "#sea" is used by two posts and "#hill" by one, so the trending page must list "#sea"
        // above "#hill".
        pager.setCurrentItem(2);
        await(() -> texts(main.getWindow().getDecorView()).contains("#hill"));
        List<String> shown = texts(main.getWindow().getDecorView());
        assertTrue(shown.indexOf("#sea") < shown.indexOf("#hill"));
    }

    @Test
    public void theExploreTabThatTheConfigTurnsOnListsThePostsOfPeopleNotFollowedNewestFirst() throws Exception {
        int ona = server.addUser("ona", "ona", "ona@example.com", "secret1");
        // The newer post is added second, so the explore feed, being newest first, must list it
        // before the older one.
        int older = server.addPost(ona, "Old mill"), newer = server.addPost(ona, "New bridge");
        int mine = server.addPost(server.addUser("pia", "pia", "pia@example.com", "secret1"), "My garden");
        // The config is served so the explore tab is shown. The finally block serves an empty map
        // so later tests don't see the tab.
        FirebaseRemoteConfig.getInstance().serve(Collections.singletonMap("show_explore", 1));
        try {
            Activity main = loggedIn("pia", "secret1");
            ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
            await(() -> ids(main, ExploreFeed.CONTENT_URI).containsAll(Arrays.asList(newer, older)));
            List<Integer> shown = ids(main, ExploreFeed.CONTENT_URI);
            // The logged-in user's own post must be absent, since explore lists only posts of
            // people not followed.
            assertTrue(shown.indexOf(newer) < shown.indexOf(older) && !shown.contains(mine));
        } finally {
            FirebaseRemoteConfig.getInstance().serve(Collections.emptyMap());
        }
    }

    @Test
    public void theAdminSetsAPostPopularFromItsOptionsAndItLeadsThePopularFeed() throws Exception {
        int quinn = server.addUser("quinn", "quinn", "quinn@example.com", "secret1");
        int quiet = server.addPost(quinn, "Quiet lake"), busy = server.addPost(quinn, "Busy square");
        String team = PostPhotoTest.api("user/login", "email=velderex&password=team-secret").getString("session");
        // Following the author puts both posts in the admin's following feed, where their rows and
        // options can be found.
        PostPhotoTest.api("user/follow", "session_id=" + team + "&followingid=" + quinn);
        // The busy post gets a like, so by likes alone it would lead. Only the admin's set-popular
        // action can put the quiet post first.
        PostPhotoTest.api("media/like", "session_id=" + team + "&photoid=" + busy);
        Activity main = loggedIn("velderex", "team-secret");
        feedRow(main, "Quiet lake").findViewById(R.id.buttonOption).performClick();
        idle();
        option(main).getView().findViewById(R.id.tv_setpopular).performClick();
        confirm();
        await(() -> main.getString(R.string.message_success_set_popular).equals(ShadowToast.getTextOfLatestToast()));
        // The server's own popular list is checked, not just the toast, so the setting must have
        // reached the server.
        assertEquals(quiet, PostPhotoTest.api("feed/popular", "session_id=" + team).getJSONArray("popular").getJSONObject(0).getInt("photoid"));
    }

    @Test
    public void aPostOpensInDetailFromTheFeedWhereItIsRepostedMutedAndReported() throws Exception {
        int mia = server.addUser("mia", "mia", "mia@example.com", "secret1");
        int post = server.addPost(mia, "Old town #walk");
        server.addUser("nia", "nia", "nia@example.com", "secret2");
        String nia = PostPhotoTest.api("user/login", "email=nia&password=secret2").getString("session");
        PostPhotoTest.api("user/follow", "session_id=" + nia + "&followingid=" + mia);
        Activity main = loggedIn("nia", "secret2");
        feedRow(main, "Old town #walk").findViewById(R.id.get_viewed).performClick();
        Activity detail = next(main);
        await(() -> texts(detail.getWindow().getDecorView()).contains("Old town #walk"));
        // Mute and repost are clicked back to back. The wait below checks both on the server: the
        // detail shows the post as muted, and the first entry of the follower's own following feed
        // is the repost under the follower's name.
        shadowOf(detail).clickMenuItem(R.id.action_mute);
        shadowOf(detail).clickMenuItem(R.id.action_repost);
        await(() -> detail(nia, post).optInt("mute") == 1
                && posts(nia).length() > 0 && "nia".equals(posts(nia).optJSONObject(0).optString("username")));
        JSONObject repost = posts(nia).getJSONObject(0);
        assertEquals("Old town #walk", repost.getString("title"));
        assertEquals("nia", repost.getString("username"));

        // Reporting opens a new activity. The test clicks through it and waits for a toast before
        // going on.
        shadowOf(detail).clickMenuItem(R.id.action_report_photo);
        Activity report = next(detail);
        click(report, 2131296461);
        click(report, 2131296404);
        await(() -> report.getString(2131756001).equals(ShadowToast.getTextOfLatestToast()));

        String owner = PostPhotoTest.api("user/login", "email=mia&password=secret1").getString("session");
        // The owner turns reposting off through the settings call, so the same repost menu item
        // must now give the cannot-repost toast.
        PostPhotoTest.api("user/setting", "session_id=" + owner + "&allow_repost=0");
        shadowOf(detail).clickMenuItem(R.id.action_repost);
        await(() -> detail.getString(R.string.toast_cant_repost).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPostSharedFromTheFeedOffersItsLinkWhosePageShowsThePost() throws Exception {
        server.addPost(server.addUser("wes", "wes", "wes@example.com", "secret1"), "Night market");
        Activity main = loggedIn("wes", "secret1");
        feedRow(main, "Night market").findViewById(R.id.share).performClick();
        Activity share = next(main);
        click(share, R.id.txtNativeAndroid);
        // Picking the native share option must start a chooser. Its wrapped intent carries the
        // post link as its text, trimmed of surrounding whitespace.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).trim();
        // The link is fetched over the network, and the page must contain the caption, proving
        // that it points at this post.
        try (java.io.InputStream page = new java.net.URL(link).openStream()) {
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Night market"));
        }
    }

    /** The photo ids stored for a feed, in the order the feed gave them. */
    private static List<Integer> ids(Activity activity, android.net.Uri feed) {
        List<Integer> ids = new ArrayList<>();
        // Only `photoid` is projected, so it is column 0. Sorting by `_id` follows insertion
        // order. An empty table gives an empty list.
        try (Cursor rows = activity.getContentResolver().query(feed, new String[]{"photoid"}, null, null, "_id")) {
            while (rows.moveToNext()) ids.add(rows.getInt(0));
        }
        return ids;
    }

    private static int commentCount(String session, int post) {
        // `optInt` gives 0 when the field is absent, so a detail without `comment_count` reads as
        // no comments.
        return detail(session, post).optInt("comment_count");
    }

    /** The post's page as the stand-in answers it to the session. */
    private static JSONObject detail(String session, int post) {
        // Checked failures are rethrown as `AssertionError`, so this can be called from methods
        // and lambdas that declare no exceptions, and still fails the test.
        try {
            return PostPhotoTest.api("media/detail", "session_id=" + session + "&photoid=" + post);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The session's following feed as the stand-in answers it. */
    private static org.json.JSONArray posts(String session) {
        try {
            return PostPhotoTest.api("feed/following", "session_id=" + session).getJSONArray("feeds");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> offered(MultiAutoCompleteTextView field) {
        List<String> usernames = new ArrayList<>();
        // Each suggestion in the field's adapter is cast to `MentionUser` and reduced to its
        // username. An adapter with no items gives an empty list.
        for (int i = 0; i < field.getAdapter().getCount(); i++) usernames.add(((MentionUser) field.getAdapter().getItem(i)).getUsername());
        return usernames;
    }

    /** The following feed's row that shows the caption, once it is there. */
    private static View feedRow(Activity main, String caption) throws Exception {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Page 1 of the pager is treated as the following feed and is selected on every call.
        pager.setCurrentItem(1);
        await(() -> PeopleTest.rowOf(main, caption) != null);
        // The row is looked up again after the wait rather than kept from the wait's condition, so
        // the view returned is the one shown now.
        return PeopleTest.rowOf(main, caption);
    }

    private static DialogFragment option(Activity main) {
        // Child fragments of each top-level fragment are searched before the fragment itself. The
        // first `DialogFragment` found wins. If there is none, the test fails with "no options
        // shown".
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof DialogFragment) return (DialogFragment) child;
            }
            if (fragment instanceof DialogFragment) return (DialogFragment) fragment;
        }
        throw new AssertionError("no options shown");
    }
}
