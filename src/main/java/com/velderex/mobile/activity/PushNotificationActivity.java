/*
 * Opens when a push notification is tapped, picks the screen to show from the notification's JSON
 * payload, then steps aside. onCreate reads the "notification" JSON string and an optional "group"
 * id from the extras. It chooses a target Intent by the numeric "event" field and the number of
 * pending notifications, and clears the matching pending notifications in the app object. A parse
 * or other failure that comes before any target is chosen falls back to MainActivity. The target
 * is started for a result so that this activity finishes when the target returns; a velderex link
 * handled in-app finishes it at once.
 */
package com.velderex.mobile.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.RequestFollow;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushNotificationActivity extends DefaultActivity {

    private static String TAG = "PushNotifActivity";

    /**
     * Both are filled in onCreate from the payload while the target is being chosen.
     */
    private long photoid;
    private long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtils.trackAction("open push notif");
        // set when a velderex link was handled in-app, so no activity is started from here
        boolean handledBySchemeLink = false;
        // The default comes from the app; a real group id below replaces it with that group's own
        // count.
        int pendingNotificationsCount = VeldeRexApp.getInstance().getPendingNotificationsCount();

        Intent intent = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String notification = bundle.getString("notification");
            String groupId = bundle.getString("group");

            if (groupId != null && !groupId.equalsIgnoreCase("0")) {
                // For a group with 2 stored notifications this gives 3, which is above 1 and so
                // leads to the grouped handling below.
                pendingNotificationsCount = VeldeRexApp.getInstance().getPendingNotifications(groupId).length() + 1;   //plus this notification
            }

            try {
                JSONTokener jsonTokener = new JSONTokener(notification);
                // The cast assumes the payload's top level is a JSON object; anything else throws
                // and ends in the catch below.
                JSONObject notifObj = (JSONObject) jsonTokener.nextValue();

                int event = notifObj.getInt("event");

                // Event 5 opens MainActivity with showInfo, message and subject extras and empties
                // the stored server info.
                if(event == 5){
                    Bundle logoutBundle = new Bundle();
                    logoutBundle.putBoolean("showInfo",true);
                    logoutBundle.putString("message",notifObj.getString("message"));
                    logoutBundle.putString("subject",notifObj.getString("subject"));
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtras(logoutBundle);
                    VeldeRexApp.getInstance().setServerInfo("");
                }else if(event == 15){
                    final Uri uri = Uri.parse(notifObj.getString("link"));
                    String scheme = uri.getScheme();
                    Bundle analyticsBundle = new Bundle();

                    String host = uri.getHost();
                    String path = uri.getPath();
                    final String event_name;
                    // The analytics event name comes from the link host, so a link with host
                    // "profile" logs "notif_clicked_profile". A link without a host logs
                    // "notif_clicked_other" with path "empty".
                    if (host!=null && !host.isEmpty()){
                        analyticsBundle.putString("path",path);
                        event_name = "notif_clicked_"+ host;
                    } else {
                        analyticsBundle.putString("path","empty");
                        event_name = "notif_clicked_"+"other";
                    }

                    // start_date is today's date in the device's default time zone, formatted as
                    // yyyy-MM-dd.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar calendar = Calendar.getInstance();
                    Date startDate = calendar.getTime();
                    String onboardingStartDate = format.format(startDate);
                    analyticsBundle.putString("start_date",onboardingStartDate);
                    VeldeRexApp.getInstance().getFirebaseAnalytics().logEvent(event_name, analyticsBundle);

                    // velderex: links are handled in-app; any other scheme opens in WebViewActivity.
                    // A link with no scheme throws here, and the catch falls back to MainActivity.
                    if(scheme.equalsIgnoreCase("velderex")){
                        Utils.handleUriVelderexScheme(uri, PushNotificationActivity.this);
                        handledBySchemeLink = true;
                    }else{
                        intent = new Intent(this,WebViewActivity.class).putExtra("url",uri.toString());
                    }

                }else {
                    // A message notification goes straight to the chat only when viewid is 0 or
                    // absent. Otherwise it falls through to the pending-count logic below.
                    if (event == 8) {
                        if (JSONUtils.getInt(notifObj, "viewid", 0) == 0) {
                            userId = notifObj.getInt("userid");
                            intent = new Intent(this, DetailMessageActivity.class);
                            intent.putExtra("fromid", notifObj.getString("userid"));
                            intent.putExtra("name", notifObj.getString("name"));
                            intent.putExtra("username", "");
                            intent.putExtra("avatar", notifObj.getString("avatar"));
                        }
                    } else if (event >= 50 && event <= 57) {
                        JSONObject groupObj = notifObj.getJSONObject("group");

                        String groupIdStr = groupObj.getString("_id");
                        intent = new Intent(this, SingleFragmentToolbarActivity.class);
                        intent.putExtra("groupid", groupIdStr);
                        intent.putExtra("uri", Group.CONTENT_URI);
                        intent.putExtra("notifEvent", event);

                        VeldeRexApp.getInstance().clearGroupNotification(groupIdStr);
                    }

                    // Reached when no earlier branch chose a screen, which includes every event
                    // not handled above.
                    if (intent == null) {
                        // With more than one pending notification, ungrouped ones open the
                        // notification list. Grouped ones open the sender's profile and clear only
                        // that group.
                        if(pendingNotificationsCount > 1) {
                            if(groupId == null || groupId.equalsIgnoreCase("0")){
                                intent = new Intent(this, NotificationActivitiesActivity.class);
                            }else{
                                userId = notifObj.getInt("userid");
                                String username = notifObj.getString("name");

                                Uri uri = ContentUris.withAppendedId(User.CONTENT_URI, userId);

                                intent = new Intent(this, SingleFragmentToolbarActivity.class).putExtra("uri", uri).putExtra("name",username);

                                VeldeRexApp.getInstance().clearPendingNotifications(groupId);
                            }

                        }else {
                            // Single-notification case: the event number picks the screen.
                            if (event == 1 || event == 2 || event == 6 || event == 7 || event == 9 || event == 12) {
                                userId = notifObj.getLong("userid");
                                photoid = notifObj.getLong("photoid");
                                // The uploader extra is the signed-in user's id from the session,
                                // not the notification's userid.
                                intent = new Intent(this, SingleFragmentToolbarActivity.class)
                                        .putExtra("uri", Media.CONTENT_URI)
                                        .putExtra("uploader", Long.valueOf(VeldeRexApp.getInstance().getSession().getUserid()))
                                        .putExtra("photoid", photoid);

                            } else if (event == 3 || event == 10 || event == 48) {
                                // Events 3, 10 and 48 open the sender's profile, addressed by a
                                // User content URI with the userid appended.
                                userId = notifObj.getInt("userid");
                                String username = notifObj.getString("name");

                                Uri uri = ContentUris.withAppendedId(User.CONTENT_URI, userId);

                                intent = new Intent(this, SingleFragmentToolbarActivity.class).putExtra("uri", uri).putExtra("name", username);
                            } else if (event == 8) {
                                // Event 8 reaches this branch only when viewid was non-zero, since
                                // the zero case already set the intent.
                                userId = notifObj.getInt("userid");

                                intent = new Intent(this, DetailMessageActivity.class);
                                intent.putExtra("fromid", notifObj.getString("userid"));
                                intent.putExtra("name", notifObj.getString("name"));
                                intent.putExtra("username", "");
                                intent.putExtra("avatar", notifObj.getString("avatar"));
                            } else if (event == 47) {
                                // Event 47 opens the follow request list.
                                intent = new Intent(this, SingleFragmentToolbarActivity.class);
                                intent.putExtra("uri", RequestFollow.CONTENT_URI);
                            } else if (event == 49) {
                                // Event 49 opens the story identified by photoid.
                                photoid = notifObj.getLong("photoid");

                                intent = new Intent(this, SingleFragmentToolbarActivity.class)
                                        .putExtra("uri", Story.buildUri(photoid))
                                        .putExtra("photoid", photoid);
                            }
                        }

                        // Events 9 and 49 clear only this group's pending notifications; every
                        // other event that gets here clears them all. Event 8 with viewid 0 and
                        // events 50 to 57 set the intent earlier, so they skip this step.
                        if(event != 9 && event != 49)
                            VeldeRexApp.getInstance().clearPendingNotifications();
                        else
                            VeldeRexApp.getInstance().clearPendingNotifications(groupId);
                    }
                }

            } catch (JSONException e) {
                // Failures are only logged. If no intent was chosen before the failure,
                // MainActivity is opened below.
                Log.e(TAG, "JSONException:" + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            }
        }

        // This fallback also covers a missing extras bundle and events that match no branch.
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }

        // The velderex link has already navigated, so close without starting anything.
        if (handledBySchemeLink) {
            finish();
            return;
        }

        // Starting the target for a result keeps this activity underneath it until the target
        // returns.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this activity once the opened screen returns, whatever the request or result
        // code.
        finish();
    }
}
