/*
 * Drives the app's people features end to end under Robolectric: following, follow notifications,
 * blocking, private-account requests, the following activity tab, the stored list of followed
 * accounts, friends found through Facebook at registration, and a profile's gallery and popular
 * tabs. Accounts are created on the server or signed in through AppFlow helpers, screens are
 * reached through the left menu, and await polls until the UI or a content provider reflects the
 * server's answer. Two helpers are shared: profileFromSearch reaches a profile from the menu's
 * search, and rowOf finds a list row by its visible text. SearchTest and PostPhotoTest reuse
 * rowOf.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.MyFollowing;
import com.velderex.mobile.fragment.DiscoverFriendsFragment;
import com.velderex.mobile.fragment.ProfileFragment;
import com.velderex.mobile.fragment.ProfileGalleryTabFragment;
import com.velderex.mobile.fragment.ProfilePopularPictFragment;
import com.velderex.mobile.service.FollowingLoaderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PeopleTest extends AppFlow {

    /** The time the app shows for something done a few seconds or minutes ago. */
    private static final String JUST_NOW = "\\d+ (second|minute)s? ago";

    @Test
    public void followAnOfficialAccountFromItsRowThenSeeItOnItsProfile() throws Exception {
        Activity main = signedIn("pia", "secret1");
        // Entry 6 of the left menu must give null from the helper, and the rows below are then
        // looked for on the main activity itself.
        assertEquals(null, menu(main, 6));
        // Rows load asynchronously, so the test polls until a list row shows the name before
        // clicking inside it.
        await(() -> rowOf(main, "Lia Moreno") != null);
        rowOf(main, "Lia Moreno").findViewById(2131296795).performClick();
        // The row is looked up again for each click. Clicking its container starts the profile
        // activity that next(main) returns.
        rowOf(main, "Lia Moreno").findViewById(R.id.container).performClick();
        Activity profile = next(main);
        assertTrue(profile instanceof SingleFragmentToolbarActivity);
        // The same resource text is awaited in the other follow tests once a follow goes through.
        await(() -> texts(profile.getWindow().getDecorView()).contains(profile.getString(2131755581)));
        show(profile, "people-profile");
    }

    @Test
    public void aFollowIsNotifiedAndListedAmongTheFollowers() throws Exception {
        // The account to be followed is created directly on the server, so only the follower goes
        // through sign-in.
        server.addUser("Pia Lund", "pia", "pia@example.com", "secret1");
        Activity profile = profileFromSearch(signedIn("bea", "secret2"), "pia", "Pia Lund");
        click(profile, R.id.follow);
        await(() -> texts(profile.getWindow().getDecorView()).contains(profile.getString(2131755581)));

        // From here the test runs as the followed account, and menu entry 2 is where the follow
        // notification is looked for.
        Activity main = loggedIn("pia", "secret1");
        Activity notifications = menu(main, 2);
        // The notification text is the follower's username, a space and the resource string.
        // contains needs that exact joined text.
        String followed = "bea " + notifications.getString(2131755808);
        await(() -> texts(notifications.getWindow().getDecorView()).contains(followed));
        // The same row must also carry a relative time matching JUST_NOW, which shows the
        // notification is recent.
        assertTrue(texts(rowOf(notifications, followed)).stream().anyMatch(time -> time.matches(JUST_NOW)));

        Activity own = menu(main, 12);
        // The followers counter is clicked only once it is shown. The test then waits for the
        // follower's row in the list it opens.
        await(() -> own.findViewById(R.id.followers_list).isShown());
        click(own, R.id.followers_list);
        await(() -> rowOf(own, "bea") != null);
    }

    @Test
    public void aBlockHidesTheBlockersProfileUntilUnblockedFromTheList() throws Exception {
        server.addUser("Cai Moss", "cai", "cai@example.com", "secret1");
        Activity profile = profileFromSearch(signedIn("dan", "secret2"), "cai", "Cai Moss");
        // The block is chosen from the profile's options menu and then confirmed in the dialog.
        // The blocking marker appearing means the block took effect.
        shadowOf(profile).clickMenuItem(R.id.blocking);
        confirm();
        await(() -> profile.findViewById(R.id.is_blocking).isShown());

        // As the blocked account, the blocker's profile must show the blocked notice and hide its
        // pages.
        Activity blocked = profileFromSearch(loggedIn("cai", "secret1"), "dan", "dan");
        await(() -> blocked.findViewById(R.id.isBlocked).isShown());
        assertEquals(View.GONE, blocked.findViewById(R.id.viewPager).getVisibility());
        click(blocked, R.id.follow); // refused by the stand-in
        // A refused follow surfaces only as a toast, so the latest toast text is polled.
        await(() -> "Failed to follow.".equals(ShadowToast.getTextOfLatestToast()));

        // Settings entry 14 holds the blocked-users page, which is opened by clicking its label
        // text.
        Activity settings = menu(loggedIn("dan", "secret2"), 14);
        assertTrue(clickText(settings.getWindow().getDecorView(), settings.getString(R.string.blocked_users)));
        await(() -> rowOf(settings, "Cai Moss") != null);
        // Unblocking is confirmed too, and the row disappearing shows that the list was refreshed.
        rowOf(settings, "Cai Moss").findViewById(R.id.ivUnblock).performClick();
        confirm();
        await(() -> rowOf(settings, "Cai Moss") == null);
        // Once the block is gone, the blocked account sees the profile's pages again.
        Activity unblocked = profileFromSearch(loggedIn("cai", "secret1"), "dan", "dan");
        await(() -> unblocked.findViewById(R.id.viewPager).isShown());
    }

    @Test
    public void followingAPrivateAccountAsksItAndItsAnswerDecides() throws Exception {
        // The private-account page is opened by its label, and idle lets it finish opening before
        // the toggle is clicked.
        Activity settings = menu(signedIn("gia", "secret1"), 14);
        assertTrue(clickText(settings.getWindow().getDecorView(), settings.getString(R.string.title_private_account)));
        idle();
        click(settings, R.id.toggle);
        // isPrivate reading 1 means the app stored the new setting.
        await(() -> VeldeRexApp.getInstance().isPrivate() == 1);
        // Two followers each send a request, so that one can be accepted and the other rejected
        // later.
        for (String follower : new String[]{"hal", "ida"}) {
            Activity main = signedIn(follower, "secret2");
            click(profileFromSearch(main, "gia", "gia"), R.id.follow);
            idle();
            Activity again = profileFromSearch(main, "gia", "gia");
            // Reopening the profile shows a request-state text instead of the following text.
            assertTrue(texts(again.getWindow().getDecorView()).contains(again.getString(2131756011)));
        }

        Activity notifications = menu(loggedIn("gia", "secret1"), 2);
        // The request container can be absent from the layout at first, so the null check comes
        // before isShown.
        await(() -> notifications.findViewById(R.id.request_follow_container) != null
                && notifications.findViewById(R.id.request_follow_container).isShown());
        notifications.findViewById(R.id.request_follow_container).performClick();
        Activity requests = next(notifications);
        await(() -> rowOf(requests, "hal") != null && rowOf(requests, "ida") != null);
        // One request is accepted and the other rejected in the same list. idle lets both answers
        // finish before the followers log back in.
        rowOf(requests, "hal").findViewById(R.id.accept).performClick();
        rowOf(requests, "ida").findViewById(R.id.reject).performClick();
        idle();

        // The accepted follower sees the following text. The rejected one sees another state text
        // and the private-account notice.
        Activity accepted = profileFromSearch(loggedIn("hal", "secret2"), "gia", "gia");
        await(() -> texts(accepted.getWindow().getDecorView()).contains(accepted.getString(2131755581)));
        Activity declined = profileFromSearch(loggedIn("ida", "secret2"), "gia", "gia");
        await(() -> texts(declined.getWindow().getDecorView()).contains(declined.getString(2131755572)));
        assertTrue(declined.findViewById(R.id.privateAccount).isShown());
    }

    @Test
    public void theFollowingTabShowsWhatThePeopleFollowedPosted() throws Exception {
        // addUser returns the new account's id, which addPost takes as the author.
        server.addPost(server.addUser("Vic Lowe", "vic", "vic@example.com", "secret1"), "Sketch #art");
        Activity main = signedIn("uma", "secret2");
        click(profileFromSearch(main, "vic", "Vic Lowe"), R.id.follow);
        idle();
        Activity activities = menu(main, 2);
        ((ViewPager) activities.findViewById(R.id.pager)).setCurrentItem(1);
        // The row begins with the name, the new-post string and a count of 1. startsWith accepts
        // anything after that.
        String posted = "Vic Lowe " + activities.getString(R.string.new_post) + " 1";
        await(() -> texts(activities.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith(posted)));
        assertTrue(texts(activities.getWindow().getDecorView()).stream().anyMatch(time -> time.matches(JUST_NOW)));
    }

    @Test
    public void thePeopleFollowedAreKeptForMentions() throws Exception {
        server.addUser("Eva Sol", "eva", "eva@example.com", "secret1");
        Activity profile = profileFromSearch(signedIn("fay", "secret2"), "eva", "Eva Sol");
        click(profile, R.id.follow);
        idle();
        // JobIntentService keeps each service's enqueuer, with the scheduler of the first app that
        // enqueued it, in a static map: cleared so that this app's scheduler gets the job.
        java.lang.reflect.Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private, so reflection must open it before the static map can be read and
        // cleared.
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        // Logging in again enqueues the loader job. With the map cleared, the job lands in this
        // application's JobScheduler, where it is looked up by its id.
        Activity main = loggedIn("fay", "secret2");
        JobScheduler jobs = main.getApplicationContext().getSystemService(JobScheduler.class);
        assertTrue(jobs.getPendingJob(1001) != null);
        // The service's work is run directly with an empty intent rather than waiting for the
        // scheduler.
        Robolectric.setupService(FollowingLoaderService.class).onHandleWork(new Intent());
        await(() -> {
            // Try-with-resources closes the cursor on every poll. Exactly one stored row must hold
            // the followed username.
            try (Cursor rows = main.getContentResolver().query(MyFollowing.CONTENT_URI, null, "username=?", new String[]{"eva"}, null)) {
                return rows.getCount() == 1;
            }
        });
    }

    @Test
    public void aFacebookFriendWhoUsesTheAppIsOfferedAfterRegistrationAndFollowedFromTheRow() throws Exception {
        // The existing account first links its Facebook login on a settings page, so the later
        // friend lookup has someone to find.
        Activity settings = menu(signedIn("leo", "secret2"), 14);
        SettingsTest.page(settings, 2131755717);
        click(settings, R.id.btnLoginFB);
        SettingsTest.facebook(settings, "2002");
        // The server makes the two Facebook ids friends before the new account registers.
        server.facebook.befriend("2001", "2002");
        // Clearing the session lets registration run as a signed-out user.
        VeldeRexApp.getInstance().clearSession();
        AuthActivity auth = AuthFlowTest.registerPage();
        AuthFlowTest.register(auth, "rita", "secret1", "secret1");
        // After registration, the discover-friends fragment fills the register frame. Its Facebook
        // button then logs in with the friend's id.
        await(() -> auth.getSupportFragmentManager().findFragmentById(R.id.framelayout_register) instanceof DiscoverFriendsFragment);
        click(auth, R.id.fbLogin);
        SettingsTest.facebook(auth, "2001");
        await(() -> rowOf(auth, "@leo") != null);
        rowOf(auth, "@leo").findViewById(R.id.icon_image_following).performClick();
        // Following from the row removes that row from the offered list.
        await(() -> rowOf(auth, "@leo") == null);
        Activity notifications = menu(loggedIn("leo", "secret2"), 2);
        // The notification names the new account by its full name, followed by the follow resource
        // string.
        String followed = "Rita Nova " + notifications.getString(2131755808);
        await(() -> texts(notifications.getWindow().getDecorView()).contains(followed));
    }

    @Test
    public void anothersGalleryTabShowsTheNewestPostFirstAndThePopularTabTheMostLiked() throws Exception {
        // Both posts belong to one account. The first gets one like through the API, and the
        // second is newer, so popularity and recency disagree.
        int zoe = server.addUser("Zoe Hart", "zoe", "zoe@example.com", "secret1");
        int liked = server.addPost(zoe, "Harbour at dawn");
        server.addPost(zoe, "Market at noon");
        Activity main = signedIn("yan", "secret2");
        // A separate API session for the viewer performs the like outside the app's screens.
        String session = PostPhotoTest.api("user/login", "email=yan&password=secret2").getString("session");
        PostPhotoTest.api("media/like", "session_id=" + session + "&photoid=" + liked);
        Activity profile = profileFromSearch(main, "zoe", "Zoe Hart");
        // Tab 1 must open the newer post and tab 2 the liked one. Pressing back returns to the
        // profile between the two checks.
        openFirstOfTab(profile, 1, "Market at noon", "Harbour at dawn");
        profile.onBackPressed();
        openFirstOfTab(profile, 2, "Harbour at dawn", "Market at noon");
    }

    /** Opens the profile's tab and the first picture of its grid; waits for the post's caption, the other's gone. */
    private static void openFirstOfTab(Activity profile, int tab, String caption, String other) throws Exception {
        await(() -> profile.findViewById(R.id.viewPager) != null);
        ((ViewPager) profile.findViewById(R.id.viewPager)).setCurrentItem(tab);
        // The hosting ProfileFragment is the first fragment of that type in the activity. get
        // throws if none is attached.
        ProfileFragment page = (ProfileFragment) ((FragmentActivity) profile).getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ProfileFragment).findFirst().get();
        // Any tab other than 1 is treated as the popular tab.
        Class<?> type = tab == 1 ? ProfileGalleryTabFragment.class : ProfilePopularPictFragment.class;
        // Waiting for position 1 ensures both posts are bound before position 0 is clicked, so the
        // order is settled.
        await(() -> grid(page, type) != null && grid(page, type).findViewHolderForAdapterPosition(1) != null);
        grid(page, type).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        // Requiring the other caption to be absent makes the check tell which of the two posts
        // opened.
        await(() -> texts(profile.getWindow().getDecorView()).contains(caption) && !texts(profile.getWindow().getDecorView()).contains(other));
    }

    private static RecyclerView grid(ProfileFragment profile, Class<?> tab) {
        // Takes the first child fragment of the given class that has a view, and returns the first
        // RecyclerView inside it. It gives null until such a fragment has created its view, and
        // await retries.
        return profile.getChildFragmentManager().getFragments().stream().filter(tab::isInstance).filter(fragment -> fragment.getView() != null)
                .map(fragment -> first(fragment.getView(), RecyclerView.class)).findFirst().orElse(null);
    }

    /** Searches people from the left menu's search and opens the profile in the row showing the name. */
    private static Activity profileFromSearch(Activity main, String query, String name) throws Exception {
        // Menu entry 13 opens the search. The query is prefixed with @ and submitted at once,
        // while SearchTest uses # for hashtags.
        Activity search = menu(main, 13);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("@" + query, true);
        await(() -> rowOf(search, name) != null);
        rowOf(search, name).findViewById(R.id.bg_rel).performClick();
        Activity profile = next(search);
        // Returns only after the profile fragment reports that it is loaded and the looper is
        // idle, so callers can click its buttons at once.
        await(() -> ((FragmentActivity) profile).getSupportFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof ProfileFragment && ((ProfileFragment) page).isLoaded()));
        idle();
        return profile;
    }

    /** The row of the visible list that shows the text. */
    static View rowOf(Activity activity, String text) {
        // Searches the whole window depth-first, so any visible list of the activity counts and
        // the first matching row wins.
        return row(activity.getWindow().getDecorView(), text);
    }

    private static View row(View view, String text) {
        // A view counts as a row only when its direct parent is a RecyclerView or AdapterView, so
        // a match returns the whole row rather than an inner TextView.
        boolean row = view.getParent() instanceof RecyclerView || view.getParent() instanceof android.widget.AdapterView;
        // The row matches when one of its texts equals the given text exactly.
        if (row && texts(view).contains(text)) return view;
        // For a view that is not a group, the loop condition fails at once. Otherwise the children
        // are searched in order and the first hit is returned.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        // Callers use null both to wait for a row to appear and to check that it went away.
        return null;
    }
}
