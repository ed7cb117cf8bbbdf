/*
 * Holds process-wide state and startup setup for the Android app. onCreate wires saved-state
 * handling through Bridge and Icepick, starts the analytics, crash and social SDKs, sets Remote
 * Config defaults, records screen and device info, then resets upload progress and enqueues
 * registration work. Almost every other method is a thin read or write of one private
 * SharedPreferences file named PREF_VELDEREX, and several keep an in-memory copy that is loaded
 * from it on first read: both sessions, pending notifications and their count, and the group
 * notification set. Static fields hold the display size, device info, last location and
 * three-letter country code, and static helpers reach the instance through getInstance, which
 * returns null until onCreate has run. A location report flows from setLastLocation to a
 * background geocoding thread, which stores the country and sends it to the server when a session
 * exists.
 */
package com.velderex.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.service.RegistrationIntentService;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import icepick.Icepick;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VeldeRexApp extends MultiDexApplication {
    /**
     * Assigned once in onCreate and returned by getInstance. Every static helper that calls
     * getInstance, such as updateLocation and getStringWithAppContext, depends on this being set
     * first.
     */
    private static VeldeRexApp veldeRexApp;
    /**
     * Created lazily by getVolleyRequestQueue and then shared by every caller for the life of the
     * process.
     */
    private RequestQueue mRequestQueue;

    /**
     * In-memory mirror of the ses_* preference keys. It is null until saveSession stores one or
     * getSession loads it, and clearSession sets it back to null.
     */
    private Session session;
    /**
     * Same role as session, but mirrors the parallel keys that end in _temp, which
     * saveSessionTemp, loadSessionTemp and clearSessionTemp manage.
     */
    private Session sessionTemp;

    /**
     * Maps a caller-chosen key to the epoch milliseconds of its last setRefreshed call. It is
     * created in onCreate and lives only in memory, so every key reads as never refreshed after
     * the process restarts.
     */
    private static HashMap<String, Long> refreshHistories;

    /**
     * lastLat and lastLon are float copies of the latest fix passed to setLastLocation. They start
     * at 0 until the first fix arrives.
     */
    private static float lastLat = 0;
    private static float lastLon = 0;

    /**
     * Previous fix, used only to measure how far the device has moved before the country code is
     * refreshed.
     */
    private static Location lastLocation = null;
    /**
     * Three-letter country code. updateDeviceInfo reloads it from preferences, the geocoding
     * thread writes it, and so does the two-argument setLastLocation. getISO3Country turns null
     * into an empty string.
     */
    private static String sISO3Country = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Two parallel arrays set together by cachePics. They are held only in memory and are lost
     * when the process dies.
     */
    private String[] cachedFiles, cachedUris;

    /**
     * Size usable by the app as measured by updateScreenSize. It is refreshed on every
     * configuration change.
     */
    public static int sDisplayWidth;
    public static int sDisplayHeight;
    /**
     * Device fields filled by updateDeviceInfo in onCreate and again on each configuration change.
     */
    public static String sDeviceId;
    public static String sVersionName;
    public static String sDeviceOS;
    public static String sDeviceModel;
    /**
     * updateDeviceInfo sets sMCC and sMNC to 0 every time it runs.
     */
    public static int sMCC;
    public static int sMNC;

    private Tracker mTracker;

    /**
     * Set only by isNavigationBarAvailable on API 17 and above, as the difference between the real
     * height and the app height. It stays 0 on older devices.
     */
    public static int navBarHeight = 0;

    public static Intent pendingShareIntent = null;

    /**
     * The values -1 and null mean the data has not yet been loaded from preferences. The getters
     * use these sentinels to read the stored value only once.
     */
    private int pendingNotificationsCount = -1;
    private JSONArray pendingNotifications = null;
    /**
     * Starts at -1 and changes only through setUnreadInbox, which also persists it.
     */
    private int unreadInbox = -1;

    /**
     * Copy of the groupsNotification string set. Each entry is a JSON object string with gid,
     * notifId, count, lastAlert and notif, and loadGroupsNotifSet fills it on first use.
     */
    private Set<String> groupsNotifSet;

    /**
     * Video cache proxy, created on the first getProxy call and reused afterwards.
     */
    private HttpProxyCacheServer proxy;

    /**
     * Returns true when the key has never been written, so ads show by default until
     * setShouldShowAds(false) is called.
     */
    public boolean shouldShowAds() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        return sp.getBoolean("show_ads", true);
    }

    /**
     * Uses apply, so the value reaches memory at once and the disk write happens in the
     * background.
     */
    public void setShouldShowAds(boolean val) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        sp.edit().putBoolean("show_ads", val).apply();
    }

    /**
     * Stores the two arrays as given, without copying them. Later changes the caller makes to the
     * arrays show through the getters, and passing null clears the arrays.
     */
    public void cachePics(String[] files, String[] uris) {
        this.cachedFiles = files;
        this.cachedUris = uris;
    }

    public String[] getCachedFiles() {
        return cachedFiles;
    }

    public String[] getCachedUris() {
        return cachedUris;
    }

    @Override
    public void onCreate() {
        // Start time for the duration logged at the end of onCreate.
        long sTime = System.currentTimeMillis();

        super.onCreate();

        // Routes saving and restoring of instance state for registered targets through Icepick, so
        // annotated fields survive process recreation.
        Bridge.initialize(getApplicationContext(), new SavedStateHandler() {
            @Override
            public void saveInstanceState(Object target, Bundle state) {
                Icepick.saveInstanceState(target, state);
            }

            @Override
            public void restoreInstanceState(Object target, Bundle savedState) {
                Icepick.restoreInstanceState(target, savedState);
            }
        });

        if ("dev".equals("prod")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        // Taken early so analytics is ready during startup. getFirebaseAnalytics still falls back
        // to a lazy lookup if this field is ever null.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must come before updateDeviceInfo and the setProgressUpload calls below, because they go
        // through getInstance and would get null otherwise.
        veldeRexApp = this;
        // A fresh map on every process start, so refresh bookkeeping never outlives the process.
        refreshHistories = new HashMap<>();

        // Flurry starts on its own thread so onCreate does not wait for it. Nothing joins the
        // thread, so Flurry may not be ready when onCreate returns.
        Thread threadFlurry = new Thread() {
            public void run() {
                FlurryAgent.setLogEnabled(false);
                FlurryAgent.init(VeldeRexApp.this, getString(R.string.flurry_id));
            }
        };
        threadFlurry.start();

        // The consumer key and secret come from string resources, and the builder enables
        // debug-level logging for the Twitter kit.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getString(R.string.consumer_key), getString(R.string.consumer_secret));
        TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(authConfig)
                .debug(true)
                .build();
        Twitter.initialize(twitterConfig);
        // Crashlytics starts here, before the Remote Config block, whose catch reports failures
        // through Crashlytics.logException.
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // If Remote Config setup fails, the exception goes to Crashlytics and startup carries on
        // without the defaults below.
        try {
            FirebaseApp.initializeApp(this);
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);

            // Both keys default to -1, which is the value any read returns until a fetched value
            // is activated.
            final Map<String, Object> defaultConfigMap = new HashMap<>();
            defaultConfigMap.put("show_explore",-1);
            defaultConfigMap.put("popular_ctype",-1);
            mFirebaseRemoteConfig.setDefaults(defaultConfigMap);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Measures the screen first and then reads device info, which also reloads the saved
        // country code into sISO3Country.
        updateScreenSize();
        updateDeviceInfo();

        // Resets both stored upload progress values to 0 on each process start, so progress left
        // over from a previous run is never shown.
        getInstance().setProgressUpload(0);
        getInstance().setProgressUploadGroup(0);

        // Queues the registration service on every app start through its enqueueWork helper.
        RegistrationIntentService.enqueueWork(this, new Intent(this, RegistrationIntentService.class));

        Log.d(VeldeRexApp.class.getName(), "velderex init:" + (System.currentTimeMillis() - sTime));
    }

    public static VeldeRexApp getInstance() {
        return veldeRexApp;
    }

    /**
     * Lazy creation with no synchronization. HurlStack makes Volley send its requests through
     * HttpURLConnection.
     */
    public RequestQueue getVolleyRequestQueue() {
        if (mRequestQueue == null) {
            HurlStack stack = new HurlStack();
            mRequestQueue = Volley.newRequestQueue(this, stack);
        }

        return mRequestQueue;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        return mFirebaseAnalytics;
    }

    /**
     * Writes the six session fields with commit, so they are on disk before the method returns,
     * and sets the logged-in analytics property to "1". A null session returns false and changes
     * nothing. The return value ignores the result of commit.
     */
    public boolean saveSession(Session session) {
        if (session == null) return false;
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ses_uid", session.getUserid());
        editor.putString("ses_token", session.getSession());
        editor.putString("ses_avt", session.getAvatar());
        editor.putString("ses_cvr", session.getCover());
        editor.putString("ses_nm", session.getName());
        editor.putString("ses_usrnm", session.getUsername());
        editor.commit();

        AnalyticsUtils.setUserProperty(AnalyticsUtils.TAG_LOGEDIN, "1");

        this.session = session;
        return true;
    }

    /**
     * Writes the temporary session under the _temp keys, sets islogintemp to true and post_public
     * to false. It leaves the main session and the analytics property untouched.
     */
    public boolean saveSessionTemp(Session session) {
        if (session == null) return false;
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ses_uid_temp", session.getUserid());
        editor.putString("ses_token_temp", session.getSession());
        editor.putString("ses_avt_temp", session.getAvatar());
        editor.putString("ses_cvr_temp", session.getCover());
        editor.putString("ses_nm_temp", session.getName());
        editor.putString("ses_usrnm_temp", session.getUsername());
        editor.putBoolean("islogintemp", true);
        editor.putBoolean("post_public", false);
        editor.commit();

        this.sessionTemp = session;
        return true;
    }

    public void setPrivate(int isPrivate) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("isprivate", isPrivate);
        editor.commit();
    }

    /**
     * Returns 0 when the flag has never been set.
     */
    public int isPrivate() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int isPrivate = sp.getInt("isprivate", 0);

        return isPrivate;
    }

    /**
     * Detects a change despite its name. It returns true and stores count only when count differs
     * from the stored value. For example, stored 5 and count 7 writes 7 and returns true, and a
     * second call with 7 returns false. The first call with 0 returns false because the default is
     * 0.
     */
    public boolean getCountPhotos(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        if (sp.getInt("countPhotos", 0) != count) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("countPhotos", count);
            editor.commit();

            return true;
        } else return false;
    }

    /**
     * Same change check as getCountPhotos, but for the countFollower key.
     */
    public boolean getCountFollower(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        if (sp.getInt("countFollower", 0) != count) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("countFollower", count);
            editor.commit();

            return true;
        } else return false;
    }

    /**
     * Same change check as getCountPhotos, but for the countFollowing key.
     */
    public boolean getCountFollowing(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        if (sp.getInt("countFollowing", 0) != count) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("countFollowing", count);
            editor.commit();

            return true;
        } else return false;
    }

    /**
     * Same change check as getCountPhotos, but for the countCredit key.
     */
    public boolean getCountCredit(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        if (sp.getInt("countCredit", 0) != count) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("countCredit", count);
            editor.commit();

            return true;
        } else return false;
    }

    /**
     * Adds count to the stored running total and returns the new total. For example, stored 3 plus
     * count 2 stores and returns 5. A negative count lowers the total, and int arithmetic wraps on
     * overflow.
     */
    public int getTotalMC(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int countMC = sp.getInt("mc", 0);
        int mc = countMC + count;

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("mc", mc);
        editor.commit();

        return mc;
    }


    /**
     * Each call increments the stored counter before returning it, so the first call ever returns
     * 1 and reading the value always advances it.
     */
    public int getCountVideos() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int countVideos = sp.getInt("countVideos", 0);
        int countUp = countVideos + 1;

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("countVideos", countUp);
        editor.commit();

        return countUp;
    }

    /**
     * Same increment-on-read counter as getCountVideos, but under the countContest key.
     */
    public int getCountContest() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int countContest = sp.getInt("countContest", 0);
        int countUp = countContest + 1;

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("countContest", countUp);
        editor.commit();

        return countUp;
    }

    /**
     * Loads lazily from preferences. It returns null when no user id or token is stored, and in
     * that case every call reads preferences again.
     */
    public Session getSession() {
        if (session == null) loadSession();

        return session;
    }

    public Session getSessionTemp() {
        if (sessionTemp == null) loadSessionTemp();

        return sessionTemp;
    }

    /**
     * Removes the main session keys. It also removes groupjoined, uploadcount and ecash, which
     * clearSessionTemp removes as well, and sets the logged-in analytics property to "0". The
     * temporary session is left in place.
     */
    public void clearSession() {
        session = null;

        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ses_uid");
        editor.remove("ses_token");
        editor.remove("ses_avt");
        editor.remove("ses_cvr");
        editor.remove("ses_nm");
        editor.remove("ses_usrnm");
        editor.remove("ses_prvt");
        editor.remove("groupjoined");
        editor.remove("uploadcount");
        editor.remove("ecash");
        editor.commit();

        AnalyticsUtils.setUserProperty(AnalyticsUtils.TAG_LOGEDIN, "0");
    }

    /**
     * Removes the _temp session keys and the same shared counters that clearSession removes, so
     * clearing the temporary login also resets those values for the main session. clearCacheTemp
     * then drops the islogintemp flag.
     */
    public void clearSessionTemp() {
        sessionTemp = null;
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ses_uid_temp");
        editor.remove("ses_token_temp");
        editor.remove("ses_avt_temp");
        editor.remove("ses_cvr_temp");
        editor.remove("ses_nm_temp");
        editor.remove("ses_usrnm_temp");
        editor.remove("ses_prvt_temp");
        editor.remove("groupjoined");
        editor.remove("uploadcount");
        editor.remove("ecash");
        editor.commit();

        clearCacheTemp();
    }

    /**
     * A session is built only when both the user id and the token exist. Avatar, cover, name and
     * username fall back to empty strings, and on false the session field stays null.
     */
    private boolean loadSession() {
        long sTime = System.currentTimeMillis();
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int userid = sp.getInt("ses_uid", -1);
        String session = sp.getString("ses_token", null);

        if (userid == -1 || session == null)
            return false;

        this.session = new Session();
        this.session.setUserid(userid);
        this.session.setSession(session);
        this.session.setAvatar(sp.getString("ses_avt", ""));
        this.session.setCover(sp.getString("ses_cvr", ""));
        this.session.setName(sp.getString("ses_nm", ""));
        this.session.setUsername(sp.getString("ses_usrnm", ""));

        Log.d(getClass().getName(), "load session:" + (System.currentTimeMillis() - sTime));

        return true;
    }

    /**
     * Mirror of loadSession for the _temp keys, without the timing log.
     */
    private boolean loadSessionTemp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int userid = sp.getInt("ses_uid_temp", -1);
        String session = sp.getString("ses_token_temp", null);

        if (userid == -1 || session == null)
            return false;

        this.sessionTemp = new Session();
        this.sessionTemp.setUserid(userid);
        this.sessionTemp.setSession(session);
        this.sessionTemp.setAvatar(sp.getString("ses_avt_temp", ""));
        this.sessionTemp.setCover(sp.getString("ses_cvr_temp", ""));
        this.sessionTemp.setName(sp.getString("ses_nm_temp", ""));
        this.sessionTemp.setUsername(sp.getString("ses_usrnm_temp", ""));

        return true;
    }

    /**
     * Re-measures the screen after rotation or any other configuration change. updateDeviceInfo
     * also overwrites sISO3Country with the last value saved to preferences.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        updateDeviceInfo();
    }

    public static float getLastLat() {
        return lastLat;
    }

    public static float getLastLon() {
        return lastLon;
    }

    public static String getISO3Country() {
        if (sISO3Country == null) return "";

        return sISO3Country;
    }

    /**
     * Starts geocoding when no country is known, when there is no previous fix, or when the new
     * fix is at least 10000 metres from the previous one. For example, with a country already set
     * and the last fix 3 km away, only the coordinates change. lastLocation moves on every call,
     * so distance is measured from the last reported fix and not from the last geocoded one.
     */
    public static void setLastLocation(Location location) {
        if (location == null) return;

        if (sISO3Country == null || sISO3Country.isEmpty()) {
            updateLocation(location);
        } else if (lastLocation != null) {
            float distance = lastLocation.distanceTo(location);
            if (distance >= 10000) {
                updateLocation(location);
            }
        } else {
            updateLocation(location);
        }

        lastLocation = location;
        lastLat = (float) location.getLatitude();
        lastLon = (float) location.getLongitude();
        Log.d(VeldeRexApp.class.getName(), "setLastLocation:" + lastLat + " , " + lastLon);
    }

    /**
     * Applies the same distance rule as the one-argument overload, but takes the caller's country
     * code instead of geocoding. The code is not saved to preferences and not sent to the server.
     */
    public static void setLastLocation(Location location, String iso3Country) {
        if (location == null) return;

        if (sISO3Country == null || sISO3Country.isEmpty()) {
            sISO3Country = iso3Country;
        } else if (lastLocation != null) {
            float distance = lastLocation.distanceTo(location);
            if (distance >= 10000) {
                sISO3Country = iso3Country;
            }
        } else {
            sISO3Country = iso3Country;
        }

        lastLocation = location;
        lastLat = (float) location.getLatitude();
        lastLon = (float) location.getLongitude();
    }

    /**
     * Each call starts a new thread because Geocoder.getFromLocation blocks. The thread makes only
     * the first result's two-letter country code into a three-letter code through Locale.
     */
    private static void updateLocation(final Location location) {
        if (location == null) return;

        Thread threadUpdateISO3Country = new Thread() {
            public final void run() {
                try {
                    String language = Locale.getDefault().getLanguage();
                    Geocoder geocoder = new Geocoder(VeldeRexApp.getInstance());
                    Log.d("VeldeRexApp", "updateISO3CountryGPS lat, lon:" + location.getLatitude() + "," + location.getLongitude());
                    List<Address> address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    if (address != null && address.size() > 0) {
                        Log.d("VeldeRexApp", "updateISO3CountryGPS address:" + address.get(0).getCountryCode() + ", " + address.get(0).getSubAdminArea());
                        // getISO3Country throws MissingResourceException for a code it cannot map,
                        // and the generic catch below logs that case.
                        String ISO3Country = new Locale(language, address.get(0).getCountryCode()).getISO3Country();
                        if (ISO3Country != null && !ISO3Country.isEmpty()) {
                            sISO3Country = ISO3Country;
                            Log.d("VeldeRexApp", "updateISO3CountryGPS sISO3Country:" + sISO3Country);

                            // Saving the code lets updateDeviceInfo restore it at the next start,
                            // before any new location arrives.
                            SharedPreferences sp = VeldeRexApp.getInstance().getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("lastISO3Country", ISO3Country);
                            editor.apply();

                            // getSession may read preferences on this background thread. The
                            // country is sent only when a user session exists, and all three
                            // response callbacks ignore the outcome.
                            if (VeldeRexApp.getInstance().getSession() != null) {
                                final RequestParams params = new RequestParams();
                                params.put("country", ISO3Country);

                                VolleyRestClientUtils.get(VeldeRexApp.getInstance().getString(R.string.sendcountry_url), "VelderexApp", params, true, true, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                                    }

                                    @Override
                                    public void onJSONError(String message) {

                                    }

                                    @Override
                                    public void onSuccess(JSONObject response) {
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("VeldeRexApp", "IOException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e("VeldeRexApp", "Exception:" + e.getMessage());
                }
            }
        };
        threadUpdateISO3Country.start();
    }

    /**
     * Refreshes the static device fields. sISO3Country becomes the saved value or an empty string,
     * never null, and setLastLocation treats an empty string the same as a missing code.
     */
    public void updateDeviceInfo() {
        sDeviceId = Utils.getDeviceId(this);
        sDeviceOS = Build.VERSION.RELEASE;
        sDeviceModel = Build.MODEL;
        sMCC = 0;
        sMNC = 0;

        SharedPreferences sp = getInstance().getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        sISO3Country = sp.getString("lastISO3Country", "");

        Log.d("VeldeRexApp", sDeviceId + "\t" + sDeviceOS + "\t" + sDeviceModel + "\t" + sISO3Country);

        try {
            // If the package lookup fails, the version becomes an empty string so sVersionName is
            // never left null.
            sVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VeldeRexApp", "PackageManager.NameNotFoundException:" + e.getMessage());
            sVersionName = "";
        }
    }

    /**
     * Display.getSize gives the area the app can use, which can be smaller than the real metrics
     * used in isNavigationBarAvailable.
     */
    private void updateScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        sDisplayWidth = size.x;
        sDisplayHeight = size.y;
    }

    /**
     * The elapsed time is in milliseconds, so min must be given in milliseconds. For example, with
     * setRefreshed at t=1000 and min=60000, a call at t=50000 gives 49000, which is not more than
     * 60000, so it returns false. A key never marked returns true, and the comparison is strictly
     * greater.
     */
    public boolean isNeedRefresh(String key, int min) {
        Long lastRefresh = refreshHistories.get(key);
        Log.d(getClass().getName(), "key:" + key + "lastRefresh:" + lastRefresh + " now:" + System.currentTimeMillis());
        boolean rslt = lastRefresh == null;
        if (!rslt) {
            rslt = (System.currentTimeMillis() - lastRefresh.longValue()) > min;
        }
        return rslt;
    }

    /**
     * True once setRefreshed has been called for the key, until clearRefreshHistory or a process
     * restart.
     */
    public boolean haveSetRefreshed(String key) {
        Long lastRefresh = refreshHistories.get(key);
        return lastRefresh != null;
    }

    public void setRefreshed(String key) {
        refreshHistories.put(key, System.currentTimeMillis());
    }

    public void clearRefreshHistory() {
        refreshHistories.clear();
    }

    /**
     * Parses the stored string only while the cache is null. A JSON error is logged and the method
     * falls back to an empty array. It returns the cached array itself, so changes the caller
     * makes affect memory and reach preferences only with the next add.
     */
    public JSONArray getPendingNotifications() {
        if (pendingNotifications == null) {
            SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
            String tempNotifications = sp.getString("pendingNotifications", null);
            if (tempNotifications != null && !tempNotifications.isEmpty()) {
                try {
                    pendingNotifications = (JSONArray) new JSONTokener(tempNotifications).nextValue();
                } catch (JSONException e) {
                    Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
                }
            }
        }
        if (pendingNotifications == null) pendingNotifications = new JSONArray();

        return pendingNotifications;
    }

    /**
     * Always parses preferences again and replaces the cache before filtering. It returns a new
     * array with the entries whose groupNotif matches tag, ignoring case. Entries without
     * groupNotif are skipped through the JSONException catch.
     */
    public JSONArray getPendingNotifications(String tag) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String tempNotifications = sp.getString("pendingNotifications", null);
        if (tempNotifications != null && !tempNotifications.isEmpty()) {
            try {
                pendingNotifications = (JSONArray) new JSONTokener(tempNotifications).nextValue();
            } catch (JSONException e) {
                Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
            }
        }

        JSONArray pendingForGroup = new JSONArray();
        if (pendingNotifications == null) pendingNotifications = new JSONArray();
        else {
            for (int i = 0; i < pendingNotifications.length(); i++) {
                try {
                    JSONObject item = pendingNotifications.getJSONObject(i);
                    if (item.getString("groupNotif").equalsIgnoreCase(tag)) {
                        pendingForGroup.put(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return pendingForGroup;
    }

    /**
     * The new entry is put first and followed by at most 10 earlier ones, so the stored list holds
     * at most 11 entries. For example, with 11 entries already stored, the oldest one is dropped.
     * The getPendingNotifications call only makes sure the cache is loaded before it is copied.
     */
    public void addPendingNotifications(String groupNotif, String name, String icon, String ticker, String message) {

        JSONObject newNotification = new JSONObject();
        try {
            newNotification.put("name", name);
            newNotification.put("icon", icon);
            newNotification.put("message", message);
            newNotification.put("ticker", ticker);
            newNotification.put("groupNotif", groupNotif);

            getPendingNotifications();

            // newest first, followed by at most 10 of the previous entries
            JSONArray newPendingNotifications = new JSONArray();
            newPendingNotifications.put(newNotification);
            for (int i = 0; i < 10 && i < pendingNotifications.length(); i++) {
                // Index i+1 is always the next free slot because index 0 is already filled, so
                // this appends in order.
                newPendingNotifications.put(i + 1, pendingNotifications.get(i));
            }

            pendingNotifications = newPendingNotifications;

            SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pendingNotifications", pendingNotifications.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads preferences only while the sentinel is -1, and defaults to 0.
     */
    public int getPendingNotificationsCount() {
        if (pendingNotificationsCount < 0) {
            SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
            pendingNotificationsCount = sp.getInt("pendingNotificationsCount", 0);
        }
        return pendingNotificationsCount;
    }

    /**
     * Updates the cache and preferences together so the lazy getter never returns a stale value.
     */
    public void setPendingNotificationsCount(int count) {
        pendingNotificationsCount = count;
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("pendingNotificationsCount", pendingNotificationsCount);
        editor.apply();
    }

    /**
     * Empties both the list and the count, in memory and in storage.
     */
    public void clearPendingNotifications() {
        pendingNotificationsCount = 0;
        pendingNotifications = new JSONArray();
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("pendingNotificationsCount", pendingNotificationsCount);
        editor.putString("pendingNotifications", pendingNotifications.toString());
        editor.apply();
    }

    /**
     * Stores only the entries whose group differs from tag. Unparsable entries count as
     * non-matching, so they are dropped from storage. The in-memory count is always zeroed, but
     * the stored count is reset only when tag is "0".
     */
    public void clearPendingNotifications(String tag) {
        pendingNotificationsCount = 0;

        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String tempNotifications = sp.getString("pendingNotifications", null);
        if (tempNotifications != null && !tempNotifications.isEmpty()) {
            try {
                pendingNotifications = (JSONArray) new JSONTokener(tempNotifications).nextValue();
            } catch (JSONException e) {
                Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
            }
        }

        JSONArray resultNotifications = new JSONArray();
        if (pendingNotifications != null) {
            for (int i = 0; i < pendingNotifications.length(); i++) {
                try {
                    JSONObject item = pendingNotifications.getJSONObject(i);
                    if (!item.getString("groupNotif").equalsIgnoreCase(tag)) {
                        resultNotifications.put(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("pendingNotifications", resultNotifications.toString());
        if(tag.equalsIgnoreCase("0")) editor.putInt("pendingNotificationsCount", pendingNotificationsCount);
        editor.apply();
    }

    /**
     * Loads once per process. The copy matters because the platform does not allow the set
     * returned by getStringSet to be modified.
     */
    private void loadGroupsNotifSet() {
        if (groupsNotifSet == null) {
            SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);
            groupsNotifSet = new HashSet<String>(sp.getStringSet("groupsNotification", new HashSet<String>()));
            Log.d(VeldeRexApp.class.getName(), "groupsNotification:" + groupsNotifSet);
        }
    }

    /**
     * Parses each stored string and returns the first whose gid equals groupId. It returns null
     * for an empty id or no match, and the returned object is a fresh parse, not linked to the
     * set.
     */
    public JSONObject getGroupNotification(String groupId) {
        if (groupId == null || groupId.isEmpty()) return null;

        loadGroupsNotifSet();

        for (String item : groupsNotifSet) {
            if (item != null && !item.isEmpty()) {
                try {
                    JSONObject itemObj = new JSONObject(item);
                    if (itemObj.getString("gid").equals(groupId)) return itemObj;
                } catch (JSONException e) {
                    Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e(VeldeRexApp.class.getName(), "Exception:" + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Takes out the stored string and adds the updated one, keeping one entry per group. count
     * grows by increment, and lastAlert moves to now only when now is past lastAlert + interval.
     * For example, with lastAlert 1000 and interval 500, now 1400 keeps 1000 and now 1600 stores
     * 1600. It returns null when no entry exists.
     */
    public JSONObject updateGroupNotification(String groupId, int increment, int interval, long now, String notif) {
        if (groupId == null || groupId.isEmpty()) return null;

        JSONObject groupNotif = getGroupNotification(groupId);
        Log.d(VeldeRexApp.class.getName(), "getGroupNotification " + groupId + ":" + groupNotif);
        if (groupNotif != null) {
            try {
                String old = groupNotif.toString();
                groupsNotifSet.remove(old);

                int count = groupNotif.getInt("count") + increment;
                groupNotif.put("count", count);

                long lastAlert = groupNotif.getLong("lastAlert");
                if (now > lastAlert + interval) {
                    groupNotif.put("lastAlert", now);
                }

                groupNotif.put("notif", notif);
                groupsNotifSet.add(groupNotif.toString());

                SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putStringSet("groupsNotification", groupsNotifSet);
                editor.commit();
                Log.d(VeldeRexApp.class.getName(), "update saved:" + groupsNotifSet);

                return groupNotif;
            } catch (JSONException e) {
                Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Creates an entry with count 1, lastAlert set to now and a random notifId that may be
     * negative. It does not check for an existing entry with the same gid, so callers must avoid
     * duplicates, which getGroupNotification would resolve by set iteration order.
     */
    public JSONObject newGroupNotification(String groupId, String notif) {
        JSONObject item = new JSONObject();
        try {
            Random rand = new Random();

            item.put("gid", groupId);
            item.put("notifId", rand.nextInt());
            item.put("count", 1);
            item.put("lastAlert", System.currentTimeMillis());
            item.put("notif", notif);

            loadGroupsNotifSet();
            groupsNotifSet.add(item.toString());

            SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putStringSet("groupsNotification", groupsNotifSet);
            editor.commit();
            Log.d(VeldeRexApp.class.getName(), "new saved:" + groupsNotifSet);

            return item;
        } catch (JSONException e) {
            Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
        }

        return null;
    }

    /**
     * Removes only the first entry that matches and returns at once. The return also stops the
     * loop before iterating the HashSet further after changing it, which would throw
     * ConcurrentModificationException.
     */
    public void clearGroupNotification(String groupId) {
        if (groupId == null || groupId.isEmpty()) return;

        loadGroupsNotifSet();

        for (String item : groupsNotifSet) {
            if (item != null && !item.isEmpty()) {
                try {
                    JSONObject itemObj = new JSONObject(item);
                    if (itemObj.getString("gid").equals(groupId)) {
                        groupsNotifSet.remove(item);
                        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putStringSet("groupsNotification", groupsNotifSet);
                        editor.commit();
                        Log.d(VeldeRexApp.class.getName(), "clear saved:" + groupsNotifSet);

                        return;
                    }
                } catch (JSONException e) {
                    Log.e(VeldeRexApp.class.getName(), "JSONException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e(VeldeRexApp.class.getName(), "Exception:" + e.getMessage());
                }
            }
        }
    }

    public void setUnreadInbox(int count) {
        unreadInbox = count;
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("unreadInbox", unreadInbox);
        editor.apply();
    }

    /**
     * Stored verbatim, and getServerInfo returns an empty string until it is set.
     */
    public void setServerInfo(String serverInfo) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ServerInfo", serverInfo);
        editor.apply();
    }

    public String getServerInfo() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        return sp.getString("ServerInfo", "");
    }

    /**
     * Synchronized, so concurrent first calls create only one tracker, configured from the
     * global_tracker XML resource.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    //flag isrefresh
    public void setRefreshFollowing(int isrefresh) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("isrefresh_following", isrefresh);
        editor.commit();
    }

    /**
     * Only a stored value of exactly 1 counts as true. Any other value, including the default 0,
     * gives false.
     */
    public boolean isRefreshFollowing() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int refresh = sp.getInt("isrefresh_following", 0);
        if (refresh == 1) {
            return true;
        }
        return false;
    }

    /**
     * There is a single draft slot, so saving a comment for another photo replaces the previous
     * draft and its photo id.
     */
    public void saveTypeComment(String comment, String photoId) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("comment", comment);
        editor.putString("photoid", photoId);
        editor.commit();
    }

    public void clearCacheComment() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("comment");
        editor.remove("photoid");
        editor.commit();
    }

    public String getCacheComment() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String comment = sp.getString("comment", "");
        return comment;
    }

    public String getCacheCommentPhotoId() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String photoid = sp.getString("photoid", "");
        return photoid;
    }

    public void setStory(String storyid) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("story", storyid);
        editor.commit();
    }

    /**
     * Returns the string "0" until a story id has been stored.
     */
    public String getStory() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String storyid = sp.getString("story", "0");
        return storyid;
    }

    /**
     * Removes only the islogintemp flag. The _temp session keys stay until clearSessionTemp.
     */
    public void clearCacheTemp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("islogintemp");
        editor.commit();
    }

    public void setLoginTemp(boolean istemp) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("islogintemp", istemp);
        editor.commit();
    }

    public boolean isLoginTemp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        boolean istemp = sp.getBoolean("islogintemp", false);
        return istemp;
    }

    //Article Board
    public void setReadedBoard(long boardId) {
        // Keeps read board ids as a JSON array string and ignores duplicates. For example, stored
        // "[3,7]" stays the same for 7 and becomes "[3,7,9]" for 9. If the stored text fails to
        // parse, newData stays null and String.valueOf writes "null", which all three readers
        // treat as an empty list.
        JSONArray newData = null;
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String readedboard = sp.getString("readedboard", "");
        if (readedboard == null || readedboard.isEmpty() || readedboard.equals("null")) {
            newData = new JSONArray();
            newData.put(boardId);
        } else {
            boolean isReaded = false;
            try {
                newData = new JSONArray(readedboard);
                for (int i = 0; i < newData.length(); i++) {
                    if (newData.getLong(i) == boardId) isReaded = true;
                }
                if (!isReaded) newData.put(boardId);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("readedboard", String.valueOf(newData));
        editor.commit();
    }

    /**
     * Linear scan of the stored array. Empty, "null" or unparsable data reads as not read.
     */
    public boolean isReadedBoard(long boardId) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String readedboard = sp.getString("readedboard", "");
        if (readedboard == null || readedboard.isEmpty() || readedboard.equals("null")) {
            return false;
        } else {
            try {
                JSONArray array = new JSONArray(readedboard);
                for (int i = 0; i < array.length(); i++) {
                    if (array.getLong(i) == boardId) return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Returns 0 for missing, "null" or unparsable data, otherwise the number of stored ids.
     */
    public int getCountReadedBoard() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String readedboard = sp.getString("readedboard", "");
        if (readedboard == null || readedboard.isEmpty() || readedboard.equals("null")) {
            return 0;
        } else {
            try {
                JSONArray array = new JSONArray(readedboard);
                return array.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }
    }

    public void clearReadedBoard() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("readedboard");
        editor.commit();
    }

    public void saveTitleVideoUploading(String title) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("titlevideo", title);
        editor.commit();
    }

    public String getTitleVideoUploading() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String title = sp.getString("titlevideo", "");
        return title;
    }

    /**
     * The counter moves from 0 up to 4 and then stops being written. It returns true only on the
     * call that makes it 2. For example, the calls give false, true, false, false, and then false
     * forever with no more writes.
     */
    public boolean isNeedShowDiscoverTutorial() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int countOpen = sp.getInt("countInApp", 0);
        boolean need = false;
        if (countOpen >= 0 && countOpen <= 3) {
            countOpen++;
            if (countOpen == 2) need = true;
            SharedPreferences.Editor editor = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE).edit();
            editor.putInt("countInApp", countOpen);
            editor.apply();
        }
        return need;
    }

    /**
     * True only on the very first call, which also records that the tutorial was shown.
     */
    public boolean isShowTutorialSubscribe() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int countOpen = sp.getInt("tutorialSubscribe", 0);
        boolean need = false;
        if (countOpen == 0) {
            SharedPreferences.Editor editor = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE).edit();
            editor.putInt("tutorialSubscribe", ++countOpen);
            editor.apply();
            need = true;
        }
        return need;
    }

    /**
     * Uses the same bounded counter as the discover tutorial, but returns true on the first two
     * calls, when the counter becomes 1 or 2.
     */
    public boolean isNeedShowTrimTutorial() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int countOpen = sp.getInt("countTrim", 0);
        boolean need = false;
        if (countOpen >= 0 && countOpen <= 3) {
            countOpen++;
            if (countOpen <= 2) need = true;
            SharedPreferences.Editor editor = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE).edit();
            editor.putInt("countTrim", countOpen);
            editor.apply();
        }
        return need;
    }


    public void clearEmail() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("user_email");
        editor.commit();
    }

    public void setEmail(String email) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_email", email);
        editor.commit();
    }

    public String getEmail() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String email = sp.getString("user_email", "");
        return email;
    }

    public void clearFollowingLoaded() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("VeldeRexApp.loadDataFollowing");
        editor.commit();
    }


    public void setNotFirstOpenApp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isfirstopenapp", false);
        editor.commit();
    }

    /**
     * Reads true until setNotFirstOpenApp has stored false.
     */
    public boolean isFirstOpenApp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        boolean firstopen = sp.getBoolean("isfirstopenapp", true);
        return firstopen;
    }

    public void setNotOpenTutorialFeed() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("opentutorialfeed", false);
        editor.commit();
    }

    /**
     * Reads true until setNotOpenTutorialFeed has stored false.
     */
    public boolean isOpenTutorialFeed() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        boolean isopen = sp.getBoolean("opentutorialfeed", true);
        return isopen;
    }

    public void setProgressUpload(int progress) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("progressUpload", progress);
        editor.commit();
    }

    /**
     * Any value of 100 or more reads as 0, so a finished upload looks like no upload. For example,
     * 99 reads as 99 and 100 reads as 0. Negative values pass through unchanged.
     */
    public int getProgressUpload() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int progressUpload = sp.getInt("progressUpload", 0);
        if (progressUpload < 100) return progressUpload;
        else return 0;
    }

    public void setProgressUploadGroup(int progress) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("progressUploadGroup", progress);
        editor.commit();
    }

    /**
     * Same 100-or-more-reads-as-0 rule as getProgressUpload, but for the group upload.
     */
    public int getProgressUploadGroup() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int progressUpload = sp.getInt("progressUploadGroup", 0);
        if (progressUpload < 100) return progressUpload;
        else return 0;
    }

    /**
     * Adds one to the screen counter on each call. removeNumberScreen deletes the key, so the
     * counter reads 0 again.
     */
    public void upNumberScreen() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("numberofscreen", 0);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("numberofscreen", ++number);
        editor.commit();
    }

    public void removeNumberScreen() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("numberofscreen");
        editor.commit();
    }

    public int getNumberScreen() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("numberofscreen", 0);
        return number;
    }

    /**
     * Same increment and reset pattern as the screen counter, but under the activitystory key.
     */
    public void upNumberActivityStory() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("activitystory", 0);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("activitystory", ++number);
        editor.commit();
    }

    public void removeNumberActivityStory() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("activitystory");
        editor.commit();
    }

    public int getNumberActivityStory() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("activitystory", 0);
        return number;
    }

    /**
     * Counts app opens and stores the caller's marker string in the same commit. lastOpenApp()
     * returns "-" until the first call.
     */
    public void lastOpenApp(String lastopen) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("numberopenapp", 0);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("numberopenapp", ++number);
        editor.putString("lastopenapp", lastopen);
        editor.commit();
    }

    public int numberOpenApp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("numberopenapp", 0);
        return number;
    }

    public String lastOpenApp() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String lastOpen = sp.getString("lastopenapp", "-");
        return lastOpen;
    }

    /**
     * groupjoined, uploadcount and ecash are removed by both clearSession and clearSessionTemp, so
     * they reset on either logout.
     */
    public void setGroupJoined(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("groupjoined", count);
        editor.commit();
    }

    public void upGroupJoined() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int number = sp.getInt("groupjoined", 0);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("groupjoined", ++number);
        editor.commit();
    }

    public int groupJoined() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int count = sp.getInt("groupjoined", 0);
        return count;
    }

    public void setUploadCount(int count) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("uploadcount", count);
        editor.commit();
    }

    public int getUploadCount() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        int count = sp.getInt("uploadcount", 0);
        return count;
    }

    /**
     * Kept as a string. getEcash returns "0" when nothing is stored.
     */
    public void setEcash(String ecash) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ecash", ecash);
        editor.commit();
    }

    public String getEcash() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String ecash = sp.getString("ecash", "0");
        return ecash;
    }

    /**
     * This group and the two similar groups below each store a show flag, a text and a URL under
     * their own keys, with defaults of 0 and an empty string. Nothing in this class reads or
     * interprets them.
     */
    public void setTelkomselShow(int show) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("telkomselShow", show);
        editor.commit();
    }

    public int getTelkomselShow() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        return sp.getInt("telkomselShow", 0);
    }

    public void setTelkomselText(String text) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("telkomselText", text);
        editor.commit();
    }

    public String getTelkomselText() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String text = sp.getString("telkomselText", "");
        return text;
    }

    public void setTelkomselUrl(String text) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("telkomselUrl", text);
        editor.commit();
    }

    public String getTelkomselUrl() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String text = sp.getString("telkomselUrl", "");
        return text;
    }

    public void setVelderexJobShow(int showVelderexJob) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("velderexJobShow", showVelderexJob);
        editor.commit();
    }

    public int getVelderexJobShow() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        return sp.getInt("velderexJobShow", 0);
    }

    public void setVelderexJobText(String text) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("velderexJobText", text);
        editor.commit();
    }

    public String getVelderexJobText() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String text = sp.getString("velderexJobText", "");
        return text;
    }

    public void setVelderexJobUrl(String text) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("velderexJobUrl", text);
        editor.commit();
    }

    public String getVelderexJobUrl() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String text = sp.getString("velderexJobUrl", "");
        return text;
    }

    public void setVelderexEmasShow(int VelderexEmasShow) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("velderexEmasShow", VelderexEmasShow);
        editor.commit();
    }

    public int getVelderexEmasShow() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        return sp.getInt("velderexEmasShow", 0);
    }

    public void setVelderexEmasText(String text) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("velderexEmasText", text);
        editor.commit();
    }

    public String getVelderexEmasText() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String text = sp.getString("velderexEmasText", "");
        return text;
    }

    public void setVelderexEmasUrl(String text) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("velderexEmasUrl", text);
        editor.commit();
    }

    public String getVelderexEmasUrl() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        String text = sp.getString("velderexEmasUrl", "");
        return text;
    }

    /**
     * Caches the result for the process. null means it has not been computed yet.
     */
    private static Boolean navBarIsAvailable = null;

    /**
     * Computed only once, so later rotations change neither the result nor navBarHeight. On API 17
     * and above, it compares the real display size with the app size. For example, a real height
     * of 1920 and an app height of 1794 sets navBarHeight to 126 and returns true. The width
     * comparison covers a side bar in landscape.
     */
    public static boolean isNavigationBarAvailable(DefaultActivity activity) {
        if (navBarIsAvailable != null) {
            return navBarIsAvailable;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = activity.getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            navBarHeight = realHeight - displayHeight;

            navBarIsAvailable = (realWidth - displayWidth) > 0 || navBarHeight > 0;
        } else {
            // Before API 17 there are no real metrics, so the method assumes an on-screen bar when
            // the device has neither a permanent menu key nor a back key. navBarHeight stays 0 in
            // that case.
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            navBarIsAvailable = (!hasMenuKey && !hasBackKey);
        }
        return navBarIsAvailable;
    }

    /**
     * The setter and isNeedRefreshProgress share the key spelled refershProgress. Changing the
     * spelling in only one of them would break the pair, and renaming both would lose values
     * already stored.
     */
    public void setRefreshProgress(boolean refreshProgress) {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("refershProgress", refreshProgress);
        editor.commit();
    }

    public boolean isNeedRefreshProgress() {
        SharedPreferences sp = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);
        return sp.getBoolean("refershProgress", false);
    }

    /**
     * The context's application must be a VeldeRexApp or the cast throws. The proxy is created on
     * first use and shared afterwards.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        VeldeRexApp app = (VeldeRexApp) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(this);
    }

    /**
     * Depends on getInstance, so it works only after onCreate has set the instance.
     */
    public static String getStringWithAppContext(int resId) {
        return getInstance().getApplicationContext().getString(resId);
    }

    /**
     * Looks up a vendor-specific platform class and method by name through reflection. On devices
     * without them the lookup throws and the empty catch returns false. When the package is
     * reported as preinstalled, it sets the mipreload analytics user property to "true".
     */
    public boolean checkPreinstallApp(String packageName) {
        boolean isPreload = false;
        try {
            Class miuiInitClass = Class.forName("miui.os.MiuiInit");
            Method isPreinstalledPackageMethod =
                    miuiInitClass.getMethod("isPreinstalledPackage", String.class);
            isPreload =
                    (boolean) isPreinstalledPackageMethod.invoke(null, packageName);

            if (isPreload) {
                getInstance().getFirebaseAnalytics().setUserProperty("mipreload", "true");
            }

        } catch (Exception e) {
        }
        return isPreload;
    }
}
