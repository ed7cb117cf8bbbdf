/*
 * Shows sticker categories as tabs over a paged view, with one page per row of the StickerCategory
 * provider table. On each resume, loadSticker decides where the rows come from. When there is no
 * session and the local Sticker table already has rows, it starts the cursor loader at once.
 * Otherwise it fetches categories from the server, replaces the category and sticker tables in a
 * background task, and only then starts the loader. onLoadFinished hands the cursor to the
 * retained pager adapter and redraws every tab's icon with Glide, so the view setup in
 * onViewCreated has to run before any load completes.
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
import android.support.design.R;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.activity.StickerActivity;
import com.velderex.mobile.adapter.StickerCategoryPagerAdapter;
import com.velderex.mobile.data.Sticker;
import com.velderex.mobile.data.StickerCategory;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerCategoryFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private boolean restartFragment = false;
    private Cursor prevData = null;

    private RelativeLayout mainContent;
    private ProgressBar progressBar;
    private ImageButton btnMore;


    private ViewPager mViewPager;

    private TabLayout tabs;

    /**
     * Pixel sizes for the tab icons, set in onViewCreated from 60dp and 15dp. At a display density
     * of 2.0 they become 120 and 30 pixels.
     */
    private int indicatorIconSize, indicatorIconPadding;

    /**
     * Created once in onCreate and kept across configuration changes because the instance is
     * retained. Each new view is attached to it again in recreateView.
     */
    private StickerCategoryPagerAdapter stickerCategoryPagerAdapter;

    public StickerCategoryFragment() {

    }

    public static StickerCategoryFragment newInstance() {
        StickerCategoryFragment fragment = new StickerCategoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and with it the pager adapter and its cursor, when the
        // activity is recreated. onCreate then runs only once while the views are rebuilt.
        setRetainInstance(true);


        // Starts with no cursor; the category rows arrive later through onLoadFinished and
        // changeCursor.
        stickerCategoryPagerAdapter = new StickerCategoryPagerAdapter(getChildFragmentManager(), getActivity(), null);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2131493197, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("choose sticker");

        mainContent = (RelativeLayout) v.findViewById(R.id.container);
        progressBar = (ProgressBar) v.findViewById(2131297082);
        btnMore = (ImageButton) v.findViewById(2131296420);
        mViewPager = (ViewPager) v.findViewById(2131297419);
        tabs = (TabLayout) v.findViewById(2131297233);

        // Keeps one category page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);

        // Opens the shop on its sticker page. When the user comes back, onResume runs loadSticker
        // again, so the category list is checked again.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ShopActivity.class);
                i.putExtra("targetPage", "sticker");
                startActivityForResult(i, 0);
            }
        });

        // applyDimension multiplies the dp value by the display density, and rounding gives whole
        // pixels.
        indicatorIconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        indicatorIconPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));

        // The adapter gets the pager's id before recreateView attaches the adapter to the pager.
        stickerCategoryPagerAdapter.setViewPagerID(mViewPager.getId());
        recreateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Chooses between showing stored stickers and fetching fresh ones from the server; either way,
     * loader 0 is started once the data is ready.
     */
    private void loadSticker() {
        // Counts the stored sticker rows with a single count(*) column; an empty table gives 0.
        Cursor c = VeldeRexApp.getInstance().getContentResolver().query(Sticker.CONTENT_URI,
                new String[]{
                        "count(*) AS count"
                },
                null, null, null);
        c.moveToFirst();

        int rowCount = c.getInt(0);

        c.close();
        // Stored rows are used as they are only when there is no session and at least one sticker
        // row exists. With a session, or with an empty table, the server is asked. For example, no
        // session and 0 rows goes to the request branch.
        if (VeldeRexApp.getInstance().getSession() == null && rowCount != 0) {

            if (isActivityActive()) {

                // initLoader reuses loader 0 if it already exists, so calling it on every resume
                // does not create a second loader.
                getLoaderManager().initLoader(0, null, this);
                loadFinished();
            }

        } else {
            RequestParams params = new RequestParams();
            params.put("ncc", VeldeRexApp.getISO3Country());
            params.put("mcc", VeldeRexApp.sMCC);
            params.put("mnc", VeldeRexApp.sMNC);
            params.put("devType", 2);

            // Each callback returns early unless isActivityActive() reports true, so a response
            // arriving after the host has gone touches no views or loaders.
            VolleyRestClientUtils.get(getString(2131755105), "StickerCategoryFragment", params, true, true, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!isActivityActive()) {
                        return;
                    }

                    try {

                        final String status = response.getString("status");

                        // Only status "000" with a non-empty category array rewrites stored data.
                        // Any other status, an empty array, or an exception while reading the
                        // response ends in loadFinished without starting the loader.
                        if ("000".equals(status)) {
                            final JSONArray categories = response.getJSONArray("category");
                            if (categories != null && categories.length() > 0) {

                                // Parsing and provider writes run off the main thread. The loader
                                // is started in onPostExecute, back on the main thread, after both
                                // tables are written.
                                AsyncTask<Void, Void, Void> simpleWork = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<ContentValues> listCategory = new ArrayList<ContentValues>();
                                        List<ContentValues> listStickers = new ArrayList<ContentValues>();

                                        // Insert values for every category and its stickers are
                                        // built first, so the tables are touched only after the
                                        // whole response is read.
                                        for (int i = 0; i < categories.length(); i++) {
                                            try {
                                                JSONObject j = categories.getJSONObject(i);
                                                int categoryId = j.getInt("_id");

                                                ContentValues categoryCV = StickerCategory.fromJSONObject(j);
                                                // The response position becomes the sort key, and
                                                // the loader orders by sorting DESC. With three
                                                // categories, the one at index 2 is shown first and
                                                // the one at index 0 last.
                                                categoryCV.put("sorting", i);

                                                listCategory.add(categoryCV);

                                                // The category values are already added by this
                                                // point, so a category whose stamps array is missing
                                                // or bad is still stored, keeping only the stickers
                                                // read before the failure.
                                                JSONArray stamps = j.getJSONArray("stamps");

                                                for (int ix = 0; ix < stamps.length(); ix++) {
                                                    ContentValues stickerCV = Sticker.fromJSONObject(stamps.getJSONObject(ix), categoryId);
                                                    listStickers.add(stickerCV);
                                                }


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        try {
                                            ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                            ArrayList<ContentProviderOperation> bulk = new ArrayList<ContentProviderOperation>();

                                            // Old categories are deleted only when at least one
                                            // new category was parsed, so a response in which
                                            // every entry fails keeps the stored list.
                                            if (listCategory.size() > 0) {
                                                cr.delete(StickerCategory.CONTENT_URI, null, null);

                                                for (int i = 0; i < listCategory.size(); i++) {
                                                    ContentValues cv = listCategory.get(i);
                                                    bulk.add(ContentProviderOperation.newInsert(StickerCategory.CONTENT_URI)
                                                            .withValues(cv)
                                                            .build());
                                                }

                                                try {
                                                    // All category inserts go to the provider in one
                                                    // applyBatch call. A failure is logged, and the list
                                                    // is cleared either way so it can be reused for the
                                                    // stickers.
                                                    cr.applyBatch("com.velderex.mobile.contentprovider", bulk);
                                                } catch (RemoteException e) {
                                                    Log.e(StickerCategoryFragment.class.getName(),"RemoteException:" + e.getMessage());
                                                } catch (OperationApplicationException e) {
                                                    Log.e(StickerCategoryFragment.class.getName(),"OperationApplicationException:" + e.getMessage());
                                                } finally {
                                                    bulk.clear();
                                                }
                                            }

                                            // Stickers are replaced separately. If the response
                                            // has categories but no stamps, the new categories are
                                            // written while the old sticker rows stay.
                                            if (listStickers.size() > 0) {
                                                cr.delete(Sticker.CONTENT_URI, null, null);
                                                bulk.clear();

                                                for (int i = 0; i < listStickers.size(); i++) {
                                                    ContentValues cv = listStickers.get(i);
                                                    bulk.add(ContentProviderOperation.newInsert(Sticker.CONTENT_URI)
                                                            .withValues(cv)
                                                            .build());
                                                }

                                                try {
                                                    cr.applyBatch("com.velderex.mobile.contentprovider", bulk);
                                                } catch (RemoteException e) {
                                                    Log.e(StickerCategoryFragment.class.getName(),
                                                            "RemoteException:" + e.getMessage());
                                                } catch (OperationApplicationException e) {
                                                    Log.e(StickerCategoryFragment.class.getName(),
                                                            "OperationApplicationException:" + e.getMessage());
                                                } finally {
                                                    bulk.clear();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e(StickerCategoryFragment.class.getName(), "Exception:" + e.getMessage());
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        // The host may be gone by the time the background work
                                        // ends, so the loader is started only if
                                        // isActivityActive() reports true.
                                        if (isActivityActive()) {
                                            getLoaderManager().initLoader(0, null, StickerCategoryFragment.this);
                                            loadFinished();
                                        }
                                    }
                                };
                                simpleWork.execute();
                            } else {
                                loadFinished();
                            }
                        } else {
                            loadFinished();

                        }
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "Exception:" + e.getMessage());
                        loadFinished();
                    }
                }

                @Override
                public void onFailure(String errorResponse, int httpStatus, Map<String, String> headers, byte[] contents) {
                    if (!isActivityActive()) {
                        return;
                    }
                    loadFinished();
                }

                @Override
                public void onJSONError(String errorResponse) {
                    if (!isActivityActive()) {
                        return;
                    }
                    loadFinished();
                }

            });

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Category rows come back ordered by the sorting value written from the response order,
        // highest first.
        return new CursorLoader(getActivity(), StickerCategory.CONTENT_URI, StickerCategory.COLUMNS, null, null, "sorting DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps the progress bar for the content once rows arrive.
        switchView(progressBar, mainContent);

        // Tab icons are redrawn after the cursor changes so each tab index matches the adapter's
        // page for the new rows.
        stickerCategoryPagerAdapter.changeCursor(cursor);
        recreateTabLayout();
    }

    /**
     * Attaches the retained adapter to the new pager and lets the tabs follow the pager's pages.
     * It runs from onViewCreated each time the view is made.
     */
    private void recreateView() {
        mViewPager.setAdapter(stickerCategoryPagerAdapter);
        tabs.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the selected tab in step with a swipe.
                tabs.getTabAt(position).select();
                stickerCategoryPagerAdapter.getItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Gives each tab an ImageView as its custom view, reusing one already set, and loads the
     * adapter's page icon for that index into it.
     */
    private void recreateTabLayout() {

        int tabCount = tabs.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            View view = tabs.getTabAt(i).getCustomView();

            ImageView image = null;
            // A new icon view is a square of indicatorIconSize with indicatorIconPadding on every
            // side. At density 2.0 that is a 120-pixel square with 30 pixels of padding, leaving a
            // 60-pixel image area.
            if (view == null) {
                image = new ImageView(getContext());
                image.setLayoutParams(new ViewGroup.LayoutParams(indicatorIconSize, indicatorIconSize));
                image.setPadding(indicatorIconPadding, indicatorIconPadding, indicatorIconPadding, indicatorIconPadding);

                tabs.getTabAt(i).setCustomView(image);
            } else if (view instanceof ImageView) {
                image = (ImageView) view;
            }

            new StringBuilder("icon:").append(stickerCategoryPagerAdapter.getPageIcon(i));
            // Glide is bound to this fragment, so the load follows the fragment's lifecycle.
            Glide.with(this).load(stickerCategoryPagerAdapter.getPageIcon(i)).into(image);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void loadFinished() {
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(getActivity(), "Sticker List Page");

        // Runs on every resume, including the return from the shop, so the stored categories or
        // the server are checked again each time.
        loadSticker();

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Screen Name", "Sticker List Page");
            jsonObj.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

            // The screen event is sent only when the host is a StickerActivity.
            if (getActivity() instanceof StickerActivity) {
                ((StickerActivity) getActivity()).trackEvent("Screen", jsonObj, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onDestroy() {
        // Asks the adapter to clear its observer before the retained instance is finally
        // destroyed.
        stickerCategoryPagerAdapter.clearObserver();
        super.onDestroy();
    }
}
