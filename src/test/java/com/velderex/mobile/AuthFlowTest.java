/*
 * Drives the landing, sign-up, sign-in, guest, password-reset and sign-out screens end to end
 * under Robolectric, against the server started by the base class. Each test seeds accounts or
 * posts, builds an activity and clicks through it. It then checks the activity started next, the
 * stored session, dialogs or toasts. Private helpers read the current registration fragment, the
 * address a web screen loaded, and the answer to that page's form.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.SplashActivity;
import com.velderex.mobile.fragment.DiscoverFriendsFragment;
import com.velderex.mobile.fragment.InterestFragment;
import com.velderex.mobile.fragment.SuggestedUserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AuthFlowTest extends AppFlow {

    @Test
    public void landingPagesLeadToTheIntroOnce() throws Exception {
        // A fresh splash shows the landing pager; each Next click advances it by one, so the pages
        // are checked as 0 to 4.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = splash.findViewById(R.id.pager_landing);
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            click(splash, R.id.btn_next);
            idle();
        }
        Activity auth = next(splash);
        assertTrue(auth.findViewById(R.id.join).isShown() && auth.findViewById(R.id.btn_continue).isShown());
        // A second splash goes straight to the auth screen without any clicks.
        assertTrue(next(Robolectric.buildActivity(SplashActivity.class).setup().get()) instanceof AuthActivity);
    }

    @Test
    public void registerWithEmailThenOnboardingReachesMain() throws Exception {
        AuthActivity auth = registerPage();
        register(auth, "rita", "secret1", "secret1");
        // Success shows as the register frame switching to the friend-discovery fragment.
        await(() -> page(auth) instanceof DiscoverFriendsFragment);
        assertEquals("rita", VeldeRexApp.getInstance().getSession().getUsername());
        shadowOf(auth).clickMenuItem(R.id.menu_skip);
        // The wait also needs a visible CheckBox, since the interests page may appear before its
        // choices.
        await(() -> page(auth) instanceof InterestFragment && first(auth.getWindow().getDecorView(), CheckBox.class) != null);
        first(auth.getWindow().getDecorView(), CheckBox.class).performClick();
        shadowOf(auth).clickMenuItem(R.id.action_next);
        await(() -> page(auth) instanceof SuggestedUserFragment && auth.findViewById(R.id.follower) != null);
        auth.findViewById(R.id.follower).performClick();
        // A second tap on Done while the follow is being sent starts nothing more.
        shadowOf(auth).clickMenuItem(R.id.action_done);
        shadowOf(auth).clickMenuItem(R.id.action_done);
        assertTrue(started(auth) instanceof MainActivity);
        // started already consumed the first intent, so a null here proves that the double tap
        // started only one activity.
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void signInRefusesAWrongPasswordThenEntersWithTheUsername() throws Exception {
        server.addUser("Ana Lima", "ana", "ana@example.com", "secret1");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.login);
        idle();
        type(auth, R.id.email, "ana@example.com");
        type(auth, R.id.password, "wrong");
        click(auth, R.id.button_login);
        // Looks up the string with this resource id; the wait below needs a dialog that shows it.
        String refused = auth.getString(2131755511);
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(refused));
        assertNull(VeldeRexApp.getInstance().getSession());
        // Dismisses the dialog so the same log-in page can be used for the second attempt.
        confirm();
        // Signing in with the username works, and the session takes the display name given to
        // addUser.
        assertTrue(signIn(auth, "ana", "secret1") instanceof MainActivity);
        assertEquals("Ana Lima", VeldeRexApp.getInstance().getSession().getName());
    }

    @Test
    public void theLogInPageOpensTheTermsAndAResetPageThatSendsALinkToAStoredEmailOnly() throws Exception {
        server.addUser("Rosa Pinto", "rosa", "rosa@example.com", "secret1");
        Activity auth = SettingsTest.loginPage();
        click(auth, R.id.link_terms_and_conditions);
        assertTrue(GroupsTest.fetch(loaded(next(auth))).contains("<h1>Terms of service</h1>"));
        click(auth, R.id.link_forgot_password);
        // The reset page is posted twice: a stored email gets a sent message, and an unknown one
        // is refused.
        String reset = loaded(next(auth));
        assertTrue(send(reset, "rosa@example.com").contains("sent to rosa@example.com"));
        assertTrue(send(reset, "nobody@example.com").contains("No account has that email"));
    }

    /** The address the web page screen loaded. */
    private static String loaded(Activity web) {
        // Robolectric's WebView shadow records the last URL passed to loadUrl.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Sends the page's form with the email, as its button does; returns the page answered. */
    private static String send(String page, String email) throws Exception {
        // Because the leading .* is greedy, the action taken is that of the last <form tag in the
        // page.
        String action = GroupsTest.fetch(page).replaceFirst("(?s).*<form [^>]*action=\"([^\"]+)\".*", "$1");
        // Resolves the action against the page URL, so a relative action reaches the same host and
        // port.
        HttpURLConnection form = (HttpURLConnection) new URL(new URL(page), action).openConnection();
        // With output enabled, HttpURLConnection sends a POST whose body is email=<address>.
        form.setDoOutput(true);
        form.getOutputStream().write(("email=" + email).getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request; an error status makes this call throw.
        return new String(form.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void guestEntersAfterThePermissionSteps() throws Exception {
        server.addPost(server.addUser("Hal", "hal", "hal@example.com", "secret9"), "Open to all");
        // The controller is kept so the activity can be paused and resumed around each permission
        // result.
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity auth = controller.get();
        click(auth, R.id.btn_continue);
        // Continue opens the guest-name dialog; it is kept so later dialogs can be told apart from
        // it.
        Dialog name = dialog();
        ((EditText) name.findViewById(R.id.edtxt_guest_name)).setText("Gil");
        name.findViewById(R.id.btn_guest_enter).performClick();
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // Runs at most ten rounds; each grants one pending permission request or confirms one new
        // dialog, and the loop stops when neither is left.
        for (int step = 0; step < 10; step++) {
            idle();
            Intent screen = shadowOf(auth).peekNextStartedActivity();
            if (screen != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.getAction())) {
                // Consumes the request intent, so started below sees the next screen instead.
                shadowOf(auth).getNextStartedActivity();
                String[] asked = screen.getStringArrayExtra(names);
                shadowOf(auth.getApplication()).grantPermissions(asked);
                controller.pause();
                // An all-zero results array grants every permission, as PERMISSION_GRANTED is 0.
                shadowOf(auth).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(names, asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
                controller.resume();
            } else if (dialog() != name && dialog().isShowing()) {
                confirm();
            } else {
                break;
            }
        }
        Activity main = started(auth);
        assertTrue(main instanceof MainActivity);
        // The guest name entered is kept in the temporary session.
        assertEquals("Gil", VeldeRexApp.getInstance().getSessionTemp().getName());
        // A guest's following page is the public feed.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        await(() -> texts(main.getWindow().getDecorView()).contains("Open to all"));
    }

    @Test
    public void signOutFromTheSettingsGoesBackToLogIn() throws Exception {
        server.addUser("Bo Reis", "bo", "bo@example.com", "secret2");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.login);
        idle();
        Activity main = signIn(auth, "bo@example.com", "secret2");
        Activity settings = menu(main, 14);
        assertTrue(settings instanceof SettingActivity);
        // clickText finds the log-out entry by its visible text; confirming the alert must clear
        // the session and open the auth screen.
        assertTrue(clickText(settings.getWindow().getDecorView(), settings.getString(R.string.dialog_logout)));
        confirm();
        assertTrue(started(settings) instanceof AuthActivity);
        assertNull(VeldeRexApp.getInstance().getSession());
    }

    @Test
    public void registrationRefusesShortOrUnmatchedPasswordsAndATakenUsername() throws Exception {
        server.addUser("Rui Lopes", "rui", "rui@example.com", "secret3");
        AuthActivity auth = registerPage();
        // A three-character password is refused with a toast that shows at once, so no wait is
        // needed.
        register(auth, "nina", "abc", "abc");
        assertEquals(auth.getString(2131755510), ShadowToast.getTextOfLatestToast());
        register(auth, "nina", "secret1", "secret2");
        assertEquals(auth.getString(2131755509), ShadowToast.getTextOfLatestToast());
        // A taken username gets past the toast checks and is refused in a dialog, so this case
        // needs a wait.
        register(auth, "rui", "secret1", "secret1");
        String taken = auth.getString(2131756171);
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(taken));
        assertNull(VeldeRexApp.getInstance().getSession());
    }

    @Test
    public void emailRegistrationAfterARefusedTwitterSignUpStaysInEmailMode() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.join);
        idle();
        // clickText returns false when no visible view shows the text, so each assert also checks
        // that the option was on screen.
        assertTrue(clickText(auth.getWindow().getDecorView(), auth.getString(R.string.label_twitter)));
        assertTrue(clickText(auth.getWindow().getDecorView(), auth.getString(R.string.register_email)));
        idle();
        assertEquals(0, page(auth).getArguments().getInt("req_status"));
    }

    static AuthActivity registerPage() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, R.id.join);
        idle();
        assertTrue(clickText(auth.getWindow().getDecorView(), auth.getString(R.string.register_email)));
        idle();
        return auth;
    }

    static void register(AuthActivity auth, String username, String password, String confirm) {
        type(auth, R.id.edit_fullname, "Rita Nova");
        type(auth, R.id.edit_username, username);
        type(auth, R.id.edit_email, username + "@example.org");
        type(auth, R.id.edit_password, password);
        type(auth, R.id.edit_confirm, confirm);
        click(auth, R.id.button);
    }

    private static Fragment page(AuthActivity auth) {
        // The fragment currently in the registration frame shows which onboarding step is on
        // screen.
        return auth.getSupportFragmentManager().findFragmentById(R.id.framelayout_register);
    }
}
