/*
 * Shows one of two paged private-message lists, chosen by a flag, through a local cache. loadData
 * fetches a page of ten from the server, and an AsyncTask writes the rows into the PrivateMessage
 * content provider tagged with the flag. A CursorLoader filtered on the same tag then feeds the
 * adapter. A refresh (onRefreshed, run on every resume and after a successful delete) resets the
 * page offset and replaces the cached rows, while onLoadMore appends the next page as long as
 * hasMore holds. paramStart, hasMore and dataRefreshed carry state across requests, and
 * loadFinished restarts the loader so the list re-reads the provider after each load.
 */
package com.velderex.mobile.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.adapter.PrivateMessageAdapter;
import com.velderex.mobile.callback.MessageCallback;
import com.velderex.mobile.data.PrivateMessage;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信 粉丝，关注列表fragment，要注意数据加载判断条件
 */
public class PMInboxFragment extends DefaultRecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor>, MessageCallback {
	/**
	 * Used for log lines and also passed as the request tag for the fetch.
	 */
	private static final String TAG = "PMInboxFragment";

	/**
	 * Set from the "position" argument in onCreateView, so it has its default until then.
	 */
	private boolean isFollowing;
	/**
	 * Session token from the app session, sent with every fetch and every delete request.
	 */
	private String session_id;
	private ProgressBar progressBarMain;
	private TextView txtMention;
	
	private RecyclerView mListPM;
	private PrivateMessageAdapter privateMessageAdapter;
	
	/**
	 * Becomes true when a page converts to at least one row, and false after an empty page or a
	 * zero total; onLoadMore does nothing while it is false.
	 */
	private boolean hasMore;
	
	/**
	 * Offset sent as "start". onRefreshed resets it to 0, a refresh page sets it to the returned
	 * count and a load-more page adds to it, so two full pages give 10 and then 20.
	 */
	private int paramStart;
	/**
	 * False until a load finishes, unless no refresh was due. onLoadFinished uses it to tell
	 * "still loading" (progress bar) from "loaded and empty" (mention text).
	 */
	private boolean dataRefreshed;

	/**
	 * isFollowing picks the variant. The same flag sends "following" as 1 or 0, tags cached rows in
	 * "isfollowing", and filters the loader, so all three always agree.
	 */
	public static PMInboxFragment newInstance(boolean isFollowing) {
		PMInboxFragment frag = new PMInboxFragment();
		Bundle bundle = new Bundle();
		// The flag is stored under the key "position", which onCreateView reads back.
		bundle.putBoolean("position", isFollowing);
		frag.setArguments(bundle);
		return frag;
	}
	
	
	public PMInboxFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isFollowing = getArguments().getBoolean("position");
		session_id = VeldeRexApp.getInstance().getSession().getSession();
		return inflateFragmentView(inflater, container, R.layout.activity_notification);
	}

	@Override
	public void onViewCreated(final View rootView, Bundle savedInstanceState) {
		mListPM = (RecyclerView) rootView.findViewById(R.id.notify_list);
		progressBarMain = (ProgressBar) rootView.findViewById(R.id.progressBarMain);
		txtMention = (TextView) rootView.findViewById(R.id.txtMension);
		
		privateMessageAdapter = new PrivateMessageAdapter(getActivity(), null, this);
		mListPM.setAdapter(privateMessageAdapter);
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mListPM.setLayoutManager(linearLayoutManager);
		loadMoreView = new LoadMoreView(getActivity());
		
		dataRefreshed = false;
		// Fetches on view creation only when the app-level record for this class says a refresh is
		// due, with an interval argument of 60*2*1000 = 120000. Otherwise the cache is treated as
		// loaded, so an empty cursor shows the mention text rather than the progress bar.
		if (VeldeRexApp.getInstance().isNeedRefresh(getClass().getName(), 60*2*1000)) {
			requestRefresh(false);
		} else {
			dataRefreshed = true;
		}
		setReyclerView(mListPM);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Starts loader id 0 over this variant's cached rows; loadFinished restarts it after each
		// fetch.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Every resume reloads the first page and so replaces this variant's cached rows.
		onRefreshed();
	}

	@Override
	protected void loadData() {
		super.loadData();
		
		RequestParams params = new RequestParams();
		params.put("session_id", session_id);
        // With "row" fixed at 10, each request asks for up to ten items from the current offset.
        params.put("start", paramStart);
        params.put("row", 10);
        params.put("following", isFollowing ? 1 : 0);
        VolleyRestClientUtils.get(getString(R.string.fetch_notifications_url), TAG, params, true, false, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(final JSONObject response) {
				try {
					final String status = response.getString("status");
					int total = response.getInt("total");
					// A zero total ends paging and counts as success, and status is not examined.
					// A refresh then clears this variant's cached rows.
					if (total > 0) {
						// Only "000" stores data; "006" ends the session and any other status
						// fails the load.
						if ("000".equals(status)) {
							final org.json.JSONArray jsonArray = response.getJSONArray("inbox");
							if(jsonArray != null) {
								new AsyncTask<Void, Void, Boolean>(){
									@Override
									protected Boolean doInBackground(Void... s) {

                                        // Rows are tagged "1" or "0" so that the delete below and
                                        // the loader filter only touch this variant.
                                        List<ContentValues> values = PrivateMessage.fromJSONArray(jsonArray, isFollowing ? "1" : "0");
                                        // An empty conversion ends paging but still counts as
                                        // success, and on a refresh the old cached rows are kept
                                        // in this case.
                                        if(values.size() > 0) {
                                            hasMore = true;
                                            try {
                                                ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();

                                                // A refresh deletes this variant's cached rows
                                                // before inserting, so the list holds only the first
                                                // page; a load-more keeps them and appends.
                                                if(!isRequestMore) {
                                                    resolver.delete(PrivateMessage.CONTENT_URI, "isfollowing=?", new String[]{isFollowing ? "1" : "0"});
                                                    // The offset advances by the raw JSON array length,
                                                    // not by the converted row count.
                                                    paramStart = jsonArray.length();
                                                } else {
                                                    paramStart += jsonArray.length();
                                                }

                                                ArrayList<ContentProviderOperation> opArray = new ArrayList<ContentProviderOperation>();
                                                for (int i = 0; i < values.size(); i++) {
                                                    ContentValues value = values.get(i);
                                                    ContentProviderOperation.Builder builder = ContentProviderOperation
                                                            .newInsert(PrivateMessage.CONTENT_URI)
                                                            .withValues(value);
                                                    opArray.add(builder.build());
                                                }
                                                // All rows are inserted in one batch through the
                                                // provider authority; any exception is logged and
                                                // the task returns false.
                                                resolver.applyBatch("com.velderex.mobile.contentprovider", opArray);

                                                return true;
                                            } catch (RemoteException e) {
                                                Log.e(TAG, "RemoteException:" + e.getMessage());
                                            } catch (OperationApplicationException e) {
                                                Log.e(TAG, "OperationApplicationException:" + e.getMessage());
                                            } catch (Exception e) {
                                                Log.e(TAG, "Exception:" + e.getMessage());
                                            }
                                            return false;
                                        } else {
                                            hasMore = false;
                                            return true;
                                        }
									}

									@Override
									protected void onPostExecute(Boolean result) {
										// Set on failure as well, so an empty list then shows the
										// mention text instead of the progress bar.
										dataRefreshed = true;
										if(result) {
											loadSucceed();
                                            // Records this class as refreshed, which the
                                            // isNeedRefresh check in onViewCreated reads on the
                                            // next view creation.
                                            VeldeRexApp.getInstance().setRefreshed(PMInboxFragment.this.getClass().getName());
                                        } else {
											loadFailed(null);
										}
									}
								}.execute();
							} else {
								loadFailed(getFormattedString(R.string.network_error_response_format, R.string.network_error_response_invalid_json));
							}
						} else if ("006".equals(status) && isActivityActive()) {
							// Status "006" with an active activity drops the session, opens
							// AuthActivity and finishes this activity. With an inactive activity
							// the same status falls through to loadFailed below.
							VeldeRexApp.getInstance().clearSession();
							
							Intent intent = new Intent(getActivity(), AuthActivity.class);
							startActivity(intent);
							getActivity().finish();
						} else {
	    		        	loadFailed(getFormattedString(R.string.network_error_response_format, R.string.network_error_response_invalid_json));
						}
					} else {
                        if (!isRequestMore) VeldeRexApp.getInstance().getContentResolver().delete(PrivateMessage.CONTENT_URI, "isfollowing=?", new String[]{isFollowing ? "1" : "0"});
                        hasMore = false;
                        loadSucceed();
                        VeldeRexApp.getInstance().setRefreshed(PMInboxFragment.this.getClass().getName());
					}
				} catch (Exception e) {
					// Any parse failure, such as a missing "total" or "status", ends up here and
					// fails the load.
					Log.e(TAG, "Exception:" + e.getMessage());
					loadFailed(getFormattedString(R.string.network_error_response_format, R.string.network_error_response_invalid_json));
				}
		    }

			@Override
			public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] body) {
                loadFailed(getFormattedString(R.string.network_error_response_format, R.string.network_error_response_invalid_json));
			}
			
			@Override
			public void onJSONError(String response) {
                loadFailed(getFormattedString(R.string.network_error_response_format, R.string.network_error_response_invalid_json));
			}
		});
	}
	
	@Override
	protected void onRefreshed() {
		// Must be set before loadData, because the success handler chooses between replacing and
		// appending by isRequestMore.
		isRequestMore = false;
				
		paramStart = 0;
		loadData();
	}
	
	@Override
	protected void onLoadMore() {
		// When no more data is available, the call returns without calling super or fetching.
		if(hasMore) {
			super.onLoadMore();
			loadData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Selects only this variant's rows, in ascending _id order.
		return new CursorLoader(getActivity(), PrivateMessage.CONTENT_URI,
				PrivateMessage.COLUMNS, "isfollowing=?", new String[]{isFollowing ? "1" : "0"}, "privatemessage._id ASC");
	}

	@Override
	protected void loadFinished() {
		// Skipped when the activity is gone, so the footer is left alone and the loader is not
		// restarted.
		if (isActivityActive()) {
			super.loadFinished();
			
			dataRefreshed = true;
			privateMessageAdapter.removeFooter(loadMoreView);
			
			// Restarting forces a fresh query, which picks up the rows the fetch has just written.
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Three cases: an empty cursor before any load finishes shows the progress bar, an empty
		// cursor after a load shows txtMention, and any rows show the list.
		if (cursor.getCount() == 0) {
			if(!dataRefreshed) {
				txtMention.setVisibility(View.GONE);
				switchView(mListPM, progressBarMain);
			} else {
				progressBarMain.setVisibility(View.GONE);
				switchView(mListPM, txtMention);
			}
		} else {
			txtMention.setVisibility(View.GONE);
			switchView(progressBarMain, mListPM);
		}
		// The cursor is swapped in all three cases, so the adapter always holds the latest query.
		privateMessageAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDeleteMessage(String fromId) {
		// Asks the server to remove the messages from fromId. On "000" the first page is reloaded,
		// which replaces this variant's cache.
		RequestParams params = new RequestParams();
		params.put("session_id", session_id);
		params.put("fromid", fromId);
		VolleyRestClientUtils.post(getString(R.string.remove_private_message_url), params, false, true, new JsonHttpResponseHandler() {
    		@Override
    		public void onSuccess(JSONObject response){
				// The result is ignored when the activity is gone; failures below are only logged,
				// so the list stays as it was.
				if (isActivityActive()) {
	    			try {
						String status = response.getString("status");
						if ("000".equals(status)) {
							onRefreshed();
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception:" + e.getMessage());
					}
				}
    		}
    		
			@Override
			public void onFailure(String response, int statusCode, Map<String, String> headers, byte[] body) {
				Log.e(TAG, "Failed, code:" + statusCode);
			}
			
			@Override
			public void onJSONError(String response) {
				Log.e(TAG, "Failed, response:" + response);
			}
    	});
	}
}
