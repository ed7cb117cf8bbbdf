/*
 * Shows the entry requirements of one contest and collects proof that the user has met them before
 * the entry goes further. Launch arguments fill the contest fields, then a CursorLoader reads the
 * contest row. onLoadFinished loads the banner and calls showRequirements, which reveals only the
 * rows that the rules JSON and the rules_status argument ask for: questionnaire, page visit, link
 * visit, two text inputs, and Facebook or Twitter connect. Clicks set visited flags or start other
 * activities, whose results return through onActivityResult. Submit runs validateRequirement,
 * which either posts the entry itself or passes the answers to the host activity; when no row is
 * shown, the handler does that hand-off at once.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.ContestQuestionnaireActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.callback.GetImageCallback;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContestRequirementFragment extends DefaultFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private TextView lblFillQuestionnaire;
    private TextView lblLikeFB;
    private RelativeLayout layoutVisitLink;
    private TextView lblVisitLinkCaption;
    private TextView lblVisitLinkUrl;
    private RelativeLayout layoutInput1;
    private TextView lblInput1;
    private EditText txtInput1;
    private ImageView iconInput1;
    private RelativeLayout layoutInput2;
    private TextView lblInput2;
    private EditText txtInput2;
    private ImageView iconInput2;
    private RelativeLayout fbContainer;
    private RelativeLayout twContainer;
    private ImageView checkFb;
    private ImageView checkTw;
    private Button btnSubmit;
    private TextView connectFb;
    private TextView connectTw;
    private ImageView iconVisitLink;
    private TextView description;
    private ImageView banner;
    private boolean fbPageVisited;
    private boolean linkVisited;
    /**
     * Optional flags for the two inputs: 1 means optional and any other value means required. They
     * start at 1 so an input stays optional until showRequirements reads its *_optional value from
     * the rules.
     */
    private int input1Optional = 1;
    private int input2Optional = 1;
    /**
     * Set from the questionnaire activity's result. While the questionnaire row is visible, a null
     * or empty value blocks submission.
     */
    private String questionnaireAnswer;
    private boolean isInputCode;
    /**
     * Starts from the "categoryId" argument so the loader can build its URI, then is overwritten
     * by the value in the loaded contest row.
     */
    private int contestId;
    private String contestTitle;
    private String contestRules;
    /**
     * Stays 0 when no "photoId" argument was passed; doJoin sends it as the photoid parameter.
     */
    private long photoId;
    private Uri contestUri;
    private CallbackManager callbackManager;
    private Toolbar toolbar;
    /**
     * Chooses what a successful submit does: true posts the entry from this fragment through
     * doJoin, false passes the answers to the host activity.
     */
    private boolean doJoin;
    private String bannerUrl;
    private ProgressDialog progressDialog;
    /**
     * The argument bundle is kept so the frame path in doJoin can add "imagePath" to it and pass
     * the same bundle on.
     */
    private Bundle args;
    private String photoUrl;
    private String content;
    /**
     * Only forwarded to a PictureEditingListener host; this fragment does not act on it.
     */
    private boolean needResult;
    private String linkUrl;
    private ProgressBar sendTokenFBWaitPB;
    private boolean doConnectFb, doConnectTw;
    private String fbPageUrl;

    /**
     * Marks that the next onActivityResult belongs to the Facebook login started by connectFb, so
     * that result goes to callbackManager before any request-code check.
     */
    private boolean isFromFb = false;

    /**
     * The bundle must hold a numeric "categoryId" string, because onCreateView parses it with no
     * fallback. The other keys it reads may be absent and then take default values.
     */
    public static ContestRequirementFragment newInstance(Bundle args) {
        ContestRequirementFragment fragment = new ContestRequirementFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The Twitter client is created here, so connectTw and the Twitter branch of
        // onActivityResult depend on the view having been created first.
        mTwitterAuthClient = new TwitterAuthClient();
        args = this.getArguments();
        contestUri = args.getParcelable("contestUri");
        doJoin = args.getBoolean("doJoin");
        doConnectFb = args.getBoolean("connectFb");
        doConnectTw = args.getBoolean("connectTw");
        bannerUrl = args.getString("bannerUrl");
        photoUrl = args.getString("photoUrl");
        // photoId arrives as a string and is parsed only when present; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        String strPhotoId = args.getString("photoId");
        if (strPhotoId != null)
            photoId = Long.parseLong(strPhotoId);
        content = args.getString("content");
        needResult = args.getBoolean("needResult");
        // Integer.valueOf throws NumberFormatException when "categoryId" is missing or not an
        // integer, so creating the view fails without it.
        contestId = Integer.valueOf(args.getString("categoryId"));
        contestTitle = args.getString("categoryName");
        contestRules = args.getString("rules");
        return inflater.inflate(R.layout.fragment_contest_requirement, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AnalyticsUtils.trackPage("contest requirement");
        // The layout's own toolbar becomes the activity's action bar so the up arrow is shown.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.label_contest_requirement));

        description = (TextView) view.findViewById(R.id.description);
        banner = (ImageView) view.findViewById(R.id.banner);

        checkFb = (ImageView) view.findViewById(R.id.checkFb);
        checkTw = (ImageView) view.findViewById(R.id.checkTw);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        fbContainer = (RelativeLayout) view.findViewById(R.id.fbContainer);
        twContainer = (RelativeLayout) view.findViewById(R.id.twContainer);
        connectFb = (TextView) view.findViewById(R.id.connectFb);
        connectTw = (TextView) view.findViewById(R.id.connectTw);
        sendTokenFBWaitPB = (ProgressBar) view.findViewById(R.id.sendTokenFBWaitPB);
        // The spinner stays hidden until sendTokenFB starts a request, and each of that request's
        // callbacks hides it again.
        sendTokenFBWaitPB.setVisibility(View.GONE);

        btnSubmit.setOnClickListener(this);
        connectTw.setOnClickListener(this);
        connectFb.setOnClickListener(this);

        // The Facebook login callback is registered only when a Facebook connection is requested
        // here. showRequirements may register it later when rules_status asks for one.
        if (!doConnectFb)
            fbContainer.setVisibility(View.GONE);

        else setLoginFB();
        if (!doConnectTw)
            twContainer.setVisibility(View.GONE);

        lblFillQuestionnaire = (TextView) view
                .findViewById(R.id.lblFillQuestionnaire);
        lblFillQuestionnaire.setOnClickListener(this);
        lblLikeFB = (TextView) view
                .findViewById(R.id.lblLikeFb);
        lblLikeFB.setOnClickListener(this);
        layoutVisitLink = (RelativeLayout) view
                .findViewById(R.id.container);
        iconVisitLink = (ImageView) view.findViewById(R.id.icon);
        lblVisitLinkCaption = (TextView) view
                .findViewById(R.id.lblVisitLinkCaption);
        lblVisitLinkUrl = (TextView) view.findViewById(R.id.lblVisitLinkUrl);
        layoutVisitLink.setOnClickListener(this);

        layoutInput1 = (RelativeLayout) view
                .findViewById(R.id.layoutInput1);
        lblInput1 = (TextView) view.findViewById(R.id.lblInput1);
        txtInput1 = (EditText) view.findViewById(R.id.txtInput1);
        iconInput1 = (ImageView) view.findViewById(R.id.iconInput1);

        layoutInput2 = (RelativeLayout) view
                .findViewById(R.id.layoutInput2);
        lblInput2 = (TextView) view.findViewById(R.id.lblInput2);
        txtInput2 = (EditText) view.findViewById(R.id.txtInput2);
        iconInput2 = (ImageView) view.findViewById(R.id.iconInput2);

        // Both watchers recompute the same combined state from both fields, so an edit in either
        // field updates isInputCode.
        txtInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @SuppressWarnings("deprecation")
            @Override
            public void afterTextChanged(Editable s) {
                int sizeInput1 = txtInput1.getText().toString().length();
                int sizeInput2 = txtInput2.getText().toString().length();

                // A filled field shows the ticked box. An empty field shows the optional or the
                // required box, depending on its flag.
                if (sizeInput1 > 0) {
                    iconInput1.setImageResource(R.drawable.checkbox_pressed);
                } else {
                    if (input1Optional == 1) {
                        iconInput1.setImageResource(R.drawable.checkbox__normal_optional);
                    } else
                        iconInput1.setImageResource(R.drawable.checkbox_normal__required);
                }
                // A field passes if it has text or is optional. Example: input1Optional 0 and
                // input2Optional 1 give false while input1 is empty, and true once it holds "A",
                // whatever input2 contains.
                isInputCode = (sizeInput1 > 0 || input1Optional == 1) &&
                        (sizeInput2 > 0 || input2Optional == 1);
            }
        });

        txtInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @SuppressWarnings("deprecation")
            @Override
            public void afterTextChanged(Editable s) {
                int sizeInput1 = txtInput1.getText().toString().length();
                int sizeInput2 = txtInput2.getText().toString().length();

                if (sizeInput2 > 0) {
                    iconInput2.setImageResource(R.drawable.checkbox_pressed);
                } else {
                    if (input2Optional == 1) {
                        iconInput2.setImageResource(R.drawable.checkbox__normal_optional);
                    } else
                        iconInput2.setImageResource(R.drawable.checkbox_normal__required);
                }
                isInputCode = (sizeInput1 > 0 || input1Optional == 1) &&
                        (sizeInput2 > 0 || input2Optional == 1);
            }
        });

        // A single dialog is created here; doJoin shows it, and each exit path of the join request
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.wait_progress));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 reads the contest row for contestId, which onCreateView has already set by
        // the time this callback runs.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column ("*") of the contest URI built from contestId, with no selection or
        // sort order.
        return new CursorLoader(getActivity(), Contest.buildUri(contestId),
                new String[]{"*"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // For an empty cursor showRequirements is not called, so no row is hidden or revealed and
        // the automatic hand-off does not run.
        if (data.getCount() > 0) {

            if (data.moveToFirst()) {
                // The row values replace the id, title and rules taken from the arguments, so
                // later submissions use the stored data.
                contestId = data.getInt(data.getColumnIndex("contestcategoryid"));
                contestTitle = data
                        .getString(data.getColumnIndex("title"));
                contestRules = data
                        .getString(data.getColumnIndex("rule"));

                description.setText(getString(R.string.label_microcontest, contestTitle));

                String urlImage = data.getString(data.getColumnIndex("banner"));
                // Glide loads the banner URL from the row. The listener only resizes the view and
                // returns false, so Glide still sets the image itself.
                Glide.with(this)
                        .load(urlImage)
                        .listener(new RequestListener<String, GlideDrawable>() {

                            @Override
                            public boolean onException(Exception e, String model,
                                                       Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable result,
                                                           String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                banner.getLayoutParams().width = VeldeRexApp.sDisplayWidth;
                                // The banner fills the display width and keeps the image's aspect
                                // ratio. Example: a display width of 1080 and a 600×300 image give
                                // a height of 1080 × 0.5 = 540.
                                banner.getLayoutParams().height = (int) (VeldeRexApp.sDisplayWidth * ((float) result.getIntrinsicHeight() / result.getIntrinsicWidth()));
                                return false;
                            }
                        }).into(banner);

                showRequirements(data);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the host activity is not active are ignored.
        if (!isActivityActive())
            return;

        if (v == lblFillQuestionnaire) {
            // The questionnaire activity gets the contest URI; its answer comes back in
            // onActivityResult under request code 1111.
            Intent intent = new Intent(getContext(), ContestQuestionnaireActivity.class);
            intent.putExtra("uri", contestUri);
            startActivityForResult(intent, 1111);
        } else if (v == lblVisitLinkCaption) {


        } else if (v == lblLikeFB) {
            // An external browser opens only when a page URL was found in the rules, but the
            // visited flag and tick are set on the click alone.
            if (fbPageUrl != null && !"".equals(fbPageUrl))
                Utils.browseExternalUrl(getActivity(), fbPageUrl);
            fbPageVisited = true;
            lblLikeFB.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_pressed, 0, R.drawable.ic_fb, 0);

        } else if (v == layoutVisitLink) {
            // The same pattern applies to the link row: the click itself marks it visited, whether
            // or not a URL was opened.
            if (linkUrl != null && !"".equals(linkUrl))
                Utils.browseExternalUrl(getActivity(), linkUrl);
            linkVisited = true;
            iconVisitLink.setImageResource(R.drawable.checkbox_pressed);

        } else if (v == btnSubmit) {
            validateRequirement();

        } else if (v == connectFb) {
            connectFb();

        } else if (v == connectTw) {
            connectTw();

        }
    }

    /**
     * Checks the visible requirement rows in a fixed order, and the first unmet one shows its
     * error dialog and stops the check. Hidden rows are skipped, so a contest with no rows goes
     * straight to the submit branch.
     */
    private void validateRequirement() {
        if (lblFillQuestionnaire.getVisibility() == View.VISIBLE
                && (questionnaireAnswer == null || "".equals(questionnaireAnswer))) {
            showAlertDialog(R.string.error, R.string.error_questionnaire_answer);
        } else if (lblLikeFB.getVisibility() == View.VISIBLE
                && (!fbPageVisited)) {
            showAlertDialog(R.string.error, R.string.error_fbpagel_visit);
        } else if (layoutVisitLink.getVisibility() == View.VISIBLE
                && (!linkVisited)) {
            showAlertDialog(R.string.error, R.string.error_click_link);
        } else if ((layoutInput1.getVisibility() == View.VISIBLE ||
                layoutInput2.getVisibility() == View.VISIBLE) &&
                !((txtInput1.length() > 0 || input1Optional == 1) && (txtInput2.length() > 0 || input2Optional == 1))) {
            showAlertDialog(R.string.error, R.string.error_input_code);
        } else {
            // Clicks are already filtered on this, but the check is repeated before the host
            // activity is used.
            if (!isActivityActive())
                return;

            if (doJoin) {
                doJoin();
            } else {
                // A PictureEditingListener host takes precedence over a FeedCallback host. If the
                // host is neither, the submit does nothing visible.
                if (getActivity() instanceof PictureEditingListener)
                    ((PictureEditingListener) getActivity()).onContestRequirementSubmited
                            (contestId, contestRules, contestTitle, questionnaireAnswer
                                    , txtInput1.getText().toString(), txtInput2.getText().toString(), doJoin, needResult);
                else if (getActivity() instanceof FeedCallback)
                    ((FeedCallback) getActivity()).contestRequirementSubmited
                            (contestId, contestRules, contestTitle, questionnaireAnswer
                                    , txtInput1.getText().toString(), txtInput2.getText().toString());

            }
        }
    }

    /**
     * isFromFb is set before the login starts so that onActivityResult routes the result to
     * callbackManager. That requires setLoginFB to have created callbackManager first.
     */
    public void connectFb() {
        isFromFb = true;
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList(getResources().getStringArray(R.array.facebook_permissions)));
    }

    /**
     * Links the user's Facebook account on the server: it sends the app session id, the Facebook
     * user id and the access token, then ticks checkFb on success. With no app session the user is
     * sent to the login page and nothing is posted.
     */
    private void sendTokenFB(String id, String token) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
            return;
        }

        sendTokenFBWaitPB.setVisibility(View.VISIBLE);

        RequestParams param = new RequestParams();
        param.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        param.put("fbid", id);
        param.put("fbToken", token);
        VolleyRestClientUtils.postEksternal(
                getString(R.string.app_api_optlist22), param, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        checkFb.setImageResource(R.drawable.checkbox_pressed);
                        sendTokenFBWaitPB.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(String errorMsg, int statusCode,
                                          Map<String, String> headers, byte[] responseBody) {
                        sendTokenFBWaitPB.setVisibility(View.GONE);
                        showAlertDialog(R.string.title_dialog_failed, R.string.msg_unexpected_error_has_occurred);
                    }

                    @Override
                    public void onJSONError(String errorMsg) {
                        sendTokenFBWaitPB.setVisibility(View.GONE);
                        showAlertDialog(R.string.title_dialog_failed, R.string.msg_unexpected_error_has_occurred);
                    }
                });
    }

    /**
     * Creates the CallbackManager and registers the login callback on the shared LoginManager. A
     * successful login goes to sendTokenFB, a cancel is ignored, and an error shows the SDK's
     * message in a plain dialog.
     */
    private void setLoginFB() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        sendTokenFB(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder
                                .setMessage(e.getMessage())
                                .setPositiveButton("OK", null)
                                .create();
                        alertDialogBuilder.show();
                    }

                });
    }

    /**
     * Created in onCreateView; connectTw starts authorisation with it, and onActivityResult passes
     * request code 140 results back to it.
     */
    TwitterAuthClient mTwitterAuthClient;

    /**
     * Authorises with Twitter from the host activity. On success it reads the token, secret, user
     * id and name, then posts them with the app session id so the server can link the account.
     * Only a successful post ticks checkTw.
     */
    public void connectTw() {
        mTwitterAuthClient.authorize(getActivity(), new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                String token = twitterSessionResult.data.getAuthToken().token;
                String secret = twitterSessionResult.data.getAuthToken().secret;
                long userId = twitterSessionResult.data.getUserId();
                String name = twitterSessionResult.data.getUserName();

                // The session check comes after authorisation succeeds, so a user without an app
                // session is sent to login and the Twitter tokens are not posted.
                if (VeldeRexApp.getInstance().getSession() == null) {
                    Utils.goToLoginPage(getActivity());
                    return;
                }

                RequestParams param = new RequestParams();
                param.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
                param.put("twtid", userId);
                param.put("twtnm", name);
                param.put("twttkn", token);
                param.put("twtscrt", secret);
                VolleyRestClientUtils.postEksternal(
                        getString(R.string.app_api_optlist23), param, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                checkTw.setImageResource(R.drawable.checkbox_pressed);
                            }

                            @Override
                            public void onFailure(String errorMsg, int statusCode,
                                                  Map<String, String> headers, byte[] responseBody) {
                                showAlertDialog(R.string.title_dialog_failed, R.string.msg_unexpected_error_has_occurred);
                            }

                            @Override
                            public void onJSONError(String errorMsg) {
                                showAlertDialog(R.string.title_dialog_failed, R.string.msg_unexpected_error_has_occurred);
                            }
                        });
            }

            @Override
            public void failure(TwitterException e) {
                // An authorisation failure is only printed to the log; the user sees no dialog and
                // checkTw stays unticked.
                e.getMessage();
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the contest entry and handles the server's reply. Photo id, contest id, location and
     * device id are always sent; the two inputs and the questionnaire answer are added only when
     * non-empty.
     */
    private void doJoin() {
        progressDialog.show();

        RequestParams param = new RequestParams();
        param.put("photoid", photoId);

        param.put("contestcategoryid", contestId);
        param.put("isClick", 1);
        param.put("lat", VeldeRexApp.getLastLat());
        param.put("lon", VeldeRexApp.getLastLon());
        param.put("devId", VeldeRexApp.sDeviceId);

        if (!(txtInput1.getText().toString() == null || txtInput1.getText().toString().isEmpty()))
            param.put("input1", txtInput1.getText().toString());

        if (!(txtInput2.getText().toString() == null || txtInput2.getText().toString().isEmpty()))
            param.put("input2", txtInput2.getText().toString());

        if (!(questionnaireAnswer == null || questionnaireAnswer.isEmpty()))
            param.put("answer", questionnaireAnswer);

        // Analytics: an event with media type and contest title, plus a super property holding
        // today's date in month/day/year form. It is sent only through the two host activity types
        // checked here.
        try {
            JSONObject properties = new JSONObject();
            properties.put("Media Type", content);
            properties.put("Contest", contestTitle);


            JSONObject propertiesSuperProperties = new JSONObject();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            propertiesSuperProperties.put("Date of Last Contest", sdf.format(Calendar.getInstance().getTime()));

            if (getActivity() instanceof SingleFragmentToolbarActivity)
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Contest", properties, propertiesSuperProperties);
            else if (getActivity() instanceof PictureEditorActivity)
                ((PictureEditorActivity) getActivity()).trackEvent("Contest", properties, propertiesSuperProperties);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The submit call runs while the progress dialog is showing; every reply path below ends
        // with the dialog dismissed, except the early return when the activity is no longer
        // active.
        VolleyRestClientUtils.post(getResources().getString(R.string.app_api_submit_contest), param, true, false,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (!isActivityActive())
                            return;

                        try {
                            // Any status other than "022" counts as a completed entry: an
                            // analytics event is tagged, a toast names the content and contest,
                            // and the host activity is finished.
                            if (!"022".equals(response.getString("status"))) {
                                AnalyticsParams params = new AnalyticsParams();
                                params.put("Event Name", "Submit for Contest");
                                params.put("Completed", "Yes");
                                params.put("Content Type", "Photo");
                                params.put("Contest", contestTitle);
                                AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);


                                Toast.makeText(VeldeRexApp.getInstance(),
                                        String.format(getString(R.string.msg_congrats_you_have_successfully_submitted_contest),
                                                content, contestTitle), Toast.LENGTH_LONG).show();
                                getActivity().finish();
                                return;
                            }

                            // For "022" the reply carries a rules object, and each flag is read
                            // with an empty default, so a missing key matches none of the codes
                            // below.
                            JSONObject rules = response
                                    .getJSONObject("rules");
                            String click = JSONUtils
                                    .getString(
                                            rules,
                                            "clicked",
                                            "");
                            String followTwt = JSONUtils
                                    .getString(
                                            rules,
                                            "followTwt",
                                            "");

                            String frame = JSONUtils
                                    .getString(
                                            rules,
                                            "frame",
                                            "");

                            String likedPage = JSONUtils
                                    .getString(
                                            rules,
                                            "likedFBPage",
                                            "");

                            String shareSocmedFb = JSONUtils
                                    .getString(
                                            rules,
                                            "shareFB",
                                            "");

                            String followTwtStatus = JSONUtils
                                    .getString(
                                            rules,
                                            "followTwt",
                                            "");

                            // When "clicked" is "001", the dialog is dismissed and the server's
                            // link caption is shown as the error.
                            if ("001".equals(click)) {
                                progressDialog.dismiss();
                                String captionLink = JSONUtils
                                        .getString(
                                                rules,
                                                "click_link_caption",
                                                "");
                                showAlertDialog(R.string.error, captionLink);
                            }

                            // These checks reveal the Twitter or Facebook connect rows so the user
                            // can meet the missing rules and submit again.
                            if ("001"
                                    .equals(followTwt))
                                twContainer.setVisibility(View.VISIBLE);

                            if ("001"
                                    .equals(likedPage))
                                fbContainer.setVisibility(View.VISIBLE);

                            if ("001"
                                    .equals(shareSocmedFb))
                                fbContainer.setVisibility(View.VISIBLE);

                            if ("001"
                                    .equals(followTwtStatus))
                                twContainer.setVisibility(View.VISIBLE);

                            // When "frame" is "003", the photo is downloaded first. The local path
                            // is added to the saved argument bundle as "imagePath", and the bundle
                            // goes to the host's goToFrameRequirement.
                            if ("003"
                                    .equals(frame)) {

                                VolleyRestClientUtils.getImage(photoUrl, new GetImageCallback() {
                                    @Override
                                    public void onError(String response) {
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        if (!isActivityActive())
                                            return;

                                        progressDialog.dismiss();
                                        args.putString("imagePath", response);
                                        ((PictureEditingListener) getActivity()).goToFrameRequirement(args);
                                    }
                                });

                            } else {
                                // With no frame step to run, only the dialog is closed and the
                                // user stays on this screen.
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            // A malformed success reply closes the dialog and shows the generic
                            // error with the exception message appended.
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showAlertDialog(R.string.title_dialog_failed, getString(R.string.msg_unexpected_error_has_occurred) + e.getMessage());
                        }
                    }

                    // Both JSON errors and request failures show the unauthorized message,
                    // whatever the status code.
                    @Override
                    public void onJSONError(String errorMsg) {
                        progressDialog.dismiss();
                        showAlertDialog(R.string.title_dialog_failed, R.string.msg_error_unauthorized);
                    }

                    @Override
                    public void onFailure(String errorMsg, int statusCode,
                                          Map<String, String> headers, byte[] responseBody) {
                        progressDialog.dismiss();
                        showAlertDialog(R.string.title_dialog_failed, R.string.msg_error_unauthorized);
                    }
                });
    }

    /**
     * The Facebook check comes first and ignores the result code, so a cancelled login still
     * reaches callbackManager. After that, only RESULT_OK results are matched by request code; any
     * other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFromFb) {
            isFromFb = false;
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1111) {
                // The questionnaire activity returns its answer in the "answer" extra, which then
                // ticks the row.
                questionnaireAnswer = data.getStringExtra("answer");
                updateQuestionnaireStatus();
            } else if (requestCode == 140)
                mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ticks the questionnaire row whenever an answer is set, including an empty one. submit still
     * rejects the empty answer.
     */
    private void updateQuestionnaireStatus() {
        if (questionnaireAnswer != null) {
            lblFillQuestionnaire.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_pressed, 0, R.drawable.ic_fb, 0);
        }
    }

    /**
     * Rebuilds which requirement rows are shown from the loaded row and the launch arguments. All
     * five rows are hidden first, and each one is revealed only when its data is present.
     */
    private void showRequirements(Cursor cursor) {
        lblFillQuestionnaire.setVisibility(View.GONE);
        lblLikeFB.setVisibility(View.GONE);
        layoutVisitLink.setVisibility(View.GONE);
        layoutInput1.setVisibility(View.GONE);
        layoutInput2.setVisibility(View.GONE);

        // A questionnaire value that parses as a non-empty JSON array shows the row and opens the
        // questionnaire at once. Other JSON values, or text that fails to parse, leave the row
        // hidden.
        String questionnaire = cursor.getString(cursor.getColumnIndex("qtnr"));
        if (questionnaire != null && !questionnaire.equals("")) {
            Object json;
            try {
                json = new JSONTokener(questionnaire).nextValue();


                if (json instanceof JSONArray && ((JSONArray) json).length() > 0) {
                    lblFillQuestionnaire.setVisibility(View.VISIBLE);
                    updateQuestionnaireStatus();
                    Intent intent = new Intent(getContext(), ContestQuestionnaireActivity.class);
                    intent.putExtra("uri", contestUri);
                    startActivityForResult(intent, 1111);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The "rule" column is re-read into contestRules, which is what the host receives on
        // submit.
        contestRules = cursor.getString(cursor.getColumnIndex("rule"));

        JSONObject rules = null;
        try {
            rules = (JSONObject) new JSONTokener(contestRules).nextValue();
        } catch (JSONException e) {
            Log.e(ContestRequirementFragment.class.getName(), "JSONException:" + e.getMessage());
        }

        if (rules != null) {
            try {
                rules = (JSONObject) new JSONTokener(contestRules).nextValue();

                // The Facebook page row needs both fbpage_name and fbpage_url present and
                // non-empty; its URL is kept for the click handler.
                if (rules.has("fbpage_name") && rules.has("fbpage_url") &&
                        !(rules.getString("fbpage_name").isEmpty() || rules.getString("fbpage_url").isEmpty())) {
                    fbPageUrl = rules.getString("fbpage_url");
                    lblLikeFB.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                Log.e(ContestRequirementFragment.class.getName(), "JSONException:" + e.getMessage());
            }
            try {
                // The link row needs both a caption and a URL; the caption and the URL are also
                // shown as text.
                if (rules.has("click_link_caption") && rules.has("click_link") &&
                        !(rules.getString("click_link_caption").isEmpty() || rules.getString("click_link").isEmpty())) {
                    linkUrl = rules.getString("click_link");
                    layoutVisitLink.setVisibility(View.VISIBLE);
                    lblVisitLinkCaption.setText(rules.getString("click_link_caption"));
                    lblVisitLinkUrl.setText(linkUrl);
                }
            } catch (JSONException e) {
                Log.e(ContestRequirementFragment.class.getName(), "JSONException:" + e.getMessage());
            }
            try {
                // An input row is shown when its label is non-empty. If input1_optional is
                // missing, getInt throws after the row is already visible, so the flag keeps its
                // previous value (1 by default).
                if (rules.has("input1") && !rules.getString("input1").isEmpty()) {
                    layoutInput1.setVisibility(View.VISIBLE);
                    lblInput1.setText(rules.getString("input1"));
                    input1Optional = rules.getInt("input1_optional");
                }
            } catch (JSONException e) {
                Log.e(ContestRequirementFragment.class.getName(), "JSONException:" + e.getMessage());
            }
            try {
                if (rules.has("input2") && !rules.getString("input2").isEmpty()) {
                    layoutInput2.setVisibility(View.VISIBLE);
                    lblInput2.setText(rules.getString("input2"));
                    input2Optional = rules.getInt("input2_optional");

                }
            } catch (JSONException e) {
                Log.e(ContestRequirementFragment.class.getName(), "JSONException:" + e.getMessage());
            }
        }


        // "share" defaults to an empty string when it is missing from the rules, and an empty
        // value excludes neither connect row below.
        String share = "";

        try {
            JSONObject jsonObject = new JSONObject(contestRules);
            share = jsonObject.getString("share");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // rules_status comes from the launch arguments, not from the loaded row; without it
        // neither connect row is revealed here.
        String status = args
                .getString("rules_status");


        if (status != null && share != null) {
            try {

                JSONObject jsonObject = new JSONObject(status);

                String shareFB = jsonObject.getString("shareFB");
                String followTwt = jsonObject.getString("followTwt");

                // Facebook needs shareFB "019" and a share other than "2" or "0"; Twitter needs
                // followTwt "020" and a share other than "1" or "0". Example: share "1" with both
                // codes matched reveals only the Facebook row.
                if (shareFB.equals("019") && !share.equals("2") && !share.equals("0")) {
                    setLoginFB();
                    fbContainer.setVisibility(View.VISIBLE);
                }
                if (followTwt.equals("020") && !share.equals("1") && !share.equals("0")) {
                    twContainer.setVisibility(View.VISIBLE);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // No requirement to fulfil: submit right away
        if (lblFillQuestionnaire.getVisibility() == View.GONE && lblLikeFB.getVisibility() == View.GONE && layoutVisitLink.getVisibility() == View.GONE && layoutInput1.getVisibility() == View.GONE &&
                layoutInput2.getVisibility() == View.GONE && twContainer.getVisibility() == View.GONE && fbContainer.getVisibility() == View.GONE) {
            // The hand-off is queued on the handler, so it runs in a later main-thread turn
            // instead of inside onLoadFinished.
            handler.sendEmptyMessage(WHAT);
        }
    }

    /**
     * Message code that showRequirements sends and the handler checks for.
     */
    final int WHAT = 1;

    /**
     * The handler is bound to the looper of the thread that creates the fragment. It passes the
     * current answers to the host exactly as the non-join branch of validateRequirement does, and
     * passes the doJoin flag on without calling doJoin.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT) {
                if (!isActivityActive())
                    return;

                if (getActivity() instanceof PictureEditingListener)
                    ((PictureEditingListener) getActivity()).onContestRequirementSubmited
                            (contestId, contestRules, contestTitle, questionnaireAnswer
                                    , txtInput1.getText().toString(), txtInput2.getText().toString(), doJoin, needResult);
                else if (getActivity() instanceof FeedCallback)
                    ((FeedCallback) getActivity()).contestRequirementSubmited
                            (contestId, contestRules, contestTitle, questionnaireAnswer
                                    , txtInput1.getText().toString(), txtInput2.getText().toString());

            }
        }
    };
}
