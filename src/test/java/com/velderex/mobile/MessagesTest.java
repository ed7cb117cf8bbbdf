/*
 * Plays several server accounts against each other through the app's private messages. Helpers
 * sign an account in, open a person's profile and its message button to reach the conversation,
 * send text and read the inbox pages inside MainActivity's private-message fragment. Switching
 * accounts goes through the settings' sign-out and the log-in page, which returns a new
 * MainActivity that callers keep in place of the old one. A row is found by walking the view tree
 * for a shown TextView holding exactly the name and taking its parent; bold type on that label
 * marks an unread conversation.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.PMFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MessagesTest extends AppFlow {

    @Test
    public void twoAccountsExchangeMessagesFromAProfileAndTheInbox() throws Exception {
        // Each account gets the same password, so as() can sign any of them in.
        account("ana");
        int ben = account("ben");
        // With no main screen yet, the first account signs in directly.
        Activity main = as(null, "ana");
        Activity thread = thread(main, ben, "ben");
        // A message of spaces alone.
        type(thread, R.id.edit_message, "   ");
        click(thread, R.id.btn_send);
        // Idles with short pauses instead of awaiting a condition, since a blank message should
        // change nothing to wait for.
        for (int i = 0; i < 10; i++, Thread.sleep(20)) idle();
        assertEquals("   ", ((TextView) thread.findViewById(R.id.edit_message)).getText().toString());
        // The blank text is neither sent nor cleared, and no not-sent toast appears.
        assertNotEquals(thread.getString(R.string.act_message_not_sent), ShadowToast.getTextOfLatestToast());
        send(thread, "Hello Ben");
        main = as(main, "ben");
        // The receiver does not follow the sender, so the conversation is on tab 1, the others
        // page.
        View others = inbox(main, 1, "ana");
        assertTrue(texts(others).contains("Hello Ben"));
        Activity reply = open(main, others, "ana");
        await(() -> texts(reply.findViewById(R.id.recycler_view)).contains("Hello Ben"));
        send(reply, "Hi Ana");
        assertOrder(texts(reply.findViewById(R.id.recycler_view)), "Hello Ben", "Hi Ana");
        // Back as the first account, the reopened conversation must show the reply after the first
        // message.
        Activity back = thread(as(main, "ana"), ben, "ben");
        await(() -> texts(back.findViewById(R.id.recycler_view)).contains("Hi Ana"));
        assertOrder(texts(back.findViewById(R.id.recycler_view)), "Hello Ben", "Hi Ana");
    }

    @Test
    public void inboxPagesFollowWhomTheOwnerFollowsAndUnreadRowsAreBoldUntilOpened() throws Exception {
        account("cleo");
        int dora = account("dora");
        Activity main = as(null, "cleo");
        Activity profile = profile(main, dora, "dora");
        // The sender follows the receiver before writing, which places the conversation
        // differently for each side.
        click(profile, R.id.follow);
        send(message(profile), "Morning Dora");
        main = as(main, "dora");
        View others = inbox(main, 1, "cleo");
        // Unread, so the sender's name is bold on the receiver's others page.
        assertTrue(bold(others, "cleo"));
        // The receiver does not follow the sender, so the row is not on the following page.
        assertNull(row(page(main, 0), "cleo"));
        open(main, others, "cleo");
        View again = inbox(main, 1, "cleo");
        // After opening, the reloaded row is no longer bold.
        await(() -> row(again, "cleo") != null && !bold(again, "cleo"));
        main = as(main, "cleo");
        // The sender follows the receiver, so for the sender it is on the following page, and a
        // sent message is not unread.
        View following = inbox(main, 0, "dora");
        assertTrue(texts(following).contains("Morning Dora"));
        assertFalse(bold(following, "dora"));
        assertNull(row(page(main, 1), "dora"));
    }

    @Test
    public void deletingAConversationRemovesItForTheDeleterOnly() throws Exception {
        account("eli");
        int fay = account("fay");
        int gus = account("gus");
        Activity main = as(null, "eli");
        send(thread(main, fay, "fay"), "For Fay");
        send(thread(main, gus, "gus"), "For Gus");
        View others = inbox(main, 1, "fay");
        delete(others, "fay");
        // The confirmation text is a string looked up by raw resource id, followed by the name and
        // a question mark.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(main.getString(2131755413) + " fay ?"));
        confirm();
        await(() -> row(others, "fay") == null && row(others, "gus") != null);
        delete(others, "gus"); // the last one: the page is left empty
        confirm();
        // Removing the last row leaves the page empty and shows its empty-page text.
        await(() -> row(others, "gus") == null && others.findViewById(R.id.txtMension).isShown());
        main = as(main, "fay");
        // The other party still sees the deleted conversation.
        assertTrue(texts(inbox(main, 1, "eli")).contains("For Fay"));
    }

    @Test
    public void openedPrivateMessagesSettingLetsAStrangersMessageIntoTheFollowingPage() throws Exception {
        account("hal");
        int ivy = account("ivy");
        Activity main = as(null, "ivy");
        // Left menu entry 14 opens the settings.
        Activity settings = menu(main, 14);
        clickText(settings.getWindow().getDecorView(), settings.getString(R.string.title_push_notification));
        idle();
        click(settings, R.id.checkBox8); // checked keeps strangers under Others
        click(settings, R.id.btnSave);
        // The preference defaults to true here, so the wait passes only once the save has stored
        // false.
        await(() -> !settings.getSharedPreferences(settings.getString(R.string.pref_file_name), Context.MODE_PRIVATE)
                .getBoolean("allow_opened_pm", true));
        main = as(main, "hal");
        send(thread(main, ivy, "ivy"), "Hey Ivy");
        main = as(main, "ivy");
        // After saving, a stranger's message lands on the following page though the receiver does
        // not follow the sender.
        assertTrue(texts(inbox(main, 0, "hal")).contains("Hey Ivy"));
        assertNull(row(page(main, 1), "hal"));
    }

    /** Long-presses the inbox row of the name and chooses to delete the conversation, which asks to confirm. */
    private static void delete(View page, String name) {
        // performLongClick is true only when the row handled the press.
        assertTrue(row(page, name).performLongClick());
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
    }

    /** Sends the text as the conversation screen's user does and waits for the thread to show it. */
    private static void send(Activity thread, String text) throws InterruptedException {
        type(thread, R.id.edit_message, text);
        click(thread, R.id.btn_send);
        await(() -> texts(thread.findViewById(R.id.recycler_view)).contains(text));
        // A sent message clears the input field.
        assertEquals("", ((TextView) thread.findViewById(R.id.edit_message)).getText().toString());
    }

    /**
     * Compares first occurrences pairwise; indexOf gives -1 for an absent text, which orders
     * before any present one, and a single text checks nothing.
     */
    private static void assertOrder(List<String> texts, String... inOrder) {
        for (int i = 1; i < inOrder.length; i++) {
            assertTrue(texts.toString(), texts.indexOf(inOrder[i - 1]) < texts.indexOf(inOrder[i]));
        }
    }

    private static int account(String username) {
        // The username also serves as display name and as the local part of the email.
        return server.addUser(username, username, username + "@example.com", "secret1");
    }

    /** Signs out of the main screen from the settings, if one is given, then signs the stored account in; returns MainActivity. */
    private static Activity as(Activity main, String username) throws Exception {
        // A null main screen means nobody is signed in, so there is nothing to sign out of.
        if (main == null) return loggedIn(username, "secret1");
        Activity settings = menu(main, 14);
        // The sign-out entry asks to confirm before leaving.
        clickText(settings.getWindow().getDecorView(), settings.getString(R.string.dialog_logout));
        confirm();
        return signIn(started(settings), username, "secret1"); // signing out opens the log-in page
    }

    /** Opens the person's profile as a row's avatar does, then its message button's conversation. */
    private static Activity thread(Activity from, int id, String username) throws Exception {
        return message(profile(from, id, username));
    }

    private static Activity profile(Activity from, int id, String username) throws Exception {
        // The username stands in for both the username and name extras.
        from.startActivity(new Intent(from, SingleFragmentToolbarActivity.class)
                .putExtra("uri", User.buildUri(id)).putExtra("username", username).putExtra("name", username));
        return next(from);
    }

    private static Activity message(Activity profile) throws Exception {
        click(profile, R.id.message);
        Activity thread = next(profile);
        // The message button must open the conversation screen, not another page.
        assertTrue(thread instanceof DetailMessageActivity);
        return thread;
    }

    /** Opens the private messages from the left menu, selects the page's tab and waits for the person's row. */
    private static View inbox(Activity main, int page, String name) throws Exception {
        // Left menu entry 3 opens the private messages in main's container.
        menu(main, 3);
        ((MainActivity) main).geTabLayout().getTabAt(page).select();
        View view = page(main, page);
        // Rows load after the tab shows, so the page is returned only once the name's row is
        // there.
        await(() -> row(view, name) != null);
        return view;
    }

    private static View page(Activity main, int page) {
        Fragment pm = ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Takes the page by its index among the private-message fragment's child fragments, which
        // the callers use as tab positions.
        return ((PMFragment) pm).getChildFragmentManager().getFragments().get(page).getView();
    }

    /** The inbox row showing the name, or null. */
    private static View row(View root, String name) {
        TextView label = label(root, name);
        // The label's parent is taken as the whole row, so it is what gets clicked or
        // long-pressed.
        return label == null ? null : (View) label.getParent();
    }

    private static TextView label(View root, String name) {
        // Matches the whole text exactly, and only views on screen, so labels on a page not shown
        // are skipped.
        if (root instanceof TextView && root.isShown() && name.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = label(((ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean bold(View page, String name) {
        // The name's label must exist here; a null typeface counts as not bold.
        Typeface typeface = label(page, name).getTypeface();
        return typeface != null && typeface.isBold();
    }

    private static Activity open(Activity main, View page, String name) throws Exception {
        row(page, name).performClick();
        // Clicking a row opens the conversation, returned as the next activity started from main.
        return next(main);
    }
}
