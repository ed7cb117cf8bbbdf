/*
 * Turns Firebase Cloud Messaging pushes from the app's topic, or from any "/topics/" sender, into
 * in-app broadcasts and status bar notifications. A JSON "message" that has a "group" field is
 * sent on as an ordered broadcast inside this package. Any other JSON "message" goes through
 * sendNotification, which checks the session, the target user and the stored preferences, builds
 * the text, records a pending entry in the app singleton and then calls generateNotification. A
 * push with no JSON message is treated as event 15: it is logged to Firebase Analytics and handed
 * straight to generateNotification. The notification id and PendingIntent request code both come
 * from a group value, and the last vibration time is kept in shared preferences.
 */
package com.velderex.mobile.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.PushNotificationActivity;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.utils.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirebaseNotificationListenerService extends FirebaseMessagingService {

    /**
     * Action strings for the ordered group broadcasts; onMessageReceived uses the message action
     * only for event 51 and the notification action for events 50 and 52 to 57.
     */
    public static String ACTION_GROUP_NOTIF_BROADCAST = "com.velderex.mobile.ACTION_GROUP_NOTIF_BROADCAST";
    public static String ACTION_GROUP_MSG_BROADCAST = "com.velderex.mobile.ACTION_GROUP_MSG_BROADCAST";

    /**
     * Per-type switches set by loadUserNotificationSettings just before sendNotification tests
     * them; they are true whenever no preference has been saved.
     */
    private boolean notifCommentPhoto;
    private boolean notifCommentedAlso;
    private boolean notifLikePhoto;
    private boolean notifFollow;
    private boolean notifMention;
    private boolean notifPrivateMessage;
    private boolean notifRepostPicture;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        String gcmTopic = getString(R.string.gcm_topic);
        // A message from any other sender is dropped without logging.
        if (gcmTopic != null && from != null && (gcmTopic.equals(from) || from.startsWith("/topics/"))) {

            String msg = data.get("message");
            JSONObject jsonMessage = null;

            try {
                // A missing "message" field, or the literal text "null", sends the push to the
                // else branch, where it is handled as a payload-less event 15.
                if (msg != null && !msg.equals("null")) {
                    JSONTokener tokener = new JSONTokener(msg);
                    // If the text parses to something other than an object, such as an array, the
                    // cast throws ClassCastException, which the generic catch below logs.
                    jsonMessage = (JSONObject)tokener.nextValue();

                    if (jsonMessage != null) {
                        //group chat payloads go to the group receivers instead of the status bar
                        if (jsonMessage.has("group")) {
                            // getInt throws when "event" is absent, so such a group payload is
                            // only logged; event values with no matching case are ignored.
                            int event = jsonMessage.getInt("event");
                            switch (event) {
                                // This case has no break: event 50 records its topic and then
                                // falls through to the 54 to 57 case, so it goes out with the
                                // notification action.
                                case 50: {
                                    jsonMessage.put("fromTopic", from);
                                }
                                case 54:
                                case 55:
                                case 56:
                                case 57: {
                                    processGroupNotif(jsonMessage, ACTION_GROUP_NOTIF_BROADCAST);
                                    break;
                                }
                                case 51: {
                                    // Event 51 also records the sender topic, but it is sent with
                                    // the message action.
                                    jsonMessage.put("fromTopic", from);
                                    processGroupNotif(jsonMessage, ACTION_GROUP_MSG_BROADCAST);
                                    break;
                                }
                                case 52: {
                                    processGroupNotif(jsonMessage, ACTION_GROUP_NOTIF_BROADCAST);
                                    break;
                                }
                                case 53: {
                                    processGroupNotif(jsonMessage, ACTION_GROUP_NOTIF_BROADCAST);
                                    break;
                                }
                            }
                        }
                        else {
                            sendNotification(jsonMessage);
                        }
                    }
                }
                else {
                    String deeplink = data.get("deeplink");
                    // Builds an object with the same "sender", "event" and "subject" keys that
                    // generateNotification reads for event 15; no "image" key is set, so no big
                    // picture is loaded on this path.
                    jsonMessage = new JSONObject();
                    jsonMessage.put("sender", getString(R.string.velderex_title));
                    jsonMessage.put("event", 15);
                    jsonMessage.put("subject", data.get("mp_message"));
                    jsonMessage.put("link", deeplink);

                    //analytics
                    String eventName;
                    Bundle params = new Bundle();
                    if (deeplink != null && !deeplink.isEmpty()) {
                        Uri uri = Uri.parse(deeplink);
                        String path = uri.getHost();
                        params.putString("path", uri.getPath());
                        eventName = "notif_received_" + path;
                    }
                    else {
                        params.putString("path", "empty");
                        eventName = "notif_received_other";
                    }

                    // The date is the device's local date formatted as yyyy-MM-dd.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String reportDate = sdf.format(Calendar.getInstance().getTime());
                    params.putString("start_date", reportDate);
                    VeldeRexApp veldeRexApp = VeldeRexApp.getInstance();
                    veldeRexApp.getFirebaseAnalytics().logEvent(eventName, params);

                    // This path skips sendNotification, so there is no session check, no
                    // preference filter, no pending entry and no toast broadcast.
                    generateNotification(getApplicationContext(), jsonMessage);
                }
            } catch (JSONException e) {
                Log.e("FirebaseNotification", "JSONException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("FirebaseNotification", "Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Sends the payload as a string extra under GroupMessageReceiver.KEY_MSG in an ordered
     * broadcast limited to this package and sent without a required permission, so receivers in
     * this app get it one at a time in priority order.
     */
    private void processGroupNotif(JSONObject payload, String broadcastAction) throws Exception {
        Intent serviceIntent = new Intent(broadcastAction);
        serviceIntent.setPackage(getPackageName());
        serviceIntent.putExtra(GroupMessageReceiver.KEY_MSG, payload.toString());
        sendOrderedBroadcast(serviceIntent, null);
    }

    /**
     * Only the nested "notification" object is read, and its absence throws into the JSONException
     * catch below; nothing is shown while no session exists.
     */
    private void sendNotification(JSONObject jsonMessage) {

        String message = "";
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null) {
            //user is not signed in
            return;
        }

        // Group key for the pending list. It stays "0" for every event except 9 and 49, so all
        // other events share one list while those two are grouped per userid.
        String userid = "0";
        try {
            JSONObject notification = jsonMessage.getJSONObject("notification");

            //customize the message
            int notifValue = JSONUtils.getInt(notification, "event", 0);
            String notifSender = JSONUtils.getString(notification, "name", "");
            String notifMsg = JSONUtils.getString(notification, "pesan", "");
            String notifLocalize = JSONUtils.getString(notification, "localize", "1");
            String notifIcon = JSONUtils.getString(notification, "avatar", "");
            int isVideo = JSONUtils.getInt(notification, "video", 0);
            int follow_userid = JSONUtils.getInt(notification, "viewid", 0);
            String followName = JSONUtils.getString(notification, "viewname", "");
            String link = JSONUtils.getString(notification, "link", "");


            //analytics
            if (notifValue == 15) {
                String eventName;
                Bundle params = new Bundle();
                if (link != null && !link.isEmpty()) {
                    Uri uri = Uri.parse(link);
                    String path = uri.getHost();
                    params.putString("path", uri.getPath());
                    eventName = "notif_received_" + path;
                }
                else {
                    params.putString("path", "empty");
                    eventName = "notif_received_other";
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String reportDate = sdf.format(Calendar.getInstance().getTime());
                params.putString("start_date", reportDate);
                VeldeRexApp veldeRexApp = VeldeRexApp.getInstance();
                veldeRexApp.getFirebaseAnalytics().logEvent(eventName, params);
            }


            if (notifValue == 49 || notifValue == 9) {
                //these events are grouped per userid
                userid = JSONUtils.getString(notification, "userid", "0");
            }

            // A nonzero viewid that differs from the signed-in user drops the message, except for
            // events 5 and 15. Example: viewid 42 with session user 7 returns here, while viewid 0
            // skips the check.
            if (notifValue != 5 && notifValue != 15 && follow_userid != 0 && session.getUserid() != follow_userid) {
                //not for us...
                return;
            }


            String storedMessage = null;
            String tickerMessage = null;
            // Event 5 is a server message: "subject" is required (getString throws without it),
            // the sender comes from "sender", and the raw object is stored as server info.
            if (notifValue == 5) {
                //server message
                message = notification.getString("subject");
                notifSender = JSONUtils.getString(notification, "sender", "");
                storedMessage = message;
                tickerMessage = message;
                VeldeRexApp.getInstance().setServerInfo(notification.toString());
            }
            else if (notifValue == 10) {
                storedMessage = notifMsg;
                tickerMessage = notifMsg;
            }
            else {
                // Preferences are read again for each message, so a changed setting applies to the
                // next push.
                loadUserNotificationSettings();

                // Events 1, 2, 3, 6, 7, 8 and 12 need their own switch, 47 and 48 share the follow
                // switch, and 9, 49 and 15 always pass. Any other event leaves storedMessage null,
                // so nothing is shown.
                if ((notifValue == 1 && notifCommentPhoto) || (notifValue == 2 && notifLikePhoto) || (notifValue == 3 && notifFollow) ||
                        (notifValue == 6 && notifCommentedAlso) || (notifValue == 7 && notifMention) ||
                        (notifValue == 8 && notifPrivateMessage) || (notifValue == 12 && notifRepostPicture) ||
                        //mixpanel
                        (notifValue == 9 || notifValue == 49 || notifValue == 15) || (notifValue == 47 && notifFollow) || (notifValue == 48 && notifFollow)) {
                    //generate new message with current locale...
                    if (!notifLocalize.equals("0") && !(notifValue == 8 && follow_userid == 0)) {
                        // Starting from an empty object means getNotifMessage finds empty strings
                        // when "extinf" is absent or is not an object.
                        JSONObject extInf = new JSONObject();
                        try {
                            if (notification.has("extinf")) {
                                extInf = notification.getJSONObject("extinf");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The displayed text includes the sender. The stored copy is built with an
                        // empty sender and trimmed, because the pending entry keeps the name
                        // separately and the inbox lines put the name before the message.
                        message = getNotifMessage(getApplicationContext(), notifValue, notifSender, isVideo, extInf, followName);
                        storedMessage = getNotifMessage(getApplicationContext(), notifValue, "", isVideo, extInf, followName).trim();
                        tickerMessage = message;
                    }
                    else {
                        //use GCM message
                        storedMessage = notifMsg;
                        tickerMessage = notifMsg;
                    }
                }
            }

            // Set after the preference filter, so a private message hidden by the user's setting
            // still marks the inbox unread.
            if (notifValue == 8) {
                VeldeRexApp.getInstance().setUnreadInbox(1);
            }

            // Both values are null only when the filter above rejected the event.
            if (storedMessage != null && tickerMessage != null) {
                String toastMessage = getToastMessage(notifValue, notifSender);
                // Events with no toast text, such as 5, 10, 47 and 48, fall back to the raw
                // "pesan" text.
                if (toastMessage.equals("")) {
                    toastMessage = notifMsg;
                }

                // Event 15 gets no pending entry; generateNotification takes its title and text
                // from the payload fields instead.
                if (notifValue != 15) {
                    //lets add pending notifications
                    VeldeRexApp.getInstance().addPendingNotifications(userid, notifSender, notifIcon, tickerMessage, storedMessage);
                }

                // The inner notification object is passed on, so its "event" and "userid" fields
                // choose the group and the notification id.
                generateNotification(getApplicationContext(), notification);

                broadcastNotificationMessage(getApplicationContext(), toastMessage, true);
            }
        } catch (JSONException e) {
            Log.e("FirebaseNotification", "JSONException:" + e.getMessage());
        } catch (Exception e) {
            Log.e("FirebaseNotification", "Exception:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * The preference file name comes from a string resource. Each key defaults to true, so every
     * type is enabled until the user turns it off.
     */
    private void loadUserNotificationSettings() {
        Context context = getApplicationContext();

        String key = getString(R.string.pref_notification_key);
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        //notification setting
        notifCommentPhoto = sp.getBoolean("allow_comment_notif", true);
        notifCommentedAlso = sp.getBoolean("allow_comment_also_notif", true);
        notifLikePhoto = sp.getBoolean("allow_like_notif", true);
        notifFollow = sp.getBoolean("allow_follow_notif", true);
        notifMention = sp.getBoolean("allow_mention_notif", true);
        notifRepostPicture = sp.getBoolean("allow_repost_notif", true);
        notifPrivateMessage = sp.getBoolean("allow_pm_notif", true);
    }

    //builds the localized notification text for an event
    public String getNotifMessage(Context context, int notifValue, String notifSender, int isVideo, JSONObject extInf, String followName) {
        String ret = "";


        String comment = "";
        String sticker = "";
        String pmMessage = "";
        if (extInf != null) {
            comment = JSONUtils.getString(extInf, "comment", "");
            sticker = JSONUtils.getString(extInf, "sticker", "");
            pmMessage = JSONUtils.getString(extInf, "message", "");
        }

        if (notifValue == 1) {
            if (sticker.length() > 0 && comment.length() > 0) {
                ret = context.getString(R.string.notif_pic_comment_with_sticker, notifSender, sticker, comment);
            }
            else if (sticker.length() > 0) {
                ret = context.getString(R.string.notif_pic_sticker_comment, notifSender, sticker);
            }
            else if (comment.length() > 0) {
                ret = context.getString(R.string.notif_pic_comment_text, notifSender, comment);
            }
        }
        else if (notifValue == 6) {
            // The comment gets a ": " prefix only when present: comment "nice" fills the slot with
            // ": nice", and an empty comment fills it with nothing.
            ret = context.getString(R.string.notif_pic_also_comment, notifSender, followName, comment.isEmpty() ? "" : ": " + comment);
        }
        else if (notifValue == 2) {
            if (isVideo == 0)
                ret = context.getString(R.string.notif_pic_liked, notifSender);
            else
                ret = context.getString(R.string.notif_video_liked, notifSender);
        }
        else if (notifValue == 3) {
            ret = context.getString(R.string.notif_new_follower, notifSender);
        }
        else if (notifValue == 7) {
            if (sticker.length() > 0 && comment.length() > 0) {
                ret = context.getString(R.string.notif_photo_mentions_with_sticker, notifSender, sticker, comment);
            }
            else if (sticker.length() > 0) {
                ret = context.getString(R.string.notif_sticked_mentions, notifSender, sticker);
            }
            else if (comment.length() > 0) {
                ret = context.getString(R.string.notif_comment_mentions, notifSender, comment);
            }
        }
        else if (notifValue == 8) {
            if (sticker.length() > 0) {
                ret = context.getString(R.string.notif_private_msg_with_sticker, notifSender, sticker);
            }
            else if (pmMessage.length() > 0) {
                ret = context.getString(R.string.notif_new_private_msg, notifSender, pmMessage);
            }
        }
        else if (notifValue == 12) {
            ret = context.getString(R.string.notif_pic_repost, notifSender);
        }
        else if (notifValue == 9) {
            if (isVideo == 0)
                ret = context.getString(R.string.fb_friends_on_velderex, notifSender);
            else
                ret = context.getString(R.string.fb_friends_on_velderex_video, notifSender);
        }
        else if (notifValue == 49) {
            ret = context.getString(R.string.fb_new_follower, notifSender);
        }

        return ret;
    }

    /**
     * Returns the resource text formatted with the sender through String.format. Events not
     * listed, such as 5, 10, 15, 47 and 48, return "", which makes the caller fall back to the raw
     * text.
     */
    private String getToastMessage(int notifValue, String notifSender) {
        String ret = "";

        if (notifValue == 1 || notifValue == 6) {
            ret = getString(R.string.you_have_comment);
        }
        else if (notifValue == 2) {
            ret = getString(R.string.you_have_like);
        }
        else if (notifValue == 3) {
            ret = getString(R.string.you_have_follower);
        }
        else if (notifValue == 7) {
            ret = getString(R.string.you_have_mentions);
        }
        else if (notifValue == 8) {
            ret = getString(R.string.you_have_private_msg);
        }
        else if (notifValue == 12) {
            ret = getString(R.string.you_have_repost);
        }
        else if (notifValue == 9) {
            ret = getString(R.string.fb_friends_on_velderex);
        }
        else if (notifValue == 49) {
            ret = getString(R.string.fb_new_follower);
        }

        if (!ret.equals("")) {
            ret = String.format(ret, notifSender);
        }

        return ret;
    }

    /**
     * Posts or replaces the status bar notification for one event. The group value sets the
     * notification id, the PendingIntent request code and the pending-list key, and the body is
     * built from that pending list.
     */
    private void generateNotification(final Context context, final JSONObject jsonNotif) {
        int notifValue = JSONUtils.getInt(jsonNotif, "event", 0);

        int notifCount = 0;
        int group = 0;
        boolean isMixpanelEvent = (notifValue == 15);
        if (isMixpanelEvent) {
            // A random group gives each event 15 its own notification id and request code, so it
            // does not replace earlier ones.
            group = new Random().nextInt();
        }
        else if (notifValue == 9 || notifValue == 49) {
            // Events 9 and 49 use the payload's userid as group, defaulting to 0. All other events
            // keep group 0 and so update one shared notification.
            group = JSONUtils.getInt(jsonNotif, "userid", 0);
        }

        final String GROUP_KEY = String.valueOf(group);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        // On Android O and later the channel is created on every call; creating a channel that
        // already exists with the same id does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            String channelName = "VeldeRexChannel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping opens PushNotificationActivity with the raw JSON and the group key, and
        // TaskStackBuilder adds its declared parents so back navigation has somewhere to go.
        Intent notificationIntent = new Intent(context, PushNotificationActivity.class);
        notificationIntent.putExtra("notification", jsonNotif.toString());
        notificationIntent.putExtra("group", GROUP_KEY);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PushNotificationActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // With the group as request code and FLAG_UPDATE_CURRENT, notifications in the same group
        // share one PendingIntent whose extras are replaced by the latest payload.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(group, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app-wide running count is increased for every event except 9 and 49; those show the
        // size of their own per-user pending list instead.
        if (notifValue != 9 && notifValue != 49) {
            notifCount = VeldeRexApp.getInstance().getPendingNotificationsCount() + 1;
            VeldeRexApp.getInstance().setPendingNotificationsCount(notifCount);
        }

        // Entry 0 of this list supplies the title, text, ticker and large icon below.
        JSONArray pendingNotif = VeldeRexApp.getInstance().getPendingNotifications(GROUP_KEY);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notif)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setChannelId("channel-01");

        if (notifValue != 9 && notifValue != 49) {
            mBuilder.setNumber(notifCount);
        }
        else {
            mBuilder.setNumber(pendingNotif.length());
        }

        //bigPictureStyle
        if (notifValue == 15) {
            try {
                String image = JSONUtils.getString(jsonNotif, "image", null);
                String sender = JSONUtils.getString(jsonNotif, "sender", "");
                String subject = JSONUtils.getString(jsonNotif, "subject", "");
                mBuilder.setNumber(1);
                mBuilder.setContentTitle(sender);
                mBuilder.setContentText(subject); // Set the second line of text in the platform notification template.

                //for bigPictureStyle
                if (image != null) {
                    Bitmap picture = Glide.with(this)
                            .load(image)
                            .asBitmap()
                            .fitCenter()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();

                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        //end bigPictureStyle
        SharedPreferences prefs = getSharedPreferences("PREF_VELDEREX", MODE_PRIVATE);

        final int notifId = group;
        long lastNotifTime = prefs.getLong("last_notif", 0);
        boolean shouldVibrate = true;
        // Vibrates when the list has at most one entry or when 180000 ms (three minutes) have
        // passed since the last vibration. Otherwise it stays silent if any later entry has the
        // same name as entry 0. Example: two pushes from the same sender one minute apart give
        // lights only.
        if (pendingNotif.length() <= 1 || System.currentTimeMillis() - lastNotifTime >= 180000) {
            shouldVibrate = true;
        }
        else {
            //repeated name?
            try {
                JSONObject firstNotif = (JSONObject) pendingNotif.get(0);
                for (int i = 1; i < pendingNotif.length(); i++) {
                    JSONObject o = (JSONObject) pendingNotif.get(i);
                    if (firstNotif.getString("name").equals(o.getString("name"))) {
                        shouldVibrate = false;
                        break;
                    }
                }
            }
            catch (JSONException e) {
                Log.e("FirebaseNotification", "JSONException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("FirebaseNotification", "Exception:" + e.getMessage());
                e.printStackTrace();
            }
        }

        // Only a vibrating notification updates "last_notif", so the three-minute window is
        // counted from the last audible one.
        if (shouldVibrate) {
            mBuilder.setVibrate(new long[]{100, 100, 200, 500});
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND);

            SharedPreferences.Editor editor =  prefs.edit();
            editor.putLong("last_notif", System.currentTimeMillis());
            editor.apply();
        }
        else {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }

        String profileUrl = null;
        if (pendingNotif.length() > 0) {
            try {
                final JSONObject mostRecentNotif = (JSONObject) pendingNotif.get(0);
                profileUrl = mostRecentNotif.getString("icon");
                mBuilder.setContentTitle(mostRecentNotif.getString("name"));
                String msgToDisplay = mostRecentNotif.getString("message");
                if (msgToDisplay.length() > 0) {
                    // Capitalizes the first character, for example "liked your photo" becomes
                    // "Liked your photo".
                    msgToDisplay = msgToDisplay.substring(0, 1).toUpperCase() + msgToDisplay.substring(1, msgToDisplay.length());
                }
                else {
                    // getNotifMessage has no text for events 47 and 48, so their empty stored
                    // message is replaced by fixed English text here.
                    if (notifValue == 47) {
                        //private notif
                        msgToDisplay = "Had requested to follow you";
                    }
                    else if (notifValue == 48) {
                        msgToDisplay = "Accepted your follow request";
                    }
                }
                mBuilder.setContentText(msgToDisplay);
                mBuilder.setTicker(mostRecentNotif.getString("ticker"));

                if (pendingNotif.length() > 1) {
                    // With more than one entry, each line reads "name message" with the name in
                    // bold, and this notification becomes the summary of its group.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (int i = 0; i < pendingNotif.length(); i++) {
                        JSONObject notif = (JSONObject) pendingNotif.get(i);

                        Spannable sb = new SpannableString(notif.getString("name") + " " + notif.getString("message"));
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, notif.getString("name").length(), 0);
                        inboxStyle.addLine(sb);
                        new StringBuilder().append("addLine:").append(notif.getString("name")).append(" ").append(notif.getString("message")).append(", ").append(sb);
                    }

                    // The heading shows the app-wide running count, or the list size for events 9
                    // and 49, matching the badge number set earlier.
                    if (notifValue != 9 && notifValue != 49) {
                        inboxStyle.setBigContentTitle(getString(R.string.notification_content_count, notifCount));
                    }
                    else {
                        inboxStyle.setBigContentTitle(getString(R.string.notification_content_count, pendingNotif.length()));
                    }
                    inboxStyle.setSummaryText(getResources().getString(R.string.velderex_title));
                    mBuilder.setStyle(inboxStyle);

                    mBuilder.setGroupSummary(true);
                    mBuilder.setGroup(GROUP_KEY);
                }
                else if (notifValue != 15) {
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msgToDisplay));
                }
            }
            catch (JSONException e) {
                Log.e("FirebaseNotification", "JSONException:" + e.getMessage());
                e.printStackTrace();
            }
        }


        // The avatar is loaded with Glide from the main looper, and the notification is posted in
        // both the success and the failure callback, so a failed download still shows it without a
        // large icon.
        if (profileUrl != null && !profileUrl.isEmpty()) {
            Handler uiHandler = new Handler(context.getMainLooper());
            final Resources res = context.getResources();
            // The size is the platform's large-icon dimension, so the bitmap is scaled to fit that
            // slot.
            final int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            final int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);

            final String avatar = profileUrl;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(context)
                            .load(avatar)
                            .asBitmap()
                            .fitCenter()
                            .priority(Priority.IMMEDIATE)
                            .into(new SimpleTarget<Bitmap>(width, height) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                    if (resource != null) {
                                        mBuilder.setLargeIcon(resource);
                                    }
                                    showNotification();
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    showNotification();
                                }

                                private void showNotification() {
                                    notificationManager.notify(notifId, mBuilder.build());
                                }
                            });
                }
            });
        }
        else {
            notificationManager.notify(notifId, mBuilder.build());
        }
    }

    /**
     * Sends the toast text and the fromGCM flag as extras of the display-message action, limited
     * to this app's package.
     */
    private void broadcastNotificationMessage(Context context, String message, boolean fromGCM) {
        Intent intent = new Intent("com.velderex.mobile.gcm.DISPLAY_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("toast", fromGCM);
        context.sendBroadcast(intent);
    }

}
