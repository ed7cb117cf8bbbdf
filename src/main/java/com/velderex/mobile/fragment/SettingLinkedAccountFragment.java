/*
 * Shows toggles for linking Facebook and Twitter and passes toggle taps to the host activity,
 * which must implement AuthCallback. Turning a toggle on calls onLinkFB or onLinkTwitter on the
 * activity; turning it off logs out of Facebook or clears the active Twitter session. An optional
 * connectTarget argument makes the screen act, once its view is ready, as if the matching toggle
 * had been tapped.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.facebook.login.LoginManager;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.twitter.sdk.android.core.TwitterCore;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingLinkedAccountFragment extends DefaultFragment implements View.OnClickListener {

    /**
     * These are public and static, so every instance shares them and the most recently created
     * view's toggles replace any earlier ones.
     */
    public static ToggleButton mToggleFB, mToggleTW;
    private int connectTarget;

    /**
     * The target is stored in the fragment arguments, which onCreate reads back, including when
     * the fragment is recreated by the system.
     */
    public static SettingLinkedAccountFragment getInstance(int connectTarget) {
        Bundle arguments = new Bundle();
        arguments.putInt("connectTarget", connectTarget);
        SettingLinkedAccountFragment fragment = new SettingLinkedAccountFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // 0 is used when there are no arguments or the key is absent.
        connectTarget = 0;
        if (bundle != null) {
            connectTarget = bundle.getInt("connectTarget", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(2131755717));
        return inflater.inflate(2131493177, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("linked accounts");
        mToggleFB = (ToggleButton) view.findViewById(R.id.btnLoginFB);
        mToggleTW = (ToggleButton) view.findViewById(R.id.btnLoginTW);
        getContext().getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);
        // The Twitter toggle's starting state mirrors whether an active Twitter session exists.
        // The Facebook toggle keeps its state from the layout.
        if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
            mToggleTW.setChecked(true);
        } else {
            mToggleTW.setChecked(false);
        }
        mToggleFB.setOnClickListener(this);
        mToggleTW.setOnClickListener(this);

        // performClick flips the toggle's checked state before onClick runs, so an unchecked
        // toggle turns on and starts linking for the requested service.
        if (connectTarget == SettingActivity.PAGE_CONNECT_FB) {
            mToggleFB.performClick();
        } else if (connectTarget == SettingActivity.PAGE_CONNECT_TW) {
            mToggleTW.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(),
                "Linked Account Page");
        try {
            JSONObject object = new JSONObject();
            object.put("Screen Name", "Linked Account Page");
            object.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof SettingActivity) {
                ((SettingActivity) getActivity()).trackEvent("Screen", object, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty, so this fragment takes no action on activity results and does not pass them to the
     * superclass.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the static toggle fields.
        if (v == mToggleFB) {
            if (mToggleFB.isChecked()) {
                AnalyticsUtils.trackAction("connect fb");
                ((AuthCallback) getActivity()).onLinkFB();
            } else {
                // The click has already unchecked the toggle, so logging out and setting it to
                // false leaves it off.
                LoginManager.getInstance().logOut();
                mToggleFB.setChecked(false);
            }
        } else if (v == mToggleTW) {
            if (mToggleTW.isChecked()) {
                AnalyticsUtils.trackAction("connect twitter");
                ((AuthCallback) getActivity()).onLinkTwitter();
            } else {
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                mToggleTW.setChecked(false);
            }
        }
    }
}
