/*
 * Shows a shop package's preview screen and lets the user buy it. On view creation it sends two
 * independent GET requests: one fills the credit label and one fills the header (banner,
 * description, title, author, price). When the package request returns status "000", the item
 * array is cached into the ShopPackagePreview content provider on a background thread, and only
 * then are the tabbed pager and the download button state set. loadData stores the price, bought
 * flag and item name in fields, and doBuy and onPostExecute read them. If a purchase starts before
 * loadData has finished, the analytics calls send the defaults "" and "0".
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.adapter.ShopPackagePreviewPagerPagerAdapter;
import com.velderex.mobile.data.ShopPackagePreview;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopPackagePreviewFragment extends DefaultFragment implements View.OnClickListener {

    private Toolbar toolbar;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private TextView title;

    private TextView author;

    private TextView price;

    private Button btnDownload;

    private ProgressDialog progressDialog;
    
    /**
     * Request code for the login screen opened from the download button; onActivityResult matches
     * it so that a successful login goes straight on to doBuy.
     */
    private final int REQ_LOGIN_BUY = 10;

    private String packageId;
    
    private final String FLAG_PACKAGE = "5";

    private boolean isDownloaded = true;

    /**
     * Copied from the package response; a value of 1 makes onPostExecute show the button as
     * downloaded and disable it.
     */
    private int bought;

    /**
     * Raw price string from the server. Both "0" and "" count as free, for the price label and for
     * the button text, and the same string is sent as "MixCredit Spent" in doBuy.
     */
    String vPrice = "";
    /**
     * Item name and price kept only for the purchase analytics event; they keep these defaults
     * until a package response has been parsed.
     */
    private String LocItemName = "";
    private String LocPrice = "0";
    private ImageView banner;
    private TextView credit;

    public ShopPackagePreviewFragment() {
        super();
    }

    /**
     * Stores the id under "packageid", which onCreateView reads back, so the fragment must be
     * built through this factory or getArguments() has nothing to read.
     */
    public static ShopPackagePreviewFragment newInstance(String packageId) {

        Bundle args = new Bundle();
        ShopPackagePreviewFragment fragment = new ShopPackagePreviewFragment();
        args.putString("packageid", packageId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        packageId = getArguments().getString("packageid");

        return inflater.inflate(R.layout.fragment_shop_package_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("shop package preview");
        
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        banner = (ImageView)view.findViewById(R.id.banner);
        title = (TextView)view.findViewById(R.id.title);
        author = (TextView)view.findViewById(R.id.author);
        price = (TextView)view.findViewById(R.id.price);
        credit = (TextView)view.findViewById(R.id.credit);
        btnDownload = (Button) view.findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.vpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        // Both requests go out together and do not depend on each other, so either response may
        // arrive first.
        setMyCredit();

        loadData();
    }

    /**
     * Fetches the credit balance, sending profileid only when a session exists, with photo and
     * popular set to 0. Only status "000" updates the label, and every error is ignored. doBuy
     * calls it again after a successful purchase to refresh the balance.
     */
    private void setMyCredit(){
        RequestParams params = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
        }
        params.put("photo", 0);
        params.put("popular",0);

        String url = getString(R.string.url_getinfo_credit);
        VolleyRestClientUtils.get(url, "ShopPackagePreview", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                try {

                    new StringBuilder("response = ").append(response);

                    String status = response.getString("status");

                    if ("000".equals(status)) {

                        // The response can arrive after the host activity is gone, so the label is
                        // only touched while isActivityActive() reports true.
                        if (!isActivityActive()) {
                            return;
                        }

                        credit.setText(Utils.thousandFormat(response.getString("credit")));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String error) {

            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBody) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the package details behind a progress dialog, which each of the three callbacks
     * dismisses. The header is filled whatever the status is, but only "000" caches the items and
     * builds the pager. If "item" is empty, the method returns before the pager is built and the
     * button keeps its layout text.
     */
    protected void loadData() {

        RequestParams params = new RequestParams();
        params.put("packageid", packageId);

        final ProgressDialog dialog = showProgressDialog(null, getFormattedString(R.string.msg_loading_data, R.string.msg_please_wait));

        String url = getString(R.string.url_package_preview);
        VolleyRestClientUtils.get(url, "ShopPackagePreview", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Dismissed before the activity check so the dialog cannot stay on screen when the
                // fragment has gone.
                dismissProgressDialog(dialog);

                if (!isActivityActive()) {
                    return;
                }

                try {

                    String status = response.getString("status");

                    // Header fields are read before the status check. If any key is missing,
                    // getString throws, the rest of the method is skipped, and the catch at the
                    // end logs the error.
                    Glide.with(ShopPackagePreviewFragment.this).load(response.getString("preview_image")).into(banner);
                    title.setText(response.getString("desc"));
                    setTitle(response.getString("title"));
                    LocItemName = response.getString("title");
                    // An empty author hides the line instead of showing a bare "By ".
                    if (response.getString("author").length() > 0){
                        author.setText("By " + response.getString("author"));
                    }
                    else{
                        author.setVisibility(View.GONE);
                    }

                    vPrice = response.getString("price");
                    bought = response.getInt("bought");//bought == 1 sudah di-purchase
                    LocPrice = vPrice;
                    // For example, a price of "0" shows "FREE", while "1500" is shown through
                    // Utils.thousandFormat("1500").
                    if (vPrice.equals("0") || vPrice.equals("")){
                        price.setText("FREE");
                    }
                    else{
                        price.setText(Utils.thousandFormat(vPrice));
                    }



                    if ("000".equals(status)) {

                        // getJSONArray throws when "item" is absent, so that case ends in the
                        // outer catch rather than in the null check below.
                        JSONArray array = response.getJSONArray("item");

                        if (array == null || array.length() <= 0) {
                            return;
                        }

                        // The database writes run on a background thread, and onPostExecute then
                        // switches back to the main thread to touch views.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {

                                // If the conversion gives no rows, nothing is deleted or inserted
                                // and any earlier cache for this package is left as it was.
                                List<ContentValues> valuesList = ShopPackagePreview.fromJSONArray(array, packageId);

                                if (valuesList.size() > 0) {

                                    ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();

                                    // replace the cached items of this package
                                    resolver.delete(ShopPackagePreview.CONTENT_URI, "packageid=?", new String[]{packageId});

                                    // The delete above has already run outside this batch, so a
                                    // failing applyBatch leaves this package with no cached rows.
                                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                                    for (int i = 0; i < valuesList.size(); i++) {
                                        operations.add(ContentProviderOperation.newInsert(ShopPackagePreview.CONTENT_URI)
                                                .withValues(valuesList.get(i))
                                                .build());
                                    }
                                    try {
                                        // The authority passed here must be the provider that owns
                                        // ShopPackagePreview.CONTENT_URI; the inserts are applied
                                        // in list order.
                                        resolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                                    } catch (RemoteException e) {
                                        Log.e("ShopPackagePreview", "RemoteException:" + e.getMessage());
                                    } catch (OperationApplicationException e) {
                                        Log.e("ShopPackagePreview", "OperationApplicationException:" + e.getMessage());
                                    } catch (Exception e) {
                                        Log.e("ShopPackagePreview", "Exception:" + e.getMessage());
                                    }
                                }

                                return null;
                            }

                            // Runs even when the batch failed, in which case the pages show
                            // whatever rows the provider holds.
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                if (!isActivityActive()) {
                                    return;
                                }

                                // Records this fragment's class name as refreshed in the app
                                // object before the pages that read the cache are created.
                                VeldeRexApp.getInstance().setRefreshed(ShopPackagePreviewFragment.this.getClass().getName());

                                // Uses the child fragment manager so the pager's pages belong to
                                // this fragment. An offscreen limit of 2 keeps up to two pages on
                                // each side of the current one alive while the user swipes.
                                viewPager.setAdapter(new ShopPackagePreviewPagerPagerAdapter(getChildFragmentManager(), getActivity(), 0, packageId));
                                viewPager.setOffscreenPageLimit(2);
                                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                                // Called after the adapter is set, so the tabs are built from that
                                // adapter.
                                tabLayout.setupWithViewPager(viewPager);


                                // The button is only relabelled here, after a "000" response with
                                // items. For example, bought=1 shows "downloaded" and disables the
                                // button, while bought=0 with price "0" shows the free label and
                                // leaves it enabled.
                                if (ShopPackagePreviewFragment.this.bought == 1) { //BOUGHT
                                    btnDownload.setText(getString(R.string.msg_downloaded));
                                    btnDownload.setEnabled(false);
                                }
                                else{
                                    if (vPrice.equals("0") || vPrice.equals("")){
                                        btnDownload.setText(R.string.tutorial_shop_packages_free);
                                    }
                                    else{
                                        btnDownload.setText(R.string.btn_purchase);
                                    }
                                    btnDownload.setEnabled(true);
                                }
                            }
                        }.execute();

                    }

                } catch (Exception ex) {
                    Log.e("ShopPackagePreview", "Exception:" + ex.getMessage());
                }
            }

            @Override
            public void onJSONError(String error) {
                dismissProgressDialog(dialog);
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBody) {
                dismissProgressDialog(dialog);
            }
        });
    }

    /**
     * Sends a purchase analytics event, and also a MixCredit usage event when the host is a
     * ShopActivity, then sends the purchase request with devType 2. The dialog is kept in a field
     * so that buyItemFailed and each status branch can dismiss it.
     */
    private void doBuy() {

        AnalyticsParams  vParam = new AnalyticsParams();
        vParam.put("Event Name", "Shop Purchase");
        vParam.put("Name", LocItemName);
        vParam.put("Category", "Package");
        vParam.put("Credits", LocPrice);
        AnalyticsUtils.tagEvent(vParam, AnalyticsUtils.EVENT_CUSTOM, null);

        try {
            JSONObject vObj = new JSONObject();
            vObj.put("Mixcredit Category", "Package");
            vObj.put("Item ID", packageId);
            vObj.put("MixCredit Spent", vPrice);

            if (getActivity() instanceof ShopActivity){
                ((ShopActivity)getActivity()).trackEvent("MixCredit Usage", vObj, null);
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("packageid", packageId);
        params.put("devType", 2);

        progressDialog = showProgressDialog(null, getFormattedString(R.string.msg_processing_payment, R.string.msg_please_wait));

        String url = getString(R.string.url_purchase);
        VolleyRestClientUtils.get(url, "ShopPackagePreview", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                new StringBuilder("response:").append(response);

                try {

                    String status = response.getString("status");

                    // Both "000" and "013" take the success path: the button is disabled, an alert
                    // is shown, and the credit is fetched again. "003" shows a toast, "012" offers
                    // a top-up, and any other status falls through to buyItemFailed.
                    if ("000".equals(status) || "013".equals(status)) {
                        btnDownload.setText(R.string.msg_downloaded);
                        btnDownload.setEnabled(false);
                        dismissProgressDialog(progressDialog);
                        showAlertDialog(R.string.msg_downloaded, getFormattedString(R.string.msg_downloaded_success, R.string.msg_please_wait));

                        setMyCredit();

                    } else if ("003".equals(status)) {
                        dismissProgressDialog(progressDialog);
                        showToast(getString(R.string.msg_not_enough_credit), Toast.LENGTH_SHORT);
                    }
                     else if ("012".equals(status)) {
                        dismissProgressDialog(progressDialog);

                        // The positive button opens MainActivity with targetLeftMenu set to 10 and
                        // then finishes this activity, so Back does not return to the shop screen;
                        // the negative button only closes the dialog.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.msg_mixcredit_not_enough))
                                .setPositiveButton(getString(R.string.msg_topup_now), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        intent.putExtra("targetLeftMenu", 10);
                                        startActivity(intent);

                                        getActivity().finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.msg_whatever), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    else {
                        buyItemFailed();
                    }

                } catch (Exception e) {
                    new StringBuilder("Exception:").append(e.getMessage());
                    // A missing "status" key or any other exception while handling the response
                    // ends in the same failure path as a network error.
                    buyItemFailed();
                }
            }

            @Override
            public void onJSONError(String error) {
                buyItemFailed();
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] responseBody) {
                new StringBuilder("Failed code : ").append(statusCode).append(", error : ").append(error);
                buyItemFailed();
            }
        });
    }

    /**
     * Shared failure exit for unknown statuses, parsing exceptions, JSON errors and network
     * failures: it closes the purchase dialog and shows a generic message.
     */
    private void buyItemFailed() {
        dismissProgressDialog(progressDialog);
        showToast(getFormattedString(R.string.msg_something_went_wrong, R.string.msg_please_wait), Toast.LENGTH_SHORT);
    }

    /**
     * With no session the user is sent to login for a result under REQ_LOGIN_BUY; otherwise the
     * purchase starts at once.
     */
    @Override
    public void onClick(View v) {
        if (v == btnDownload) {
            if (VeldeRexApp.getInstance().getSession() == null) {

                Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_BUY);

            } else {
                doBuy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the login request starts the purchase; a cancelled login
        // does nothing.
        if (Activity.RESULT_OK == resultCode && REQ_LOGIN_BUY == requestCode) {

            doBuy();
        }
    }
}
