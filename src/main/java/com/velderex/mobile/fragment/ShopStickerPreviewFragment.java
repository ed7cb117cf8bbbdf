/*
 * Shows one shop sticker category and lets the user get it. On view creation it asks the server
 * for the category details and fills in the banner, title, price and button. It caches that
 * category's sticker rows in a content provider, which a CursorLoader reads back into a
 * three-column preview grid. The same detail response also builds the category row and sticker
 * rows that are inserted into the local category and sticker tables after a purchase succeeds.
 * State set by loadData (vPrice, stickerCategory, listStickers, the button label) decides what
 * doDownload, doBuy and downloadFinished do later. A click made before the details arrive
 * therefore works with the initial values.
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
 * Gets loader callbacks for the cached detail rows of one category and is the click listener of
 * the download button.
 */
public class ShopStickerPreviewFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Request code for the login screen; onActivityResult matches it and retries the download once
     * login returns RESULT_OK.
     */
    private final int REQ_LOGIN_DOWNLOAD = 10;
    private ImageView banner;
    private TextView title;
    private TextView price;
    private TextView stickerText;
    private TextView credit;
    private Button btnDownload;
    private String stcatid;
    private Toolbar toolbar;

    private RelativeLayout titlePriceLayout;
    private RelativeLayout titlePriceAltLayout;
    /**
     * Price string from the latest detail response, with "" turned into "0". It starts empty,
     * doDownload sets it to "0" when it is not an integer, and it is passed to fromJSONArray and
     * sent as credits spent in doBuy.
     */
    String vPrice = "";

    private ProgressBar progressBarMain;
    private RecyclerView gridStickerPreview;
    /**
     * Set on the main thread once the background cache refresh finishes. Only while it is false
     * does an empty cursor call switchView with the grid first.
     */
    private boolean dataRefreshed;
    /**
     * Server "bought" flag; the value 1 disables the button with the already-bought label.
     */
    private int isBought;
    /**
     * Holds the purchase dialog so buyItemFailed and downloadFinished can dismiss it from
     * different callbacks; loadData keeps its own local dialog instead.
     */
    ProgressDialog progressDialog;
    private ShopStickerPreviewAdapter shopStickerPreviewAdapter;
    private final String FLAG_STICKER = "2";

    /**
     * Category row built from the detail response and inserted only after a successful purchase;
     * it is null when building it threw a JSONException.
     */
    private ContentValues stickerCategory;
    /**
     * Sticker rows for the local sticker table, filled from the same response; downloadFinished
     * inserts them only when the list is non-null and non-empty.
     */
    private List<ContentValues> listStickers;
    /**
     * True only when the response has "unlockedWithAds" equal to 1.
     */
    private boolean unlockThisFrameAfterWatchingAd = false;
    /**
     * These two are reset to "" and "0" here and on every detail response, and are the values sent
     * in the purchase analytics event.
     */
    private String LocItemName;
    private String LocPrice;

    /**
     * Public no-argument constructor so the framework can recreate the fragment; the category id
     * travels through the arguments set by newInstance.
     */
    public ShopStickerPreviewFragment() {
        LocItemName = "";
        LocPrice = "0";
    }

    /**
     * Stores the category id in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static ShopStickerPreviewFragment newInstance(String stcatid) {
        Bundle args = new Bundle();
        ShopStickerPreviewFragment fragment = new ShopStickerPreviewFragment();
        args.putString("stcatid", stcatid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs arguments to be set, as newInstance does; a fragment built any other way fails
        // here with a NullPointerException.
        stcatid = getArguments().getString("stcatid");
        if (stcatid == null || stcatid.isEmpty()) {
            // The bad id is logged to crash reporting before the fallback replaces it, so these
            // cases remain visible.
            Crashlytics.log(Log.ERROR, "ShopStickerPreviewFragment", " stcatid is "+ (stcatid == null ? "null": "empty"));
            // fall back to a default category
            stcatid = "158";
        }
        return inflater.inflate(R.layout.fragment_shop_sticker_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("shop sticker preview");
        banner = (ImageView) view.findViewById(R.id.banner);
        title = (TextView) view.findViewById(R.id.title);
        price = (TextView) view.findViewById(R.id.price);
        credit = (TextView) view.findViewById(R.id.mycredit);
        btnDownload = (Button) view.findViewById(R.id.btn_download);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        titlePriceLayout = (RelativeLayout) view.findViewById(R.id.titlePriceLayout);
        titlePriceAltLayout = (RelativeLayout) view.findViewById(R.id.titlePriceAltLayout);

        // Both price layouts stay hidden until the detail response decides which one, if any, to
        // show.
        titlePriceLayout.setVisibility(View.GONE);
        titlePriceAltLayout.setVisibility(View.GONE);
        stickerText = (TextView) view.findViewById(R.id.txtShopStickerTitle);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        // The title stays blank until the detail response supplies it.
        setTitle("");

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        btnDownload.setOnClickListener(this);
        progressBarMain = (ProgressBar) view.findViewById(R.id.progressMain);
        gridStickerPreview = (RecyclerView)view.findViewById(R.id.gridStickerPreview);

        int space = getResources().getDimensionPixelSize(R.dimen.dp_2);

        // Makes the banner a square of the dimension size by changing its existing layout params
        // in place before the first layout pass.
        int bannerSize = getResources().getDimensionPixelSize(R.dimen.dp_178);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)banner.getLayoutParams();
        param.width = bannerSize;
        param.height = bannerSize;

        // The decoration is given the same column count, 3, as the GridLayoutManager below, and
        // the two must stay in step.
        gridStickerPreview.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));
        gridStickerPreview.setHasFixedSize(true);

        shopStickerPreviewAdapter = new ShopStickerPreviewAdapter(getActivity(), null);
        gridStickerPreview.setAdapter(shopStickerPreviewAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // Each ordinary cell takes one of the three spans. For example, a type-111 item at
        // position 0 fills row 0 alone, and the next three ordinary items share row 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is set to null in onDestroyView, so the lookup falls back to one
                // span instead of dereferencing it.
                if (shopStickerPreviewAdapter != null) {
                    int type = shopStickerPreviewAdapter.getItemViewType(position);
                    // full-width rows span all three columns
                    switch (type) {
                        case 111:
                        case 222:
                            return 3;
                    }
                    return 1;
                } else {
                    return 1;
                }

            }
        });
        gridStickerPreview.setLayoutManager(gridLayoutManager);

        // Both calls start network requests right away; they carry the "ShopStickerPreview" tag
        // that onStop cancels.
        loadData();

        setMyCredit();
    }

    /**
     * Fetches the user's credit balance and shows it thousand-formatted. It runs when the view is
     * created and again after a purchase. The profile id is sent only when a session exists;
     * "photo" and "popular" are always 0.
     */
    private void setMyCredit(){
        RequestParams params = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
        }
        params.put("photo", 0);
        params.put("popular", 0);
        VolleyRestClientUtils.get(getString(R.string.url_mycredit), "ShopStickerPreview", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only status "000" updates the balance. Every other status, failure or JSON
                    // error is ignored without feedback.
                    if ("000".equals(response.getString("status"))) {
                        // The response can arrive after the activity has gone, so the view is not
                        // touched in that case.
                        if (!isActivityActive()) {
                            return;
                        }
                        TextView popularCredit = credit;
                        popularCredit.setText(Utils.thousandFormat(response.getString("credit")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error, int code, Map<String, String> responseHeaders, byte[] responseBody) {

            }

            @Override
            public void onJSONError(String error) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader id 0 with this fragment as callbacks. If a loader with that id already exists it
        // is reused, so its last cursor is delivered again.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads only the rows of the current category, ordered by _id ascending, and matches the
        // "stcatid=?" filter that the background refresh deletes and rewrites.
        return new CursorLoader(getActivity(), ShopStickerDetail.CONTENT_URI, new String[]{"*"}, "stcatid=?", new String[]{stcatid}, "shopstickerdetail._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor switches views only before the refresh has finished; a non-empty one
        // always calls switchView in the reverse order. The cursor goes to the adapter in both
        // cases.
        if (data.getCount() == 0) {
            if (!dataRefreshed) {
                switchView(gridStickerPreview, progressBarMain);
            }
        } else {
            switchView(progressBarMain, gridStickerPreview);
        }
        shopStickerPreviewAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Requests the category details with "stcat". The progress dialog is local, so only this
     * request's callbacks close it. Every path through onSuccess, onJSONError and onFailure
     * dismisses it and, on any problem, shows the download-failed toast.
     */
    protected void loadData() {
        RequestParams params = new RequestParams();
        params.put("stcat", stcatid);
        final ProgressDialog progressDialog = showProgressDialog(null, getFormattedString(R.string.prompt_please_wait, R.string.sticker));
        VolleyRestClientUtils.get(getString(R.string.url_sticker_category_detail), "ShopStickerPreview", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    // Needs both status "000" and a live activity; otherwise the failure toast is
                    // shown and nothing else changes.
                    if ("000".equals(response.getString("status")) && isActivityActive()) {
                        try {
                            final JSONObject obj = response;

                            Glide.with(getActivity())
                                    .load(obj.getString("preview_image"))
                                    .into(banner);

                            String desc = obj.getString("desc");

                            // A non-empty description is joined to the title; for example, title
                            // "Cats" with desc "Set 1" gives "Cats : Set 1" in both the text view
                            // and the toolbar.
                            if (desc.length() > 0) {
                                title.setText(obj.getString("title") + " : " + desc);
                                setTitle(obj.getString("title") + " : " + desc);
                            } else {
                                title.setText(obj.getString("title"));
                                setTitle(obj.getString("title"));
                            }

                            vPrice = obj.getString("price");
                            // An empty or "0" price becomes "0" and is shown as the free label;
                            // any other string is shown exactly as received.
                            if (vPrice.equals("0") || vPrice.isEmpty()) {
                                vPrice = "0";
                                price.setText(getString(R.string.free));
                            } else {
                                price.setText(vPrice);
                            }

                            LocItemName = "";
                            LocPrice = "0";

                            // getInt throws when "bought" is missing. The inner catch then clears
                            // stickerCategory and listStickers and shows the failure toast.
                            isBought = obj.getInt("bought");
                            // The has() check makes "unlockedWithAds" optional; when it is absent
                            // the ad unlock stays off.
                            unlockThisFrameAfterWatchingAd = (obj.has("unlockedWithAds") && (obj.getInt("unlockedWithAds") == 1));

                            // Chooses the button state. If bought, the button is disabled. If not
                            // bought, the watch-video label appears only when the ad flag is set,
                            // the price is 0 and ads are enabled. In every other case the buy
                            // label is used, or the download label when the item is free.
                            if (isBought == 1) {
                                titlePriceAltLayout.setVisibility(View.GONE);
                                titlePriceLayout.setVisibility(View.GONE);

                                btnDownload.setText(R.string.already_bought_without_dot);
                                btnDownload.setEnabled(false);
                            } else {
                                if (vPrice.isEmpty()) vPrice = "0";

                                // Integer.valueOf throws on a non-integer price, and the exception
                                // goes to the inner catch, which shows the failure toast.
                                if (unlockThisFrameAfterWatchingAd && Integer.valueOf(vPrice) == 0 && VeldeRexApp.getInstance().shouldShowAds()) {
                                    titlePriceAltLayout.setVisibility(View.VISIBLE);
                                    titlePriceLayout.setVisibility(View.GONE);

                                    btnDownload.setText(R.string.watch_video_download_title);
                                } else {
                                    titlePriceAltLayout.setVisibility(View.GONE);
                                    titlePriceLayout.setVisibility(View.VISIBLE);

                                    btnDownload.setText(R.string.BUY_ITEM_TEXT);
                                    // Reads the price again and applies the same empty-or-"0"
                                    // rule. The download label set for free items is the one
                                    // doDownload compares against to call doBuy.
                                    vPrice = obj.getString("price");
                                    if (vPrice.equals("0") || vPrice.isEmpty()) {
                                        vPrice = "0";
                                        btnDownload.setText(R.string.download);
                                    }
                                    btnDownload.setEnabled(true);
                                }
                            }

                            // The new category gets a sorting value one above the current highest;
                            // for example, a top value of 7 gives 8. When the table has no rows,
                            // no sorting value is put.
                            try {
                                stickerCategory = new ContentValues();
                                stickerCategory.put("_id", obj.getString("itemid"));
                                stickerCategory.put("name", obj.getString("title"));
                                stickerCategory.put("price", obj.getString("price"));
                                stickerCategory.put("image", obj.getString("image"));
                                int sorting = 0;
                                // The LIMIT is passed inside the sort-order argument so that only
                                // the row with the highest sorting comes back.
                                Cursor c = VeldeRexApp.getInstance().getContentResolver().query(StickerCategory.CONTENT_URI, new String[]{"sorting"}, null, null, "sorting DESC LIMIT 1");
                                if (c != null && c.moveToFirst()) {
                                    sorting = c.getInt(c.getColumnIndex("sorting"));
                                    stickerCategory.put("sorting", ++sorting);
                                }
                                c.close();
                            } catch (JSONException e) {
                                stickerCategory = null;
                            }

                            final JSONArray stickers = obj.getJSONArray("item");
                            if (stickers != null && stickers.length() > 0) {
                                // One sticker row per array item, keyed by its item id and tagged
                                // with the current category id.
                                listStickers = new ArrayList<ContentValues>();
                                for (int i = 0; i < stickers.length(); i++) {
                                    JSONObject sticker = (JSONObject)stickers.get(i);
                                    ContentValues values = new ContentValues();
                                    values.put("_id", sticker.getString("itemid"));
                                    values.put("categoryid", stcatid);
                                    values.put("file", sticker.getString("file"));
                                    values.put("name", sticker.getString("title"));
                                    listStickers.add(values);
                                }

                                // Replaces the cached preview rows off the main thread. The old
                                // rows of this category are deleted, then the rows from
                                // fromJSONArray are inserted in one batch.
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        // vPrice is read when the background work runs, after the
                                        // price handling above has set it.
                                        List<ContentValues> items = ShopStickerDetail.fromJSONArray(stickers, stcatid, vPrice);
                                        // When fromJSONArray returns no rows, the old cached rows
                                        // are kept.
                                        if (items.size() > 0) {
                                            try {
                                                ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                                                cr.delete(ShopStickerDetail.CONTENT_URI, "stcatid=?", new String[]{stcatid});
                                                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                                                for (int i = 0; i < items.size(); i++) {
                                                    batch.add(ContentProviderOperation.newInsert(ShopStickerDetail.CONTENT_URI).withValues(items.get(i)).build());
                                                }
                                                // The authority passed here must be the one that
                                                // serves ShopStickerDetail.CONTENT_URI, or
                                                // applyBatch fails.
                                                cr.applyBatch("com.velderex.mobile.contentprovider", batch);
                                            } catch (RemoteException e) {
                                                Log.e("ShopStickerPreview", "RemoteException:" + e.getMessage());
                                            } catch (OperationApplicationException e) {
                                                Log.e("ShopStickerPreview", "OperationApplicationException:" + e.getMessage());
                                            } catch (Exception e) {
                                                Log.e("ShopStickerPreview", "Exception:" + e.getMessage());
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        // Runs on the main thread even if the write failed. From
                                        // then on, empty cursors no longer trigger the view
                                        // switch.
                                        dataRefreshed = true;
                                        VeldeRexApp.getInstance().setRefreshed(ShopStickerPreviewFragment.this.getClass().getName());
                                    }
                                }.execute();

                            } else {
                                // With an empty sticker array, listStickers keeps its previous
                                // value, initially null, and the cache is not refreshed.
                                showToast(getFormattedString(R.string.download_failed, R.string.sticker), Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            Log.e("ShopStickerPreview", "Exception:" + e.getMessage());
                            stickerCategory = null;
                            listStickers = null;
                            showToast(getFormattedString(R.string.download_failed, R.string.sticker), Toast.LENGTH_SHORT);
                        }
                    } else {
                        showToast(getFormattedString(R.string.download_failed, R.string.sticker), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    Log.e("ShopStickerPreview", "Exception:" + e.getMessage());
                    showToast(getFormattedString(R.string.download_failed, R.string.sticker), Toast.LENGTH_SHORT);
                }
                // Runs after every branch of onSuccess, including the exception paths, so the
                // dialog never stays open.
                dismissProgressDialog(progressDialog);
            }

            @Override
            public void onJSONError(String error) {
                dismissProgressDialog(progressDialog);
                showToast(getFormattedString(R.string.download_failed, R.string.sticker), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(String error, int code, Map<String, String> responseHeaders, byte[] responseBody) {
                dismissProgressDialog(progressDialog);
                showToast(getFormattedString(R.string.download_failed, R.string.sticker), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the tagged detail and credit requests so their callbacks stop after the fragment
        // stops. The purchase post has no tag and is not cancelled here.
        VolleyRestClientUtils.cancelAllRequest("ShopStickerPreview");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the recycled views and drops references to the destroyed view hierarchy. The span
        // lookup already handles the null adapter.
        gridStickerPreview.getRecycledViewPool().clear();
        shopStickerPreviewAdapter = null;
        gridStickerPreview = null;
    }

    /**
     * Records two analytics events and then posts the purchase for this category with "devType"
     * fixed at 2. The credit-usage event is sent only when the host is a ShopActivity.
     */
    private void doBuy() {
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Shop Purchase");
        params.put("Name", LocItemName);
        params.put("Category", "Sticker");
        params.put("Credits", LocPrice);
        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("Mixcredit Category", "Sticker");
            jsonObject.put("Item ID", stcatid);
            jsonObject.put("MixCredit Spent", vPrice);

            if (getActivity() instanceof ShopActivity)
                ((ShopActivity)getActivity()).trackEvent("MixCredit Usage", jsonObject, null);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams params1 = new RequestParams();
        params1.put("stcat", stcatid);
        params1.put("devType", 2);
        // Stored in the field so that downloadFinished and buyItemFailed can close it.
        progressDialog = showProgressDialog(null, getFormattedString(R.string.downloading, R.string.category));
        VolleyRestClientUtils.post(getString(R.string.url_buy_category), params1, true, true, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // "000" and "013" both count as success and refresh the credit balance. "003"
                    // shows the insufficient-credit toast. "012" shows a dialog. Any other status,
                    // parse error or network failure goes to buyItemFailed.
                    if ("000".equals(status) || "013".equals(status)) {
                        downloadFinished(true);
                    } else {
                        if ("003".equals(status)) {
                            dismissProgressDialog(progressDialog);
                            showToast(getString(R.string.insufficient_credit), Toast.LENGTH_SHORT);
                        } else if ("012".equals(status)) {
                            dismissProgressDialog(progressDialog);
                            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.soundtrack_upload))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the main activity with targetLeftMenu set to
                                            // 10 and finishes this one, so Back does not return to
                                            // the shop.
                                            startActivity(new Intent(getActivity(), MainActivity.class).putExtra("targetLeftMenu", 10));
                                            getActivity().finish();
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();

                        } else {
                            buyItemFailed();
                        }
                    }
                } catch (Exception e) {
                    buyItemFailed();
                }
            }

            @Override
            public void onJSONError(String error) {
                buyItemFailed();
            }

            @Override
            public void onFailure(String error, int code, Map<String, String> responseHeaders, byte[] responseBody) {
                buyItemFailed();
            }
        });
    }

    /**
     * Shared failure path for the purchase request: it closes the purchase dialog and shows the
     * category download-failed toast.
     */
    private void buyItemFailed() {
        dismissProgressDialog(progressDialog);
        showToast(getFormattedString(R.string.download_failed, R.string.category), Toast.LENGTH_SHORT);
    }

    @Override
    public void onClick(View v) {
        // Only the download button is registered with this listener.
        if (v == btnDownload) {
            doDownload();
        }
    }

    /**
     * Makes the price a valid integer, requires a session, and then chooses the action by the
     * button label. The download label calls doBuy. Any other label shows the host's reward video
     * when the host is a ShopActivity and otherwise does nothing.
     */
    private void doDownload() {
        // reset the price when it is not a valid number
        try {
            // For example, "25" is kept, while "" or "abc" throws and is replaced by "0".
            Integer.valueOf(vPrice).intValue();
        } catch (Exception e) {
            vPrice = "0";
        }

        if (VeldeRexApp.getInstance().getSession() == null) {
            // Once the login screen returns RESULT_OK with this request code, onActivityResult
            // calls this method again.
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_DOWNLOAD);
        } else {
            if (btnDownload.getText().equals(getString(R.string.download))) {
                if (VeldeRexApp.getInstance().getSession() != null) {
                    doBuy();
                } else {
                    downloadFinished(false);
                }
            }
            else {
                FragmentActivity act = getActivity();
                if (act != null && act instanceof ShopActivity)
                    ((ShopActivity) act).showRewardVideo();
            }
        }
    }

    /**
     * Changes the instruction text and sets the download label, so the next click runs doBuy in
     * doDownload.
     */
    public void enableDownload() {
        stickerText.setText(R.string.watch_video_download_instruction);
        btnDownload.setText(R.string.download);
    }

    /**
     * Marks the category as bought, closes the purchase dialog and shows a completion dialog. It
     * refreshes the balance when mustSetCredit is true. It then inserts the category and its
     * stickers locally, but only when both were built and the sticker list is non-empty.
     */
    private void downloadFinished(boolean mustSetCredit) {
        btnDownload.setText(R.string.already_bought_without_dot);
        btnDownload.setEnabled(false);
        dismissProgressDialog(progressDialog);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.already_bought_without_dot).setMessage(getFormattedString(R.string.download_completed, R.string.category))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();

        if (mustSetCredit) {
            setMyCredit();
        }

        if (stickerCategory != null && listStickers != null && listStickers.size() > 0) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            try {
                ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
                // The category row is inserted on its own, and the stickers follow in one batch.
                // Any exception is logged and does not reach the caller.
                cr.insert(StickerCategory.CONTENT_URI, stickerCategory);
                for (int i = 0; i < listStickers.size(); i++) {
                    batch.add(ContentProviderOperation.newInsert(Sticker.CONTENT_URI).withValues(listStickers.get(i)).build());
                }
                cr.applyBatch("com.velderex.mobile.contentprovider", batch);
            } catch (RemoteException e) {
                Log.e("ShopStickerPreview", "RemoteException:" + e.getMessage());
            } catch (OperationApplicationException e) {
                Log.e("ShopStickerPreview", "OperationApplicationException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("ShopStickerPreview", "OperationApplicationException:" + e.getMessage());
            } finally {
                // The batch list is emptied whether or not the inserts succeeded.
                batch.clear();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login for this request retries the download; a cancelled login leaves
        // everything unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_LOGIN_DOWNLOAD) {
            doDownload();
        }
    }
}
