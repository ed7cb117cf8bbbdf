/*
 * Shows one group's details (name, description, type and admin) and offers actions on it. A cursor
 * loader reads the group row from the local group provider, keyed on the group id passed in the
 * arguments. onLoadFinished fills the views and caches the description, name and admin fields that
 * the click handlers use later. Edit, notification-settings and member clicks are handed to the
 * hosting activity when it implements FeedCallback, and report opens a web page. Leave first shows
 * a confirmation with action code 1, which leads to doLeaveGroup. On a success status the request
 * writes the returned group back to the provider and closes the activity; another status opens a
 * second confirmation, with code 2, that leads to the member list.
 */
package com.velderex.mobile.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles clicks on its own views, and receives dialog outcomes through ConfirmListener; the
 * action codes 1 and 2 given to showConfirmDialog are the ones onConfirmedClicked dispatches on.
 */
public class GroupMoreFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DialogFragmentConfirmation.ConfirmListener {

    private TextView   groupName, groupDesc, groupType, groupAdmin;

    private String groupId;

    private TextView menuEdit, menuNotif, menuMember, menuLeaveGroup, menuReportGroup;

    /**
     * Filled by onLoadFinished: strGroupDesc feeds the description dialog and strGroupName the
     * leave analytics; both are null until a row has loaded.
     */
    private String strGroupDesc, strGroupName;

    /**
     * Kept in a field so each leave-response callback can dismiss the same dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Set from the admin JSON in onLoadFinished; until then adminId is 0 and the names are null,
     * and those values are what the admin click passes on.
     */
    private long adminId;

    private String adminName, adminUsername;

    /**
     * Stores the id under "groupid", the exact key onCreate reads back.
     */
    public static GroupMoreFragment newInstance(String groupId){
        GroupMoreFragment fragment = new GroupMoreFragment();
        Bundle args = new Bundle();
        args.putString("groupid", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here so both the loader query and every click handler see the same id.
        groupId = getArguments().getString("groupid");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 with no arguments; initLoader reuses an existing loader across recreation,
        // and results arrive in onLoadFinished, again whenever the provider notifies a change.
        getLoaderManager().initLoader(0, null,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_group_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        groupName = (TextView) view.findViewById(R.id.groupname);

        groupType = (TextView) view.findViewById(R.id.group_type);
        groupAdmin = (TextView)view.findViewById(R.id.group_admin);
        groupDesc  = (TextView) view.findViewById(R.id.group_desc);

        menuEdit = (TextView)view.findViewById(R.id.edit);
        menuNotif = (TextView)view.findViewById(R.id.setting_notif);
        menuMember = (TextView)view.findViewById(R.id.member);
        menuLeaveGroup = (TextView) view.findViewById(R.id.leave);
        menuReportGroup = (TextView)view.findViewById(R.id.report);

        // onClick tells these apart by view reference, not by id, so these fields must stay the
        // views that were registered.
        menuEdit.setOnClickListener(this);
        menuNotif.setOnClickListener(this);
        menuMember.setOnClickListener(this);
        menuLeaveGroup.setOnClickListener(this);
        menuReportGroup.setOnClickListener(this);

        // The description and admin lines are clickable too: one shows the full description, the
        // other opens the admin's profile.
        groupDesc.setOnClickListener(this);

        groupAdmin.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsUtils.trackPage("Group More");
        AnalyticsUtils.tagScreen(getActivity(), "Group More");
    }

    @Override
    public void onClick(View view) {

        // If the host activity does not implement FeedCallback, these forwarding branches do
        // nothing.
        if (view == menuEdit) {
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).editGroutpClicked(groupId);
            }
        }
        else if (view == menuNotif) {
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).settingNotifGroutpClicked(groupId);
            }
        }
        else if (view == menuMember) {
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).memberGroupClicked(groupId);
            }
        }
        else if (view == menuLeaveGroup) {
            // Only asks for confirmation; the leave request starts from onConfirmedClicked with
            // code 1.
            showConfirmDialog(R.string.txt_leave_group, R.string.txt_confirm_leave, 1,R.string.txt_leave_group,R.string.cancel, true);
        }
        else if (view == menuReportGroup) {
            // The session id and group id go in the query string, and the isReport extra tells
            // WebViewActivity the page is a report.
            RequestParams params = new RequestParams();
            params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
            params.put("gid", groupId);

            String url = "https://groups.example/group/group_report.php?"+params.toString();

            Intent intent = new Intent(getContext(),WebViewActivity.class);
            intent.putExtra("url",url);
            intent.putExtra("isReport",true);
            startActivity(intent);
        }
        else if (view == groupDesc) {

            // Shows the cached full description with one OK button that only dismisses the alert.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            builder.setMessage(strGroupDesc);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (view == groupAdmin) {
            // The profile URI is User.CONTENT_URI with adminId appended, e.g. id 42 gives .../42,
            // passed with the cached username and name.
            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).onUserSelected(ContentUris.withAppendedId(User.CONTENT_URI,adminId),adminUsername,adminName);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // All columns of rows whose groupid matches, unsorted; only the first row is used.
        String projection[] = new String[]{"*"};
        String selection = "groupid=?";
        String group[] = new String[]{groupId};

        CursorLoader loader = new CursorLoader(getActivity(), Group.CONTENT_URI, projection, selection, group, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves every view untouched.
        if (cursor.moveToFirst()) {

            // A missing column or malformed admin JSON is logged, and the fields after the failing
            // step stay unfilled while earlier ones keep their new text.
            try {

                strGroupName = cursor.getString(cursor.getColumnIndex("name"));
                groupName.setText(strGroupName);

                strGroupDesc = cursor.getString(cursor.getColumnIndex("description"));
                groupDesc.setText(strGroupDesc);

                // Types 1, 2 and 3 map to public, private and secret; any other value leaves the
                // type text unchanged.
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                switch(type) {
                    case 1:
                        groupType.setText(R.string.txt_public);
                        break;
                    case 2:
                        groupType.setText(R.string.txt_private);
                        break;
                    case 3:
                        groupType.setText(R.string.txt_secret);
                        break;
                }

                // The admin column is a JSON string with userid, name and username; a missing key
                // throws into the catch below.
                String strAdmin = cursor.getString(cursor.getColumnIndex("admin"));
                JSONObject jsonAdmin = new JSONObject(strAdmin);

                adminId = jsonAdmin.getLong("userid");
                adminName = jsonAdmin.getString("name");
                adminUsername = jsonAdmin.getString("username");
                // The label is the admin string, a colon, the name, a space, then the username
                // formatted by Utils.formatUsername.
                groupAdmin.setText(getString(R.string.txt_admin)+":"+adminName+" "+ Utils.formatUsername(adminUsername));

                long myUserId = VeldeRexApp.getInstance().getSession().getUserid();

                // Edit becomes visible only for the signed-in admin; nothing here hides it, so its
                // default visibility comes from the layout.
                if(adminId==myUserId) {
                    menuEdit.setVisibility(View.VISIBLE);
                }

            }
            catch(Exception e) {
                Log.e(GroupMoreFragment.class.getName(), "Exception:"+e.getMessage());
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onConfirmedClicked(int actionType) {

        // Code 1 comes from the leave confirmation, code 2 from the dialog shown after a leave
        // attempt.
        if (actionType==1)
            doLeaveGroup();
        else if(actionType==2){

            if (getActivity() instanceof FeedCallback) {
                ((FeedCallback) getActivity()).memberGroupClicked(groupId);
            }
        }
    }

    @Override
    public void onNotConfirmedClicked(int actionType) {

    }

    private void doLeaveGroup() {

        // Analytics are recorded before the request, so the attempt is logged whatever the server
        // replies; Group Type is whatever text the type view currently shows.
        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_GROUP, AnalyticsUtils.ACTION_LEAVE, strGroupName);

        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Group");
        params.put("Type", "Leave");
        params.put("Name", strGroupName);
        if (groupType != null) {
            params.put("Group Type", groupType.getText().toString());
        }
        params.put("Group Role", "Member");
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        RequestParams requestParams = new RequestParams();
        requestParams.put("gid",groupId);


        progressDialog = showProgressDialog(null, getString(R.string.msg_leaving_group));

        // Lower-cased so it reads naturally inside the error messages.
        final String actionName = getString(R.string.txt_leave_group).toLowerCase();

        VolleyRestClientUtils.get(getString(R.string.url_group_leave), "GroupMoreFragment", requestParams, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                // Stops before any UI or provider work once the hosting activity is no longer
                // active.
                if (!isActivityActive())
                    return;

                try {
                    String status = response.getString("status");

                    if("000".equals(status)) {

                        // A reply without a group object gives an empty object, which is still
                        // converted and written.
                        JSONObject joGroup = JSONUtils.getObject(response,"group",new JSONObject("{}"));

                        ContentValues values = Group.fromJSONObject(joGroup);

                        ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();

                        int updated = resolver.update(Group.CONTENT_URI,values,"groupid=?",new String[]{groupId});
                        // update returns the number of changed rows; 0 means there is no local row
                        // for this group yet, so the values are inserted instead.
                        if (updated <= 0) {
                            resolver.insert(Group.CONTENT_URI,values);
                        }

                        getActivity().finish();

                    }
                    else if ("052".equals(status)) {
                        // Confirming this dialog comes back as code 2 and opens the member list.
                        showConfirmDialog(R.string.txt_private_group,R.string.err_private_group,2,R.string.txt_view_members,R.string.txt_close,true);
                    }
                    else if ("050".equals(status)) {
                        showToast(getString(R.string.err_not_a_member_group,actionName),Toast.LENGTH_SHORT);
                    }
                    else {
                        // Any other status gets the generic action error.
                        showToast(getString(R.string.err_action_group,actionName),Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    // Any exception, such as a missing status key, shows the generic error; the
                    // finally dismisses the dialog on every path that entered the try.
                    Log.e(GroupMoreFragment.class.getSimpleName(), "Exception:"+e.getMessage());
                    showToast(getString(R.string.err_action_group,actionName),Toast.LENGTH_SHORT);

                }
                finally {
                    dismissProgressDialog(progressDialog);
                }
            }

            @Override
            public void onFailure(String url, int statusCode, Map<String, String> headers, byte[] responseBytes) {
                // A request failure and an unparsable body both end the same way: a generic error
                // toast and the dialog dismissed.
                showToast(getString(R.string.err_action_group,actionName),Toast.LENGTH_SHORT);
                dismissProgressDialog(progressDialog);
            }

            @Override
            public void onJSONError(String responseString) {
                showToast(getString(R.string.err_action_group,actionName),Toast.LENGTH_SHORT);
                dismissProgressDialog(progressDialog);
            }
        });
    }
}
