/*
 * Hosts every settings page in one activity by swapping fragments into a single placeholder. Most
 * entries need a logged-in session; without one the user is sent to login with a request code, and
 * the same click is replayed when that code comes back OK. Facebook and Twitter linking runs
 * through the SDK login screens, whose results reach onActivityResult and go to whichever client
 * the isFromTwitter flag names; the tokens are then posted to the server, and a "000" status turns
 * the matching toggle on. Logout asks for confirmation, calls the server, then clears app state,
 * social sign-ins and local provider tables before restarting at the login screen.
 */
package com.velderex.mobile.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.data.BlockedList;
import com.velderex.mobile.data.DetailMessage;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.data.Follower;
import com.velderex.mobile.data.Following;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.GroupMember;
import com.velderex.mobile.data.GroupMessage;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.MyFollowing;
import com.velderex.mobile.data.Notification;
import com.velderex.mobile.data.PrivateMessage;
import com.velderex.mobile.data.RecentActivities;
import com.velderex.mobile.data.SearchGroup;
import com.velderex.mobile.data.SearchUser;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.ShopMyFrame;
import com.velderex.mobile.data.Sticker;
import com.velderex.mobile.data.StickerCategory;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.BlockedListFragment;
import com.velderex.mobile.fragment.SettingChangePasswordFragment;
import com.velderex.mobile.fragment.SettingEditProfileFragment;
import com.velderex.mobile.fragment.SettingFragment;
import com.velderex.mobile.fragment.SettingLinkedAccountFragment;
import com.velderex.mobile.fragment.SettingPhotoOptionFragment;
import com.velderex.mobile.fragment.SettingPrivateAccountFragment;
import com.velderex.mobile.fragment.SettingPushNotificationFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure listener that enableAutoManage in setSessionGoogle requires,
 * and the auth callback whose onLinkTwitter and onLinkFB start account linking; its other methods
 * are left empty here.
 */
public class SettingActivity extends DefaultActivity implements GoogleApiClient.OnConnectionFailedListener, AuthCallback {
    private final String LOG_TAG = "SettingActivity";
    /**
     * Request codes 11 to 16 record which settings entry sent the user to login, and
     * onActivityResult maps each one back to its click handler. Any other request code falls to
     * the default branch and is treated as a social SDK result, so new codes must not clash with
     * these.
     */
    private final int REQ_LOGIN_BLOCKLIST = 11;
    private final int REQ_LOGIN_PASSWORD = 12;
    private final int REQ_LOGIN_LINK_ACC = 13;
    private final int REQ_LOGIN_PHOTO = 14;
    private final int REQ_LOGIN_PRIVATE_ACCOUNT = 15;
    private final int REQ_LOGIN_PUSHNOTIF = 16;
    /**
     * Intent extra read in onCreate; the values 1 to 3 open the linked-account page directly
     * instead of the settings list.
     */
    public static String ARGS_PAGE = "page";
    public static int PAGE_CONNECT_FB = 1;
    public static int PAGE_CONNECT_TW = 2;
    public static int PAGE_CONNECT_PATH = 3;
    /**
     * This is compared with resultCode, not requestCode, so only RESULT_OK results replay a gated
     * click or reach the SDK clients.
     */
    private final int REQ_STATUS = Activity.RESULT_OK;
    private final int REQ_TW = 100;
    private CallbackManager callbackManager;
    private SettingLinkedAccountFragment settingLinkedAccountFragment;
    private Toolbar mToolbar;
    private MixpanelAPI mixpanelAPI;
    /**
     * Set by onLinkTwitter and cleared by onLinkFB; onActivityResult uses it to send a result to
     * the Twitter client or to the Facebook callback manager. It starts false, so a result that
     * arrives before any linking goes to Facebook.
     */
    private boolean isFromTwitter = false;
    private int targetPage = -1;
    /**
     * Starts true and is cleared in onCreate unless the intent is a deep link to "settings"; while
     * true, leaving the activity by back press relaunches MainActivity.
     */
    private boolean isFromExternalLink = true;

    GoogleApiClient mGoogleApiClient;
    private List<String> permissionNeeds;
    TwitterAuthClient mTwitterAuthClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        // The same instance serves trackEvent, the "Session" event at logout and the flush in
        // onDestroy.
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        // With no extra this is -1, which matches no PAGE_CONNECT value, so the general settings
        // list is shown.
        targetPage = getIntent().getIntExtra(ARGS_PAGE, -1);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The Facebook callback is registered before any login can start. The Google client is
        // built here because enableAutoManage binds it to this activity's lifecycle.
        setLoginFB();
        setSessionGoogle();

        // The field is assigned on every creation so that link callbacks and onBackPressed have a
        // fragment to use. The fragment is added only when there is no saved state, because after
        // recreation the fragment manager restores the earlier one.
        if(targetPage == PAGE_CONNECT_FB || targetPage == PAGE_CONNECT_TW || targetPage == PAGE_CONNECT_PATH) {
            settingLinkedAccountFragment = SettingLinkedAccountFragment.getInstance(targetPage);
            if (savedInstanceState == null) {
                CurrentFragmentHelper.transactAddFragment(this, R.id.frag_placeholder, settingLinkedAccountFragment, "linkedaccount", false, true);
            }
        } else {
            if (savedInstanceState == null) {
                CurrentFragmentHelper.transactAddFragment(this, R.id.frag_placeholder, new SettingFragment(), null, false, true);
            }
        }

        // Only an intent that Utils.deeplinkTargetPage reports as a link to "settings" keeps
        // isFromExternalLink true.
        if (!Utils.deeplinkTargetPage(getIntent(), "settings")) {
            isFromExternalLink = false;
        }
    }

    public void onDestroy() {
        // Sends queued analytics events before the activity goes away.
        mixpanelAPI.flush();
        // The linked-account toggles are static, so they are dropped with this activity to free it.
        if (SettingLinkedAccountFragment.mToggleTW != null && SettingLinkedAccountFragment.mToggleTW.getContext() == this) {
            SettingLinkedAccountFragment.mToggleFB = SettingLinkedAccountFragment.mToggleTW = null;
        }
        super.onDestroy();
    }

    /**
     * Passes this activity's Mixpanel instance to AnalyticsUtils, which does the actual tracking.
     */
    public void trackEvent(String name, JSONObject properties, JSONObject superProperties) {
        AnalyticsUtils.trackEvent(mixpanelAPI, name, properties, superProperties, this);
    }

    /**
     * Requests an ID token for the web client id, plus the email. The client is used only in
     * doLogout to sign out of Google. enableAutoManage connects and disconnects it with this
     * activity and reports failures to onConnectionFailed.
     */
    private void setSessionGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back, so it pops a sub-page first; other
        // items go to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A sub-page opened by a click handler is popped first; the activity itself is left only
        // when the back stack is empty.
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }

        // When opened straight onto a link page, the caller gets RESULT_OK whatever the outcome of
        // linking.
        if((targetPage == PAGE_CONNECT_FB || targetPage == PAGE_CONNECT_TW || targetPage == PAGE_CONNECT_PATH)
                && settingLinkedAccountFragment != null){
            setResult(Activity.RESULT_OK);
            finish();
        } else if (isFromExternalLink){
            startActivity(new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks the temporary session from getSessionTemp, not the full one. When it is present, the
     * profile is edited in AuthActivity's edit-profile page; otherwise the edit fragment replaces
     * the current page.
     */
    public void onEditProfileClicked(View view) {
        Session sessionTemp = VeldeRexApp.getInstance().getSessionTemp();
        if(sessionTemp != null) {
            startActivity(new Intent(this, AuthActivity.class)
                    .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_EDITPROFILE));
        } else {
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.frag_placeholder, new SettingEditProfileFragment(), "editprofile", true, false);
        }
    }

    /**
     * Shared pattern for gated entries: a null session starts login with this entry's code. After
     * RESULT_OK, onActivityResult calls this method again with a null view, which is never read,
     * and the fragment now opens because a session exists.
     */
    public void onChangePasswordClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if(session == null) {
            Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_PASSWORD);
        } else {
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.frag_placeholder, new SettingChangePasswordFragment(), "changepassword", true, false);
        }
    }

    public void onPushNotificationClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if(session == null) {
            Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_PUSHNOTIF);
        } else {
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.frag_placeholder, new SettingPushNotificationFragment(), "pushnotification", true, false);
        }
    }

    public void onBlockedListClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null) {
            Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_BLOCKLIST);
        } else {
            CurrentFragmentHelper.transactReplaceFragment(this,  R.id.frag_placeholder, new BlockedListFragment(), "blockedlist", true, false);
        }
    }

    public void onLinkedAccountClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null) {
            Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_LINK_ACC);
        } else {
            // Stored in the field so that link callbacks and onBackPressed reach the instance that
            // is now showing.
            settingLinkedAccountFragment = new SettingLinkedAccountFragment();
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.frag_placeholder, settingLinkedAccountFragment, "linkedaccount", true, false);
        }
    }

    public void onPrivateAccountClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null) {
            Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_PRIVATE_ACCOUNT);
        } else {
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.frag_placeholder, new SettingPrivateAccountFragment(), "privateaccount", true, false);
        }
    }

    public void onPhotoOptionClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null) {
            Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_PHOTO);
        } else {
            CurrentFragmentHelper.transactReplaceFragment(this, R.id.frag_placeholder, new SettingPhotoOptionFragment(), "photooption", true, false);
        }
    }

    /**
     * Acts only when logged out, and sends the user to login without a request code, so nothing is
     * replayed afterwards; with a session the click does nothing.
     */
    public void onImportInstagramClicked(View view) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null) {
            Utils.goToLoginPage(this);
        }
    }

    public void onTermsAndConditionsClicked(View view) {
        // The terms URL comes from a string resource and reaches WebViewActivity through the "url"
        // extra.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.url_terms_and_conditions));
        intent.putExtra("target_page", 4);
        startActivity(intent);
    }

    /* Social Media */
    private void sendTokenTwitter(final long userId, final String userName, final String token, final String secret) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null ) {
            Utils.goToLoginPage(this);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("twtid", userId);
        params.put("twtnm", userName);
        params.put("twttkn", token);
        params.put("twtscrt", secret);

        VolleyRestClientUtils.postEksternal(getString(R.string.api_setting_connect_twitter), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    String status = responseObject.getString("status");
                    if ("000".equals(status)) {
                        // A missing "status" or an unset toggle throws here, and the catch below
                        // only logs it.
                        settingLinkedAccountFragment.mToggleTW.setChecked(true);
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] throwable) {
                Log.e(LOG_TAG, "Failed, code:" + statusCode);
            }

            @Override
            public void onJSONError(String responseString) {
                Log.e(LOG_TAG, "Failed, response:" + responseString);
            }
        });
    }

    /**
     * Runs on every resume, including the return from login or an SDK screen, so each return
     * counts as another "Screen" event carrying the app's screen counter.
     */
    public void onResume(){
        super.onResume();
        try {
            JSONObject properties = new JSONObject();
            properties.put("Screen Name", "Settings Page");
            properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            trackEvent("Screen", properties, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLinkTwitter() {
        // Set before authorize so the activity result that follows is forwarded to this Twitter
        // client.
        isFromTwitter = true;

        // A new client is made for each attempt; the field keeps it for onActivityResult and
        // cancelAuthorize.
        mTwitterAuthClient = new TwitterAuthClient();
        mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                // The token, secret, id and name go to the server first; the toggle changes only
                // after the server replies.
                String token = twitterSessionResult.data.getAuthToken().token;
                String secret = twitterSessionResult.data.getAuthToken().secret;
                long id =  twitterSessionResult.data.getUserId();
                String name =  twitterSessionResult.data.getUserName();

                sendTokenTwitter(id, name, token, secret);
            }

            @Override
            public void failure(TwitterException e) {
                Toast.makeText(SettingActivity.this, R.string.toast_failed_login_twitter, Toast.LENGTH_SHORT).show();
                // On failure the user sees a toast and the Twitter toggle is turned back off.
                settingLinkedAccountFragment.mToggleTW.setChecked(false);
            }
        });
    }

    @Override
    public void onLinkFB() {
        // Cleared so the coming login result is routed to the Facebook callback manager.
        isFromTwitter = false;

        // Read permissions come from a resource array. The result returns through onActivityResult
        // to callbackManager and then to the callback registered in setLoginFB.
        permissionNeeds = Arrays.asList(getResources().getStringArray(R.array.facebook_permisson_array));

        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are dispatched by request code. For example, login started by
        // onChangePasswordClicked returns code 12, which calls that method again, and it now opens
        // the password fragment.
        if (resultCode == REQ_STATUS) {
            switch (requestCode) {
                case REQ_LOGIN_BLOCKLIST:
                    onBlockedListClicked(null);
                    break;
                case REQ_LOGIN_PASSWORD:
                    onChangePasswordClicked(null);
                    break;
                case REQ_LOGIN_LINK_ACC:
                    onLinkedAccountClicked(null);
                    break;
                case REQ_LOGIN_PHOTO:
                    onPhotoOptionClicked(null);
                    break;
                case REQ_LOGIN_PRIVATE_ACCOUNT:
                    onPrivateAccountClicked(null);
                    break;
                case REQ_LOGIN_PUSHNOTIF:
                    onPushNotificationClicked(null);
                    break;

                // Any other request code with RESULT_OK is taken as a social login result and
                // forwarded to the client chosen by isFromTwitter.
                default:
                    // pass on the activity result to the helper for handling
                    super.onActivityResult(requestCode, resultCode, data);

                    if (isFromTwitter) {
                        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
                    } else {
                        callbackManager.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        } else {
            // For a result other than OK, such as a cancelled login screen, only the Twitter path
            // is undone: if the last link attempt was Twitter, the pending authorization is
            // cancelled and its toggle turned off.
            super.onActivityResult(requestCode, resultCode, data);

            if(isFromTwitter) {
                mTwitterAuthClient.cancelAuthorize();
                settingLinkedAccountFragment.mToggleTW.setChecked(false);
            }
        }
    }

    /**
     * Creates the callback manager that onActivityResult feeds and registers a callback on the
     * LoginManager singleton. On success the user id and token go to sendTokenFB; on cancel or
     * error the Facebook toggle is turned off.
     */
    private void setLoginFB() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    sendTokenFB(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                }

                @Override
                public void onCancel() {
                    settingLinkedAccountFragment.mToggleFB.setChecked(false);
                }

                @Override
                public void onError(FacebookException exception) {
                    exception.printStackTrace();
                    settingLinkedAccountFragment.mToggleFB.setChecked(false);
                }
            });
    }

    /**
     * Works like sendTokenTwitter, sending the Facebook id and token: a session is required, a
     * "000" status turns the Facebook toggle on, and every failure is only logged.
     */
    private void sendTokenFB(String fb_id, String fb_token) {
        Session session = VeldeRexApp.getInstance().getSession();
        if (session == null  ) {
            Utils.goToLoginPage(this);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("fbid", fb_id);
        params.put("fbToken", fb_token);

        VolleyRestClientUtils.postEksternal(getString(R.string.api_setting_connect_facebook), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    String status = responseObject.getString("status");
                    if ("000".equals(status)) {
                        settingLinkedAccountFragment.mToggleFB.setChecked(true);
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] throwable) {
                Log.e(LOG_TAG, "Failed, code:" + statusCode);
            }

            @Override
            public void onJSONError(String responseString) {
                Log.e(LOG_TAG, "Failed, response:" + responseString);
            }
        });
    }


    /* Setting */
    public void onLogoutClicked(View view) {
        // Takes one of two logout paths. With a temporary session, the temporary cache is cleared
        // and AuthActivity restarts in a fresh task, with no server call and no dialog.
        Session sessionTemp = VeldeRexApp.getInstance().getSessionTemp();
        if(sessionTemp != null) {
            VeldeRexApp.getInstance().clearCacheTemp();
            Intent i = new Intent(SettingActivity.this, AuthActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }
        // Logged before the confirmation dialog, so the logout is counted even when the user then
        // cancels.
        AnalyticsUtils.trackAction("logout");
        AnalyticsUtils.tagEvent(null, AnalyticsUtils.EVENT_LOGOUT, null);

        // The dialog cannot be dismissed by back or an outside tap, so only its two buttons close
        // it; cancel does nothing.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_confirm_logout))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_logout),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The session is read again at click time; if it is already gone,
                                // only the local cleanup runs.
                                final Session session = VeldeRexApp.getInstance().getSession();
                                if (session == null) {
                                    doLogout();
                                    return;
                                }

                                // The progress dialog is shown during the request and dismissed in
                                // each of the three callbacks.
                                final ProgressDialog progressDialog = new ProgressDialog(SettingActivity.this);
                                progressDialog.setMessage(getString(R.string.dialog_progress_logout));
                                showProgressDialog(progressDialog);

                                RequestParams params = new RequestParams();
                                params.put("session_id", session.getSession());
                                params.put("devId", VeldeRexApp.sDeviceId);
                                // Posts the session id and device id. Only a "000" status leads to
                                // doLogout. Any other status closes the progress dialog and leaves
                                // the user logged in with no message, while network or JSON errors
                                // show a connection toast.
                                VolleyRestClientUtils.post(getString(R.string.api_login_v2_logout), params, true, true, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(JSONObject responseObject) {
                                        dismissProgressDialog(progressDialog);
                                        try {
                                            String status = responseObject.getString("status");
                                            if ("000".equals(status)) {
                                                doLogout();
                                            }
                                        } catch (Exception exception) {
                                            Log.e(LOG_TAG, "Exception:" + exception.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] throwable) {
                                        Log.e(LOG_TAG, "Failed, code:" + statusCode);
                                        dismissProgressDialog(progressDialog);
                                        Toast.makeText(SettingActivity.this, getString(R.string.toast_failed_connection), Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onJSONError(String responseString) {
                                        dismissProgressDialog(progressDialog);
                                        Toast.makeText(SettingActivity.this, getString(R.string.toast_failed_connection), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show();
    }

    /**
     * Clears the stored session, counters and cached flags, then signs out of Facebook and Google,
     * deletes the local provider tables on a background thread, tracks the event and opens the
     * login page. An exception in any step is logged and skips the steps after it, including
     * leaving the activity.
     */
    private void doLogout() {
        if ("dev".equals("prod")) {
            if (ActivityManager.isUserAMonkey()) {
                return;
            }
        }

        try {
            VeldeRexApp.getInstance().clearSession();
            VeldeRexApp.getInstance().setUnreadInbox(0);
            VeldeRexApp.getInstance().clearPendingNotifications();

            VeldeRexApp.getInstance().clearRefreshHistory();

            VeldeRexApp.getInstance().clearReadedBoard();
            VeldeRexApp.getInstance().clearEmail();

            VeldeRexApp.getInstance().clearFollowingLoaded();

            VeldeRexApp.getInstance().removeNumberScreen();
            VeldeRexApp.getInstance().removeNumberActivityStory();

            // Facebook logout is called only when the SDK holds a current access token.
            if(AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }

            // Google sign-out needs a connected client; when it is not connected, this step is
            // skipped.
            if(mGoogleApiClient.isConnected()) {
                logoutGoogle();
            }

            // The deletes run on their own thread so the UI thread does not wait on database work.
            // The thread is not tied to the activity, which finishes right after starting it. Each
            // delete has a null selection, so it removes every row of its table.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentResolver cr = getContentResolver();

                    cr.delete(FollowingFeed.CONTENT_URI, null, null);
                    cr.delete(PrivateMessage.CONTENT_URI, null, null);
                    cr.delete(DetailMessage.CONTENT_URI, null, null);
                    cr.delete(Notification.CONTENT_URI, null, null);
                    cr.delete(RecentActivities.CONTENT_URI, null, null);
                    cr.delete(Following.CONTENT_URI, null, null);
                    cr.delete(Follower.CONTENT_URI, null, null);
                    cr.delete(BlockedList.CONTENT_URI, null, null);
                    cr.delete(ShopMyFrame.CONTENT_URI, null, null);
                    cr.delete(DoUpload.CONTENT_URI, null, null);
                    cr.delete(SearchUser.CONTENT_URI, null, null);
                    cr.delete(User.CONTENT_URI, null, null);
                    cr.delete(MyFollowing.CONTENT_URI, null, null);
                    cr.delete(Media.CONTENT_URI, null, null);
                    cr.delete(StickerCategory.CONTENT_URI, null, null);
                    cr.delete(Sticker.CONTENT_URI, null, null);
                    cr.delete(DoUpload.CONTENT_URI, null, null);
                    cr.delete(Group.CONTENT_URI, null, null);
                    cr.delete(SearchGroup.CONTENT_URI, null, null);
                    cr.delete(GroupMember.CONTENT_URI, null, null);
                    cr.delete(GroupMessage.CONTENT_URI, null, null);
                }
            }).start();

            // Tracked directly on the Mixpanel instance, not through trackEvent.
            mixpanelAPI.track("Session");

            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot
            // return to logged-in screens.
            Intent intent = new Intent(this, AuthActivity.class);
            intent.putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        } catch(Exception e) {
            Log.e(SettingActivity.class.getName(), "Exception:" + e.getMessage());
        }
    }

    /**
     * Signs out through the Google client; the result callback ignores the status.
     */
    private void logoutGoogle() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    /**
     * Required by enableAutoManage; failures are ignored, and doLogout then skips Google sign-out
     * because the client is not connected.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * This and the other AuthCallback methods below are empty, because only the linking callbacks
     * are used on this screen.
     */
    @Override
    public void onTwitterLogin() {

    }

    @Override
    public void onLoginSuccessed(String method) {

    }

    @Override
    public void onJoinClicked(int tryAnother) {

    }

    @Override
    public void onLoginClicked() {

    }

    @Override
    public void onNextDiscoverFriends(boolean showInterest) {

    }

    @Override
    public void onDiscoverFriendsSuccessed(boolean success) {

    }

    @Override
    public void onNextInterest(boolean showDiscoverFriend) {

    }

    @Override
    public void onLoginSuccessedFromRegister() {

    }

    @Override
    public void onFBLogin() {

    }

    @Override
    public void onGoogleLogin() {

    }

    @Override
    public void onRegisterSuccessed(boolean isFromLogin, String userId, String method) {

    }
}
