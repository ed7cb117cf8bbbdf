/*
 * Runs a picture and collage editor. A tree of ImageFrameView frames rooted at rootFrameView fills
 * pictEditor, and sticker and text views float above it on pictEditorLayout. onViewCreated wires
 * the buttons to onClick, which opens submenus through showSubMenu; opening a submenu snapshots
 * the current value, Cancel restores it, Done keeps it, and hideSubMenu returns to the main strip.
 * Pictures come from the gallery, the camera, or the fragment arguments, and setImage puts them
 * into the active frame. saveImage renders the editor to a bitmap, scales it by changePictReq,
 * then uploads it, returns a path to the caller, or hands it to the host's onFinishEditing.
 */
package com.velderex.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.CameraActivity;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.activity.PicEditorFramesActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.StickerActivity;
import com.velderex.mobile.activity.TutorialActivity;
import com.velderex.mobile.activity.WatermarkActivity;
import com.velderex.mobile.adapter.ColorAdapter;
import com.velderex.mobile.adapter.FilterAdapter;
import com.velderex.mobile.adapter.FontAdapter;
import com.velderex.mobile.adapter.GalleryCollageAdapter;
import com.velderex.mobile.adapter.PatternAdapter;
import com.velderex.mobile.callback.PermissionDialogCallback;
import com.velderex.mobile.data.Pattern;
import com.velderex.mobile.data.PatternCategory;
import com.velderex.mobile.imageeditor.BorderTouchListener;
import com.velderex.mobile.imageeditor.BorderView;
import com.velderex.mobile.imageeditor.ImageFrameView;
import com.velderex.mobile.imageeditor.ImageTextView;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.imageeditor.StickerView;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.VelderexCamera;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.utils.ZipUtils;
import com.velderex.mobile.view.MD5Utils;
import com.velderex.mobile.view.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the click listener for the editor's buttons and the change listener for each seek bar,
 * so onClick and onProgressChanged tell sources apart by comparing the view reference with the
 * fields below. It also implements the picture picker's callbacks, onGallerySelected and
 * onCameraSelected, and the permission dialog callbacks allowStorage and allowCamera.
 */
public class PictureEditorFragment extends DefaultFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PermissionDialogCallback, DialogFragmentPicturePicker.OnPictureSelectedListener {
    /**
     * Op codes for retrievePreviousStateData: RETRIEVE_URIS returns the frames' image URIs, and
     * any other value, such as RETRIEVE_FILES, returns their file paths.
     */
    public static int RETRIEVE_URIS = 2000;
    public static int RETRIEVE_FILES = 2001;

    /**
     * Request code passed to Utils.requestPermission and matched in onRequestPermissionsResult;
     * REQ_APP_SETTINGS tags the app-details settings screen opened after a permanent denial.
     */
    private final int REQ_PERMISSION = 1;
    private final int REQ_APP_SETTINGS = 2;

    /**
     * Background pattern state comes in pairs. The applied* fields hold the pattern currently
     * shown, and the unprefixed copies are a snapshot taken when the pattern submenu opens, which
     * cancelBgPattern copies back. A null appliedPatternUrl means no pattern, so updatePattern
     * falls back to the plain color.
     */
    private int appliedPatternCatId = 0;
    private int patternCatId;
    private String patternCatName;
    private int appliedPatternId;
    private String appliedPatternName;
    private String appliedPatternCatName;
    private String appliedPatternUrl;
    private int patternId;
    private String patternName;
    private String patternUrl;

    /**
     * borderColor is the snapshot taken when the background color submenu opens;
     * appliedBorderColor is the live value painted on pictEditor, which cancelBorderColor restores
     * from the snapshot.
     */
    private int borderColor;
    private int appliedBorderColor;
    /**
     * Border width in seek-bar units, snapshotted when the border submenu opens. The pixel size is
     * derived as units / 4 in dp, so 8 units is 2dp, or 6 pixels at density 3.
     */
    private int borderWidth;
    /**
     * Smallest size a frame may be dragged to, kept as baseMinimumFrameSize minus the current
     * border pixels, for example 150 - 6 = 144. It is recomputed whenever the aspect ratio or the
     * border changes.
     */
    private int minimumFrameSize = 0;
    /**
     * Current border thickness in pixels, as returned by TypedValue.applyDimension.
     * updateBorderSize compares each new value against it to find how far the root bitmap must
     * shift.
     */
    private int borderWidthInDip;
    private int appliedBorderWidth;

    private int baseMinimumFrameSize = 0;
    private LinearLayout pictEditor;
    private RelativeLayout pictEditorLayout;
    /**
     * Watermark choice, read from the fragment's private preferences in onCreateView and rewritten
     * when the watermark screen returns under request code 14. updateWatermark turns it into the
     * visible overlay and the analytics fields.
     */
    private boolean velderexWatermark = true;
    private String customWatermark = "";

    private LinearLayout editorMenuMain;
    private LinearLayout editorMenuSub;

    private FrameLayout menuContainer;
    private Button menuEdit;
    private Button menuSticker;
    private Button menuText;
    private Button menuFrame;
    private Button btnCancel;
    private Button btnDone;

    private SharedPreferences sharedPrefs;
    /**
     * Snapshot of the active frame's after-process cache, taken in onStartTrackingTouch for filter
     * positions of 21 and above and recycled in filterBitmapCleanup.
     */
    Bitmap afterProcess;
    /**
     * Filter position that the adapter and the active frame fall back to when an asset download is
     * cancelled from its dialog or fails the checksum.
     */
    int cachePosOnCancel;
    /**
     * currMenu is the main tool strip on screen (edit, sticker, text or frame) and currSubMenu is
     * the open submenu, or null. hideSubMenu and the Cancel branch of onClick both rely on them to
     * know what to restore.
     */
    private View currMenu;
    private View currSubMenu;
    private HorizontalScrollView menuEditLayout;
    private LinearLayout btnLoadImage;
    private LinearLayout btnSplitFrame;
    private LinearLayout btnAspectRatio;
    private LinearLayout btnFilter;
    private LinearLayout btnBrightness;

    private LinearLayout btnContrast;
    private LinearLayout btnTransform;
    private LinearLayout btnBGColor;
    private LinearLayout btnBGPattern;
    private LinearLayout btnBorder;
    private LinearLayout btnCorner;
    private HorizontalScrollView menuStickerLayout;
    private LinearLayout btnAddSticker;
    private LinearLayout btnFlipSticker;
    private LinearLayout btnCopySticker;
    private LinearLayout btnRemoveSticker;
    private HorizontalScrollView menuTextLayout;
    private LinearLayout btnTextAdd;
    private LinearLayout btnTextFont;
    private LinearLayout btnTextColor;
    private LinearLayout btnTextSize;
    private LinearLayout btnTextErase;

    private FrameLayout menuFrameLayout;
    private HorizontalScrollView subMenuAspRatio;
    private HorizontalScrollView subMenuSplit;
    private ImageButton btnSplitH2;
    private ImageButton btnSplitH3;
    private ImageButton btnSplitV2;
    private ImageButton btnSplitV3;
    private ImageButton btnCombine;
    private ImageButton btnAspRatio11;
    private ImageButton btnAspRatio43;
    private ImageButton btnAspRatio169;
    private ImageButton btnAspRatio34;

    private ImageButton btnAspRatio916;
    private ImageButton btnAspRatioAbsoluteFit;
    private FrameLayout subMenuFilter;
    private RecyclerView filterRV;
    private FilterAdapter filterAdapter;
    private RecyclerView fontTypeRV;
    private FontAdapter fontAdapter;
    private RecyclerView textColorRV;
    private ColorAdapter textClrAdapter;

    private ColorAdapter borderClrAdapter;
    private GalleryCollageAdapter collageAdapter;
    private RelativeLayout subMenuFilterStrength;
    private SeekBar filterStrengthSeekbar;
    private LinearLayout subMenuBrightness;
    private SeekBar seekBarBrightness;

    private LinearLayout subMenuContrast;
    private SeekBar seekBarContrast;
    private HorizontalScrollView subMenuTransform;
    private ImageButton btnZoom;
    private ImageButton btnRotate;

    private ImageButton btnFlipHor;
    private ImageButton btnFlipVer;
    private ImageButton btnTransformFit;
    private LinearLayout subMenuZoom;
    private SeekBar seekBarZoom;
    private FrameLayout subMenuBGColor;
    private FrameLayout subMenuBGPattern;

    private LinearLayout subMenuBorder;
    private SeekBar seekBarBorderSize;
    private LinearLayout subMenuCorner;
    private SeekBar seekBarCornerSize;
    private FrameLayout subMenuTextColor;
    private FrameLayout subMenuFont;
    private LinearLayout subMenuFontSize;
    private RelativeLayout editorContainer;
    private CheckBox chkResizeAllCorner;
    private SeekBar seekBarFontSize;
    private StickerView activeStickerView;
    /**
     * Selecting a sticker goes through setActiveView, so any selected frame or text is deselected
     * first.
     */
    private StickerView.OnSelectedListener onStickerSeletedListener = new StickerView.OnSelectedListener() {

        @Override
        public void onSelected(StickerView stickerView) {
            setActiveView(stickerView);
        }
    };
    private ImageTextView activeImageTextView;
    private ImageTextView.OnSelectedListener onTextSelectedListener = new ImageTextView.OnSelectedListener() {

        @Override
        public void onSelected(ImageTextView imageTextView) {
            setActiveView(imageTextView);
        }

    };
    private ImageFrameView rootFrameView;
    private ImageFrameView activeFrameView;
    /**
     * Selection callbacks from the frame tree; selecting a frame also switches the menus to the
     * edit strip.
     */
    private ImageFrameView.OnSelectedListener onImageSelectedListener = new ImageFrameView.OnSelectedListener() {

        @Override
        public void onSelected(ImageFrameView aframeView) {
            // A second tap on the frame that is already active, while it still has no picture,
            // opens the picture picker as well as reselecting it.
            if ((aframeView != null) && aframeView.isActive()) {
                if ((aframeView == activeFrameView) && !aframeView.isImageLoaded()) {
                    showPicturePickerDialog();
                }
            }
            setActiveView(aframeView);
        }

        @Override
        public void onZoomValueChanged(int value) {
            // Mirrors a pinch zoom made on the frame into the zoom seek bar, but only while the
            // zoom panel is open, so the bar never shows a stale value.
            if (subMenuZoom.getVisibility() == View.VISIBLE) {
                seekBarZoom.setProgress(value);
            }
        }
    };
    /**
     * Intent that onRequestPermissionsResult starts once every requested permission is granted,
     * using requestIntent as the request code.
     */
    private Intent pendingAction;
    private Uri capturePhotoUri;

    /**
     * ungrantedPermissions is the working set that processUngrantedPermissions walks.
     * deniedPermissions collects permissions refused with no rationale left to show; they are
     * removed from the working set and trigger the settings prompt.
     */
    private Set<String> deniedPermissions;
    private Set<String> ungrantedPermissions;
    /**
     * Picker action to resume after permissions: 12 re-runs onCameraSelected, and any other value
     * re-runs onGallerySelected.
     */
    private int requestIntent;
    private boolean isAllowPermissionStorage;
    private boolean isAllowPermissionCamera;

    private ProgressDialog progressDialog;

    /**
     * Mode from the change_pict_req argument: 1 uploads an avatar, 2 uploads a cover, 3 returns an
     * icon path, 4 returns a cover path, and -1 is a normal edit whose result goes to
     * onFinishEditing. Modes 2 and 4 give the editor a height of 0.375 times its width and produce
     * banner-sized output.
     */
    private int changePictReq = -1;
    private Uri changePictUri;
    /**
     * Loc* values are analytics fields that saveImage copies into args for the host. LocEdit
     * counts opened image tools, LocSticker counts sticker picker launches, and LocText becomes
     * Yes once text is added.
     */
    private int LocEdit = 0;
    private int LocSticker = 0;
    private String LocText = "No";
    private String LocWatermark = "VeldeRex";
    private String LocRemovedWatermark = "No";
    private String LocFrame;
    private boolean isUsingCamera360 = false;
    private String LocPhotoSource;
    /**
     * Ids of stickers chosen in this session, each followed by a comma and a space, so two
     * stickers read 5, 9, with a trailing separator that saveImage trims.
     */
    private String stickerId = "";
    private int stickerUsed = 0;
    /**
     * bgPattern records whether Done was last pressed on the pattern submenu or the color submenu.
     * aspectRatio holds the last chosen ratio as w:h, for example 16:9. Both feed the Save Media
     * event.
     */
    private String bgPattern = "";
    private String aspectRatio = "";

    /**
     * Names of the tools used, reported with the Save Media event and passed on in args. The menu
     * actions add an entry only if it is not already present.
     */
    private List<String> editingTools = new ArrayList<String>();
    private Bundle args;

    /**
     * Frame and pattern rows taken from the fragment arguments. myFrame can also arrive later from
     * the frames screen under request code 16, and it is cleared when a collage layout is picked.
     */
    private ContentValues myFrame;
    private ContentValues myPattern;
    private ImageView imgMyFrame;
    /**
     * Set from the frame's iscontest column. A contest frame hides both watermarks and reports the
     * watermark as removed.
     */
    private boolean isContestFrame;
    /**
     * Serialized frame layout, optionally preceded by a JSON options object. loadLayout strips the
     * options and stores back only the layout part.
     */
    private String loadLayout;
    /**
     * Image URIs, as strings, that loadLayout places into the frames of a layout in order.
     */
    private String[] collageImages;
    private File capturePhotoFile;
    private ImageView actionHelp;
    private ImageView actionWatermark;
    private ImageView actionNext;
    private TextView txtWatermark;
    private ImageView imgWatermark;
    /**
     * True once a frame holds a picture; until then saveImage only shows a toast.
     */
    private boolean imageLoaded;
    private Toolbar toolbar;
    private ImageView loadingLayoutProgBar;

    /**
     * Passed to Utils.requestPermission. It is set when the system reports that a rationale may be
     * shown for a permission that was just denied.
     */
    private boolean canShowRationale;
    private AdView admobBannerAd;
    private String groupID;
    /**
     * Read from the frame's nowm column and 0 without a frame; a value of 1 hides the watermark
     * button.
     */
    private int nowm;
    private String imagePath;
    /**
     * Names at the root of the app's assets, listed once in onViewCreated; stays null if listing
     * fails.
     */
    List<String> assetsList;
    /**
     * Expected MD5 of the downloaded filter asset archive, compared with the file's digest in
     * DownloadTask.onPostExecute.
     */
    private String md5ChecksumForASTAssetDL;
    /**
     * Gate that stops filter taps from overlapping. The filter listener clears it before applying
     * a filter; useFilter, Done or Cancel on the strength panel, and the download dialog's Cancel
     * set it again.
     */
    private boolean imageReady = true;
    ProgressDialog assetDownloadProgressDialog;


    /**
     * Creates the fragment and attaches args only when they are given; without arguments,
     * onCreateView opens the picture picker.
     */
    public static PictureEditorFragment newInstance(Bundle args) {
        PictureEditorFragment fragment = new PictureEditorFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * EDITOR_SIZE is the editor square's side in pixels: the display width, possibly shrunk by the
     * menu check in onViewCreated. EDITOR_WIDTH and EDITOR_HEIGHT are that side times
     * dimensionScales. The fields are static, so every instance shares them.
     */
    public static int EDITOR_SIZE;
    public static int EDITOR_HEIGHT;
    public static int EDITOR_WIDTH;

    /**
     * Width and height multipliers for the editor, each in (0, 1], with the longer side at 1.
     */
    private float[] dimensionScales;

    /**
     * The chosen aspect ratio as {width, height}, also handed to
     * ImageFrameView.UPDATE_ROOT_SCALES.
     */
    private int[] aspectRatioNums;

    /**
     * Turns a ratio into scales by dividing both sides by the larger one: 4:3 gives {1, 0.75} and
     * 9:16 gives {0.5625, 1}. An array whose length is not 2 throws.
     */
    private float[] parseDimScales(int[] aspectRatioNums) throws Exception {
        float[] dimensionScales = new float[2];
        if (aspectRatioNums.length != 2) {
            throw new Exception("the aspectRatioNums array has to have exactly 2 elements, the width and height");
        }
        // 1:1 is set directly; the general branch would also produce {1, 1}.
        if (aspectRatioNums[0] == 1 && aspectRatioNums[1] == 1) {
            dimensionScales[0] = 1;
            dimensionScales[1] = 1;
        }
        else {
            float dimA = aspectRatioNums[0];
            float dimB = aspectRatioNums[1];
            float ratioMax = Math.max(dimA, dimB);

            dimensionScales[0] = dimA / ratioMax;
            dimensionScales[1] = dimB / ratioMax;
        }

        return dimensionScales;
    }

    /**
     * Reads the arguments and the saved watermark choice, sets up the asset download dialog and
     * the border and minimum-size defaults, then inflates the layout. Views are looked up later,
     * in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("PictureEditorFragment", "state: onCreateView " + savedInstanceState);
        // Starts with no captured frame state, so a retrieve before any capture sees empty arrays.
        isLoadingLayout = false;
        previousStateUris = new String[0];
        previousStateFiles = new String[0];

        // One dialog is reused for every filter asset download. Its negative button cancels the
        // running DownloadTask and rolls the filter selection back to cachePosOnCancel.
        assetDownloadProgressDialog = new ProgressDialog(getActivity());
        assetDownloadProgressDialog.setMessage(getString(2131755460));
        assetDownloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131755261), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) interrupts the worker thread, and the read loop in doInBackground
                // also stops once isCancelled() turns true. imageReady is reset so new filter taps
                // are accepted.
                downloadTask.cancel(true);
                imageReady = true;
                activeFrameView.setFilterPosition(cachePosOnCancel);
                filterAdapter.setSelectedPosition(cachePosOnCancel);
                filterAdapter.notifyDataSetChanged();
            }
        });
        assetDownloadProgressDialog.setIndeterminate(true);
        assetDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        assetDownloadProgressDialog.setCancelable(true);
        assetDownloadProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling with the back key also cancels the download but, unlike the button, leaves
        // the filter selection and imageReady as they are.
        assetDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface anInterface) {
                downloadTask.cancel(true);
            }
        });

        // Kept in a field because saveImage adds its analytics extras to this same Bundle before
        // handing it to the host.
        args = getArguments();

        if (args != null) {
            Log.d(null, "" + args.getString("categoryId"));

            groupID = args.getString("groupID");
            LocFrame = args.getString("LocFrame");
            loadLayout = args.getString("layout", null);
            collageImages = args.getStringArray("collageImages");
            capturePhotoUri = args.getParcelable(Intent.EXTRA_STREAM);
            Log.d(null, "" + capturePhotoUri);

            myFrame = args.getParcelable("frame");
            myPattern = args.getParcelable("pattern");
            changePictReq = args.getInt("change_pict_req", -1);
            changePictUri = args.getParcelable("pictUri");

            imagePath = args.getString("image");
            // Without a frame, nowm is 0; with a frame, the column is read directly.
            if (myFrame == null) {
                nowm = 0;
            } else {
                nowm = myFrame.getAsInteger("nowm");
            }
            // Arriving with collage images marks the collage tool as used for analytics.
            if (collageImages != null && collageImages.length > 0) {
                editingTools.add("collage");
            }
        } else {
            // With no arguments at all there is no picture source, so the picker opens at once.
            showPicturePickerDialog();
        }
        borderColor = Color.WHITE;

        appliedBorderColor = borderColor;
        appliedBorderWidth = 0;
        borderWidth = 0;

        // appliedBorderWidth / 4 is integer division here; with a width of 0, the starting border
        // is 0 pixels.
        borderWidthInDip = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedBorderWidth / 4, getResources().getDisplayMetrics()));
        // Shares the border size with every ImageFrameView through a static setter.
        ImageFrameView.UPDATE_TOUCH_DELEGATE_SIZE(borderWidthInDip);

        // The minimum frame size starts from a dimension resource and shrinks by the border
        // thickness. The same listener object is later passed to every split, so all dividers
        // share one limit.
        baseMinimumFrameSize = getResources().getDimensionPixelSize(2131165443);
        minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
        borderTouchListener = new BorderTouchListener(minimumFrameSize);

        // Watermark settings live in a preferences file private to this fragment, separate from
        // the default preferences read in onViewCreated.
        SharedPreferences prefs = getContext().getSharedPreferences("PictureEditorFragment", Context.MODE_PRIVATE);
        velderexWatermark = prefs.getBoolean("velderex_watermark", true);
        customWatermark = prefs.getString("custom_watermark", "");

        deniedPermissions = new HashSet<>();
        ungrantedPermissions = new HashSet<>();
        View rootView = inflater.inflate(2131493154, container, false);
        return rootView;
    }

    /**
     * Applies ratio numA:numB to the editor and returns how much each axis grew relative to the
     * previous ratio; instantReloadLayout passes this to the frame tree. Going from 1:1 to 16:9
     * returns {1, 0.5625}; going from 16:9 to 9:16 returns {0.5625, 1.78}.
     */
    private float[] changeAspRatio(int numA, int numB) {

        int[] arspectRatioNums = {1, 1};
        // Recorded as text for the Save Media event.
        aspectRatio = "" + numA + ":" + numB;

        float[] arscaleRatio = {1, 1};
        // Keeps the previous ratio for the comparison below; on the first call there is none, so
        // 1:1 is assumed.
        if (aspectRatioNums != null) {
            arspectRatioNums = aspectRatioNums;
        }
        aspectRatioNums = new int[2];
        aspectRatioNums[0] = numA;
        aspectRatioNums[1] = numB;

        try {
            dimensionScales = parseDimScales(aspectRatioNums);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ViewGroup.LayoutParams params = pictEditorLayout.getLayoutParams();

        // EDITOR_SIZE times the scales, so a 1080 pixel editor at 4:3 becomes 1080 x 810.
        params.width = (int) (EDITOR_SIZE * dimensionScales[0]);
        params.height = (int) (EDITOR_SIZE * dimensionScales[1]);

        EDITOR_WIDTH = params.width;
        EDITOR_HEIGHT = params.height;

        pictEditorLayout.setLayoutParams(params);

        if (aspectRatioNums != null) {
            float maxValue = Math.max(aspectRatioNums[0], aspectRatioNums[1]);
            float prevValue = Math.max(arspectRatioNums[0], arspectRatioNums[1]);
            // For each axis, the new scale divided by the old one; a value above 1 means that side
            // grew.
            arscaleRatio[0] = (aspectRatioNums[0] / maxValue) / (arspectRatioNums[0] / prevValue);
            arscaleRatio[1] = (aspectRatioNums[1] / maxValue) / (arspectRatioNums[1] / prevValue);
        }
        return arscaleRatio;
    }

    /**
     * Builds the editor UI: the toolbar, ad banner, watermark, editor square, root frame, and each
     * menu and submenu with its adapters and listeners. It then loads the first content from the
     * arguments, trying in order a layout, a captured photo, a pattern, a frame and a changed
     * picture, and finally an image path.
     */
    @Override
    public void onViewCreated(final View parentView, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("picture editor");
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The banner container is shown and an ad requested only when the application says ads
        // should be shown; otherwise the container is removed from layout.
        if (VeldeRexApp.getInstance().shouldShowAds()) {
            parentView.findViewById(R.id.adRealContainer).setVisibility(View.VISIBLE);
            admobBannerAd = (AdView) parentView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            admobBannerAd.loadAd(adRequest);
        } else {
            parentView.findViewById(R.id.adRealContainer).setVisibility(View.GONE);
        }

        try {
            // If listing assets fails, assetsList stays null.
            assetsList = Arrays.asList(getContext().getResources().getAssets().list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }

        toolbar = (Toolbar) parentView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen view is tracked only when the host is PictureEditorActivity.
        if (getActivity() instanceof PictureEditorActivity) {
            try {
                JSONObject screenParams = new JSONObject();
                screenParams.put("Screen Name", "Upload - Edit");
                screenParams.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                ((PictureEditorActivity) getActivity()).trackEvent("Screen", screenParams, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadingLayoutProgBar = (ImageView) parentView.findViewById(R.id.loadingLayoutProgBar);
        editorContainer = (RelativeLayout) parentView.findViewById(R.id.container);
        pictEditorLayout = (RelativeLayout) parentView.findViewById(R.id.pictEditorLayout);


        actionHelp = (ImageView) parentView.findViewById(R.id.actionHelp);
        actionWatermark = (ImageView) parentView.findViewById(R.id.actionWatermark);
        actionNext = (ImageView) parentView.findViewById(R.id.actionNext);

        imgWatermark = (ImageView) parentView.findViewById(R.id.imgWatermark);
        txtWatermark = (TextView) parentView.findViewById(R.id.txtWatermark);

        actionHelp.setOnClickListener(this);
        actionWatermark.setOnClickListener(this);
        actionNext.setOnClickListener(this);

        updateWatermark();

        // The editor container is a square as wide as the display; changeAspRatio then sizes
        // pictEditorLayout inside it.
        EDITOR_SIZE = VeldeRexApp.sDisplayWidth;
        ViewGroup.LayoutParams cParams = editorContainer.getLayoutParams();
        cParams.width = EDITOR_SIZE;
        cParams.height = EDITOR_SIZE;
        editorContainer.setLayoutParams(cParams);

        ViewGroup.LayoutParams params = pictEditorLayout.getLayoutParams();

        // Every session starts at 1:1, which also sets EDITOR_WIDTH and EDITOR_HEIGHT.
        changeAspRatio(1, 1);

        // In cover modes 2 and 4 the editor height becomes 0.375 of its width, so a 1080 pixel
        // display gives 405 pixels. The params object is the one pictEditorLayout holds, so the
        // change applies on its next layout. Both watermarks are hidden.
        if ((changePictReq == 2 || changePictReq == 4)
                && changePictUri != null) {
            params.height = (int) Math.round(params.height * 0.375);
            imgWatermark.setVisibility(View.INVISIBLE);
            txtWatermark.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams cParams2 = editorContainer.getLayoutParams();
            cParams2.height = VeldeRexApp.sDisplayWidth;
            editorContainer.setLayoutParams(cParams2);
        }

        pictEditor = (LinearLayout) parentView.findViewById(R.id.pictEditor);
        pictEditor.setBackgroundColor(borderColor);

        // pictEditor takes the same scaled size. The border is shown as its padding, with its
        // background color or pattern showing through.
        RelativeLayout.LayoutParams pictEditorParams = (RelativeLayout.LayoutParams) pictEditor.getLayoutParams();

        pictEditorParams.width = (int) (EDITOR_SIZE * dimensionScales[0]);
        pictEditorParams.height = (int) (EDITOR_SIZE * dimensionScales[1]);

        pictEditor.setLayoutParams(pictEditorParams);

        // The root frame fills pictEditor, and every split and layout grows beneath it.
        // updateBorderSize applies the starting border as padding.
        rootFrameView = new ImageFrameView(getActivity(), onImageSelectedListener);
        rootFrameView.setRoot(true);
        pictEditor.addView(rootFrameView);
        updateBorderSize(rootFrameView, borderWidthInDip);

        editorMenuMain = (LinearLayout) parentView.findViewById(R.id.editorMenuMain);
        menuEdit = (Button) parentView.findViewById(R.id.menuEdit);
        menuSticker = (Button) parentView.findViewById(R.id.menuSticker);
        menuText = (Button) parentView.findViewById(R.id.menuText);
        menuFrame = (Button) parentView.findViewById(R.id.menuFrame);

        menuEdit.setOnClickListener(this);
        menuSticker.setOnClickListener(this);
        menuText.setOnClickListener(this);
        menuFrame.setOnClickListener(this);

        menuContainer = (FrameLayout) parentView.findViewById(R.id.menuContainer);
        menuEditLayout = (HorizontalScrollView) parentView.findViewById(R.id.menuEditLayout);
        btnLoadImage = (LinearLayout) parentView.findViewById(R.id.btnLoadImage);
        btnSplitFrame = (LinearLayout) parentView.findViewById(R.id.btnSplitFrame);
        btnAspectRatio = (LinearLayout) parentView.findViewById(R.id.btnAspectRatio);

        imgAspectRatio = (ImageView) parentView.findViewById(R.id.imgAspectRatio);


        btnFilter = (LinearLayout) parentView.findViewById(R.id.btnFilter);
        btnBrightness = (LinearLayout) parentView.findViewById(R.id.btnBrightness);

        btnContrast = (LinearLayout) parentView.findViewById(R.id.btnContrast);
        btnTransform = (LinearLayout) parentView.findViewById(R.id.btnTransform);
        btnBGColor = (LinearLayout) parentView.findViewById(R.id.btnBGColor);
        btnBGPattern = (LinearLayout) parentView.findViewById(R.id.btnBGPattern);
        btnBorder = (LinearLayout) parentView.findViewById(R.id.btnBorder);
        btnCorner = (LinearLayout) parentView.findViewById(R.id.btnCorner);
        btnLoadImage.setOnClickListener(this);
        btnSplitFrame.setOnClickListener(this);
        btnAspectRatio.setOnClickListener(this);

        btnFilter.setOnClickListener(this);
        btnBrightness.setOnClickListener(this);
        btnContrast.setOnClickListener(this);
        btnTransform.setOnClickListener(this);
        btnBGColor.setOnClickListener(this);
        btnBGPattern.setOnClickListener(this);
        btnBorder.setOnClickListener(this);
        btnCorner.setOnClickListener(this);



        menuStickerLayout = (HorizontalScrollView) parentView.findViewById(R.id.menuStickerLayout);
        btnAddSticker = (LinearLayout) parentView.findViewById(R.id.btnAddSticker);
        btnFlipSticker = (LinearLayout) parentView.findViewById(R.id.btnFlipSticker);
        btnCopySticker = (LinearLayout) parentView.findViewById(R.id.btnCopySticker);
        btnRemoveSticker = (LinearLayout) parentView.findViewById(R.id.btnRemoveSticker);
        btnAddSticker.setOnClickListener(this);
        btnFlipSticker.setOnClickListener(this);
        btnCopySticker.setOnClickListener(this);
        btnRemoveSticker.setOnClickListener(this);

        menuTextLayout = (HorizontalScrollView) parentView.findViewById(R.id.menuTextLayout);
        btnTextAdd = (LinearLayout) parentView.findViewById(R.id.btnTextAdd);
        btnTextFont = (LinearLayout) parentView.findViewById(R.id.btnTextFont);
        btnTextColor = (LinearLayout) parentView.findViewById(R.id.btnTextColor);
        btnTextSize = (LinearLayout) parentView.findViewById(R.id.btnTextSize);
        btnTextErase = (LinearLayout) parentView.findViewById(R.id.btnTextErase);
        btnTextAdd.setOnClickListener(this);
        btnTextFont.setOnClickListener(this);
        btnTextSize.setOnClickListener(this);
        btnTextColor.setOnClickListener(this);
        btnTextErase.setOnClickListener(this);

        menuFrameLayout = (FrameLayout) parentView.findViewById(R.id.menuFrameLayout);
        RecyclerView collageRV = (RecyclerView) parentView.findViewById(R.id.listCollage);
        collageRV.setHasFixedSize(true);
        LinearLayoutManager collageLM = new LinearLayoutManager(getActivity());
        collageLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        collageRV.setLayoutManager(collageLM);

        // Dimensions for the collage adapter, converted from 70dp and 2dp to pixels, which is 210
        // and 6 pixels at density 3.
        int w = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics()));
        int h = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        collageAdapter = new GalleryCollageAdapter(w, h, new GalleryCollageAdapter.CollageSelectedListener() {
            @Override
            public void onCollageSelected(String layout, String[] images) {
                // Picking a collage replaces the layout and images, rebuilds the frame tree with
                // border dragging on, and opens the frame menu.
                loadLayout = layout;
                collageImages = images;
                loadLayout(true, true);

                // If a decorative frame was applied, it is dropped: the overlay image is cleared,
                // myFrame and contest mode are reset, the hidden layout tools come back, and the
                // watermark is recomputed.
                if (imgMyFrame != null) {
                    imgMyFrame.setImageDrawable(null);
                    imgMyFrame.setVisibility(View.VISIBLE);
                    myFrame = null;
                    isContestFrame = false;
                    btnSplitFrame.setVisibility(View.VISIBLE);
                    btnBorder.setVisibility(View.VISIBLE);
                    btnCorner.setVisibility(View.VISIBLE);
                    btnBGPattern.setVisibility(View.VISIBLE);
                    btnBGColor.setVisibility(View.VISIBLE);
                    updateWatermark();
                }
            }
        });
        collageRV.setAdapter(collageAdapter);

        subMenuSplit = (HorizontalScrollView) parentView.findViewById(R.id.subMenuSplit);
        subMenuAspRatio = (HorizontalScrollView) parentView.findViewById(R.id.subMenuAspRatio);
        btnSplitH2 = (ImageButton) parentView.findViewById(R.id.btnSplitH2);
        btnSplitH3 = (ImageButton) parentView.findViewById(R.id.btnSplitH3);
        btnSplitV2 = (ImageButton) parentView.findViewById(R.id.btnSplitV2);
        btnSplitV3 = (ImageButton) parentView.findViewById(R.id.btnSplitV3);


        btnCombine = (ImageButton) parentView.findViewById(R.id.btnCombine);
        btnAspRatio11 = (ImageButton) parentView.findViewById(R.id.btnAspRatio11);
        btnAspRatioAbsoluteFit = (ImageButton) parentView.findViewById(R.id.btnAspRatioAbsoluteFit);
        btnAspRatio43 = (ImageButton) parentView.findViewById(R.id.btnAspRatio43);
        btnAspRatio34 = (ImageButton) parentView.findViewById(R.id.btnAspRatio34);
        btnAspRatio169 = (ImageButton) parentView.findViewById(R.id.btnAspRatio169);
        btnAspRatio916 = (ImageButton) parentView.findViewById(R.id.btnAspRatio916);
        btnSplitH2.setOnClickListener(this);
        btnSplitV2.setOnClickListener(this);
        btnSplitH3.setOnClickListener(this);
        btnSplitV3.setOnClickListener(this);
        btnCombine.setOnClickListener(this);

        btnAspRatio11.setOnClickListener(this);
        btnAspRatio43.setOnClickListener(this);
        btnAspRatio34.setOnClickListener(this);
        btnAspRatio169.setOnClickListener(this);
        btnAspRatio916.setOnClickListener(this);
        btnAspRatioAbsoluteFit.setOnClickListener(this);

        subMenuFilter = (FrameLayout) parentView.findViewById(R.id.subMenuFilter);
        subMenuFilterStrength = (RelativeLayout) parentView.findViewById(R.id.subMenuFilterStrength);
        filterStrengthSeekbar = (SeekBar) parentView.findViewById(R.id.filterStrengthSeekbar);
        // Strength runs from 0 to 100 and starts at full strength.
        filterStrengthSeekbar.setMax(100);
        filterStrengthSeekbar.setProgress(100);
        filterStrengthSeekbar.setOnSeekBarChangeListener(this);
        filterRV = (RecyclerView) parentView.findViewById(R.id.listFilter);
        filterRV.setHasFixedSize(true);
        LinearLayoutManager filtersLM = new LinearLayoutManager(getActivity());
        filtersLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRV.setLayoutManager(filtersLM);
        filterAdapter = new FilterAdapter();
        filterRV.setAdapter(filterAdapter);
        filterAdapter.setOnFilterChangedListener(new FilterAdapter.FilterChangedListener() {
            @Override
            public void onFilterChanged(GPUImageFilterTools.FilterType type, int position) {

                // Ignores taps while a previous filter is still being applied.
                if (imageReady) {
                    imageReady = false;

                    // Saves the current position before any change, so the tapped position can be
                    // compared with it.
                    activeFrameView.saveFilterPos();
                    if (activeFrameView.getFilterPosition() != position) {
                        activeFrameView.setFilterPosition(position);

                        useFilter(type);
                    } else {
                        // Tapping the already selected filter opens its strength slider
                        if (type != GPUImageFilterTools.FilterType.NORMAL) {
                            previousProgress = filterStrengthSeekbar.getProgress();
                            filterRV.setVisibility(View.INVISIBLE);
                            subMenuFilterStrength.setVisibility(View.VISIBLE);

                            btnCancel.setVisibility(View.VISIBLE);
                        } else {
                            imageReady = true;
                        }
                    }
                }

            }
        });
        subMenuContrast = (LinearLayout) parentView.findViewById(R.id.subMenuContrast);
        seekBarContrast = (SeekBar) parentView.findViewById(R.id.seekBarContrast);
        seekBarContrast.setOnSeekBarChangeListener(this);
        subMenuBrightness = (LinearLayout) parentView.findViewById(R.id.subMenuBrightness);
        seekBarBrightness = (SeekBar) parentView.findViewById(R.id.seekBarBrightness);
        seekBarBrightness.setOnSeekBarChangeListener(this);
        subMenuTransform = (HorizontalScrollView) parentView.findViewById(R.id.subMenuTransform);
        btnZoom = (ImageButton) parentView.findViewById(R.id.btnZoom);
        btnRotate = (ImageButton) parentView.findViewById(R.id.btnRotate);
        btnFlipHor = (ImageButton) parentView.findViewById(R.id.btnFlipHor);
        btnFlipVer = (ImageButton) parentView.findViewById(R.id.btnFlipVer);
        btnTransformFit = (ImageButton) parentView.findViewById(R.id.btnTransformFit);

        subMenuZoom = (LinearLayout) parentView.findViewById(R.id.subMenuZoom);
        seekBarZoom = (SeekBar) parentView.findViewById(R.id.seekBarZoom);
        btnRotate.setOnClickListener(this);
        btnFlipHor.setOnClickListener(this);
        btnFlipVer.setOnClickListener(this);
        btnZoom.setOnClickListener(this);
        seekBarZoom.setOnSeekBarChangeListener(this);
        btnTransformFit.setOnClickListener(this);

        subMenuBGColor = (FrameLayout) parentView.findViewById(R.id.subMenuBGColor);
        RecyclerView borderColorRV = (RecyclerView) parentView.findViewById(R.id.listColor);
        borderColorRV.setHasFixedSize(true);
        LinearLayoutManager clrLM = new LinearLayoutManager(getActivity());
        clrLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        borderColorRV.setLayoutManager(clrLM);
        borderClrAdapter = new ColorAdapter();
        borderColorRV.setAdapter(borderClrAdapter);
        borderClrAdapter.setOnColorChangedListener(new ColorAdapter.ColorChagedListener() {
            @Override
            public void onColorChanged(int color) {
                appliedBorderColor = color;
                updateBorderColor();
            }
        });

        subMenuBGPattern = (FrameLayout) parentView.findViewById(R.id.subMenuBGPattern);

        subMenuBorder = (LinearLayout) parentView.findViewById(R.id.subMenuBorder);
        seekBarBorderSize = (SeekBar) parentView.findViewById(R.id.seekBarBorderSize);
        seekBarBorderSize.setOnSeekBarChangeListener(this);

        subMenuCorner = (LinearLayout) parentView.findViewById(R.id.subMenuCorner);
        seekBarCornerSize = (SeekBar) parentView.findViewById(R.id.seekBarCornerSize);
        chkResizeAllCorner = (CheckBox) parentView.findViewById(R.id.chkResizeAllCorner);

        seekBarCornerSize.setOnSeekBarChangeListener(this);

        subMenuTextColor = (FrameLayout) parentView.findViewById(R.id.subMenuTextColor);
        textColorRV = (RecyclerView) parentView.findViewById(R.id.listTextColor);
        textColorRV.setHasFixedSize(true);
        LinearLayoutManager tClrLM = new LinearLayoutManager(getActivity());
        tClrLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        textColorRV.setLayoutManager(tClrLM);
        textClrAdapter = new ColorAdapter();
        textColorRV.setAdapter(textClrAdapter);
        textClrAdapter.setOnColorChangedListener(new ColorAdapter.ColorChagedListener() {
            @Override
            public void onColorChanged(int color) {
                updateTextColor(color);
            }
        });

        subMenuFont = (FrameLayout) parentView.findViewById(R.id.subMenuFont);
        fontTypeRV = (RecyclerView) parentView.findViewById(R.id.listFontType);

        LinearLayoutManager fontLM = new LinearLayoutManager(getActivity());
        fontLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        fontTypeRV.setLayoutManager(fontLM);
        fontAdapter = new FontAdapter(getActivity());
        fontTypeRV.setAdapter(fontAdapter);
        fontAdapter.setOnFontChangedListener(new FontAdapter.FontChangedListener() {
            @Override
            public void onFontChanged(Typeface typeface) {
                if (activeImageTextView != null) {
                    activeImageTextView.setTypeface(typeface);
                }
            }
        });

        subMenuFontSize = (LinearLayout) parentView.findViewById(R.id.subMenuFontSize);
        seekBarFontSize = (SeekBar) parentView.findViewById(R.id.seekBarFontSize);
        seekBarFontSize.setOnSeekBarChangeListener(this);


        editorMenuSub = (LinearLayout) parentView.findViewById(R.id.editorMenuSub);
        btnCancel = (Button) parentView.findViewById(R.id.btnCancel);
        btnDone = (Button) parentView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The root frame is active first, so the edit tools reflect whether it has a picture.
        setActiveFrameView(rootFrameView);

        // The first content loads only after every view lookup, because loadLayout and setImage
        // touch the menus.
        if (loadLayout != null && collageImages != null) {
            loadLayout(false, true);
            Log.d(null, "firstFrame:" + activeFrameView);
        } else if (capturePhotoUri != null) {
            // A captured photo needs a signed-in session. Without one, the sign-in screen opens,
            // the captured photos are deleted, and the editor closes.
            if (VeldeRexApp.getInstance().getSession() == null) {
                startActivity(new Intent(getActivity(), AuthActivity.class));
                ((PictureEditorActivity) getActivity()).deleteAllCapturedPhotos();
                getActivity().finish();
            } else {
                // Posting defers setImage until pictEditorLayout has been laid out.
                pictEditorLayout.post(new Runnable() {
                    public void run() {
                        setImage(capturePhotoUri);
                    }
                });
            }
        } else if (myPattern != null) {
            try {
                appliedPatternId = myPattern.getAsInteger("itemid");
                appliedPatternUrl = myPattern.getAsString("file");
                appliedPatternName = myPattern.getAsString("title");
                appliedPatternCatName = myPattern.getAsString("cat");
                Log.d(null, "appliedPatternUrl:" + appliedPatternUrl);

                // A pattern from the arguments is shown only if its file is already in the
                // FileCache. It is tiled in both directions as pictEditor's background, and errors
                // are logged.
                File pattFile = new FileCache(getActivity()).getFile(appliedPatternUrl);
                if (pattFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(pattFile.getAbsolutePath());
                    BitmapDrawable patternDrawable = new BitmapDrawable(getActivity().getResources(), bitmap);
                    patternDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    pictEditor.setBackgroundDrawable(patternDrawable);
                }
            } catch (Exception e) {
                Log.e("PictureEditorFragment", "Exception:e" + e.getMessage());
            }
        } else if (myFrame != null) {
            Log.d(null, "" + myFrame);
            Integer isContest = myFrame.getAsInteger("iscontest");
            // A missing iscontest value counts as a normal frame.
            isContestFrame = isContest != null && isContest == 1;
            if (isContestFrame) {
                imgWatermark.setVisibility(View.INVISIBLE);
                txtWatermark.setVisibility(View.INVISIBLE);
            }
            loadLayout = myFrame.getAsString("layout");
            Log.d(null, "loadLayout:" + loadLayout + ", isContest:" + isContestFrame);
            String frameUrl = myFrame.getAsString("file");
            Bitmap bitmap = BitmapFactory.decodeFile(new FileCache(getActivity()).getFile(frameUrl).getAbsolutePath());

            imgMyFrame = (ImageView) parentView.findViewById(R.id.imgMyFrame);
            imgMyFrame.setVisibility(View.VISIBLE);
            imgMyFrame.setImageBitmap(bitmap);
            collageImages = new String[1];
            // A frame starts with a single android.resource URI built from a drawable resource.
            // loadLayout sees that scheme and keeps image editing disabled until a real picture is
            // set.
            collageImages[0] = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getResources().getResourcePackageName(2131231123) + '/'
                    + getResources().getResourceTypeName(2131231123) + '/' + getResources().getResourceEntryName(2131231123)).toString();

            // The frame menu stays closed and border dragging is disabled. The split, border,
            // corner and background tools are hidden, because the frame supplies the layout.
            loadLayout(false, false);
            Log.d(null, "" + (rootFrameView.getChildCount()));

            borderTouchListener.setEnabled(false);
            btnSplitFrame.setVisibility(View.GONE);
            btnBorder.setVisibility(View.GONE);
            btnCorner.setVisibility(View.GONE);
            btnBGPattern.setVisibility(View.GONE);
            btnBGColor.setVisibility(View.GONE);

        } else if ((changePictReq == 1
                || changePictReq == 2
                || changePictReq == 4
                || changePictReq == 3)
                && changePictUri != null) {
            imgWatermark.setVisibility(View.INVISIBLE);
            txtWatermark.setVisibility(View.INVISIBLE);
            pictEditorLayout.post(new Runnable() {
                public void run() {
                    setImage(changePictUri);
                }
            });
        }

        final float menuMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        // After the first layout, if the menu area is shorter than 100dp, the editor shrinks by
        // the shortfall in both width and height and EDITOR_SIZE is updated. At density 3, 100dp
        // is 300 pixels, so a 240 pixel menu takes 60 pixels off each side. Returning false
        // cancels that draw so the next one uses the new size, and the listener removes itself, so
        // this runs once.
        menuContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                menuContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                int h = menuContainer.getHeight();
                if (h > 0 && h < menuMinSize) {
                    int reducedHeight = (int) menuMinSize - h;
                    ViewGroup.LayoutParams params = pictEditorLayout.getLayoutParams();
                    params.width = pictEditorLayout.getWidth() - reducedHeight;
                    params.height = params.height - reducedHeight;
                    pictEditorLayout.setLayoutParams(params);

                    EDITOR_SIZE = params.width;
                    return false;
                }
                return true;
            }
        });
        // The title is set by posting, so it applies after the toolbar is attached.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                setTitle(2131755466);

            }
        });
        // Refreshes the pattern catalog each time the editor opens.
        loadPattern();

        // An image path argument is loaded after the branches above, into whichever frame is
        // active when the post runs.
        if (imagePath != null) {
            if (!imagePath.isEmpty()) {
                pictEditorLayout.post(new Runnable() {
                    public void run() {
                        setImage(Uri.fromFile(new File(imagePath)));
                    }
                });
            }
        }
        // nowm of 1 hides the watermark button.
        if (nowm == 1) {

            actionWatermark.setVisibility(View.GONE);
        }

        imgAspectRatio.setImageResource(2131231112);

        // The aspect ratio is fixed in every change-picture mode.
        if (changePictReq == 4
                || changePictReq == 2
                || changePictReq == 1
                || changePictReq == 3) {
            btnAspectRatio.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a digest is stored under MD5ID in the default preferences and equals the MD5
     * of the file at path plus .zip. With no stored digest the result is false, which makes the
     * caller download again.
     */
    private boolean checkMD5ofAssetFile(String path, String MD5ID) {
        Log.d(path + " ", MD5Utils.getMD5FromDownloadedFile(path + ".zip"));
        boolean check = false;
        if (sharedPrefs.contains(MD5ID)) {
            String retrievedMD5ID = sharedPrefs.getString(MD5ID, "aaaaa");
            Log.d(retrievedMD5ID + " ", MD5Utils.getMD5FromDownloadedFile(path + ".zip"));
            check = MD5Utils.getMD5FromDownloadedFile(path + ".zip").equals(retrievedMD5ID);
        }
        return check;
    }

    /**
     * Runs after a filter asset is ready. It clears any custom filter back to NORMAL and, when the
     * frame moves from a position below 21 to one at or above it, saves the frame's matrix first.
     */
    public void startFiltering(int position) {
        if (activeFrameView.getAppliedCustomFilter() != null) {
            useFilter(GPUImageFilterTools.FilterType.NORMAL);
        }
        if (activeFrameView.getFilterPosition() < 21
                && position >= 21) {
            activeFrameView.saveMatrix();
        }

    }

    /**
     * Renders the editor into a bitmap and sends it on according to changePictReq. With no picture
     * loaded, it only shows a toast.
     */
    public void saveImage() {
        if (!imageLoaded) {
            showToast(getString(2131755505), Toast.LENGTH_SHORT);
            return;
        }
        // RGB_565 stores no alpha channel, so the saved image is fully opaque.
        Bitmap bitmap = Bitmap.createBitmap(pictEditorLayout.getWidth(), pictEditorLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        // Selection highlights are turned off before drawing so handles do not appear in the
        // output; only the frame is reactivated afterwards.
        if (activeFrameView != null) {
            activeFrameView.setActive(false);
        }
        if (activeImageTextView != null) {
            activeImageTextView.setActive(false);
            activeImageTextView.clearFocus();
        }
        if (activeStickerView != null) {
            activeStickerView.setActive(false);
        }
        // The background is drawn first, then the layout with its frames, stickers and text on
        // top.
        Drawable bgDrawable = pictEditorLayout.getBackground();
        Log.d(null, "" + bgDrawable);
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
        pictEditorLayout.draw(canvas);

        if (activeFrameView != null) {
            activeFrameView.setActive(true);
        }
        File dir = Utils.getTempDir(getContext());
        File pictDir = Utils.getPictureDir(getContext());
        // Temporary names carry the epoch second; gallery saves get an IMG_ timestamp name in the
        // pictures folder.
        String fileName = "editing_temp" + System.currentTimeMillis() / 1000;
        String realname = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File file = null;
        // Icon and avatar modes output a square: 512 x 512 when the editor is at least 512 pixels,
        // otherwise 200 x 200.
        if (changePictReq == 1 || changePictReq == 3) {
            file = new File(dir, fileName + ".jpeg");
            if (EDITOR_SIZE >= 512) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
            }
        } else if (changePictReq == 2
                || changePictReq == 4) {
            // Cover modes keep the 8:3 banner shape: 1040 x 390, 720 x 270 or 480 x 180, depending
            // on the editor size.
            file = new File(dir, fileName + ".jpeg");
            if (EDITOR_SIZE >= 1040) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 1040, 390, true);
            } else if (EDITOR_SIZE >= 720) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 720, 270, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, 480, 180, true);
            }
        } else {
            // A normal save scales the long side to 1024 for editors of 1024 pixels or more, or to
            // 360 for editors under 360, keeping the ratio through dimensionScales; a 16:9 editor
            // 1080 wide becomes 1024 x 576. Editors between 360 and 1023 keep their drawn size.
            file = new File(pictDir, realname);
            if (EDITOR_SIZE >= 1024) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (1024 * dimensionScales[0]), (int) (1024 * dimensionScales[1]), true);
            } else if (EDITOR_SIZE < 360) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (360 * dimensionScales[0]), (int) (360 * dimensionScales[1]), true);
            }
        }

        // Nothing further happens if writing the file fails.
        boolean ok = Utils.saveImage(getContext(), file, bitmap);
        if (ok) {
            Log.d(null, "path:" + file.getAbsolutePath());
            if (changePictReq == 1) {
                doUploadAvatar(file);
            } else if (changePictReq == 3) {
                Intent data = new Intent();
                data.putExtra("icon", file.getAbsolutePath());

                Activity act = getActivity();
                act.setResult(Activity.RESULT_OK, data);
                ((PictureEditorActivity) act).deleteAllCapturedPhotos();
                act.finish();

            } else if (changePictReq == 4) {
                Intent data = new Intent();
                data.putExtra("cover", file.getAbsolutePath());

                Activity act = getActivity();
                act.setResult(Activity.RESULT_OK, data);
                ((PictureEditorActivity) act).deleteAllCapturedPhotos();
                act.finish();
            } else if (changePictReq == 2) {
                doUploadCover(file);
            } else {
                // Only a host that implements PictureEditingListener gets the result. The file is
                // media-scanned first so it shows up in the gallery.
                if (getActivity() instanceof PictureEditingListener) {
                    MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
                    final File outFile = file;
                    // The analytics extras go into the original arguments Bundle, which is then
                    // handed to onFinishEditing with the file path and the frame and category ids.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String frameId = myFrame == null ? null : myFrame.getAsString("itemid");
                            final String catId = myFrame == null ? null : myFrame.getAsString("categoryid");

                            if (frameId != null) {
                                args.putString("frameId", frameId);
                            }
                            args.putInt("camera360", isUsingCamera360 ? 1 : 0);
                            args.putString("LocFrame", LocFrame);
                            args.putString("LocPhotoSource", LocPhotoSource);
                            args.putInt("LocEdit", LocEdit);
                            args.putInt("LocSticker", LocSticker);
                            args.putString("LocText", LocText);
                            args.putString("LocWatermark", LocWatermark);
                            args.putString("LocRemovedWatermark", LocRemovedWatermark);

                            args.putInt("LocPatternId", appliedPatternId);
                            args.putString("LocPatternName", appliedPatternName);
                            args.putInt("LocPatternCatId", appliedPatternCatId);
                            args.putString("LocPatternCatName", appliedPatternCatName);
                            // Drops the trailing comma and space, so 5, 9, becomes 5, 9.
                            String stickerIds = stickerId;
                            if (stickerIds.length() > 0) {
                                stickerIds = stickerIds.substring(0, stickerIds.length() - 2);
                            }
                            args.putString("stickerid", stickerIds);
                            if (mFilter != null) {
                                args.putString("filter", mFilter.toString());
                            }

                            if (getActivity() instanceof PictureEditorActivity) {
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("Media Type", "photo");
                                    if (mFilter != null) {
                                        params.put("Filter", mFilter.toString());

                                    }
                                    params.put("Sticker ID", stickerIds);
                                    if (frameId != null) {
                                        params.put("Frame ID", frameId);
                                        editingTools.add("frame");
                                    }
                                    params.put("Sticker Used", stickerUsed);

                                    if (!aspectRatio.equals("1:1")) {
                                        editingTools.add("fit to screen");
                                    }
                                    if (!(bgPattern.isEmpty())) {
                                        editingTools.add("background pattern");
                                    }
                                    if (!LocRemovedWatermark.equals("No")) {
                                        editingTools.add("removed watermark");
                                    }
                                    if (isUsingCamera360) {
                                        editingTools.add("camera 360");
                                    }


                                    params.put("Editing Tools", editingTools);
                                    params.put("Background Pattern", bgPattern);
                                    params.put("Fit to Screen", aspectRatio);

                                    params.put("Yoyo", "No");

                                    // editingTools is stored in its List.toString form, such as
                                    // [collage, rotate].
                                    args.putString("editingtools", String.valueOf(editingTools));
                                    args.putString("bgPattern", bgPattern);
                                    args.putString("aspectRatio", aspectRatio);
                                    ((PictureEditorActivity) getActivity()).trackEvent("Save Media", params, null);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            ((PictureEditingListener) getActivity()).onFinishEditing(outFile.getAbsolutePath(), frameId, catId, args);
                        }
                    });
                }
            }
        }

    }

    /**
     * Dispatches by request code: 11 a gallery URI, 12 a system camera photo, 13 a sticker, 14
     * watermark settings, 15 the in-app camera, 16 a frame. Other codes and non-OK results go to
     * the superclass, and a cancelled system capture deletes the file made for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                Uri imageUri = data.getData();

                Log.d(null, "imageUri:" + imageUri);

                setImage(imageUri);
            } else if (requestCode == 13) {
                final Bundle bundle = data.getExtras();
                if (bundle != null) {
                    final String imgUrl = bundle.getString("url");
                    // The sticker bitmap loads through Glide with disk caching and immediate
                    // priority; the sticker is counted, tagged and added only once the bitmap
                    // arrives.
                    Glide.with(getActivity())
                            .load(imgUrl)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .priority(Priority.IMMEDIATE)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bmp, GlideAnimation<? super Bitmap> glideAnimation) {
                                    AnalyticsParams params = new AnalyticsParams();
                                    params.put("Event Name", "Sticker Usage");
                                    params.put("Name", bundle.getInt("category_id") + " - " + bundle.getString("sticker_name"));
                                    AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
                                    stickerId = stickerId + bundle.getInt("_id") + ", ";
                                    stickerUsed++;
                                    addNewSticker(bmp);
                                }

                            });
                }
            } else if (requestCode == 12) {
                // The URI was prepared in onCameraSelected before the camera started. The photo is
                // added to the gallery, loaded into the active frame, and listed so the activity
                // can delete it later.
                if (capturePhotoUri != null) {
                    Log.d(null, "capturePhotoUri:" + capturePhotoUri + ", " + capturePhotoUri.getPath());
                    if (isAdded()) {
                        Utils.galleryScanPict(capturePhotoUri, getContext());
                    }
                    setImage(capturePhotoUri, capturePhotoFile);

                    ((PictureEditorActivity) getActivity()).listPhotoURItoDeleteLater(capturePhotoUri);
                } else {
                    showToast(getString(2131755544), Toast.LENGTH_LONG);
                }
            } else if (requestCode == 14) {
                Bundle bundle = data.getExtras();
                // Persisted so the next editor session starts with the same watermark.
                customWatermark = bundle.getString("custom_watermark", "");
                velderexWatermark = bundle.getBoolean("velderex_watermark", true);

                SharedPreferences prefs = getContext().getSharedPreferences("PictureEditorFragment", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putString("custom_watermark", customWatermark);
                e.putBoolean("velderex_watermark", velderexWatermark);
                e.apply();

                updateWatermark();
            } else if (requestCode == 15) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The in-app camera returns its own output URI, which replaces
                    // capturePhotoUri.
                    capturePhotoUri = (Uri) bundle.getParcelable(VelderexCamera.EXTRA_OUTPUT_URI);
                    if (isAdded()) {
                        Utils.galleryScanPict(capturePhotoUri, getContext());
                    }
                    setImage(capturePhotoUri);
                }

            } else if (requestCode == 16) {
                // Only the overlay image changes here; the layout and tool visibility that
                // onViewCreated sets up for frames are not applied again.
                myFrame = data.getExtras().getParcelable("frame");

                String frameUrl = myFrame.getAsString("file");
                Bitmap bitmap = BitmapFactory.decodeFile(new FileCache(getActivity()).getFile(frameUrl).getAbsolutePath());
                imgMyFrame = (ImageView) getView().findViewById(R.id.imgMyFrame);

                imgMyFrame.setVisibility(View.VISIBLE);
                imgMyFrame.setImageBitmap(bitmap);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {

                // createTempFile already made a file for the capture, so on cancel it is deleted
                // if it exists.
                if (capturePhotoUri != null) {
                    if (requestCode == 12) {
                        File tmpPhotoFile = new File(capturePhotoUri.getPath());
                        if (tmpPhotoFile.exists()) {
                            tmpPhotoFile.delete();
                        }
                    }
                }

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isLoadingLayout;
    /**
     * Strength value saved when the strength panel opens; its Cancel restores it.
     */
    private int previousProgress;
    private BorderTouchListener borderTouchListener;
    private ImageView imgAspectRatio;


    private void setImage(Uri imageUri) {
        setImage(imageUri, null);
    }

    /**
     * Loads the picture into whichever frame is active when the posted runnable runs, not when
     * setImage was called, then enables the image tools and marks an image as loaded. Nothing
     * happens if there is no active frame.
     */
    private void setImage(final Uri imageUri, final File capturePhotoFile) {
        if (activeFrameView != null) {
            activeFrameView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(null, "setImage, activeFrameView:" + activeFrameView);
                    activeFrameView.setImage(imageUri, capturePhotoFile, true);
                    enableImageEditing(true);
                    imageLoaded = true;
                }
            });
        }
    }

    /**
     * Passed to goToSingleGallerySelector: true when the gallery opens after a permission round,
     * then reset.
     */
    boolean isAfterPermissions = false;

    /**
     * Rebuilds the frame tree from loadLayout and collageImages and does nothing unless both are
     * set. asRoot decides whether border dragging is enabled, and openFrameMenu switches to the
     * frame menu afterwards.
     */
    private void loadLayout(boolean openFrameMenu, boolean asRoot) {
        if (loadLayout != null && collageImages != null) {
            Log.d(null, "loadLayout:" + loadLayout + ", collageImages:" + collageImages.length);

            // Clears the previous tree first.
            rootFrameView.clean();
            borderTouchListener.setEnabled(asRoot);
            int roundedSize = 0;
            // A leading JSON object, up to the first closing brace, holds the options; only
            // roundedw is used, as the corner radius. loadLayout is overwritten without the
            // options, so a later call does not parse them again. Parse errors are logged and
            // roundedSize stays 0.
            if (loadLayout.startsWith("{")) {
                String strOptions = loadLayout.substring(0, loadLayout.indexOf("}") + 1);
                loadLayout = loadLayout.substring(loadLayout.indexOf("}") + 1, loadLayout.length());
                Log.d(null, "strLayout:" + loadLayout);
                try {
                    JSONObject jObj = (JSONObject) new JSONTokener(
                            strOptions).nextValue();
                    if (jObj.has("roundedw")) {
                        Log.d(null, "roundedw:" + jObj.getInt("roundedw"));
                        roundedSize = (jObj.getInt("roundedw"));
                    }
                    if (jObj.has("borderw")) {
                        Log.d(null, "borderw:" + jObj.getInt("borderw"));
                    }
                } catch (JSONException e) {
                    Log.e("PictureEditorFragment", "JSONException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e("PictureEditorFragment", "Exception:" + e.getMessage());
                }
            }

            // Builds the frames with the current border pixels and the shared border listener, one
            // image per frame.
            rootFrameView.loadSavedLayout(loadLayout, borderWidthInDip, roundedSize, borderTouchListener, collageImages, 1001);
            // With one image, image tools stay off when that image is an android.resource URI;
            // with several images, editing is always enabled.
            if (collageImages.length == 1) {
                imageLoaded = !Uri.parse(collageImages[0]).getScheme().equals(ContentResolver.SCHEME_ANDROID_RESOURCE);
                enableImageEditing(imageLoaded);
            } else {
                imageLoaded = true;
                enableImageEditing(true);
            }

            if (openFrameMenu) {
                showMenu(menuFrame, menuFrameLayout);
            }
        }
    }

    private GPUImageFilterTools.FilterType mFilter;

    /**
     * Upper-cases the resource string. It does nothing when the fragment is detached, and any
     * exception is logged and reported to Crashlytics instead of crashing.
     */
    private void setTitle(int resId) {
        try {
            if (isAdded()) {
                String title = getString(resId);
                toolbar.setTitle(title == null ? "" : title.toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Disabling only stops clicks and focus; the callers swap the icons and colors.
     */
    private void enableClick(View v, boolean enabled) {
        v.setClickable(enabled);
        v.setFocusable(enabled);
    }

    /**
     * Turns the four image tools on or off and swaps four menu icons and labels between their
     * normal and grey forms. Disabling also closes an open filter, brightness, contrast or
     * transform submenu, since those act on the active picture.
     */
    private void enableImageEditing(boolean enabled) {

        ImageView imgAspect41 = (ImageView) menuEditLayout.findViewById(R.id.imgAspect41);
        ImageView imgAspect21 = (ImageView) menuEditLayout.findViewById(R.id.imgAspect21);

        ImageView imgAspect31 = (ImageView) menuEditLayout.findViewById(R.id.imgAspect31);
        ImageView imgAspect101 = (ImageView) menuEditLayout.findViewById(R.id.imgAspect101);
        TextView txtAspect41 = (TextView) menuEditLayout.findViewById(R.id.txtAspect41);

        TextView txtAspect21 = (TextView) menuEditLayout.findViewById(R.id.txtAspect21);

        TextView txtAspect31 = (TextView) menuEditLayout.findViewById(R.id.txtAspect31);
        TextView txtAspect101 = (TextView) menuEditLayout.findViewById(R.id.txtAspect101);


        enableClick(btnFilter, enabled);
        enableClick(btnBrightness, enabled);
        enableClick(btnContrast, enabled);
        enableClick(btnTransform, enabled);


        if (enabled) {
            imgAspect41.setImageResource(2131231104);
            imgAspect21.setImageResource(2131231092);
            imgAspect31.setImageResource(2131231094);
            imgAspect101.setImageResource(2131231117);
            txtAspect41.setTextColor(Color.WHITE);
            txtAspect21.setTextColor(Color.WHITE);
            txtAspect31.setTextColor(Color.WHITE);
            txtAspect101.setTextColor(Color.WHITE);



        } else {
            imgAspect41.setImageResource(2131231105);
            imgAspect21.setImageResource(2131231093);
            imgAspect31.setImageResource(2131231095);
            imgAspect101.setImageResource(2131231118);
            int disabledColor = VeldeRexApp.getInstance().getResources().getColor(2131099772);
            txtAspect41.setTextColor(disabledColor);
            txtAspect21.setTextColor(disabledColor);
            txtAspect31.setTextColor(disabledColor);
            txtAspect101.setTextColor(disabledColor);


            if (currSubMenu == subMenuFilter
                    || currSubMenu == subMenuBrightness
                    || currSubMenu == subMenuContrast
                    || currSubMenu == subMenuTransform) {
                hideSubMenu();
            }
        }
    }

    /**
     * Enables font, size, color and erase for a selected text. The add button is only restyled and
     * is never made unclickable here, so text can always be added.
     */
    private void enableImageText(boolean enabled) {
        ImageView iconTextAdd = (ImageView) menuTextLayout.findViewById(R.id.iconTextAdd);
        TextView labelTextAdd = (TextView) menuTextLayout.findViewById(R.id.labelTextAdd);
        ImageView iconTextFont = (ImageView) menuTextLayout.findViewById(R.id.iconTextFont);
        TextView labelTextFont = (TextView) menuTextLayout.findViewById(R.id.labelTextFont);
        ImageView iconTextSize = (ImageView) menuTextLayout.findViewById(R.id.iconTextSize);
        TextView labelTextSize = (TextView) menuTextLayout.findViewById(R.id.labelTextSize);
        ImageView iconTextColor = (ImageView) menuTextLayout.findViewById(R.id.iconTextColor);
        TextView labelTextColor = (TextView) menuTextLayout.findViewById(R.id.labelTextColor);

        enableClick(btnTextFont, enabled);
        enableClick(btnTextSize, enabled);
        enableClick(btnTextColor, enabled);
        enableClick(btnTextErase, enabled);
        if (enabled) {
            iconTextAdd.setImageResource(2131231138);
            labelTextAdd.setTextColor(Color.WHITE);
            iconTextFont.setImageResource(2131231141);
            labelTextFont.setTextColor(Color.WHITE);
            iconTextSize.setImageResource(2131231136);
            labelTextSize.setTextColor(Color.WHITE);
            iconTextColor.setImageResource(2131231100);
            labelTextColor.setTextColor(Color.WHITE);
        } else {
            int disabledColor = getResources().getColor(2131099772);
            iconTextAdd.setImageResource(2131231139);
            labelTextAdd.setTextColor(disabledColor);
            iconTextFont.setImageResource(2131231142);
            labelTextFont.setTextColor(disabledColor);
            iconTextSize.setImageResource(2131231137);
            labelTextSize.setTextColor(disabledColor);
            iconTextColor.setImageResource(2131231101);
            labelTextColor.setTextColor(disabledColor);
        }

    }

    /**
     * Works like enableImageText for stickers: flip, copy and remove follow the selection, while
     * the add button is only restyled.
     */
    private void enableSticker(boolean enabled) {

        ImageView iconStickerFlip = (ImageView) menuStickerLayout.findViewById(R.id.iconStickerFlip);
        TextView labelStickerFlip = (TextView) menuStickerLayout.findViewById(R.id.labelStickerFlip);
        ImageView iconStickerCopy = (ImageView) menuStickerLayout.findViewById(R.id.iconStickerCopy);
        TextView labelStickerCopy = (TextView) menuStickerLayout.findViewById(R.id.labelStickerCopy);
        ImageView iconStickerAdd = (ImageView) menuStickerLayout.findViewById(R.id.iconStickerAdd);
        TextView labelStickerAdd = (TextView) menuStickerLayout.findViewById(R.id.labelStickerAdd);

        enableClick(btnFlipSticker, enabled);
        enableClick(btnCopySticker, enabled);
        enableClick(btnRemoveSticker, enabled);
        if (enabled) {
            iconStickerFlip.setImageResource(2131231106);
            labelStickerFlip.setTextColor(Color.WHITE);
            iconStickerCopy.setImageResource(2131231096);
            labelStickerCopy.setTextColor(Color.WHITE);
            iconStickerAdd.setImageResource(2131231100);
            labelStickerAdd.setTextColor(Color.WHITE);
        } else {
            int disabledColor = getResources().getColor(2131099772);
            iconStickerFlip.setImageResource(2131231107);
            labelStickerFlip.setTextColor(disabledColor);
            iconStickerCopy.setImageResource(2131231097);
            labelStickerCopy.setTextColor(disabledColor);
            iconStickerAdd.setImageResource(2131231101);
            labelStickerAdd.setTextColor(disabledColor);
        }

    }

    /**
     * The title follows the main strip in currMenu; with none set, the title stays as it is.
     */
    private void updateTitleByMenu() {
        if (currMenu == menuEditLayout) {
            setTitle(2131755466);
        } else if (currMenu == menuStickerLayout) {
            setTitle(2131755469);
        } else if (currMenu == menuTextLayout) {
            setTitle(2131755470);
        } else if (currMenu == menuFrameLayout) {
            setTitle(2131755274);
        }
    }

    /**
     * Shows one of the four main strips, highlights its tab button, and records the strip in
     * currMenu.
     */
    private void showMenu(Button menu, View subMenu) {
        menuEditLayout.setVisibility(View.GONE);
        menuStickerLayout.setVisibility(View.GONE);
        menuTextLayout.setVisibility(View.GONE);
        menuFrameLayout.setVisibility(View.GONE);

        menuEdit.setTextColor(Color.WHITE);
        menuSticker.setTextColor(Color.WHITE);
        menuText.setTextColor(Color.WHITE);
        menuFrame.setTextColor(Color.WHITE);
        menu.setTextColor(getResources().getColor(2131099784));
        subMenu.setVisibility(View.VISIBLE);

        currMenu = subMenu;
        updateTitleByMenu();
    }

    /**
     * Opens subMenu in place of its strip and swaps the main tab bar for the Done/Cancel bar.
     * Cancel is shown only for submenus whose changes can be reverted; split, aspect ratio and
     * transform show only Done.
     */
    private void showSubMenu(HorizontalScrollView menuLayout, View subMenu) {
        menuLayout.setVisibility(View.INVISIBLE);
        subMenu.setVisibility(View.VISIBLE);

        currMenu = menuLayout;
        currSubMenu = subMenu;

        editorMenuMain.setVisibility(View.GONE);
        editorMenuSub.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.GONE);
        if ((currSubMenu == subMenuFilter)
                || (currSubMenu == subMenuBrightness)
                || (currSubMenu == subMenuContrast)
                || (currSubMenu == subMenuBGColor)
                || (currSubMenu == subMenuBGPattern)
                || (currSubMenu == subMenuBorder)
                || (currSubMenu == subMenuCorner)
                || (currSubMenu == subMenuFont)
                || (currSubMenu == subMenuFontSize)
                || (currSubMenu == subMenuTextColor)
                || (currSubMenu == subMenuFilterStrength)) {
            btnCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True while a submenu is open and visible.
     */
    public boolean isSubMenuVisible() {
        return (currSubMenu != null) && currSubMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Lets the host send the back key to Cancel while a submenu is open. callOnClick runs the
     * Cancel branch of onClick even when the button is hidden.
     */
    public void backBtnCancel() {
        if (isSubMenuVisible()) {
            btnCancel.callOnClick();
        }
    }

    /**
     * Returns to the strip and the tab bar, and also closes the zoom panel, which currSubMenu does
     * not track.
     */
    private void hideSubMenu() {
        if (currMenu != null) {
            currMenu.setVisibility(View.VISIBLE);
        }
        if (currSubMenu != null) {
            currSubMenu.setVisibility(View.GONE);
            currSubMenu = null;
        }
        editorMenuMain.setVisibility(View.VISIBLE);
        editorMenuSub.setVisibility(View.GONE);
        if (subMenuZoom.getVisibility() == View.VISIBLE) {
            subMenuZoom.setVisibility(View.GONE);
        }
    }

    /**
     * Single entry point for selection. It deselects the current frame when another view is
     * chosen, deselects any sticker and text, then activates the new view by its type.
     */
    private void setActiveView(View view) {
        if (activeFrameView != view) {
            clearActiveFrameView();
        }
        clearStickerSelection();
        clearTextSelection();
        if (view instanceof ImageFrameView) {
            setActiveFrameView((ImageFrameView) view);
        } else if (view instanceof StickerView) {
            setActiveStickerView((StickerView) view);
        } else if (view instanceof ImageTextView) {
            setActiveImageTextView((ImageTextView) view);
        }
    }

    /**
     * Starts a filter edit on the active frame. It caches each frame's filter position and
     * strength so Cancel can restore them, saves the active frame's matrix, and scrolls the filter
     * list to the current position.
     */
    private void beginEditFilter() {
        if (activeFrameView != null) {
            activeFrameView.beginEditCustomFilter();
            final int position = activeFrameView.getFilterPosition();
            rootFrameView.iterateImageFrameViews(new ImageFrameView.OnIterationListener() {
                @Override
                public void onIterate(ImageFrameView instance) {
                    instance.cacheFilterPosition();
                    instance.cacheFilterStrength();
                }
            });
            if (activeFrameView != null) {
                activeFrameView.saveMatrix();
            }
            filterAdapter.setSelectedPosition(position);
            filterAdapter.notifyDataSetChanged();
            filterRV.smoothScrollToPosition(position);
        }
    }

    /**
     * Starts a corner edit and shows the active frame's radius; with the all-corners box ticked,
     * the edit state is started across the tree as well.
     */
    private void beginEditCorner() {
        if (activeFrameView != null) {
            activeFrameView.beginEditCornerRadius();
            seekBarCornerSize.setProgress(activeFrameView.getCornerRadius());
        }
        if (chkResizeAllCorner.isChecked()) {
            beginEditAllCorners(rootFrameView);
        }
    }

    /**
     * Walks the tree. A frame whose first child is an ImageView starts its radius edit; a frame
     * holding a LinearLayout descends only into child frames that are themselves split into a
     * LinearLayout.
     */
    private void beginEditAllCorners(ImageFrameView afView) {
        if (afView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout linearLayoutAf = (LinearLayout) afView.getChildAt(0);
            for (int i = 0; i < linearLayoutAf.getChildCount(); i++) {
                View child = linearLayoutAf.getChildAt(i);
                if (child instanceof ImageFrameView) {
                    ImageFrameView imf = (ImageFrameView) child;
                    if (imf.getChildAt(0) instanceof LinearLayout) {
                        beginEditAllCorners(imf);
                    }
                }
            }
        } else if (afView.getChildAt(0) instanceof ImageView) {
            afView.beginEditCornerRadius();
        }
    }

    private void beginEditBrightness() {
        if (activeFrameView != null) {
            activeFrameView.beginEditBrightness();
            // Brightness b is shown as round(b * 75) + 50, the inverse of onProgressChanged, so b
            // = 0 sits at 50 and b = 1 at 125.
            seekBarBrightness.setProgress(Math.round(activeFrameView.getBrightness() * 75) + 50);
        }

    }

    private void beginEditContrast() {
        if (activeFrameView != null) {
            activeFrameView.beginEditContrast();
            // Contrast c is shown as round(c * 40) - 10, so c = 1 sits at 30 and c = 0.5 at 10.
            seekBarContrast.setProgress(Math.round(activeFrameView.getContrast() * 40) - 10);
        }

    }

    private void beginEditFont() {
        if (activeImageTextView != null) {
            activeImageTextView.beginEditTypeface();
            Typeface typeface = activeImageTextView.getTypeface();
            int pos = fontAdapter.setActiveTypeface(typeface);
            fontAdapter.notifyDataSetChanged();
            fontTypeRV.smoothScrollToPosition(pos);
        }
    }

    private void beginEditFontSize() {
        if (activeImageTextView != null) {
            activeImageTextView.beginEditFontSize();
            // The bar starts at font size 12, so size 20 shows as progress 8.
            seekBarFontSize.setProgress(activeImageTextView.getFontSize() - 12);
        }
    }

    private void beginEditTextColor() {
        if (activeImageTextView != null) {
            activeImageTextView.beginEditTextColor();
            // Selects the text's current color in the adapter and scrolls the list to it.
            int pos = textClrAdapter.setSelectedColor(activeImageTextView.getTextColor());
            textColorRV.smoothScrollToPosition(pos);
        }
    }

    private void beginEditZoom() {
        if (activeFrameView != null) {
            // Zoom is only shown on the bar; there is no edit state to cancel.
            seekBarZoom.setProgress(activeFrameView.getZoom());
        }
    }

    /**
     * Activates a frame, or with null only refreshes the tool state, then keeps the menus in step.
     * If the edit strip is hidden it is shown; otherwise an open submenu reloads its values for
     * the new frame.
     */
    private void setActiveFrameView(ImageFrameView aframeView) {
        Log.d(null, "setActiveFrameView:" + aframeView);
        if (aframeView != null) {
            // The cached processing bitmap belongs to the previously active frame, so it is
            // recycled.
            if (toProcessCache != null) {
                toProcessCache.recycle();
                toProcessCache = null;
            }
            toProcessCache = null;
            activeFrameView = aframeView;
            activeFrameView.setActive(true);
            enableImageEditing(activeFrameView.isImageLoaded());
            if (activeStickerView != null) {
                activeStickerView.setActive(false);
            }
            if (activeImageTextView != null) {
                activeImageTextView.setActive(false);
            }
        } else if (((activeStickerView != null) && activeStickerView.isActive())
                || ((activeImageTextView != null) && activeImageTextView.isActive())) {
            // With no frame given, the image tools are disabled while a sticker or text is
            // selected.
            enableImageEditing(false);
        } else if (activeFrameView != null) {
            enableImageEditing(activeFrameView.isImageLoaded());
        }


        // In the split submenu the combine icon depends on whether the frame is the root.
        if (currSubMenu == subMenuSplit) {
            btnCombine.setImageResource(aframeView.isRoot() ? 2131231101 : 2131231100);
        }

        // Each open submenu reloads from the new frame and returns early.
        if (menuEditLayout.getVisibility() == View.GONE) {
            hideSubMenu();
            showMenu(menuEdit, menuEditLayout);
        } else {
            if (subMenuFilter.getVisibility() == View.VISIBLE) {
                beginEditFilter();
                return;
            }
            if (subMenuCorner.getVisibility() == View.VISIBLE) {
                beginEditCorner();
                return;
            }
            if (subMenuBrightness.getVisibility() == View.VISIBLE) {
                beginEditBrightness();
                return;
            }
            if (subMenuContrast.getVisibility() == View.VISIBLE) {
                beginEditContrast();
                return;
            }
            if (subMenuTransform.getVisibility() == View.VISIBLE) {

                if (activeFrameView != null) {
                    btnZoom.setImageResource(activeFrameView.isFitInFrame() ? 2131231148 : 2131231147);
                }

                return;
            } else if (subMenuZoom.getVisibility() == View.VISIBLE) {
                beginEditZoom();
                return;
            }
        }
    }

    /**
     * Selects a sticker, or with null only refreshes the sticker tool state, then shows the
     * sticker strip and its title.
     */
    private void setActiveStickerView(StickerView stickerView) {

        if (stickerView != null) {
            activeStickerView = stickerView;
            activeStickerView.setActive(true);
            enableSticker(true);
            if (activeFrameView != null) {
                activeFrameView.setActive(false);
            }
            if (activeImageTextView != null) {
                activeImageTextView.setActive(false);
            }
        } else if (((activeFrameView != null) && activeFrameView.isActive()) || ((activeImageTextView != null) && activeImageTextView.isActive())) {
            enableSticker(false);
        } else if (activeStickerView != null) {
            enableSticker(true);
        }
        hideSubMenu();
        showMenu(menuSticker, menuStickerLayout);

        setTitle(2131755469);
    }

    /**
     * Selects a text, or with null only refreshes the text tools. The text strip is shown if
     * hidden; otherwise an open font, size or color submenu reloads from the newly selected text.
     */
    private void setActiveImageTextView(ImageTextView imageTextView) {

        if (imageTextView != null) {
            activeImageTextView = imageTextView;
            activeImageTextView.setActive(true);
            enableImageText(true);
            if (activeStickerView != null) {
                activeStickerView.setActive(false);
            }
            if (activeFrameView != null) {
                activeFrameView.setActive(false);
            }
        } else if (((activeFrameView != null) && activeFrameView.isActive()) || ((activeStickerView != null) && activeStickerView.isActive())) {
            enableImageText(false);
        } else if (activeImageTextView != null) {
            enableImageText(true);
        }
        if (menuTextLayout.getVisibility() == View.GONE) {
            hideSubMenu();
            showMenu(menuText, menuTextLayout);
        } else {
            if (subMenuFont.getVisibility() == View.VISIBLE) {
                beginEditFont();
                return;
            }
            if (subMenuFontSize.getVisibility() == View.VISIBLE) {
                beginEditFontSize();
                return;
            }
            if (subMenuTextColor.getVisibility() == View.VISIBLE) {
                beginEditTextColor();
                return;
            }
        }

    }

    private void clearStickerSelection() {
        if (activeStickerView != null) {
            activeStickerView.setActive(false);
        }
    }

    private void clearTextSelection() {
        if (activeImageTextView != null) {
            activeImageTextView.setActive(false);
        }
    }

    private void clearActiveFrameView() {
        if (activeFrameView != null) {
            activeFrameView.setActive(false);
        }
    }

    /**
     * Needs both storage permissions. If any is missing, request code 11 is remembered and the
     * permission loop starts, and the loop calls back here once they are granted.
     * isAfterPermissions then tells the gallery it was opened after that loop, and is reset.
     */
    @Override
    public void onGallerySelected() {


        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });

        if (ungrantedPermissions.size() > 0) {
            isAfterPermissions = true;
            requestIntent = 11;
            processUngrantedPermissions();
            return;
        }

        ((PictureEditorActivity) getActivity()).goToSingleGallerySelector(isAfterPermissions);
        isAfterPermissions = false;
    }

    /**
     * Needs storage and camera permissions. With them, it creates an empty JPEG in the pictures
     * folder, passes its share URI to the capture intent, and waits for request code 12; if the
     * file cannot be created, a toast is shown.
     */
    @Override
    public void onCameraSelected() {
        ungrantedPermissions = Utils.findUngrantedPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        });
        if (ungrantedPermissions.size() > 0) {
            pendingAction = null;
            requestIntent = 12;
            processUngrantedPermissions();
            return;
        }
        // resolveActivity checks that some app on the device handles image capture.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File dir = Utils.getPictureDir(getContext());
            if (dir != null) {
                String dirName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                try {
                    // createTempFile adds a unique part to the timestamped prefix, so captures
                    // within the same second get different files.
                    capturePhotoFile = File.createTempFile(dirName, ".jpg", dir);
                    if (capturePhotoFile != null && capturePhotoFile.exists()) {
                        capturePhotoUri = Utils.getShareUri(capturePhotoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
                        Log.d(null, "tmpPhotoPath:" + capturePhotoFile.getAbsolutePath() + ", capturePhotoUri:" + capturePhotoUri);
                        if (ungrantedPermissions.size() > 0) {
                            pendingAction = intent;
                            requestIntent = 12;
                            processUngrantedPermissions();
                            return;
                        }

                        startActivityForResult(intent, 12);

                    } else {
                        showToast(getString(2131755542), Toast.LENGTH_LONG);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showToast(getString(2131755542), Toast.LENGTH_LONG);
                }
            }
        } else {
            // No camera app on the device: the app's own camera answers under request code 15.
            startActivityForResult(new Intent(getActivity(), CameraActivity.class), 15);
        }
    }

    @Override
    public void onCancelDialog() {
    }

    /**
     * The picker targets this fragment so that its choice comes back through the picker callbacks.
     * Any exception while showing it is logged and reported.
     */
    public void showPicturePickerDialog() {
        try {
            DialogFragment dialog = DialogFragmentPicturePicker.newInstance();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "selectPicutreChooser");
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Fetches the pattern catalog with country and network codes. On status 000 with categories,
     * it replaces the local category and pattern tables in the background.
     */
    private void loadPattern() {
        RequestParams params = new RequestParams();
        params.put("ncc", VeldeRexApp.getISO3Country());
        params.put("devType", 2);
        params.put("mnc", VeldeRexApp.sMNC);
        params.put("mcc", VeldeRexApp.sMCC);

        VolleyRestClientUtils.get(getString(2131755075), "PictureEditorFragment", params, true, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jObjOrig) {
                // Responses that arrive after the activity has gone are ignored.
                if (!isActivityActive()) return;
                try {
                    Log.d(null, "response:" + jObjOrig);
                    String statusCode = jObjOrig.getString("status");
                    if ("000".equals(statusCode)) {
                        final JSONArray arrPatternCategories = jObjOrig.getJSONArray("category");
                        if (arrPatternCategories != null) {
                            if (arrPatternCategories.length() > 0) {

                                // Parsing and database writes run in an AsyncTask off the main
                                // thread. A parse error ends only that category's rows; rows
                                // already collected are kept.
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        List<ContentValues> listPatternCategories = new ArrayList<ContentValues>();
                                        List<ContentValues> listPatterns = new ArrayList<ContentValues>();
                                        for (int i = 0; i < arrPatternCategories.length(); i++) {
                                            try {
                                                JSONObject obj = arrPatternCategories.getJSONObject(i);
                                                int catId = obj.getInt("categoryid");
                                                ContentValues categoryValues = PatternCategory.fromJSONObject(obj);
                                                listPatternCategories.add(categoryValues);

                                                JSONArray arrPatterns = obj.getJSONArray("pattern");
                                                for (int j = 0; j < arrPatterns.length(); j++) {
                                                    obj = arrPatterns.getJSONObject(j);
                                                    ContentValues patternValues = Pattern.fromJSONObject(obj, catId);
                                                    listPatterns.add(patternValues);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Each table is wiped and refilled only when new rows
                                        // exist and the activity is still active, so an empty
                                        // result keeps the old catalog.
                                        if (listPatternCategories.size() > 0) {
                                            if (isActivityActive()) {
                                                ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                                resolver.delete(PatternCategory.CONTENT_URI, null, null);

                                                // toArray with a length-1 array still returns every
                                                // row, since a larger array is allocated when
                                                // needed.
                                                ContentValues[] listContent = new ContentValues[1];
                                                resolver.bulkInsert(PatternCategory.CONTENT_URI, listPatternCategories.toArray(listContent));
                                            }
                                        }
                                        if (listPatterns.size() > 0) {
                                            if (isActivityActive()) {
                                                ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
                                                resolver.delete(Pattern.CONTENT_URI, null, null);

                                                ContentValues[] listContent = new ContentValues[1];
                                                resolver.bulkInsert(Pattern.CONTENT_URI, listPatterns.toArray(listContent));
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        if (!isActivityActive()) return;
                                        loadFinished();
                                    }
                                }.execute();
                            } else {
                                loadFinished();
                            }
                        } else {
                            loadFinished();
                        }
                    } else {
                        loadFinished();
                    }
                } catch (Exception e) {
                    Log.e("PictureEditorFragment", "Exception:" + e.getMessage());
                    loadFinished();
                }
            }

            @Override
            public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] rawContent) {
                if (!isActivityActive()) return;
                loadFinished();
            }

            @Override
            public void onJSONError(String jsonString) {
                if (!isActivityActive()) return;
                loadFinished();
            }

        });
    }


    private void loadFinished() {
    }

    /**
     * Click dispatcher for the fragment; each branch compares v with a known view.
     */
    @Override
    public void onClick(View v) {
        Log.d(null, "onClick:" + v);
        if (v == menuEdit) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Edit");
            // Reselecting the current view restores its strip without changing the selection.
            setActiveFrameView(activeFrameView);
        } else if (v == menuSticker) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Sticker");
            setActiveStickerView(activeStickerView);
        } else if (v == menuText) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Text");
            setActiveImageTextView(activeImageTextView);
        } else if (v == menuFrame) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Frame");
            // The frame gallery answers with request code 16.
            Intent intent = new Intent(getActivity(), PicEditorFramesActivity.class);
            startActivityForResult(intent, 16);
        } else if (v == btnLoadImage) {
            showPicturePickerDialog();
        }

        // Edit
        else if (v == btnSplitFrame) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Split Frame");
            setTitle(2131756075);
            showSubMenu(menuEditLayout, subMenuSplit);
            Log.d(null, "isRoot:" + activeFrameView.isRoot());


            // The combine icon shows one image for the root frame and another for nested frames.
            if (activeFrameView.isRoot()) {
                btnCombine.setImageResource(2131231101);
            } else {
                btnCombine.setImageResource(2131231100);
            }
        } else if (v == btnAspectRatio) {
            setTitle(2131755216);
            Log.d(null, "" + isOnlyOneIFV());
            // Absolute fit, which uses the picture's own ratio, is offered only when the editor
            // holds a single image frame.
            btnAspRatioAbsoluteFit.setVisibility(isOnlyOneIFV() ? View.VISIBLE : View.GONE);
            showSubMenu(menuEditLayout, subMenuAspRatio);
        } else if (v == btnFilter) {
            // LocEdit counts how many times an image tool was opened.
            LocEdit = LocEdit + 1;
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Photo Filter");
            setTitle(2131755564);
            showSubMenu(menuEditLayout, subMenuFilter);
            beginEditFilter();
        } else if (v == btnBrightness) {
            LocEdit = LocEdit + 1;
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Brightness");
            setTitle(2131755244);
            showSubMenu(menuEditLayout, subMenuBrightness);
            beginEditBrightness();
        } else if (v == btnContrast) {
            LocEdit = LocEdit + 1;
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Contrast");
            setTitle(2131755384);
            showSubMenu(menuEditLayout, subMenuContrast);
            beginEditContrast();
        } else if (v == btnTransform) {
            LocEdit = LocEdit + 1;
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Transform");
            setTitle(2131756138);
            setTitle(2131756138);
            showSubMenu(menuEditLayout, subMenuTransform);
            if (activeFrameView != null) {
                btnZoom.setImageResource(activeFrameView.isFitInFrame() ? 2131231148 : 2131231147);
            }
        } else if (v == btnBGColor) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "BG Color");
            setTitle(2131755229);
            // Snapshot taken for Cancel.
            borderColor = appliedBorderColor;
            showSubMenu(menuEditLayout, subMenuBGColor);
        } else if (v == btnBGPattern) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Pattern");
            setTitle(2131755231);
            // Snapshots the pattern for Cancel, mounts the category list in the submenu, and
            // registers a static listener on PatternAdapter that applies each tap at once;
            // onDestroyView clears it.
            patternId = appliedPatternId;
            patternUrl = appliedPatternUrl;
            patternName = appliedPatternName;

            patternCatId = appliedPatternCatId;
            patternCatName = appliedPatternCatName;
            PatternCategoryFragment nextFragment = PatternCategoryFragment.newInstance();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.subMenuBGPattern, nextFragment).commit();

            PatternAdapter.setPatternChangedListener(new PatternAdapter.PatternChangedListener() {
                @Override
                public void onPatternChanged(int patternId, String patternUrl, String patternName, int categoryId, String categoryName) {
                    Log.d(null, "PatternAdapter.setPatternChangedListener:" + patternId + ",url:" + patternUrl);
                    appliedPatternId = patternId;
                    appliedPatternUrl = patternUrl;
                    appliedPatternName = patternName;
                    appliedPatternCatId = categoryId;
                    appliedPatternCatName = categoryName;
                    updatePattern();
                }
            });
            showSubMenu(menuEditLayout, subMenuBGPattern);
        } else if (v == btnBorder) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Border");
            setTitle(2131755241);
            showSubMenu(menuEditLayout, subMenuBorder);
            // Snapshots the width for Cancel and shows it on the bar.
            borderWidth = appliedBorderWidth;
            seekBarBorderSize.setProgress(appliedBorderWidth);
        } else if (v == btnCorner) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Rounded");
            setTitle(2131755387);
            showSubMenu(menuEditLayout, subMenuCorner);
            beginEditCorner();
        }
        // Done / Cancel
        else if ((v == btnDone) || (v == btnCancel)) {
            // Cancel reverts the open submenu's change; Done keeps it and records it for
            // analytics.
            if (v == btnCancel) {
                if (currSubMenu == subMenuFilter) {
                    int cachedFilterPosition = activeFrameView.getCachedFilterPosition();
                    // If the strength panel was showing, only the strength is reset. Otherwise the
                    // filter choice itself is undone: the after-cache is restored from a copy of
                    // the before-cache, the adapter and the frame return to the cached position,
                    // and the custom filter edit and translations are reverted.
                    if (filterRV.getVisibility() == View.INVISIBLE && subMenuFilterStrength.getVisibility() == View.VISIBLE) {
                        activeFrameView.changeFilterStrength(activeFrameView.getCachedFilterStrength());
                    } else {
                        if (activeFrameView.getBeforeProcessCache() != null) {
                            activeFrameView.setAfterProcessCache(activeFrameView.getBeforeProcessCache().copy(Bitmap.Config.ARGB_8888, true));
                        }
                        mFilter = activeFrameView.getCustomFilterType();
                        filterAdapter.setSelectedPosition(activeFrameView.getCachedFilterPosition());
                        activeFrameView.setFilterPosition(activeFrameView.getCachedFilterPosition());
                        filterAdapter.notifyDataSetChanged();
                        activeFrameView.cancelEditCustomFilter();
                        activeFrameView.restoreTranslations();
                    }
                    Log.d(null, "" + activeFrameView.getFilterPosition() + " " + cachedFilterPosition);
                } else if (currSubMenu == subMenuBorder) {
                    if (activeFrameView != null) {
                        cancelBorderSize();
                    }
                } else if (currSubMenu == subMenuCorner) {
                    // With all corners ticked, -99 makes updateCornerSize cancel the edit of each
                    // leaf frame.
                    if (chkResizeAllCorner.isChecked()) {
                        updateCornerSize(rootFrameView, -99);
                    } else {
                        if (activeFrameView != null) {
                            activeFrameView.cancelEditCornerRadius();
                        }
                    }

                } else if (currSubMenu == subMenuBGColor) {
                    cancelBorderColor();
                } else if (currSubMenu == subMenuContrast) {
                    if (activeFrameView != null) {
                        activeFrameView.cancelEditContrast();
                    }
                } else if (currSubMenu == subMenuBrightness) {
                    if (activeFrameView != null) {
                        activeFrameView.cancelEditBrightness();
                    }

                } else if (currSubMenu == subMenuBGPattern) {
                    cancelBgPattern();
                } else if (currSubMenu == subMenuFont) {
                    if (activeImageTextView != null) {
                        activeImageTextView.cancelEditTypeface();
                    }
                } else if (currSubMenu == subMenuFontSize) {
                    if (activeImageTextView != null) {
                        activeImageTextView.cancelEditFontSize();
                    }
                } else if (currSubMenu == subMenuTextColor) {
                    if (activeImageTextView != null) {
                        activeImageTextView.cancelEditTextColor();
                    }
                } else if (currSubMenu == subMenuFilterStrength) {
                    // Puts the strength bar back to the value saved when it opened; if that
                    // changes the value, onProgressChanged redraws at that strength.
                    filterStrengthSeekbar.setProgress(previousProgress);
                } else if (currSubMenu == subMenuAspRatio) {
                    // Resets the ratio button's icon.
                    imgAspectRatio.setImageResource(2131231112);
                }
            } else {
                // Done only records what was used for analytics; the change itself was already
                // applied live.
                if (currSubMenu == subMenuBGPattern) {
                    bgPattern = "Pattern";
                } else if (currSubMenu == subMenuBGColor) {
                    bgPattern = "Solid Colors";
                } else if (currSubMenu == subMenuBorder) {
                    if (!editingTools.contains("border")) {
                        editingTools.add("border");
                    }
                } else if (currSubMenu == subMenuCorner) {
                    if (!editingTools.contains("rounded corner")) {
                        editingTools.add("rounded corner");
                    }

                }
            }
            // From the zoom panel, Done or Cancel returns to the transform strip. From the
            // strength panel it returns to the filter list and reopens the gate. Otherwise the
            // submenu closes.
            if ((currSubMenu == subMenuTransform)
                    && (subMenuTransform.getVisibility() == View.GONE)) {
                subMenuTransform.setVisibility(View.VISIBLE);
                subMenuZoom.setVisibility(View.GONE);
            } else {
                if (filterRV.getVisibility() == View.INVISIBLE && subMenuFilterStrength.getVisibility() == View.VISIBLE) {
                    imageReady = true;
                    filterRV.setVisibility(View.VISIBLE);
                    subMenuFilterStrength.setVisibility(View.GONE);
                } else {
                    hideSubMenu();
                    updateTitleByMenu();
                }
            }
        }
        // Layout

        else if ((v == btnSplitV2) || (v == btnSplitV3) || (v == btnSplitH2) || (v == btnSplitH3)) {
            int splitDir;
            int partCount;
            if ((v == btnSplitV2) || (v == btnSplitV3)) {
                // Direction HORIZONTAL is used for the V buttons and VERTICAL for the H buttons;
                // each splits into 2 or 3 parts.
                splitDir = LinearLayout.HORIZONTAL;
                partCount = (v == btnSplitV2) ? 2 : 3;
            } else {
                splitDir = LinearLayout.VERTICAL;
                partCount = (v == btnSplitH2) ? 2 : 3;
            }
            // Splits the active frame with the current border, its corner radius and the shared
            // border listener. The pre-draw listener then computes the new layout with
            // getFrameLayout once the split has been laid out, removes itself, and cancels that
            // draw.
            activeFrameView.split(splitDir, partCount, borderWidthInDip, activeFrameView.getCornerRadius(), true, borderTouchListener);

            ViewTreeObserver observer = activeFrameView.getViewTreeObserver();

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getFrameLayout(pictEditor);
                    activeFrameView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        } else if (v == btnCombine) {

            // Removes the active frame from its parent. If that leaves a different frame as
            // pictEditor's first child, that frame becomes the new root.
            activeFrameView.remove();
            Log.d(null, "" + pictEditor.getChildAt(0));
            if (pictEditor.getChildAt(0) instanceof ImageFrameView) {
                if (pictEditor.getChildAt(0) != rootFrameView) {
                    rootFrameView = (ImageFrameView) pictEditor.getChildAt(0);
                }
            }
        } else if (v == btnAspRatio11) {
            // Each ratio picks its own minimum-size resource, subtracts the border, updates the
            // icon, and rescales the existing tree by the per-axis factors changeAspRatio returns.
            baseMinimumFrameSize = getResources().getDimensionPixelSize(2131165443);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
            imgAspectRatio.setImageResource(2131231112);
            instantReloadLayout(changeAspRatio(1, 1));
        } else if (v == btnAspRatio43) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(2131165445);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
            imgAspectRatio.setImageResource(2131231114);
            instantReloadLayout(changeAspRatio(4, 3));

        } else if (v == btnAspRatio34) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(2131165445);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
            imgAspectRatio.setImageResource(2131231113);
            instantReloadLayout(changeAspRatio(3, 4));
        } else if (v == btnAspRatio169) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(2131165444);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
            imgAspectRatio.setImageResource(2131231111);
            instantReloadLayout(changeAspRatio(16, 9));

        } else if (v == btnAspRatio916) {
            baseMinimumFrameSize = getResources().getDimensionPixelSize(2131165444);
            minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
            imgAspectRatio.setImageResource(2131231115);
            instantReloadLayout(changeAspRatio(9, 16));

        } else if (v == btnAspRatioAbsoluteFit) {
            // Uses the first image frame's drawable size as the ratio, so a 4000 x 3000 photo
            // gives 4:3. The minimum frame size is scaled by the smaller current dimension scale,
            // read before the ratio changes.
            ImageFrameView imf = findFirstFrame(rootFrameView);
            if (imf != null) {
                Point p = new Point(((RoundedImageView) imf.getChildAt(0)).getDrawable().getIntrinsicWidth(), ((RoundedImageView) imf.getChildAt(0)).getDrawable().getIntrinsicHeight());
                baseMinimumFrameSize = (int) (getResources().getDimensionPixelSize(2131165443) * Math.min(dimensionScales[0], dimensionScales[1]));
                minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
                imgAspectRatio.setImageResource(2131231143);
                instantReloadLayout(changeAspRatio(p.x, p.y));
            }
        } else if (v == btnAddSticker) {
            LocSticker = LocSticker + 1;
            // The sticker picker answers with request code 13.
            startActivityForResult(new Intent(getActivity(), StickerActivity.class), 13);

        } else if (v == btnFlipSticker) {
            if (activeStickerView != null) {
                activeStickerView.flip();
            }
        } else if (v == btnCopySticker) {
            if (activeStickerView != null) {
                Bitmap stickerBitmap = activeStickerView.getStickerBitmap();
                // Copy reuses the bitmap in a new sticker, which becomes the selection.
                addNewSticker(stickerBitmap);
                if (!editingTools.contains("duplicate sticker")) {
                    editingTools.add("duplicate sticker");
                }
            }
        } else if (v == btnRemoveSticker) {
            if (activeStickerView != null) {
                // Removing the selected sticker leaves none active, so the sticker tools are
                // disabled.
                pictEditorLayout.removeView(activeStickerView);
                activeStickerView = null;
                enableSticker(false);
            }
        }

        else if (v == btnTextAdd) {
            LocText = "Yes";
            if (!editingTools.contains("text added")) {
                editingTools.add("text added");
            }
            addNewText();
        } else if (v == btnTextColor) {
            setTitle(2131756107);

            if (!editingTools.contains("text color")) {
                editingTools.add("text color");
            }
            showSubMenu(menuTextLayout, subMenuTextColor);
            beginEditTextColor();
        } else if (v == btnTextFont) {
            setTitle(2131755586);
            showSubMenu(menuTextLayout, subMenuFont);
            beginEditFont();
        } else if (v == btnTextErase) {
            if (activeImageTextView != null) {
                pictEditorLayout.removeView(activeImageTextView);
                activeImageTextView = null;
                enableImageText(false);
            }
        } else if (v == btnTextSize) {
            setTitle(2131756109);
            showSubMenu(menuTextLayout, subMenuFontSize);
            beginEditFontSize();
        } else if (v == btnZoom) {
            if (activeFrameView != null) {
                // Zoom replaces the transform strip with the slider, loaded with the frame's
                // current zoom.
                subMenuZoom.setVisibility(View.VISIBLE);
                subMenuTransform.setVisibility(View.GONE);
                seekBarZoom.setProgress(activeFrameView.getZoom());
            }
        } else if (v == btnRotate) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Rotate");

            if (activeFrameView != null) {
                if (!editingTools.contains("rotate")) {
                    editingTools.add("rotate");
                }
                activeFrameView.rotate();

            }
        } else if (v == btnFlipHor) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Flip Horizontal");

            if (activeFrameView != null) {
                activeFrameView.flipHorizontal();
                if (!editingTools.contains("flip photo")) {
                    editingTools.add("flip photo");
                }
            }
        } else if (v == btnFlipVer) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Flip Vertical");
            if (activeFrameView != null) {
                activeFrameView.flipVertical();
                if (!editingTools.contains("flip photo")) {
                    editingTools.add("flip photo");
                }
            }
        } else if (v == btnTransformFit) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_TRANSFORM_IMAGE, AnalyticsUtils.ACTION_MENU_PRESS, "Fit In");
            if (activeFrameView != null) {
                // The result of fitBitmapInFrame picks the zoom icon; setActiveFrameView uses the
                // same two icons.
                if (activeFrameView.fitBitmapInFrame()) {
                    btnZoom.setImageResource(2131231147);
                } else {
                    btnZoom.setImageResource(2131231148);
                }
            }
        } else if (v == actionNext) {
            saveImage();
        } else if (v == actionWatermark) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Watermark");

            if (isActivityActive()) {
                Intent intent = new Intent(getActivity(), WatermarkActivity.class);
                startActivityForResult(intent, 14);
            }
        } else if (v == actionHelp) {
            AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PICTURE_EDITOR, AnalyticsUtils.ACTION_MENU_PRESS, "Tutorial");

            if (isActivityActive()) {
                startActivity(new Intent(getActivity(), TutorialActivity.class));
            }
        }

    }

    /**
     * True when the root holds its picture view directly, or holds a LinearLayout whose only child
     * is a frame holding a picture view.
     */
    private boolean isOnlyOneIFV() {
        View firstFrame = rootFrameView.getChildAt(0);
        if (firstFrame instanceof RoundedImageView) {
            return true;
        } else if (firstFrame instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) firstFrame;
            if (linearLayout.getChildCount() == 1 && linearLayout.getChildAt(0) instanceof ImageFrameView) {
                return ((ImageFrameView) linearLayout.getChildAt(0)).getChildAt(0) instanceof RoundedImageView;
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first frame whose first child is a RoundedImageView; returns null
     * if none is found.
     */
    private ImageFrameView findFirstFrame(ImageFrameView frame) {
        View child = frame.getChildAt(0);
        if (child instanceof RoundedImageView) {
            return frame;
        } else if (child instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) child;
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                if (linearLayout.getChildAt(i) instanceof ImageFrameView) {
                    ImageFrameView findChild = findFirstFrame((ImageFrameView) linearLayout.getChildAt(i));
                    if (findChild != null) {
                        return findChild;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Passes the new minimum size, the border and the per-axis scale factors down the tree, then
     * the new ratio to the static root scales, then refreshes the touch targets.
     */
    private void instantReloadLayout(float[] changeSomeDimension) {
        rootFrameView.updateBorderTouchListeners(minimumFrameSize, borderWidthInDip, changeSomeDimension);
        ImageFrameView.UPDATE_ROOT_SCALES(aspectRatioNums);
        rootFrameView.updateTouchDelegate();

    }

    /**
     * Applies type to the active frame when no filter has been applied yet, or when type is
     * non-null and differs from the last one. The imageReady gate is reopened in every case.
     */
    public void useFilter(GPUImageFilterTools.FilterType type) {
        if (mFilter == null || ((type != null) && (type != mFilter))) {
            mFilter = type;
            activeFrameView.setCustomFilter(mFilter, true);
            activeFrameView.restoreTranslations();
        }
        imageReady = true;
    }

    /**
     * Routes each seek bar change to the active frame or text. Each mapping below is inverted when
     * its submenu opens.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {

        Log.d(null, (seekBar == filterStrengthSeekbar) + " " + progress);
        if (seekBar == seekBarBrightness) {
            if (activeFrameView != null) {
                // Progress 50 gives brightness 0, 125 gives 1, and 0 gives about -0.67.
                activeFrameView.setBrightness((progress - 50f) / 75f, true);
            }
        } else if (seekBar == seekBarContrast) {
            if (activeFrameView != null) {
                // Progress 30 gives contrast 1, and 0 gives 0.25.
                activeFrameView.setContrast((progress + 10f) / 40f, true);
            }
        } else if (seekBar == seekBarBorderSize) {

            // The border is applied live while dragging; onStopTrackingTouch then updates the
            // minimum frame sizes.
            appliedBorderWidth = progress;
            int newBorderWidthInDip = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedBorderWidth / 4f, getResources().getDisplayMetrics()));
            updateBorderSize(rootFrameView, newBorderWidthInDip);
        } else if (seekBar == seekBarFontSize) {
            // Font size is progress + 12.
            updateTextSize(progress + 12);
        } else if (seekBar == seekBarCornerSize) {
            Log.d(null, "seekBar cornerSize:" + progress + ", active, root:" + rootFrameView);
            if (chkResizeAllCorner.isChecked()) {
                updateCornerSize(rootFrameView, progress);
            } else {
                if (activeFrameView != null) {
                    activeFrameView.setAppliedCornerRadius(progress);
                }
            }
        } else if (seekBar == seekBarZoom) {
            if (activeFrameView != null) {
                activeFrameView.setZoom(progress);
            }
        } else if (seekBar == filterStrengthSeekbar) {
            if (activeFrameView != null) {
                // The blend runs in a posted runnable, with strength turned into an overlay
                // amount: progress 100 gives 0 (full filter), and progress 25 gives 0.75, so the
                // original is drawn over the filtered image at 75%.
                Handler imageUpdateHandler = new Handler();
                Runnable imageUpdateRunnable = new Runnable() {
                    public void run() {
                        Log.d(null, "" + activeFrameView.getAppliedCustomFilter());
                        // Positions below 21 blend the current image with the original; higher
                        // positions blend the frame's after-process and before-process caches.
                        if (activeFrameView.getFilterPosition() < 21) {
                            float mProgress = 0.0f;
                            mProgress = (float) (filterStrengthSeekbar.getMax() - progress) / (float) filterStrengthSeekbar.getMax();

                            updateImageNormal(mProgress);
                        } else {
                            float mProgress = 0.0f;
                            mProgress = (float) (filterStrengthSeekbar.getMax() - progress) / (float) filterStrengthSeekbar.getMax();

                            updateImage(mProgress);
                        }


                    }
                };
                imageUpdateHandler.post(imageUpdateRunnable);

            }
        }
    }

    /**
     * Called for every seek bar; only filter positions of 21 and above take the snapshot.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (activeFrameView.getFilterPosition() >= 21) {
            afterProcess = activeFrameView.getAfterProcessCache();

        }
    }

    /**
     * After any drag ends, the next pre-draw recomputes the border from appliedBorderWidth, then
     * the minimum frame size from it, and pushes both into the tree. The listener removes itself
     * and cancels that one draw.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(null, "onStopTrackingTouch, borderWidthInDip:" + borderWidthInDip);
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootFrameView.getViewTreeObserver().removeOnPreDrawListener(this);
                int borderWidthInDip = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedBorderWidth / 4f, getResources().getDisplayMetrics()));

                updateBorderSize(rootFrameView, borderWidthInDip);
                minimumFrameSize = baseMinimumFrameSize - borderWidthInDip;
                Log.d(null, "" + minimumFrameSize);
                rootFrameView.updateBorderMinimumFrameSizes(minimumFrameSize);
                rootFrameView.updateTouchDelegate();

                return false;
            }
        };
        rootFrameView.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * Applies a border of newBorderWidthInDip pixels across the tree. The root gets it as
     * pictEditor padding and shifts its bitmap by the negated change, so going from 6 to 9 pixels
     * shifts by -3 on each axis. Each BorderView gets the new size, and nested frames recurse.
     */
    public void updateBorderSize(ImageFrameView afView, int newBorderWidthInDip) {
        Log.d(null, "borderWidthInDip:" + borderWidthInDip + ", newBorderWidthInDip:"
                + newBorderWidthInDip);
        ImageFrameView.UPDATE_TOUCH_DELEGATE_SIZE(newBorderWidthInDip);
        // The field is updated before recursing, so nested calls see a change of 0.
        int diff = newBorderWidthInDip - borderWidthInDip;
        borderWidthInDip = newBorderWidthInDip;

        if (afView == rootFrameView) {
            Log.d(null, "pictEditor.setPadding:" + borderWidthInDip);
            pictEditor.setPadding(borderWidthInDip, borderWidthInDip, borderWidthInDip, borderWidthInDip);

            float dif = -1 * diff;
            afView.observedAdjustBitmapOnResized(dif, dif);
        }
        if (afView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout linearLayoutAf = (LinearLayout) afView.getChildAt(0);
            for (int i = 0; i < linearLayoutAf.getChildCount(); i++) {
                View child = linearLayoutAf.getChildAt(i);
                if (child instanceof BorderView) {
                    ((BorderView) child).setBorderSize(borderWidthInDip);
                } else if (child instanceof ImageFrameView) {
                    updateBorderSize((ImageFrameView) child, newBorderWidthInDip);
                }
            }
        }
    }

    /**
     * Sets cornerSize on each leaf frame; a frame holding a LinearLayout recurses into its child
     * frames.
     */
    public void updateCornerSize(ImageFrameView afView, int cornerSize) {
        if (afView.getChildAt(0) instanceof LinearLayout) {
            LinearLayout linearLayoutAf = (LinearLayout) afView.getChildAt(0);
            for (int i = 0; i < linearLayoutAf.getChildCount(); i++) {
                View child = linearLayoutAf.getChildAt(i);
                if (child instanceof ImageFrameView) {
                    ImageFrameView imf = (ImageFrameView) child;
                    updateCornerSize(imf, cornerSize);
                }
            }
        } else if (afView.getChildAt(0) instanceof ImageView) {
            // -99 restores the radius saved when editing began
            if (cornerSize == -99) {
                afView.cancelEditCornerRadius();
            } else {
                afView.setAppliedCornerRadius(cornerSize);
            }
        }
    }

    /**
     * Restores the snapshot width and reapplies it in pixels.
     */
    public void cancelBorderSize() {

        appliedBorderWidth = borderWidth;
        int newBorderWidthInDip = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appliedBorderWidth / 4f, getResources().getDisplayMetrics()));
        updateBorderSize(rootFrameView, newBorderWidthInDip);
    }

    /**
     * Paints the applied color, which replaces any pattern background.
     */
    public void updateBorderColor() {
        Log.d(null, "borderColor:" + appliedBorderColor);
        pictEditor.setBackgroundColor(appliedBorderColor);
    }

    /**
     * Copies the snapshot back and redraws; with no pattern in the snapshot, this shows the plain
     * color.
     */
    public void cancelBgPattern() {
        appliedPatternId = patternId;
        appliedPatternUrl = patternUrl;
        appliedPatternName = patternName;
        appliedPatternCatId = patternCatId;
        appliedPatternCatName = patternCatName;
        updatePattern();
    }

    /**
     * Restores the color and the adapter's selection. If a pattern is applied, the pattern is
     * redrawn instead of the plain color.
     */
    public void cancelBorderColor() {
        appliedBorderColor = borderColor;
        borderClrAdapter.setSelectedColor(appliedBorderColor);
        if (appliedPatternUrl != null) {
            updatePattern();
        } else {
            updateBorderColor();
        }
    }

    public void updateTextColor(int color) {
        if (activeImageTextView != null) {
            activeImageTextView.setTextColor(color);
        }

    }

    private void updateTextSize(int progress) {
        if (activeImageTextView != null) {
            activeImageTextView.setFontSize(progress);
        }
    }

    /**
     * Paints the applied pattern, or the applied color if there is none. Glide loads the pattern
     * at its original size while a progress dialog shows, and the bitmap is tiled as pictEditor's
     * background unless the activity has gone by then. The dialog is dismissed on success or
     * failure.
     */
    public void updatePattern() {
        if (appliedPatternUrl == null) {
            updateBorderColor();
        } else {
            Log.d(null, "updatePattern, isActivityActive:" + isActivityActive() + ", activity:" + getActivity());
            FragmentActivity parentActivity = getActivity();
            if (parentActivity != null) {
                if (parentActivity instanceof DefaultActivity) {
                    Log.d(null, "isStoped:" + ((DefaultActivity) parentActivity).isActivityStopped());
                    Log.d(null, "isAdded:" + isAdded());
                }

            }
            if (isActivityActive()) {
                progressDialog = showProgressDialog(progressDialog, getString(2131755725));
                Glide.with(getActivity())
                        .load(appliedPatternUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                            @Override
                            public void onResourceReady(Bitmap bmp, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (isActivityActive()) {
                                    BitmapDrawable patternDrawable = new BitmapDrawable(getResources(), bmp);
                                    patternDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                    pictEditor.setBackgroundDrawable(patternDrawable);
                                }
                                dismissProgressDialog(progressDialog);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                dismissProgressDialog(progressDialog);
                            }

                        });
            }
        }
    }

    /**
     * Lets the host load a file into the active frame.
     */
    public void replaceActiveViewImage(String filePath) {
        setImage(Uri.fromFile(new File(filePath)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group posts are tracked as a separate screen.
        if (!(groupID == null || groupID.isEmpty())){
            AnalyticsUtils.trackPage("Group Create Post");
            AnalyticsUtils.tagScreen(getActivity(),"Group Create Post");
        }
        Log.d(null, "" + activeFrameView.getImageUri());
    }

    /**
     * Reloads saved images into the frames the iteration visits, one posted runnable per frame.
     * Posted runnables run in order, so the shared restoreIndex hands the i-th entry to the i-th
     * frame, and frames beyond the end of files are left alone. uris must be at least as long as
     * files.
     */
    public void restoreImageViews(final String[] files, final String[] uris) {
        restoreIndex = 0;

        rootFrameView.iterateImageFrameViews(new ImageFrameView.OnIterationListener() {
            @Override
            public void onIterate(final ImageFrameView instance) {
                rootFrameView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (restoreIndex < files.length) {

                            instance.setImage(Uri.parse(uris[restoreIndex]), new File(files[restoreIndex]), false);
                            instance.resetMatrix();
                            restoreIndex++;
                        }

                    }
                });
            }
        });
    }

    /**
     * A new sticker is centered on a display-width square and selected; failures are only logged.
     */
    private void addNewSticker(Bitmap stickerBitmap) {
        try {
            int borderWidthInDip = getResources().getDimensionPixelSize(2131165363);
            StickerView stickerView = new StickerView(getActivity(), pictEditorLayout, stickerBitmap, borderWidthInDip, onStickerSeletedListener);
            RelativeLayout.LayoutParams stickerParams = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
            stickerView.setX(VeldeRexApp.sDisplayWidth / 2 - stickerParams.width / 2);
            stickerView.setY(VeldeRexApp.sDisplayWidth / 2 - stickerParams.height / 2);
            setActiveView(stickerView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New text is centered in the editor on its first pre-draw, once its size is known, and is
     * selected right away.
     */
    private void addNewText() {
        try {
            int borderWidthInDip = getResources().getDimensionPixelSize(2131165363);
            final ImageTextView imageTextView = new ImageTextView(getActivity(), pictEditorLayout, borderWidthInDip, onTextSelectedListener);

            ViewTreeObserver observer = imageTextView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    imageTextView.getViewTreeObserver().removeOnPreDrawListener(this);
                    int measuredWidth = imageTextView.getWidth();
                    int measuredHeight = imageTextView.getHeight();

                    imageTextView.setX(pictEditorLayout.getMeasuredWidth() / 2 - measuredWidth / 2);
                    imageTextView.setY(pictEditorLayout.getMeasuredHeight() / 2 - measuredHeight / 2);
                    return false;
                }
            });
            setActiveView(imageTextView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows at most one watermark: the built-in image when enabled, otherwise the custom text when
     * it is not empty, otherwise none; contest frames always show none. The Loc fields record the
     * outcome for analytics.
     */
    private void updateWatermark() {
        imgWatermark.setVisibility(View.GONE);
        txtWatermark.setVisibility(View.GONE);
        if (!isContestFrame) {
            if (velderexWatermark) {
                LocRemovedWatermark = "No";
                LocWatermark = "VeldeRex";
                imgWatermark.setVisibility(View.VISIBLE);
            } else if (!"".equals(customWatermark)) {
                LocRemovedWatermark = "No";
                LocWatermark = "Custom";
                txtWatermark.setVisibility(View.VISIBLE);
                txtWatermark.setText(customWatermark);
            } else {
                LocRemovedWatermark = "Yes";
                LocWatermark = "None";
            }
        } else {
            LocRemovedWatermark = "Yes";
            LocWatermark = "None";
        }
    }

    /**
     * Serializes a LinearLayout of frames as a brace-wrapped, comma-separated list. A frame with a
     * picture view is F-n, and a split frame is H-n or V-n followed by its own nested list, where
     * n is the child's percentage along the parent's orientation. Two side-by-side equal frames,
     * the second split vertically, give {F-50,V-50{F-50,F-50}}.
     */
    public String getFrameLayout(LinearLayout afll) {
        int[] childLinScale = new int[afll.getChildCount()];

        int orientation = afll.getOrientation();

        float totScale = 0;
        for (int i = 0; i < childLinScale.length; i++) {
            View v = afll.getChildAt(i);
            if (v instanceof ImageFrameView) {

                // Only frame children count; their widths (horizontal) or heights (vertical) are
                // summed as the total.
                childLinScale[i] = (orientation == LinearLayout.HORIZONTAL ? v.getWidth() : v.getHeight());
                totScale = totScale + childLinScale[i];
            }
        }
        String strLayout = "{";
        int tmpTotScale = 0;
        for (int i = 0; i < childLinScale.length; i++) {
            View v = afll.getChildAt(i);
            if (v instanceof ImageFrameView) {
                // Rounded percentages may not add up to 100, so the last child takes the
                // remainder: three equal frames round to 33 each, and the last becomes 34.
                int intScale = Math.round((childLinScale[i] / totScale) * 100);
                tmpTotScale = tmpTotScale + intScale;
                Log.d(null, "scale: " + intScale + ", totScale:" + tmpTotScale);
                if ((i == (childLinScale.length - 1)) && (tmpTotScale != 100)) {
                    intScale = intScale + (100 - tmpTotScale);
                }
                ImageFrameView afv = (ImageFrameView) v;
                if (afv.getChildAt(0) instanceof LinearLayout) {
                    int layoutOrientation = ((LinearLayout) afv.getChildAt(0)).getOrientation();
                    strLayout = strLayout + (layoutOrientation == LinearLayout.HORIZONTAL ? "H-" : "V-") + intScale;
                    strLayout = strLayout + getFrameLayout((LinearLayout) afv.getChildAt(0));
                } else {
                    strLayout = strLayout + "F-" + intScale;
                }
                if (i < (childLinScale.length - 1)) {
                    strLayout = strLayout + ",";
                }
            }
        }

        strLayout = strLayout + "}";

        return strLayout;
    }

    /**
     * Uploads the file as the avatar, and does nothing without a session. On status 000 with a
     * URL, the session avatar is updated and saved, and the activity returns the URL and closes. A
     * missing URL or a failed request shows a failure toast; another status only dismisses the
     * dialog.
     */
    private void doUploadAvatar(File file) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            return;
        }
        Log.d(null, "doUploadAvatar" + file.getAbsolutePath());
        final ProgressDialog dialog = showProgressDialog(null, getString(2131756027, getString(2131755950)));
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());
        params.put("is_avatar", "1");

        try {
            params.put("pic", file, "image/jpeg");
        } catch (FileNotFoundException e) {
            dismissProgressDialog(dialog);
            showToast(getString(2131755541), Toast.LENGTH_LONG);
            return;
        }

        VolleyRestClientUtils.post(getString(2131755078), params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;

                Log.e("PictureEditorFragment", "response:" + response.toString());
                dismissProgressDialog(dialog);
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        // An empty or missing url counts as a failure.
                        String url = JSONUtils.getString(response, "url", "");
                        if ((url == null) || url.isEmpty()) {
                            failedSave();
                        } else {
                            VeldeRexApp.getInstance().getSession().setAvatar(url);
                            VeldeRexApp.getInstance().saveSession(VeldeRexApp.getInstance().getSession());

                            showToast(getString(2131756023, getString(2131755950)), Toast.LENGTH_SHORT);

                            Intent data = new Intent();
                            data.putExtra("avatar", url);
                            Activity act = getActivity();
                            act.setResult(Activity.RESULT_OK, data);
                            ((PictureEditorActivity) act).deleteAllCapturedPhotos();
                            act.finish();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("PictureEditorFragment", "JSONException:" + e.getMessage());
                    failedSave();
                } catch (Exception e) {
                    Log.e("PictureEditorFragment", "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onJSONError(String jsonString) {
                if (!isActivityActive()) return;
                dismissProgressDialog(dialog);
                failedSave();

            }

            @Override
            public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] rawContent) {
                if (!isActivityActive()) return;
                dismissProgressDialog(dialog);
                failedSave();
            }

            private void failedSave() {
                showToast(getString(2131755528, getString(2131755950)), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Uploads the file as the cover, with the same flow as the avatar upload. The session keeps
     * the largest non-empty URL (cvr3, then cvr2, then cvr), while all three are returned to the
     * caller.
     */
    private void doUploadCover(File file) {
        if (VeldeRexApp.getInstance().getSession() == null) {
            return;
        }
        final ProgressDialog dialog = showProgressDialog(null, getString(2131756027, getString(2131755393)));
        RequestParams params = new RequestParams();
        params.put("session_id", VeldeRexApp.getInstance().getSession().getSession());

        try {
            params.put("pic", file, "image/jpeg");
        } catch (FileNotFoundException e) {
            dismissProgressDialog(dialog);
            showToast(getString(2131755541), Toast.LENGTH_LONG);
            return;
        }

        VolleyRestClientUtils.post(getString(2131755026), params, true, false, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isActivityActive()) return;
                dismissProgressDialog(dialog);
                try {
                    String status = response.getString("status");
                    if ("000".equals(status)) {
                        String urlBig = JSONUtils.getString(response, "cvr3", "");
                        String urlMedium = JSONUtils.getString(response, "cvr2", "");
                        String urlSmall = JSONUtils.getString(response, "cvr", "");
                        String url = "";
                        // Falls back from the big to the medium to the small URL; the small one is
                        // used even if empty, and an empty result is then reported as a failure.
                        if ((urlBig != null) && !urlBig.equals("")) {
                            url = urlBig;
                        } else if ((urlMedium != null) && !urlMedium.equals("")) {
                            url = urlMedium;
                        } else {
                            url = urlSmall;
                        }

                        if ((url == null) || url.isEmpty()) {
                            failedSaveCover();
                        } else {
                            VeldeRexApp.getInstance().getSession().setCover(url);
                            VeldeRexApp.getInstance().saveSession(VeldeRexApp.getInstance().getSession());

                            showToast(getString(2131756023, getString(2131755393)), Toast.LENGTH_SHORT);
                            Intent data = new Intent();
                            data.putExtra("cover3", urlBig);
                            data.putExtra("cover2", urlMedium);
                            data.putExtra("cover", urlSmall);
                            Activity act = getActivity();
                            act.setResult(Activity.RESULT_OK, data);
                            ((PictureEditorActivity) act).deleteAllCapturedPhotos();
                            act.finish();
                        }
                    }

                } catch (JSONException e) {
                    Log.e("PictureEditorFragment", "JSONException:" + e.getMessage());
                    failedSaveCover();
                } catch (Exception e) {
                    Log.e("PictureEditorFragment", "Exception:" + e.getMessage());
                }
            }

            @Override
            public void onJSONError(String jsonString) {
                if (!isActivityActive()) return;
                dismissProgressDialog(dialog);
                failedSaveCover();

            }

            @Override
            public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] rawContent) {
                if (!isActivityActive()) return;
                dismissProgressDialog(dialog);
                failedSaveCover();
            }

            private void failedSaveCover() {
                showToast(getString(2131755528, getString(2131755393)), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static listener registered when the pattern submenu opened, so PatternAdapter
        // keeps no reference to this fragment.
        PatternAdapter.setPatternChangedListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Frees the frame tree's filter asset cache and the fragment's cached bitmaps. Each field is
     * nulled after recycling, so a repeat call skips it.
     */
    public void filterBitmapCleanup() {
        rootFrameView.ASTCacheCleanup();
        if (afterProcess != null) {
            afterProcess.recycle();
            afterProcess = null;
        }
        if (toProcessOriginal != null) {
            toProcessOriginal.recycle();
            toProcessOriginal = null;
        }
        if (toProcessCache != null) {
            toProcessCache.recycle();
            toProcessCache = null;
        }
    }

    /**
     * Frame state captured by retrievePreviousStateData.
     */
    String[] previousStateFiles;
    String[] previousStateUris;

    /**
     * Collects the image URI and file of each frame that holds a picture view rather than a split,
     * stores both arrays, and returns one of them by op code. Missing values become the string
     * null through concatenation.
     */
    public String[] retrievePreviousStateData(int opCode) {
        final List<String> uris = new LinkedList<String>();
        final List<String> fileNames = new LinkedList<String>();

        rootFrameView.iterateImageFrameViews(new ImageFrameView.OnIterationListener() {
            @Override
            public void onIterate(final ImageFrameView instance) {
                if (!(instance.getChildAt(0) instanceof LinearLayout)) {
                    uris.add("" + instance.getImageUri());
                    fileNames.add("" + instance.getImageFile());
                }
            }
        });
        previousStateUris = new String[uris.size()];
        previousStateFiles = new String[fileNames.size()];
        uris.toArray(previousStateUris);
        fileNames.toArray(previousStateFiles);
        return (opCode == RETRIEVE_URIS ? previousStateUris : previousStateFiles);
    }

    /**
     * Handles one missing permission per call. Storage and camera first get the app's own
     * explanation dialog; allowStorage or allowCamera then sets a flag and calls back here, and
     * the next round makes the system request. Granted entries are skipped, and when nothing is
     * missing the pending gallery or camera action runs again.
     */
    public void processUngrantedPermissions() {
        boolean stalledAppSettings = false;
        for (String permission : ungrantedPermissions) {
            if (Utils.hasPermission(permission)) {
                continue;
            }
            if ((permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    && !isAllowPermissionStorage) {
                DialogPermissionStorage.newInstance(this).show(getChildFragmentManager());
            } else if (permission.equals(Manifest.permission.CAMERA) && !isAllowPermissionCamera) {
                DialogPermissionCamera.newInstance(this).show(getChildFragmentManager());
            } else {
                Utils.requestPermission(null, this, permission, REQ_PERMISSION, canShowRationale);
            }
            // Stops after the first prompt, so only one is on screen at a time.
            stalledAppSettings = true;
            break;
        }

        if (!stalledAppSettings) {
            if (requestIntent == 12) {
                onCameraSelected();
            } else {
                onGallerySelected();
            }
        }
    }

    /**
     * Sorts the refused permissions. If a rationale can still be shown, the next round may ask
     * again; otherwise the permission counts as permanently denied and leaves the working set.
     * Then another round starts, or the settings prompt appears for permanent denials, or the
     * pending intent starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        canShowRationale = false;
        if (requestCode == REQ_PERMISSION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                            canShowRationale = true;
                        } else {
                            deniedPermissions.add(permissions[i]);
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(null, grantResults[i] + " granted");
                    }
                }
                ungrantedPermissions.removeAll(deniedPermissions);
            }
        }

        if (ungrantedPermissions.size() > 0) {
            processUngrantedPermissions();
        } else if (deniedPermissions.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(2131755557);
            builder.setMessage(getString(2131755556, getString(2131756084)));
            builder.setPositiveButton(2131755277, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's details screen in the system settings.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.velderex.mobile"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, REQ_APP_SETTINGS);
                }
            });
            builder.setNegativeButton(2131755261, null);
            builder.create().show();
        } else {
            // Reached only when nothing is left to ask; pendingAction starts with requestIntent as
            // the request code.
            startActivityForResult(pendingAction, requestIntent);
        }
    }

    /**
     * Marks the storage explanation as accepted, so the next round makes the system request.
     */
    @Override
    public void allowStorage() {
        isAllowPermissionStorage = true;
        processUngrantedPermissions();
    }

    /**
     * Marks the camera explanation as accepted, so the next round makes the system request.
     */
    @Override
    public void allowCamera() {
        isAllowPermissionCamera = true;
        processUngrantedPermissions();
    }

    @Override
    public void allowLocation() {
    }

    @Override
    public void allowRecordAudio() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Blends the active frame's current image with its original to weaken a filter at positions
     * below 21. updateImageNormal replaces the previous task each time the strength changes.
     */
    class NormalBlendTask extends AsyncTask<Float, Integer, Bitmap> {

        Bitmap postProcess;
        Bitmap preProcess;
        /**
         * Set once blending starts, so a task cancelled mid-blend still shows its result through
         * onCancelled.
         */
        Boolean issued = false;

        /**
         * Returns a mutable ARGB_8888 copy of bmp1 with bmp2 drawn over it from the top-left at
         * alpha alphaP, from 0 to 255; alpha 191 shows bmp2 at 75% over bmp1.
         */
        private Bitmap blend(Bitmap bmp1, Bitmap bmp2, int alphaP) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmOverlay = bmp1.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap bmOut = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAlpha(alphaP);
            Canvas canvas = new Canvas(bmOut);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.setBitmap(bmOverlay);
            canvas.drawBitmap(bmp2, 0, 0, paint);
            return bmOverlay;
        }

        private NormalBlendTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bitmaps are read on the main thread, before the background blend.
            postProcess = activeFrameView.getCurrentImage();
            preProcess = activeFrameView.getOriginalImage();
        }

        @Override
        protected Bitmap doInBackground(Float... f) {
            Bitmap doModulate = null;
            // A task cancelled before it starts returns null and changes nothing.
            if (!isCancelled() && (postProcess != null) && (preProcess != null)) {
                issued = true;
                // Strength f from 0 to 1 becomes alpha f * 255, truncated, so 0.75 gives 191.
                doModulate = blend(postProcess, preProcess, (int) (f[0] * 255));
            }
            return doModulate;
        }

        void updateView(Bitmap bmp) {
            if (bmp != null) {
                activeFrameView.applyBitmapBlended(bmp);
                activeFrameView.restoreTranslations();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            updateView(bmp);
        }

        @Override
        protected void onCancelled(Bitmap bmp) {
            if (issued) {
                updateView(bmp);
            }
        }
    }

    /**
     * Same blend for positions of 21 and above, using the frame's after-process and before-process
     * caches and applying the result directly without restoring translations.
     */
    class RenderScriptTask extends AsyncTask<Float, Integer, Bitmap> {

        Bitmap postProcess;
        Bitmap preProcess;
        Boolean issued = false;

        private Bitmap blend(Bitmap bmp1, Bitmap bmp2, int alphaP) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmOverlay = bmp1.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap bmOut = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAlpha(alphaP);
            Canvas canvas = new Canvas(bmOut);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.setBitmap(bmOverlay);
            canvas.drawBitmap(bmp2, 0, 0, paint);
            return bmOverlay;
        }

        private RenderScriptTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            postProcess = activeFrameView.getAfterProcessCache();
            preProcess = activeFrameView.getBeforeProcessCache();
        }

        @Override
        protected Bitmap doInBackground(Float... f) {
            Bitmap doModulate = null;
            if (!isCancelled() && (postProcess != null) && (preProcess != null)) {
                issued = true;
                doModulate = blend(postProcess, preProcess, (int) (f[0] * 255));
            }
            return doModulate;
        }

        void updateView(Bitmap bmp) {
            if (bmp != null) {
                activeFrameView.applyBitmapDirect(bmp, false);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            updateView(bmp);
        }

        @Override
        protected void onCancelled(Bitmap bmp) {
            if (issued) {
                updateView(bmp);
            }
        }
    }

    /**
     * Latest blend task of each kind, cancelled when a newer one replaces it.
     */
    NormalBlendTask nbCurrentTask = null;
    RenderScriptTask currentTask = null;
    Bitmap toProcessOriginal;
    Bitmap toProcessCache = null;

    /**
     * cancel(false) lets a running blend finish; the new task runs after it on AsyncTask's default
     * serial executor.
     */
    private void updateImageNormal(float progress) {
        if (nbCurrentTask != null) {
            nbCurrentTask.cancel(false);
        }
        nbCurrentTask = new NormalBlendTask();
        nbCurrentTask.execute(progress);
    }

    private void updateImage(float progress) {
        if (currentTask != null) {
            currentTask.cancel(false);
        }

        currentTask = new RenderScriptTask();
        currentTask.execute(progress);
    }

    /**
     * restoreIndex is the next entry for restoreImageViews; filterName is the key under which the
     * expected digest is stored in the default preferences.
     */
    private int restoreIndex = 0;
    String filterName = "";

    /**
     * Current asset download, which the progress dialog cancels; uriToDownload is the URL the
     * retry prompt reuses.
     */
    public DownloadTask downloadTask;
    String uriToDownload = "";

    /**
     * Deletes a partial or mismatched download and resets the progress bar.
     */
    public void incompleteDataCleanup(String fileDestination) {
        File file = new File(fileDestination);
        if (file.exists()) {
            file.delete();
        }
        assetDownloadProgressDialog.setProgress(0);
    }

    /**
     * Downloads a filter asset archive to destinationFolder/fileName while driving the shared
     * progress dialog, then checks its MD5 and unpacks it, or offers a retry. pos is the filter
     * position to apply once the asset is ready.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private String fileName;
        private String destinationFolder;
        private String fileDestination;

        public DownloadTask(Context context, String destinationFolder, String fileName, int pos) {
            this.pos = pos;
            this.context = context;
            this.destinationFolder = destinationFolder;
            this.fileName = fileName;
            this.fileDestination = destinationFolder + "/" + fileName;
        }

        private int pos;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            assetDownloadProgressDialog.setProgress(0);
            // The dialog is shown only while the activity is not stopped; onProgressUpdate shows
            // it later if needed.
            if (!((DefaultActivity) getActivity()).isActivityStopped()) {
                assetDownloadProgressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d(null, "" + progress[0]);
            if (!assetDownloadProgressDialog.isShowing()) {
                if (!((DefaultActivity) getActivity()).isActivityStopped()) {
                    assetDownloadProgressDialog.show();

                }
            }
            // The first progress report switches the bar from indeterminate to a percentage.
            assetDownloadProgressDialog.setIndeterminate(false);
            assetDownloadProgressDialog.setProgress(progress[0]);
        }


        /**
         * Returns null on success or when a verified copy is already present, and an error text
         * otherwise; the URL is the first argument.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String error;
            File assetFile = new File(fileDestination);
            // An existing file is kept only if its stored digest matches.
            if (assetFile.exists()) {
                if (checkMD5ofAssetFile(fileDestination, filterName)) {
                    return null;
                }
            }

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                Log.d(null, "" + connection.getResponseCode());
                // Any status other than 200 ends the task with an error message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

                    return error;

                }
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                File file = new File(fileDestination);
                File destination = new File(destinationFolder);
                if (!file.exists()) {
                    // asset dir creation

                    destination.mkdirs();
                    file.createNewFile();
                }
                input = connection.getInputStream();
                output = new FileOutputStream(fileDestination);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Streams in 4 KB chunks and checks for cancellation before each write.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // Progress is a whole percentage: 2048 of 8192 bytes gives 25.
                    total += count;
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));

                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                error = "";
                error = e.toString();
                return error;
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                if (connection != null) connection.disconnect();
            }
            return null;

        }

        /**
         * Cancellation removes the partial file.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(null, "" + MD5Utils.getMD5FromDownloadedFile(fileDestination) + " " + md5ChecksumForASTAssetDL);

            incompleteDataCleanup(fileDestination);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            Log.d(null, "" + MD5Utils.getMD5FromDownloadedFile(fileDestination) + " " + md5ChecksumForASTAssetDL);

            incompleteDataCleanup(fileDestination);

        }

        /**
         * Always dismisses the dialog, then checks only the digest, so error results are handled
         * the same way. A match unpacks the archive and applies the filter. A mismatch rolls the
         * filter back to cachePosOnCancel, deletes the file, and asks whether to retry.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            assetDownloadProgressDialog.dismiss();
            if (MD5Utils.getMD5FromDownloadedFile(fileDestination).equals(md5ChecksumForASTAssetDL)) {
                ZipUtils.unpackZip(destinationFolder, fileName, true);

                startFiltering(this.pos);
            } else {
                activeFrameView.setFilterPosition(cachePosOnCancel);
                filterAdapter.setSelectedPosition(cachePosOnCancel);
                filterAdapter.notifyDataSetChanged();

                incompleteDataCleanup(fileDestination);
                if (getActivity() != null) {
                    if (!((DefaultActivity) getActivity()).isActivityStopped()) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setMessage("The download is either corrupted or incomplete. Would you like to retry?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A finished AsyncTask cannot run again, so the retry
                                        // builds a new task for the same URL.
                                        downloadTask = new DownloadTask(getActivity(), destinationFolder, fileName, pos);
                                        downloadTask.execute(uriToDownload);
                                    }
                                })
                                .setNegativeButton("No", null)
                                .create();
                        dialog.show();

                    }
                }

            }
        }
    }
}
