/*
 * Runs sign-in, registration and the onboarding screens that follow them. onCreate sets up the
 * Facebook, Twitter and Google sign-in clients, then picks a starting fragment from the ARGS_PAGE
 * extra and the app's saved session. A provider login posts that provider's token to the server.
 * On a status of "000" the reply is turned into a Session, and the user either logs in or, when
 * the server marks them as new, starts onboarding: discover friends, then friends, then interests,
 * then suggested users. REQ_STATUS tells onActivityResult which provider started the last external
 * screen. Twitter credentials and the Google "not me" token and user id wait in fields until a
 * later step reads them.
 */
package com.velderex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.fragment.AuthFragment;
import com.velderex.mobile.fragment.ChooseRegisterFragment;
import com.velderex.mobile.fragment.DialogFragmentConfirmation;
import com.velderex.mobile.fragment.DiscoverFriendsFragment;
import com.velderex.mobile.fragment.FriendsFragment;
import com.velderex.mobile.fragment.InterestFragment;
import com.velderex.mobile.fragment.IntroPagerFragment;
import com.velderex.mobile.fragment.RegisterFragment;
import com.velderex.mobile.fragment.SuggestedUserFragment;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments report user actions back through AuthCallback, and the confirmation dialog reports
 * back through ConfirmListener. Most callbacks swap the fragment in R.id.framelayout_register and
 * record it in currentFragment.
 */
public class AuthActivity extends DefaultActivity implements GoogleApiClient.OnConnectionFailedListener, AuthCallback, DialogFragmentConfirmation.ConfirmListener {

    private final String TAG = "AuthActivity";

    /**
     * These page values are compared with the ARGS_PAGE extra in onCreate. A missing extra reads
     * as -1, and it falls through, like any other unmatched value, to the saved-session check.
     */
    public static int PAGE_EDITPROFILE = 1;
    public static int PAGE_LOGIN = 3;
    public static int PAGE_REGISTER = 4;

    /**
     * REQ_FB and REQ_TW are stored in REQ_STATUS and are never used as request codes. REQ_GOOGLE
     * is the request code passed to startActivityForResult and matched against requestCode.
     */
    private final int REQ_FB = 0x01;
    private final int REQ_TW = 0x02;
    private final int REQ_GOOGLE = 0x03;

    /**
     * Passed as the dialog id to showConfirmDialog and matched again in onConfirmedClicked, so the
     * confirmation can be linked back to the Google "not me" choice.
     */
    private final int NEW_ACCOUT_GOOGLE = 0x0;

    private static final int CONFIRM_PHONE_PERMISSION = 1;
    private static final int REQ_PERMISSION = 1;

    /**
     * Holds the provider that most recently launched its sign-in screen. It starts at 0, which
     * matches neither REQ_FB nor REQ_TW, so a result arriving before any Facebook or Twitter login
     * is not forwarded anywhere.
     */
    private int REQ_STATUS;

    /**
     * These are the intent extra keys. ARGS_NEED_RESULT is read on the login path and is also put
     * back into the result intent that onLoginSuccessed returns.
     */
    public static String ARGS_PAGE = "page";
    public static String ARGS_NEED_RESULT = "needResult";
    public static String ARGS_KEEP_CURRENT_STATE = "keepcurrentstate";
    public static String ID_UPLOAD = "idUpload";

    private GoogleApiClient mGoogleApiClient;
    private CallbackManager callbackManager;
    private MixpanelAPI mixpanel;
    /**
     * Loaded from the fb_permissions string array and passed to logInWithReadPermissions on each
     * Facebook login.
     */
    private List<String> permissionNeeds;

    /**
     * The Twitter authorize callback fills these fields. onRegisterClicked(2) then forwards them
     * to RegisterFragment when the server answers a Twitter login with "003".
     */
    private long twitter_id;
    private String twitter_token;
    private String twitter_secret;
    private String twitter_name;
    private String twitter_email;

    /**
     * Written only by the "not me" button in the Google connect dialog, and read by
     * onConfirmedClicked together with userIdConnectGoogle.
     */
    private String idTokenGoogle;

    /**
     * When true, a successful login finishes with RESULT_OK for the caller instead of entering the
     * app. Only the login-page branch of onCreate can set it.
     */
    private boolean isNeedResult;
    private String idUpload;

    private String userIdConnectGoogle;

    /**
     * Read from the "deeplinkuri" extra and passed on to MainActivity by enterApp.
     */
    private Uri deepLinkUrl = null;

    /**
     * onNextDiscoverFriends sets this to false right before passing it as the second argument of
     * InterestFragment.newInstance.
     */
    private boolean isFromLogin = false;

    /**
     * When true, enterApp sends broadcasts and finishes instead of starting MainActivity, so the
     * screen underneath stays as it was.
     */
    private boolean keepCurrentState = false;

    /**
     * Every navigation method updates this before committing its transaction. onBackPressed relies
     * on it to know which screen is showing.
     */
    private Fragment currentFragment;

    /**
     * The provider clients and callbacks are set up before the page is chosen. This matters
     * because the signed-in branch calls enterApp right away, and a login fragment may call
     * onFBLogin, onTwitterLogin or onGoogleLogin soon after it is added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This instance is shared by trackEvent and onRegisterSuccessed, and it is flushed in
        // onDestroy.
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.velderex.mobile", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        permissionNeeds = Arrays.asList(getResources().getStringArray(R.array.fb_permissions));
        callbackManager = CallbackManager.Factory.create();

        // getParcelable returns null when the key is absent, so deepLinkUrl stays null without a
        // deep link.
        if (getIntent().getExtras() != null)
            deepLinkUrl = getIntent().getExtras().getParcelable("deeplinkuri");

        // callbackManager only receives a result when onActivityResult forwards it, which happens
        // only while REQ_STATUS is REQ_FB. Those forwarded results are what reach this callback.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Graph "me" request runs asynchronously, only to store the user's
                        // email in the app singleton. Nothing waits for it, so the email may
                        // arrive after doLoginFB's server reply has been handled.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        if (response.getError() != null) {
                                            Toast.makeText(AuthActivity.this, getString(R.string.errormessage_connectionerror), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // optString returns an empty string when the Graph
                                            // response has no email field, so setEmail may receive
                                            // "".
                                            String email = object.optString("email");

                                            VeldeRexApp.getInstance().setEmail(email);
                                        }
                                    }
                                });
                        request.executeAsync();

                        // The server login starts at the same moment as the Graph request, using
                        // the Facebook user id and access token.
                        doLoginFB(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // On an authorization error with a stored token, logging out clears that
                        // token so the next login attempt starts without it. Other errors are only
                        // printed.
                        if (e instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                });

        // This client is kept in the field declared further down. onActivityResult forwards
        // Twitter results to this same instance.
        mTwitterAuthClient = new TwitterAuthClient();

        // Requesting an ID token for server_client_id is what makes getIdToken return a value that
        // doLoginGoogle and connectEmailGoogle can send to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        isNeedResult = false;

        // Edit profile opens RegisterFragment with req_status 0 and no back stack entry.
        if (getIntent().getIntExtra(ARGS_PAGE, -1) == PAGE_EDITPROFILE) {
            setContentView(R.layout.activity_auth);
            currentFragment = RegisterFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("req_status", 0);
            currentFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.framelayout_register, currentFragment).commit();
        } else if (getIntent().getIntExtra(ARGS_PAGE, -1) == PAGE_LOGIN || Utils.deeplinkTargetPage(getIntent(), "login")) {
            setContentView(R.layout.activity_auth);
            isNeedResult = getIntent().getBooleanExtra(ARGS_NEED_RESULT, false);
            idUpload = getIntent().getStringExtra(ID_UPLOAD);
            keepCurrentState = getIntent().getBooleanExtra(ARGS_KEEP_CURRENT_STATE, false);
            currentFragment = AuthFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.framelayout_register, currentFragment).commit();
        } else if (getIntent().getIntExtra(ARGS_PAGE, -1) == PAGE_REGISTER) {
            setContentView(R.layout.activity_auth);
            currentFragment = ChooseRegisterFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.framelayout_register, currentFragment).commit();
        } else {
            // With no saved session and no temporary login, the intro pager is shown and a
            // "Screen" event is tracked with no profile properties. Otherwise the user goes
            // straight into the app.
            if (VeldeRexApp.getInstance().getSession() == null && !VeldeRexApp.getInstance().isLoginTemp()) {
                setContentView(R.layout.activity_auth);
                currentFragment = IntroPagerFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.framelayout_register, currentFragment).commit();

                try {
                    JSONObject params = new JSONObject();
                    params.put("Screen Name", "Register Page 1");
                    params.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

                    trackEvent("Screen", params, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                isActivityActive = true;
                enterApp();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Sends any queued Mixpanel events before the activity is torn down.
        mixpanel.flush();
        super.onDestroy();
    }

    /**
     * Every exception is caught and logged here, so a failure while routing a result ends that
     * sign-in attempt quietly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG, "onActivityResult:"+requestCode + " " + resultCode + " " + data.getExtras());

            // A cancelled result is never forwarded to an SDK. When Twitter was the last provider
            // started, its client is told to cancel the pending authorization.
            if (RESULT_CANCELED == resultCode) {
                switch (REQ_STATUS) {
                    case REQ_FB:
                        return;
                    case REQ_TW:
                        mTwitterAuthClient.cancelAuthorize();
                        return;
                }
                return;
            }

            // Facebook and Twitter start their screens with request codes chosen by their SDKs.
            // For that reason only Google is recognized by its request code, and the others are
            // routed by REQ_STATUS.
            if(requestCode==REQ_GOOGLE){
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                doLoginGoogle(result);
            }else{
                switch (REQ_STATUS) {
                    case REQ_FB:
                        callbackManager.onActivityResult(requestCode, resultCode, data);
                        break;
                    case REQ_TW:
                        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
                        break;
                }
            }
        } catch (Exception e){
            Log.e(TAG, "error onActivityResult:"+e.getMessage());
        }
    }

    /**
     * Mode 2 (Twitter) hands the stored Twitter credentials and email to RegisterFragment.
     */
    public void onRegisterClicked(int req_status) {
        currentFragment = RegisterFragment.newInstance();
        Bundle bundle = new Bundle();
        // Modes other than 2 pass only req_status. Email registration uses 0, and so does a Google
        // login answered with "003".
        if (req_status == 2) {
            bundle.putInt("req_status", 2);
            bundle.putLong("twitter_id", twitter_id);
            bundle.putString("twitter_name", twitter_name);
            bundle.putString("twitter_token", twitter_token);
            bundle.putString("twitter_secret", twitter_secret);
            bundle.putString("twitter_email", twitter_email);
        }else{
            bundle.putInt("req_status", req_status);
        }
        currentFragment.setArguments(bundle);
        // commit throws IllegalStateException once the activity state has been saved, so the same
        // transaction is retried with commitAllowingStateLoss. The back stack entry lets back
        // return to the previous screen.
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack("register").replace(R.id.framelayout_register, currentFragment).commit();
        } catch (IllegalStateException e) {
            getSupportFragmentManager().beginTransaction().addToBackStack("register").replace(R.id.framelayout_register, currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Called after a provider login that the server marks as a new user. The temporary session is
     * cleared, a Signup event is tracked only when isFromLogin is false, and the first onboarding
     * screen replaces the current one.
     */
    @Override
    public void onRegisterSuccessed(boolean isFromLogin, String userId, String method) {
        if (VeldeRexApp.getInstance().getSessionTemp() != null)
            VeldeRexApp.getInstance().clearSessionTemp();

        if (!isFromLogin) {
            try {
                JSONObject params = new JSONObject();
                params.put("Email", VeldeRexApp.getInstance().getEmail());
                // Callers in this class save a session before calling this. If the session were
                // null, the exception would be caught by the generic catch below and reported to
                // Crashlytics.
                params.put("Userid", VeldeRexApp.getInstance().getSession().getUserid());
                params.put("username", VeldeRexApp.getInstance().getSession().getUsername());

                // The pattern puts a two-digit month before a two-digit day, followed by a
                // four-digit year.
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                params.put("Created date", df.format(Calendar.getInstance().getTime()));
                params.put("Registration Method", method);

                AnalyticsUtils.trackEvent(mixpanel, "Signup", params, params, this);
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex){
                Crashlytics.logException(ex);
            }
        }

        VeldeRexApp.getInstance().setRefreshFollowing(1);

        // The replace adds no back stack entry, and onBackPressed ignores back on this and the
        // later onboarding screens.
        currentFragment = DiscoverFriendsFragment.newInstance(isFromLogin, userId);
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_register, currentFragment, "DiscoverFriendsFragment").commit();
    }

    /**
     * propertiesUp may be null, as it is for the screen event in onCreate.
     */
    public void trackEvent(String eventTag, JSONObject propertiesIn, JSONObject propertiesUp) {
        AnalyticsUtils.trackEvent(mixpanel, eventTag, propertiesIn, propertiesUp, this);
    }

    /**
     * Clears any temporary session, tracks a Login event with the method and a last-login date,
     * and then either returns to the caller or enters the app.
     */
    @Override
    public void onLoginSuccessed(String method) {
        Log.d(TAG, "onLoginSuccessed:"+isNeedResult);
        if (VeldeRexApp.getInstance().getSessionTemp() != null)
            VeldeRexApp.getInstance().clearSessionTemp();

        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            JSONObject profileProperties = new JSONObject();
            profileProperties.put("Last login", df.format(Calendar.getInstance().getTime()));

            JSONObject eventProperties = new JSONObject();
            eventProperties.put("Login method", method);

            // eventProperties and profileProperties match propertiesIn and propertiesUp of
            // trackEvent.
            trackEvent("Login", eventProperties, profileProperties);
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex){
            Crashlytics.logException(ex);
        }

        VeldeRexApp.getInstance().setRefreshFollowing(1);

        // In result mode, the two broadcasts ask other screens to refresh. The caller then gets
        // RESULT_OK with ARGS_NEED_RESULT set to true.
        if (isNeedResult) {
            sendBroadcast(new Intent("com.velderex.feed.REFRESH_FEED"));
            sendBroadcast(new Intent("com.velderex.feed.NOTIF_PAGER"));
            Intent intent = new Intent();
            intent.putExtra(ARGS_NEED_RESULT, true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            enterApp();
        }
    }

    /**
     * REQ_STATUS must be set before the Facebook screen opens. Otherwise onActivityResult would
     * not forward its result to callbackManager.
     */
    @Override
    public void onFBLogin() {
        REQ_STATUS = REQ_FB;
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }

    /**
     * REQ_STATUS is not changed here, because the Google result is recognized by REQ_GOOGLE.
     */
    @Override
    public void onGoogleLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, REQ_GOOGLE);
    }

    /**
     * The onboarding screens are reached by replace without a back stack entry. Letting super
     * handle back there would pop an earlier sign-in entry or close the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof DiscoverFriendsFragment
                || currentFragment instanceof SuggestedUserFragment
                || currentFragment instanceof FriendsFragment
                || currentFragment instanceof InterestFragment) {
            // back is ignored during the onboarding steps
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created in onCreate and used by both onTwitterLogin and onActivityResult.
     */
    TwitterAuthClient mTwitterAuthClient;

    @Override
    public void onTwitterLogin() {
        // Set before authorize so that the result reaches mTwitterAuthClient.
        REQ_STATUS = REQ_TW;
        // The token, secret, id and name are stored in fields before the email is requested.
        // doLoginTwitter and a later onRegisterClicked(2) both read them from there. An
        // authorization failure is only printed.
        mTwitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                twitter_token = result.data.getAuthToken().token;
                twitter_secret = result.data.getAuthToken().secret;
                twitter_id = result.data.getUserId();
                twitter_name = result.data.getUserName();
                // The server login starts only after the email arrives. If the email request
                // fails, the failure is printed and no login call is made.
                mTwitterAuthClient.requestEmail(result.data, new Callback<String>() {
                    @Override
                    public void success(Result<String> result) {
                        twitter_email = result.data;
                        doLoginTwitter(twitter_token, twitter_secret, twitter_id, twitter_name, twitter_email);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * This is the second onboarding step, from discovering friends to the friends list, and
     * isFromLogin is passed through unchanged.
     */
    @Override
    public void onDiscoverFriendsSuccessed(boolean isFromLogin) {
        currentFragment = FriendsFragment.newInstance(isFromLogin);
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_register, currentFragment, "FriendsFragment").commit();
    }

    /**
     * The parameter shadows the field. The parameter becomes InterestFragment's first argument,
     * and the field, just set to false, becomes its second.
     */
    @Override
    public void onNextDiscoverFriends(boolean isFromLogin) {
        this.isFromLogin = false;
        currentFragment = InterestFragment.newInstance(isFromLogin, this.isFromLogin);
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_register, currentFragment, "InterestFragment").commit();
    }

    /**
     * The back stack entry named "login" lets back return to the screen that opened the login
     * form.
     */
    @Override
    public void onLoginClicked() {
        currentFragment = AuthFragment.newInstance();
        try {
            getSupportFragmentManager().beginTransaction().addToBackStack("login").replace(R.id.framelayout_register, currentFragment).commit();
        } catch (IllegalStateException e) {
            getSupportFragmentManager().beginTransaction().addToBackStack("login").replace(R.id.framelayout_register, currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * These public methods take a View, the form that android:onClick handlers in layouts need.
     * Registering with Facebook runs the same login as onFBLogin. The server's new_user flag then
     * decides between registration and login.
     */
    public void onChooseRegisterFB(View v) {
        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_BUTTON_PRESS, "Register With Facebook");
        onFBLogin();
    }

    /**
     * Email registration opens RegisterFragment in mode 0.
     */
    public void onChooseRegisterEmail(View v) {
        onRegisterClicked(0);
    }

    public void onChooseLogin(View v) {
        onLoginClicked();
    }

    /**
     * Clears any temporary session before showing the registration choices. The back stack entry
     * uses the name "login", like onLoginClicked.
     */
    @Override
    public void onJoinClicked(int Currentpage) {
        if (VeldeRexApp.getInstance().getSessionTemp() != null)
            VeldeRexApp.getInstance().clearSessionTemp();
        currentFragment = ChooseRegisterFragment.newInstance();

        try {
            getSupportFragmentManager().beginTransaction().addToBackStack("login").replace(R.id.framelayout_register, currentFragment).commit();
        } catch (IllegalStateException e) {
            getSupportFragmentManager().beginTransaction().addToBackStack("login").replace(R.id.framelayout_register, currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Opens MainActivity with the create-tutorial flag. FLAG_ACTIVITY_CLEAR_TOP removes any
     * activities above an existing MainActivity in the task.
     */
    @Override
    public void onLoginSuccessedFromRegister() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("showtutorialcreate", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * This is the last onboarding transition, from interests to suggested users.
     */
    @Override
    public void onNextInterest(boolean isFromLogin) {
        currentFragment = SuggestedUserFragment.newInstance(isFromLogin);
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_register, currentFragment, "SuggestedUserFragment").commit();
    }

    /**
     * There are three outcomes. Keep-state mode broadcasts and finishes; a pending share intent is
     * started and then cleared; otherwise MainActivity opens with "isfromlogin" and any deep link.
     */
    public void enterApp() {
        Log.i(TAG, "" + VeldeRexApp.pendingShareIntent);
        if (keepCurrentState) {
            sendBroadcast(new Intent("com.velderex.login.INVALIDATE"));
            sendBroadcast(new Intent("com.velderex.feed.NOTIF_PAGER"));
            finish();
        } else {
            // The pending share intent is set to null after use, so a later entry into the app
            // does not start it again.
            if (VeldeRexApp.pendingShareIntent != null) {
                startActivity(VeldeRexApp.pendingShareIntent);
                finish();
                VeldeRexApp.pendingShareIntent = null;
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isfromlogin", true);
                if (deepLinkUrl != null)
                    bundle.putParcelable("deeplinkuri", deepLinkUrl);

                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and drops the activities
                // above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Sends the Facebook id and token along with device details. On status "000" it saves a
     * session and then branches on new_user. Any other status just dismisses the progress dialog.
     */
    private void doLoginFB(String idFb, String accessToken) {
        AnalyticsUtils.trackAction("login fb");

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.prog_auth));

        showProgressDialog(dialog);

        RequestParams params = new RequestParams();
        params.put("fbId", idFb);
        params.put("fbToken", accessToken);
        params.put("mcc", VeldeRexApp.sMCC);
        params.put("mnc", VeldeRexApp.sMNC);
        params.put("ncc", VeldeRexApp.getISO3Country());
        params.put("devType", 2);
        params.put("devId", VeldeRexApp.sDeviceId);
        params.put("devModel", VeldeRexApp.sDeviceModel);
        params.put("devOS", VeldeRexApp.sDeviceOS);
        params.put("version", VeldeRexApp.sVersionName);

        if ("prod".equals("preload")) {
            params.put("embed", "");
        }
        // When no push token is stored, an empty string is sent.
        params.put("pushToken", PreferenceManager.getDefaultSharedPreferences(this).getString("regid_token", ""));
        VolleyRestClientUtils.postEksternal(getString(R.string.url_loginfacebook), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    String status = obj.getString("status");
                    if ("000".equals(status)) {
                        JSONObject user = obj.getJSONObject("user");
                        Session session = new Session();
                        // getInt and getString throw when a key is missing. The generic catch then
                        // logs the error before saveSession runs, so a reply without a required
                        // field leaves no session saved.
                        session.setUserid(user.getInt("_id"));
                        session.setName(user.getString("name"));
                        // When both fields are present, cover2 is applied after cover, so its
                        // value is the one kept.
                        if (user.has("cover"))
                            session.setCover(user.getString("cover"));
                        if (user.has("cover2"))
                            session.setCover(user.getString("cover2"));
                        session.setUsername(user.getString("username"));
                        session.setAvatar(user.getString("avatar"));
                        session.setSession(user.getString("session"));
                        VeldeRexApp.getInstance().saveSession(session);
                        VeldeRexApp.getInstance().setPrivate(JSONUtils.getInt(user, "private", 0));

                        AnalyticsParams params = new AnalyticsParams();
                        params.put("customerId", JSONUtils.getString(user, "_id", "0"));
                        params.put("firstName", JSONUtils.getString(user, "name", ""));
                        params.put("lastName", JSONUtils.getString(user, "name", ""));
                        params.put("fullName", JSONUtils.getString(user, "name", ""));
                        params.put("Email", JSONUtils.getString(user, "email", ""));
                        params.put("method", "Facebook");

                        // A missing new_user field defaults to "0", so the user is treated as an
                        // existing account and logged in.
                        if(JSONUtils.getString(user,"new_user","0").equals("1")){
                            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_REGISTERED, null);
                            AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_ACCOUNT_CREATED, new Date());
                            onRegisterSuccessed(false, JSONUtils.getString(user, "_id", "0"), "facebook");
                        }else{
                            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_LOGIN, null);
                            onLoginSuccessed("facebook");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }

                dismissProgressDialog(dialog);
            }

            @Override
            public void onJSONError(String response) {
                Log.e(TAG, "Failed, response:" + response);
                dismissProgressDialog(dialog);
            }

            @Override
            public void onFailure(String error, int status, Map<String, String> headers, byte[] errorResponse) {
                Log.e(TAG, "Failed, code:" + status + ",  error = " + error);
                dismissProgressDialog(dialog);
            }
        });
    }

    /**
     * An empty or null email shows an alert and stops before any request is made. The parameters
     * shadow the Twitter fields of the same names.
     */
    private void doLoginTwitter(String twitter_token, String twitter_secret, long twitter_id, String twitter_name, String email) {
        Log.i(TAG, "" + email);
        if (email == null || email.isEmpty()) {
            showAlertDialog(R.string.label_info, R.string.errormessage_incompletefield);
            return;
        }

        AnalyticsUtils.trackAction("login tw");

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.prog_auth));

        showProgressDialog(dialog);

        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("twitter_id", twitter_id);
        params.put("twitter_token", twitter_token);
        params.put("twitter_secret", twitter_secret);
        params.put("devId", VeldeRexApp.sDeviceId);
        params.put("devType", 2);
        params.put("devModel", VeldeRexApp.sDeviceModel);
        params.put("devOS", VeldeRexApp.sDeviceOS);
        params.put("version", VeldeRexApp.sVersionName);
        params.put("pushToken", PreferenceManager.getDefaultSharedPreferences(this).getString("regid_token", ""));

        VolleyRestClientUtils.post(getString(R.string.url_logintwitter), params, false, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                // A reply that arrives after the activity has started finishing is dropped before
                // any state is changed.
                if (isFinishing()) return;
                VeldeRexApp.getInstance().setEmail(email);
                try {
                    String status = obj.getString("status");

                    // Status "005" means the email belongs to another account. Status "003" goes
                    // to registration in Twitter mode 2.
                    if ("000".equals(status)) {
                        Session session = new Session();
                        // The Twitter reply carries the user fields at its top level, with the id
                        // under "userid", unlike the Facebook and Google replies, which nest them
                        // under "user".
                        session.setUserid(obj.getInt("userid"));
                        session.setName(obj.getString("name"));
                        session.setUsername(obj.getString("username"));
                        session.setAvatar(obj.getString("avatar"));
                        session.setCover(obj.getString("cover"));
                        session.setSession(obj.getString("session"));
                        VeldeRexApp.getInstance().saveSession(session);
                        VeldeRexApp.getInstance().setPrivate(JSONUtils.getInt(obj, "private", 0));

                        AnalyticsParams params = new AnalyticsParams();
                        params.put("customerId", JSONUtils.getString(obj, "userid", "0"));
                        params.put("firstName", JSONUtils.getString(obj, "name", ""));
                        params.put("lastName", JSONUtils.getString(obj, "name", ""));
                        params.put("fullName", JSONUtils.getString(obj, "name", ""));
                        params.put("Email", email);
                        params.put("method", "Twitter");

                        if(JSONUtils.getString(obj,"new_user","0").equals("1")){
                            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_REGISTERED, null);
                            AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_ACCOUNT_CREATED, new Date());
                            onRegisterSuccessed(false, JSONUtils.getString(obj, "userid", "0"), "twitter");
                        }else{
                            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_LOGIN, null);
                            onLoginSuccessed("twitter");
                        }
                    } else if ("005".equals(status)) {
                        showAlertDialog(R.string.errotitle_email_used, R.string.errormessage_email_used);
                    } else if ("003".equals(status)) {
                        onRegisterClicked(2);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                } finally {
                    dismissProgressDialog(dialog);
                }
            }

            @Override
            public void onJSONError(String response) {
                Log.e(TAG, "Failed, response:" + response);
                dismissProgressDialog(dialog);
            }

            @Override
            public void onFailure(String error, int status, Map<String, String> headers, byte[] errorResponse) {
                Log.e(TAG, "Failed, code:" + status);
                dismissProgressDialog(dialog);
            }
        });
    }

    /**
     * Only a successful Google result is handled, and an unsuccessful one leaves the screen
     * unchanged. The progress dialog is shown directly, not through showProgressDialog.
     */
    private void doLoginGoogle(GoogleSignInResult result){
        if(result.isSuccess()) {
            AnalyticsUtils.trackAction("login google");

            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.prog_auth));
            dialog.show();

            String pushToken = PreferenceManager.getDefaultSharedPreferences(this).getString("regid_token", "");
            RequestParams params = new RequestParams();
            params.put("idToken", result.getSignInAccount().getIdToken());
            params.put("devId", VeldeRexApp.sDeviceId);
            params.put("devType", 2);
            params.put("devModel", VeldeRexApp.sDeviceModel);
            params.put("devOS", VeldeRexApp.sDeviceOS);
            params.put("version", VeldeRexApp.sVersionName);
            params.put("pushToken", pushToken);
            params.put("mcc", VeldeRexApp.sMCC);
            params.put("ncc", VeldeRexApp.getISO3Country());
            VolleyRestClientUtils.postEksternal(getString(R.string.url_logingoogle), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject obj) {
                    // The dialog is dismissed before the status is read, so later branches that
                    // open dialogs or switch fragments do not sit behind it.
                    if (isFinishing()) return;
                    dialog.dismiss();
                    try {
                        String status = obj.getString("status");
                        if ("000".equals(status)) {
                            JSONObject user = obj.getJSONObject("user");

                            Session session = new Session();
                            // JSONUtils defaults are used for every field, so missing keys give
                            // empty strings and a user id of 0 instead of throwing.
                            session.setAvatar(JSONUtils.getString(user, "avatar", ""));
                            session.setName(JSONUtils.getString(user, "name", ""));
                            session.setUsername(JSONUtils.getString(user, "username", ""));
                            session.setSession(JSONUtils.getString(user, "session", ""));
                            session.setCover(JSONUtils.getString(user, "cover", ""));
                            session.setUserid(JSONUtils.getInt(user, "_id", 0));

                            VeldeRexApp.getInstance().saveSession(session);
                            VeldeRexApp.getInstance().setPrivate(JSONUtils.getInt(user, "private", 0));
                            VeldeRexApp.getInstance().setEmail(JSONUtils.getString(user, "email", ""));

                            AnalyticsParams params = new AnalyticsParams();
                            params.put("customerId", JSONUtils.getString(user, "_id", "0"));
                            params.put("firstName", JSONUtils.getString(user, "name", ""));
                            params.put("lastName", JSONUtils.getString(user, "name", ""));
                            params.put("fullName", JSONUtils.getString(user, "name", ""));
                            params.put("Email", JSONUtils.getString(user, "email", ""));
                            params.put("method", "Google");

                            if(JSONUtils.getString(user,"new_user","0").equals("1")){
                                AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_REGISTERED, null);
                                AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_ACCOUNT_CREATED, new Date());
                                onRegisterSuccessed(false, JSONUtils.getString(user, "_id", ""), "googleplus");
                            }else{
                                AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_LOGIN, null);
                                onLoginSuccessed("googleplus");
                            }
                        } else if ("005".equals(status)) {
                            JSONObject user = obj.getJSONObject("user");
                            showDialogConnectGoogle(user, result.getSignInAccount().getIdToken());
                        }else if ("003".equals(status)) {
                            // On "003" the app opens plain registration in mode 0, without any
                            // Google details.
                            onRegisterClicked(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onJSONError(String response) {
                    if (isFinishing()) return;
                    dialog.dismiss();
                }

                @Override
                public void onFailure(String error, int status, Map<String, String> headers, byte[] errorResponse) {
                    if (isFinishing()) return;
                    dialog.dismiss();
                }

                // Shows the existing account's avatar, names and counts. "Connect" sends action
                // "connect" for that user id. "Not me" stores the token and user id in fields and
                // asks for confirmation, and a confirmed answer comes back through
                // onConfirmedClicked.
                private void showDialogConnectGoogle(final JSONObject user, final String idTokenGoogle){
                    AlertDialog.Builder builder;
                    // On Lollipop and later the Material light alert theme is applied. Older
                    // versions use the default dialog theme.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        builder=new AlertDialog.Builder(AuthActivity.this,android.R.style.Theme_Material_Light_Dialog_Alert);
                    }else{
                        builder=new AlertDialog.Builder(AuthActivity.this);
                    }
                    View view = getLayoutInflater().inflate(R.layout.dialog_connect_email_google, null);
                    builder.setView(view);
                    ImageView avatar=(ImageView)view.findViewById(R.id.imageview_avatar);
                    TextView photo_count=(TextView)view.findViewById(R.id.label_photo_count);
                    TextView follower_count=(TextView)view.findViewById(R.id.label_follower_count);
                    TextView following_count=(TextView)view.findViewById(R.id.label_following_count);
                    TextView name=(TextView)view.findViewById(R.id.label_name);
                    TextView username=(TextView)view.findViewById(R.id.label_username);
                    TextView username_copy=(TextView)view.findViewById(R.id.label_username_copy);
                    TextView message=(TextView)view.findViewById(R.id.text_message);
                    TextView not_me=(TextView)view.findViewById(R.id.button_notme);
                    LinearLayout connect=(LinearLayout)view.findViewById(R.id.button_action);
                    Glide.with(AuthActivity.this).load(JSONUtils.getString(user,"avatar","")).transform(new CircleTransform(AuthActivity.this)).placeholder(R.drawable.ic_user_profile).into(avatar);
                    name.setText(JSONUtils.getString(user,"name",""));
                    username.setText(getString(R.string.username_prefix)+JSONUtils.getString(user,"username",""));
                    username_copy.setText(getString(R.string.username_prefix)+JSONUtils.getString(user,"username",""));
                    message.setText(getString(R.string.email_already, getString(R.string.username_prefix)+JSONUtils.getString(user,"username","")));
                    // Counts that are missing from the reply default to 0 before formatting.
                    photo_count.setText(Utils.format(JSONUtils.getLong(user,"photos",0L)));
                    follower_count.setText(Utils.format(JSONUtils.getLong(user,"follower_count",0L)));
                    following_count.setText(Utils.format(JSONUtils.getLong(user,"following_count",0L)));

                    // The dialog is created before the listeners are set so that each button can
                    // dismiss it, through the final local the listeners capture.
                    final AlertDialog dialog = builder.create();
                    connect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            connectEmailGoogle("connect", JSONUtils.getString(user,"_id",""), idTokenGoogle);
                        }
                    });

                    not_me.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The parameter shadows the field, so the qualified name is needed to
                            // write the field that onConfirmedClicked reads later.
                            AuthActivity.this.idTokenGoogle = idTokenGoogle;
                            userIdConnectGoogle = JSONUtils.getString(user, "_id", "");

                            // The id comes back to onConfirmedClicked.
                            showConfirmDialog("", getString(R.string.message_notme, getString(R.string.username_prefix)+JSONUtils.getString(user,"username","")), NEW_ACCOUT_GOOGLE, R.string.use_another_account, R.string.i_want_to_connect);
                        }
                    });

                    dialog.show();
                }
            });
        }
    }

    /**
     * The action is either "connect" or "new_account", sent with the user id and Google ID token.
     * On "000" the session is saved the same way as in doLoginGoogle. Any other status, a JSON
     * error or a network failure ends the flow here with no further call.
     */
    private void connectEmailGoogle(String action, String userId, String idTokenGoogle){
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("userid", userId);
        params.put("idToken", idTokenGoogle);

        VolleyRestClientUtils.postEksternal(getString(R.string.url_connectgoogle), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (isFinishing()) return;
                try {
                    String status = obj.getString("status");
                    if ("000".equals(status)) {
                        JSONObject user = obj.getJSONObject("user");

                        Session session = new Session();
                        session.setAvatar(JSONUtils.getString(user, "avatar", ""));
                        session.setName(JSONUtils.getString(user, "name", ""));
                        session.setUsername(JSONUtils.getString(user, "username", ""));
                        session.setSession(JSONUtils.getString(user, "session", ""));
                        session.setCover(JSONUtils.getString(user, "cover", ""));
                        session.setUserid(JSONUtils.getInt(user, "_id", 0));

                        VeldeRexApp.getInstance().saveSession(session);
                        VeldeRexApp.getInstance().setPrivate(JSONUtils.getInt(user, "private", 0));
                        VeldeRexApp.getInstance().setEmail(JSONUtils.getString(user, "email", ""));

                        // After a successful connect, the login is reported with the method
                        // "email".
                        onLoginSuccessed("email");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String response) {

            }

            @Override
            public void onFailure(String error, int status, Map<String, String> headers, byte[] errorResponse) {

            }
        });
    }

    /**
     * This runs the same flow as onGoogleLogin, after logging a button-press event.
     */
    public void onChooseRegisterGoogle(View v){
        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_BUTTON_PRESS,"Register With Google");
        onGoogleLogin();
    }

    public void onChooseRegisterTwitter(View v){
        onTwitterLogin();
    }

    /**
     * Connection failures from the auto-managed Google client are only logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:"+connectionResult.getErrorMessage());
    }

    /**
     * Opens the terms page in WebViewActivity and passes PAGE_REGISTER as its target_page extra.
     */
    public void onTNCClicked(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.url_tnc));
        intent.putExtra("target_page", PAGE_REGISTER);
        startActivity(intent);
    }

    /**
     * Only the NEW_ACCOUT_GOOGLE confirmation has an action. It sends "new_account" with the user
     * id and token stored by the "not me" button.
     */
    @Override
    public void onConfirmedClicked(int value) {
        if(value==NEW_ACCOUT_GOOGLE){
            connectEmailGoogle("new_account", userIdConnectGoogle, idTokenGoogle);
        }
    }

    @Override
    public void onNotConfirmedClicked(int value) {

    }

    /**
     * This screen does not handle linking a Facebook or Twitter account, so both link callbacks do
     * nothing.
     */
    @Override
    public void onLinkFB() {

    }

    @Override
    public void onLinkTwitter() {

    }
}
