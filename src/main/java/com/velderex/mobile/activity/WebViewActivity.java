/*
 * Shows a web page inside the app: the address comes either from a "browser" deeplink or from
 * intent extras, and in-app opens also send session headers. Every navigation passes through
 * WebClient.load. It hands app-scheme links to the app, sends store and other non-web links to
 * outside activities, and loads web links back into the same view, with headers only for the
 * starting host. When a page finishes, its body HTML comes back through the "HtmlViewer" bridge
 * into showHtml, which can hide the toolbar and reload the page with more headers. File uploads
 * open a picker; camera and gallery choices first work through missing permissions one at a time,
 * and onActivityResult then hands the chosen image URI back to the page.
 */
package com.velderex.mobile.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.fragment.DialogFragmentPicturePicker;
import com.velderex.mobile.fragment.DialogPermissionCamera;
import com.velderex.mobile.fragment.DialogPermissionStorage;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends DefaultActivity implements PermissionDialogCallback, DialogFragmentPicturePicker.OnPictureSelectedListener {
    private MixpanelAPI mixpanelAPI;
    private String basicUrl;
    private TextView title;
    private LinearLayout failed;
    private LinearLayout containerTitle;
    private TextView urlView;
    private WebView mWebView;
    private ProgressBar progressBar;
    /**
     * Pending file-chooser callbacks: the single-URI form for pre-Lollipop paths and the array
     * form set by onShowFileChooser. Each is answered once and then nulled, so a later result
     * finds null and returns early.
     */
    private ValueCallback<Uri> uploadMessageUnder5;
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * Share URI of the temp file made before the camera starts. onActivityResult reads it back
     * because the camera writes to EXTRA_OUTPUT instead of returning data.
     */
    private Uri capturePhotoUri;
    private Toolbar toolbar;
    /**
     * Holds REQ_CAMERA or REQ_GALLERY, so processUngrantedPermissions knows which action to retry
     * once nothing is left to grant.
     */
    private int requestIntent;
    private final String PARAMS_BACK = "actionBackButton";
    /**
     * REQ_CAMERA and REQ_GALLERY are used both as activity request codes and as values of
     * requestIntent; REQ_PERMISSION tags system permission requests.
     */
    private final int REQ_CAMERA = 0;
    private final int REQ_GALLERY = 1;
    private final int REQ_PERMISSION = 3;
    private final int REQ_APP_SETTINGS = 4;
    /**
     * Cleared only by checkNeedBackButton. When false, onBackPressed ignores back presses
     * entirely.
     */
    private boolean handleBackButton = true;
    /**
     * Set when the user accepts the storage or camera explanation dialog, so later passes skip
     * that dialog and go straight to the system request.
     */
    private boolean isAllowPermissionStorage, isAllowPermissionCamera;
    /**
     * Stays true only for deeplink opens. It decides whether the JS bridge and session headers are
     * added, and whether back at the root returns to MainActivity.
     */
    private boolean isFromExternalLink = true;
    private boolean isReport = false;
    /**
     * deniedPermissions collects denials where no rationale may be shown; ungrantedPermissions is
     * the working set for the current camera or gallery attempt.
     */
    private Set<String> deniedPermissions, ungrantedPermissions;
    private boolean canShowRationale;
    /**
     * Shared header map: filled in onCreate and showHtml and sent with every load to the starting
     * host.
     */
    private HashMap<String, String> extraHeaders = new HashMap<>();
    private boolean isSingleTitle = false;
    /**
     * Stays 0 when the extra is absent. Values 1 to 7 name analytics screens, and 2 also turns on
     * the job-page title and redirect rules.
     */
    private int targetPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.trackPage("webview");
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        setContentView(2131492916);
        title = findViewById(R.id.title);
        urlView = findViewById(R.id.urlView);
        toolbar = findViewById(R.id.app_bar);
        failed = findViewById(R.id.failed);
        containerTitle = findViewById(R.id.container_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressBar);
        // On a deeplink, the URL comes from the link data and no extras are read, so isReport,
        // isSingleTitle and targetPage keep their defaults.
        if (Utils.deeplinkTargetPage(getIntent(), "browser")) {
            basicUrl = Utils.getPathTargetDeeplink(getIntent().getData());
        } else {
            isFromExternalLink = false;
            basicUrl = getIntent().getStringExtra("url");
            isReport = getIntent().getBooleanExtra("isReport", false);
            isSingleTitle = getIntent().getBooleanExtra("single_title", false);
            targetPage = getIntent().getIntExtra("target_page", 0);
        }
        if (isReport) {
            AnalyticsUtils.trackPage("Group Report");
            AnalyticsUtils.tagScreen(this, "Group Report");
        }
        // Must run after basicUrl is set, because it parses that URL's query.
        checkNeedBackButton();
        mWebView = findViewById(R.id.webview);
        Utils.settingWebview(mWebView.getSettings(), this);
        mWebView.setWebViewClient(new WebClient());
        if (!isFromExternalLink) {
            mWebView.addJavascriptInterface(this, "HtmlViewer");
        }
        // Session headers go only to in-app opens with an active session; otherwise the first load
        // goes out with an empty header map.
        if (!isFromExternalLink && VeldeRexApp.getInstance().getSession() != null) {
            extraHeaders.put("VELDEREX_SESS", VeldeRexApp.getInstance().getSession().getSession());
            extraHeaders.put("Userid", mixpanelAPI.getDistinctId());
        }
        if (!basicUrl.contains("http")) {
            basicUrl = "http://" + basicUrl;
        }
        progressBar.setProgress(0);
        progressBar.setMax(100);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Keeps the callback until onActivityResult or onCancelDialog answers it.
                // Returning true tells WebView that this activity will answer it.
                uploadMessage = filePathCallback;
                callMedia();
                return true;
            }
        });

        mWebView.loadUrl(basicUrl, extraHeaders);
        // Both sets are created after the first load, and only the permission flow reads them.
        deniedPermissions = new HashSet<>();
        ungrantedPermissions = new HashSet<>();
    }

    /**
     * The picker reports the user's choice back through onCameraSelected or onGallerySelected.
     */
    private void callMedia() {
        DialogFragmentPicturePicker.newInstance().show(getSupportFragmentManager(), "selectPicutreChooser");
    }

    @Override
    public void onDestroy() {
        // Sends queued analytics events before the activity goes away.
        mixpanelAPI.flush();
        super.onDestroy();
    }

    private void checkNeedBackButton() {
        Uri uri = Uri.parse(basicUrl);
        String param = uri.getQueryParameter(PARAMS_BACK);
        if (param != null && param.equalsIgnoreCase("false")) {
            handleBackButton = false;
        }
    }

    class WebClient extends WebViewClient {
        /**
         * Once one outside intent has been started, further non-web URLs no longer open another
         * activity through the second branch of load.
         */
        private boolean hascall = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fires a screen event for each finished page when a target page was given, including
            // pages reached later by link.
            if (targetPage != 0) {
                handleMixPanelTrackEvent(targetPage, url);
            }
            if (!isSingleTitle) {
                title.setText(view.getTitle());
            }
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            // The body HTML goes to showHtml only while the toolbar is shown. Once showHtml hides
            // it, this stops, so the fullscreen reload cannot repeat in a loop.
            if (toolbar.getVisibility() == View.VISIBLE) {
                // evaluateJavascript exists from KitKat; older versions run the same script as a
                // "javascript:" URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("javascript:window.HtmlViewer.showHtml(document.getElementsByTagName('body')[0].innerHTML);", null);
                } else {
                    mWebView.loadUrl("javascript:window.HtmlViewer.showHtml(document.getElementsByTagName('body')[0].innerHTML);");
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, so pages with certificate problems do not show.
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads of shouldOverrideUrlLoading go to load, so old and new API levels
            // behave the same.
            return load(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return load(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The progress bar appears only while the toolbar is visible; a new start always hides
            // the failure view.
            if (toolbar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            failed.setVisibility(View.GONE);
            // For target page 2, the single title is worked out again for each page: on for the
            // job URL, off for others. The check below can only turn it on, so for other target
            // pages it stays on once any job URL has started.
            if (targetPage == 2) {
                if (url.toLowerCase().contains(VeldeRexApp.getInstance().getVelderexJobUrl().toLowerCase())) {
                    isSingleTitle = true;
                } else {
                    isSingleTitle = false;
                }
            }
            if (url.toLowerCase().contains(VeldeRexApp.getInstance().getVelderexJobUrl().toLowerCase())) {
                isSingleTitle = true;
            }
            // In single-title mode the URL bar is hidden and the fixed job title is shown;
            // otherwise the host of the starting page is shown under the page title.
            if (isSingleTitle) {
                containerTitle.setVisibility(View.GONE);
                setTitle(VeldeRexApp.getInstance().getVelderexJobText());
                getSupportActionBar().setHomeAsUpIndicator(2131230810);
            } else {
                containerTitle.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(url);
                urlView.setText(uri.getHost());
                getSupportActionBar().setHomeAsUpIndicator(2131231290);
            }
            super.onPageStarted(view, url, favicon);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (basicUrl != null) {
                // Only an error on the starting URL itself (exact match, ignoring case) shows the
                // failure view; errors on images, scripts and other sub-resources are ignored.
                if (request.getUrl().toString().equalsIgnoreCase(basicUrl)) {
                    failed.setVisibility(View.VISIBLE);
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (basicUrl != null) {
                if (request.getUrl().toString().equalsIgnoreCase(basicUrl)) {
                    failed.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback shows the failure view for every error it receives, with no URL
            // check.
            super.onReceivedError(view, errorCode, description, failingUrl);
            failed.setVisibility(View.VISIBLE);
        }

        /**
         * Always returns true, so WebView never loads on its own; each web load goes through
         * loadWithSessionOnOwnHost, which decides whether headers are sent. The order of the
         * checks matters: app-scheme links first, then store links, then other non-web schemes,
         * then the job-page rule.
         */
        private boolean load(WebView view, String url) {
            System.out.println("WebViewActivity, WebClient.load:"+url);
            if (url.contains("velderex://")) {
                openLink(url);
                return true;
            } else {
                if (url.contains("play.google.com")) {
                    hascall = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (!hascall && !url.startsWith("http") && !url.startsWith("https") && !url.startsWith("www") && !url.contains("about:blank")) {
                    hascall = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    finish();
                } else if (targetPage == 2 && isSingleTitle && !url.toLowerCase().contains(VeldeRexApp.getInstance().getVelderexJobUrl().toLowerCase())) {
                    Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                    intent.putExtra("target_page", 2);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    WebViewActivity.this.overridePendingTransition(2130771987, 2130771989);
                    finish();
                } else {
                    loadWithSessionOnOwnHost(view, url);
                }
            }

            return true;
        }

        /**
         * Turns targetPage into a screen name; any value outside 1 to 7 still sends the event,
         * with an empty name. The event carries the name, the URL and the app's screen count. A
         * JSON failure is only printed.
         */
        private void handleMixPanelTrackEvent(int targetPage, String url) {
            JSONObject jsonObject;
            String pageName = "";
            switch (targetPage) {
                case 1:
                    pageName = "Telkomsel Page";
                    break;
                case 2:
                    pageName = "VeldeRex Job Page";
                    break;
                case 3:
                    pageName = "VeldeRex Emas Page";
                    break;
                case 4:
                    pageName = "TnC Page";
                    break;
                case 5:
                    pageName = "Ecash Page";
                    break;
                case 6:
                    pageName = "Boards Page";
                    break;
                case 7:
                    pageName = "Forget Password Page";
                    break;
            }
            try {
                jsonObject = new JSONObject();
                jsonObject.put("Screen Name", pageName);
                jsonObject.put("Screen URL", url);
                jsonObject.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                AnalyticsUtils.trackEvent(mixpanelAPI, "Screen", jsonObject, null, WebViewActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Called from the page script on a WebView background thread, so the UI work is posted to the
     * WebView's thread.
     */
    @JavascriptInterface
    public void showHtml(String html) {
        // The marker text in the body asks for fullscreen: the toolbar is hidden and basicUrl
        // reloads with country and network-code headers added to the shared map.
        if (html.contains("fullscreen_available")) {
            if (toolbar.getVisibility() == View.VISIBLE) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setVisibility(View.GONE);
                        extraHeaders.put(getString(2131755015), getString(2131755128));
                        extraHeaders.put("ncc", VeldeRexApp.getISO3Country());
                        extraHeaders.put("mcc", String.valueOf(VeldeRexApp.sMCC));
                        extraHeaders.put("mnc", String.valueOf(VeldeRexApp.sMNC));
                        mWebView.loadUrl(basicUrl, extraHeaders);
                    }
                });
            }
        }
    }

    @Override
    public void onGallerySelected() {
        // Storage permissions come first. If any are missing, the gallery choice is remembered and
        // the permission walk starts; the walk calls this method again once everything is granted.
        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        if (ungrantedPermissions.size() > 0) {
            requestIntent = REQ_GALLERY;
            processUngrantedPermissions();
        } else {
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Errors while starting the picker, such as having no handler, are only printed.
                startActivityForResult(intent, REQ_GALLERY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    @Override
    public void allowRecordAudio() {

    }

    @Override
    public void onCameraSelected() {
        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        });
        if (ungrantedPermissions.size() > 0) {
            requestIntent = REQ_CAMERA;
            processUngrantedPermissions();
        } else {
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app or no picture directory, no capture starts.
            if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                File directory = Utils.getPictureDir(this);
                if (directory == null) return;
                // The name is "JPEG_", then the time in yyyyMMdd_HHmmss, then "_"; createTempFile
                // adds a random part before ".jpg", so names stay unique within the same second.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String capturePhotoName = "JPEG_" + timeStamp + "_";
                File photo = null;
                try {
                    photo = File.createTempFile(capturePhotoName, ".jpg", directory);
                    if (photo != null && photo.exists()) {
                        capturePhotoUri = Utils.getShareUri(photo);
                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
                        startActivityForResult(pictureIntent, REQ_CAMERA);
                    } else {
                        Toast.makeText(this, getString(2131755542), Toast.LENGTH_LONG).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(2131755542), Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    @Override
    public void onCancelDialog() {
        // Answers with an empty array (Lollipop and later) or null, so the page is not left
        // waiting and can open the chooser again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(new Uri[]{});
                uploadMessage = null;
            }
        } else {
            if (uploadMessageUnder5 != null) {
                uploadMessageUnder5.onReceiveValue(null);
                uploadMessageUnder5 = null;
            }
        }
    }

    @Override
    public void allowStorage() {
        // The user accepted the explanation dialog; the flag keeps it from showing again, and the
        // walk continues with the system request.
        isAllowPermissionStorage = true;
        processUngrantedPermissions();
    }

    @Override
    public void allowCamera() {
        isAllowPermissionCamera = true;
        processUngrantedPermissions();
    }

    /**
     * Handles one permission per call, in the set's iteration order. Ones granted since the set
     * was built are skipped, and the first missing one gets an explanation dialog (storage or
     * camera, if not yet accepted) or a system request; then the loop stops. allowStorage,
     * allowCamera or onRequestPermissionsResult call back here to go on. When nothing is left
     * missing, the remembered camera or gallery action is run again, and it checks everything once
     * more.
     */
    public void processUngrantedPermissions() {
        boolean hasPermission = false;
        for (String permission : ungrantedPermissions) {
            if (Utils.hasPermission(permission)) continue;
            if ((permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !isAllowPermissionStorage) {
                DialogPermissionStorage.newInstance(this).show(getSupportFragmentManager());
            } else if (permission.equals(Manifest.permission.CAMERA) && !isAllowPermissionCamera) {
                DialogPermissionCamera.newInstance(this).show(getSupportFragmentManager());
            } else {
                Utils.requestPermission(this, null, permission, REQ_PERMISSION, this.canShowRationale);
            }
            hasPermission = true;
            break;
        }
        if (!hasPermission) {
            if (requestIntent == REQ_CAMERA) {
                onCameraSelected();
            } else if (requestIntent == REQ_GALLERY) {
                onGallerySelected();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reset on each result; a denial that still allows a rationale sets it, and the next
        // system request receives it.
        canShowRationale = false;
        if (requestCode == REQ_PERMISSION && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        canShowRationale = true;
                    } else {
                        // A denial without a rationale counts as final. It is taken out of the
                        // working set and kept, so the settings dialog can offer it.
                        deniedPermissions.add(permissions[i]);
                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    new StringBuilder().append(grantResults[i]).append(" granted");
                }
            }
            ungrantedPermissions.removeAll(deniedPermissions);
        }
        // Goes on with the walk while permissions remain in the set; only when it is empty and
        // something was finally denied does the app-settings prompt appear.
        if (ungrantedPermissions.size() > 0) {
            processUngrantedPermissions();
        } else if (deniedPermissions.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(2131755557);
            builder.setMessage(getString(2131755556, getString(2131756084)));
            builder.setPositiveButton(2131755277, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this package's app details screen, where the user can grant the
                    // permission by hand.
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.velderex.mobile"));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(i, REQ_APP_SETTINGS);
                }
            });
            builder.setNegativeButton(2131755261, null);
            builder.create().show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, the gallery returns the picked URI from the intent data; the camera returns
        // the stored capturePhotoUri. Any other request code, or gallery data that is null,
        // answers null on Lollipop and later.
        if (resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMessage == null) return;
                Uri result;
                if (requestCode == REQ_GALLERY && data != null) {
                    result = data.getData();
                    uploadMessage.onReceiveValue(new Uri[]{result});
                } else if (requestCode == REQ_CAMERA) {
                    result = capturePhotoUri;
                    uploadMessage.onReceiveValue(new Uri[]{result});
                } else {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = null;
            } else {
                if (uploadMessageUnder5 == null) return;
                Uri result;
                if (requestCode == REQ_GALLERY && data != null) {
                    result = data.getData();
                    uploadMessageUnder5.onReceiveValue(result);
                } else if (requestCode == REQ_CAMERA) {
                    result = capturePhotoUri;
                    uploadMessageUnder5.onReceiveValue(result);
                }
                uploadMessageUnder5 = null;
            }
        } else {
            // When cancelled or failed, the page gets an empty array or null, so its chooser is
            // released.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMessage == null) return;
                uploadMessage.onReceiveValue(new Uri[]{});
                uploadMessage = null;
            } else {
                if (uploadMessageUnder5 == null) return;
                uploadMessageUnder5.onReceiveValue(null);
                uploadMessageUnder5 = null;
            }
        }
    }

    @Override
    public void allowLocation() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pauses and resumes the WebView's own work along with the activity.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    private void openLink(String url) {
        System.out.println("WebViewActivity, openLink:"+url);
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equalsIgnoreCase("velderex")) {
            Utils.handleUriVelderexScheme(uri, this);
        } else {
            loadWithSessionOnOwnHost(mWebView, url);
        }
    }

    /** The session headers go only to the host of the page that this screen opened. */
    private void loadWithSessionOnOwnHost(WebView view, String url) {
        String host = Uri.parse(url).getHost();
        if (host != null && host.equalsIgnoreCase(Uri.parse(basicUrl).getHost())) {
            view.loadUrl(url, extraHeaders);
        } else {
            view.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        new StringBuilder("onBackPressed:").append(handleBackButton).append(",").append(mWebView.canGoBack());
        // Goes back through web history first. At the root, a deeplink open brings MainActivity
        // forward with CLEAR_TOP before closing, so the user lands inside the app.
        if (handleBackButton) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                if (isFromExternalLink) {
                    startActivity(new Intent(WebViewActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The browser menu item exists only when no fixed title is shown. The menu is built here,
        // so a later change to isSingleTitle has no effect until the menu is rebuilt.
        if (!isSingleTitle) getMenuInflater().inflate(2131558403, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_browser:
                // Opens the starting URL in an outside viewer, not the page shown now.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(basicUrl)));
                break;
            case android.R.id.home:
                // On target page 2 outside the job page, the up arrow closes the screen directly;
                // elsewhere it acts like back, web history included.
                if (targetPage == 2 && !isSingleTitle){
                    finish();
                }else{
                    onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
