/*
 * Lets the user pick a hashtag and returns it to the calling activity as a result. On view
 * creation, loadData fetches popular tags. A background task then builds one list: a header row,
 * those tags, a second header, and up to ten recently chosen tags read from shared preferences.
 * Each query typed into the search view is stripped to letters, digits and underscore, then sent
 * to the search endpoint. The results replace the list and decide whether an add-new row offering
 * the typed text is shown. Choosing any row appends the tag to the stored recent list, returns it
 * as the "tag" extra of an OK result and finishes the activity.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.adapter.ChooseHastagAdapter;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.KeyboardUtils;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter item taps and clicks on the add-new text both end in onItemClick, so every selection
 * path records the tag and returns the same result.
 */
public class ChooseHashtagFragment extends DefaultFragment implements View.OnClickListener, ChooseHastagAdapter.OnItemClickListener {
    /**
     * Used both as the log tag and as the request tag passed to VolleyRestClientUtils.get.
     */
    private String TAG = "ChooseHastag";
    private boolean hasMore = true;
    private Toolbar toolbar;
    ListView listView;
    private TextView txtAddNewHashtag;
    private SearchView mSearchView;
    private boolean isNeedNew;
    /**
     * Rows handed to the adapter. The list is replaced wholesale, not mutated, when a background
     * task or search response finishes, and a new instance only appears on screen after
     * swapAdapter rebuilds the adapter.
     */
    ArrayList<String> list = new ArrayList<>();
    /**
     * In-memory copy of the stored recent tags, reloaded from preferences on each save when
     * something is stored.
     */
    ArrayList<String> recent_list = new ArrayList<>();
    private ChooseHastagAdapter adapter;

    /**
     * Static, but reassigned from the host activity on every read or write, so they only hold the
     * latest handle.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static ChooseHashtagFragment newInstance() {
        return new ChooseHashtagFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_hashtag, container, false);
        // Installing the toolbar as the support action bar requires the host to be an
        // AppCompatActivity; the cast throws otherwise.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsUtils.trackPage("choose hashtag");
        txtAddNewHashtag = (TextView) view.findViewById(R.id.txtAddNewHashtag);
        txtAddNewHashtag.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.list);
        mSearchView = (SearchView) view.findViewById(R.id.search);
        // The SearchView does not expose its inner text field, so the platform id is resolved by
        // name in order to set the font size in pixels from the font_size_16 dimension.
        int id = this.mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = (AutoCompleteTextView) mSearchView.findViewById(id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.font_size_16));
        this.mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Expanding at once shows the input field without a tap, and IME_ACTION_SEARCH makes the
        // keyboard's action key submit the query.
        this.mSearchView.onActionViewExpanded();
        this.mSearchView.setSubmitButtonEnabled(true);
        this.mSearchView.setOnQueryTextListener(queryListener);
        this.mSearchView.setQueryHint(getString(R.string.search_hashtag));

        // Starts with the popular and recent listing; the same call runs again whenever the query
        // is cleared.
        loadData();
    }

    /**
     * Builds a new adapter around the current list field instead of notifying the old one. Status
     * 0 is passed for the popular/recent listing and 1 for search results.
     */
    private void swapAdapter(int status) {
        adapter = new ChooseHastagAdapter(getActivity(),list, status);
        adapter.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Overwrites the single recent-hashtag entry with the whole comma-joined string and commits
     * synchronously. The same string resource serves as this key and as the label of the recent
     * section's header.
     */
    private void addSharePreference(String tag) {
        sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.prefrences_file), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(getResources().getString(R.string.recent_hashtag), tag);
        editor.commit();
    }

    /**
     * Returns the stored comma-joined tags, or an empty string when nothing has been saved.
     */
    private String getSharePreference() {
        sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.prefrences_file), Context.MODE_PRIVATE);
        return sharedPreferences.getString(getResources().getString(R.string.recent_hashtag), "");
    }

    /**
     * Appends without removing duplicates, so picking a tag twice stores it twice; the stored
     * string grows without limit and only the display caps at ten. Example: stored "a,b," splits
     * to [a, b] because split drops the trailing empty piece, and adding c writes "a,b,c,".
     */
    private void saveRecentTags(String tag){
        String tmp = getSharePreference();
        // When nothing is stored, recent_list keeps its in-memory contents and the tag is appended
        // to those.
        if(!tmp.isEmpty()){
            recent_list = new ArrayList<>(Arrays.asList(tmp.split(",")));
        }
        recent_list.add(tag);
        String recentHashtag = "";
        for(String s : recent_list){
            recentHashtag += s+",";
        }
        addSharePreference(recentHashtag);
    }

    /**
     * Requests ten popular tags for the device's ISO3 country. A non-000 status, an empty tags
     * array, a JSON error or a failure leaves the current list on screen unchanged.
     */
    public void loadData() {
        RequestParams params = new RequestParams();
        params.put("ncc", VeldeRexApp.getISO3Country());
        params.put("devtype", 2);
        params.put("row", 10);

        VolleyRestClientUtils.get(getString(R.string.action_pupular_hashtag), TAG, params, true, false,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                // The response is dropped if the activity is gone, since building
                                // and showing the list needs it.
                                if (!isActivityActive())
                                    return;
                                final JSONArray jsonArray = response.getJSONArray("tags");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    new AsyncTask<Void, Void, Void>() {
                                        // Built off the main thread, then handed to the fragment in
                                        // onPostExecute.
                                        ArrayList<String> list = new ArrayList<>();

                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            try {
                                                list = new ArrayList<>();
                                                // Resulting order: message header, popular tags in
                                                // server order, recent header, then recent tags.
                                                list.add(getResources().getString(R.string.recent_hashtag_message));
                                                if (jsonArray != null) {
                                                    int count = jsonArray.length();
                                                    for (int i = 0; i < count; i++) {
                                                        try {
                                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                            // A row without a tag string is logged and skipped,
                                                            // and the rest are kept.
                                                            String tag = jsonObject.getString("tag");
                                                            list.add(tag);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                list.add(getResources().getString(R.string.recent_hashtag));
                                                String lHashTag = getSharePreference();
                                                if (!lHashTag.isEmpty()) {
                                                    // newest saved tags first, at most 10
                                                    ArrayList<String> tmp = new ArrayList<>(Arrays.asList(lHashTag.split(",")));
                                                    // Walks backwards from the last saved tag. Example:
                                                    // 12 saved tags give i from 11 down to 2, which is
                                                    // ten rows, newest first; 4 saved tags give all
                                                    // four, reversed.
                                                    if (tmp.size() >= 10) {
                                                        for (int i = tmp.size()-1; i >=tmp.size()-10 ; i--) {
                                                            list.add(tmp.get(i));
                                                        }

                                                    } else {
                                                        for (int i = tmp.size()-1; i >= 0 ; i--) {
                                                            list.add(tmp.get(i));
                                                        }
                                                    }

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // Skipped if the activity went away while the task
                                            // ran, so the old list stays in place.
                                            if (isActivityActive()) {
                                                // The outer field must be qualified because the
                                                // task's own list field shadows it.
                                                ChooseHashtagFragment.this.list = list;
                                                swapAdapter(0);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onJSONError(String errorMessage) {
                    }

                    @Override
                    public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                    }
                });
    }

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting runs the same search as typing. Returning true stops SearchView's default
            // submit handling.
            sendKeyword(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Clearing the query brings back the popular/recent listing instead of searching for
            // nothing.
            if (newText.isEmpty()) {
                loadData();
            } else {
                // hashtags may only hold letters, digits and underscores
                if (!newText.matches("^[_A-Za-z0-9]+")) {
                    // setQuery fires onQueryTextChange again with the cleaned text. That text then
                    // matches and is searched, or is empty and reloads the listing. Example:
                    // "ab#c" is rewritten to "abc", and the second pass sends abc.
                    mSearchView.setQuery(newText.replaceAll("[^_A-Za-z0-9]", ""), false);
                } else {
                    // A request goes out on every valid keystroke, and each response replaces the
                    // list when it arrives.
                    sendKeyword(newText);
                }


            }

            // Returning false leaves SearchView free to show its default suggestions.
            return false;
        }
    };

    @Override
    public void onItemClick(String tag) {
        // The tag is saved before the activity check below, so it is recorded even when no result
        // can be returned.
        saveRecentTags(tag);

        // The caller reads the chosen tag from the "tag" extra of this OK result.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        intent.putExtras(bundle);

        if (isActivityActive()) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            // The keyboard is hidden before finishing; the cast requires the host to be a
            // DefaultActivity.
            KeyboardUtils.forceHideSoftwareInput((DefaultActivity) getActivity());
            getActivity().finish();
        }
    }

    /**
     * Searches for up to 15 tags from the first result onward. The add-new row is hidden only when
     * some result equals the keyword.
     */
    private void sendKeyword(final String keyword) {

        RequestParams params = new RequestParams();
        params.put("search", keyword);
        params.put("start", 0);
        params.put("row", 15);
        isNeedNew = false;
        VolleyRestClientUtils.get(getString(R.string.action_searchKeyword), TAG, params, true, false,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                if (!isActivityActive())
                                    return;
                                final JSONArray jsonArray = response.getJSONArray("search_result");
                                // Replaced on the main thread. The background task fills its own
                                // list, which replaces this one and is shown once the results are read.
                                list = new ArrayList<String>();
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    new AsyncTask<Void, Void, Boolean>() {
                                        ArrayList<String> list = new ArrayList<>();

                                        @Override
                                        protected Boolean doInBackground(Void... voids) {
                                            // Compared ignoring case, so typing ABC hides the
                                            // add-new row when abc is returned.
                                            boolean isExist = false;
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                try {
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                    String tag = jsonObject.getString("hashtag");
                                                    list.add(tag);
                                                    if (keyword.equalsIgnoreCase(tag))
                                                        isExist = true;
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            return isExist;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean isExist) {
                                            if (isActivityActive()) {
                                                ChooseHashtagFragment.this.list = list;
                                                if (isExist) {
                                                    txtAddNewHashtag.setVisibility(View.GONE);
                                                } else {
                                                    // No exact match offers the typed keyword as a new
                                                    // tag.
                                                    txtAddNewHashtag.setVisibility(View.VISIBLE);
                                                    txtAddNewHashtag.setText(getString(R.string.add_new_hashtag) + " " + keyword);
                                                }
                                                // Shows the results with status 1, the adapter's
                                                // search mode.
                                                swapAdapter(1);
                                            }
                                        }
                                    }.execute();
                                } else {
                                    // The list field was just emptied above, so this loop finds
                                    // nothing and the add-new row is shown for the keyword. The
                                    // adapter is not rebuilt here, so the rows already displayed
                                    // stay.
                                    boolean exist = false;
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).equals(keyword))
                                            exist = true;
                                    }
                                    if (exist) {
                                        txtAddNewHashtag.setVisibility(View.GONE);
                                    } else {
                                        txtAddNewHashtag.setVisibility(View.VISIBLE);
                                        txtAddNewHashtag.setText(getString(R.string.add_new_hashtag) + " " + keyword);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onJSONError(String errorMessage) {
                    }

                    @Override
                    public void onFailure(String message, int statusCode, Map<String, String> headers, byte[] responseBody) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The add-new row submits the current query text as the chosen tag, through the same
        // save-and-return path as a list tap.
        if (v == txtAddNewHashtag) {
            onItemClick(mSearchView.getQuery().toString());
        }
    }
}
