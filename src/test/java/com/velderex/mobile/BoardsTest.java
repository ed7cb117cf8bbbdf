/*
 * Drives the boards and marketplace screens through real activities under Robolectric, against the
 * test server's data. Each test signs in, opens a left-menu entry, waits until the list has
 * filled, then reads texts off the rows and follows the intents that clicks start. The helper
 * boards must run before any board list is read: it opens the screen and waits for exactly three
 * rows.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.data.Board;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class BoardsTest extends AppFlow {

    @Test
    public void boardsListNewestFirstAndARowOpensItsLink() throws Exception {
        Activity main = signedIn("bea", "secret1");
        RecyclerView list = boards(main);
        // The two newest titles carry four leading spaces; once a row is opened, its title is
        // shown without them.
        assertEquals(List.of("    Photo walk this weekend", "    Frames of the month", "Welcome to VeldeRex"), titles(list));

        View row = list.getChildAt(0);
        row.findViewById(R.id.container).performClick(); // opens the row and marks it read
        assertTrue(row.findViewById(R.id.content).isShown());
        assertEquals("Photo walk this weekend", titles(list).get(0));
        assertTrue(texts(row).contains("Join the city photo walk and post with #photowalk."));
        row.findViewById(R.id.view_more).performClick();
        // The "view more" click starts the web page activity, which next builds from the started
        // intent.
        Activity web = next(main);
        assertTrue(web instanceof WebViewActivity);
        assertEquals("http://127.0.0.1:8089/files/photowalk.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // The third row is the oldest board, which has no link.
        assertFalse(list.getChildAt(2).findViewById(R.id.view_more).getVisibility() == View.VISIBLE); // no link, no "view more"
    }

    @Test
    public void boardDetailShowsTheStoredBoardAndItsLink() throws Exception {
        // The list screen is opened only for its loading; the detail screen then reads board 3
        // through its content URI.
        boards(signedIn("bart", "secret1"));
        Activity detail = Robolectric.buildActivity(SingleFragmentToolbarActivity.class,
                new Intent().putExtra("uri", Board.buildUri(3))).setup().get();
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("Photo walk this weekend", "Join the city photo walk and post with #photowalk.")));
        // The raw resource id is clicked, and the intent it starts is read rather than built. The
        // default of 0 in the target_page check means a missing extra fails.
        detail.findViewById(2131296420).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8089/files/photowalk.html", web.getStringExtra("url"));
        assertEquals(6, web.getIntExtra("target_page", 0));
    }

    @Test
    public void marketPlaceShowsTheCountrysItemsAndFeaturedOnes() throws Exception {
        Activity main = signedIn("mara", "secret1");
        menu(main, 8);
        GridView grid = main.findViewById(R.id.photo_grid);
        // await polls until the grid shows all four items of the signed-in user's country.
        await(() -> texts(grid).containsAll(List.of("Vintage camera", "Tripod", "Lens 50mm", "Flash unit"))); // the items of ID
        List<String> shown = texts(grid);
        assertFalse(shown.contains("Camera bag"));
        // A price shows as the string resource's text, a space, and the amount with thousands
        // separators.
        assertTrue(shown.contains(main.getString(2131756014) + " 450,000"));
        ViewPager featured = first(grid, ViewPager.class);
        // The featured pager lives inside the grid, so first searches the grid's tree for it.
        await(() -> featured.getAdapter().getCount() == 2);
    }

    /** Opens the boards from the left menu and waits for the three boards of the data file. */
    private static RecyclerView boards(Activity main) throws Exception {
        menu(main, 4);
        // Searching under main_container limits the lookup to the fragment the menu swapped in.
        RecyclerView list = main.findViewById(R.id.main_container).findViewById(2131296921);
        // The wait needs exactly three attached rows, so it never ends if the data file holds
        // another number of boards.
        await(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Reads the title of each attached row in child order; rows scrolled out of view are not
     * included.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
