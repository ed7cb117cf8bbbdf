/*
 * Shows a grid of creation options and opens each chosen screen only after the storage, camera or
 * audio permissions it needs are granted. Each open path stores the target Intent in
 * pendingAction, fills requestedPermissions with the permissions still missing, records
 * destinationPage, and then calls processUngrantedPermissions. That method either prompts for one
 * missing permission or starts pendingAction. The dialog callbacks and the system permission
 * result call back into it, so the flow handles one permission at a time. It ends when all are
 * granted, or when one is permanently denied and the app settings page is offered. A deep link or
 * an intent extra can start one of these paths from onCreate.
 */
package com.velderex.mobile.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ChooseFrameAdapter;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.fragment.DialogPermissionCamera;
import com.velderex.mobile.fragment.DialogPermissionRecordAudio;
import com.velderex.mobile.fragment.DialogPermissionStorage;
import com.velderex.mobile.photobooth.activity.RecordActivity;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class ChooseFrameActivity extends DefaultActivity
        implements AdapterView.OnItemClickListener, PermissionDialogCallback {

    /**
     * Request codes that tell the results apart: the system permission prompt, the return from app
     * settings, and the login screen that must succeed before the inventory opens.
     */
    private final int REQ_PERMISSION = 1;
    private final int REQ_APP_SETTINGS = 2;
    private final int REQ_LOGIN_INVENTORY = 3;

    /**
     * Selects which position-to-action mapping onItemClick uses.
     */
    boolean isAndroidGo;
    private RelativeLayout relTutorial;
    private TextView txtDesc;
    private TextView txtDesc2;
    private ImageView imgTarget, imgArrow;
    /**
     * Read from the "isShowTutorial" extra. It sets the overlay's visibility and is passed on to
     * the picture editor by onTutorialClicked.
     */
    private boolean isShowTutorial = false;
    private GridView mGridChooseFrame;
    private Toolbar mToolBar;
    /**
     * Chooses the page opened automatically at the end of onCreate: 3 is video, 1 is collage and 5
     * is yoyo. Any other value, including the default 9, opens nothing and leaves the grid
     * showing.
     */
    int targetPage = 9;
    /**
     * Stays true only for a "create" deep link. onBackPressed then goes to MainActivity instead of
     * doing the default back action.
     */
    private boolean isFromExternalLink = true;

    /**
     * requestedPermissions holds the permissions still missing for the current destination and is
     * rebuilt by every open path. deniedPermissions collects permissions refused with "don't ask
     * again" in the latest result; when it is non-empty, the settings dialog is shown instead of
     * another attempt.
     */
    private Set<String> requestedPermissions;
    private Set<String> deniedPermissions;
    /**
     * Set once the user accepts the explanation dialog for that kind of permission, so later
     * passes go straight to the system request. A denial that can still be asked again resets the
     * flag, so the dialog shows again.
     */
    private boolean isAllowPermissionStorage;
    private boolean isAllowPermissionCamera;
    private boolean isAllowPermissionAudio;

    boolean processPermissionsAlreadyCalled = false;
    /**
     * Intent started once nothing in requestedPermissions is missing. Each open path replaces it.
     */
    private Intent pendingAction;

    /**
     * Tells onRequestPermissionsResult which permission set to rebuild before retrying. The values
     * are "video", "yoyo", "storage", "collage 1" and "collage 2".
     */
    String destinationPage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frame);
        // Android Go flavour check against the build flavour
        isAndroidGo = "andgo".equals("prod");

        AnalyticsUtils.trackPage("choose frame");
        AnalyticsUtils.tagScreen(this, "ChooseFrame");

        // For a "create" deep link, the path picks the page: "video" gives 3, "picture" gives 1
        // and "yoyo" gives 5. An unknown path keeps 9, so nothing opens, while isFromExternalLink
        // stays true.
        if (Utils.deeplinkTargetPage(getIntent(), "create")) {
            if (Utils.getPathTargetDeeplink(getIntent().getData()).equalsIgnoreCase("video"))
                targetPage = 3;
            else if (Utils.getPathTargetDeeplink(getIntent().getData()).equalsIgnoreCase("picture"))
                targetPage = 1;
            else if (Utils.getPathTargetDeeplink(getIntent().getData()).equalsIgnoreCase("yoyo"))
                targetPage = 5;
        } else {
            isFromExternalLink = false;
            targetPage = getIntent().getIntExtra("targetPage", 9);
        }
        isShowTutorial = getIntent().getBooleanExtra("isShowTutorial", false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double density = metrics.density;
        // Places the tutorial marker and arrow over the grid. For example, a width of 1080 and a
        // density of 3.0 give margin = 270 - 90 = 180 and margin2 = 102 + 180 = 282.
        int margin = (int) ((VeldeRexApp.sDisplayWidth / 4) - (density * 30));
        int margin2 = (int) ((density * 34) + margin);

        mGridChooseFrame = findViewById(R.id.grid_choose_frame);
        mGridChooseFrame.setAdapter(new ChooseFrameAdapter(this));
        mGridChooseFrame.setOnItemClickListener(this);
        mToolBar = findViewById(R.id.toolbar_velderex);
        relTutorial = (RelativeLayout) findViewById(R.id.rel_tutorial);
        imgTarget = (ImageView) findViewById(R.id.img_target);
        imgArrow = (ImageView) findViewById(R.id.img_arrow);
        txtDesc = (TextView) findViewById(R.id.txt_desc);
        txtDesc2 = (TextView) findViewById(R.id.txt_desc2);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ARCENA.ttf");
        txtDesc.setTypeface(tf);
        txtDesc2.setTypeface(tf);

        if (isShowTutorial) {
            relTutorial.setVisibility(View.VISIBLE);
        } else {
            relTutorial.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) imgTarget.getLayoutParams();
        param.rightMargin = margin;
        param.topMargin = margin2;

        RelativeLayout.LayoutParams parambg = (RelativeLayout.LayoutParams) imgArrow.getLayoutParams();
        parambg.topMargin = margin2;

        setSupportActionBar(mToolBar);
        //Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        //Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.velderex_collage));

        // Both sets must exist before the automatic open below, because every open path reads or
        // clears them.
        deniedPermissions = new HashSet<>();
        requestedPermissions = new HashSet<>();

        if (targetPage == 3) {
            openPageVideo();
        } else if (targetPage == 1) {
            openPageCollage(1);
        } else if (targetPage == 5) {
            openPageYoyo();
        }
    }

    /**
     * Position 1 opens the collage editor with type 1 after a storage check. Any other position
     * opens the "single" editor with an emptied permission set, so processUngrantedPermissions
     * starts it at once.
     */
    private void openPageCollage(int position) {
        Intent intent = new Intent(this, PictureEditorActivity.class);
        if (position == 1) {
            destinationPage = "collage 1";

            requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
            deniedPermissions.clear();
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "collage");
            intent.putExtra("type", 1);
            intent.putExtra("LocFrame", "collage");
        } else {
            destinationPage = "collage 2";

            // With an empty set the check loop does not run, and pendingAction starts straight
            // away.
            requestedPermissions.clear();
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "single");
            intent.putExtra("LocFrame", "single");
        }
        pendingAction = intent;

        processUngrantedPermissions();
    }

    /**
     * Recording needs API 18 or higher; older devices get a toast naming the model and OS. If all
     * four permissions are already granted, the recorder starts directly; otherwise it waits
     * behind the permission flow.
     */
    private void openPageVideo() {
        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "video");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            destinationPage = "video";

            requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO});
            deniedPermissions.clear();

            final Intent intent = new Intent(ChooseFrameActivity.this, VelderexVideoRecordOrGalleryActivity.class);
            if (requestedPermissions.size() > 0) {
                pendingAction = intent;

                processUngrantedPermissions();
            } else {
                startActivity(intent);
            }

        } else {
            Toast.makeText(this, String.format(getString(R.string.info_video_recorder_not_supported), VeldeRexApp.sDeviceModel, VeldeRexApp.sDeviceOS), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks each permission in the set again with Utils.hasPermission, so grants made since the
     * set was built are skipped. The first missing one gets that kind's explanation dialog if it
     * has not been accepted yet, or otherwise a system request with REQ_PERMISSION. The break
     * keeps it to one prompt per pass. The next pass comes from a dialog callback or from
     * onRequestPermissionsResult.
     */
    public void processUngrantedPermissions() {
        Crashlytics.log(Log.INFO, ChooseFrameActivity.class.getSimpleName(), "requestedPermissions:" + requestedPermissions.size());
        boolean ungrantedPermission = false;
        for (String requestedPermission : requestedPermissions) {
            if (!Utils.hasPermission(requestedPermission)) {
                if ((requestedPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || requestedPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !isAllowPermissionStorage) {
                    DialogPermissionStorage.newInstance(this).show(getSupportFragmentManager());
                } else if (requestedPermission.equals(Manifest.permission.CAMERA) && !isAllowPermissionCamera) {
                    DialogPermissionCamera.newInstance(this).show(getSupportFragmentManager());
                } else if (requestedPermission.equals(Manifest.permission.RECORD_AUDIO) && !isAllowPermissionAudio) {
                    DialogPermissionRecordAudio.newInstance(this).show(getSupportFragmentManager());
                } else {
                    // Reached once the explanation for this kind has been accepted, or for a
                    // permission outside the three kinds.
                    Utils.requestPermission(this, null, requestedPermission, REQ_PERMISSION, false);
                }
                ungrantedPermission = true;
                break;
            }
        }
        // Nothing is missing, so the pending screen starts. A failure to start is logged to
        // Crashlytics instead of propagating.
        if (!ungrantedPermission) {
            try {
                startActivity(pendingAction);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the results in order. The first denial for which no rationale is to be shown, which is
     * the "don't ask again" case, goes into deniedPermissions, picks the message for its kind and
     * ends the scan. A plain denial only resets that kind's accept flag. For example, a camera
     * denial without the checkbox makes isAllowPermissionCamera false and leaves deniedPermissions
     * empty. The "video" set is then rebuilt with CAMERA still missing, and the camera explanation
     * dialog shows again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This storage message is the default if the denied permission matches none of the four
        // checks below.
        int msgResId = R.string.txt_dialogpermission_allow_storage;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        deniedPermissions.add(permissions[i]);
                        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                            msgResId = R.string.txt_dialogpermission_allow_storage;
                        } else if (Manifest.permission.CAMERA.equals(permissions[i])) {
                            msgResId = R.string.txt_dialogpermission_allow_camera;
                        } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                            msgResId = R.string.txt_dialogpermission_allow_audio;
                        }
                        break;
                    } else {
                        // ask again both camera & storage, if not checkbox checked (don't ask again option)
                        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                            isAllowPermissionStorage = false;
                        } else if (Manifest.permission.CAMERA.equals(permissions[i])) {
                            isAllowPermissionCamera = false;
                        } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                            isAllowPermissionAudio = false;
                        }
                    }
                }
            }
        }
        processPermissionsAlreadyCalled = false;
        Crashlytics.log(Log.INFO, ChooseFrameActivity.class.getSimpleName(), "deniedPermissions:" + deniedPermissions.size() + ", requestedPermissions:" + requestedPermissions.size());
        // A permanent denial cannot be prompted again, so the dialog offers the app details
        // settings page instead. "No" only closes the dialog and leaves pendingAction unstarted.
        // onActivityResult takes no action for REQ_APP_SETTINGS.
        if (deniedPermissions.size() > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ChooseFrameActivity.this);
            dialogBuilder.setTitle(R.string.txt_dialogpermission_denied_title);
            dialogBuilder.setMessage(getString(R.string.txt_dialogpermission_denied_content, getString(msgResId)));
            dialogBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.velderex.mobile"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, REQ_APP_SETTINGS);
                }
            });
            dialogBuilder.setNegativeButton(R.string.dlg_no, null);
            AlertDialog noPermDialog = dialogBuilder.create();
            noPermDialog.show();
        } else {
            // Rebuilds the missing set for the current destination and tries again. The open
            // paths set destinationPage. "collage 2" and any other value
            // empty the set, so the next pass starts pendingAction without another check.
            switch (destinationPage) {
                case "video":
                case "yoyo":
                    requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO});
                    break;
                case "storage":
                case "collage 1":
                    requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    break;
                default:
                    requestedPermissions.clear();
                    break;
            }
            processUngrantedPermissions();
        }
    }

    /**
     * Positions are grid indexes. The standard layout maps 0–1 to collage, 2 to the shop, 3 to
     * video, 4 to the contest, 5 to yoyo and 6 to the inventory. The Android Go layout has no
     * video or yoyo entries, so the shop, contest and inventory sit at 2, 3 and 4.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isAndroidGo) {
            switch (position) {
                case 0:
                case 1:
                    openPageCollage(position);
                    return;
                case 2:
                case 4:
                    // The shop and the contest both go through the storage-only check before
                    // opening.
                    destinationPage = "storage";
                    requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    deniedPermissions.clear();
                    Intent intent = null;
                    if (position == 4) {
                        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "contest");
                        intent = new Intent(this, ContestFrameActivity.class);
                    } else if (position == 2) {
                        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "frames");
                        intent = new Intent(this, ShopActivity.class);
                    }
                    pendingAction = intent;
                    processUngrantedPermissions();
                    return;
                case 3:
                    openPageVideo();
                    return;
                case 5:
                    openPageYoyo();
                    return;
                case 6:
                    // The inventory needs a session. Without one, login opens for a result, and
                    // onActivityResult reopens the inventory when it returns RESULT_OK.
                    if (VeldeRexApp.getInstance().getSession() == null) {
                        Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_INVENTORY);
                        return;
                    }
                    openInventory();
                    return;
            }
        } else {
            switch (position) {
                case 0:
                case 1:
                    openPageCollage(position);
                    return;
                case 2:
                case 3:
                    destinationPage = "storage";
                    requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    deniedPermissions.clear();
                    Intent intent = null;
                    if (position == 3) {
                        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "contest");
                        intent = new Intent(this, ContestFrameActivity.class);
                    } else if (position == 2) {
                        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "frames");
                        intent = new Intent(this, ShopActivity.class);
                    }
                    pendingAction = intent;
                    processUngrantedPermissions();
                    return;
                case 4:
                    if (VeldeRexApp.getInstance().getSession() == null) {
                        Utils.goToLoginPageWithResult(this, null, REQ_LOGIN_INVENTORY);
                        return;
                    }
                    openInventory();
                    return;
            }
        }
    }

    /**
     * Opens MyFrameActivity behind the storage check, tagged "storage" so a retry rebuilds the
     * same two-permission set.
     */
    private void openInventory() {
        requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        deniedPermissions.clear();
        pendingAction = new Intent(this, MyFrameActivity.class);
        destinationPage = "storage";
        AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_UI_ACTION, AnalyticsUtils.ACTION_CREATE, "inventory");
        processUngrantedPermissions();
    }

    /**
     * Like openPageVideo, but destinationPage is set before the API check, and RecordActivity
     * always passes through processUngrantedPermissions, which starts it directly when nothing is
     * missing.
     */
    private void openPageYoyo() {
        destinationPage = "yoyo";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO});
            deniedPermissions.clear();
            pendingAction = new Intent(ChooseFrameActivity.this, RecordActivity.class);

            processUngrantedPermissions();
        } else {
            Toast.makeText(this, String.format(getString(R.string.info_yoyo_recorder_not_supported), VeldeRexApp.sDeviceModel, VeldeRexApp.sDeviceOS), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pops a fragment first if there is one. A deep-link launch then returns to MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen; any other launch uses the default back
     * action.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (isFromExternalLink) {
            Intent openMain = new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(openMain);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the picture editor as type 1 and carries the tutorial flag. The overlay is hidden only
     * when storage is already granted; otherwise it stays up while the permission flow runs.
     */
    public void onTutorialClicked(View v) {
        requestedPermissions = Utils.findUngrantedPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
        deniedPermissions.clear();
        final Intent intent = new Intent(this, PictureEditorActivity.class);
        intent.putExtra("isShowTutorial", isShowTutorial);
        destinationPage = "storage";
        intent.putExtra("type", 1);

        if (requestedPermissions.size() == 0) relTutorial.setVisibility(View.GONE);
        pendingAction = intent;
        processUngrantedPermissions();
    }

    @Override
    public void allowLocation() {

    }

    /**
     * Each explanation dialog's accept callback marks its kind and runs another pass, so that pass
     * issues the system request.
     */
    @Override
    public void allowStorage() {
        isAllowPermissionStorage = true;
        processUngrantedPermissions();
    }

    @Override
    public void allowCamera() {
        isAllowPermissionCamera = true;
        processUngrantedPermissions();
    }

    @Override
    public void allowRecordAudio() {
        isAllowPermissionAudio = true;
        processUngrantedPermissions();
    }

    /**
     * Only a successful login result acts, by reopening the inventory. Results that are not OK go
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(ChooseFrameActivity.class.getSimpleName(), "onActivityResult, requestcode:" + requestCode + ", resultcode:" + resultCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_LOGIN_INVENTORY) {
                openInventory();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
