package com.velderex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.fragment.DiscoverFriendsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppFlow {

    @Test
    public void editedProfileIsSavedAndATakenUsernameRefused() throws Exception {
        server.addUser("Tia Cruz", "tia", "tia@example.com", "secret1");
        Activity settings = menu(signedIn("edna", "secret1"), 14);
        page(settings, 2131755467);
        await(() -> "edna".equals(text(settings, R.id.txt_username)));
        type(settings, R.id.txt_username, "tia");
        click(settings, R.id.btnSave);
        await(() -> settings.getString(2131756173).equals(ShadowToast.getTextOfLatestToast()));
        type(settings, R.id.txt_name, "Edna Reis");
        type(settings, R.id.txt_username, "ednar");
        type(settings, R.id.txt_biodata, "Street photos");
        type(settings, R.id.txt_flicker, "flickr.example/ednar");
        click(settings, R.id.btnSave);
        await(() -> settings.getString(2131755468).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ednar", VeldeRexApp.getInstance().getSession().getUsername());
        settings.onBackPressed();
        page(settings, 2131755467);
        await(() -> "Street photos".equals(text(settings, R.id.txt_biodata)));
        assertEquals("Edna Reis", text(settings, R.id.txt_name));
        assertEquals("flickr.example/ednar", text(settings, R.id.txt_flicker));
    }

    @Test
    public void passwordChangeRefusesAWrongOldOneThenOnlyTheNewOneSignsIn() throws Exception {
        Activity settings = menu(signedIn("pia", "secret1"), 14);
        page(settings, R.string.change_pass_label);
        type(settings, R.id.txt_old_pass, "secret1");
        type(settings, R.id.txt_new_pass, "secret2");
        type(settings, R.id.txt_confirm_pass, "secret3");
        click(settings, R.id.btn_save);
        assertEquals(settings.getString(R.string.cus003), ShadowToast.getTextOfLatestToast());
        type(settings, R.id.txt_old_pass, "wrong");
        type(settings, R.id.txt_confirm_pass, "secret2");
        click(settings, R.id.btn_save);
        await(() -> settings.getString(R.string.cus008).equals(ShadowToast.getTextOfLatestToast()));
        type(settings, R.id.txt_old_pass, "secret1");
        click(settings, R.id.btn_save);
        await(() -> settings.getString(R.string.ps004).equals(ShadowToast.getTextOfLatestToast()));

        Activity auth = loginPage();
        type(auth, R.id.email, "pia");
        type(auth, R.id.password, "secret1");
        click(auth, R.id.button_login);
        String refused = auth.getString(2131755511);
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(refused));
        confirm();
        assertTrue(signIn(auth, "pia", "secret2") instanceof MainActivity);
    }

    @Test
    public void privatePushAndPhotoSettingsComeBackAtTheNextSignIn() throws Exception {
        Activity settings = menu(signedIn("ivo", "secret1"), 14);
        page(settings, R.string.title_private_account);
        click(settings, R.id.toggle);
        await(() -> VeldeRexApp.getInstance().isPrivate() == 1);
        settings.onBackPressed();
        page(settings, R.string.title_push_notification);
        click(settings, R.id.checkBox1); // comment notifications off
        click(settings, R.id.checkBox8); // opened private messages off: sent inverted
        click(settings, R.id.btnSave);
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
    public void aGuestUpgradedFromTheSettingsSignsInWithEmailAndPassword() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AuthActivity intro = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(intro, R.id.btn_continue);
        ((EditText) dialog().findViewById(R.id.edtxt_guest_name)).setText("Gus");
        dialog().findViewById(R.id.btn_guest_enter).performClick();
        Activity settings = menu(started(intro), 14);
        page(settings, 2131755467);
        AuthActivity upgrade = (AuthActivity) next(settings);
        assertEquals("Gus", text(upgrade, R.id.edit_fullname));
        type(upgrade, R.id.edit_email, "gus@example.com");
        type(upgrade, R.id.edit_password, "secret1");
        type(upgrade, R.id.edit_confirm, "secret1");
        click(upgrade, R.id.button);
        await(() -> upgrade.getSupportFragmentManager().findFragmentById(R.id.framelayout_register) instanceof DiscoverFriendsFragment);
        assertNull(VeldeRexApp.getInstance().getSessionTemp());
        assertTrue(signIn(loginPage(), "gus@example.com", "secret1") instanceof MainActivity);
        assertEquals("Gus", VeldeRexApp.getInstance().getSession().getName());
    }

    /** Opens the settings page with the title from the list, after leaving the page shown, if any. */
    private static void page(Activity settings, int title) {
        idle();
        assertTrue(clickText(settings.getWindow().getDecorView(), settings.getString(title)));
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static android.content.SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_VELDEREX", 0);
    }

    private static Activity loginPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }
}
