/*
 * Shows the user's mix-credit balance and a list of Google Play top-up packages, and runs the
 * purchase of one of them. onCreate starts the IabHelper. onViewCreated fetches the balance and,
 * unless billing setup has already failed, the package list. That list is written into the TopUpMC
 * content provider and read back through a CursorLoader that feeds TopUpMCAdapter. The list's item
 * codes are then queried from Play, and the localized prices are written back into the same rows.
 * A purchase first gets a trx_id from the server, then runs the Play flow, reports the outcome
 * with updateGoogle, and reloads the balance when the server confirms.
 */
package com.velderex.mobile.fragment;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.adapter.TopUpMCAdapter;
import com.velderex.mobile.billingutil.AESSecurity;
import com.velderex.mobile.billingutil.IabHelper;
import com.velderex.mobile.billingutil.IabResult;
import com.velderex.mobile.billingutil.Inventory;
import com.velderex.mobile.billingutil.Purchase;
import com.velderex.mobile.callback.TopUpMCCallback;
import com.velderex.mobile.callback.ViewPagerable;
import com.velderex.mobile.data.TopUpMC;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the loader callback for the package cursor and the click listener for the refresh
 * icon. It is also the TopUpMCCallback, so adapter rows start purchases through onPaymentClicked.
 */
public class TopUpMixCreditFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TopUpMCCallback {
    private TextView txtMc;
    private ImageView imgRefreshMC;
    private RecyclerView listTopUpMC;
    private TopUpMCAdapter topUpMCAdapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    /**
     * Last balance parsed from the credit field of the balance response; it stays 0 until a
     * request succeeds.
     */
    private int currentMC = 0;
    /**
     * Credit amount of the package being bought, set in onPaymentClicked and passed to getTotalMC
     * once the server confirms the purchase.
     */
    private int totalCredit = 0;
    /**
     * Server transaction id from the request step; it is handed to the Play flow and later sent by
     * updateGoogle.
     */
    private String trx_id = "";

    /**
     * Analytics payloads, replaced on every onPaymentClicked and sent with the Purchased event.
     */
    private JSONObject properties, superProperties;
    Map<String, Object> eventValue;

    private IabHelper mHelper;
    /**
     * SKU of the purchase in progress; the inventory listener consumes any owned purchase of it.
     * Empty until a purchase is started.
     */
    private String current_item_SKU = "";

    private List<String> localPrice;

    public static TopUpMixCreditFragment newInstance() {
        return new TopUpMixCreditFragment();
    }

    /**
     * Set once a package list has been stored and the price query started; after that, an empty
     * cursor no longer switches views in onLoadFinished.
     */
    private boolean dataRefreshed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        eventValue = new HashMap<String, Object>();

        // Setup is asynchronous, so mHelper is already non-null here even though billing may not
        // be ready when onViewCreated checks it.
        mHelper = new IabHelper(getActivity(), getString(2131755008));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the helper is dropped, and later uses check for null, so billing is
                // skipped for the rest of this fragment's life.
                if (!result.isSuccess()) {
                    mHelper = null;
                    return;
                }

                if (mHelper == null) return;

                // Inventory query without extra SKUs; until loadData has filled additionalSkuList,
                // the listener stores no prices.
                if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        properties = new JSONObject();
        superProperties = new JSONObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493013, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a session the login page opens and the activity finishes, but the method carries
        // on binding views; loadMixCredit itself returns early on a null session.
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPage(getActivity());
            getActivity().finish();
        }
        txtMc = (TextView) view.findViewById(R.id.txtMc);
        imgRefreshMC = (ImageView) view.findViewById(R.id.imgRefreshMC);
        imgRefreshMC.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listTopUpMC = (RecyclerView) view.findViewById(R.id.listTopUpMC);
        listTopUpMC.setHasFixedSize(true);
        // The adapter starts with no cursor until onLoadFinished swaps one in, and this fragment
        // is passed as its TopUpMCCallback.
        topUpMCAdapter = new TopUpMCAdapter<>(getActivity(), null, 0, this);
        listTopUpMC.setAdapter(topUpMCAdapter);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listTopUpMC.setLayoutManager(layoutManager);
        loadMixCredit();
        // The package list is fetched only while the helper exists, since its prices come from
        // Play.
        if (mHelper != null) loadData();
    }

    /**
     * Fetches the session user's balance behind a progress dialog and shows it thousand-formatted.
     * The handler dismisses the dialog on success, non-000 status, parse errors, failures and JSON
     * errors. The refresh icon and a confirmed purchase both call this again.
     */
    private void loadMixCredit() {
        if (VeldeRexApp.getInstance().getSession() == null) return;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131755986));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
        params.put("photo", 0);
        params.put("popular", 0);


        VolleyRestClientUtils.get(getString(2131755084),"TopUpMixCreditFragment",params,true,true, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject object) {
				try{
                            /*
                             * get user mixcredit
                             */
					if ("000".equals(object.getString("status"))) {


						if (!isActivityActive())
							return;

                        // credit arrives as a string; a non-numeric value throws into the catch,
                        // which still dismisses the dialog.
                        currentMC = Integer.parseInt(object.getString("credit"));
                        txtMc.setText(Utils.thousandFormat(currentMC));

					}
					if (progressDialog != null)
						progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					if (progressDialog != null)
						progressDialog.dismiss();
				}		
			}

			@Override
			public void onFailure(String arg0, int arg1,
					Map<String, String> arg2, byte[] arg3) {
				if (progressDialog != null)
					progressDialog.dismiss();
			}

			@Override
			public void onJSONError(String arg0) {

				if (progressDialog != null)
					progressDialog.dismiss();
			}

        });

        // Runs right after the request is queued, not after it completes.
        if (getActivity() instanceof ViewPagerable)
            ((ViewPagerable)getActivity()).setupViewPager(null);
    }

    /**
     * Fetches the Google packages for device 2 and replaces the provider's rows with them off the
     * main thread. It then queries Play for those SKUs. Failures and JSON errors are ignored, so
     * the previously stored rows stay in place.
     */
    private void loadData(){

        RequestParams params = new RequestParams();
        params.put("type", "google");
        params.put("device", 2);


        VolleyRestClientUtils.get(getString(2131755077), "TopUpMixCreditFragment", params, false, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if ("000".equals(object.getString("status"))) {
                        final JSONArray payment_data = object.getJSONArray("payment_data");
                        // A missing or empty array leaves the stored rows and dataRefreshed
                        // unchanged.
                        if (payment_data != null && payment_data.length() > 0) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    List<ContentValues> listPayment = TopUpMC.fromJSONArray(payment_data);
                                    if (listPayment.size() > 0) {
                                        if (!isActivityActive())
                                            return null;
                                        // Delete followed by bulkInsert replaces the whole package
                                        // table instead of merging it with old rows.
                                        ContentResolver contentResolver = getActivity().getContentResolver();
                                        contentResolver.delete(TopUpMC.CONTENT_URI, null, null);
                                        // toArray fills the one-element seed array when the list
                                        // has exactly one row and allocates a new array when there
                                        // are more.
                                        contentResolver.bulkInsert(TopUpMC.CONTENT_URI, listPayment.toArray(new ContentValues[]{new ContentValues()}));
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    try {
                                        // The SKU list is taken from each entry's item field in
                                        // server order; the inventory listener later matches rows
                                        // by this same item value.
                                        additionalSkuList = new ArrayList<String>();
                                        for (int i = 0; i < payment_data.length(); i++)
                                            additionalSkuList.add(payment_data.getJSONObject(i).getString("item"));

                                        if (mHelper != null) {
                                                    // Passing true asks Play for SKU details as well,
                                                    // which carry the localized prices that the listener
                                                    // stores.
                                                    mHelper.queryInventoryAsync(true, additionalSkuList,
                                                    mGotInventoryListener);
                                        }
                                        dataRefreshed = true;
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }.execute();

                        }
                    }

                } catch (Exception e) {
                    Log.e("TopUpMixCreditFragment", e.getMessage());
                }
            }

            @Override
            public void onJSONError(String error) { }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] bytes) {

            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader 0 is started before super and reads every TopUpMC row.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Lets the host activity forward results of the purchase flow started with request code 10001;
     * results the helper does not claim go to the base onActivityResult.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return;
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
           super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing and nulling the helper makes billing callbacks that arrive later return at
        // their null check.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // The projection "*" returns every column, and rows are sorted by _id.
        return new CursorLoader(getActivity(), TopUpMC.CONTENT_URI, new String[]{"*"}, null, null, "topupmc._id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // An empty cursor switches views only before dataRefreshed is set, while a non-empty one
        // always switches the other way; in both cases the cursor is swapped into the adapter.
        if (cursor.getCount() == 0) {
            if (!dataRefreshed) switchView(listTopUpMC, progressBar);
        } else switchView(progressBar, listTopUpMC);
        topUpMCAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycled row views are cleared, and the adapter and list references are released with
        // the view hierarchy.
        listTopUpMC.getRecycledViewPool().clear();
        topUpMCAdapter = null;
        listTopUpMC = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags the screen, then sends a Screen event with the app's screen counter, but only when
        // the host is MainActivity.
        AnalyticsUtils.tagScreen(getActivity(), "Top Up Page");
        try{
            JSONObject properties = new JSONObject();
            properties.put("Screen Name", "Topup Page");
            properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            if (getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).trackEvent("Screen", properties, null);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the queued requests that were tagged with this fragment's name.
        VolleyRestClientUtils.cancelAllRequest("TopUpMixCreditFragment");
    }

    /**
     * Runs a purchase in two steps. First it posts status request with the session and item to get
     * a trx_id. On status 000 it logs a checkout event and launches the Play flow with request
     * code 10001 and the trx_id as developer payload. Analytics values are stored first because
     * updateGoogle sends them later.
     */
    @Override
    public void onPaymentClicked(final String item, int totalCredit, Map<String, Object> props, JSONObject properties, JSONObject superProperties) {
        this.totalCredit = totalCredit;
        this.eventValue = props;
        this.superProperties = superProperties;
        this.properties = properties;


        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("status", "request");
        params.put("item", item);
        VolleyRestClientUtils.postEksternal(getString(2131755018),params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject object) {
                try {
                    if ("000".equals(object.getString("status"))) {
                        AnalyticsParams params = new AnalyticsParams();
                        params.put("Item Name", item);
                        AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_COMPLETED_CHECKOUT, null);

                        if (mHelper != null) {
                            // trx_id and the SKU are stored only when the helper exists, so the
                            // listeners see values that match the launched flow.
                            trx_id = object.getString("trx_id");
                            current_item_SKU = item;
                            mHelper.launchPurchaseFlow(getActivity(), current_item_SKU, 10001, mPurchaseFinishedListener, trx_id);
                        }
                    }
                } catch (Exception e) {
				    Log.e("TopUpMixCreditFragment", e.getMessage());
				}		
			}

			@Override
			public void onFailure(String arg0, int arg1,
					Map<String, String> arg2, byte[] arg3) {
			}

			@Override
			public void onJSONError(String arg0) {

			}
        });
    }

    /**
     * Reports the Play result to the server, using the encrypted purchase JSON as the token. On
     * success it also consumes the purchase, which lets the same SKU be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            boolean isFailure = false;

            if (mHelper == null) return;

            if (result.isFailure()) {
                isFailure = true;
            }

            String orderId = "";
            if (purchase != null) {
                // If encryption throws, orderId keeps the raw JSON; with no purchase it stays
                // empty.
                orderId = purchase.getOriginalJson();
                try {
                    orderId = AESSecurity.encrypt(orderId, getString(2131755012));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (isFailure) {
                // Already-owned means an earlier purchase of this SKU was never consumed. The
                // inventory query finds it through current_item_SKU and consumes it, while the
                // server still receives failed.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    if (mHelper != null)
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                }
                updateGoogle(trx_id, "failed", orderId);
            } else {

                // Consumption runs asynchronously, and success is reported without waiting for it.
                if (mHelper != null) mHelper.consumeAsync(purchase, mConsumeFinishedListener);

                updateGoogle(trx_id, "success", orderId);
            }
        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            result.isSuccess();
        }
    };

    /**
     * SKUs from the last package list, in server order; null until loadData's post step runs.
     */
    private List additionalSkuList;

    /**
     * Writes each SKU's localized price, currency code, micro amount and SKU into the row whose
     * item matches, then refreshes the adapter. It then consumes any owned purchase of
     * current_item_SKU. A null or failed result is ignored.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) return;

            if (result == null) return;

            if (inventory == null) return;

            if (result.isFailure()) {
                return;
            }

            /**
             * Store the localized price details of each product
             */

            if (additionalSkuList != null) {
                localPrice = new ArrayList();
                for (int i = 0; i < additionalSkuList.size(); i++) {
                    String sku = "";
                    if (additionalSkuList.get(i) != null)
                        sku = String.valueOf(additionalSkuList.get(i));
                    if (inventory.getSkuDetails(sku) != null) {
                        String price = inventory.getSkuDetails(sku).getPrice();
                        String currency = inventory.getSkuDetails(sku).getPriceCurrencyCode();
                        // Micros are millionths of the currency unit, so a price of 1.99 is stored
                        // as the string 1990000.
                        String amount = String.valueOf(inventory.getSkuDetails(sku).getPriceAmountMicros());
                        String skuVal = String.valueOf(inventory.getSkuDetails(sku).getSku());

                        ContentValues values = new ContentValues();
                        values.put("name", price);
                        values.put("currency", currency);
                        values.put("nominal", amount);
                        values.put("sku", skuVal);

                        // Rows are matched by item because additionalSkuList was built from each
                        // entry's item field; SKUs that Play returns no details for leave their
                        // rows unchanged.
                        getActivity().getContentResolver().update(TopUpMC.CONTENT_URI, values, "item =?", new String[]{sku});
                    }
                }
                topUpMCAdapter.notifyDataSetChanged();
            }

            // An owned purchase of the current item is still pending consumption
            Purchase premiumPurchase = inventory.getPurchase(current_item_SKU);

             if (premiumPurchase != null) {
                 // consumption
                 mHelper.consumeAsync(inventory.getPurchase(current_item_SKU), mConsumeFinishedListener);
             }
        }
    };


    /**
     * Reports an outcome to the same endpoint as the request step, sending success or failed, the
     * trx_id and the encrypted token. On status 000, for either outcome, it tags the purchased
     * total, sends the Purchased event and reloads the balance.
     */
    private void updateGoogle(final String trx_id, final String status, final String token) {
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("status", status);
        params.put("trx_id", trx_id);
        params.put("token", token);
        VolleyRestClientUtils.postEksternal(getString(2131755018),params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if ("000".equals(object.getString("status"))) {
                        AnalyticsUtils.tagUserProfiles(AnalyticsUtils.TAG_MIXCREDITS_PURCHASED, VeldeRexApp.getInstance().getTotalMC(totalCredit));
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity)getActivity()).trackEvent("Purchased", properties, superProperties);
                        loadMixCredit();

                    }
                } catch (Exception e) {
                    Log.e("TopUpMixCreditFragment", "error : " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String arg0, int arg1,
                                  Map<String, String> arg2, byte[] arg3) {
            }

            @Override
            public void onJSONError(String arg0) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The refresh icon re-fetches only the balance, not the package list.
        if (v == imgRefreshMC) loadMixCredit();
    }


}
