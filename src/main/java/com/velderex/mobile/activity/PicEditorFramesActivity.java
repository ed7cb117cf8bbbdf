/*
 * Hosts a frame store in which a categories list, category details, a frame preview and search
 * results take turns in one fragment container, with a toolbar search box that drives a paged
 * frame search. Each text change posts a delayed message to a handler, which calls triggerSearch
 * and then doMySearch. doMySearch pushes each reply into the results fragment and keeps a copy in
 * savedSearchResults. Picking a frame saves the query, collapses the search box and adds a
 * preview; going back from that preview restores the query. When ads are on, a rewarded video
 * gates the preview's download: a reward or completion enables it, and a failed ad load sets a
 * fallback button text.
 */
package com.velderex.mobile.activity;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.SimplifiedFrameShopCallback;
import com.velderex.mobile.fragment.PicEditorFrameCatDetailsFragment;
import com.velderex.mobile.fragment.PicEditorFrameCategoriesFragment;
import com.velderex.mobile.fragment.PicEditorFramePreviewFragment;
import com.velderex.mobile.fragment.PicEditorFrameSearchResultsFragment;
import com.velderex.mobile.utils.CurrentFragmentHelper;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicEditorFramesActivity extends DefaultActivity implements
		RewardedVideoAdListener, SimplifiedFrameShopCallback {

	private Toolbar toolbar;

	/**
	 * Container passed to every fragment add here and to the active-fragment lookups in
	 * onBackPressed and onOptionsItemSelected.
	 */
	private int fragContainerId = 2131296717;

	private final int TRIGGER_SEARCH = 1;
	/**
	 * Each text change restarts this delay, so a query typed in one burst is searched once, one
	 * second after the last keystroke.
	 */
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

	/**
	 * Grows across pages: a reply at skip 0 replaces it and a later page is appended, so replies
	 * of 3 and then 2 frames leave 5 entries.
	 */
	private JSONArray savedSearchResults;

	private SearchView searchView;
	private MenuItem searchMenuItem;

	/**
	 * Query text captured in onFrameClicked before the search box is collapsed, and put back when
	 * returning from the preview.
	 */
	private String savedQuery;
	/**
	 * When true, collapsing the search item leaves the back stack alone; onFrameClicked sets it
	 * and onBackPressed from a preview clears it.
	 */
	private boolean backPressDisabled;

	/**
	 * Set when back from a preview restores a non-empty query, so the handler skips the one search
	 * that restoring would otherwise start.
	 */
	private boolean justReturned;

	/**
	 * Set in onCreate, and onDestroy clears it.
	 */
	private Handler waitForTypingFinishHandler;
	/**
	 * Null when ads are off; showRewardVideo then enables the download at once.
	 */
	private RewardedVideoAd mRewardedVideoAd;

	/**
	 * Overlay shown while the user waits for an ad; the load callbacks read its visibility to tell
	 * whether someone is waiting.
	 */
	private RelativeLayout adLoadingWaitLayout;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editor_frames);

		savedSearchResults = new JSONArray();
		justReturned = false;

		adLoadingWaitLayout = (RelativeLayout)findViewById(R.id.adLoadingWaitLayout);

		// fires once the user has stopped typing for a while
		waitForTypingFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == TRIGGER_SEARCH) {
					// A box that is blank when the delay ends searches nothing, and any pending
					// justReturned is cleared so the next typed query does run.
					if (searchView.getQuery().toString().trim().length() > 0) {
						// After back from a preview, setQuery posts this message for the restored
						// text; skipping once avoids re-running that same search.
						if (!justReturned) {
							triggerSearch(searchView.getQuery().toString());
						} else {
							justReturned = false;
						}
					} else {
						justReturned = false;
					}
				}
			}
		};

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.text_velderex_store);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

		// The categories list is the first fragment placed in the container.
		CurrentFragmentHelper.transactAddFragment(this,
				fragContainerId,
				PicEditorFrameCategoriesFragment.newInstance("2"),
				"PicEditorFrameCategoriesFragment", false, true);

		// The ad object and this listener exist only when the app reports that ads should be
		// shown.
		if (VeldeRexApp.getInstance().shouldShowAds()) {
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			mRewardedVideoAd.setRewardedVideoAdListener(this);
			loadAd();
		}
	}

	/**
	 * The result arrives through onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
	 */
	private void loadAd() {
		mRewardedVideoAd.loadAd(
				getString(R.string.editor_frame_reward_video_ad_unit_id),
				new PublisherAdRequest.Builder()
						.addTestDevice("5203547D06DB5F1C584E646BDAB42D84")
						.build());
	}

	/**
	 * With no ad object the download is enabled directly; with a ready ad it is shown; otherwise
	 * the overlay goes up and a new load starts, which onRewardedVideoAdLoaded then shows.
	 */
	public void showRewardVideo() {
		if (mRewardedVideoAd == null) {
			enableDownload();
		} else if (mRewardedVideoAd.isLoaded()) {
			mRewardedVideoAd.show();
		} else {
			adLoadingWaitLayout.setVisibility(View.VISIBLE);
			loadAd();
		}
	}

    @Override
    public void onBackPressed () {
		Fragment currentFrag = CurrentFragmentHelper.getActiveFragment(this,
				fragContainerId);

		Fragment backPressPreviousFrag = CurrentFragmentHelper
				.getBackPressDestination(this);

		// Leaving a preview that was opened from search results restores the search title, the
		// expanded search item and the saved query. justReturned is set before setQuery so the
		// delayed search that setQuery causes is skipped.
		if (currentFrag instanceof PicEditorFramePreviewFragment) {
			if (backPressPreviousFrag instanceof PicEditorFrameSearchResultsFragment) {

				justReturned = savedQuery != null && !savedQuery.isEmpty(); // only for frame search

				if (toolbar != null) {
					toolbar.setTitle(R.string.text_search_text);
				}

				if (searchMenuItem != null) {
					searchMenuItem.setVisible(true);
					searchMenuItem.expandActionView();
				}

				searchView.setQuery(savedQuery, true);
			}
			// Later collapses of the search item pop the back stack again.
			backPressDisabled = false;
		} else {
			toolbar.setTitle(R.string.text_velderex_store);
		}

		if (searchMenuItem != null) {
			searchMenuItem.setVisible(true);
		}

		// While isActivityStopped reports true, the fragment is not popped.
		if (!isActivityStopped())
			super.onBackPressed();
	}

	@Override
	public void onFrameClicked(String frameId, String categoryId) {
		Fragment activeFragment = CurrentFragmentHelper.getActiveFragment(this);
		if (activeFragment instanceof PicEditorFrameSearchResultsFragment) {
			((PicEditorFrameSearchResultsFragment) activeFragment).resetStep();
		}

		// Read before collapsing, since collapsing the SearchView clears its text.
		savedQuery = searchView.getQuery().toString();

		// Passing true stops the collapse listener from popping the results fragment, which stays
		// under the preview for the way back.
		collapseSearchMenuHelper(true);
		searchMenuItem.setVisible(false);

		CurrentFragmentHelper.transactAddFragment(
				this,
				fragContainerId,
				PicEditorFramePreviewFragment.newInstance(frameId, categoryId),
				"PicEditorFramePreview", true, false);
	}

	@Override
	public void onFrameDetailClicked(String categoryId) {
		CurrentFragmentHelper.transactAddFragment(
				this,
				fragContainerId,
				PicEditorFrameCatDetailsFragment.newInstance(categoryId),
				"FrameCatDetailsFragment", true, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.velderex_store_action_bar, menu);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		searchMenuItem = menu.findItem(R.id.action_search);
		// searchView and searchMenuItem are first set here; the handler, onFrameClicked,
		// onBackPressed and repeatAPIRequest read searchView afterwards.
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				// Returning false keeps the SearchView's default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// An emptied box posts nothing; a message already pending still fires, and the
				// handler finds the box blank.
				if (!query.isEmpty()) {
					// restart the delay so the search runs only after typing stops
					waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
					waitForTypingFinishHandler.sendEmptyMessageDelayed(
							TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
				}

				return false;
			}
		});

		// Assign the listener to that action item
		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// A collapse made by the user pops the back stack to leave the search
						// results.
						if (!backPressDisabled) {
							// restore to real cat list
							getSupportFragmentManager().popBackStack();
							toolbar.setTitle(R.string.text_velderex_store);
						}

						// Returning true lets the collapse go ahead.
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}
				});

		return true;
	}

	private void collapseSearchMenuHelper(boolean disableBackPress) {
		// Set before collapsing, because onMenuItemActionCollapse reads it when the collapse runs.
		this.backPressDisabled = disableBackPress;
		searchMenuItem.collapseActionView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		case R.id.action_search: {

			toolbar.setTitle(R.string.text_search_text);

			Fragment currentFrag = CurrentFragmentHelper.getActiveFragment(this,
					fragContainerId);

			// Tapping search while results are shown adds no second results fragment.
			if (!(currentFrag instanceof PicEditorFrameSearchResultsFragment)) {

				CurrentFragmentHelper
						.transactAddFragment(
								this,
								fragContainerId,
								PicEditorFrameSearchResultsFragment.newInstance(),
								"SearchResultsFragment", true, false);
			}

			result = true;
			break;
		}

		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Fetches one page of up to 3 frames starting at offset skip. An empty query, or a closed
	 * results list, returns without a request. The tag must match the one used when the results
	 * fragment is added.
	 */
	public void doMySearch(String query, final int skip) {
		if (query.length() == 0) {
			return;
		}

		final Fragment frag = getSupportFragmentManager().findFragmentByTag(
				"SearchResultsFragment");
		// A search that fires after the results were closed has nowhere to show its reply.
		if (frag == null) {
			return;
		}

		RequestParams params = new RequestParams();

		params.put("keyword", query);
		params.put("row", 3);
		params.put("skip", skip);

		// Each callback casts the fragment found above; its paging state (step, hasMore, loading)
		// is kept in step with the reply.
		VolleyRestClientUtils.get(getString(R.string.url_pm_para_frame_search),
				"EditorFrameFragment", params,
				true, false, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						((PicEditorFrameSearchResultsFragment) frag).setLoading(false);
						try {
							String status = response.getString("status");
							if ("000".equals(status)) { // FOUND_SOMETHING
								JSONArray dataArray = response.getJSONObject(
										"items").getJSONArray("frames");
								if (frag != null) {
									// A successful reply clears any pending justReturned.
									justReturned = false;

									// skip 0 is a new search, so the fragment's list and
									// savedSearchResults are replaced; a larger skip is a
									// load-more and both are appended to.
									if (skip == 0) {
										((PicEditorFrameSearchResultsFragment) frag)
												.updateSearchResults(dataArray);
										// clear the old data, and add fresh new
										// data

										savedSearchResults = dataArray;
									} else { // skip>0 load more scenario, we
										// need to
										// append data on top of old data
										((PicEditorFrameSearchResultsFragment) frag)
												.appendSearchResults(dataArray);
										// append data to older ones
										try {
											for (int i = 0; i < dataArray
													.length(); i++) {
												savedSearchResults
														.put(dataArray
																.getJSONObject(i));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								((PicEditorFrameSearchResultsFragment) frag)
										.incrementStep();

								((PicEditorFrameSearchResultsFragment) frag)
										.loadSucceed();

								// An empty page ends paging, after the step has already been
								// advanced and the load marked as succeeded.
								if (dataArray.length() == 0) {
									// auto final the search results list
									((PicEditorFrameSearchResultsFragment) frag)
											.setHasMore(false);
								}
							} else if ("003".equals(status)) { // NO_FRAMES_AVAILABLE
								((PicEditorFrameSearchResultsFragment) frag)
										.setHasMore(false);
								((PicEditorFrameSearchResultsFragment) frag)
										.loadSucceed();
								// Status "003" also ends paging, but counts as a finished load and
								// not as a failure.
								Log.e("EditorFrameFragment", "frame search found nothing");
							} else { // any other status is treated as a failure
								((PicEditorFrameSearchResultsFragment) frag)
										.loadFailed();
								Log.e("EditorFrameFragment", "unknown status");
							}
						} catch (Exception e) {
							// A missing field or a failed append is reported as a failed load;
							// finishLoadScreen below still runs on every onSuccess path.
							Log.e("EditorFrameFragment",
									"Exception:" + e.getMessage());
							((PicEditorFrameSearchResultsFragment) frag)
									.loadFailed();
						}

						((PicEditorFrameSearchResultsFragment) frag)
								.finishLoadScreen();
					}

					@Override
					public void onJSONError(String errorMsg) {
						// The fragment is marked failed and no longer loading; this path does not
						// call finishLoadScreen.
						Log.e("JSON_Error", errorMsg);
						((PicEditorFrameSearchResultsFragment) frag)
								.loadFailed();
						((PicEditorFrameSearchResultsFragment) frag).setLoading(false);
					}

					@Override
					public void onFailure(String message,
							int responseCode, Map<String, String> headers, byte[] errorResponse
							) {
						// The message can be null, so it is logged only when present.
						if (message != null) {
							Log.e("query_failure", message);
						}
						((PicEditorFrameSearchResultsFragment) frag)
								.loadFailed();
						((PicEditorFrameSearchResultsFragment) frag).setLoading(false);
					}
				});
	}

	public void repeatAPIRequest(int skip) {
		// Runs the search for the text now in the box at the given offset.
		doMySearch(searchView.getQuery().toString(), skip);
	}

	/**
	 * Resets the visible results fragment's paging before asking for the first page, which then
	 * replaces savedSearchResults.
	 */
	private void triggerSearch(String query) {

		if (!query.isEmpty()) {

			Fragment activeFragment = CurrentFragmentHelper
					.getActiveFragment(this);

			if (activeFragment instanceof PicEditorFrameSearchResultsFragment) {
				PicEditorFrameSearchResultsFragment frag = ((PicEditorFrameSearchResultsFragment) activeFragment);
				frag.resetStep();
				frag.setHasMore(true);
				frag.initialLoadScreen();
			}
			// send network request
			doMySearch(query, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Forwards the activity lifecycle to the ad object, when there is one.
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.resume(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.pause(this);
		}
	}

	@Override
	public void onDestroy() {
		try {
		// Any exception during teardown is logged to Crashlytics and does not propagate.
		super.onDestroy();
		// Drops the reference so it does not outlive this activity.
		waitForTypingFinishHandler = null;
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.destroy(this);
		}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the array itself: a caller sees later appends, but a new skip-0 search puts a
	 * different array in the field.
	 */
	public JSONArray getSavedResults() {
		return savedSearchResults;
	}

	@Override
	public void onRewarded(RewardItem reward) {
		// onRewardedVideoCompleted also enables the download, so both may fire for one video.
		enableDownload();
	}

	private void enableDownload() {
		// Uses the tag the preview is added with in onFrameClicked; with no preview open nothing
		// happens.
		Fragment fragFrame = getSupportFragmentManager().findFragmentByTag("PicEditorFramePreview");
		if (fragFrame != null) {
			PicEditorFramePreviewFragment fragFramePreview = (PicEditorFramePreviewFragment) fragFrame;
			fragFramePreview.enableDownload();
		}
	}

	private void enableEmergencyDownload() {
		Fragment fragFrame = getSupportFragmentManager().findFragmentByTag("PicEditorFramePreview");
		// Used when no ad could be loaded; it sets the preview's button text and does not call
		// enableDownload.
		if (fragFrame != null && fragFrame instanceof PicEditorFramePreviewFragment) {
			((PicEditorFramePreviewFragment) fragFrame).enableDownloadBtnText();
		}
	}

	@Override public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		// The ad is shown at once only when the overlay is up; a load started by onCreate or after
		// a close just stays ready for the next showRewardVideo.
		if (adLoadingWaitLayout.getVisibility() == View.VISIBLE) {
			adLoadingWaitLayout.setVisibility(View.GONE);
			if (mRewardedVideoAd != null) {
				mRewardedVideoAd.show();
			}
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// Hides the overlay if it is up, and sets the fallback button text whether or not the user
		// was waiting.
		if (adLoadingWaitLayout.getVisibility() == View.VISIBLE) {
			adLoadingWaitLayout.setVisibility(View.GONE);
		}
		enableEmergencyDownload();
	}

	@Override public void onRewardedVideoAdOpened() {
	}
	@Override public void onRewardedVideoStarted() {
	}
	@Override public void onRewardedVideoAdClosed() {
		// Loads the next ad right away, so a later showRewardVideo can show it without waiting.
		loadAd();
	}

	@Override
	public void onRewardedVideoCompleted() {
		enableDownload();
	}
}
