/*
 * Lets the user report a photo by combining two checkboxes and a free-text field into one reason
 * string. That string is sent with the session id and the photo id taken from the arguments. The
 * click handler validates the input and builds the reason, then doReportPic sends the request. On
 * status "000" a toast is shown and the screen is closed through onBackPressed, while any other
 * status shows a different toast. Transport and parse failures are only logged.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONObject;

public class ReportFragment extends DefaultFragment implements View.OnClickListener {

    private String TAG = ReportFragment.class.getSimpleName();
    private Context mContext;

    private CheckBox cb1, cb2;
    private EditText editText;
    private Button btnSubmit;

    private Toolbar toolbar;

    /**
     * Built up during a single click and reset to empty at the end of it, so labels never carry
     * over between taps.
     */
    private String reason = "";
    private boolean isCheck_cb1 = false, isCheck_cb2 = false;

    /**
     * Read from the "photoId" argument in onViewCreated and sent as photoid.
     */
    private String photoId;


    /**
     * Arguments are attached only when a bundle is given; onViewCreated reads photoId from them.
     */
    public static ReportFragment newInstance(Bundle bundle) {
        ReportFragment fragment = new ReportFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        return inflater.inflate(2131493164, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("report pict");

        // Installs the toolbar as the action bar before the title and up-navigation flags are set
        // on it.
        toolbar = (Toolbar)view.findViewById(2131297317);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setTitle(getString(2131755998));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);


        photoId = getArguments().getString("photoId");

        cb1 = (CheckBox) view.findViewById(2131296461);
        cb2 = (CheckBox) view.findViewById(2131296462);
        editText = (EditText) view.findViewById(2131296965);
        btnSubmit = (Button) view.findViewById(2131296404);

        btnSubmit.setOnClickListener(this);


    }

    public void showToast(String info){
        Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the report with the current session id; success and non-success statuses each show a
     * toast, while other failures are only logged.
     */
    public void doReportPic(String photoId, String reason){
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("photoid", photoId);
        params.put("reason", reason);
        VolleyRestClientUtils.get(getString(2131755088), TAG, params, new JsonHttpResponseHandler() {
            @Override
            public void onJSONError(String message) {
                Log.e(getClass().getName(), "failed : " + message);
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> response, byte[] error) {
                Log.e(getClass().getName(), "status code : " + statusCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Returns early if the activity is gone, so no toast or navigation is attempted.
                if (!isActivityActive()) return;
                try {
                String status = response.getString("status");
                if ("000".equals(status)) {
                    // The background step does nothing; onPostExecute then runs on the main
                    // thread, rechecks the activity, shows the confirmation and leaves the screen.
                    new AsyncTask<Void, Void, Void>() {


                        @Override
                        protected Void doInBackground(Void... voids) {

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (!isActivityActive()) return;
                            showToast(getString(2131756001));
                            getActivity().onBackPressed();
                        }
                    }.execute();
                }else
                    showToast(getString(2131755999));
                } catch (Exception e) {
                    // An exception while reading the status is printed and the screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each checked label is appended followed by a comma and a space, then the typed text. For
        // example, boxes labelled A and B plus text x give "A, B, x", and box A alone with no text
        // gives "A, ".
        if(v == btnSubmit){
            if(cb1.isChecked()){
                isCheck_cb1 = true;
                reason+=cb1.getText().toString()+", ";
            } else isCheck_cb1 = false;
            if(cb2.isChecked()){
                isCheck_cb2 = true;
                reason+=cb2.getText().toString()+", ";
            } else isCheck_cb2 = false;
            String desc = editText.getText().toString();
            // Nothing is sent when no box is checked and the text is empty; a toast is shown
            // instead.
            if(!isCheck_cb1 && !isCheck_cb2 && desc.equals("")) showToast(getResources().getString(2131755483));
            else{
                reason += desc;
                doReportPic(photoId, reason);
            }
            // Cleared after every submit attempt, whether or not a report was sent.
            reason="";
        }
    }
}
