/*
 * Lets a user share one photo or video. It builds a short link from the photo ID, shows the media
 * with an editable caption, and posts to Twitter or a second network when the send action is
 * chosen; a separate button hands the link to the system share chooser. Twitter works as a toggle:
 * each tick or untick changes willShare. Each network callback sets its own shared flag to 1 and
 * calls shared(), which closes the screen once the flags add up to willShare. If no photo address
 * arrives in the arguments, loadData fetches the media and caption from the server.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class ShareFragment extends DefaultFragment implements View.OnClickListener {

    private final String TAG = "ShareFragment";

    private String photoID;
    private String photo;
    private String message, video;
    private String photoUrl, title, name;
    private EditText txtTitle;
    private ImageView image;
    private ProgressDialog progress;
    private TextView txtTwitter, txtNativeAndroid;
    private boolean isTwitterClicked;
    private boolean isPathClicked;
    private Toolbar toolbar;

    private boolean isTwitterActive;
    private boolean isPathActive = false;

    /**
     * willShare counts the networks ticked for sending; the three shared flags start at 0, become
     * 1 when that network's request ends, and are summed into sumShared by shared().
     */
    private int willShare = 0, isFBShared, isTwitterShared, isPathShared, sumShared;

    /**
     * Packs the five values under the keys onCreate reads back; any may be null, and a null or
     * empty photo later makes onViewCreated call loadData.
     */
    public static ShareFragment newInstance(String photoID, String photo, String title, String video, String name) {
        Bundle arguments = new Bundle();
        arguments.putString("photoID", photoID);
        arguments.putString("photo", photo);
        arguments.putString("title", title);
        arguments.putString("video", video);
        arguments.putString("name", name);

        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() is read without a null check, so the fragment must be created through
        // newInstance.
        photoID = getArguments().getString("photoID");
        photo = getArguments().getString("photo");
        title = getArguments().getString("title");
        video = getArguments().getString("video");
        name = getArguments().getString("name");

        try {
            // A null ID becomes "0" so the encoding below still runs and a link is always built.
            if (photoID == null) {
                photoID = "0";
            }
            // Base64.NO_WRAP keeps the link on one line. For example, "0" encodes to "MA==".
            photoUrl = "http://velderex.it/a/" + Base64.encodeToString(photoID.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493181, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("share");
        super.onViewCreated(view, savedInstanceState);

        // Init toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setTitle(getString(2131756060).toUpperCase());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Init
        image = (ImageView) view.findViewById(R.id.image);
        txtTitle = (EditText) view.findViewById(R.id.title);
        // The dialog is only created here; it is shown only when Send is pressed with at least one
        // network ticked.
        progress = new ProgressDialog(getActivity());

        Glide.with(getContext()).load(photo).into(image);
        txtTitle.setText(title);

        txtTwitter = (TextView) view.findViewById(R.id.txtTwitter);
        txtNativeAndroid = (TextView) view.findViewById(R.id.txtNativeAndroid);

        txtTwitter.setOnClickListener(this);
        txtNativeAndroid.setOnClickListener(this);

        progress.setMessage(getString(2131755720));

        // Turning null into "" lets the single empty check below treat both cases as "no media
        // given" and fetch it.
        if (photo == null) {
            photo = "";
        }

        if (photo.isEmpty()) {
            loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        getContext().getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);

        // Re-checking on every start picks up a Twitter session gained or lost while the screen
        // was hidden.
        setTxtTwitter();
    }

    /**
     * Reads whether a Twitter session exists and redraws the Twitter label; the icon and colour
     * pair shows ticked or unticked.
     */
    private void setTxtTwitter() {
        try {
            isTwitterActive = TwitterCore.getInstance().getSessionManager().getActiveSession() != null;

            // A tick without a session can never be posted, so it is cleared from the count.
            if (!isTwitterActive && isTwitterClicked) {
                isTwitterClicked = false;
                willShare--;
            }

            // Twiter
            if (isTwitterClicked) {
                txtTwitter.setCompoundDrawablesWithIntrinsicBounds(2131231608, 0, 0, 0);
                txtTwitter.setTextColor(ContextCompat.getColor(getActivity(), 2131099869));
            } else {
                txtTwitter.setCompoundDrawablesWithIntrinsicBounds(2131231607, 0, 0, 0);
                txtTwitter.setTextColor(ContextCompat.getColor(getActivity(), 2131099870));
            }
        } catch (Exception e) {
            // Any exception here is reported to Crashlytics instead of ending the app.
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items other fragments or the activity added, so only this
        // fragment's menu shows.
        menu.clear();
        inflater.inflate(2131558414, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            // With nothing ticked no dialog appears and the caption field is not re-read, so title
            // keeps the value from the arguments or loadData.
            if (willShare > 0) {
                progress.show();
                title = txtTitle.getText().toString();
            }

            String networkName = "";

            // A network is posted to only when it is both ticked and connected.
            if (isTwitterClicked && isTwitterActive) {
                AnalyticsUtils.trackEvent("Share", name + " - " + photoID, "Twitter");

                shareTwitter();
                networkName = "twitter";
            }

            // When both networks fire, networkName ends as "path", since it is overwritten in this
            // order.
            if (isPathClicked && isPathActive) {

                AnalyticsUtils.trackEvent("Share", name + " - " + photoID, "Path");

                sharePath();
                networkName = "path";
            }

            // Tracking event
            try {
                JSONObject jExtra = new JSONObject();
                jExtra.put("Caption used?", title);
                jExtra.put("Share Network", networkName);
                jExtra.put("Media Type", (video == null || video.isEmpty() ? "photo" : "Video"));

                // Collects every hashtag in the caption: "Sunset #beach #sea" gives "#beach, "
                // then "#beach, #sea, ", and the trailing comma and space are trimmed to "#beach,
                // #sea".
                Pattern MY_PATTERN = Pattern.compile("#(\\S+)");
                Matcher mat = MY_PATTERN.matcher(title);
                String hashtag = "";
                while (mat.find()) {
                    hashtag += "#" + mat.group(1) + ", ";
                }
                if (hashtag.length() > 0) {
                    hashtag = hashtag.substring(0, hashtag.length() - 2);
                }
                jExtra.put("Hastags used", hashtag);

                JSONObject jOption = new JSONObject();
                // Date is written month first, in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Calendar cal = Calendar.getInstance();
                jOption.put("Date of Last Share", sdf.format(cal.getTime()));

                // The event is sent only when the host is a SingleFragmentToolbarActivity; other
                // hosts skip it.
                if (getActivity() instanceof SingleFragmentToolbarActivity) {
                    ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Share", jExtra, jOption);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Sends only the short link as plain text through the system chooser; it changes neither
     * willShare nor any shared flag, so the screen stays open.
     */
    private void shareAndroid() {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, photoUrl);
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, "Share images to..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Success, JSON error and failure all set isPathShared to 1, so any outcome counts toward
     * closing the screen.
     */
    private void sharePath() {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoID);

        VolleyRestClientUtils.postEksternal(getString(2131755082), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                isPathShared = 1;

                shared();
            }

            @Override
            public void onJSONError(String message) {
                isPathShared = 1;

                shared();
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                isPathShared = 1;

                shared();
            }
        });
    }

    private void shareTwitter() {
        // Keeps the tweet within 140 characters. With a 30-character link, a 120-character caption
        // exceeds 109, so its first 105 characters plus "... " and the link give 139; a
        // 100-character caption gives 100 + 1 + 30 = 131.
        if (title.length() > 139 - photoUrl.length()) {
            message = title.substring(0, 140 - photoUrl.length() - 5) + "... " + photoUrl;
        } else {
            message = title + " " + photoUrl;
        }

        StatusesService twitterApi = TwitterCore.getInstance().getApiClient().getStatusesService();

        Call<Tweet> call = twitterApi.update(message, null, null, null, null, null,
                null, null, null);

        // Either outcome sets isTwitterShared so the screen can close, but only success records
        // the share on the server through postShare.
        call.enqueue(new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                isTwitterShared = 1;

                shared();

                // post to server
                postShare(VeldeRexApp.getInstance().getResources().getInteger(2131361803));
            }

            @Override
            public void failure(TwitterException e) {
                isTwitterShared = 1;

                shared();
            }
        });
    }

    /**
     * Records a share for this photo and network ID on the server; both error callbacks are empty,
     * so a failure is ignored and nothing waits on the result.
     */
    private void postShare(int sosmed_id) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoID);
        params.put("sosmed_id", sosmed_id);

        VolleyRestClientUtils.post(VeldeRexApp.getInstance().getString(2131755100), params, false, false, new JsonHttpResponseHandler() {
            @Override
            public void onJSONError(String message) {

            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Without a session a tap opens the settings page for connecting Twitter instead of
        // toggling; the outcome returns through onActivityResult.
        if (v == txtTwitter) {
            if (isTwitterActive) {
                // The count moves with the tick, so tick then untick leaves willShare where it
                // was.
                if (isTwitterClicked) {
                    willShare--;
                } else {
                    willShare++;
                }
                isTwitterClicked = !isTwitterClicked;
                setTxtTwitter();
            } else {
                openAccountSetting(SettingActivity.PAGE_CONNECT_TW);
            }
        } else if (v == txtNativeAndroid) {
            shareAndroid();
        }
    }

    /**
     * Returns early when isActivityActive() is false, so no dialog or back press touches a gone
     * screen. Example: with only Twitter ticked, willShare is 1; its callback sets isTwitterShared
     * to 1, the sum 0 + 1 + 0 equals 1, and the dialog closes before the back press.
     */
    private void shared() {
        if (!isActivityActive()) {
            return;
        }

        sumShared = isFBShared + isTwitterShared + isPathShared;
        if (sumShared == willShare) {
            progress.dismiss();
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SettingActivity.PAGE_CONNECT_FB || requestCode == SettingActivity.PAGE_CONNECT_TW) {
                setTxtTwitter();

                // After Twitter is connected, a simulated tap ticks it so the user need not tap
                // again.
                if (requestCode == SettingActivity.PAGE_CONNECT_TW && isTwitterActive) {
                    txtTwitter.callOnClick();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openAccountSetting(int returnCode) {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        intent.putExtra(SettingActivity.ARGS_PAGE, returnCode);
        // The page constant doubles as the request code, so onActivityResult can tell which
        // connect page returned.
        startActivityForResult(intent, returnCode);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracker
        AnalyticsUtils.tagScreen(getActivity(), "Share Page");

        try {
            JSONObject jExtra = new JSONObject();
            jExtra.put("Screen Name", "Share Page");
            jExtra.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            if (getActivity() instanceof SingleFragmentToolbarActivity) {
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Screen", jExtra, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for one media item by photoid with row 0. Only a "000" status updates the fields,
     * taking photo and video from the nested "media" object and title and name from the top level,
     * then redraws image and caption; errors leave the screen as it was.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        // userid is sent only when a session exists.
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("userid", VeldeRexApp.getInstance().getSession().getUserid());
        }
        params.put("row", 0);
        params.put("photoid", photoID);

        VolleyRestClientUtils.get(getString(2131755032), TAG, params, new JsonHttpResponseHandler() {
            int count = 0;

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!isActivityActive()) return;

                try {
                    if ("000".equals(jsonObject.getString("status"))) {
                        JSONObject jMain = JSONUtils.getObject(jsonObject, "media", new JSONObject());
                        photo = JSONUtils.getString(jMain, "photo", "");
                        title = JSONUtils.getString(jsonObject, "title", "");
                        video = JSONUtils.getString(jMain, "video", "");
                        name = JSONUtils.getString(jsonObject, "name", "");

                        Glide.with(getContext()).load(photo).into(image);
                        txtTitle.setText(title);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String message) {

            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {

            }
        });
    }

}
