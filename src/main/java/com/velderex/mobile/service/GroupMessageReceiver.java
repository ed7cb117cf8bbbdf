/*
 * Turns a group push broadcast, whose "message" extra holds a JSON notification, into a system
 * notification. It reads the group and sender, drops payloads whose topic ends in "_Data" and
 * payloads sent by the current user, then builds the text from the intent action and, for group
 * notices, the numeric event code. A per-group record kept by VeldeRexApp supplies the
 * notification id and count, and decides whether this alert plays sound and vibration. With no
 * sender avatar the notification is posted at once. Otherwise Glide loads the avatar on the main
 * looper, and the notification is posted from its success and failure callbacks. Any parse error
 * or other exception is logged, and nothing is shown.
 */
package com.velderex.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.PushNotificationActivity;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessageReceiver extends BroadcastReceiver {
	private static String TAG = "GroupMessageReceiver";
	/**
	 * Extra key under which the JSON notification string is read.
	 */
	public static String KEY_MSG = "message";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder sbLog = new StringBuilder();
		sbLog.append("Broadcast received: ").append(intent.getStringExtra(KEY_MSG));

		// Broadcasts that arrive while there is no session are dropped.
		if (VeldeRexApp.getInstance().getSession() == null) return;
		Session session = VeldeRexApp.getInstance().getSession();

		String inMessage = intent.getStringExtra(KEY_MSG);
		String action = intent.getAction();

		try {
			// A malformed or missing payload throws here and ends in the catch blocks below, so no
			// notification is shown.
			JSONObject jNotification = new JSONObject(inMessage);
			// org.json's getJSONObject throws when "group" or "frm" is missing, so those cases are
			// logged as JSONException below.
			JSONObject jGroup = jNotification.getJSONObject("group");
			if (jGroup == null) return;

			JSONObject jFrom = jNotification.getJSONObject("frm");
			if (jFrom == null) return;

			// "fromTopic" is optional and defaults to null, which lets the notification through.
			String topic = JSONUtils.getString(jNotification, "fromTopic", null);
			// skip if Ignore Data Topic
			if (topic != null && topic.endsWith("_Data")) return;


			// "event" is read for every action, including plain messages, so a payload without it
			// throws and is dropped.
			int event = jNotification.getInt("event");
			String name = jFrom.getString("name");
			String avatar = jFrom.getString("avatar");

			int userid = jFrom.getInt("userid");
			String groupId = jGroup.getString("_id");
			String groupName = jGroup.getString("name");

			// skip us sender
			if (userid == session.getUserid()) return;

			// create broadcast text based on type notification
			String user = name;
			// msg stays empty for an unknown action or event code, and the notification is still
			// posted with empty text.
			String msg = "";
			boolean isVibrate = false;
			if (FirebaseNotificationListenerService.ACTION_GROUP_MSG_BROADCAST.equals(action)) {
				// A chat message uses its text when "message" is non-empty. Otherwise it falls
				// back to the sticker template, and then "sticker" must be present.
				String txt = jNotification.getString("message");
				if (txt != null && !txt.isEmpty()) {
					msg = context.getString(R.string.push_notification_group_msg_text, user, txt);
				} else {
					JSONObject jSticker = jNotification.getJSONObject("sticker");
					String sticker = jSticker.getString("sticker");
					msg = context.getString(R.string.push_notification_group_msg_sticker, user, sticker);
				}
			} else if (FirebaseNotificationListenerService.ACTION_GROUP_NOTIF_BROADCAST.equals(action)) {
				switch (event) {
					// Event codes 50 and 52 to 57 each have a template; any other code leaves msg
					// empty.
					case 52:
						msg = context.getString(R.string.push_notification_group_join, user);
						break;
					case 53:
						msg = context.getString(R.string.push_notification_group_exit, user);
						break;
					case 54: {
						String txt = JSONUtils.getString(jNotification, "txt", null);
						// Example: "txt" of "spam" becomes ": spam" in the kick text. A missing
						// "txt" gives an empty suffix, so the sentence has no dangling colon.
						if (txt == null) txt = "";
						else txt = ": " + txt;
						msg = context.getString(R.string.push_notification_group_kick, user, txt);
						break;
					}
					// 55 and 56 read the same fields and differ only in choosing the sub or unsub
					// template.
					case 55:
					case 56: {
						JSONObject jExinf = JSONUtils.getObject(jNotification, "exinf", null);
						if (jExinf != null) {
							String comment = JSONUtils.getString(jExinf, "comment", "");
							String sticker = JSONUtils.getString(jExinf, "sticker", "");
							// The template depends on which fields are non-empty: both, sticker
							// only, or comment only. If both are empty, msg stays "". Example:
							// sticker "x" with no comment picks the sticker-only template.
							if (sticker.length()>0 && comment.length()>0) {
								if (event == 55)
									msg = context.getString(R.string.push_notification_group_sub_sticker_comment, user, sticker, comment);
								else
									msg = context.getString(R.string.push_notification_group_unsub_sticker_comment, user, sticker, comment);
							} else if (sticker.length()>0) {
								if (event == 55)
									msg = context.getString(R.string.push_notification_group_sub_sticker, user, sticker);
								else
									msg = context.getString(R.string.push_notification_group_unsub_sticker, user, sticker);
							} else if (comment.length()>0) {
								if (event == 55)
									msg = context.getString(R.string.push_notification_group_sub_comment, user, comment);
								else
									msg = context.getString(R.string.push_notification_group_unsub_comment, user, comment);
							}
						} else {
							// Without "exinf" the comment template is used with an empty comment.
							if (event == 55)
								msg = context.getString(R.string.push_notification_group_sub_comment, user, "");
							else
								msg = context.getString(R.string.push_notification_group_unsub_comment, user, "");
						}
						break;
					}
					case 57: {
						JSONObject jExinf = JSONUtils.getObject(jNotification, "exinf", null);
						if (jExinf != null) {
							String comment = JSONUtils.getString(jExinf, "comment", "");
							String ownerName = JSONUtils.getString(jExinf, "ownerName", "");
							int ownerId = JSONUtils.getInt(jExinf, "ownerId", 0);
							// user becomes the localized "you" when the current user owns the
							// post, otherwise the owner's name. ownerId defaults to 0. The
							// sender's name is passed separately as the first template argument.
							user = VeldeRexApp.getInstance().getSession().getUserid() == ownerId ? context.getString(R.string.str_you) : ownerName;
							String txt = comment.isEmpty() ? "" : ": " + comment;
							msg = context.getString(R.string.push_notification_group_post_update, name, user, txt);
						} else {
							// Event 57 without "exinf" reuses the sub-comment template.
							msg = context.getString(R.string.push_notification_group_sub_comment, user, "");
						}
						break;
					}
					case 50:
						JSONObject jPost = jNotification.getJSONObject("post");
						// Type 1 is shown as broadcast, 2 as video, and any other value as
						// activity.
						int type = jPost.getInt("type");
						String typeName = context.getString(R.string.str_activity);
						if (type==1)
							typeName = context.getString(R.string.str_broadcast);
						else if (type==2)
							typeName = context.getString(R.string.str_video);
						msg = context.getString(R.string.push_notification_group_post_publish, user, typeName);
						break;
				}
			}

			long currentTime = System.currentTimeMillis();
			// Passed to updateGroupNotification as a window in milliseconds.
			int timeWait = 60000; // set 1 minute waiting time
			int pressCount;
			JSONObject jNotif;

			// Update Counter Notification
			jNotif = VeldeRexApp.getInstance().updateGroupNotification(groupId, 1, timeWait, currentTime, inMessage);
			if (jNotif != null) {
				isVibrate = jNotif.getLong("lastAlert") == currentTime;
			} else {
				jNotif = VeldeRexApp.getInstance().newGroupNotification(groupId, inMessage);
				isVibrate = true;
			}
			// notifId serves both as the notification id and as the PendingIntent request code.
			// Repeated pushes for one group therefore replace a single notification, and
			// FLAG_UPDATE_CURRENT swaps in the newest payload extras.
			int idNotif = jNotif.getInt("notifId");
			pressCount = jNotif.getInt("count");

			// Show notification to icon bar
			if (jNotif != null) {
				Intent notifIntent = new Intent(context, PushNotificationActivity.class);
				notifIntent.putExtra("notification", inMessage);
				notifIntent.putExtra("group", "0");

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				// Adds the activity's declared parent stack, so Back from PushNotificationActivity
				// goes to that parent.
				stackBuilder.addParentStack(PushNotificationActivity.class);
				stackBuilder.addNextIntent(notifIntent);

				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(idNotif, PendingIntent.FLAG_UPDATE_CURRENT);

				final NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setSmallIcon(R.drawable.app_notif_icon);
				builder.setAutoCancel(true);
				builder.setContentIntent(resultPendingIntent);
				builder.setContentTitle(groupName);
				// Shows the group's counter from the record as the notification number.
				builder.setNumber(pressCount);
				builder.setContentText(msg);
				if (isVibrate) {
					// Standard vibration timing in milliseconds: wait 100, vibrate 100, pause 200,
					// vibrate 500.
					long[] pattern = {100,100,200,500};
					builder.setVibrate(pattern);
					builder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
				} else {
					// Quiet updates keep the lights but play no sound and do not vibrate.
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				}

				// No avatar image
				if (avatar == null || avatar.isEmpty()) {
					notificationManager.notify(idNotif, builder.build());
					return;
				}

				// The Glide load is posted to the main looper, and the notification is posted
				// later from its callbacks rather than here.
				final Handler handler = new Handler(context.getMainLooper());
				Resources r = context.getResources();
				// The target is sized to the platform's large-icon dimensions, so Glide delivers a
				// bitmap at notification size.
				final int intLargeIconWidth = (int) r.getDimension(android.R.dimen.notification_large_icon_width);
				final int intLargeIconHeight = (int) r.getDimension(android.R.dimen.notification_large_icon_height);

				// load the sender avatar as large icon before showing
				final String fromAvatar = avatar;
				final int notifyId = idNotif;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Glide.with(context)
								.load(fromAvatar)
								.asBitmap()
								.fitCenter()
								.priority(Priority.IMMEDIATE)
								.into(new SimpleTarget<Bitmap>(intLargeIconWidth, intLargeIconHeight) {
									@Override
									public void onResourceReady(final Bitmap icon, GlideAnimation anim) {
										// Success and failure post the same builder, so the
										// notification appears with or without the avatar.
										if (icon != null) builder.setLargeIcon(icon);
										showNotification();
									}

									@Override
									public void onLoadFailed(Exception e, Drawable errorDrawable){
										showNotification();
									}

									private void showNotification() {
										notificationManager.notify(notifyId, builder.build());
									}
								});

					}
				});
			}
		} catch (JSONException e) {
			String errMsg = "JSONException:"+e.getMessage();
			Log.e(TAG, errMsg);
		} catch (Exception e) {
			String errMsg = "Exception:"+e.getMessage();
			Log.e(TAG, errMsg);
		}
	}
}
