/*
 * Robolectric tests walk the shop against the local test server: the catalogue, the frame,
 * sticker, pattern and package previews, buying with credit, topping credit up, and finding
 * sticker sets from the editor. Screens are reached through a side-menu entry, through an app link
 * given to MainActivity in its "deeplinkuri" extra, or through the creation grid behind the +
 * button. They are checked by waiting until the expected texts appear. Credit figures follow from
 * prices: a user who starts with 50 is left with 20 after a 30 frame and 10 after a 40 package,
 * and a 200 frame is refused.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;

import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.billingutil.IabHelper;
import com.velderex.mobile.fragment.ShopPackageFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShopTest extends AppFlow {

    @Test
    public void shopHomeShowsTheCatalogueRows() throws Exception {
        // Menu entry 9 must open ShopActivity.
        Activity shop = menu(signedIn("sam", "secret1"), 9);
        assertTrue(shop instanceof ShopActivity);
        shows(shop, "Party pack", "Summer pack", "40", "Birthday", "Cats", "Candy stripes");
    }

    @Test
    public void frameListOpensACategoryWithItsFramesAndPrices() throws Exception {
        signedIn("fay", "secret1");
        Activity shop = link("velderex://frame");
        shows(shop, "Birthday", "Summer");
        tap(shop, "Summer");
        // The category's frames are listed with their prices, 30 for Sunset and 200 for Palm.
        shows(shop, "Beach", "Sunset", "30", "Palm", "200");
    }

    @Test
    public void framePreviewBuysWithCreditThenOpensTheFrameInTheEditor() throws Exception {
        signedIn("bea", "secret1");
        Activity shop = link("velderex://frame/1");
        shows(shop, "Sunset");
        tap(shop, "Sunset");
        // The preview shows the price of 30 next to the 50 credit the user holds.
        shows(shop, "Sunset : Warm glow", "30", "50", "Buy");
        tapAndConfirm(shop, "Buy", "Purchase complete");
        // 50 − 30 leaves 20 credit, and the button now offers to use the frame.
        shows(shop, "20", "Use this frame");
        tap(shop, "Use this frame");
        Intent editor = awaitStarted(shop);
        assertEquals(PictureEditorActivity.class.getName(), editor.getComponent().getClassName());
        ContentValues frame = editor.getParcelableExtra("frame");
        // The editor receives the bought frame as ContentValues, whose file is served by the test
        // server on port 8089.
        assertEquals("102", frame.getAsString("itemid"));
        assertEquals("http://127.0.0.1:8089/files/shop_frame.png", frame.getAsString("file"));
    }

    @Test
    public void tooLittleCreditIsRefusedWithTheOfferToTopUp() throws Exception {
        signedIn("cal", "secret1");
        Activity shop = link("velderex://frame/1");
        shows(shop, "Palm");
        tap(shop, "Palm");
        shows(shop, "200", "50", "Buy");
        // 200 costs more than the 50 held, so the confirm leads to topping up instead.
        tapAndConfirm(shop, "Buy", "You do not have enough credit. Top up now?");
        Intent main = shadowOf(shop).getNextStartedActivity();
        // The shop starts MainActivity with targetLeftMenu 10 and finishes itself.
        assertEquals(10, main.getIntExtra("targetLeftMenu", 0));
        assertTrue(shop.isFinishing());
        // MainActivity is built from the intent the shop started, so the top-up screen it opens
        // shows the 50 credit.
        Activity topUp = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shows(topUp, "50");
    }

    @Test
    public void aFreeStickerSetIsTakenWithoutCredit() throws Exception {
        signedIn("dan", "secret1");
        Activity shop = link("velderex://sticker/203");
        // The set costs nothing, so downloading it leaves the 50 credit as it is.
        shows(shop, "Party : Hats and horns", "Free", "50", "Download");
        tapAndConfirm(shop, "Download", "Already bought");
        shows(shop, "Already bought", "50");
    }

    @Test
    public void aBoughtPackageOwnsItsFramesAndStickers() throws Exception {
        Activity main = signedIn("eve", "secret1");
        Activity shop = link("velderex://packageid/401");
        shows(shop, "Summer pack", "40", "50", "Purchase");
        tapAndConfirm(shop, "Purchase", "Downloaded");
        // 50 − 40 leaves 10 credit.
        shows(shop, "Downloaded", "10");
        Activity cats = link("velderex://sticker/202");
        shows(cats, "Already bought");
        Activity frames = link("velderex://frame/1");
        shows(frames, "Palm");
        tap(frames, "Palm");
        shows(frames, "Use this frame");
        Activity editor = editor(main); // the editor's frame picker also offers it for use
        click(editor, R.id.menuFrame);
        Activity picker = next(editor);
        shows(picker, "Summer");
        tap(picker, "Summer");
        shows(picker, "Palm");
        tap(picker, "Palm");
        shows(picker, "Palm : Palm leaves", picker.getString(R.string.button_use_frame));
    }

    @Test
    public void aFreePackageTakenFromTheHomeIsAmongMyItemsAndItsFrameOpensInTheEditor() throws Exception {
        Activity main = signedIn("gus", "secret1");
        Activity shop = menu(main, 9);
        shows(shop, "Party pack");
        tap(shop, "Party pack");
        // The FREE package is taken with its Free button, and the 50 credit stays.
        shows(shop, "Party pack", "FREE", "50", "Free");
        tapAndConfirm(shop, "Free", "Downloaded");
        shows(shop, "Downloaded", "50");
        // Grid position 6 opens the user's own items. Its Birthday category now holds the
        // package's Cake frame.
        Activity mine = create(main, 6); // the user's own items
        shows(mine, "Birthday", "Party");
        tap(mine, "Birthday");
        shows(mine, "Cake");
        tap(mine, "Cake");
        Intent editor = awaitStarted(mine);
        assertEquals(PictureEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("112", ((ContentValues) editor.getParcelableExtra("frame")).getAsString("itemid"));
        // Must come before building the editor, which checks the OpenGL ES version.
        openGl();
        Activity editing = Robolectric.buildActivity(PictureEditorActivity.class, editor).setup().get();
        // The frame image shows on screen, so the editor has opened with the frame.
        await(() -> editing.findViewById(R.id.imgMyFrame) != null && editing.findViewById(R.id.imgMyFrame).isShown());
    }

    @Test
    public void aFreePatternTakenFromTheHomeIsAmongMyPatternsAndOpensInTheEditor() throws Exception {
        Activity main = signedIn("max", "secret1");
        Activity shop = menu(main, 9);
        shows(shop, "Red dots");
        tap(shop, "Red dots");
        shows(shop, "Red dots : Small dots", "Get for free");
        tapAndConfirm(shop, "Get for free", "Purchase complete");
        shows(shop, "Use this pattern");
        Activity mine = create(main, 6);
        shows(mine, "Dots");
        tap(mine, "Dots");
        shows(mine, "shop_pattern.png");
        tap(mine, "shop_pattern.png");
        Intent editor = awaitStarted(mine);
        assertEquals(PictureEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The pattern travels in a "pattern" extra rather than "frame".
        assertEquals("3011", ((ContentValues) editor.getParcelableExtra("pattern")).getAsString("itemid"));
    }

    @Test
    public void topUpListsTheCreditPackagesAndAPurchaseLeftUnpaidAddsNoCredit() throws Exception {
        Activity main = signedIn("hal", "secret1");
        menu(main, 10);
        // The packages are listed with their credit. The 500 package shows a + 50 bonus for 550,
        // and 1,200 is shown with a thousands separator.
        shows(main, "50", "100", "500", " + 50", "550", "1,200");
        // Kept so the wait below can tell a new dialog from the loading dialog that may already be
        // showing.
        Dialog loading = dialog();
        tap(main, "550");
        // No payment is set on IabHelper, so the purchase is left unpaid and the credit reads 50
        // again.
        await(() -> dialog() != loading && !dialog().isShowing()); // the credit read again after the report
        shows(main, "50");
    }

    @Test
    public void aPaidTopUpIsReportedToThePaymentServerWhichAddsItsCredit() throws Exception {
        Activity main = signedIn("ida", "secret1");
        menu(main, 10);
        shows(main, "50", "550");
        // Makes the billing helper report a paid purchase with this product and order id.
        IabHelper.setPurchase("velderex.credit.500", "GPA.1234-5678");
        tap(main, "550");
        // 50 held + 550 from the package (500 and the 50 bonus) = 600.
        shows(main, "600");
    }

    @Test
    public void stickerSearchFromTheEditorFindsASetAndItsPreviewTakesItFree() throws Exception {
        Activity stickers = stickerSearch(signedIn("kim", "secret1"), "hats");
        shows(stickers, "Party");
        tap(stickers, "Party");
        shows(stickers, "Party : Hats and horns", "50", "Download for free");
        tapAndConfirm(stickers, "Download for free", "Downloaded");
        // The set taken from the search shows as bought in the shop too.
        Activity shop = link("velderex://sticker/203");
        shows(shop, "Already bought");
    }

    @Test
    public void aPaidStickerSetsPreviewOffersItsDownloadAfterTheRewardedVideoAndTheSetReachesThePicker() throws Exception {
        Activity stickers = stickerSearch(signedIn("ned", "secret1"), "kitten");
        shows(stickers, "Cats");
        tap(stickers, "Cats");
        shows(stickers, "Cats : Cats and kittens", "25", "Download this pack");
        tap(stickers, "Download this pack"); // the rewarded video, played to its end
        shows(stickers, "Download for free");
        tapAndConfirm(stickers, "Download for free", "Downloaded");
        TabLayout sets = stickers.findViewById(2131297233);
        await(() -> sets.getTabCount() == 3); // the free sets and Cats
    }

    @Test
    public void packageListSortsNewestPaidAndFreeApartAndItsSearchFindsByName() throws Exception {
        signedIn("lee", "secret1");
        Activity shop = link("velderex://package");
        await(() -> page(shop, "2").equals(Arrays.asList("Party pack", "Free", "Summer pack", "40"))
                && page(shop, "1").equals(Arrays.asList("Summer pack", "40")) && page(shop, "3").equals(Arrays.asList("Party pack", "Free")));
        await(() -> VeldeRexApp.getInstance().haveSetRefreshed(ShopPackageFragment.class.getName() + "2")); // stored, so not asked again at once
        shadowOf(shop).clickMenuItem(R.id.menu_search);
        SearchView search = (SearchView) ((Toolbar) shop.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("summer", false);
        await(() -> texts(laidOut(shop).findViewById(R.id.search_results_rv)).equals(Arrays.asList("Summer pack", "40")));
        search.setQuery("winter", false); // finds nothing
        await(() -> laidOut(shop).findViewById(R.id.search_results_rv).isShown() && texts(shop.findViewById(R.id.search_results_rv)).isEmpty());
    }

    /** The texts of the shop list's tab of the sort ("2" new, "1" top paid, "3" top free). */
    private static List<String> page(Activity shop, String sort) {
        // Forces a layout pass on the activity before its tabs are read.
        laidOut(shop);
        Fragment pager = ((FragmentActivity) shop).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment tab : pager.getChildFragmentManager().getFragments()) {
            // The tabs are matched by their "sort" argument, not by their position in the pager.
            if (sort.equals(tab.getArguments().getString("sort"))) return texts(tab.getView());
        }
        // An empty list, while the tab is not yet created, lets the await in the test keep
        // polling.
        return Collections.emptyList();
    }

    /** Presses + and picks the entry of the creation grid at the position; returns the screen it opens. */
    private static Activity create(Activity main, int position) throws Exception {
        // The creation screens need storage access, granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main, R.id.fab);
        Activity choose = next(main);
        GridView grid = choose.findViewById(R.id.grid_choose_frame);
        // A fresh view from the adapter stands in for the clicked cell; the position is also
        // passed as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return next(choose);
    }

    /** The single-photo editor, opened from the creation grid on a phone with OpenGL ES 2.0. */
    private static Activity editor(Activity main) throws Exception {
        openGl();
        // Position 0 of the creation grid is the single-photo editor.
        return create(main, 0);
    }

    /** Opens the sticker picker from the editor's sticker menu and searches it for the words; returns the picker. */
    private static Activity stickerSearch(Activity main, String words) throws Exception {
        Activity editor = editor(main);
        // The sticker menu is opened first, so the add button is there to press.
        click(editor, R.id.menuSticker);
        click(editor, R.id.btnAddSticker);
        Activity stickers = next(editor);
        idle();
        // The search item is clicked through the shadow because the toolbar menu is not otherwise
        // pressed in these tests.
        shadowOf(stickers).clickMenuItem(R.id.action_search);
        idle();
        SearchView search = (SearchView) ((Toolbar) stickers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // false only sets the query text without submitting it, so the search runs on the text
        // change.
        search.setQuery(words, false);
        return stickers;
    }

    /** What a phone has: OpenGL ES 2.0, which GPUImage checks for. */
    private static void openGl() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
    }

    /** The intent of the activity the screen starts, once it does. */
    private static Intent awaitStarted(Activity from) throws InterruptedException {
        // Peeks without taking, so the start is taken only once it is there.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void shows(Activity activity, String... shown) throws InterruptedException {
        // Passes only once every text given is found somewhere in the laid-out screen; the order
        // does not matter.
        await(() -> texts(laidOut(activity)).containsAll(Arrays.asList(shown)));
    }

    /** Taps the button, then confirms the alert that shows the text. */
    private static void tapAndConfirm(Activity activity, String button, String alert) throws InterruptedException {
        tap(activity, button);
        // The confirm comes only after a dialog shows the alert's text.
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(alert));
        confirm();
    }

    /** Clicks the row or button that shows the text: the view itself or its nearest clickable parent. */
    private static void tap(Activity activity, String text) {
        View view = find(laidOut(activity), text);
        // On failure the message lists every text on the screen, to show what was there instead.
        assertTrue("no " + text + " in " + texts(activity.getWindow().getDecorView()), view != null);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Opens the app's link the way a notification or a post does, through MainActivity; returns the screen it starts. */
    private static Activity link(String uri) throws Exception {
        // The link arrives as a Uri under the "deeplinkuri" extra; the screen started from
        // MainActivity is the one returned.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("deeplinkuri", Uri.parse(uri))).setup().get();
        return started(main);
    }
}
