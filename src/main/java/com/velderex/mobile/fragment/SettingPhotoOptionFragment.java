/*
 * Shows two photo-posting options as toggles, both loaded from the app's shared preferences and
 * defaulting to on when a key is absent. The post-public toggle is written straight to preferences
 * on each click and never sent to a server. The repost toggle is first posted to the edit-profile
 * endpoint, and only an accepted response writes it to preferences. Any other outcome flips the
 * toggle and its field back to the pre-click value. Analytics are recorded when the view is
 * created and again on each resume.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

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

public class SettingPhotoOptionFragment extends DefaultFragment {

    /**
     * These two flags mirror the toggles' checked state: onViewCreated loads them from
     * preferences, the click listeners update them, and the request callbacks reset isAllowRepost
     * when it has to roll back.
     */
    boolean isAllowRepost;
    boolean isPostPublic;
    private ToggleButton mTogglePostPublic;
    private ToggleButton mToggleAllowPublic;
    /**
     * Shared by both listeners and the success callback; each use calls edit() again before
     * writing, so no pending edit carries over between them.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.setting_photo_options));
        return inflater.inflate(R.layout.setting_photo_option, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("photo options");
        // Both keys default to true, so on a fresh install both toggles start checked.
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences(getString(R.string.shared_preference), Context.MODE_PRIVATE);
        isAllowRepost = sharedPreferences.getBoolean("allow_repost", true);
        isPostPublic = sharedPreferences.getBoolean("post_public", true);

        // post public
        mTogglePostPublic = (ToggleButton) view.findViewById(R.id.toggle_btn_post_public);
        mTogglePostPublic.setChecked(isPostPublic);
        mTogglePostPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton has already flipped its checked state when onClick runs, so
                // isChecked() gives the newly chosen value.
                if (mTogglePostPublic.isChecked())
                    isPostPublic = true;
                else
                    isPostPublic = false;
                mEditor = sharedPreferences.edit();
                mEditor.putBoolean("post_public", isPostPublic);
                // commit() writes synchronously. This setting is stored locally only and is never
                // posted to the server.
                mEditor.commit();
            }
        });

        // allow public
        mToggleAllowPublic = (ToggleButton) view.findViewById(R.id.toggle_btn_allow_public);
        mToggleAllowPublic.setChecked(isAllowRepost);
        mToggleAllowPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToggleAllowPublic.isChecked()) {
                    isAllowRepost = true;
                } else {
                    isAllowRepost = false;
                }
                // The toggle keeps its new state while the request runs; the callbacks in
                // editProfile either confirm it or put it back.
                editProfile(isAllowRepost);
            }
        });
    }

    private void editProfile(final boolean isAllow) {
        // With no session the method returns before building a request, so the stored preference
        // is not changed.
        if (VeldeRexApp.getInstance().getSession() == null) {
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        // The server receives 1 or 0 rather than a boolean; unchecking sends allow_repost=0.
        requestParams.put("allow_repost", isAllow ? 1 : 0);

        VolleyRestClientUtils.post(getString(R.string.url_edit_profile), requestParams, false,
                true, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response can arrive after the hosting activity has gone. The guard
                        // skips every view and context access in that case.
                        if (!isActivityActive()) {
                            return;
                        }
                        try {
                            String status = response.getString("status");
                            // "000" means accepted, and only then is the choice saved. "006" means
                            // the session has ended, so it is cleared and the user is sent to
                            // login. Any other status restores the toggle and saves nothing.
                            if ("000".equals(status)) {
                                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getString(R.string.shared_preference), Context.MODE_PRIVATE);
                                // apply() writes in the background, unlike the synchronous
                                // commit() used for the post-public toggle.
                                mToggleAllowPublic.setChecked(isAllow);
                                mEditor = sharedPreferences.edit();
                                mEditor.putBoolean("allow_repost", isAllow);
                                mEditor.apply();
                            } else if ("006".equals(status)) {
                                VeldeRexApp.getInstance().clearSession();
                                Intent intent = new Intent(getActivity(), AuthActivity.class);
                                startActivity(intent);
                                // Finishing the current activity means Back from the login screen
                                // does not return to this settings screen.
                                getActivity().finish();
                            } else {
                                // isAllow is the value that was requested, so its negation is the
                                // value before the click. For example, a rejected request to turn
                                // reposting on sets the toggle back to off.
                                isAllowRepost = !isAllow;
                                mToggleAllowPublic.setChecked(isAllowRepost);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response with no "status" field is handled like a rejected one,
                            // and the toggle is restored.
                            isAllowRepost = !isAllow;
                            mToggleAllowPublic.setChecked(isAllowRepost);
                        }
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] errorResponse) {

                        if (!isActivityActive()) {
                            return;
                        }
                        // Network or HTTP failures show a generic error toast and then restore the
                        // pre-click toggle value.
                        Toast.makeText(getActivity(), getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        isAllowRepost = !isAllow;
                        mToggleAllowPublic.setChecked(isAllowRepost);
                    }

                    @Override
                    public void onJSONError(String error) {
                        if (!isActivityActive()) {
                            return;
                        }
                        Toast.makeText(getActivity(), getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        isAllowRepost = !isAllow;
                        mToggleAllowPublic.setChecked(isAllowRepost);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tagged every time. The event carrying the running screen count is sent
        // only when the host is a SettingActivity.
        AnalyticsUtils.tagScreen(getActivity(), "Picture Option Page");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Screen Name", "Picture Options Page");
            jsonObject.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SettingActivity)
                ((SettingActivity) getActivity()).trackEvent("Screen", jsonObject, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
