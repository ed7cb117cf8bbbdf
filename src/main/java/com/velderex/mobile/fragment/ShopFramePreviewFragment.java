/*
 * Shows a preview of one shop item, either a frame or a tiled pattern, and lets the user buy it,
 * unlock it or open it in the picture editor. The item id, category and a frame/pattern flag come
 * from the fragment arguments. When the view is created, two separate server requests fetch the
 * item details and the user's credit. The details become ContentValues in the frame field. The
 * image comes from the file cache or is downloaded in an AsyncTask, written to the cache and
 * inserted through a content provider, after which frameReady reveals the action button. The
 * button's current text decides what a tap does in doUseFrame, so the labels set in frameReady,
 * doBuy and enableDownload act as shared state between those methods.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.data.ShopMyFrame;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFramePreviewFragment extends DefaultFragment implements View.OnClickListener{
    private final String LOG_TAG = "ShopFramePreview";

    private Toolbar toolbar;
    private LinearLayout titlePriceLayout;
    private TextView title;
    private ImageView image;
    private TextView price;
    private TextView credit;
    private TextView author;
    private TextView congratsText;
    private Button btnUseFrame;

    /**
     * Request code passed to the login page; onActivityResult matches it to repeat the tap once
     * the user has logged in.
     */
    private final int REQ_LOGIN_USE_FRAME = 10;

    private String _id;
    private String category;
    /**
     * Holds FLAG_FRAME or FLAG_PATTERN from the arguments. The switch statements match only these
     * two values, while the ternaries treat anything that is not FLAG_FRAME as a pattern.
     */
    private int FLAG;
    /**
     * Built from the item response in loadData, with categoryid added, and null until that
     * response succeeds. It is inserted into the content provider after a download and sent to
     * PictureEditorActivity as the "frame" or "pattern" extra.
     */
    private ContentValues frame;
    private final int FLAG_FRAME = 1;
    private final int FLAG_PATTERN = 2;
    /**
     * Price string from the item response, null until loadData succeeds; "0" or "" is treated as
     * free in loadData and frameReady.
     */
    String vPrice;

    /**
     * True only when the response contains unlockedWithAds equal to 1. frameReady combines it with
     * a zero price and shouldShowAds to pick the reward-video label.
     */
    private boolean unlockThisFrameAfterWatchingAd;

    /**
     * LocItemName and LocPrice copy the title and price for the analytics event in doBuy. Their
     * defaults, "" and "0", are what get reported if loadData has not filled them.
     */
    private String LocItemName = "";
    private String LocPrice = "0";

    /**
     * The keys put here must match the ones onCreateView reads back with getArguments.
     */
    public static ShopFramePreviewFragment newInstance(String id, String category, int flag) {
        Bundle args = new Bundle();
        ShopFramePreviewFragment fragment = new ShopFramePreviewFragment();
        args.putInt("flag", flag);
        args.putString("id", id);
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments are read here, before onViewCreated, because onViewCreated immediately
        // branches on FLAG.
        _id = getArguments().getString("id");
        category = getArguments().getString("category");
        FLAG = getArguments().getInt("flag");
        View v = inflater.inflate(2131493186, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds "shop frame preview" for FLAG_FRAME and "shop pattern preview" for any other
        // flag.
        String pageName = "shop ";
        if (FLAG == FLAG_FRAME) {
            pageName += "frame";
        } else {
            pageName += "pattern";
        }
        pageName += " preview";
        AnalyticsUtils.trackPage(pageName);

        // The casts assume the host is an AppCompatActivity; the toolbar becomes its support
        // action bar with an up arrow.
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        titlePriceLayout = (LinearLayout)view.findViewById(R.id.title_price_layout);
        congratsText = (TextView)view.findViewById(R.id.congrats_text);
        image = (ImageView)view.findViewById(R.id.image);
        title = (TextView)view.findViewById(R.id.title);
        author = (TextView)view.findViewById(R.id.author);
        price = (TextView)view.findViewById(R.id.price);
        credit = (TextView)view.findViewById(R.id.credit);
        btnUseFrame = (Button) view.findViewById(R.id.button);
        // The button stays hidden until frameReady makes it visible, which happens only after
        // loadData has set frame and vPrice, so a tap cannot reach doUseFrame before they exist.
        btnUseFrame.setVisibility(View.GONE);
        btnUseFrame.setOnClickListener(this);

        switch (FLAG) {
            case FLAG_FRAME :
                setTitle(getString(2131755591));
                btnUseFrame.setText(getString(2131756166));
                break;

            case FLAG_PATTERN :
                setTitle(getString(2131755876));
                btnUseFrame.setText(getString(2131756167));
                break;
        }

        // Square side equals the display width minus twice a dimension resource. For example, a
        // 1080 px display with a 40 px dimension gives a 1000 × 1000 image area. The existing
        // layout params are changed in place.
        int width = VeldeRexApp.sDisplayWidth - (getResources().getDimensionPixelSize(2131165260)*2);

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = width;
        params.height = width;

        // The two requests are independent and update different views, so their responses may
        // arrive in either order.
        loadData();
        setMyCredit();

        // Hides the soft keyboard only when some view in the activity still holds focus.
        if(getActivity().getCurrentFocus() != null){
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Requests the user's credit, adding profileid only when a session exists, along with photo
     * and popular set to 0. On status "000" it shows the credit through Utils.thousandFormat. JSON
     * errors and failures are ignored, so the credit view keeps its previous text.
     */
    private void setMyCredit() {
        RequestParams params = new RequestParams();
        if (VeldeRexApp.getInstance().getSession() != null) {
            params.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
        }
        params.put("photo", 0);
        params.put("popular", 0);
        VolleyRestClientUtils.get(getString(2131755084), LOG_TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    new StringBuilder("response = ").append(response);
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        // The response can arrive after the screen has gone away, so views are
                        // touched only while the activity is still active.
                        if (!isActivityActive())
                            return;

                        credit.setText(Utils.thousandFormat(response.getString("credit")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onJSONError(String content) {

            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] res) {

            }

       });
    }

    /**
     * Fetches the item by frameid or patternid behind a progress dialog. It fills the text views
     * and frame, then either shows the cached image or starts cachedFile. Every failure path
     * dismisses the dialog and shows the failure toast.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        // Selects the item noun resource that is inserted into the loading message.
        int strId = FLAG == FLAG_FRAME ? 2131755590 : 2131755875;
        switch (FLAG) {
            case FLAG_FRAME :
                params.put("frameid", _id);
                break;

            case FLAG_PATTERN :
                params.put("patternid", _id);
                break;
        }

        final ProgressDialog progress;
        progress = showProgressDialog(null, getString(2131755726, getString(strId)));

        VolleyRestClientUtils.get(getString(2131755103), LOG_TAG, params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        if (!isActivityActive())
                            return;

                        // The flag is passed as a string so ShopMyFrame can tell whether it is
                        // building a frame or a pattern record.
                        frame = ShopMyFrame.fromJSONObject(response, String.valueOf(FLAG));
                        frame.put("categoryid", category);
                        String photofile = response.getString("file");

                        title.setText(response.getString("title") + " : " + response.getString("desc"));
                        author.setText(getString(2131755250) + " " + response.getString("author"));
                        vPrice = response.getString("price");

                        LocPrice = vPrice;
                        LocItemName = response.getString("title");

                        // The price row appears only for a non-empty, non-zero price. For example,
                        // "150" shows it, while "0" or "" keeps it hidden. A non-numeric price
                        // makes Integer.valueOf throw, which lands in the catch below.
                        if (!LocPrice.equals("") && Integer.valueOf(LocPrice) != 0) {
                            titlePriceLayout.setVisibility(View.VISIBLE);
                        }

                        // The has check makes a missing key count as false instead of throwing.
                        unlockThisFrameAfterWatchingAd = response.has("unlockedWithAds") && response.getInt("unlockedWithAds") == 1;

                        // The cache file is keyed by the image URL. On a hit, frameReady runs and
                        // the dialog closes here. On a miss, the dialog stays open with a download
                        // message and cachedFile is responsible for closing it.
                        FileCache cache = new FileCache(getContext());
                        File fileFrame = cache.getFile(photofile);
                        new StringBuilder("path file = ").append(fileFrame.getPath());
                        if (fileFrame.exists() ) {
                            frameReady(fileFrame);
                            dismissProgressDialog(progress);
                        } else {

                            String msg = getString(2131755461, FLAG == FLAG_FRAME ? getString(2131755589) : getString(2131755874));
                            progress.setMessage(msg);

                            cachedFile(photofile, progress);
                        }

                        // A price of "0" or "" shows the free label resource; any other value is
                        // shown as-is.
                        if (vPrice.equals("0") || vPrice.equals("")) {
                            price.setText(getString(2131755595));
                        } else {
                            price.setText(vPrice);
                        }
                    } else {
                        // Any status other than "000" is treated as a failed load.
                        dismissProgressDialog(progress);
                        frameDownloadFailed();
                    }
                } catch (Exception e) {
                    // Catches JSON key errors, number parsing errors and view errors alike, so
                    // every problem ends with the dialog dismissed and the failure toast shown.
                    dismissProgressDialog(progress);
                    frameDownloadFailed();
                }
            }

            @Override
            public void onJSONError(String content) {
                dismissProgressDialog(progress);
                frameDownloadFailed();
            }

            @Override
            public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] res) {
                new StringBuilder("Failed code : ").append(statusCode).append(", error : ").append(error);
                dismissProgressDialog(progress);
                frameDownloadFailed();
            }
        });

    }

    /**
     * Downloads and decodes the image off the main thread. Back on the main thread, it writes the
     * bitmap as PNG to the cache file, inserts frame through the content provider in a
     * one-operation batch, then calls frameReady. A null bitmap means failure and shows the toast.
     */
    private void cachedFile(final String photofile, final ProgressDialog progress) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    URL url = new URL(photofile);

                    URLConnection connection = url.openConnection();
                    InputStream input = connection.getInputStream();
                    // The inner finally closes the stream whether or not decoding succeeds; a
                    // close error is only logged.
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        return bitmap;
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "IOException:" + e.getMessage());
                        }
                    }

                } catch (IOException e) {
                    Log.e(LOG_TAG, "IOException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception:" + e.getMessage());
                }
                // Null is the failure signal for onPostExecute; BitmapFactory.decodeStream also
                // returns null for data it cannot decode.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The dialog is dismissed before the activity check, so it closes even when the
                // fragment is no longer shown.
                dismissProgressDialog(progress);
                if (bitmap != null) {
                    if (!isActivityActive())
                        return;

                    FileOutputStream out = null;
                    try {
                        File file = new FileCache(getContext()).getFile(photofile);
                        out = new FileOutputStream(file);
                        // PNG is lossless, so Bitmap.compress ignores the quality value of 80.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);

                        ContentResolver mResolver = getContext().getContentResolver();
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        // A failed batch is only logged; frameReady still runs because the image
                        // file has already been written.
                        operations.add(ContentProviderOperation.newInsert(ShopMyFrame.CONTENT_URI)
                                .withValues(frame)
                                .build());
                        try {
                            mResolver.applyBatch("com.velderex.mobile.contentprovider", operations);
                        } catch (RemoteException e) {
                            Log.e(LOG_TAG, "RemoteException:" + e.getMessage());
                        } catch (OperationApplicationException e) {
                            Log.e(LOG_TAG, "OperationApplicationException:" + e.getMessage());
                        }
                        frameReady(file);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception:" + e.getMessage());
                    } finally {
                        try {
                            if (out != null)
                                out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    frameDownloadFailed();
                }
            }
        };

        task.execute();
    }

    /**
     * buyItemFailed below shows the same toast; both choose the frame or pattern noun from FLAG.
     */
    private void frameDownloadFailed() {
        showToast(getFormattedString(2131755503, FLAG == FLAG_FRAME ? 2131755589 : 2131755874), Toast.LENGTH_SHORT);
    }

    private void buyItemFailed() {
        showToast(getFormattedString(2131755503, FLAG == FLAG_FRAME ? 2131755589 : 2131755874), Toast.LENGTH_SHORT);
    }

    /**
     * Chooses the button label in priority order: already bought (bought equal to 1) gives the use
     * label; an ad unlock with price 0 while ads are enabled gives the reward label; a "0" or ""
     * price gives the free label; anything else gives the buy label. doUseFrame later compares
     * against exactly these labels. Any exception is logged and leaves the image unset.
     */
    private void frameReady(final File file) {
        try {
            btnUseFrame.setVisibility(View.VISIBLE);
            if (frame.getAsInteger("bought") == 1) {
                btnUseFrame.setText(FLAG == FLAG_FRAME ? 2131756166 : 2131756167);
            } else if (unlockThisFrameAfterWatchingAd && Integer.valueOf(vPrice) == 0 && VeldeRexApp.getInstance().shouldShowAds()) {
                btnUseFrame.setText(2131756193);
            } else if (vPrice.equals("0") || vPrice.equals("")) {
                btnUseFrame.setText(2131755457);
            } else {
                btnUseFrame.setText(2131755957);
            }

            // Patterns use a REPEAT BitmapDrawable so a small tile fills the square, while frames
            // are shown as a single bitmap.
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (FLAG == FLAG_PATTERN) {
                // patterns are shown tiled
                BitmapDrawable backgroundDrawable = new BitmapDrawable(getActivity().getResources(), myBitmap);
                backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                image.setImageDrawable(backgroundDrawable);

            } else {
                image.setImageBitmap(myBitmap);
            }
        } catch(Exception e){
            Log.e(LOG_TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reports a purchase analytics event, then POSTs the item id with devType 2. The response
     * status decides the next step: "000" means bought, "003" shows a toast, "012" offers to leave
     * for MainActivity, "013" opens the editor, and any other value shows the failure toast.
     */
    private void doBuy() {
        AnalyticsParams analyticsParams = new AnalyticsParams();
        analyticsParams.put("Event Name", "Shop Purchase");
        analyticsParams.put("Name", LocItemName);
        analyticsParams.put("Credits", LocPrice);

        RequestParams params = new RequestParams();
        final ProgressDialog progress;
        JSONObject properties = null;

        switch (FLAG) {
            case FLAG_FRAME:
                analyticsParams.put("Category", "Frame");
                params.put("frameid", _id);
                progress = showProgressDialog(null, getFormattedString(2131755461, 2131755589));
                try {
                    properties = new JSONObject();
                    properties.put("Mixcredit Category", "Frame");
                    properties.put("Item ID", _id);
                    properties.put("MixCredit Spent", vPrice);

                    // The MixCredit event is sent only when the host is a ShopActivity, and only
                    // in the frame branch.
                    if (getActivity() instanceof ShopActivity) {
                        // Tracking Mixcredit
                        ((ShopActivity) getActivity()).trackEvent("MixCredit Usage",
                                properties, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case FLAG_PATTERN:
                analyticsParams.put("Category", "Pattern");
                params.put("patternid", _id);
                progress = showProgressDialog(null, getFormattedString(2131755461, 2131755874));
                try {
                    properties = new JSONObject();
                    properties.put("Mixcredit Category", "Pattern");
                    properties.put("Item ID", _id);
                    properties.put("MixCredit Spent", vPrice);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                // With neither flag set there is no dialog, so progress is null here.
                progress = null;
        }
        // Tracking shop purchase
        AnalyticsUtils.tagEvent(analyticsParams, AnalyticsUtils.EVENT_CUSTOM, null);

        params.put("devType", 2);

        VolleyRestClientUtils.post(getString(2131755102), params, true, true
                , new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dismissProgressDialog(progress);

                        new StringBuilder("response:").append(response);

                        final String msg;
                        try {
                            String status = response.getString("status");
                            if ("000".equals(status)) {
                                if (FLAG == FLAG_FRAME) {
                                    // After a purchase the button switches to the use label, so
                                    // the next tap goes down the use branch of doUseFrame.
                                    btnUseFrame.setText(2131756166);
                                    msg = getFormattedString(2131756022, 2131755589);
                                    showAlertDialog(2131755458, msg);
                                } else {
                                    btnUseFrame.setText(2131756167);
                                    msg = getFormattedString(2131756022, 2131755874);
                                    showAlertDialog(2131755458, msg);
                                }

                                // Credit is requested again so the credit view reflects the amount
                                // spent.
                                setMyCredit();
                            } else if ("003".equals(status)) {
                                msg = getString(2131755665);
                                showToast(msg, Toast.LENGTH_SHORT);

                            } else if ("012".equals(status)) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(2131756010))
                                        .setPositiveButton(getString(2131756209), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Opens MainActivity with targetLeftMenu set to 10
                                                // and finishes this activity so Back does not return
                                                // to the preview.
                                                startActivity(new Intent(getActivity(), MainActivity.class).putExtra("targetLeftMenu", 10));
                                                getActivity().finish();
                                            }
                                        })
                                        .setNegativeButton(getString(2131755785), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();

                            } else if ("013".equals(status)) {
                                // The editor opens only when frame holds values; the extra key
                                // tells the editor whether the item is a frame or a pattern.
                                if (frame.size() > 0) {
                                    Intent intent = new Intent(getContext(), PictureEditorActivity.class);
                                    if (FLAG == FLAG_FRAME)
                                        intent.putExtra("frame", frame);
                                    else
                                        intent.putExtra("pattern", frame);

                                    startActivity(intent);
                                }

                            } else {
                                buyItemFailed();
                            }
                        } catch (Exception e) {
                            new StringBuilder("Exception:").append(e.getMessage());
                            buyItemFailed();
                        }
                    }

                    @Override
                    public void onJSONError(String content) {
                        dismissProgressDialog(progress);
                        buyItemFailed();
                    }

                    @Override
                    public void onFailure(String error, int statusCode, Map<String, String> headers, byte[] res) {
                        new StringBuilder("Failed code : ").append(statusCode).append(", error : ").append(error);
                        dismissProgressDialog(progress);
                        buyItemFailed();

                    }
                });

    }

    @Override
    public void onClick(View view) {
        // Only taps on the action button are handled; any other view passed to this listener is
        // ignored.
        if (view == btnUseFrame) {
            doUseFrame();
        }
    }

    /**
     * Decides the action from the session and the button text, checked in this order. A logged-out
     * user with a positive price is sent to login. The reward label plays a rewarded video through
     * ShopActivity. The use or free labels open the editor directly when logged out, or call doBuy
     * when logged in. The buy label calls doBuy. For example, a logged-out user viewing a
     * "0"-price item with the free label goes straight to the editor with no request.
     */
    private void doUseFrame() {
        if (VeldeRexApp.getInstance().getSession() == null && Integer.valueOf(vPrice) > 0) {
            // not logged in
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_USE_FRAME);

        } else if (btnUseFrame.getText().equals(getString(2131756193))) {
            ((ShopActivity)getActivity()).showRewardVideo();

        } else if (!(btnUseFrame.getText().equals(getString(2131755957)))) {
            // A button text outside these labels, for example one left unset by an unknown flag,
            // makes the tap do nothing.
            if (btnUseFrame.getText().equals(getString(2131756166)) ||
                    btnUseFrame.getText().equals(getString(2131756167)) ||
                    btnUseFrame.getText().equals(getString(2131755457))) {

                if (VeldeRexApp.getInstance().getSession() == null) {
                    if (frame.size() > 0) {
                        Intent intent = new Intent(getContext(), PictureEditorActivity.class);
                        if (FLAG == FLAG_FRAME)
                            intent.putExtra("frame", frame);
                        else
                            intent.putExtra("pattern", frame);
                        startActivity(intent);
                    }
                } else {
                    doBuy();
                }

            }

        } else {
            doBuy();
        }
    }

    /**
     * Public hook for the host. It shows the congratulation text and sets the use label, so the
     * next tap takes the use branch of doUseFrame.
     */
    public void enableDownload() {
        congratsText.setVisibility(View.VISIBLE);
        btnUseFrame.setText(2131756166);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only a successful login for REQ_LOGIN_USE_FRAME repeats the tap. With a session now
        // present, doUseFrame skips the login branch.
        if (resultCode == Activity.RESULT_OK) {
            switch (reqCode) {
                case REQ_LOGIN_USE_FRAME :
                    doUseFrame();
                    break;

            }
        }

    }

}
