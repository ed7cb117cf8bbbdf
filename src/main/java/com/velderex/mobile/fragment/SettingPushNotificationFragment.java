/*
 * Lets the user set eight push-notification options as check boxes and send them together with a
 * Save button. Stored values are read from shared preferences into the cbValue fields, and
 * setCheckBox then copies those fields into the boxes. Save posts every box as 1 or 0, with the
 * session id, to the edit-profile endpoint. Preferences are rewritten from the boxes only when the
 * server returns status "000"; status "006" clears the session and opens the login activity.
 * Network and parse failures only close the progress dialog.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPushNotificationFragment extends DefaultFragment {
    private Button btnSave;
    /**
     * The boxes match preference keys by position: 1 comment, 2 comment-also, 3 like, 4 follow, 5
     * mention, 6 repost, 7 PM, 8 opened PM. The same order is used in getValueSharedPref, the
     * request and the save.
     */
    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private CheckBox checkBox5;
    private CheckBox checkBox6;
    private CheckBox checkBox7;
    private CheckBox checkBox8;

    /**
     * A snapshot that is used only to fill the boxes when the view is created. A successful save
     * does not update it.
     */
    private boolean cbValue1;
    private boolean cbValue2;
    private boolean cbValue3;
    private boolean cbValue4;
    private boolean cbValue5;
    private boolean cbValue6;
    private boolean cbValue7;
    private boolean cbValue8;

    /**
     * Each Save click creates a new dialog in this field, and the request callbacks dismiss
     * whichever dialog the field holds.
     */
    private ProgressDialog mProgressDialog;
    private final String TAG = "SettingPushNotificationFragment";

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setTitle(getString(R.string.title_push_notification));
        // The preferences are opened here because getValueSharedPref, called from onViewCreated,
        // reads them and must run after this.
        mSharedPreferences = mContext.getSharedPreferences(getString(R.string.shared_preference), Context.MODE_PRIVATE);
        return inflater.inflate(R.layout.setting_push_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("push notification");
        // Preferences are read before the boxes are looked up, and setCheckBox runs only after all
        // eight are found, since it reads the cbValue fields and sets every box.
        getValueSharedPref();
        checkBox1 = (CheckBox) view.findViewById(R.id.checkBox1);
        checkBox2 = (CheckBox) view.findViewById(R.id.checkBox2);
        checkBox3 = (CheckBox) view.findViewById(R.id.checkBox3);
        checkBox4 = (CheckBox) view.findViewById(R.id.checkBox4);
        checkBox5 = (CheckBox) view.findViewById(R.id.checkBox5);
        checkBox6 = (CheckBox) view.findViewById(R.id.checkBox6);
        checkBox7 = (CheckBox) view.findViewById(R.id.checkBox7);
        checkBox8 = (CheckBox) view.findViewById(R.id.checkBox8);
        btnSave = (Button) view.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(saveListener);

        setCheckBox();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tagged every time. The event carrying the screen count goes out only when
        // the host is a SettingActivity.
        AnalyticsUtils.tagScreen(getActivity(), "Push Notification Setting Page");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Screen Name", "Push Notification Settings Page");
            jsonObject.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SettingActivity)
                ((SettingActivity) getActivity()).trackEvent("Screen", jsonObject, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCheckBox() {
        checkBox1.setChecked(cbValue1);
        checkBox2.setChecked(cbValue2);
        checkBox3.setChecked(cbValue3);
        checkBox4.setChecked(cbValue4);
        checkBox5.setChecked(cbValue5);
        checkBox6.setChecked(cbValue6);
        checkBox7.setChecked(cbValue7);
        checkBox8.setChecked(cbValue8);
    }

    private void getValueSharedPref() {
        // Only the comment and like options default to true, so a fresh install shows boxes 1 and
        // 3 checked.
        cbValue1 = mSharedPreferences.getBoolean("allow_comment_notif", true);
        cbValue2 = mSharedPreferences.getBoolean("allow_comment_also_notif", false);
        cbValue3 = mSharedPreferences.getBoolean("allow_like_notif", true);
        cbValue4 = mSharedPreferences.getBoolean("allow_follow_notif", false);
        cbValue5 = mSharedPreferences.getBoolean("allow_mention_notif", false);
        cbValue6 = mSharedPreferences.getBoolean("allow_repost_notif", false);
        cbValue7 = mSharedPreferences.getBoolean("allow_pm_notif", false);
        cbValue8 = mSharedPreferences.getBoolean("allow_opened_pm", false);
    }

    public View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mProgressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
            showProgressDialog(mProgressDialog, getString(R.string.send_change));
            RequestParams params = new RequestParams();
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
            // Each box maps to 1 when checked and 0 when unchecked, e.g. a checked like box sends
            // allow_like_notif=1.
            params.put("allow_comment_notif", checkBox1.isChecked() ? 1 : 0);
            params.put("allow_comment_also_notif", checkBox2.isChecked() ? 1 : 0);
            params.put("allow_like_notif", checkBox3.isChecked() ? 1 : 0);
            params.put("allow_follow_notif", checkBox4.isChecked() ? 1 : 0);
            params.put("allow_mention_notif", checkBox5.isChecked() ? 1 : 0);
            params.put("allow_repost_notif", checkBox6.isChecked() ? 1 : 0);
            params.put("allow_pm_notif", checkBox7.isChecked() ? 1 : 0);
            // the API receives the inverse of the checkbox state
            params.put("allow_opened_pm", checkBox8.isChecked() ? 0 : 1);
            VolleyRestClientUtils.post(getString(R.string.url_edit_profile), params, false, true, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(JSONObject response) {
                    if (!isActivityActive()) {
                        return;
                    }
                    try {
                        String status = response.getString("status");
                        if ("000".equals(status)) {
                            // The values saved are read from the boxes when the response arrives,
                            // not when Save was clicked.
                            mEditor = mSharedPreferences.edit();
                            mEditor.putBoolean("allow_comment_notif", checkBox1.isChecked());
                            mEditor.putBoolean("allow_comment_also_notif", checkBox2.isChecked());
                            mEditor.putBoolean("allow_like_notif", checkBox3.isChecked());
                            mEditor.putBoolean("allow_follow_notif", checkBox4.isChecked());
                            mEditor.putBoolean("allow_mention_notif", checkBox5.isChecked());
                            mEditor.putBoolean("allow_repost_notif", checkBox6.isChecked());
                            mEditor.putBoolean("allow_pm_notif", checkBox7.isChecked());
                            // The checked state is stored as is, not the inverted value that was
                            // sent for this key.
                            mEditor.putBoolean("allow_opened_pm", checkBox8.isChecked());

                            // commit() writes synchronously, so the preferences are updated before
                            // the dialog is dismissed.
                            mEditor.commit();
                        } else if ("006".equals(status)) {
                            VeldeRexApp.getInstance().clearSession();
                            Intent intent = new Intent(getActivity(), AuthActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs after status "000", "006", any other status, or a parse error.
                    // Other statuses do nothing else, so the preferences keep their earlier
                    // values.
                    dismissProgressDialog(mProgressDialog);
                }

                @Override
                public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                    if (!isActivityActive()) {
                        return;
                    }
                    // The boxes keep the user's unsaved edits, while the preferences keep the last
                    // accepted values.
                    dismissProgressDialog(mProgressDialog);

                }

                @Override
                public void onJSONError(String error) {
                    if (!isActivityActive()) {
                        return;
                    }
                    dismissProgressDialog(mProgressDialog);

                }
            });
        }
    };
}
