/*
 * Loads the signed-in user's profile from the server into editable fields, lets the user link a
 * Facebook or Twitter account, and posts the edited profile back. onViewCreated sets up the social
 * login clients first, then calls loadDataUser, whose response fills the fields and the fbUrl and
 * twUrl strings. The login buttons and the save request share those two strings, and the login
 * callbacks overwrite them, so a save sends whichever link was set last. REQ_STATUS records which
 * login was started last, so onActivityResult can hand the returned result to the matching client.
 */
package com.velderex.mobile.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEditProfileFragment extends DefaultFragment {
    private final String LOG_TAG = "SettingEditProfile";
    private Context mContext;
    private Button btnSave;
    private String googlePlus;
    private String flickr;
    private EditText txtName, txtUsername, txtEmail, txtBiodata, txtGooglePlus, txtFlickr;
    /**
     * fbUrl and twUrl hold the linked account addresses, and an empty string means not linked.
     * They are first set from the profile response, are overwritten by a successful login, and are
     * sent unchanged as linkFB and linkTwitter on save.
     */
    private String name, username, biodata, fbUrl, twUrl;
    private SharedPreferences mSharedPreferences;
    private LinearLayout btnLoginFB;
    private LinearLayout btnLoginTW;
    private List<String> permissionNeeds;
    /**
     * 0 means no login has been started, 1 is set by the Facebook button and 2 by the Twitter
     * button. It is never reset, so onActivityResult always routes to the login started most
     * recently.
     */
    private int REQ_STATUS = 0;
    private CallbackManager callbackManager;
    TwitterAuthClient mTwitterAuthClient;
    private TextView connectFB, connectTW;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setTitle(getString(2131755467));
        mSharedPreferences = mContext.getSharedPreferences(mContext.getString(2131755121), Context.MODE_PRIVATE);
        return inflater.inflate(2131493174, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("edit profile");
        // This must run before either login button is tapped, because the click listeners use
        // permissionNeeds, callbackManager's registration and mTwitterAuthClient, which it
        // creates.
        setLoginSocialMedia();
        txtName = (EditText) view.findViewById(R.id.txt_name);
        txtUsername = (EditText) view.findViewById(R.id.txt_username);
        txtEmail = (EditText) view.findViewById(R.id.txt_email);
        txtEmail.setText(VeldeRexApp.getInstance().getEmail());
        txtBiodata = (EditText) view.findViewById(R.id.txt_biodata);
        txtGooglePlus = (EditText) view.findViewById(R.id.txt_google);
        txtFlickr = (EditText) view.findViewById(R.id.txt_flicker);

        connectFB = (TextView) view.findViewById(R.id.connectFB);
        connectTW = (TextView) view.findViewById(R.id.connectTW);
        // Only the username field gets the filter, so other fields accept any characters.
        txtUsername.setFilters(new InputFilter[]{filter});
        // Called after the text fields and connect labels are bound, because its response callback
        // writes into them.
        loadDataUser();
        btnLoginFB = (LinearLayout) view.findViewById(R.id.btnLoginFB);
        btnLoginTW = (LinearLayout) view.findViewById(R.id.btnLoginTW);

        btnLoginFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is started only when no Facebook link is stored; with a link the tap does
                // nothing. The result comes back through onActivityResult, which REQ_STATUS 1
                // routes to callbackManager.
                if (fbUrl.length() <= 0) {
                    REQ_STATUS = 1;
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissionNeeds);
                }
            }
        });

        btnLoginTW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twUrl.length() <= 0) {
                    REQ_STATUS = 2;
                    mTwitterAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            // The link is built by putting a string resource in front of the
                            // Twitter user name. Only twUrl changes; connectTW keeps its label
                            // until the profile is loaded again.
                            twUrl = getString(2131755122) + result.data.getUserName();
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            exception.printStackTrace();
                        }
                    });
                }
            }
        });
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(saveListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(),
                "Edit Profile Page");
        try {
            JSONObject object = new JSONObject();
            object.put("Screen Name", "Edit Profile Page");
            object.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SettingActivity) {
                ((SettingActivity) getActivity()).trackEvent("Screen", object, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Turns spaces into underscores and rejects anything outside letters, digits and underscores
    InputFilter filter = new InputFilter() {
        // Each typed character is tested on its own against this set of letters, digits,
        // underscore and space.
        String regex = "[a-zA-Z0-9_ ]*";

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The returned value replaces the whole inserted range. For example, typing a single
            // space inserts "_", and a rejected character makes the insert empty and shows a
            // toast.
            for (int i = start; i < end; i++) {
                if (Character.toString(source.charAt(i)).equals(" ")) {
                    return "_";
                } else if (!Character.toString(source.charAt(i)).matches(regex)) {
                    showToast(getString(2131755659), Toast.LENGTH_SHORT);
                    return "";
                }
            }
            // Null tells the framework to keep the input exactly as typed.
            return null;
        }
    };

    private void setLoginSocialMedia() {
        // The Facebook read permissions come from a string array resource and are passed to every
        // login request from the Facebook button.
        permissionNeeds = Arrays.asList(getResources().getStringArray(2130903044));
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile profile = Profile.getCurrentProfile();
                // On success, the link of the current Facebook profile becomes fbUrl. The
                // connectFB label is not updated here.
                fbUrl = profile.getLinkUri().toString();

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });

        // This client must also receive activity results, which onActivityResult forwards to it
        // when REQ_STATUS is 2.
        mTwitterAuthClient = new TwitterAuthClient();

    }

    private void loadDataUser() {
        // Closed in the "000" and "006" branches, on a parse error and in both error callbacks.
        ProgressDialog pDialog = showProgressDialog(null, getString(2131755726, getString(2131755949)));
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
        params.put("photo", 0);
        params.put("popular", 0);
        VolleyRestClientUtils.get(getString(2131755084), LOG_TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Every callback returns early once the activity is no longer active, so no view
                // or dialog is touched after the screen is gone.
                if (!isActivityActive()) return;
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        // getString throws if a key is missing, which jumps to the catch. For
                        // example, without "linkFlickr" the earlier values are stored in the
                        // members, but no field is filled because all setText calls come after
                        // these reads.
                        name = response.getString("name");
                        username = response.getString("username");

                        biodata = response.getString("biodata");
                        fbUrl = response.getString("linkFB");
                        twUrl = response.getString("linkTwitter");
                        googlePlus = response.getString("linkGoogle");
                        flickr = response.getString("linkFlickr");

                        // Email is optional in the response. If it is absent or empty, the field
                        // keeps the app-level email set in onViewCreated.
                        if (response.has("email")) {
                            String email = response.getString("email");
                            if (email != null && email.length() > 0) {
                                txtEmail.setText(email);
                            }
                        }
                        // Empty values leave the field as it was rather than clearing it.
                        if (name.length() > 0) {
                            txtName.setText(name);
                        }

                        if (username.length() > 0) {
                            txtUsername.setText(username);
                        }
                        if (biodata.length() > 0) {
                            txtBiodata.setText(biodata);
                        }
                        // The label shows one of two shared strings depending on whether a link
                        // exists, and the Twitter label below follows the same rule.
                        if (fbUrl.length() > 0) {
                            connectFB.setText(getString(2131755369));
                        } else {
                            connectFB.setText(getString(2131755362));
                        }
                        if (twUrl.length() > 0) {
                            connectTW.setText(getString(2131755369));
                        } else {
                            connectTW.setText(getString(2131755362));
                        }

                        // Google and Flickr also skip the literal text "null", which org.json's
                        // getString returns for a JSON null value.
                        if (googlePlus != null && !googlePlus.isEmpty() && !googlePlus.equals("null")) {
                            txtGooglePlus.setText(googlePlus);
                        }
                        if (flickr != null && !flickr.isEmpty() && !flickr.equals("null")) {
                            txtFlickr.setText(flickr);
                        }

                        dismissProgressDialog(pDialog);
                    } else if ("006".equals(status)) {
                        dismissProgressDialog(pDialog);
                        // Status "006" is treated as an ended session. The stored session is
                        // cleared, the auth screen is opened, and the host activity is finished so
                        // Back does not return here.
                        VeldeRexApp.getInstance().clearSession();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception:" + e.getMessage());
                    dismissProgressDialog(pDialog);
                }
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                if (!isActivityActive()) return;
                dismissProgressDialog(pDialog);
            }

            @Override
            public void onJSONError(String error) {
                if (!isActivityActive()) return;
                dismissProgressDialog(pDialog);
            }
        });
    }

    /**
     * All six values are reassigned at the start of every save. The success callback reads
     * nameEdit, userNameEdit and emailEdit from these fields, so they hold the values of the
     * latest save.
     */
    String nameEdit, userNameEdit, emailEdit, biodataEdit, googlePlusEdit, flickrEdit = "";
    public View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSaveClicked();
        }
    };

    public void onSaveClicked() {
        nameEdit = txtName.getText().toString().trim();
        userNameEdit = txtUsername.getText().toString().trim();
        emailEdit = txtEmail.getText().toString().trim();
        biodataEdit = txtBiodata.getText().toString().trim();
        googlePlusEdit = txtGooglePlus.getText().toString().trim();
        flickrEdit = txtFlickr.getText().toString().trim();

        // Checks stop at the first failure, in the order name, username, email, so only one toast
        // appears and focus moves to that field. Biodata and the social links may be empty.
        boolean checkValid = true;
        if (nameEdit.length() <= 0) {
            showToast(getString(2131755772), Toast.LENGTH_SHORT);
            txtName.requestFocus();
            checkValid = false;
        } else if (userNameEdit.length() <= 0) {
            showToast(getString(2131756172), Toast.LENGTH_SHORT);
            txtUsername.requestFocus();
            checkValid = false;
        } else if (emailEdit.length() > 0) {
        } else {
            showToast(getString(2131755474), Toast.LENGTH_SHORT);
            txtEmail.requestFocus();
            checkValid = false;
        }

        if (checkValid) {
            AnalyticsParams eventParams = new AnalyticsParams();
            eventParams.put("Event Name", "Edit Profile");
            AnalyticsUtils.tagEvent(eventParams,
                    AnalyticsUtils.EVENT_CUSTOM, null);
            // Unlike loadDataUser, this dialog is created here with a light theme and then handed
            // to showProgressDialog.
            ProgressDialog pDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
            showProgressDialog(pDialog, getString(2131755471));

            RequestParams params = new RequestParams();
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
            params.put("name", nameEdit);
            params.put("username", userNameEdit);
            params.put("email", emailEdit);
            params.put("biodata", biodataEdit);
            // The Facebook and Twitter links come from fbUrl and twUrl rather than from any text
            // field, so they carry either the loaded value or the last login result.
            params.put("linkFB", fbUrl);
            params.put("linkTwitter", twUrl);

            params.put("linkGoogle", googlePlusEdit);
            params.put("linkFlickr", flickrEdit);
            VolleyRestClientUtils.post(getString(2131755030), params, false, true, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!isActivityActive()) return;
                    try {
                        String status = response.getString("status");
                        // On "000" the session name, session username and app email are updated to
                        // the saved values. "015" moves focus to the username field, and "004" and
                        // "005" move it to the email field. Any other status shows nothing.
                        if (status.equals("000")) {
                            showToast(getString(2131755468), Toast.LENGTH_SHORT);
                            VeldeRexApp.getInstance().getSession().setName(nameEdit);
                            VeldeRexApp.getInstance().getSession().setUsername(userNameEdit);
                            VeldeRexApp.getInstance().setEmail(emailEdit);

                        } else if (status.equals("015")) {
                            showToast(getString(2131756173), Toast.LENGTH_SHORT);
                            txtUsername.requestFocus();
                        } else if (status.equals("004")) {
                            showToast(getString(2131755658), Toast.LENGTH_SHORT);
                            txtEmail.requestFocus();
                        } else if (status.equals("005")) {
                            showToast(getString(2131755473), Toast.LENGTH_SHORT);
                            txtEmail.requestFocus();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // This sits outside the try, so the dialog closes after any status and after a
                    // parse exception.
                    dismissProgressDialog(pDialog);
                }

                @Override
                public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] data) {
                    if (!isActivityActive()) return;
                    dismissProgressDialog(pDialog);
                }

                @Override
                public void onJSONError(String error) {
                    if (!isActivityActive()) return;
                    dismissProgressDialog(pDialog);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent intent) {
        super.onActivityResult(requestCode, resultcode, intent);

        // Dispatch depends on REQ_STATUS, not on requestCode. With 0, the result reaches only the
        // superclass.
        switch (REQ_STATUS) {
            case 1:
                callbackManager.onActivityResult(requestCode, resultcode, intent);
                break;
            case 2:
                mTwitterAuthClient.onActivityResult(requestCode, resultcode, intent);
                break;
        }
    }
}
