package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PushNotificationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Stories: nothing in the app turns the feed's stories tab on (VeldeRexApp.setStory is never
 * called), so a story is reached by a pushed velderex://story/ID link; the tab's own test sets the
 * flag itself.
 */
public class StoryTest extends AppFlow {

    @Test
    public void aStoryOpensFromItsLinkAndCountsEachReadersLike() throws Exception {
        signedIn("rosa", "secret1");
        Activity detail = story(900002);
        TextView likes = detail.findViewById(R.id.countlike);
        await(() -> ((TextView) detail.findViewById(R.id.name)).getText().toString().trim().equals("VeldeRex"));
        assertEquals("0 likes", likes.getText().toString());
        assertEquals("http://127.0.0.1:8089/files/story.html?id=900002",
                shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());
        click(detail, R.id.btnLike);
        await(() -> likes.getText().toString().equals("1 likes"));

        signedIn("tomas", "secret2");
        Activity other = story(900002);
        TextView otherLikes = other.findViewById(R.id.countlike);
        await(() -> otherLikes.getText().toString().equals("1 likes") && likeIcon(other) == R.drawable.ic_like);
        click(other, R.id.btnLike);
        await(() -> otherLikes.getText().toString().equals("2 likes"));
        click(other, R.id.btnLike); // and takes it back
        await(() -> otherLikes.getText().toString().equals("1 likes"));
        idle();

        loggedIn("rosa", "secret1");
        Activity again = story(900002);
        await(() -> ((TextView) again.findViewById(R.id.countlike)).getText().toString().equals("1 likes")
                && likeIcon(again) == R.drawable.ic_liked);
    }

    /**
     * With the flag on (its setter is the app's own, which nothing calls), the feed's third tab
     * lists the stories newest first with the categories; a category lists its own stories, and a
     * card opens the story.
     */
    @Test
    public void theStoriesTabListsStoriesAndCategoriesWhenTheFlagIsOn() throws Exception {
        VeldeRexApp.getInstance().setStory("1");
        Activity main = signedIn("ines", "secret1");
        ((MainActivity) main).geTabLayout().getTabAt(2).select();
        await(() -> PeopleTest.rowOf(main, "Mountain huts to sleep in") != null && PeopleTest.rowOf(main, "Travel") != null);
        clickText(PeopleTest.rowOf(main, "Travel"), "Travel");
        Activity travel = started(main);
        await(() -> PeopleTest.rowOf(travel, "Five harbours at sunrise") != null);
        assertNull(PeopleTest.rowOf(travel, "Street food after dark"));
        PeopleTest.rowOf(travel, "Five harbours at sunrise").findViewById(R.id.container).performClick();
        Activity detail = started(travel);
        await(() -> shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:8089/files/story.html?id=900001",
                shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static int likeIcon(Activity detail) {
        return shadowOf(((ImageView) detail.findViewById(R.id.btnLike)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a pushed link to the story and returns its detail page. */
    private static Activity story(long id) throws Exception {
        Intent tap = new Intent().putExtra("notification",
                new JSONObject().put("event", 15).put("link", "velderex://story/" + id).toString());
        return started(Robolectric.buildActivity(PushNotificationActivity.class, tap).setup().get());
    }
}
