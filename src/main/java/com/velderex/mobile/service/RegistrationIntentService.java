/*
 * Keeps the server's copy of the Firebase push token current. onHandleWork reads the token and
 * compares it with the one saved in default SharedPreferences. It saves the new token and calls
 * sendRegistrationToServer only when the "regid_sent" flag is false. With a session, that method
 * posts to the push-update endpoint with the session and device id. Without one, it posts to the
 * push-init endpoint with device model, OS and version. The flag is written only through
 * setTokenSent: it becomes true on status "000" and false on errors or exceptions, so a later run
 * retries.
 */
package com.velderex.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends JobIntentService {
    
    private static final String[] TOPICS = {"global"};
    
	// Schedule the start of the service
	public static void enqueueWork(Context context, Intent intent) {
		// JobIntentService keys work by job id. 1000 keeps this apart from
		// FollowingLoaderService's 1001.
		enqueueWork(context, RegistrationIntentService.class, 1000, intent);
	}

	// do all in one method
	@Override
	public void onHandleWork(Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			// Get new InstanceID token
			String token = FirebaseInstanceId.getInstance().getToken();
			// Without a token nothing is stored or sent, and the flag is left unchanged.
			if (token == null) return;

			// Check current token
			boolean sentToken = pref.getBoolean("regid_sent", false);
			String prevToken = pref.getString("regid_token", "");
			// A changed token clears the sent flag. Example: stored "A" marked sent, then a new
			// token "B" arrives; the flag is reset and "B" is sent. On the first run prevToken is
			// "" and the flag is false, so the token is sent anyway.
			if (sentToken) {
				if (!prevToken.equals(token)) {
					sentToken = false;
					setTokenSent(pref, false);

				}
			}

			// Saving the token on the app
			pref.edit().putString("regid_token", token).apply();

			// send the token to the server unless it was already sent
			if (!sentToken) {
				// Sending is asynchronous, and the flag only becomes true in the response
				// callback. A second run before the response arrives sends the token again.
				sendRegistrationToServer(token, pref);
			}
		} catch (Exception e) {
			// mark the token as not sent
			setTokenSent(pref, false);
		}
	}

	public void sendRegistrationToServer(final String token, final SharedPreferences preferences) {

		Session session = VeldeRexApp.getInstance().getSession();
		StringBuilder sb = new StringBuilder();
		sb.append("sendRegistrationToServer:").append(token).append(", session:")
				.append(session==null?"null":session.getSession());

		// The session decides the endpoint: update for a signed-in user, init otherwise.
		if (session != null) {
			RequestParams params = new RequestParams();
			params.put("session_id", session.getSession());
			params.put("devId", VeldeRexApp.sDeviceId);
			params.put("pushToken", token);

			String url = getString(R.string.api_push_update);
			VolleyRestClientUtils.post(url, params, false, false, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final JSONObject response) {
					try {
						String status = response.getString("status");
						// Any status other than "000" leaves the flag unchanged. When reached from
						// onHandleWork it is already false, so the next run resends.
						if ("000".equals(status)) {
							setTokenSent(preferences, true);
						}
					} catch (JSONException e) {
						String errMessage = "JSONException:" + e.getMessage();
						Log.e("RegistrationInstanceId", errMessage);

						setTokenSent(preferences, false);
					}
				}

				@Override
				public void onFailure(String response, int errorCode, Map<String, String> out, byte[] body) {
					String errMsg = "Failed, JSONError:" + response;
					Log.e("RegistrationInstanceId", errMsg);
					setTokenSent(preferences, false);
				}

				@Override
				public void onJSONError(String response) {
					String errMsg = "Failed, JSONError:" + response;
					Log.e("RegistrationInstanceId", errMsg);
					setTokenSent(preferences, false);
				}
			});
		} else {
			RequestParams params = new RequestParams();
			params.put("devModel", VeldeRexApp.sDeviceModel);
			params.put("devOS", VeldeRexApp.sDeviceOS);
			params.put("version", VeldeRexApp.sVersionName);
			params.put("devType", 2);
			params.put("pushToken", token);

			String url = getString(R.string.api_push_init);
			// Responses are handled exactly as in the update branch.
			VolleyRestClientUtils.post(url, params, false, false, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final JSONObject response) {
					try {
						String status = response.getString("status");
						if ("000".equals(status)) {
							setTokenSent(preferences, true);
						}
					} catch (JSONException e) {
						String errMessage = "JSONException:" + e.getMessage();
						Log.e("RegistrationInstanceId", errMessage);

						setTokenSent(preferences, false);
					}
				}

				@Override
				public void onFailure(String response, int errorCode, Map<String, String> out, byte[] body) {
					String errMsg = "Failed, JSONError:" + response;
					Log.e("RegistrationInstanceId", errMsg);

					setTokenSent(preferences, false);
				}

				@Override
				public void onJSONError(String response) {
					String errMsg = "Failed, JSONError:" + response;
					Log.e("RegistrationInstanceId", errMsg);

					setTokenSent(preferences, false);
				}
			});
		}
	}
	
	public void setTokenSent(final SharedPreferences preferences, final boolean value) {
		// apply() makes the new value visible to later reads right away and writes it to disk
		// asynchronously.
		preferences.edit().putBoolean("regid_sent", value).apply();
	}

}
