/*
 * Shows and saves six per-group notification switches. The switches start all on. When the loader
 * returns the group row, the notif column is parsed as JSON into notifSetting, and setDefaultValue
 * re-applies it: each key present with value 1 turns its switch on and any other integer turns it
 * off. Save posts the six values with the session and group id. On status 000 it writes the same
 * values as JSON back into the notif column and closes the activity. On status 006 it clears the
 * session and opens the login screen.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingNotifFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private SwitchCompat switchPost, switchLike, switchComment, switchMention, switchInvolved, switchMessage;

    private String groupId;

    private Button btnSave;

    /**
     * Parsed notif column; stays null unless a row delivers a non-empty value that parses, in
     * which case every switch stays on.
     */
    private JSONObject notifSetting;

    /**
     * Passed back into showProgressDialog on each save and dismissed by every response callback.
     */
    private ProgressDialog mProgressDialog;

    public static GroupSettingNotifFragment newInstance(String groupId) {
        GroupSettingNotifFragment fragment = new GroupSettingNotifFragment();
        Bundle args = new Bundle();
        // "groupId" must match the key read in onCreate.
        args.putString("groupId", groupId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getString("groupId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_setting_notif, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The casts require the host to be an AppCompatActivity; its action bar becomes this
        // layout's toolbar.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_add_photo));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        switchPost = (SwitchCompat) view.findViewById(R.id.switch_post);
        switchLike = (SwitchCompat) view.findViewById(R.id.switch_like);
        switchComment = (SwitchCompat) view.findViewById(R.id.switch_comment);
        switchMention = (SwitchCompat) view.findViewById(R.id.switch_mention);
        switchInvolved = (SwitchCompat) view.findViewById(R.id.switch_involve);
        switchMessage = (SwitchCompat) view.findViewById(R.id.switch_message);


        btnSave = (Button)view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);

        // Runs before the loader returns, so the switches show the stored values only once
        // onLoadFinished calls this again.
        setDefaultValue();

    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.trackPage("Group Notification");
        AnalyticsUtils.tagScreen(getActivity(), "Group Notification");
    }

    private void setDefaultValue() {

        // Everything is switched on first, so a missing key, or one whose value isn't an integer,
        // leaves that switch on; e.g. post 0 or post 2 both turn it off, post 1 on.
        switchPost.setChecked(true);
        switchLike.setChecked(true);
        switchComment.setChecked(true);
        switchMention.setChecked(true);
        switchInvolved.setChecked(true);
        switchMessage.setChecked(true);

        if (notifSetting != null) {
            // Each key has its own try so one unreadable key does not stop the others from
            // applying.
            try {
                switchPost.setChecked(notifSetting.getInt("post")==1);
            } catch (JSONException e) {
            }

            try {
                switchLike.setChecked(notifSetting.getInt("like")==1);
            }  catch (JSONException e) {
            }

            try {
                switchComment.setChecked(notifSetting.getInt("comment")==1);
            }  catch (JSONException e) {
            }

            try {
                switchMention.setChecked(notifSetting.getInt("mention")==1);
            }  catch (JSONException e) {
            }

            try {
                switchInvolved.setChecked(notifSetting.getInt("involved")==1);
            }  catch (JSONException e) {
            }

            try {
                switchMessage.setChecked(notifSetting.getInt("message")==1);
            }  catch (JSONException e) {
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0; the query is built in onCreateLoader and its row arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View view) {

        if (view == btnSave) {
            doSave();
        }
    }

    private void doSave() {

        // The server parameter for the involved switch is named involve, while the local JSON
        // below keeps involved because that is the key setDefaultValue reads back.
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("gid", groupId);
        params.put("post",switchPost.isChecked() ? 1:0);
        params.put("message",switchMessage.isChecked() ? 1:0);
        params.put("like",switchLike.isChecked() ? 1:0);
        params.put("comment",switchComment.isChecked() ? 1:0);
        params.put("mention",switchMention.isChecked() ? 1:0);
        params.put("involve",switchInvolved.isChecked() ? 1: 0);

        // Built from the same switch states at send time, so the local row can be set to exactly
        // what was sent once the server accepts it.
        final JSONObject newSettingObj = new JSONObject();

        try {
            newSettingObj.put("post",switchPost.isChecked() ? 1:0);
            newSettingObj.put("message",switchMessage.isChecked() ? 1:0);
            newSettingObj.put("like",switchLike.isChecked() ? 1:0);
            newSettingObj.put("comment",switchComment.isChecked() ? 1:0);
            newSettingObj.put("mention",switchMention.isChecked() ? 1:0);
            newSettingObj.put("involved",switchInvolved.isChecked() ? 1: 0);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }


        mProgressDialog = showProgressDialog(mProgressDialog, getString(R.string.msg_loading, getString(R.string.txt_save)));

        // The reply decides between a local update, a forced logout and a failure toast.
        VolleyRestClientUtils.post(getString(R.string.url_group_setting_notif), params, false, true, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                // Set to true only on status 000, so status 006, any other status and any
                // exception all end with the failure toast below.
                boolean success = false;
                try {
                    // Dismissed first so the dialog closes even if reading the status throws.
                    dismissProgressDialog(mProgressDialog);
                    String status = response.getString("status");
                    if ("000".equals(status)) {

                        success = true;

                        ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();

                        ContentValues values = new ContentValues();
                        values.put("notif",newSettingObj.toString());
                        // Only the notif column changes; if no row matches, nothing is written
                        // locally.
                        resolver.update(Group.CONTENT_URI,values,"groupid=?",new String[]{groupId});

                        showToast(getString(R.string.msg_success_saving_spesific_profile, getString(R.string.txt_setting)), Toast.LENGTH_SHORT);

                        getActivity().finish();
                    }
                    else if ("006".equals(status)) {
                        // Clears the stored session, starts AuthActivity and closes this screen.
                        VeldeRexApp.getInstance().clearSession();

                        Intent intentLogin = new Intent(getActivity(), AuthActivity.class);
                        startActivity(intentLogin);
                        getActivity().finish();
                    }

                } catch (JSONException e) {
                    Log.e("GroupSettingNotif", "Exception:" + e.getMessage());
                } catch(Exception e) {
                    Log.e("GroupSettingNotif", "Exception:"+e.getMessage());
                }

                if (!success) {
                    showToast(getString(R.string.msg_failure_saving_spesific_profile, getString(R.string.txt_setting)), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(String url, int statusCode, Map<String, String> headers, byte[] responseBytes) {

                // Wrapped so that a failure while showing the message is only logged.
                try {
                    dismissProgressDialog(mProgressDialog);

                    showToast(getString(R.string.msg_failure_saving_spesific_profile, getString(R.string.txt_setting)), Toast.LENGTH_SHORT);
                }
                catch(Exception e) {
                    Log.e("GroupSettingNotif", "Exception:"+e.getMessage());
                }
            }

            @Override
            public void onJSONError(String responseString) {
                try {
                    dismissProgressDialog(mProgressDialog);

                    showToast(getString(R.string.msg_failure_saving_spesific_profile, getString(R.string.txt_setting)), Toast.LENGTH_SHORT);
                }
                catch(Exception e) {
                    Log.e("GroupSettingNotif", "Exception:"+e.getMessage());
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String projection[] = new String[]{"*"};
        String selection = "groupid=?";
        String group[] = new String[]{groupId};

        CursorLoader loader = new CursorLoader(getActivity(), Group.CONTENT_URI, projection, selection, group, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor means no local row for this group.
        if (cursor.moveToFirst()) {
            String strNotif = cursor.getString(cursor.getColumnIndex("notif"));

            // A null or empty column keeps notifSetting as it was, so the switches show all on
            // plus whatever that holds.
            if (strNotif != null && !strNotif.isEmpty()){
                try {
                    // A parse failure leaves notifSetting unchanged and is only logged.
                    notifSetting = new JSONObject(strNotif);
                } catch (JSONException e) {
                    Log.e("GroupSettingNotif", "JSONException:" + e.getMessage());
                }
            }

            setDefaultValue();
        }
        else {
            // Logs and shows an error toast; the switches stay all on.
            Log.e("GroupSettingNotif", "group not found in DB");
            showToast(getFormattedString(R.string.err_item_occurred, R.string.txt_pic_data), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }



}
