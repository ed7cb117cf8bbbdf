/*
 * Forwards app analytics to several SDKs through static calls, each of which reads its tracker or
 * Firebase instance from the VeldeRexApp singleton. Page views and actions go to Flurry and the
 * default Google Analytics tracker. Named events and screens go to Firebase Analytics, with spaces
 * in names turned into underscores, and user property values are turned into text before they
 * reach Firebase. The Mixpanel overload of trackEvent first tracks the event and registers super
 * properties, then switches on the event name to bump app counters or to identify the current user
 * and update their People profile. Several entry points return at once while a UI monkey test is
 * running.
 */
package com.velderex.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends screen and event data to Flurry, Google Analytics, Firebase Analytics and Mixpanel. Each
 * sender reads its tracker or Firebase instance from VeldeRexApp.getInstance().
 */
public class AnalyticsUtils {

    static public String ACTION_LIKE = "like";
    static public String ACTION_COMMENT = "comment";
    static public String ACTION_EDIT = "edit";
    static public String ACTION_MENU_PRESS = "menu_press";
    static public String ACTION_BUTTON_PRESS = "button_press";
    static public String ACTION_BUTTON_GO = "button_go";
    static public String ACTION_JOIN = "join";
    static public String ACTION_LEAVE = "leave";
    static public String ACTION_CREATE = "create";

    static public String ACTION_FOLLOW = "follow";
    static public String ACTION_REPOST = "repost";
    static public String ACTION_SEND_PM = "sendpm";
    static public String ACTION_SUBSCRIBE = "subscribe";

    static public String CATEGORY_GROUP = "Group";
    static public String CATEGORY_PICTURE_EDITOR = "picture_editor";
    static public String CATEGORY_TRANSFORM_IMAGE = "transform_image";
    static public String CATEGORY_UI_ACTION = "ui_action";
    static public String CATEGORY_PROMOTED = "promoted";

    static public String TAG_ACCOUNT_CREATED = "Account_Created";
    static public String TAG_LOGEDIN = "logedin";
    static public String TAG_MIXCREDITS_BALANCE = "Mixcredits_Balance";
    static public String TAG_PHOTOS_POSTED = "Photos_Posted";
    static public String TAG_VIDEO_POSTED = "Videos_Posted";
    static public String TAG_CONTESTS_COMPLETED = "Contests_Completed";
    static public String TAG_FOLLOWERS = "Followers";
    static public String TAG_FOLLOWING = "Following";
    static public String TAG_INTERESTS = "Interests";
    static public String TAG_MIXCREDITS_PURCHASED = "Mixcredits_Purchased";

    /**
     * EVENT_CUSTOM and EVENT_LOGOUT select special branches in tagEventFirebase; any other event
     * name takes its default branch.
     */
    static public String EVENT_LOGIN = "Customer_Logged_In";
    static public String EVENT_LOGOUT = "Customer_Logged_Out";
    static public String EVENT_REGISTERED = "Customer_Registered";
    static public String EVENT_COMPLETED_CHECKOUT = "Completed_Checkout";
    static public String EVENT_PURCHASED = "Purchased";
    static public String EVENT_CUSTOM = "Custom_Event";
    static public String EVENT_CLICK_POPULAR = "Click_Popular";

    /**
     * Logs a Flurry event named "view " plus page and a Flurry page view, then sends a GA
     * screen-view hit under screen, so the two names may differ: trackPage("Feed", "FeedScreen")
     * gives Flurry "view Feed" and GA screen "FeedScreen".
     */
    public static void trackPage(String page, String screen) {
        // isUserAMonkey is true while the UI is driven by the monkey test tool; returning here
        // keeps those runs out of both services.
        if (ActivityManager.isUserAMonkey()) {
            return;
        }

        FlurryAgent.logEvent("view " + page);
        FlurryAgent.onPageView();

        Tracker t = VeldeRexApp.getInstance().getDefaultTracker();
        // The screen name stays set on the shared tracker after this call, so later hits from
        // trackAction and trackEvent carry it too.
        t.setScreenName(screen);

        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Single-name form: the same string becomes both the Flurry event text and the GA screen name.
     */
    public static void trackPage(String screen) {
        trackPage(screen, screen);
    }

    /**
     * Unlike trackPage there is no monkey check here; Flurry gets "do " plus the action and GA
     * gets an event hit with only the action set.
     */
    public static void trackAction(String action) {
        FlurryAgent.logEvent("do " + action);
        Tracker t = VeldeRexApp.getInstance().getDefaultTracker();

        t.send(new HitBuilders.EventBuilder()
                .setAction(action)
                .build());
    }

    /**
     * Flurry receives one flattened string, e.g. ("Group", "join", "feed") becomes "Category:
     * Group, Action: join, Label: feed", while GA receives the three values as separate event
     * fields.
     */
    public static void trackEvent(String category, String action, String label) {

        FlurryAgent.logEvent("Category: " + category + ", Action: " + action + ", Label: " + label);


        Tracker t = VeldeRexApp.getInstance().getDefaultTracker();

        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Only Firebase receives these events; which map becomes the payload depends on event.
     */
    public static void tagEvent(AnalyticsParams params, String event, Map<String, String> info) {
        tagEventFirebase(params, event, info);
    }

    /**
     * Picks both the Firebase event name and the bundle source by event: EVENT_CUSTOM takes its
     * name from the "Event Name" parameter, EVENT_LOGOUT sends the info map, and anything else
     * sends params under the event's own name. Spaces become underscores because Firebase event
     * and parameter names cannot contain spaces.
     */
    private static void tagEventFirebase(AnalyticsParams params, String event, Map<String, String> info) {

        if (event.equals(EVENT_CUSTOM)) {                    // event name

            if (params.getParams() != null) {
                // E.g. params {"Event Name": "Photo Shared", "Screen Id": "7"} logs event
                // "Photo_Shared" with bundle keys "Event_Name" and "Screen_Id".
                final String nameEvent = params.get("Event Name").replace(" ", "_");
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
                    bundle.putString(entry.getKey().replace(" ", "_"), entry.getValue());
                }
                VeldeRexApp.getInstance().getFirebaseAnalytics().logEvent(nameEvent.replace(" ", "_"), bundle);
            }
        } else if (event.equals(EVENT_LOGOUT)) { // logout
            // Logout ignores params entirely; with a null info map nothing is logged.
            if (info != null) {
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    bundle.putString(entry.getKey().replace(" ", "_"), entry.getValue());
                }
                VeldeRexApp.getInstance().getFirebaseAnalytics().logEvent(event.replace(" ", "_"), bundle);
            }

        } else { // default properties

            if (params.getParams() == null || params.getParams() == null) {
                return;
            }

            // E.g. event "Customer_Registered" with params {"Registration Method": "email"} logs
            // "Customer_Registered" with bundle key "Registration_Method".
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
                bundle.putString(entry.getKey().replace(" ", "_"), entry.getValue());
            }
            VeldeRexApp.getInstance().getFirebaseAnalytics().logEvent(event.replace(" ", "_"), bundle);
        }
    }


    /**
     * Reports the current Firebase screen, passing the activity's simple class name as the screen
     * class; a null activity or name, or a monkey run, sends nothing.
     */
    public static void tagScreen(Activity activity, String screenPage) {
        if (ActivityManager.isUserAMonkey()) {
            return;
        }
        if (activity == null || screenPage == null) {
            return;
        }
        VeldeRexApp.getInstance().getFirebaseAnalytics().setCurrentScreen(activity, screenPage, activity.getClass().getSimpleName());
    }

    /**
     * The int is sent as its decimal text, e.g. 12 becomes "12".
     */
    public static void tagUserProfiles(String key, int value) {
        setUserProperty(key, String.valueOf(value));
    }

    /**
     * Arrays.toString flattens the array, so {"art", "music"} becomes "[art, music]" and a null
     * array becomes "null".
     */
    public static void tagUserProfiles(String key, String[] value) {
        setUserProperty(key, Arrays.toString(value));
    }

    public static void tagUserProfiles(String key, Date value) {
        // Day-first pattern in the device's default time zone and locale, unlike the month-first
        // format used for "Date of Last Share" in the Mixpanel path.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String dateString = formatter.format(value);
        setUserProperty(key, dateString);
    }

    /**
     * Each tagUserProfiles overload ends here; Firebase receives key and value unchanged.
     */
    public static void setUserProperty(String key, String value) {
        VeldeRexApp.getInstance().getFirebaseAnalytics().setUserProperty(key, value);
    }

    /**
     * Mixpanel sender: tracks event with info, registers properties as super properties, then
     * updates counters or the People profile according to event. context is read only by the
     * Login, Signup and Guest Account cases, to fetch the push project id.
     */
    public static void trackEvent(final MixpanelAPI mixpanel, final String event, final JSONObject info, final JSONObject properties, final Context context) {
        if (ActivityManager.isUserAMonkey()) {
            return;
        }

        if (mixpanel == null) {
            return;
        }

        // Tracking needs both an event name and info, but properties are still registered without
        // them.
        if (info != null && event != null) {
            mixpanel.track(event, info);
        }

        if (properties != null) {
            // Mixpanel adds super properties to events tracked after this point, so they do not
            // reach the event tracked just above.
            mixpanel.registerSuperProperties(properties);
        }

        // Null or empty names stop here, after any super properties were registered; this check
        // has to come before the switch, since switching on a null String throws.
        if (event == null || event.isEmpty()) {
            return;
        }

        //user profiles
        switch (event) {
            case "Activity":
                // "Activity" and "Screen" only bump counters in VeldeRexApp and touch no profile.
                VeldeRexApp.getInstance().upNumberActivityStory();
                break;
            case "Screen":
                VeldeRexApp.getInstance().upNumberScreen();
                break;
            // Profile cases identify the People profile with the logged-in session's user id,
            // falling back to the temporary session's; with neither, no identify call is made
            // before the set calls.
            case "Upload":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                // Profile values are copied from properties through JSONUtils.getString;
                // "mipreload" records checkPreinstallApp for this app's package.
                mixpanel.getPeople().set("Date of Last Upload", JSONUtils.getString(properties, "Date of Last Upload", ""));
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                break;
            case "Purchased":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                mixpanel.getPeople().set("Item Name", JSONUtils.getString(properties, "Item Name", ""));
                mixpanel.getPeople().set("Item ID", JSONUtils.getString(properties, "Item ID", ""));
                mixpanel.getPeople().set("Date of Last Purchased", JSONUtils.getString(properties, "Date of Last Purchased", ""));
                // Price and currency come from info, while the item fields come from properties;
                // e.g. "4.99" charges 4.99, and if parsing throws, valorPrice stays 0 and only the
                // stack trace is printed.
                String price = JSONUtils.getString(info, "Item Price", "0");

                double valorPrice = 0;
                try {
                    valorPrice = Double.parseDouble(price);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject chargeProperties = new JSONObject();
                    // $time and $currency travel with the charge; a JSONException while building
                    // them skips trackCharge entirely.
                    chargeProperties.put("$time", JSONUtils.getString(properties, "Date of Last Purchased", ""));
                    chargeProperties.put("$currency", JSONUtils.getString(info, "Currency", ""));
                    mixpanel.getPeople().trackCharge(valorPrice, chargeProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "Contest":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                mixpanel.getPeople().set("Date of Last Contest", JSONUtils.getString(properties, "Date of Last Contest", ""));
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                break;
            case "Delete Media":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                // Unlike the other profile cases, this date is read from info.
                mixpanel.getPeople().set("Date Deleted", JSONUtils.getString(info, "Date Deleted", ""));
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                break;
            case "Share":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                // The share date is taken from the device clock at call time, month-first with a
                // four-digit year, and ignores info and properties.
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                Date date = Calendar.getInstance().getTime();
                mixpanel.getPeople().set("Date of Last Share", dateFormat.format(date));
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                break;
            case "Story":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                mixpanel.getPeople().set("Articles Read", JSONUtils.getString(properties, "Articles Read", ""));
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                break;
            case "Promoted":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                } else if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                }
                mixpanel.getPeople().set("Userid", JSONUtils.getString(properties, "Userid", ""));
                mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                break;

            // Login identifies both the event stream and the People profile so events and profile
            // share the user id; the profile fields are set only when a session exists, while Last
            // login and push setup run regardless.
            case "Login":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    mixpanel.identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                    mixpanel.getPeople().set("$email", VeldeRexApp.getInstance().getEmail());
                    mixpanel.getPeople().set("$name", VeldeRexApp.getInstance().getSession().getName());
                    mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                }
                mixpanel.getPeople().set("Last login", JSONUtils.getString(properties, "Last login", ""));
                // The Firebase instance token becomes the Mixpanel push registration id, after
                // initPushHandling receives the project id string from resources.
                String tokenL = FirebaseInstanceId.getInstance().getToken();
                mixpanel.getPeople().initPushHandling(context.getString(R.string.google_project_id));
                mixpanel.getPeople().setPushRegistrationId(tokenL);

                // Starts a timer so a later "Session" track call reports the time elapsed since
                // this point.
                mixpanel.timeEvent("Session");
                break;

            case "Signup":
                if (VeldeRexApp.getInstance().getSession() != null) {
                    // alias runs before identify, while the current distinct id is still the
                    // pre-signup one, so that id gets linked to the new user id.
                    mixpanel.alias(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()), null);
                    mixpanel.identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()));


                    mixpanel.getPeople().set("$email", VeldeRexApp.getInstance().getEmail());
                    mixpanel.getPeople().set("$name", VeldeRexApp.getInstance().getSession().getName());
                    mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                    mixpanel.getPeople().set("Email", VeldeRexApp.getInstance().getEmail());
                    // Userid is set here to the raw value from getUserid, while the identify calls
                    // use its String.valueOf text.
                    mixpanel.getPeople().set("Userid", VeldeRexApp.getInstance().getSession().getUserid());
                    mixpanel.getPeople().set("username", VeldeRexApp.getInstance().getSession().getUsername());
                }
                mixpanel.getPeople().set("Created date", JSONUtils.getString(properties, "Created date", ""));
                mixpanel.getPeople().set("Registration Method", JSONUtils.getString(properties, "Registration Method", ""));
                String tokenSU = FirebaseInstanceId.getInstance().getToken();
                mixpanel.getPeople().initPushHandling(context.getString(R.string.google_project_id));
                mixpanel.getPeople().setPushRegistrationId(tokenSU);

                mixpanel.timeEvent("Session");
                break;

            // Mirrors Signup but takes the id and name from the temporary session, reads GuestName
            // from info and the remaining fields from properties.
            case "Guest Account":
                if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                    mixpanel.alias(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()), null);
                    mixpanel.identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                    mixpanel.getPeople().identify(String.valueOf(VeldeRexApp.getInstance().getSessionTemp().getUserid()));
                    mixpanel.getPeople().set("$name", VeldeRexApp.getInstance().getSessionTemp().getName());
                    mixpanel.getPeople().set("mipreload", VeldeRexApp.getInstance().checkPreinstallApp("com.velderex.mobile"));
                }
                mixpanel.getPeople().set("GuestName", JSONUtils.getString(info, "GuestName", ""));
                mixpanel.getPeople().set("Email", JSONUtils.getString(properties, "Email", ""));
                mixpanel.getPeople().set("Userid", JSONUtils.getString(properties, "Userid", ""));
                mixpanel.getPeople().set("username", JSONUtils.getString(properties, "username", ""));
                mixpanel.getPeople().set("Created date", JSONUtils.getString(properties, "Created date", ""));
                mixpanel.getPeople().set("Registration Method", JSONUtils.getString(properties, "Registration Method", ""));
                String tokenGA = FirebaseInstanceId.getInstance().getToken();
                mixpanel.getPeople().initPushHandling(context.getString(R.string.google_project_id));
                mixpanel.getPeople().setPushRegistrationId(tokenGA);

                mixpanel.timeEvent("Session");
                break;
        }
    }

}
