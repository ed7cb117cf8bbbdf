/*
 * Checks the search reached from menu entry 13 and the hashtag photos screen. A partial # query
 * lists the matching hashtag and opens its photos, a tag tapped in a feed caption opens the same
 * screen, and an unmatched @ query shows the empty-state text. Rows are found with
 * PeopleTest.rowOf. Photo counts are the child count of the first RecyclerView in the photos
 * pager.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;

/** The left menu's search: people, groups and hashtags, and the photos of a hashtag. */
public class SearchTest extends AppFlow {

    @Test
    public void aHashtagFoundOpensItsPhotosNewestFirst() throws Exception {
        int quin = server.addUser("quin", "quin", "quin@example.com", "secret1");
        // Two posts carry the searched tag and one carries another tag, which must not be listed.
        server.addPost(quin, "Boats #harbor");
        server.addPost(quin, "Gulls #harbor");
        server.addPost(quin, "Hills #valley");
        Activity search = menu(signedIn("ray", "secret2"), 13);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("#harb", true);
        await(() -> PeopleTest.rowOf(search, "#harbor") != null);
        assertEquals(null, PeopleTest.rowOf(search, "#valley"));
        PeopleTest.rowOf(search, "#harbor").findViewById(R.id.txt_name).performClick();
        Activity photos = next(search);
        ViewPager pages = photos.findViewById(R.id.viewpager);
        // Two children in the first grid means both tagged posts are shown and the third is not.
        await(() -> first(pages, RecyclerView.class) != null && first(pages, RecyclerView.class).getChildCount() == 2);
        assertTrue(texts(photos.getWindow().getDecorView()).contains("#harbor"));
    }

    @Test
    public void aTagTappedInACaptionOpensItsPhotos() throws Exception {
        server.addPost(server.addUser("tia", "tia", "tia@example.com", "secret1"), "Lanterns #festival");
        Activity main = loggedIn("tia", "secret1");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        await(() -> PeopleTest.rowOf(main, "Lanterns #festival") != null);
        TextView caption = PeopleTest.rowOf(main, "Lanterns #festival").findViewById(R.id.get_status);
        // All clickable spans in the caption are collected. The last one belongs to the trailing
        // tag, because the caption ends with it.
        ClickableSpan[] tags = ((Spanned) caption.getText()).getSpans(0, caption.length(), ClickableSpan.class);
        tags[tags.length - 1].onClick(caption);
        Activity photos = next(main);
        ViewPager pages = photos.findViewById(R.id.viewpager);
        // One photo carries that tag.
        await(() -> first(pages, RecyclerView.class) != null && first(pages, RecyclerView.class).getChildCount() == 1);
    }

    @Test
    public void aPeopleSearchThatFindsNothingShowsTheEmptyState() throws Exception {
        Activity search = menu(signedIn("sol", "secret1"), 13);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("@nobody-here", true);
        String none = search.getString(R.string.no_results);
        await(() -> texts(search.getWindow().getDecorView()).contains(none));
    }
}
