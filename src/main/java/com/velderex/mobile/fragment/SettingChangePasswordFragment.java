/*
 * Lets a signed-in user change their password from the settings screen. Four text fields (email,
 * current, new, confirm) each keep a filled flag, and changeButtonState turns those flags into the
 * Save button's enabled state and colour. When the trimmed new and confirm values match, Save
 * calls changePassword, which posts the session id and both passwords to the API service and shows
 * a progress dialog until a callback closes it. The reply status decides between success, a wrong
 * current password (with a reset-password prompt after three in a row), a forced return to
 * sign-in, or a silent close. Each of the three password fields also gets a touch listener on its
 * right-hand icon that switches its text between shown and hidden.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.RightDrawableOnTouchListener;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingChangePasswordFragment extends DefaultFragment {

    private final String TAG = "ChangePasswordActivity";
    private EditText txtEmail, txtOldPass, txtNewPass, txtConfirmPass;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String userPassword;
    private String userEmail;
    private Button btnSave;

    /**
     * Each flag records whether its field holds at least one character. Only the text watchers set
     * them, and changeButtonState and the Save click handler read them.
     */
    private boolean isTxtEmailFilled = false, isTxtOldPassFilled = false,
            isTxtNewPassFilled = false,
            isTxtConfirmPassFilled = false;

    /**
     * Counts consecutive replies with status "003". It goes back to zero after a successful change
     * or when the user opens the reset page, but not when the reset prompt is closed.
     */
    private int countWrongPass = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        setTitle(getString(R.string.change_pass_label));
        mSharedPreferences = mContext.getSharedPreferences(getString(R.string.pref_file_name),
                Context.MODE_PRIVATE);
        // Read from the private preferences file each time the view is created, with an empty
        // string when no value is stored.
        userPassword = mSharedPreferences.getString(getString(R.string.pref_key_password), "");
        return inflater.inflate(R.layout.act_change_pass, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("change password");
        txtEmail = view.findViewById(R.id.txt_email);
        txtOldPass = view.findViewById(R.id.txt_old_pass);
        txtNewPass = view.findViewById(R.id.txt_new_pass);
        txtConfirmPass = view.findViewById(R.id.txt_confirm_pass);

        // Each watcher recomputes its flag on every edit, so deleting the last character in any
        // field disables Save at once.
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isTxtEmailFilled = charSequence.length() > 0;
                changeButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txtOldPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isTxtOldPassFilled = charSequence.length() > 0;
                changeButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txtNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isTxtNewPassFilled = charSequence.length() > 0;
                changeButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txtConfirmPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isTxtConfirmPassFilled = charSequence.length() > 0;
                changeButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Only the three password fields get the show/hide toggle; the email field does not.
        setTouchRightDrawable(txtOldPass);
        setTouchRightDrawable(txtNewPass);
        setTouchRightDrawable(txtConfirmPass);

        userEmail = VeldeRexApp.getInstance().getEmail();
        // Setting the text fires the email watcher, which calls changeButtonState while btnSave is
        // still null. The null check there makes that call do nothing, but the email flag is still
        // set to true when the stored email is non-empty.
        txtEmail.setText(userEmail);
        txtOldPass.requestFocus();

        btnSave = view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns early only when all four flags are false. changeButtonState keeps the
                // button disabled until all four are true, so a click on an enabled button always
                // gets past this check.
                if (!isTxtEmailFilled && !isTxtOldPassFilled && !isTxtNewPassFilled && !isTxtConfirmPassFilled)
                    return;

                // Both values are trimmed before they are compared, so "secret " and "secret"
                // count as a match, and the trimmed value is the one sent.
                String newPass = txtNewPass.getText().toString().trim();
                String confirmPass = txtConfirmPass.getText().toString().trim();

                if (newPass.equals(confirmPass)) {
                    changePassword(newPass);
                } else {
                    // On a mismatch no request is made; a message is shown and focus moves to the
                    // confirm field.
                    showToast(getString(R.string.cus003), Toast.LENGTH_LONG);
                    txtConfirmPass.requestFocus();
                }
            }
        });

        // Sets the first enabled state and colour now that btnSave exists, which also covers the
        // prefilled email from above.
        changeButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Change Password Page");
        try {
            JSONObject prop = new JSONObject();
            prop.put("Screen Name", "Change Password Page");
            prop.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            // The event is sent only when the host is a SettingActivity; other hosts still get the
            // tagScreen call above.
            if (getActivity() instanceof SettingActivity)
                ((SettingActivity) getActivity()).trackEvent("Screen", prop, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setTouchRightDrawable(final EditText view) {
        view.setOnTouchListener(new RightDrawableOnTouchListener(view) {
            // Only the exact combination of the text class and the visible-password variation
            // counts as visible. Any other input type, including whatever the layout starts with,
            // switches to visible in the else branch.
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // toggle between visible and hidden password text
                if (view.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // The lock icon stays on the left. The right icon is ic_visible while the text
                    // is hidden and ic_invisible while it is shown.
                    view.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.ic_lock),
                            null,
                            getResources().getDrawable(R.drawable.ic_visible),
                            null);
                } else {
                    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    view.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.ic_lock),
                            null,
                            getResources().getDrawable(R.drawable.ic_invisible),
                            null);
                }
                return false;
            }
        });
    }

    private void changePassword(String newPass) {
        // The dialog is a local value captured by every callback, so each path that ends the
        // request has to dismiss this same instance.
        final ProgressDialog dialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        showProgressDialog(dialog, getString(R.string.progress_dialog_changing_msg));

        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        // The current password is trimmed in the same way as the new one before it is sent.
        params.put("currpassword", txtOldPass.getText().toString().trim());
        params.put("newpassword", newPass);

        VolleyRestClientUtils.post(getString(R.string.url_velderex_api_service), params, false, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Skips all UI work when isActivityActive reports false, because the reply may
                // arrive after the user has left the screen.
                if (!isActivityActive()) return;
                try {
                    if ("000".equals(response.getString("status"))) {
                        dismissProgressDialog(dialog);
                        showToast(getString(R.string.ps004), Toast.LENGTH_SHORT);
                        // Only the password fields are cleared; the email stays filled in.
                        txtOldPass.setText(null);
                        txtNewPass.setText(null);
                        txtConfirmPass.setText(null);
                        countWrongPass = 0;
                    } else if ("003".equals(response.getString("status"))) {
                        dismissProgressDialog(dialog);
                        countWrongPass++;
                        showToast(getString(R.string.cus008), Toast.LENGTH_SHORT);
                        // After three "003" replies in a row, the third one opens the reset
                        // prompt. Close leaves the counter at three, so every later "003" reply
                        // opens the prompt again until a success or the reset button sets it back
                        // to zero.
                        if (countWrongPass >= 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.reset_password_msg)
                                    .setPositiveButton(getActivity().getString(R.string.reset_password)
                                            , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Opens the web view on the reset-password URL,
                                            // passing a target_page extra. The counter is cleared
                                            // after startActivity.
                                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                            intent.putExtra("url", getString(R.string.url_reset_password));
                                            intent.putExtra("target_page", 7);
                                            startActivity(intent);
                                            countWrongPass = 0;
                                        }
                                    }).setNegativeButton(getActivity().getString(R.string.label_close)
                                    , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    } else if ("006".equals(response.getString("status"))) {
                        dismissProgressDialog(dialog);
                        // Clears the stored session, opens AuthActivity and finishes the host
                        // activity, so this screen does not stay behind the sign-in screen.
                        VeldeRexApp.getInstance().clearSession();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Any other status only closes the progress dialog, with no message.
                        dismissProgressDialog(dialog);
                    }
                } catch (Exception e) {
                    // A missing status key or any other exception inside this block is only
                    // logged.
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                //dismiss dialog
                if (!isActivityActive()) return;
                // A transport failure closes the dialog and shows the general error message, after
                // the same activity check as onSuccess.
                dismissProgressDialog(dialog);
                showToast(getString(R.string.error_general_msg), Toast.LENGTH_SHORT);
            }

            @Override
            public void onJSONError(String jsonData) {
                if (!isActivityActive()) return;
                // A reply that cannot be parsed as JSON is handled the same way as a transport
                // failure.
                dismissProgressDialog(dialog);
                showToast(getString(R.string.error_general_msg), Toast.LENGTH_SHORT);
            }
        });
    }

    private void changeButtonState(){
        // Save is enabled only when all four fields are non-empty; one empty field is enough to
        // disable it.
        boolean enable = isTxtEmailFilled && isTxtOldPassFilled && isTxtNewPassFilled && isTxtConfirmPassFilled;
        if (btnSave != null) {
            btnSave.setEnabled(enable);
            // The background colour follows the enabled state, so a disabled button also looks
            // disabled.
            int color = enable ? R.color.colorPrimaryDark : R.color.btnDisableBg;
            btnSave.setBackgroundColor(ContextCompat.getColor(mContext, color));
        }
    }

}
