/*
 * Offers to connect a Facebook account from inside the sign-in flow. onViewCreated sets up the
 * toolbar, registers a LoginManager callback through setLoginFB, and makes the login text start a
 * read-permission login. The login result comes back through onActivityResult into
 * callbackManager. On success, sendTokenFB posts the Facebook user id and token with the session
 * id, and a "000" status hands control to the host's AuthCallback. The skip menu item goes to the
 * host as well. The host activity must implement AuthCallback, because mContext is cast to it.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DiscoverFriendsFragment extends DefaultFragment{
    private final String TAG = "DiscoverFriendsFragment";

    private TextView txtLoginFB;

    private ProgressDialog progressDialog;

    private CallbackManager callbackManager;

    private List<String> permissionNeeds;

    private Toolbar toolbar;

    /**
     * Read from the arguments and passed back unchanged to both AuthCallback methods.
     */
    private boolean isEditProfile;

    /**
     * The host activity, later cast to AuthCallback. A host that does not implement it causes a
     * ClassCastException on skip or success.
     */
    private Context mContext;

    /**
     * Bound to the looper of the thread that constructs the fragment. sendTokenFB posts the
     * progress dialog through it.
     */
    private Handler handler = new Handler();

    public static DiscoverFriendsFragment newInstance(boolean isEditProfileValue, String photoProfile) {
        Bundle args = new Bundle();
        // Storing the flag in the arguments, not in a field, means it survives fragment
        // recreation.
        args.putBoolean("isEditProfile", isEditProfileValue);
        DiscoverFriendsFragment fragment = new DiscoverFriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setHasOptionsMenu(true);
        // Expects arguments to be set, as newInstance does. A fragment built without them throws
        // here.
        isEditProfile = getArguments().getBoolean("isEditProfile");
        View view = inflater.inflate(R.layout.fragment_discover_friend, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("discover friends");
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("Discover Friends");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        // Must run before the click listener can fire, because the click reads permissionNeeds and
        // onActivityResult needs callbackManager.
        setLoginFB();
        txtLoginFB = (TextView) view.findViewById(R.id.fbLogin);
        txtLoginFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the fragment makes the login result arrive in this fragment's
                // onActivityResult, which forwards it to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(DiscoverFriendsFragment.this, permissionNeeds);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the host or other fragments, so only the skip menu shows.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_discover_friend, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_skip) {
            // The skip is delivered only while the host is active. Otherwise the tap does nothing.
            if(isActivityActive()){
                ((AuthCallback) mContext).onNextDiscoverFriends(isEditProfile);
            }
            return true;
        }

        // Returns true for every item, so no other handler receives menu selections from this
        // fragment.
        return true;
    }

    private void setLoginFB() {
        permissionNeeds = Arrays.asList(getResources().getStringArray(R.array.permission_fb));

        // A new CallbackManager is created on each view creation and registered on the
        // LoginManager singleton.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Only the user id and token string of the access token are sent on.
                    sendTokenFB(loginResult.getAccessToken().getUserId(),
                            loginResult.getAccessToken().getToken());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.d(TAG, "onError " + exception.getMessage());
                    exception.printStackTrace();
                    // A login error shows a dialog, while a cancel is silently ignored.
                    showAlertDialog(R.string.errorTitle, "Failed connect to Facebook");
                }
            });
    }

    private void sendTokenFB(final String fbUserId, final String accessToken) {

        // Posted through the handler, so the dialog appears on that looper after this method
        // returns. The request below starts without waiting for it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendTokenFB, isactive:" + isActivityActive());
                progressDialog = showProgressDialog(progressDialog, getString(R.string.loading));
            }
        });

        RequestParams params = new RequestParams();
        // Assumes a session exists. The server ties the Facebook account to this session id.
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("fbid", fbUserId);
        params.put("fbToken", accessToken);

        VolleyRestClientUtils.postEksternal(getString(R.string.url_facebook_connect),
                params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Late responses after the host stops being active are dropped.
                        if (!isActivityActive())
                            return;

                        dismissProgressDialog(progressDialog);

                        try {
                            String status = response.getString("status");
                            // Only "000" moves on. Any other status just closes the dialog and
                            // leaves the user on this screen without a message.
                            if ("000".equals(status)) {
                                ((AuthCallback) mContext).onDiscoverFriendsSuccessed(isEditProfile);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception:" + ex.getMessage());
                        }
                    }

                    @Override
                    public void onJSONError(String error) {
                        if (!isActivityActive())
                            return;

                        showToast(getString(R.string.errorOccured), Toast.LENGTH_SHORT);
                        dismissProgressDialog(progressDialog);
                    }

                    @Override
                    public void onFailure(String content, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                        // Logged before the active check, so failures are recorded even when the
                        // screen is gone.
                        Log.d(TAG, "Send token fail " + content + " " + statusCode);

                        if (!isActivityActive())
                            return;

                        showToast(getString(R.string.errorOccured), Toast.LENGTH_SHORT);
                        dismissProgressDialog(progressDialog);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Facebook SDK, which calls the callback registered in setLoginFB.
        // callbackManager is set in onViewCreated.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
