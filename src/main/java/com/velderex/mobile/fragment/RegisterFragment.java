/*
 * Drives an account form with two modes: with no temporary session in the application singleton it
 * checks name, username, email and matching passwords and posts a sign-up request, and with a
 * temporary session it shows photo and about fields and posts a profile update instead. On status
 * "000" both paths save a new Session in the application singleton, then call onRegisterSuccessed
 * if the host activity implements AuthCallback. Storage and camera permissions collected when the
 * photo is changed must also be granted before sign-up. processUngrantedPermissions asks for them
 * one at a time, and pendingAction with onResume retries sign-up once all are granted. A photo
 * change goes through the camera or gallery, then PictureEditorActivity, then loadData, which
 * refreshes the stored user row and the shown avatar.
 */
package com.velderex.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.AuthCallback;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.data.Session;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.RightDrawableOnTouchListener;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, permission-dialog, confirm-dialog and picture-picker callbacks itself, so
 * each dialog it opens reports back to this same instance.
 */
public class RegisterFragment extends DefaultFragment implements View.OnClickListener, PermissionDialogCallback, DialogFragmentConfirmation.ConfirmListener,
    DialogFragmentPicturePicker.OnPictureSelectedListener {
  private ImageView btnBack;
  /**
   * Set in onRequestPermissionsResult when a denial can still show a rationale, and passed to
   * Utils.requestPermission on the next request; reset to false at the start of every result.
   */
  private boolean canShowRationale;
  /**
   * Permissions denied with no rationale option; onRequestPermissionsResult removes them from
   * ungrantedPermissions so processUngrantedPermissions stops asking for them.
   */
  private Set<String> deniedPermissions;
  /**
   * Starts empty, so sign-up needs no permission until onChangePhoto replaces it with the storage
   * and camera permissions not yet granted; doRegister and onResume test it before posting.
   */
  private Set<String> ungrantedPermissions;
  /**
   * The view whose action waits on permissions; only btnRegister is ever stored, and onResume
   * clears it once nothing in ungrantedPermissions is left ungranted.
   */
  private View pendingAction;
  /**
   * Become true once the user accepts the storage or camera explanation dialog, after which
   * processUngrantedPermissions asks the system directly instead of showing that dialog again.
   */
  private boolean isAllowPermissionStorage;
  private boolean isAllowPermissionCamera;
  /**
   * Kept in a field because the camera app writes to this Uri, and onActivityResult for code 12
   * reads it back rather than taking it from the result intent.
   */
  private Uri capturePhotoUri;
  private Button btnRegister;
  private EditText name, username, email, password, confirmPass, about;
  private TextView tnc, agree, changePhoto, title;
  private ImageView photo;

  /**
   * Trimmed copies of the form taken in onClick; doRegister reads them, including when onResume
   * retries sign-up later.
   */
  private String vName, vEmail, vPass, vUser;
  /**
   * The req_status argument; 2 makes the fragment read, prefill and send the twitter_ arguments,
   * while any other value (default 0) ignores them.
   */
  private int request;
  private long twitter_id;
  private String twitter_name, twitter_token, twitter_secret, twitter_email;

  /**
   * Progress dialog of the current sign-up request, closed by its response handler.
   */
  private ProgressDialog dialog;

  private SharedPreferences mSharedPreferences;

  /**
   * Sets no arguments, but onCreateView dereferences getArguments(), so a Bundle has to be
   * attached before the fragment is shown.
   */
  public static RegisterFragment newInstance() {
    final RegisterFragment fragment = new RegisterFragment();
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created here rather than with the view so the permission state lasts as long as the fragment
    // instance, across view recreation.
    canShowRationale = false;
    deniedPermissions = new HashSet<>();
    ungrantedPermissions = new HashSet<>();
  }

  @Override
  public void onResume() {
    super.onResume();

    // If sign-up was deferred and every permission in ungrantedPermissions is now granted, sign-up
    // is retried with the values captured earlier; otherwise pendingAction stays set for the next
    // resume.
    if(pendingAction!=null) {
      if(!Utils.hasUngrantedPermissions(ungrantedPermissions)) {
        if (pendingAction == btnRegister) {
          doRegister();
        }

        pendingAction =null;
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    AnalyticsUtils.trackPage("register");
    // Inflate the layout for this fragment
    final View v = inflater.inflate(2131493163, container, false);

    mSharedPreferences = getActivity().getSharedPreferences(getActivity().getString(2131755121), Context.MODE_PRIVATE);
    final Bundle b = getArguments();
    // Arguments are read here, before onViewCreated, because that method prefills the form from
    // the twitter_ fields when request is 2.
    request = b.getInt("req_status", 0);

    if (request == 2) {
      twitter_id = b.getLong("twitter_id",0);
      twitter_name = b.getString("twitter_name", null);
      twitter_token = b.getString("twitter_token", null);
      twitter_secret = b.getString("twitter_secret", null);
      twitter_email = b.getString("twitter_email", null);
    }

    return v;
  }

  /**
   * Allows only letters, digits, underscore and space in the username field.
   */
  InputFilter filter = new InputFilter() {
    String regex = "[a-zA-Z0-9_ ]*";

    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
      // The returned text replaces the whole inserted range start..end. A typed space becomes "_",
      // a disallowed character is dropped with a toast, and null keeps the input unchanged. For
      // example, typing "a" returns null, and typing "-" returns "" and shows the toast.
      for (int i = start; i < end; i++) {
        if (Character.toString(source.charAt(i)).equals(" ")) {
          return "_";
        }

        if (!Character.toString(source.charAt(i)).matches(regex)) {
          // The toast is shown only when isActivityActive() holds; the character is rejected
          // either way.
          if(isActivityActive()) {
            showToast(getString(2131755659), Toast.LENGTH_SHORT);
          }
          return "";
        }

      }

      return null;
    }
  };

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    btnRegister = (Button) view.findViewById(R.id.button);
    name = (EditText) view.findViewById(R.id.edit_fullname);
    username = (EditText) view.findViewById(R.id.edit_username);
    email = (EditText) view.findViewById(R.id.edit_email);
    password = (EditText) view.findViewById(R.id.edit_password);
    confirmPass = (EditText) view.findViewById(R.id.edit_confirm);
    tnc = (TextView) view.findViewById(R.id.tnc);
    photo = (ImageView) view.findViewById(R.id.photo);
    changePhoto = (TextView) view.findViewById(R.id.changePhoto);
    title = (TextView) view.findViewById(R.id.title);
    agree = (TextView) view.findViewById(R.id.tnc3);
    about = (EditText) view.findViewById(R.id.edit_about);
    btnBack = (ImageView) view.findViewById(R.id.back);

    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });

    // Input filters also apply to setText, and this is set before the prefill below, so the
    // twitter name copied into username at request 2 passes through the filter too.
    username.setFilters(new InputFilter[]{filter});

    // Tapping the right-hand drawable toggles between masked and shown text and swaps that
    // drawable to match; the left drawable is set to the same image in both branches.
    password.setOnTouchListener(new RightDrawableOnTouchListener(password) {
      @Override
      public boolean onDrawableTouch(final MotionEvent event) {

        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x01 | 0x90 = 145) means the text
        // is currently shown, and this branch hides it again as TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD (0x01 | 0x80 = 129).
        if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
          password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          password.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(2131231403), null,
              getResources().getDrawable(2131231462), null);

        } else {
          password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          password.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(2131231403), null,
              getResources().getDrawable(2131231461), null);
        }

        return false;
      }
    });

    confirmPass.setOnTouchListener(new RightDrawableOnTouchListener(confirmPass) {
      @Override
      public boolean onDrawableTouch(final MotionEvent event) {

        // Same show/hide toggle as the password field: 145 means shown, and anything else,
        // including 129, switches to shown.
        if (confirmPass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
          confirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          confirmPass.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(2131231403), null,
              getResources().getDrawable(2131231462), null);

        } else {
          confirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          confirmPass.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(2131231403), null,
              getResources().getDrawable(2131231461), null);
        }
        return false;
      }
    });

    // Prefills from the twitter_ arguments; username receives the display name, so spaces in it
    // become underscores through the filter.
    if (request == 2) {
      name.setText(twitter_name);
      username.setText(twitter_name);
      email.setText(twitter_email);
    }

    //SetClickListener
    btnRegister.setOnClickListener(this);
    tnc.setOnClickListener(this);

    // A temporary session switches the screen into edit mode. Photo, change-photo and about become
    // visible, the terms texts are hidden, name and username are prefilled, and the title and
    // button text change. Only in this mode do photo and changePhoto get click listeners.
    if (VeldeRexApp.getInstance().getSessionTemp() != null) {
      photo.setVisibility(View.VISIBLE);
      changePhoto.setVisibility(View.VISIBLE);
      about.setVisibility(View.VISIBLE);
      tnc.setVisibility(View.GONE);
      agree.setVisibility(View.GONE);
      name.setText(VeldeRexApp.getInstance().getSessionTemp().getName());
      username.setText(VeldeRexApp.getInstance().getSessionTemp().getUsername());

      Glide.with(getActivity())
          .load(VeldeRexApp.getInstance().getSessionTemp().getAvatar())
          .transform(new CircleTransform(getActivity()))
          .into(photo);


      title.setText(getResources().getString(2131755467));
      btnRegister.setText(getResources().getString(2131756025));

      photo.setOnClickListener(this);
      changePhoto.setOnClickListener(this);
    }

    // The screen event is sent only when the host is AuthActivity; a JSONException from put is
    // just printed.
    try {
      JSONObject contextData = new JSONObject();
      contextData.put("Screen Name", "Register Page 3");
      contextData.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

      if(getActivity() instanceof AuthActivity) {
        ((AuthActivity) getActivity()).trackEvent("Screen", contextData, null);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(final View v) {
    if (v == btnRegister) {
      // In edit mode the button skips the sign-up checks below and relies on doEditProfile's own
      // validation.
      if (VeldeRexApp.getInstance().getSessionTemp() != null) {
        doEditProfile();
        return;
      }

      vName = name.getText().toString().trim();
      vEmail = email.getText().toString().trim();
      vPass = password.getText().toString().trim();
      vUser = username.getText().toString().trim();
      final String vCoPass = confirmPass.getText().toString().trim();


      // Checks run in order and stop at the first failure, focusing that field: name, username,
      // email, empty password, password shorter than 4 characters after trimming, then
      // confirmation mismatch. For example, "abc" passes the empty check but fails the length
      // check.
      if (vName.length() <= 0) {
        showToast(getString(2131755496), Toast.LENGTH_SHORT);
        name.requestFocus();
        return;
      }

      if (vUser.length() <= 0) {
        showToast(getString(2131755498), Toast.LENGTH_SHORT);
        username.requestFocus();
        return;
      }

      if (vEmail.length() <= 0) {
        showToast(getString(2131755494), Toast.LENGTH_SHORT);
        email.requestFocus();
        return;
      }

      if (vPass.length() <= 0) {
        showToast(getString(2131755497), Toast.LENGTH_SHORT);
        password.requestFocus();
        return;
      }

      if (vPass.length() < 4) {
        showToast(getString(2131755510), Toast.LENGTH_SHORT);
        password.requestFocus();
        return;
      }

      if (!vCoPass.equals(vPass)) {
        showToast(getString(2131755509), Toast.LENGTH_SHORT);
        confirmPass.requestFocus();
        return;
      }

      doRegister();

    } else if(v == tnc) {
      // The terms link opens WebViewActivity with target_page 4.
      Intent intent = new Intent(getActivity(), WebViewActivity.class);
      intent.putExtra("url", getString(2131755111));
      intent.putExtra("target_page", 4);
      startActivity(intent);
    } else if(v == changePhoto || v == photo) {
      onChangePhoto();
    }
  }

  /**
   * Handles at most one permission per call. The first one in the set's iteration order that is
   * not granted either gets its explanation dialog, if that has not been accepted yet, or a system
   * request with code 1. The answer comes back through allowStorage, allowCamera or
   * onRequestPermissionsResult, and each calls this method again, so the permissions are worked
   * through as a chain. With all granted the loop ends without doing anything.
   */
  public void processUngrantedPermissions() {
    for(String perm:ungrantedPermissions) {
      if(!Utils.hasPermission(perm)) {
        // Read and write storage share one explanation dialog and one flag.
        if((perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !isAllowPermissionStorage) {
          DialogPermissionStorage.newInstance(this).show(getChildFragmentManager());
          return;
        } else if(perm.equals(Manifest.permission.CAMERA) && !isAllowPermissionCamera) {
          DialogPermissionCamera.newInstance(this).show(getChildFragmentManager());
          return;
        }

        // Reached for a permission that has no explanation dialog, or once its dialog has been
        // accepted.
        Utils.requestPermission(null, this, perm, 1, canShowRationale);
        return;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

    // Reset on every result, so only denials in this batch can turn the rationale back on.
    canShowRationale = false;

    if (requestCode == 1) {
      if (grantResults.length > 0) {

        for (int i = 0; i < grantResults.length; i++) {
          new StringBuilder().append("permission:").append(permissions[i]).append(",granted:").append((grantResults[i] == PackageManager.PERMISSION_GRANTED));

          // A denial where the system would still show a rationale keeps the permission queued and
          // sets canShowRationale; a denial without one is recorded as final and dropped from
          // ungrantedPermissions.
          if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
            if (shouldShowRequestPermissionRationale(permissions[i])) {
              canShowRationale = true;
            } else {
              new StringBuilder().append("denied:").append(permissions[i]);
              deniedPermissions.add(permissions[i]);
            }
          }
        }
        ungrantedPermissions.removeAll(deniedPermissions);
      }
    }
    // Called for every request code, moving on to the next ungranted permission.
    processUngrantedPermissions();
  }

  private void doRegister() {
    // Defers sign-up while any permission from the photo flow is still ungranted; onResume retries
    // it through pendingAction.
    if(Utils.hasUngrantedPermissions(ungrantedPermissions)) {
      pendingAction = btnRegister;
      processUngrantedPermissions();
      return;
    }

    // Push token saved under regid_token; an empty string is sent when none is saved.
    String token = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("regid_token", "");

    //keyboard
    View view = getActivity().getCurrentFocus();
    // getCurrentFocus returns null when no view has focus, and then there is no window token to
    // hide the keyboard from.
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    dialog = new ProgressDialog(getActivity());
    showProgressDialog(dialog, getString(2131755990));

    final RequestParams params = new RequestParams();
    params.put("name", vName);
    params.put("email", vEmail);
    params.put("password", vPass);
    params.put("username", vUser);
    params.put("devId", VeldeRexApp.sDeviceId);
    params.put("devModel", VeldeRexApp.sDeviceModel);
    params.put("devOS", VeldeRexApp.sDeviceOS);
    params.put("pushToken", token);
    params.put("version", VeldeRexApp.sVersionName);

    if ("prod".equals("preload")) {
      params.put("embed", "");
    }

    // Sign-up on the request 2 path also sends the twitter_ id, name, token and secret;
    // twitter_email is used only to prefill the email field.
    if (request == 2) {
      params.put("twitter_id", twitter_id);
      params.put("twitter_name", twitter_name);
      params.put("twitter_token", twitter_token);
      params.put("twitter_secret", twitter_secret);
    }

    VolleyRestClientUtils.post(getString(2131755086) , params, false, true, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(final JSONObject response) {
        // Responses that arrive after the activity has gone are dropped, leaving the progress
        // dialog untouched.
        if(!isActivityActive()) return;

        // Dismissed before parsing, so a JSONException in the try block still leaves the dialog
        // closed.
        dismissProgressDialog(dialog);
        try {
          // Status "000" builds a Session from the response fields and saves it. "004" and "015"
          // show an alert and focus email or username, and "005" opens a confirm dialog. Any other
          // status only closes the progress dialog, with no message. A missing field makes
          // getString or getInt throw, which is sent to Crashlytics.
          if ("000".equals(response.getString("status"))) {
            final Session session = new Session();
            session.setUserid(response.getInt("userid"));
            session.setName(response.getString("name"));
            session.setUsername(response.getString("username"));
            session.setAvatar(response.getString("avatar"));
            session.setCover(response.getString("cover"));
            session.setSession(response.getString("session"));
            VeldeRexApp.getInstance().saveSession(session);
            VeldeRexApp.getInstance().setPrivate(JSONUtils.getInt(response, "private", 0));
            VeldeRexApp.getInstance().setEmail(vEmail);

            AnalyticsParams analyticsParams = new AnalyticsParams();
            // The response name is sent as first, last and full name alike.
            analyticsParams.put("customerId", response.getString("userid"));
            analyticsParams.put("firstName", response.getString("name"));
            analyticsParams.put("lastName", response.getString("name"));
            analyticsParams.put("fullName", response.getString("name"));
            analyticsParams.put("Email", vEmail);
            analyticsParams.put("method","Email");

            AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_REGISTERED, null);
            AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_ACCOUNT_CREATED, new Date());

            // onRegisterSuccessed gets false here and true from doEditProfile, with the userid as
            // a string and the method "email" in both.
            if(getActivity() instanceof AuthCallback) {
              ((AuthCallback) getActivity()).onRegisterSuccessed(false, response.getString("userid"), "email");
            }
          } else if ("004".equals(response.getString("status"))) {
            showAlertDialog(2131755486, getString(2131755500));
            email.requestFocus();
          } else if ("005".equals(response.getString("status"))) {
            showConfirmDialog(2131755486, 2131755475, 0, 2131755852, 2131755588, false);
          } else if ("015".equals(response.getString("status"))) {
            showAlertDialog(2131755486, getString(2131756171));
            username.requestFocus();
          }
        } catch (Exception e) {
          Crashlytics.logException(e);
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(final String response, final int statusCode, final Map<String, String> headers, final byte[] rawData) {
        if(!isActivityActive()) return;

        // A failure and malformed JSON both show the same alert before the dialog is closed.
        showAlertDialog(2131755645, getString(2131755370));
        dismissProgressDialog(dialog);
      }

      @Override
      public void onJSONError(final String error) {
        if(!isActivityActive()) return;

        showAlertDialog(2131755645, getString(2131755370));
        dismissProgressDialog(dialog);
      }
    });

  }

  /**
   * Validates name, username and email in order, then, with a temporary session, a non-empty
   * password and a confirmation that matches it; PROSES becomes 1 only when every check passes.
   * Unlike sign-up, there is no minimum password length here.
   */
  private void doEditProfile() {
    //Cek Input
    int PROSES = 0;

    if (name.getText().toString().trim().length() <= 0) {
      showToast(getString(2131755772), Toast.LENGTH_SHORT);
      name.requestFocus();
    } else if (username.getText().toString().trim().length() <= 0) {
      showToast(getString(2131756172), Toast.LENGTH_SHORT);
      username.requestFocus();
    } else if (email.getText().toString().trim().length() <= 0) {
      showToast(getString(2131755474), Toast.LENGTH_SHORT);
      email.requestFocus();
    } else {
      PROSES = 1;

      if (VeldeRexApp.getInstance().getSessionTemp() != null) {
        if (password.getText().toString().trim().length() <= 0) {
          showToast(getString(2131755866), Toast.LENGTH_SHORT);
          password.requestFocus();
          PROSES = 0;
        } else if (confirmPass.getText().toString().trim().length() <= 0) {
          showToast(getString(2131755360) , Toast.LENGTH_SHORT);
          confirmPass.requestFocus();
          PROSES = 0;
        } else if (!password.getText().toString().trim().equals(confirmPass.getText().toString().trim())) {
          showToast(getString(2131755644), Toast.LENGTH_LONG);
          password.requestFocus();
          PROSES = 0;
        }
      }
    }

    if (PROSES == 1) {
      final ProgressDialog dialogEdit = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
      showProgressDialog(dialogEdit, getString(2131755471));

      final RequestParams params = new RequestParams();
      // Uses the full session's id when one exists, otherwise the temporary session's id.
      if(VeldeRexApp.getInstance().getSession() != null) params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
      else if(VeldeRexApp.getInstance().getSessionTemp() != null) params.put("session_id", VeldeRexApp.getInstance().getSessionTemp().getSession());
      params.put("name", name.getText().toString().trim());
      params.put("username", username.getText().toString().trim());
      params.put("email", email.getText().toString().trim());
      params.put("biodata", about.getText().toString().trim());
      // The four link fields are always sent as empty strings.
      params.put("linkFB", "");
      params.put("linkTwitter", "");
      params.put("linkGoogle", "");
      params.put("linkFlickr", "");
      params.put("set_password", password.getText().toString().trim());
      VolleyRestClientUtils.post(getString(2131755030) , params, false, true, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(final JSONObject response) {
        	if(!isActivityActive()) return;
        	
          try {
            final String status = response.getString("status");
            // On "000", a Session is built from the temporary session's id, avatar, cover and
            // session token plus the typed name and username, then saved as the current session.
            if (status.equals("000")) {
              showToast(getString(2131755468), Toast.LENGTH_SHORT);
              final Session session = new Session();
              session.setUserid(VeldeRexApp.getInstance().getSessionTemp().getUserid());
              session.setName(name.getText().toString().trim());
              session.setUsername(username.getText().toString().trim());
              session.setAvatar(VeldeRexApp.getInstance().getSessionTemp().getAvatar());
              session.setCover(VeldeRexApp.getInstance().getSessionTemp().getCover());
              session.setSession(VeldeRexApp.getInstance().getSessionTemp().getSession());
              VeldeRexApp.getInstance().saveSession(session);
              VeldeRexApp.getInstance().setPrivate(JSONUtils.getInt(response, "private", 0));
              VeldeRexApp.getInstance().setEmail(email.getText().toString().trim());

              try {
                final JSONObject contextData = new JSONObject();
                contextData.put("GuestName",name.getText().toString().trim());
                contextData.put("Upgrade Account", true);

                final JSONObject contextData2 = new JSONObject();
                contextData2.put("Email",VeldeRexApp.getInstance().getEmail());
                contextData2.put("Userid",VeldeRexApp.getInstance().getSession().getUserid());
                contextData2.put("username", VeldeRexApp.getInstance().getSession().getUsername());
                final Calendar calendar = Calendar.getInstance();
                // The created date uses the pattern MM/dd/yyyy in the device's default locale and
                // time zone.
                final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                final String date = sdf.format(calendar.getTime());
                contextData2.put("Created date",date);
                contextData2.put("Registration Method", "email");

                if(getActivity() instanceof AuthActivity) {
                  ((AuthActivity) getActivity()).trackEvent("Guest Account",contextData, contextData2);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
              // The full account replaces the temporary one, which onRegisterSuccessed clears.
              if(getActivity() instanceof AuthCallback) {
                ((AuthCallback) getActivity()).onRegisterSuccessed(true, String.valueOf(session.getUserid()), "email");
              }
            } else if (status.equals("015")) {
              showToast(getString(2131756173), Toast.LENGTH_SHORT);
              username.requestFocus();
            } else if (status.equals("004")) {
              showToast(getString(2131755658), Toast.LENGTH_SHORT);
              email.requestFocus();
            } else if (status.equals("005")) {
              showToast(getString(2131755473), Toast.LENGTH_SHORT);
              email.requestFocus();
            }
          } catch (final Exception e) {
            Log.e("RegisterFragment", "Exception:" + e.getMessage());
          }
          // Reached after any status and after a caught exception, so the edit dialog is closed
          // whenever a live response is handled.
          dismissProgressDialog(dialogEdit);
        }

        @Override
        public void onFailure(final String response, final int statusCode, final Map<String, String> headers, final byte[] rawData) {
        	// Failures close the dialog without showing any message.
        	if(!isActivityActive()) return;
        	
          dismissProgressDialog(dialogEdit);
        }

        @Override
        public void onJSONError(final String error) {
        	if(!isActivityActive()) return;
          dismissProgressDialog(dialogEdit);
        }
      });
    }
  }


  /**
   * Rebuilds ungrantedPermissions from the three photo permissions on each call. If any is
   * missing, only the first one not granted is requested, with code 2 through the activity, and
   * the picker is not opened in this call; a later tap opens it once all three are granted. With
   * none missing, DialogFragmentPicturePicker is shown with this fragment as target, so the choice
   * reaches onGallerySelected or onCameraSelected.
   */
  private void onChangePhoto() {
    ungrantedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
    if(ungrantedPermissions.size()>0) {
      for(String perm:ungrantedPermissions) {
        if(!Utils.hasPermission(perm)) {
          Utils.requestPermission(getActivity(), null, perm, 2, true);
          return;
        }
      }
    } else {
      DialogFragment dialog = DialogFragmentPicturePicker.newInstance();
      dialog.setTargetFragment(RegisterFragment.this, 0);
      dialog.show(getFragmentManager(), "selectPicutreChooser");
    }
  }

  @Override
  public void onGallerySelected() {
    // Request code 11 routes the chosen image to onActivityResult. Any exception from launching,
    // such as no app handling the intent, is caught and ignored.
    try {
      final Intent i = new Intent();
      i.setType("image/*");
      i.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(i, 11);
    } catch (final Exception e) {
    }
  }

  @Override
  public void onCameraSelected() {
    if(!isActivityActive()) return;

    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Does nothing when no camera app can handle the intent or no picture directory is available.
    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      File photoFile = null;

      final File picPict = Utils.getPictureDir(getContext());
      if(picPict==null) return;

      // The temp file name is "JPEG_", the yyyyMMdd_HHmmss timestamp and "_", followed by a random
      // part added by createTempFile and the ".jpg" suffix.
      final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      String imageFileName = "JPEG_" + timeStamp + "_";

      try {
        photoFile = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, picPict /* directory */);

        if(photoFile!=null && photoFile.exists()) {
          // The Uri from Utils.getShareUri is where the camera writes; it is stored in
          // capturePhotoUri before launching with code 12.
          capturePhotoUri = Utils.getShareUri(photoFile);
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
          startActivityForResult(takePictureIntent, 12);
        } else {
          showToast(getString(2131755542), Toast.LENGTH_LONG);
        }
      } catch (IOException e) {
        showToast(getString(2131755542), Toast.LENGTH_LONG);
      }
    }
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request codes are 12 for the camera, 11 for the gallery and 10 for PictureEditorActivity; a
    // result other than RESULT_OK is ignored for all of them.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 12) {
        if(capturePhotoUri!=null) {
          // Scanning runs only while attached, since it needs a context; the editor is launched
          // either way.
          if(isAdded()) Utils.galleryScanPict(capturePhotoUri, getContext());

          // Camera and gallery images both go to PictureEditorActivity with change_pict_req 1, and
          // its result returns as code 10.
          final Intent i = new Intent(getActivity(), PictureEditorActivity.class);
          i.putExtra("change_pict_req", 1);
          i.putExtra("pictUri", capturePhotoUri);
          startActivityForResult(i, 10);
        } else {
          showToast(getString(2131755544), Toast.LENGTH_LONG);
        }
      } else if(requestCode == 11) {
        final Uri img = data.getData();
        final Intent i = new Intent(getActivity(), PictureEditorActivity.class);
        i.putExtra("change_pict_req", 1);
        i.putExtra("pictUri", img);

        startActivityForResult(i, 10);
      } else if(requestCode == 10) {
        // Reloads the profile only when the editor returned extras.
        if (data != null && data.getExtras() != null) {
          loadData();
        }
      }
    }
  }

  /**
   * Fetches the profile for the full session, or the temporary one if there is none. On status
   * "000" it writes the profile to the User content provider off the main thread, then shows the
   * returned avatar. size is a third of the display width, for example 360 for a 1080-pixel-wide
   * screen.
   */
  private void loadData() {
    RequestParams params = new RequestParams();
    final Session session = VeldeRexApp.getInstance().getSession() != null ? VeldeRexApp.getInstance().getSession() : VeldeRexApp.getInstance().getSessionTemp();
    params.put("profileid", session.getUserid());
    params.put("username", session.getUsername());
    params.put("photo", 0);
    params.put("popular", 0);
    params.put("size", VeldeRexApp.sDisplayWidth / 3);
    params.put("ncc", VeldeRexApp.getISO3Country());
    params.put("mcc", VeldeRexApp.sMCC);
    params.put("start", 0);
    params.put("row", 0);
    VolleyRestClientUtils.get(getString(2131755084) , RegisterFragment.class.getSimpleName(), params, true, false, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(final JSONObject response) {
        try {
          if ("000".equals(response.getString("status"))) {
            // These calls throw if either array is missing, which skips the update through the
            // outer catch.
            response.getJSONArray("popular");
            response.getJSONArray("feeds");
            new AsyncTask<Void, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(final Void... params) {
                try {
                  final ContentValues user = User.fromJSONObject(response);
                  // The selection quotes the userid, for example _id='42' for userid 42. The
                  // avatar is copied into the same session object that the Glide call below reads.
                  VeldeRexApp.getInstance().getContentResolver().update(User.CONTENT_URI, user, "_id='" + session.getUserid() + "'", null);
                  session.setAvatar(response.getString("avatar"));
                  return true;
                } catch (final JSONException e) {
                  e.printStackTrace();
                }
                return false;
              }

              @Override
              protected void onPostExecute(final Boolean result) {
                // Loads the image only after a successful write and while the activity is active.
                if (result && isActivityActive()) {
                  Glide.with(RegisterFragment.this.getActivity()).load(session.getAvatar()).transform(new CircleTransform(RegisterFragment.this.getActivity())).into(photo);
                }
              }
            }.execute();

          }
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }

      // Errors leave the current avatar in place.
      @Override
      public void onFailure(final String response, final int statusCode, final Map<String, String> headers, final byte[] rawData) {

      }

      @Override
      public void onJSONError(final String error) {
      }
    });

  }

	@Override
	public void onConfirmedClicked(int which) {
		//ignore
	}

	@Override
	public void onNotConfirmedClicked(int which) {
		// Only which 0 opens WebViewActivity with target_page 7; other values do nothing.
		if(which==0) {
			startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("url", getString(2131755042)).putExtra("target_page", 7));
		}
	}

  @Override
  public void onCancelDialog() {

  }

  @Override
  public void allowStorage() {
    // Accepting the explanation dialog moves straight on to the system request for that
    // permission.
    isAllowPermissionStorage = true;
    processUngrantedPermissions();
  }

  @Override
  public void allowCamera() {
    // Same as allowStorage, for the camera permission.
    isAllowPermissionCamera = true;
    processUngrantedPermissions();
  }

  /**
   * Only storage and camera are requested on this screen, so the location and audio callbacks do
   * nothing.
   */
  @Override
  public void allowLocation() {

  }

  @Override
  public void allowRecordAudio() {

  }
}
