/*
 * Shows one toggle for whether the account is private; the current value lives in the app
 * singleton as an int. A click posts the requested value to the edit-profile endpoint behind a
 * progress dialog. The singleton is updated only when the server returns status "000". Every
 * callback then redraws the toggle from the singleton, so a rejected, malformed or failed request
 * shows the stored value again.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPrivateAccountFragment extends DefaultFragment implements View.OnClickListener {
    /**
     * No separate flag is kept. The checked state is always redrawn from VeldeRexApp.isPrivate().
     */
    private ToggleButton toggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.title_private_account));
        return inflater.inflate(R.layout.setting_private_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("private accounts");
        toggle = (ToggleButton) view.findViewById(R.id.toggle);
        toggle.setOnClickListener(this);
        // The initial state is drawn after the listener is attached. setChecked does not fire
        // onClick, so nothing is sent here.
        setTooglePreview();
    }

    private void setTooglePreview() {
        // Only exactly 1 counts as private; 0 or any other value shows the toggle unchecked.
        if (VeldeRexApp.getInstance().isPrivate() == 1) {
            toggle.setChecked(true);
        } else {
            toggle.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The identity check means clicks from any view other than the toggle never send a
        // request.
        if (v == toggle) {
            // The toggle has already flipped, so isChecked() is the requested state: checking it
            // sends 1 and unchecking sends 0.
            if (toggle.isChecked()) {
                editprofile(1);
            } else {
                editprofile(0);
            }
        }
    }

    public void editprofile(final int isprivate) {
        // Each of the three callbacks below dismisses this dialog.
        final ProgressDialog dialog = showProgressDialog(null, getString(R.string.loading));
        RequestParams rp = new RequestParams();
        rp.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        rp.put("private", isprivate);

        VolleyRestClientUtils.post(getString(R.string.url_edit_profile), rp,
                true,
                true, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Any other status leaves the singleton unchanged, so the redraw below
                            // undoes the click. For example, turning private on with a rejected
                            // request redraws from isPrivate()==0 and unchecks the toggle.
                            if ("000".equals(response.getString("status"))) {
                                VeldeRexApp.getInstance().setPrivate(isprivate);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setTooglePreview();
                        dismissProgressDialog(dialog);
                    }

                    @Override
                    public void onFailure(String s, int i, Map<String, String> map, byte[] bytes) {
                        // Both failure paths redraw from the unchanged singleton and show a retry
                        // message before closing the dialog.
                        setTooglePreview();
                        showToast(VeldeRexApp.getStringWithAppContext(R.string.try_again), Toast.LENGTH_SHORT);
                        dismissProgressDialog(dialog);
                    }

                    @Override
                    public void onJSONError(String s) {
                        setTooglePreview();
                        showToast(VeldeRexApp.getStringWithAppContext(R.string.try_again), Toast.LENGTH_SHORT);
                        dismissProgressDialog(dialog);
                    }

                });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Private Account Setting Page");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Screen Name", "Private Account Setting Page");
            jsonObject.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SettingActivity)
                ((SettingActivity) getActivity()).trackEvent("Screen", jsonObject, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
