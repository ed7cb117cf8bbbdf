package com.velderex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Runs the app's screens in Robolectric against the backend stand-in on the API base's port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, as the stand-in's HTTPS server uses it
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppFlow {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The Facebook SDK's install ping waits forever for Google's advertising-id service, which
        // the host binds but never connects: on threads of its own it can't use up AsyncTask's pool.
        com.facebook.FacebookSdk.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server = new BackendServer(8089);
        // A loader of an earlier test may still be running when the host closes that test's
        // databases; its failure is printed as the JVM does, in place of Mixpanel's crash handler,
        // which would end the whole run (System.exit) instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    /** What a device has and the host lacks: a signed package (AuthActivity reads it) and an ANDROID_ID. */
    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.velderex.mobile").signatures = new Signature[]{new Signature("00")};
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, letting Volley's answers arrive; fails after 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the activity starts another one and builds that. */
    protected static Activity started(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Builds the activity that the given one started last, or null if it started none. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 10; i++, Thread.sleep(20)) idle(); // lets its first calls be answered
        return activity;
    }

    /** Signs in on the log-in page shown by the activity and returns the screen it opens. */
    protected static Activity signIn(Activity auth, String emailOrUsername, String password) throws Exception {
        type(auth, R.id.email, emailOrUsername);
        type(auth, R.id.password, password);
        click(auth, R.id.button_login);
        return started(auth);
    }

    /** Stores an account, then signs it in through the log-in page; returns MainActivity. */
    protected static Activity signedIn(String username, String password) throws Exception {
        server.addUser(username, username, username + "@example.com", password);
        return loggedIn(username, password);
    }

    /** Signs a stored account in through the log-in page, in place of anyone signed in; returns MainActivity. */
    protected static Activity loggedIn(String username, String password) throws Exception {
        VeldeRexApp.getInstance().clearSession();
        Activity auth = Robolectric.buildActivity(com.velderex.mobile.activity.AuthActivity.class).setup().get();
        click(auth, R.id.login);
        idle();
        return signIn(auth, username, password);
    }

    /** Clicks the left menu's entry with the tag (1 home ... 14 settings); returns the screen it starts, if any. */
    protected static Activity menu(Activity main, int tag) throws Exception {
        main.findViewById(R.id.left_menu).findViewWithTag(String.valueOf(tag)).performClick();
        idle();
        return next(main);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the visible view under the root that shows the text; false if there is none. */
    protected static boolean clickText(View root, String text) {
        View view = find(root, text);
        return view != null && view.performClick();
    }

    /** The visible TextView under the root that shows the text, or null. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first visible view of the type under the root. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the latest alert. */
    protected static void confirm() {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of the visible TextViews under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Measures and lays out the activity's window at the screen's size, as a frame would; returns its root. */
    protected static View laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        return root;
    }

    /** Prints the screen's texts and saves a PNG of it under target/screens/. */
    protected static void show(Activity activity, String name) throws Exception {
        View root = laidOut(activity);
        int width = root.getWidth();
        int height = root.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts(root) + " -> " + file);
    }
}
