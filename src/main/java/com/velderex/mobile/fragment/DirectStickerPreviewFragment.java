/*
 * Shows the preview screen for one sticker category id and lets the user obtain it. Creating the
 * view calls loadData, which fetches the category details, sets the banner, title, price and
 * button state, and rewrites the cached ShopStickerDetail rows that a CursorLoader feeds to the
 * grid. A tap on the download button goes through processDownload. It can send a user without a
 * session to login, call doBuy for a server purchase, call downloadFinished directly, or ask the
 * hosting StickerActivity for a reward video. downloadFinished saves the category and its stickers
 * into the local StickerCategory and Sticker tables. The fields vPrice, stickerCategory and
 * listStickers are filled by loadData's success callback and read by the download path, so that
 * path depends on loadData having succeeded first.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.activity.StickerActivity;
import com.velderex.mobile.adapter.ShopStickerPreviewAdapter;
import com.velderex.mobile.data.ShopStickerDetail;
import com.velderex.mobile.data.Sticker;
import com.velderex.mobile.data.StickerCategory;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader callbacks deliver the cached sticker rows for this category, and the click listener
 * handles the download button only.
 */
public class DirectStickerPreviewFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private ImageView banner;
    private TextView title, price, credit, stickerText;
    /**
     * Row for the StickerCategory table built from the detail response. It stays null until
     * loadData succeeds, and it is set back to null if a required JSON field is missing, which
     * makes downloadFinished skip the local database write.
     */
    private ContentValues stickerCategory;
    private Button btnDownload;
    private ShopStickerPreviewAdapter shopStickerPreviewAdapter;
    private Toolbar toolbar;
    /**
     * Category id taken from the arguments. It is used as the request parameter, the loader's
     * selection argument, and the categoryid stored with each sticker.
     */
    private String stcatid;

    /**
     * Request code passed to the login page; onActivityResult matches it to run processDownload
     * again once login returns RESULT_OK.
     */
    private final int REQ_LOGIN_DOWNLOAD = 11;
    private RelativeLayout titlePriceLayout, titlePriceAltLayout;
    /**
     * Rows for the Sticker table, one per entry of the response's "item" array, written only by
     * downloadFinished.
     */
    private List<ContentValues> listStickers;
    /**
     * Set to true once the background rewrite of the cached detail rows has finished.
     * onLoadFinished reads it to decide how an empty cursor is shown.
     */
    private boolean dataRefreshed;
    /**
     * Dialog shown by doBuy, kept in a field so that downloadFinished and buyItemFailed can
     * dismiss it from the purchase callbacks. It is separate from the local dialog in loadData.
     */
    ProgressDialog progressDialog;
    /**
     * 1 when the pack counts as owned. With a session the server's "bought" value is used; without
     * one, the value comes from searchForThisInCursor.
     */
    private int isBought;

    /**
     * True only when the detail response contains unlockedWithAds equal to 1.
     */
    private boolean unlockThisFrameAfterWatchingAd;

    /**
     * The id travels in the argument bundle, so onCreateView can read it back even after the
     * framework recreates the fragment.
     */
    public static DirectStickerPreviewFragment newInstance(final String stcatid) {
        Bundle b = new Bundle();
        DirectStickerPreviewFragment directStickerPreviewFragment = new DirectStickerPreviewFragment();
        b.putString("stcatid", stcatid);
        directStickerPreviewFragment.setArguments(b);
        return directStickerPreviewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null or empty id is logged and replaced by a fixed fallback id, so the request and
        // loader query below always receive a non-empty value.
        stcatid = getArguments().getString("stcatid");
        if (stcatid == null || stcatid.isEmpty()) {
            Crashlytics.log(Log.ERROR, this.getClass().getSimpleName(), " stcatid is " + (stcatid == null ? "null" : "empty"));
            stcatid = "158";
        }
        return inflater.inflate(R.layout.fragment_shop_sticker_preview, container, false);
    }

    private ProgressBar progressBarMain;
    private RecyclerView gridStickerPreview;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("shop sticker preview");
        banner = (ImageView) view.findViewById(R.id.sticker_preview_banner);
        title = (TextView) view.findViewById(R.id.title);
        price = (TextView) view.findViewById(R.id.price);
        credit = (TextView) view.findViewById(R.id.credit);
        btnDownload = (Button) view.findViewById(R.id.btn_download);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        btnDownload.setOnClickListener(this);

        titlePriceLayout = (RelativeLayout) view.findViewById(R.id.title_price_layout);
        titlePriceAltLayout = (RelativeLayout) view.findViewById(R.id.title_price_alt_layout);
        // Both price layouts start hidden, and loadData's response decides which one, if any,
        // becomes visible.
        titlePriceLayout.setVisibility(View.GONE);
        titlePriceAltLayout.setVisibility(View.GONE);

        stickerText = (TextView) view.findViewById(R.id.tvStickerText);

        progressBarMain = (ProgressBar) view.findViewById(R.id.pbDsLoading);
        gridStickerPreview = (RecyclerView) view.findViewById(R.id.gridStickerPreview);

        int space = getResources().getDimensionPixelSize(R.dimen.default_small_margin);
        int bannerSize = getResources().getDimensionPixelSize(R.dimen.sticker_image_size);

        // The banner is sized to a square of sticker_image_size on each side by editing its
        // existing layout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        params.width = bannerSize;
        params.height = bannerSize;

        // Spacing is set for 3 columns, which matches the span count of the GridLayoutManager
        // below.
        gridStickerPreview.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));
        gridStickerPreview.setHasFixedSize(true);
        // The adapter starts with no cursor; onLoadFinished supplies rows through swapCursor.
        shopStickerPreviewAdapter = new ShopStickerPreviewAdapter(getActivity(), null);
        gridStickerPreview.setAdapter(shopStickerPreviewAdapter);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // Spans are counted out of 3. A row of view type 111 or 222 fills the whole width, and
        // every other row takes one cell. For example, a full-width item at position 0 is followed
        // by stickers three to a row. After onDestroyView nulls the adapter, every position gets
        // span 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (shopStickerPreviewAdapter != null) {
                    switch (shopStickerPreviewAdapter.getItemViewType(position)) {
                        // these view types take the full row
                        case 111:
                        case 222:
                            return 3;
                        default:
                            return 1;
                    }
                } else {
                    return 1;
                }
            }
        });

        gridStickerPreview.setLayoutManager(layoutManager);

        // Both requests are asynchronous, and they only touch views in their callbacks.
        loadData();

        setMyCredit();
    }

    /**
     * Fetches the user's credit and shows it. profileid is sent only when a session exists, and
     * photo and popular are always 0. The request is tagged "DirectStickerPreview", so onStop
     * cancels it. Only a "000" status updates the text; other statuses, JSON errors and failures
     * leave it unchanged.
     */
    private void setMyCredit() {
        RequestParams params = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
        }
        params.put("photo", 0);
        params.put("popular", 0);

        VolleyRestClientUtils.get(getString(R.string.api_my_credit),
                "DirectStickerPreview", params, true, true, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            if ("000".equals(response.getString("status"))) {
                                // The callback can arrive after the screen has gone away, so views
                                // are only touched while the activity is still active.
                                if (!isActivityActive()) {
                                    return;
                                }
                                // The raw credit string is passed through Utils.thousandFormat
                                // before it is displayed.
                                credit.setText(Utils.thousandFormat(response.getString("credit")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onJSONError(String result) {

                    }

                    @Override
                    public void onFailure(String failureCode, int statusCode, Map<String, String> headers, byte[] errorResponse) {

                    }
                });
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Loader id 0 uses this fragment's callbacks. The selection argument comes from stcatid,
        // which onCreateView has already set.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects every column of the cached detail rows for this category, ordered by _id
        // ascending.
        return new CursorLoader(getActivity(),
                ShopStickerDetail.CONTENT_URI,
                new String[]{"*"},
                "stcatid=?",
                new String[]{stcatid},
                "shopstickerdetail._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // When the cursor is empty and the refresh has not finished yet, switchView is called with
        // the grid first and the progress bar second, the reverse of the non-empty case. An empty
        // cursor after the refresh leaves the views as they are.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(gridStickerPreview, progressBarMain);
            }
        } else {
            switchView(progressBarMain, gridStickerPreview);
        }

        // Every result, including an empty one, is handed to the adapter.
        shopStickerPreviewAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns 1 as soon as any Sticker row has a categoryid equal to the target parsed as an
     * integer, otherwise 0. For example, target "42" with a stored row of categoryid 42 gives 1.
     * Stickers saved by downloadFinished are what make a pack count as owned here for users
     * without a session. The cursor is closed on both return paths.
     */
    private int searchForThisInCursor(String target) {
        ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
        Cursor cursor = resolver.query(Sticker.CONTENT_URI, new String[]{"categoryid"}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndex("categoryid")) == Integer.valueOf(target)) {
                    cursor.close();
                    return 1;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return 0;
    }

    /**
     * Requests the category details and drives all of the header and button setup from the
     * response. The local progress dialog is dismissed at the end of onSuccess and in both error
     * callbacks. Any exception inside onSuccess is logged and does not stop the dismissal.
     */
    protected void loadData() {

        RequestParams requestParams = new RequestParams();
        requestParams.put("stcat", stcatid);
        final ProgressDialog progressDialog = showProgressDialog(null, getFormattedString(R.string.contacting_server, R.string.apps_name));
        VolleyRestClientUtils.get(getString(R.string.api_detail_sticker), "DirectStickerPreview", requestParams, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    new StringBuilder("response:").append(response);
                    // Views are updated only for status "000" while the activity is active; every
                    // other case shows the network error toast.
                    if ("000".equals(response.getString("status")) && isActivityActive()) {
                        try {
                            Glide.with(getActivity()).load(response.getString("preview_image")).into(banner);

                            // A non-empty description is appended to the title, so title "Cats"
                            // with desc "Cute" shows "Cats : Cute" in both the text view and the
                            // screen title.
                            String desc = response.getString("desc");
                            if (desc.length() > 0) {
                                title.setText(response.getString("title") + " : " + desc);
                                setTitle(response.getString("title") + " : " + desc);
                            } else {
                                title.setText(response.getString("title"));
                                setTitle(response.getString("title"));
                            }
                            // The price is kept as a string, and both "0" and "" are treated as
                            // free when choosing the labels.
                            vPrice = response.getString("price");
                            new StringBuilder().append(vPrice);
                            // show/hide title price layout
                            if (vPrice.equals("0") || vPrice.equals("")) {
                                titlePriceAltLayout.setVisibility(View.VISIBLE);
                                price.setText("FREE");
                            } else {
                                titlePriceLayout.setVisibility(View.VISIBLE);
                                price.setText(vPrice);
                            }

                            // Resets the name and price that doBuy sends with its analytics event.
                            // Nothing else in this class assigns them.
                            LocItemName = "";
                            LocPrice = "0";
                            if (VeldeRexApp.getInstance().getSession() != null) {
                                // A logged-in user's ownership comes from the server; otherwise it
                                // is inferred from the stickers stored locally.
                                isBought = response.getInt("bought");
                            } else {
                                isBought = searchForThisInCursor(stcatid);
                            }

                            new StringBuilder("isBought:").append(isBought);
                            // The has() check turns a missing key into false instead of a
                            // JSONException.
                            unlockThisFrameAfterWatchingAd = response.has("unlockedWithAds") && response.getInt("unlockedWithAds") == 1;
                            new StringBuilder().append(unlockThisFrameAfterWatchingAd);

                            // Three button states are possible. Owned packs hide both price
                            // layouts and disable the button. An ad-unlockable pack with price 0
                            // gets the alternate layout, the ad hint and the "download now" label,
                            // but only while ads are shown. Every other pack shows the price
                            // layout with a free or paid label, and the button is enabled.
                            if (isBought == 1) {
                                titlePriceAltLayout.setVisibility(View.GONE);
                                titlePriceLayout.setVisibility(View.GONE);
                                btnDownload.setText(R.string.btn_downloaded);
                                btnDownload.setEnabled(false);
                            } else if (unlockThisFrameAfterWatchingAd && Integer.valueOf(vPrice) == 0
                                    && VeldeRexApp.getInstance().shouldShowAds()) {
                                // The label set here is not btn_download_free, so a tap in this
                                // state goes to the reward video branch of processDownload.
                                titlePriceAltLayout.setVisibility(View.VISIBLE);
                                titlePriceLayout.setVisibility(View.GONE);
                                stickerText.setText(R.string.get_this_frame_by_watching_ad);
                                btnDownload.setText(R.string.btn_download_now);
                            } else {
                                titlePriceAltLayout.setVisibility(View.GONE);
                                titlePriceLayout.setVisibility(View.VISIBLE);

                                // Here "0" and "" give the free label. The free label is the one
                                // processDownload compares against to choose the purchase or
                                // direct-save path.
                                if (vPrice.equals("0") || vPrice.equals("")) {
                                    btnDownload.setText(R.string.btn_download_free);
                                } else {
                                    btnDownload.setText(R.string.download_this_pack);
                                }
                                btnDownload.setEnabled(true);
                            }

                            try {
                                // The sorting value is the largest existing sorting plus one, so
                                // the new category comes first under "sorting DESC". For example,
                                // if the highest value is 7, the new category gets 8. If the table
                                // is empty, no sorting key is put.
                                stickerCategory = new ContentValues();
                                stickerCategory.put("_id", response.getString("itemid"));
                                new StringBuilder("categoryId:").append(response.getString("itemid"));
                                stickerCategory.put("name", response.getString("title"));
                                stickerCategory.put("price", response.getString("price"));
                                stickerCategory.put("image", response.getString("image"));

                                // for ordering
                                ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                // The limit is passed inside the sort-order string, so only the
                                // top row is read.
                                Cursor cursor = resolver.query(StickerCategory.CONTENT_URI, new String[]{"sorting"}, null, null, "sorting DESC LIMIT 1");
                                if (cursor != null && cursor.moveToFirst()) {
                                    int largestSort = cursor.getInt(cursor.getColumnIndex("sorting"));
                                    stickerCategory.put("sorting", largestSort + 1);
                                }
                                cursor.close();
                            } catch (JSONException e) {
                                    new StringBuilder("JSONException:").append(e.getMessage());
                                stickerCategory = null;
                            }

                            // A missing "item" key throws here, and the enclosing catch logs the
                            // exception while the header already shows the response.
                            final JSONArray stickers = response.getJSONArray("item");

                            if (stickers != null && stickers.length() > 0) {
                                // Each sticker row takes its _id from itemid and its name from
                                // title, and carries this fragment's stcatid as categoryid.
                                listStickers = new ArrayList<>();
                                for (int i = 0; i < stickers.length(); i++) {
                                    JSONObject item = (JSONObject) stickers.get(i);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("_id", item.getString("itemid"));
                                    contentValues.put("categoryid", stcatid);
                                    contentValues.put("file", item.getString("file"));
                                    contentValues.put("name", item.getString("title"));
                                    listStickers.add(contentValues);
                                }

                                // The cached detail rows are rewritten off the main thread. After
                                // that, onPostExecute marks the refresh as done and records this
                                // class name with VeldeRexApp.setRefreshed.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Rows come from ShopStickerDetail.fromJSONArray using the
                                        // same array, the category id and the price. An empty list
                                        // leaves the existing cache untouched.
                                        List<ContentValues> contentValuesList = ShopStickerDetail.fromJSONArray(stickers, stcatid, vPrice);
                                        if (contentValuesList.size() > 0) {
                                            try {
                                                ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                                // Old rows for this category are deleted first, so a
                                                // repeated load does not leave duplicates next to
                                                // the new batch.
                                                resolver.delete(ShopStickerDetail.CONTENT_URI, "stcatid=?", new String[]{stcatid});
                                                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                                for (int i = 0; i < contentValuesList.size(); i++) {
                                                    operations.add(ContentProviderOperation.newInsert(ShopStickerDetail.CONTENT_URI).withValues(contentValuesList.get(i)).build());
                                                }
                                                // The inserts go to the provider authority as one
                                                // batch; any exception is only logged.
                                                resolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                            } catch (RemoteException e) {
                                                Log.e("DirectStickerPreview", "RemoteException:" + e.getMessage());
                                            } catch (OperationApplicationException e) {
                                                Log.e("DirectStickerPreview", "OperationApplicationException:" + e.getMessage());
                                            } catch (Exception e) {
                                                Log.e("DirectStickerPreview", "Exception:" + e.getMessage());
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        dataRefreshed = true;
                                        // record that this fragment has refreshed the data
                                        VeldeRexApp.getInstance().setRefreshed(DirectStickerPreviewFragment.this.getClass().getName());
                                    }
                                }.execute();
                            } else {
                                // An empty sticker array is reported as a network error, even
                                // though the header was already filled in.
                                showToast(getFormattedString(R.string.prompt_network_error, R.string.apps_name), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            Log.e("DirectStickerPreview", "Exception:" + e.getMessage());
                        }
                    } else {
                        showToast(getFormattedString(R.string.prompt_network_error, R.string.apps_name), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    Log.e("DirectStickerPreview", "Exception:" + e.getMessage());
                    showToast(getFormattedString(R.string.prompt_network_error, R.string.apps_name), Toast.LENGTH_SHORT);
                }

                // dismiss dialog
                dismissProgressDialog(progressDialog);
            }

            @Override
            public void onJSONError(String result) {
                dismissProgressDialog(progressDialog);
                showToast(getFormattedString(R.string.prompt_network_error, R.string.apps_name), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(String failureCode, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                dismissProgressDialog(progressDialog);
                showToast(getFormattedString(R.string.prompt_network_error, R.string.apps_name), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * After this runs, the button carries the btn_download_free label, so the next tap takes the
     * purchase or direct-save path instead of the reward video.
     */
    public void enableDownload(){
        stickerText.setText(R.string.watch_ad_to_download_sticker);
        changeButtonTextToDL();
    }

    public void changeButtonTextToDL(){
        btnDownload.setText(R.string.btn_download_free);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels in-flight requests carrying this tag, which the two GET requests in this class
        // use.
        VolleyRestClientUtils.cancelAllRequest("DirectStickerPreview");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this point the span lookup sees a null adapter and returns 1 for every position.
        gridStickerPreview.getRecycledViewPool().clear();
        shopStickerPreviewAdapter = null;
        gridStickerPreview= null;

    }

    /**
     * Marks the pack as downloaded and shows a dialog whose OK button calls
     * StickerActivity.returnToOriginFrag. The credit is refetched only when refreshCredit is true.
     * The category and sticker rows kept from loadData are then saved locally, but only when both
     * exist and the list is not empty.
     */
    private void downloadFinished(boolean refreshCredit) {
        btnDownload.setText(R.string.btn_downloaded);
        btnDownload.setEnabled(false);
        dismissProgressDialog(progressDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.btn_downloaded)
                .setMessage(getFormattedString(R.string.thank_you_sticker, R.string.sticker_name))
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((StickerActivity) getActivity()).returnToOriginFrag();
                    }
                }).create();
        builder.show();

        if (refreshCredit) {
            setMyCredit();
        }
        new StringBuilder().append(VeldeRexApp.getInstance().getSession()).append(" ").append(VeldeRexApp.getInstance().getSessionTemp());


        // write into db

        if (stickerCategory != null && listStickers != null && listStickers.size() > 0) {
            ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentValues values = null;
            try {
                // The category is inserted on its own before the sticker batch. An exception from
                // this insert skips the sticker batch, and the exception is only logged.
                resolver.insert(StickerCategory.CONTENT_URI, stickerCategory);
                new StringBuilder("categorySaved").append(stickerCategory.get("name")).append(", sorting:").append(stickerCategory.get("sorting"));

                for (int i = 0; i < listStickers.size(); i++) {
                    values = listStickers.get(i);
                    operations.add(ContentProviderOperation
                            .newInsert(Sticker.CONTENT_URI)
                            .withValues(values)
                            .build());
                }
                new StringBuilder("listStickers saved:").append(listStickers.size());
                resolver.applyBatch("com.velderex.mobile.contentprovider", operations);
            } catch (RemoteException e) {
                Log.e("DirectStickerPreview", "RemoteException:" + e.getMessage());
            } catch (OperationApplicationException e) {
                Log.e("DirectStickerPreview", "OperationApplicationException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("DirectStickerPreview", "OperationApplicationException:" + e.getMessage());
            } finally {
                // The operation list is cleared whether or not the batch succeeded.
                operations.clear();
            }
        }
    }


    /**
     * Records an analytics event, sends a tracking event only when the host is a ShopActivity, and
     * then posts the purchase request for stcatid with devType 2. The progress dialog goes into
     * the field, so every callback path can dismiss it.
     */
    private void doBuy() {
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Shop Purchase");
        params.put("Name", LocItemName);
        params.put("Category", "Sticker");
        params.put("Credits", LocPrice);
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        try {
            JSONObject data = new JSONObject();
            data.put("Mixcredit Category", "Sticker");
            data.put("Item ID", stcatid);
            data.put("MixCredit Spent", vPrice);
            if (getActivity() instanceof ShopActivity) {
                ((ShopActivity) getActivity()).trackEvent("MixCredit Usage", data, null);
            }
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }


        RequestParams requestParams = new RequestParams();
        requestParams.put("stcat", stcatid);
        requestParams.put("devType", 2);

        progressDialog = showProgressDialog(null, getFormattedString(R.string.transaction_processing, R.string.sticker_name));

        VolleyRestClientUtils.post(getString(R.string.api_buy_sticker), requestParams, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                new StringBuilder("response:").append(response);
                // Callbacks that arrive after the fragment is detached do nothing, so they never
                // touch views or getActivity().
                if (!isAdded()) {
                    return;
                }
                try {
                    String status = response.getString("status");
                    // Status "000" or "013" completes the download and refreshes the credit. "003"
                    // shows the not-enough-credit toast. "012" offers to open MainActivity with
                    // targetLeftMenu 10 and finish this activity. Any other status is treated as a
                    // failure.
                    if ("000".equals(status) || "013".equals(status)) {
                        downloadFinished(true);
                    } else if ("003".equals(status)) {
                        dismissProgressDialog(progressDialog);
                        showToast(getString(R.string.not_enough_credit), Toast.LENGTH_SHORT);
                    } else if ("012".equals(status)) {
                        dismissProgressDialog(progressDialog);
                        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.you_need_mixcredit)).setPositiveButton(getString(R.string.okay),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        intent.putExtra("targetLeftMenu", 10);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    } else {
                        buyItemFailed();
                    }

                    Cursor c = getActivity().getContentResolver().query(
                            StickerCategory.CONTENT_URI,
                            StickerCategory.COLUMNS,
                            null, null, "sorting DESC");
                    new StringBuilder().append(c.getCount());
                    c.close();
                } catch (Exception e) {
                    new StringBuilder("Exception:").append(e.getMessage());
                    // Any exception, including a response without "status", ends as a failed
                    // purchase.
                    buyItemFailed();
                }
            }

            @Override
            public void onJSONError(String result) {
                if (!isAdded()) {
                    return;
                }
                buyItemFailed();
            }

            @Override
            public void onFailure(String failureCode, int statusCode, Map<String, String> headers, byte[] errorResponse) {
                new StringBuilder("Failed code : ").append(statusCode).append(", error : ").append(failureCode);
                if (!isAdded()) {
                    return;
                }
                buyItemFailed();
            }
        });
    }

    /**
     * Dismisses the purchase dialog and shows the network error toast; it is shared by all
     * purchase failure paths.
     */
    private void buyItemFailed() {
        dismissProgressDialog(progressDialog);
        showToast(getFormattedString(R.string.prompt_network_error, R.string.sticker_name), Toast.LENGTH_SHORT);
    }

    /**
     * Stays "" until loadData reads the price from the response.
     */
    String vPrice = "";
    private final String FLAG_STICKER = "2";

    @Override
    public void onClick(View v) {
        if (v == btnDownload) {
            processDownload();
        }
    }

    /**
     * A user without a session is sent to login only when the price is above zero. Otherwise the
     * button label decides the path. The btn_download_free label either buys through the server
     * with a session, or saves locally without crediting. Any other label asks StickerActivity for
     * a reward video. For example, with no session and vPrice "50", the user goes to login, and
     * onActivityResult retries this method after RESULT_OK.
     */
    private void processDownload() {
        if (VeldeRexApp.getInstance().getSession() == null && Integer.valueOf(vPrice) > 0) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_DOWNLOAD);
        } else {
            if (btnDownload.getText().equals(getString(R.string.btn_download_free))) {
                if (VeldeRexApp.getInstance().getSession() != null) {
                    doBuy();
                } else {
                    downloadFinished(false);
                }
            } else {
                ((StickerActivity)getActivity()).showRewardVideo();
            }
        }
    }


    /**
     * Sent as the name and credits of doBuy's analytics event; loadData resets them to these same
     * values.
     */
    private String LocItemName = "";
    private String LocPrice = "0";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login result with REQ_LOGIN_DOWNLOAD retries the download; every other
        // result goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_LOGIN_DOWNLOAD: {
                    processDownload();
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
