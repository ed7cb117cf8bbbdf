/*
 * Login screen. It wires the buttons, and the password field's Go key, to handlers, checks that
 * email and password are not blank, and posts them with device details to the login endpoint. A
 * "000" status stores notification preferences, the session, the private flag, the email and
 * analytics data, then tells the host activity. Registration and the Facebook, Twitter and Google
 * logins are handed to the host through AuthCallback. They do nothing if the host does not
 * implement that interface. The forgot-password and terms links open WebViewActivity with a URL
 * string and a target_page number.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthFragment extends DefaultFragment implements View.OnClickListener {

	private TextView
			btnLogin, btnRegister, login_fb, login_tw, forgot, tnc, btnGoogle;
	private EditText email, password;

	/**
	 * Opened in onCreate. Written on login success through mEditor.
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;

	private final int REQ_PERMISSION = 1;

	public AuthFragment() {
		super();
	}

	public static AuthFragment newInstance() {
		AuthFragment fragment = new AuthFragment();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Private preference file named by a string resource. It receives the notification
		// settings after login.
		mSharedPreferences = getActivity().getSharedPreferences(getActivity()
				.getString(2131755121), Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The page is tracked on every view creation, not once per fragment.
		AnalyticsUtils.trackPage("authentication",
				"com.velderex.mobile.Login");

		View view = inflater.inflate(2131492920, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Every clickable view uses this fragment as its listener. onClick tells them apart by
		// identity, so each field must be assigned here before any click arrives.
		btnLogin = (TextView) view.findViewById(R.id.button_login);
		btnRegister = (TextView) view.findViewById(R.id.button);
		email = (EditText) view.findViewById(R.id.email);
		password = (EditText) view.findViewById(R.id.password);
		password.setOnEditorActionListener(passListener);
		login_fb = (TextView) view.findViewById(R.id.button_facebook);
		login_tw = (TextView) view.findViewById(R.id.button_twitter);
		forgot = (TextView) view.findViewById(R.id.link_forgot_password);
		tnc = (TextView) view.findViewById(R.id.link_terms_and_conditions);
		btnGoogle = (TextView) view.findViewById(R.id.button_google);
		btnGoogle.setOnClickListener(this);

		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		login_fb.setOnClickListener(this);
		login_tw.setOnClickListener(this);
		forgot.setOnClickListener(this);
		tnc.setOnClickListener(this);

		// The screen event is sent only when the host is AuthActivity. A JSONException from put is
		// only printed.
		try {
			JSONObject JObj = new JSONObject();
			JObj.put("Screen Name", "Login Page");
			JObj.put("Number of Screen", VeldeRexApp.getInstance()
					.getNumberScreen());
			if (getActivity() instanceof AuthActivity)
				((AuthActivity) getActivity()).trackEvent("Screen", JObj,
						null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == btnLogin) {
			doLogin();
		} else if (v == btnRegister) {
			if (getActivity() instanceof AuthCallback) {
				((AuthCallback) getActivity()).onJoinClicked(0);
			}
		} else if (v == login_fb) {
			AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION,
					AnalyticsUtils.ACTION_BUTTON_PRESS, "Login with Facebook");
			doLoginFacebook();
		} else if (v == login_tw) {
			AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION,
					AnalyticsUtils.ACTION_BUTTON_PRESS, "Login with Twitter");
			doLoginTwitter();
		} else if (v == forgot) {
			// Any exception while building or starting the intent shows a short toast instead of
			// propagating.
			try {
				Intent intent = new Intent(getActivity(),
						WebViewActivity.class);
				intent.putExtra("url", getString(2131755042));
				intent.putExtra("target_page", 7);
				startActivity(intent);
			} catch (Exception e) {
				showToast(getString(2131755507),
						Toast.LENGTH_SHORT);
			}
		} else if (v == tnc) {
			AnalyticsUtils.tagScreen(getActivity(), "TnC Page");
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", getString(2131755111));
			intent.putExtra("target_page", 4);
			startActivity(intent);
		} else if (v == btnGoogle) {
			AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION,
					AnalyticsUtils.ACTION_BUTTON_PRESS, "Login with Google");
			doLoginGoogle();
		}
	}

	private TextView.OnEditorActionListener passListener =
			new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
											  KeyEvent event) {
					// Only the Go action starts login and consumes the event. Other actions return
					// false, so default editor handling continues.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						doLogin();
						return true;
					}
					return false;
				}
			};

	private void doLogin() {
		// Hiding the keyboard is best effort. Any exception is swallowed and login goes on.
		try {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm =
						(InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {

		}

		// Both values are trimmed, so input made only of spaces counts as empty. The email is
		// checked first. Each failed check shows an alert, focuses that field and returns before
		// any request is sent.
		final String userEmail = email.getText().toString().trim();
		final String userPassword = password.getText().toString().trim();

		if (userEmail.length() <= 0) {
			showAlertDialog(2131756190,
					2131755494);
			email.requestFocus();
			return;
		}

		if (userPassword.length() <= 0) {
			showAlertDialog(2131756190,
					2131755497);
			password.requestFocus();
			return;
		}
		// The dialog stays up until a callback dismisses it: the finally block in onSuccess, or
		// directly in the two error handlers.
		final ProgressDialog dialog = showProgressDialog(null,
				getString(2131756071));
		new StringBuilder("dialog:").append(dialog).append(", activity:")
				.append(getActivity()).append(", stopped:")
				.append(((DefaultActivity) getActivity()).isActivityStopped());

		// The stored token, or "" when none was saved, is sent as BBpin.
		String regId = PreferenceManager
				.getDefaultSharedPreferences(getContext())
				.getString("regid_token", "");

		RequestParams params = new RequestParams();
		params.put("email", userEmail);
		params.put("password", userPassword);
		params.put("devId", VeldeRexApp.sDeviceId);
		params.put("BBpin", regId);
		params.put("devType", 2);
		params.put("devModel", VeldeRexApp.sDeviceModel);
		params.put("devOS", VeldeRexApp.sDeviceOS);
		params.put("version", VeldeRexApp.sVersionName);

		VolleyRestClientUtils.post(getString(2131755065), params,
				false, true, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						// The response may arrive after the fragment's activity is gone. In that
						// case nothing is touched.
						if (!isActivityActive())
							return;
						try {
							// "000" means success. "003" and "004" show their own alerts. Any
							// other status only dismisses the dialog.
							if ("000".equals(response.getString("status"))) {
								if (!isActivityActive())
										return;
								// Each server integer above 0 becomes true, so allow_like_notif 2
								// gives true and 0 gives false. allow_opened_pm is inverted: it is
								// true only when the server sends 0. A missing key throws before
								// commit, so nothing is saved.
								mEditor = mSharedPreferences.edit();
								mEditor.remove(
										getActivity().getString(
												2131755127));
								mEditor.putBoolean("allow_comment_notif", response.getInt("allow_comment_notif")>0?true:false);
								mEditor.putBoolean("allow_comment_also_notif", response.getInt("allow_comment_also")>0?true:false);
								mEditor.putBoolean("allow_like_notif", response.getInt("allow_like_notif")>0?true:false);
								mEditor.putBoolean("allow_follow_notif", response.getInt("allow_follow_notif")>0?true:false);
								mEditor.putBoolean("allow_mention_notif", response.getInt("allow_mention_notif")>0?true:false);
								mEditor.putBoolean("allow_repost_notif", response.getInt("allow_repost_notif")>0?true:false);
								mEditor.putBoolean("allow_pm_notif", response.getInt("allow_pm_notif")>0?true:false);
								mEditor.putBoolean("allow_opened_pm", response.getInt("allow_opened_pm")==0?true:false);
								mEditor.putBoolean("allow_repost", response.getInt("allow_repost")>0?true:false);
								mEditor.commit();


								// This runs after the preferences are committed. A missing field
								// here throws before saveSession, leaving the preferences written
								// but no session stored.
								Session session = new Session();
								session.setUserid(response.getInt("userid"));
								session.setName(response.getString("name"));
								session.setUsername(response
										.getString("username"));
								session.setAvatar(response.getString("avatar"));
								session.setCover(response.getString("cover"));
								session.setSession(response
										.getString("session"));
								VeldeRexApp.getInstance().saveSession(session); // save
								// session
								// to
								// preference

								// set private status to app
								VeldeRexApp.getInstance().setPrivate(
										JSONUtils.getInt(response,
												"private_status", 0));

								VeldeRexApp.getInstance().setEmail(userEmail);

								// customerId is the user id as text, and the same name value fills
								// firstName, lastName and fullName.
								AnalyticsParams analyticsParams = new AnalyticsParams();
								analyticsParams.put(
										"customerId",
										JSONUtils.getString(response,
												"userid", "0"));
								analyticsParams.put("firstName", JSONUtils
										.getString(response, "name", ""));
								analyticsParams.put("lastName", JSONUtils
										.getString(response, "name", ""));
								analyticsParams.put("fullName", JSONUtils
										.getString(response, "name", ""));
								analyticsParams.put("Email", userEmail);
								analyticsParams.put("method", "Email");

								AnalyticsUtils.tagEvent(analyticsParams,
										AnalyticsUtils.EVENT_LOGIN,
										null);

								// The host is told last, after all local state is saved, and the
								// method passed is "email".
								if (getActivity() instanceof AuthCallback)
									((AuthCallback) getActivity())
											.onLoginSuccessed("email");

							} else if ("003".equals(response.getString("status"))) {
								showAlertDialog(2131756190,
										2131755511);
							} else if ("004".equals(response.getString("status")))
								showAlertDialog(2131756190,
										2131755500);
						} catch (Exception e) {
							// Any failure, including a missing required field, ends in the generic
							// alert. The finally block still dismisses the dialog.
							Log.e("AuthFragment",
									"Exception:" + e.getMessage());
							showAlertDialog(
									2131755486,
									2131755513);

						} finally {
							dismissProgressDialog(dialog);
						}
					}

					// Called when the body could not be parsed. It shows the same alert as a
					// network failure.
					@Override
					public void onJSONError(String errorMsg) {
						Log.e("AuthFragment",
								"Failed, JSONError:" + errorMsg);
						showAlertDialog(2131755489,
								2131755490);
						dismissProgressDialog(dialog);
					}

					@Override
					public void onFailure(String owner, int statusCode,
										  Map<String, String> headers, byte[] errorResponseByte) {
						// Logs the status code and the raw error body converted to text.
						Log.e("AuthFragment",
								"Failed, code:" + statusCode + ", response:"
										+ new String(errorResponseByte));
						showAlertDialog(2131755489,
								2131755490);
						dismissProgressDialog(dialog);
					}
				});

	}

	/**
	 * Each social login only forwards to the host and is a no-op when the host lacks AuthCallback.
	 */
	private void doLoginFacebook() {
		if (getActivity() instanceof AuthCallback)
			((AuthCallback)getActivity()).onFBLogin();
	}

	private void doLoginGoogle() {
		if (getActivity() instanceof AuthCallback)
			((AuthCallback)getActivity()).onGoogleLogin();
	}

	private void doLoginTwitter() {
		if (getActivity() instanceof AuthCallback)
			((AuthCallback)getActivity()).onTwitterLogin();
	}

}
