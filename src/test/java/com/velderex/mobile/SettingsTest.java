/*
 * Robolectric tests drive the app's settings, profile and sign-in screens against the local
 * BackendServer, and check what the server kept by signing in again or on a device with no
 * session. Each test signs a user in through the AppFlow helpers, opens a side-menu entry and then
 * a settings page by its title with page, types and clicks, and awaits a toast, a dialog or a
 * change in the session. Third-party sign-in is played by the test: twitter puts a session into
 * TwitterCore's singleton session manager, while facebook and google answer the activity result
 * the screen asked for, as the provider's own screen would. anotherDevice clears the app session
 * and opens the log-in page, so the provider link alone has to find the account.
 */
package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.fragment.DiscoverFriendsFragment;
import com.velderex.mobile.imageeditor.ImageFrameView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import server.BackendServer;

// What the editor needs here, as EditorTest gives it (the same settings: the tests share one sandbox).
@Config(shadows = {EditorTest.ShadowGPUImage.class, EditorTest.ShadowPlayServicesClient.class, EditorTest.ShadowFusedLocation.class},
        instrumentedPackages = {"jp.co.cyberagent.android.gpuimage", "com.google.android.gms.common.api.internal", "com.google.android.gms.internal.location"})
public class SettingsTest extends AppFlow {

    // Runs after every test, because a Twitter session set through the TwitterCore singleton would
    // otherwise still be active when a later test presses a Twitter button.
    @After
    public void signOutOfTwitter() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    // A taken username is refused first. Then the saved fields are checked twice: in the session
    // right away, and on the page after it has been loaded again.
    @Test
    public void editedProfileIsSavedAndATakenUsernameRefused() throws Exception {
        // A second account, so that "tia" already belongs to someone when edna tries to take it.
        server.addUser("Tia Cruz", "tia", "tia@example.com", "secret1");
        Activity settings = menu(signedIn("edna", "secret1"), 14);
        page(settings, 2131755467);
        // Waits until the form holds the signed-in username, so the form is filled before the test
        // edits it.
        await(() -> "edna".equals(text(settings, R.id.txt_username)));
        type(settings, R.id.txt_username, "tia");
        click(settings, R.id.btnSave);
        // The toast is compared with a string resource looked up by its id, so the check follows
        // the app's own wording.
        await(() -> settings.getString(2131756173).equals(ShadowToast.getTextOfLatestToast()));
        type(settings, R.id.txt_name, "Edna Reis");
        type(settings, R.id.txt_username, "ednar");
        type(settings, R.id.txt_biodata, "Street photos");
        type(settings, R.id.txt_flicker, "flickr.example/ednar");
        click(settings, R.id.btnSave);
        await(() -> settings.getString(2131755468).equals(ShadowToast.getTextOfLatestToast()));
        // The session takes the new username once the save is acknowledged, without a new sign-in.
        assertEquals("ednar", VeldeRexApp.getInstance().getSession().getUsername());
        // Going back and opening the page again loads it afresh. Waiting for the biodata shows
        // that the values came back, after which the other fields are read directly.
        settings.onBackPressed();
        page(settings, 2131755467);
        await(() -> "Street photos".equals(text(settings, R.id.txt_biodata)));
        assertEquals("Edna Reis", text(settings, R.id.txt_name));
        assertEquals("flickr.example/ednar", text(settings, R.id.txt_flicker));
    }

    @Test
    public void anAvatarPickedFromTheGalleryIsUploadedAndShownOnTheProfile() throws Exception {
        // 0x20000 puts 2 in the upper sixteen bits of reqGlEsVersion, which reads as version 2.0.
        ConfigurationInfo gl = new ConfigurationInfo(); // what a phone has: OpenGL ES 2.0, the photos permitted
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity profile = menu(signedIn("avi", "secret1"), 12);
        await(() -> profile.findViewById(R.id.profile) != null && profile.findViewById(R.id.profile).isShown());
        click(profile, R.id.profile);
        confirm();
        idle();
        // The chooser fragment is found by the tag string it was added under, spelled exactly as
        // it is here.
        android.support.v4.app.Fragment picker = ((AppCompatActivity) profile).getSupportFragmentManager().findFragmentByTag("selectPicutreChooser");
        picker.getView().findViewById(R.id.btn_gallery).performClick();
        idle();
        // Takes the gallery request so its request intent can be answered below.
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        // Drops the same start from the plain list of started activities, so the next start read
        // afterwards is the editor and not the gallery.
        shadowOf(profile).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 300×300 solid green image, saved as a PNG; the quality argument of 100 makes no
        // difference to PNG.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the gallery request as a successful pick, with a file Uri pointing at the PNG in
        // the cache directory.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        Activity editor = next(profile);
        ImageFrameView frame = first(editor.getWindow().getDecorView(), ImageFrameView.class);
        // The editor's Next button is pressed only after the picked image has loaded into the
        // frame view.
        await(frame::isImageLoaded);
        click(editor, R.id.actionNext);
        await(editor::isFinishing);
        String avatar = VeldeRexApp.getInstance().getSession().getAvatar();
        Bitmap served;
        // Fetches the avatar from the URL the session now holds, so the image is read back from
        // the server and not from the device.
        try (InputStream in = new URL(avatar).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        int middle = served.getPixel(served.getWidth() / 2, served.getHeight() / 2); // the green photo, as a JPEG
        // A range rather than an exact colour, because JPEG compression moves the channels
        // slightly away from 0/255/0.
        assertTrue(Color.green(middle) > 200 && Color.red(middle) < 50 && Color.blue(middle) < 50);
        // A fresh sign-in gets the same avatar URL, which shows the server stored it with the
        // account.
        signIn(loginPage(), "avi", "secret1");
        assertEquals(avatar, VeldeRexApp.getInstance().getSession().getAvatar());
    }

    @Test
    public void passwordChangeRefusesAWrongOldOneThenOnlyTheNewOneSignsIn() throws Exception {
        Activity settings = menu(signedIn("pia", "secret1"), 14);
        page(settings, R.string.change_pass_label);
        type(settings, R.id.txt_old_pass, "secret1");
        type(settings, R.id.txt_new_pass, "secret2");
        type(settings, R.id.txt_confirm_pass, "secret3");
        click(settings, R.id.btn_save);
        // Checked without await: this toast is already shown when the click returns, with no
        // server answer involved.
        assertEquals(settings.getString(R.string.cus003), ShadowToast.getTextOfLatestToast());
        type(settings, R.id.txt_old_pass, "wrong");
        type(settings, R.id.txt_confirm_pass, "secret2");
        click(settings, R.id.btn_save);
        // The confirm field now matches, so this refusal concerns the old password.
        await(() -> settings.getString(R.string.cus008).equals(ShadowToast.getTextOfLatestToast()));
        type(settings, R.id.txt_old_pass, "secret1");
        click(settings, R.id.btn_save);
        await(() -> settings.getString(R.string.ps004).equals(ShadowToast.getTextOfLatestToast()));

        // The log-in page is reached while the session from the change is still there. The old
        // password must be refused there, and the new one must work.
        Activity auth = loginPage();
        type(auth, R.id.email, "pia");
        type(auth, R.id.password, "secret1");
        click(auth, R.id.button_login);
        String refused = auth.getString(2131755511);
        // The dialog's message is matched by its text among all the texts in the dialog's view
        // tree.
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(refused));
        confirm();
        assertTrue(signIn(auth, "pia", "secret2") instanceof MainActivity);
    }

    @Test
    public void privatePushAndPhotoSettingsComeBackAtTheNextSignIn() throws Exception {
        Activity settings = menu(signedIn("ivo", "secret1"), 14);
        page(settings, R.string.title_private_account);
        click(settings, R.id.toggle);
        // isPrivate returns an int, and 1 here means the toggle switched the account to private.
        await(() -> VeldeRexApp.getInstance().isPrivate() == 1);
        settings.onBackPressed();
        page(settings, R.string.title_push_notification);
        click(settings, R.id.checkBox1); // comment notifications off
        click(settings, R.id.checkBox8); // opened private messages off: sent inverted
        click(settings, R.id.btnSave);
        // Waits until the save reaches the "PREF_VELDEREX" preferences, whose missing key would
        // read as true.
        await(() -> !preferences().getBoolean("allow_comment_notif", true));
        settings.onBackPressed();
        page(settings, R.string.setting_photo_options);
        click(settings, R.id.toggle_btn_allow_public);
        await(() -> !preferences().getBoolean("allow_repost", true));

        // Another device: nothing kept on this one, the settings come from the sign-in.
        preferences().edit().clear().commit();
        Activity main = signIn(loginPage(), "ivo", "secret1");
        assertEquals(1, VeldeRexApp.getInstance().isPrivate());
        Activity again = menu(main, 14);
        page(again, R.string.title_push_notification);
        // checkBox3 was never touched and stays checked, while the two unchecked boxes come back
        // unchecked.
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox3)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBox8)).isChecked());
        again.onBackPressed();
        page(again, R.string.setting_photo_options);
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_btn_allow_public)).isChecked());
        again.onBackPressed();
        page(again, R.string.title_private_account);
        assertTrue(((ToggleButton) again.findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void aPrivacyChangeRefusedAfterThePageWasLeftKeepsTheAccountAsItWas() throws Exception {
        Activity settings = menu(signedIn("una", "secret1"), 14);
        page(settings, R.string.title_private_account);
        server.stop(); // the server can't be reached
        try {
            click(settings, R.id.toggle);
            settings.onBackPressed(); // left before the answer
            // The update clause sleeps after each idle, so the main looper is run 40 times across
            // about 40 × 50 ms = 2 seconds, long enough for the failed request to come back.
            for (int i = 0; i < 40; i++, Thread.sleep(50)) idle();
        } finally {
            // Runs even if the steps above throw, so a server on the same port 8089 is again in
            // place for the rest of the test and for later tests.
            server = new BackendServer(8089);
        }
        // 0 means the account is still public on the device after the refused change.
        assertEquals(0, VeldeRexApp.getInstance().isPrivate());
    }

    @Test
    public void aGuestUpgradedFromTheSettingsSignsInWithEmailAndPassword() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Built with no extras, so AuthActivity shows its first page rather than the log-in page.
        AuthActivity intro = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(intro, R.id.btn_continue);
        ((EditText) dialog().findViewById(R.id.edtxt_guest_name)).setText("Gus");
        dialog().findViewById(R.id.btn_guest_enter).performClick();
        Activity settings = menu(started(intro), 14);
        // For a guest this page entry does not show a profile form; the next started activity is
        // cast to AuthActivity.
        page(settings, 2131755467);
        AuthActivity upgrade = (AuthActivity) next(settings);
        // The name given as a guest is carried over into the registration form.
        assertEquals("Gus", text(upgrade, R.id.edit_fullname));
        type(upgrade, R.id.edit_email, "gus@example.com");
        type(upgrade, R.id.edit_password, "secret1");
        type(upgrade, R.id.edit_confirm, "secret1");
        click(upgrade, R.id.button);
        await(() -> upgrade.getSupportFragmentManager().findFragmentById(R.id.framelayout_register) instanceof DiscoverFriendsFragment);
        // A finished registration leaves no temporary session behind.
        assertNull(VeldeRexApp.getInstance().getSessionTemp());
        assertTrue(signIn(loginPage(), "gus@example.com", "secret1") instanceof MainActivity);
        assertEquals("Gus", VeldeRexApp.getInstance().getSession().getName());
    }

    @Test
    public void aLinkedTwitterAccountSignsIn() throws Exception {
        Activity settings = menu(signedIn("tara", "secret1"), 14);
        page(settings, 2131755717);
        // Set before the link button is pressed, so the app's Twitter client finds an active
        // session instead of asking for one.
        twitter(new TwitterSession(new TwitterAuthToken("token", "secret"), 777L, "tara_tw", "tara@tw.example"));
        click(settings, R.id.btnLoginTW);
        idle();
        Activity auth = anotherDevice();
        click(auth, R.id.button_twitter);
        assertTrue(started(auth) instanceof MainActivity);
        assertEquals("tara", VeldeRexApp.getInstance().getSession().getUsername());
    }

    @Test
    public void anUnlinkedTwitterAccountIsRefusedAnEmailInUseOrRegistersLinked() throws Exception {
        server.addUser("Ada Lobo", "ada", "ada@example.com", "secret1");
        AuthActivity auth = (AuthActivity) loginPage();
        twitter(new TwitterSession(new TwitterAuthToken("token", "secret"), 55L, "ada_tw", "ada@example.com"));
        click(auth, R.id.button_twitter);
        String used = auth.getString(R.string.errormessage_email_used);
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(used));
        confirm();
        assertNull(VeldeRexApp.getInstance().getSession());

        twitter(new TwitterSession(new TwitterAuthToken("token", "secret"), 56L, "noa_tw", "noa@tw.example"));
        click(auth, R.id.button_twitter);
        // The registration form's fields are awaited because the Twitter sign-in result reaches
        // the form asynchronously.
        await(() -> auth.findViewById(R.id.edit_username) != null && "noa_tw".equals(text(auth, R.id.edit_username)));
        assertEquals("noa@tw.example", text(auth, R.id.edit_email));
        type(auth, R.id.edit_password, "secret1");
        type(auth, R.id.edit_confirm, "secret1");
        click(auth, R.id.button);
        await(() -> auth.getSupportFragmentManager().findFragmentById(R.id.framelayout_register) instanceof DiscoverFriendsFragment);
        Activity again = anotherDevice();
        click(again, R.id.button_twitter);
        assertTrue(started(again) instanceof MainActivity);
        assertEquals("noa_tw", VeldeRexApp.getInstance().getSession().getUsername());
    }

    @Test
    public void aLinkedFacebookAccountSignsIn() throws Exception {
        Activity settings = menu(signedIn("fern", "secret1"), 14);
        page(settings, 2131755717);
        click(settings, R.id.btnLoginFB);
        facebook(settings, "1001");
        Activity auth = anotherDevice();
        click(auth, R.id.button_facebook);
        facebook(auth, "1001");
        assertTrue(started(auth) instanceof MainActivity);
        assertEquals("fern", VeldeRexApp.getInstance().getSession().getUsername());
    }

    @Test
    public void anUnlinkedFacebookAccountSignsUpWithItsProfileAndGoesOnToOnboarding() throws Exception {
        // The fake server's Facebook side is given a profile for id 1002, which the sign-up reads
        // its name and email from.
        server.facebook.profile("1002", "Flor Dias", "flor@fb.example");
        AuthActivity auth = (AuthActivity) anotherDevice();
        click(auth, R.id.button_facebook);
        facebook(auth, "1002");
        await(() -> auth.getSupportFragmentManager().findFragmentById(R.id.framelayout_register) instanceof DiscoverFriendsFragment);
        assertEquals("Flor Dias", VeldeRexApp.getInstance().getSession().getName());
    }

    @Test
    public void googleSignInLinksTheAccountOfItsEmailThenSignsIn() throws Exception {
        server.addUser("Gia Melo", "gia", "gia@example.com", "secret1");
        Activity auth = loginPage();
        click(auth, R.id.button_google);
        google(auth, "g42", "gia@example.com");
        await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.button_action) != null);
        // The dialog shows the name of the account found by the email.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Gia Melo"));
        dialog().findViewById(R.id.button_action).performClick();
        // Opening the profile after the link shows that the session is gia's account.
        Activity settings = menu(started(auth), 14);
        page(settings, 2131755467); // the profile of the account linked
        await(() -> "gia".equals(text(settings, R.id.txt_username)));
        auth = anotherDevice();
        click(auth, R.id.button_google);
        google(auth, "g42", "gia@example.com");
        assertTrue(started(auth) instanceof MainActivity);
        assertEquals("gia", VeldeRexApp.getInstance().getSession().getUsername());
    }

    /** Answers the Google sign-in that the activity started, as Google's own screen would, with an ID token. */
    private static void google(Activity activity, String googleId, String email) throws Exception {
        // Runs the looper first so the sign-in start is recorded before it is read.
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        String claims = new JSONObject().put("sub", googleId).put("email", email).toString();
        // Three dot-separated parts, of which only the middle one is built here: the claims JSON
        // as UTF-8, in URL-safe Base64 without padding.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        // The account in the form the Google sign-in library stores it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", googleId).put("tokenId", token)
                .put("email", email).put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", googleId).put("grantedScopes", new JSONArray()).toString());
        // The account expires an hour after the current time in seconds (+3600). It goes back with
        // a success status under the two extra names given here.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        idle();
    }

    /** Answers the Facebook sign-in that the activity started, as Facebook's own screen would: signed in as the id. */
    static void facebook(Activity activity, String facebookId) throws Exception {
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all
        // The login request that the Facebook login fragment put into its start intent; the result
        // must be built from this same request.
        Parcelable request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // An access token for the given user id with the public_profile and email permissions; the
        // other token fields are left null.
        AccessToken token = new AccessToken("token" + facebookId, FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        // The token result is made by reflection because createTokenResult is not public. It takes
        // the request's own class and the token.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        idle();
    }

    /** Signs in to Twitter as the session given, for the app's Twitter client to find. */
    private static void twitter(TwitterSession session) {
        // Kept in TwitterCore's singleton session manager, where it stays until signOutOfTwitter
        // clears it after the test.
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
    }

    /** The log-in page on a device where nobody is signed in. */
    private static Activity anotherDevice() {
        // Only the app's session is cleared; a Twitter session set before stays active.
        VeldeRexApp.getInstance().clearSession();
        return loginPage();
    }

    /** Opens the settings page with the title from the list, after leaving the page shown, if any. */
    static void page(Activity settings, int title) {
        // Idling first lets the page that was just left finish closing, so the title is searched
        // on the list itself.
        idle();
        // Fails the test if no view shows the title's text.
        assertTrue(clickText(settings.getWindow().getDecorView(), settings.getString(title)));
        idle();
    }

    private static String text(Activity activity, int id) {
        // The view must be an EditText, or the cast throws.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static android.content.SharedPreferences preferences() {
        // The app's own preferences file; mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_VELDEREX", 0);
    }

    static Activity loginPage() {
        // The ARGS_PAGE extra makes AuthActivity open straight on its log-in page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }
}
