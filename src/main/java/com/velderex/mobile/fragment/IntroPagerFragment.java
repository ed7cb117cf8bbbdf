/*
 * Shows the intro screen with login, join, terms and guest-entry buttons, and runs the guest
 * sign-in flow. Guest entry opens a name dialog whose button calls doEnterGuest. That method first
 * walks ungrantedPermissions through processUngrantedPermissions, onRequestPermissionsResult and
 * the confirmation-dialog callbacks, asking for one permission at a time. It also records
 * pendingAction so that onResume can carry on once no permissions remain. When none are pending,
 * it posts the name and device details to the guest-enter endpoint and, on status "000", stores a
 * temporary session and opens MainActivity. Meanwhile onResume starts a loop of three cross-fading
 * backgrounds on the join button.
 */
package com.velderex.mobile.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroPagerFragment extends DefaultFragment implements View.OnClickListener,
        DialogFragmentConfirmation.ConfirmListener {

    /**
     * Permissions the flow still walks. Entries leave only when permanently denied or, for phone
     * state, when the in-app prompt is declined. Granted ones stay and are skipped by the
     * Utils.hasPermission check in processUngrantedPermissions.
     */
    private Set<String> ungrantedPermissions;
    /**
     * Denials where no rationale may be shown. They are stripped from ungrantedPermissions after
     * each result so the loop moves on instead of asking again.
     */
    private Set<String> deniedPermissions;
    /**
     * Action to retry in onResume once permissions are settled: -1 means none, 1 means guest
     * entry.
     */
    private int pendingAction;
    /**
     * Forwarded to Utils.requestPermission. Set true when a denial still allows a rationale, and
     * reset at the start of every permission result.
     */
    private boolean canShowRationale;
    private final int REQ_PERMISSION = 1;
    /**
     * State of the in-app phone-state prompt: -1 not yet asked, 1 confirmed, 0 declined.
     */
    private int isAllowPermissionPhoneCall = -1;

    private Button login, join;
    private TextView tnc;
    private TextView btnContinue;
    private EditText guestName;
    private TextView guestEnter;
    private ProgressBar progressBar;
    private AppCompatDialog guestDialog;

    /**
     * Milliseconds for each cross-fade, and also the delay before the next runnable, so each new
     * fade starts as the previous one ends.
     */
    private final int DELAY_CHANGE = 6000;
    /**
     * The three drawables form a ring, 1→2, 2→3 and 3→1, so every fade begins on the image the
     * previous fade ended on.
     */
    private TransitionDrawable crossBg1;
    private TransitionDrawable crossBg2;
    private TransitionDrawable crossBg3;
    /**
     * Created in initCrossBg on the main thread; the background runnables are posted to it and
     * removed from it in onResume.
     */
    private Handler handlerBg;

    public static IntroPagerFragment newInstance() {
        return new IntroPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingAction = -1;
        canShowRationale = false;
        // The set starts with five permissions. processUngrantedPermissions will request whichever
        // of them are not yet granted.
        deniedPermissions = new HashSet<>();
        ungrantedPermissions = new HashSet<>();
        ungrantedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        ungrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ungrantedPermissions.add(Manifest.permission.READ_PHONE_STATE);
        ungrantedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        ungrantedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs each time the view is created, so returning to this fragment from the back stack
        // tracks the page again.
        AnalyticsUtils.trackPage("intro");
        return inflater.inflate(R.layout.fragment_intro_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        login = (Button) view.findViewById(R.id.login);
        join = (Button) view.findViewById(R.id.join);
        tnc = (TextView) view.findViewById(R.id.tnc);
        btnContinue = (TextView) view.findViewById(R.id.btn_continue);

        login.setOnClickListener(this);
        join.setOnClickListener(this);
        tnc.setOnClickListener(this);
        btnContinue.setOnClickListener(this);

        // Must run here: onResume uses handlerBg and crossBg1, and onResume always follows
        // onViewCreated.
        initCrossBg();
    }

    private void initCrossBg() {
        crossBg1 = new TransitionDrawable(new Drawable[]{
                ContextCompat.getDrawable(getActivity(), R.drawable.landing_1),
                ContextCompat.getDrawable(getActivity(), R.drawable.landing_2)
        });

        crossBg2 = new TransitionDrawable(new Drawable[]{
                ContextCompat.getDrawable(getActivity(), R.drawable.landing_2),
                ContextCompat.getDrawable(getActivity(), R.drawable.landing_3)
        });

        crossBg3 = new TransitionDrawable(new Drawable[]{
                ContextCompat.getDrawable(getActivity(), R.drawable.landing_3),
                ContextCompat.getDrawable(getActivity(), R.drawable.landing_1)
        });

        handlerBg = new Handler();
    }

    @Override
    public void onClick(View v) {
        // Login and join are delegated to the host activity and do nothing unless it implements
        // AuthCallback.
        if (v == login) {
            if (getActivity() instanceof AuthCallback)
                ((AuthCallback) getActivity()).onLoginClicked();
        } else if (v == join) {
            if (getActivity() instanceof AuthCallback)
                ((AuthCallback) getActivity()).onJoinClicked(0);
        } else if (v == tnc) {
            Intent goToTnc = new Intent(getActivity(), WebViewActivity.class);
            goToTnc.putExtra("url", getString(R.string.squirrel_terms_of_service));
            goToTnc.putExtra("target_page", 4);
            startActivity(goToTnc);
        } else if (v == btnContinue) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_BUTTON_PRESS, "Enter As Guest");
            // A stored temporary session is reused: the app marks a temporary login and goes
            // straight to MainActivity without asking for a name.
            if (VeldeRexApp.getInstance().getSessionTemp() != null) {
                VeldeRexApp.getInstance().setLoginTemp(true);
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            } else {
                // The name dialog is offered only when the host is AuthActivity; any other host
                // does nothing here.
                if (getActivity() instanceof AuthActivity)
                    enterGuest();
            }
        }
    }

    private void enterGuest() {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        // Kept in a field so the success callback in doEnterGuest can dismiss it.
        guestDialog = dialog;
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.dialog_enter_guest);

        guestName = (EditText) dialog.findViewById(R.id.edtxt_guest_name);
        guestEnter = (TextView) dialog.findViewById(R.id.btn_guest_enter);
        progressBar = (ProgressBar) dialog.findViewById(R.id.pro_enter_guest);

        // The enter button is enabled only while the name is non-empty, so the button cannot
        // submit a blank name.
        guestName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips restyling if the activity is gone, because getActivity is needed for the
                // colours.
                if (!isActivityActive()) return;

                if (s.length() > 0) {
                    guestEnter.setBackgroundResource(R.drawable.button_bg);
                    guestEnter.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    guestEnter.setEnabled(true);
                    guestEnter.setClickable(true);
                } else {
                    guestEnter.setBackgroundResource(R.drawable.button_bg_disable);
                    guestEnter.setTextColor(ContextCompat.getColor(getActivity(), R.color.button_disable_color));
                    guestEnter.setEnabled(false);
                    guestEnter.setClickable(false);
                }
            }
        });

        // Clicking may first divert into permission requests rather than posting at once; see
        // doEnterGuest.
        guestEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEnterGuest();
            }
        });

        // Exceptions from show are swallowed, so if the window cannot be shown the dialog simply
        // does not appear.
        try {
            dialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Acts on at most one permission per call, then returns. The result or dialog callbacks call
     * back in, which chains the permissions one after another, in HashSet iteration order. Phone
     * state needs the in-app prompt first: state -1 shows it and stops, 1 requests it, and 0 skips
     * it. If every permission is granted or skipped, the loop ends without doing anything.
     */
    public void processUngrantedPermissions() {
        for (String permission : ungrantedPermissions) {
            if (!Utils.hasPermission(permission)) {
                if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    // With no activity the prompt cannot be built, so the loop falls through to
                    // the next permission.
                    if (isAllowPermissionPhoneCall == -1 && getActivity() != null) {
                        String title = getString(R.string.allow_to_access_phone_information);
                        String message = getString(R.string.we_need_to_allow_you_to_allow_access_this_permission_for_best_performance_of_each_devices);
                        DialogFragmentConfirmation dlg = DialogFragmentConfirmation.newInstance(
                                title,
                                message,
                                0,
                                R.string.ok,
                                R.string.cancel
                        );
                        // Ties the dialog to this fragment; the confirm and cancel callbacks below
                        // act only on request code 0.
                        dlg.setTargetFragment(this, 0);
                        dlg.setCancelable(true);
                        dlg.show(getFragmentManager(), "confirm");
                        // Stops here; the user's answer in the dialog resumes the loop.
                        break;
                    } else if (isAllowPermissionPhoneCall == 1) {
                        Utils.requestPermission(null, this, permission, REQ_PERMISSION, canShowRationale);
                        break;
                    }
                } else {
                    Utils.requestPermission(null, this, permission, REQ_PERMISSION, canShowRationale);

                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Reset so the rationale flag reflects only this result.
        canShowRationale = false;
        switch (requestCode) {
            case REQ_PERMISSION: {
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // A denial that still allows a rationale keeps the permission in the
                            // set. The next call requests it again with canShowRationale true.
                            if (shouldShowRequestPermissionRationale(permissions[i])) {
                                canShowRationale = true;
                            } else {
                                // Permanent denial. For example, if storage is denied with "don't
                                // ask again", it is removed below and the next call moves on to
                                // another permission.
                                deniedPermissions.add(permissions[i]);
                            }
                        } else {
                            if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    // Device info is refreshed as soon as phone-state access is
                                    // granted.
                                    VeldeRexApp.getInstance().updateDeviceInfo();
                                }
                            }
                        }
                    }
                    ungrantedPermissions.removeAll(deniedPermissions);
                }
                // Continues the chain with the next permission, whether or not any results
                // arrived.
                processUngrantedPermissions();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the deferred guest entry, for example after returning from system settings, but
        // only once Utils.hasUngrantedPermissions reports none left. pendingAction is cleared
        // either way.
        if (pendingAction > 0 && !Utils.hasUngrantedPermissions(ungrantedPermissions)) {
            if (pendingAction == 1) {
                doEnterGuest();
            }
            pendingAction = -1;
        }

        // Clears any earlier chain so that repeated resumes never run two background loops at
        // once.
        handlerBg.removeCallbacks(runnableBg1);
        handlerBg.removeCallbacks(runnableBg2);
        handlerBg.removeCallbacks(runnableBg3);

        // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            join.setBackground(crossBg1);
        else
            join.setBackgroundDrawable(crossBg1);
        crossBg1.startTransition(DELAY_CHANGE);
        // Hands off to runnableBg2 exactly when crossBg1's fade finishes.
        handlerBg.postDelayed(runnableBg2, DELAY_CHANGE);
    }

    // The three runnables chain into each other to cycle the join button background.
    private Runnable runnableBg2 = new Runnable() {
        @Override
        public void run() {
            // Once the activity is inactive the chain stops posting; the next onResume restarts it
            // from crossBg1.
            if (isActivityActive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    join.setBackground(crossBg2);
                else
                    join.setBackgroundDrawable(crossBg2);
                crossBg2.startTransition(DELAY_CHANGE);
                handlerBg.postDelayed(runnableBg3, DELAY_CHANGE);
            }
        }
    };

    private Runnable runnableBg3 = new Runnable() {
        @Override
        public void run() {
            if (isActivityActive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    join.setBackground(crossBg3);
                else
                    join.setBackgroundDrawable(crossBg3);
                crossBg3.startTransition(DELAY_CHANGE);
                handlerBg.postDelayed(runnableBg1, DELAY_CHANGE);
            }
        }
    };

    private Runnable runnableBg1 = new Runnable() {
        @Override
        public void run() {
            if (isActivityActive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    join.setBackground(crossBg1);
                else
                    join.setBackgroundDrawable(crossBg1);
                crossBg1.startTransition(DELAY_CHANGE);
                handlerBg.postDelayed(runnableBg2, DELAY_CHANGE);
            }
        }
    };

    public void doEnterGuest() {
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Enter As Guest");
        // Tagged on every call, including retries from onResume.
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        // Defers entry while permissions are outstanding: it marks pendingAction and starts the
        // request chain, and onResume runs this method again later.
        if (Utils.hasUngrantedPermissions(ungrantedPermissions)) {
            pendingAction = 1;
            processUngrantedPermissions();
        } else {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard before the progress bar appears over the dialog.
            inputMethodManager.hideSoftInputFromWindow(guestName.getWindowToken(), 0);

            progressBar.setVisibility(View.VISIBLE);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The push token comes from default preferences and is empty if none was stored.
            String regid = sharedPreferences.getString("regid_token", "");

            RequestParams requestParams = new RequestParams();
            requestParams.put("name", guestName.getText().toString());
            requestParams.put("devId", VeldeRexApp.sDeviceId);
            requestParams.put("devType", 2);
            requestParams.put("devModel", VeldeRexApp.sDeviceModel);
            requestParams.put("devOS", VeldeRexApp.sDeviceOS);
            requestParams.put("pushToken", regid);
            requestParams.put("version", VeldeRexApp.sVersionName);
            requestParams.put("row", 0);
            // Requests images a third of the display width, or 160 when the width is unknown (0).
            // For example, a width of 1080 gives 360.
            requestParams.put("size", VeldeRexApp.sDisplayWidth == 0 ? 160 : VeldeRexApp.sDisplayWidth / 3);
            if ("prod".equals("preload")) {
                requestParams.put("embed", "");
            }

            VolleyRestClientUtils.post(getString(R.string.url_api_guest_enter), requestParams, false, true,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // Only status "000" counts as success. Any other status falls
                                // through silently, and only the progress bar is hidden.
                                if ("000".equals(response.getString("status"))) {
                                    if (isActivityActive()) {
                                        Session session = new Session();
                                        session.setUserid(response.getInt("userid"));
                                        session.setName(response.getString("name"));
                                        session.setUsername(response.getString("username"));
                                        session.setAvatar(response.getString("avatar"));
                                        session.setCover(response.getString("cover"));
                                        session.setSession(response.getString("session"));
                                        // The session is saved as temporary, the same one that
                                        // onClick later reuses to skip this dialog.
                                        VeldeRexApp.getInstance().saveSessionTemp(session);
                                        VeldeRexApp.getInstance().setEmail("");
                                        JSONObject properties = null;
                                        // A failure while building the analytics properties is
                                        // logged, and login continues anyway.
                                        try {
                                            properties = new JSONObject();
                                            properties.put("GuestName", guestName.getText().toString());
                                            properties.put("Upgrade Account", false);
                                            if (getActivity() instanceof AuthActivity)
                                                ((AuthActivity) getActivity()).trackEvent("Guest Account", properties, null);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Uses the field set in enterGuest, since this callback
                                        // has no other reference to the dialog.
                                        if (guestDialog != null) guestDialog.dismiss();
                                        Intent goMain = new Intent(getActivity(), MainActivity.class);
                                        goMain.putExtra("showtutorialcreate", true);
                                        startActivity(goMain);
                                        getActivity().finish();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showAlertDialog(R.string.information, R.string.something_wrong);
                            }

                            // Reached after success, after a non-"000" status and after the alert,
                            // so the spinner is always hidden.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onJSONError(String error) {
                            // JSON and network errors only hide the spinner, and no message is
                            // shown.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] body) {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onConfirmedClicked(int requestCode) {
        // Confirmed: marks phone state as allowed and re-runs the loop, which now requests it from
        // the system.
        if (requestCode == 0) {
            isAllowPermissionPhoneCall = 1;
            processUngrantedPermissions();
        }
    }

    @Override
    public void onNotConfirmedClicked(int requestCode) {
        // Declined: drops phone state from the set so the loop and the pending guest entry no
        // longer wait for it.
        if (requestCode == 0) {
            isAllowPermissionPhoneCall = 0;
            ungrantedPermissions.remove(Manifest.permission.READ_PHONE_STATE);
            processUngrantedPermissions();
        }
    }
}
