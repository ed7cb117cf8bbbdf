package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.content.Intent;
import android.database.Cursor;

import com.velderex.mobile.data.MyFollowing;
import com.velderex.mobile.model.MentionUser;
import com.velderex.mobile.service.FollowingLoaderService;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * What people do with the posts in the feeds: likes, comments, the post's options, and the feeds
 * made from the posts and their likes.
 */
public class FeedTest extends AppFlow {

    @Test
    public void aLikeFromTheFollowingFeedIsCountedAndTheLikesListShowsTheLiker() throws Exception {
        server.addPost(server.addUser("ben", "ben", "ben@example.com", "secret1"), "Morning run #sport");
        Activity main = loggedIn("ben", "secret1");
        View row = feedRow(main, "Morning run #sport");
        row.findViewById(R.id.like).performClick();
        await(() -> "1".equals(((TextView) PeopleTest.rowOf(main, "Morning run #sport").findViewById(R.id.get_like2)).getText().toString().replaceAll("\\D", "")));
        PeopleTest.rowOf(main, "Morning run #sport").findViewById(R.id.get_like2).performClick();
        Activity likes = next(main);
        await(() -> PeopleTest.rowOf(likes, "ben") != null);
    }

    @Test
    public void theOptionsTurnCommentsOffThenDeleteThePost() throws Exception {
        server.addPost(server.addUser("cole", "cole", "cole@example.com", "secret1"), "Harbour lights");
        Activity main = loggedIn("cole", "secret1");
        feedRow(main, "Harbour lights").findViewById(R.id.buttonOption).performClick();
        idle();
        option(main).getView().findViewById(R.id.tv_commenting).performClick();
        idle();
        feedRow(main, "Harbour lights").findViewById(R.id.buttonOption).performClick();
        idle();
        option(main).getView().findViewById(R.id.tv_removed).performClick();
        confirm();
        await(() -> PeopleTest.rowOf(main, "Harbour lights") == null);
    }

    @Test
    public void aCommentOffersThePeopleFollowedKeepsTheMentionAndItsWriterDeletesIt() throws Exception {
        server.addUser("eli", "eli", "eli@example.com", "secret2");
        server.addPost(server.addUser("dee", "dee", "dee@example.com", "secret1"), "Picnic by the lake");
        String dee = PostPhotoTest.api("user/login", "email=dee&password=secret1").getString("session");
        PostPhotoTest.api("user/follow", "session_id=" + dee + "&followingid=" + PostPhotoTest.api("user/profile", "username=eli").getInt("userid"));
        Activity main = loggedIn("dee", "secret1");
        Robolectric.setupService(FollowingLoaderService.class).onHandleWork(new Intent());
        await(() -> {
            try (Cursor rows = main.getContentResolver().query(MyFollowing.CONTENT_URI, null, null, null, null)) {
                return rows.getCount() == 1;
            }
        });
        feedRow(main, "Picnic by the lake").findViewById(R.id.comment2).performClick();
        Activity comments = next(main);
        MultiAutoCompleteTextView field = comments.findViewById(R.id.commentText);
        field.setText("Lovely day @");
        field.setSelection(field.length());
        field.getText().append("e"); // typed at the cursor
        await(() -> offered(field).contains("@eli"));
        field.setText("Lovely day @eli");
        click(comments, R.id.send);
        await(() -> PeopleTest.rowOf(comments, "Lovely day @eli") != null);
        PeopleTest.rowOf(comments, "Lovely day @eli").findViewById(R.id.comment).performLongClick();
        confirm();
        await(() -> PeopleTest.rowOf(comments, "Lovely day @eli") == null);
        assertEquals(0, PostPhotoTest.api("media/detail", "session_id=" + dee + "&photoid=1").getInt("comment_count"));
    }

    private static List<String> offered(MultiAutoCompleteTextView field) {
        List<String> usernames = new ArrayList<>();
        for (int i = 0; i < field.getAdapter().getCount(); i++) usernames.add(((MentionUser) field.getAdapter().getItem(i)).getUsername());
        return usernames;
    }

    /** The following feed's row that shows the caption, once it is there. */
    private static View feedRow(Activity main, String caption) throws Exception {
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        await(() -> PeopleTest.rowOf(main, caption) != null);
        return PeopleTest.rowOf(main, caption);
    }

    private static DialogFragment option(Activity main) {
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof DialogFragment) return (DialogFragment) child;
            }
            if (fragment instanceof DialogFragment) return (DialogFragment) fragment;
        }
        throw new AssertionError("no options shown");
    }
}
