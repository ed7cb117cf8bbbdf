/*
 * Runs a camera screen that opens a hardware camera, renders its preview through GPUImage with a
 * selectable filter, and passes each captured JPEG, its rotation, the image parameters and the
 * filter type to the host activity. Setup happens across onAttach, onCreate and onViewCreated.
 * restartPreview opens the camera when the preview surface is created or when the fragment resumes
 * without one, and onStop releases it. Swipes on the preview, taps in the filter list and the
 * control buttons update shared fields (filter index, camera ID, flash mode, grid flag) and then
 * reapply them, often by reopening the camera. One flag blocks a second capture until the first
 * returns, another blocks filter changes while the filter name animates, and the nested listener
 * snaps sensor angles to quarter turns and holds the value remembered at capture.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.CameraFilterAdapter;
import com.velderex.mobile.callback.VelderexCameraListener;
import com.velderex.mobile.utils.ImageParameters;
import com.velderex.mobile.utils.OnSwipeTouchListener;
import com.velderex.mobile.utils.ResizeAnimation;
import com.velderex.mobile.view.CameraPreview;
import com.velderex.mobile.view.FocusTouchView;
import com.velderex.mobile.view.GridOverlayView;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Camera screen: opens the camera for the preview surface, renders it through GPUImage with the
 * selected filter, and hands each JPEG to the host activity, which must implement
 * VelderexCameraListener.
 */
public class CameraFragment extends Fragment implements Camera.PictureCallback, SurfaceHolder.Callback {

    /*
    Built-in/Lifecycle variables
     */
    private static final String ARGS_PREFIX = "args.CameraFragment.";
    /**
     * Saved-state keys use a different prefix from argument keys, so onCreate reads arguments on
     * first creation and these keys after recreation.
     */
    private static final String STATE_PREFIX = "state.CameraFragment.";
    private static final String CAMERA_ID_KEY = "camera_id";
    private static final String FLASH_MODE_KEY = "flash_mode";
    private static final String SHOW_GRID_KEY = "show_grid";
    private static final String IMAGE_INFO = "image_info";
    private static final String SHOW_TUTORIAL = "show_tutorial";

    /**
     * Camera index passed to Camera.open; it holds a facing constant returned by getBackCameraID
     * or getFrontCameraID.
     */
    private int mCameraID;
    /**
     * The flash button cycles this through auto, on and off, and setupCamera applies it only when
     * the open camera lists the mode as supported.
     */
    private String mFlashMode;
    private boolean mShowGrid;
    private boolean mShowTutorial;
    /**
     * Shared with ResizeAnimation and parcelled into the saved state; its cover sizes are measured
     * after the first layout and restored from state after recreation.
     */
    private ImageParameters mImageParameters;

    /*
    Filter and Shader effect variables.
     */
    private GPUImage mGPUImage;
    /**
     * Filter type currently rendered; the same value is handed to the listener with each captured
     * picture.
     */
    private GPUImageFilterTools.FilterType mSelectedFilter = GPUImageFilterTools.FilterType.NORMAL;
    private GPUImageFilter mFilter;
    private String mFilterName;
    private RecyclerView listCameraFilter;
    private CameraFilterAdapter cameraFilterAdapter;
    /**
     * Gate for filter changes: set when a change starts and cleared 700 ms later by
     * animateFiltername, so swipes that arrive while the name is animating are ignored.
     */
    private boolean mIsFilterChanged = false;
    /**
     * Position in cameraFilterAdapter; swipes wrap it around both ends of the list.
     */
    private int mIndexFilter = 0;

    private ViewGroup layoutCameraControl;
    private ViewGroup layoutCameraFilter;
    private TextView filterCameraText;

    /*
    Camera variables.
     */
    private Camera mCamera;
    private CameraPreview previewView;
    private SurfaceHolder surfaceHolder;
    private GridOverlayView gridOverlayView;

    /**
     * Created in onAttach, enabled in onViewCreated and onResume, disabled in onStop.
     */
    private CameraOrientationListener mOrientationListener;

    private ImageButton gridCameraButton;
    private ImageButton swapCameraButton;
    private ImageButton flashCameraButton;

    /**
     * True only while a preview is running and no capture is pending; takePicture clears it and
     * onPictureTaken sets it again.
     */
    private boolean mIsSafeToTakePhoto = false;

    /*
    Camera callback listeners
     */
    private VelderexCameraListener mVelderexCameraListener = null;

    /**
     * Get a new instance of the fragment
     *
     * @param cameraID     the index of the {@link android.hardware.Camera} that should be used.
     * @param flashMode    the {@link android.hardware.Camera.Parameters} flash mode.
     * @param showGrid     the visibility state of the Grid Overlay.
     * @param showTutorial whether the tutorial overlay is shown.
     * @return a new instance of {@link CameraFragment}
     */
    public static CameraFragment newInstance(int cameraID, String flashMode, boolean showGrid, boolean showTutorial) {
        // Values are stored under ARGS_PREFIX keys, which onCreate reads back only on first
        // creation.
        Bundle args = new Bundle();
        args.putInt(ARGS_PREFIX + CAMERA_ID_KEY, cameraID);
        args.putString(ARGS_PREFIX + FLASH_MODE_KEY, flashMode);
        args.putBoolean(ARGS_PREFIX + SHOW_GRID_KEY, showGrid);
        args.putBoolean(ARGS_PREFIX + SHOW_TUTORIAL, showTutorial);
        CameraFragment cameraFragment = new CameraFragment();
        cameraFragment.setArguments(args);
        return cameraFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check if the parent Activity has implemented all the callback interfaces.
        Activity attachedActivity = (Activity) context;
        // Rejecting the host here makes a missing interface fail at attach time, since
        // onPictureTaken and changeFilter call the listener without a null check.
        if (!(attachedActivity instanceof VelderexCameraListener)) {
            throw new ClassCastException(
                    attachedActivity.toString() + " must implement VelderexCameraListener");
        }
        mVelderexCameraListener = (VelderexCameraListener) attachedActivity;
        // Created here because it needs a Context; it stays disabled until onViewCreated.
        mOrientationListener = new CameraOrientationListener(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation, so settings come from the arguments with defaults of
        // back camera, auto flash, no grid and no tutorial; otherwise they come from the saved
        // state, including the parcelled image parameters.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            mCameraID = bundle.getInt(ARGS_PREFIX + CAMERA_ID_KEY, getBackCameraID());
            mFlashMode = bundle.getString(ARGS_PREFIX + FLASH_MODE_KEY, Camera.Parameters.FLASH_MODE_AUTO);
            mShowGrid = bundle.getBoolean(ARGS_PREFIX + SHOW_GRID_KEY, false);
            mShowTutorial = bundle.getBoolean(ARGS_PREFIX + SHOW_TUTORIAL, false);
            mImageParameters = new ImageParameters();
        } else {
            mCameraID = savedInstanceState.getInt(STATE_PREFIX + CAMERA_ID_KEY, getBackCameraID());
            mFlashMode = savedInstanceState.getString(STATE_PREFIX + FLASH_MODE_KEY, Camera.Parameters.FLASH_MODE_AUTO);
            mShowGrid = savedInstanceState.getBoolean(STATE_PREFIX + SHOW_GRID_KEY, false);
            mShowTutorial = savedInstanceState.getBoolean(STATE_PREFIX + SHOW_TUTORIAL, false);

            mImageParameters = savedInstanceState.getParcelable(STATE_PREFIX + IMAGE_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enabled before capture is possible so the listener has a snapped orientation ready when
        // takePicture remembers it.
        mOrientationListener.enable();

        previewView = (CameraPreview) view.findViewById(R.id.preview_view);
        gridOverlayView = (GridOverlayView) view.findViewById(R.id.grid_overlay);
        filterCameraText = (TextView) view.findViewById(R.id.camera_text_filter);
        FocusTouchView focusView = (FocusTouchView) view.findViewById(R.id.focus_view);

        // Registering as the holder callback makes surfaceCreated open the camera once the surface
        // exists.
        previewView.getHolder().addCallback(this);
        previewView.setFocusView(focusView);

        // Set camera touch events
        previewView.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                if (!mIsFilterChanged) {
                    setIsFilterChanged(true);

                    // Steps back one filter and wraps: at index 0 with 5 filters the index becomes
                    // 4.
                    if (mIndexFilter > 0) {
                        --mIndexFilter;
                    } else {
                        mIndexFilter = cameraFilterAdapter.getItemCount() - 1;
                    }

                    // Change shader effect/filter
                    mSelectedFilter = cameraFilterAdapter.getFilter(mIndexFilter);
                    mFilterName = cameraFilterAdapter.getFilterName(mIndexFilter);

                    // Updates the list scroll, then the rendered filter, then the name animation;
                    // direction 1 selects the right-swipe animations.
                    scrollFilter();
                    changeFilter();
                    animateFiltername(1);
                }
            }

            public void onSwipeLeft() {
                if (!mIsFilterChanged) {
                    setIsFilterChanged(true);

                    // Steps forward one filter and wraps: at the last index of 5 filters (4) the
                    // index becomes 0.
                    if (mIndexFilter < cameraFilterAdapter.getItemCount() - 1) {
                        ++mIndexFilter;
                    } else {
                        mIndexFilter = 0;
                    }

                    // Change shader effect/filter
                    mSelectedFilter = cameraFilterAdapter.getFilter(mIndexFilter);
                    mFilterName = cameraFilterAdapter.getFilterName(mIndexFilter);

                    scrollFilter();
                    changeFilter();
                    animateFiltername(0);
                }

            }

        });


        final View topView = view.findViewById(R.id.preview_top_cover_view);
        final View bottomView = view.findViewById(R.id.preview_bottom_cover_view);
        final RelativeLayout tutorialLayout = (RelativeLayout) view.findViewById(R.id.camera_tutorial_layout);
        layoutCameraControl = (ViewGroup) view.findViewById(R.id.camera_control_submenu);
        layoutCameraFilter = (ViewGroup) view.findViewById(R.id.camera_filter_submenu);

        // Starts with the control submenu shown and the filter submenu hidden.
        setCameraSubmenu(true);

        // This flag later decides whether cover heights (portrait) or widths (landscape) are
        // applied.
        mImageParameters.mIsPortrait =
                getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT;

        // Cover sizes need the preview's measured size, so on first creation this waits for a
        // layout pass; the listener removes itself at the end so it runs once.
        if (savedInstanceState == null) {
            previewView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {


                            mImageParameters.mPreviewWidth = previewView.getWidth();
                            mImageParameters.mPreviewHeight = previewView.getHeight();

                            // Both cover dimensions get the same computed value.
                            mImageParameters.mCoverWidth = mImageParameters.mCoverHeight =
                                    mImageParameters.calculateCoverWidthHeight();

                            resizeTopAndBtmCover(topView, bottomView);

                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            int myDPI = displayMetrics.densityDpi;
                            int phoneHeight = getResources().getDisplayMetrics().heightPixels;

                            // Tutorial layout
                            if (mShowTutorial) {
                                tutorialLayout.setVisibility(View.VISIBLE);
                            } else {
                                tutorialLayout.setVisibility(View.GONE);
                            }

                            // Hides the tutorial 1800 ms after the first layout, whether or not it
                            // was shown.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tutorialLayout.setVisibility(View.GONE);
                                }
                            }, 1800);

                            // removeOnGlobalLayoutListener exists from API 16; older versions use
                            // the deprecated removeGlobalOnLayoutListener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                previewView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        } else {
            // After recreation the saved cover size is applied directly, without animation:
            // heights in portrait, widths in landscape.
            if (mImageParameters.isPortrait()) {
                topView.getLayoutParams().height = mImageParameters.mCoverHeight;
                bottomView.getLayoutParams().height = mImageParameters.mCoverHeight;
            } else {
                topView.getLayoutParams().width = mImageParameters.mCoverWidth;
                bottomView.getLayoutParams().width = mImageParameters.mCoverWidth;
            }
        }


        // Grid
        gridCameraButton = (ImageButton) view.findViewById(R.id.camera_grid_button);
        gridCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, then setupGridGuidelines shows or hides the overlay and sets the
                // button's image level.
                mShowGrid = !mShowGrid;
                setupGridGuidelines();
            }
        });
        setupGridGuidelines();

        // Swap Camera
        swapCameraButton = (ImageButton) view.findViewById(R.id.camera_swap_button);
        swapCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Front switches to back; any other ID asks for the front camera, which falls back
                // to back on devices without one. restartPreview then reopens the camera with the
                // new ID.
                if (mCameraID == CameraInfo.CAMERA_FACING_FRONT) {
                    mCameraID = getBackCameraID();
                } else {
                    mCameraID = getFrontCameraID();
                }
                setupSwapCamera();
                restartPreview();
            }
        });
        setupSwapCamera();

        // Flash
        flashCameraButton = (ImageButton) view.findViewById(R.id.camera_flash_button);
        flashCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles auto, on, off, then back to auto; a mode outside these three stays as it
                // is. setupCamera then pushes the mode to the open camera or hides the button when
                // it is unsupported.
                if (mFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mFlashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (mFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
                    mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                } else if (mFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                    mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }
                setupFlashMode();
                setupCamera();
            }
        });
        setupFlashMode();

        // Take Picture
        ImageButton takePictureButton = (ImageButton) view.findViewById(R.id.camera_take_picture_button);

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Filter list
        listCameraFilter = (RecyclerView) view.findViewById(R.id.camera_filter_list);
        // The list scrolls horizontally and starts at the current filter index.
        listCameraFilter.setHasFixedSize(true);
        cameraFilterAdapter = new CameraFilterAdapter();
        listCameraFilter.setAdapter(cameraFilterAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        layoutManager.scrollToPosition(mIndexFilter);
        listCameraFilter.setLayoutManager(layoutManager);

        cameraFilterAdapter.setFilterChangedListener(new CameraFilterAdapter.OnFilterChangedListener() {
            @Override
            public void onFilterSelected(View itemView, int position) {

                // Tapping the selected filter does nothing. Otherwise the index, type and name
                // update at once, but the filter is rebuilt and the name animated only when no
                // change is already in progress.
                if (mIndexFilter != position) {
                    mIndexFilter = position;

                    // Change shader effect/filter
                    mSelectedFilter = cameraFilterAdapter.getFilter(mIndexFilter);
                    mFilterName = cameraFilterAdapter.getFilterName(mIndexFilter);

                    if (!mIsFilterChanged) {
                        setIsFilterChanged(true);
                        changeFilter();
                        animateFiltername(0);
                    }
                }
            }
        });

        // Close Camera Filter Submenu
        Button closeCameraFilterButton = (Button) view.findViewById(R.id.camera_filter_close);
        closeCameraFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCameraSubmenu(true);
            }
        });

        // GPUImage renders the camera frames into previewView; it must exist before changeFilter,
        // which sets its filter and reopens the camera.
        mGPUImage = new GPUImage(getActivity());
        mGPUImage.setGLSurfaceView(previewView);
        mSelectedFilter = cameraFilterAdapter.getFilter(mIndexFilter);
        mFilterName = cameraFilterAdapter.getFilterName(mIndexFilter);

        // Applies the filter at the current index on view creation, which also reports its name to
        // the listener.
        changeFilter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A camera released in onStop is reopened here; when one is already open nothing happens.
        mOrientationListener.enable();
        if (mCamera == null) {
            restartPreview();
        }
    }

    @Override
    public void onStop() {
        // Stops the sensor and releases the camera; the null mCamera left behind is what onResume
        // checks before reopening.
        mOrientationListener.disable();

        // stop the preview
        if (mCamera != null) {
            stopCameraPreview();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer points at the detached activity.
        if (mVelderexCameraListener != null) {
            mVelderexCameraListener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Written under STATE_PREFIX keys, which the else branch of onCreate reads back.
        outstate.putInt(STATE_PREFIX + CAMERA_ID_KEY, mCameraID);
        outstate.putString(STATE_PREFIX + FLASH_MODE_KEY, mFlashMode);
        outstate.putBoolean(STATE_PREFIX + SHOW_GRID_KEY, mShowGrid);
        outstate.putBoolean(STATE_PREFIX + SHOW_TUTORIAL, mShowTutorial);
        outstate.putParcelable(STATE_PREFIX + IMAGE_INFO, mImageParameters);

        super.onSaveInstanceState(outstate);
    }

    /*
    SurfaceHolder.Callback implementations
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stores the holder and opens the camera; the two callbacks below leave the camera
        // untouched, so it is released only in onStop.
        surfaceHolder = holder;
        restartPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /*
    Camera.PictureCallback implementation
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Rotation comes from the orientation remembered when the shutter was pressed, not the
        // current one.
        int rotation = getPhotoRotation();

        // The listener receives the raw JPEG bytes, the rotation, the result of createCopy on the
        // shared image parameters, and the selected filter type.
        mVelderexCameraListener.onShowResultPicture(
                data,
                rotation,
                mImageParameters.createCopy(),
                mSelectedFilter);

        // Capture is enabled again only after the picture has been delivered.
        setSafeToTakePhoto(true);
    }

    /*
    Utility methods
     */
    private void resizeTopAndBtmCover(View topCover, View bottomCover) {

        // Both covers animate over 800 ms with ease-in-out, using target sizes taken from
        // mImageParameters.
        ResizeAnimation topAnimation = new ResizeAnimation(topCover, mImageParameters);
        topAnimation.setDuration(800);
        topAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        topCover.startAnimation(topAnimation);

        ResizeAnimation bottomAnimation = new ResizeAnimation(bottomCover, mImageParameters);
        bottomAnimation.setDuration(800);
        bottomAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        bottomCover.startAnimation(bottomAnimation);

    }

    /**
     * Failures while opening or attaching are caught and printed. Because restartPreview nulls
     * mCamera first, a throwing Camera.open leaves it null, which startCameraPreview checks.
     */
    private void getCamera(int cameraID) {
        try {
            mCamera = Camera.open(cameraID);
            previewView.setCamera(mCamera);
            mGPUImage.setUpCamera(mCamera);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases any open camera before opening mCameraID; swaps, filter changes, surface creation
     * and resume all go through this.
     */
    private void restartPreview() {
        if (mCamera != null) {
            stopCameraPreview();
        }
        getCamera(mCameraID);
        startCameraPreview();
    }

    private void startCameraPreview() {
        // Both this call and setupCamera dereference mCamera, so nothing is set up when the camera
        // could not be opened.
        if (mCamera == null) {
            return;
        }
        // Orientation is set before parameters, and capture and focus are enabled only after both.
        determineDisplayOrientation();
        setupCamera();

        setSafeToTakePhoto(true);
        setCameraFocusReady(true);
    }

    private void stopCameraPreview() {
        // Flags are cleared before teardown so a capture or focus request can't reach a released
        // camera; callers check that mCamera is non-null first.
        setSafeToTakePhoto(false);
        setCameraFocusReady(false);

        // stop the preview
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        // The null field is what onResume tests to decide whether to reopen.
        mCamera = null;
        previewView.setCamera(null);
    }

    private void setSafeToTakePhoto(boolean isSafeToTakePhoto) {
        mIsSafeToTakePhoto = isSafeToTakePhoto;
    }

    private void setCameraFocusReady(boolean isFocusReady) {
        // previewView is null until onViewCreated, so focus readiness is forwarded only once it
        // exists.
        if (this.previewView != null) {
            previewView.setIsFocusReady(isFocusReady);
        }
    }

    private void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, cameraInfo);

        // Maps the display's Surface rotation constant to degrees.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Set shader effect orientation
        int displayOrientation = 0;
        // Front example: sensor 270, display 90 gives (270+90)%360=0, then (360-0)%360=0. Back
        // example: sensor 90, display 0 gives (90-0+360)%360=90. GPUImage is rotated 90 in both
        // cases and flipped horizontally only for the front camera.
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
            // Go outside CameraPreview for processing and projecting OpenGL
            mGPUImage.setRotation(Rotation.ROTATION_90, true, false);
        } else { // back-facing
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            // Go outside CameraPreview for processing and projecting OpenGL
            mGPUImage.setRotation(Rotation.ROTATION_90, false, false);
        }

        // Both values are kept in the shared parameters, which each picture carries via
        // createCopy.
        mImageParameters.mDisplayOrientation = displayOrientation;
        mImageParameters.mLayoutOrientation = degrees;

        mCamera.setDisplayOrientation(mImageParameters.mDisplayOrientation);
    }

    private void setupCamera() {
        // All changes go into one Parameters object and are written back by the single
        // setParameters call at the end.
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size bestPreviewSize = determineBestPreviewSize(parameters);
        Camera.Size bestPictureSize = determineBestPictureSize(parameters);

        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

        // Continuous-picture focus is set only when supported; otherwise the camera keeps its
        // current focus mode.
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        final List<String> flashModes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes may return null; then, or when the chosen mode is not listed, the
        // flash button is hidden but keeps its space in the layout.
        if (flashModes != null && flashModes.contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
            flashCameraButton.setVisibility(View.VISIBLE);
        } else {
            flashCameraButton.setVisibility(View.INVISIBLE);
        }

        mCamera.setParameters(parameters);

    }

    /**
     * Preview and picture sizes follow the same rule, each from its own supported list.
     */
    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        return determineBestSize(parameters.getSupportedPreviewSizes(), 640);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        return determineBestSize(parameters.getSupportedPictureSizes(), 1280);
    }

    // Picks the widest 4:3 size; falls back to the last listed size when none is 4:3
    private Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        // The ratio test uses integer division: 640x480 gives 160 == 160 and passes, 1280x720
        // gives 320 vs 240 and fails. Among passing sizes a strictly wider one replaces the
        // current best, so on equal widths the earlier one stays.
        Camera.Size bestSize = null;
        int size = sizes.size();
        for (int i = 0; i < size; i++) {
            Camera.Size currentSize = sizes.get(i);
            boolean isDesiredRatio = (currentSize.width / 4) == (currentSize.height / 3);
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            if (isDesiredRatio && isBetterSize) {
                bestSize = currentSize;
            }
        }

        // With an empty list, sizes.get(-1) throws IndexOutOfBoundsException.
        if (bestSize == null) {
            return sizes.get(sizes.size() - 1);
        }
        return bestSize;
    }

    /**
     * Returns the back-facing constant, which the fragment passes directly to Camera.open as the
     * camera index.
     */
    public int getBackCameraID() {
        return CameraInfo.CAMERA_FACING_BACK;
    }

    private int getFrontCameraID() {
        PackageManager pm = getActivity().getPackageManager();

        // Without the front-camera feature the back camera is returned, so a swap reopens the back
        // camera.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return CameraInfo.CAMERA_FACING_FRONT;
        }
        return getBackCameraID();
    }

    private void setupGridGuidelines() {
        // Image level 2 marks the grid as shown, 1 as hidden.
        if (mShowGrid) {
            gridOverlayView.setVisibility(View.VISIBLE);
            gridCameraButton.setImageLevel(2);
        } else {
            gridOverlayView.setVisibility(View.GONE);
            gridCameraButton.setImageLevel(1);
        }
    }

    private void setupSwapCamera() {
    }

    private void setupFlashMode() {
        // Levels 1, 2 and 3 stand for auto, on and off; any other mode leaves the level unchanged.
        if (Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(mFlashMode)) {
            flashCameraButton.setImageLevel(1);
        } else if (Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(mFlashMode)) {
            flashCameraButton.setImageLevel(2);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(mFlashMode)) {
            flashCameraButton.setImageLevel(3);
        }
    }

    private int getPhotoRotation() {
        int rotation;
        // Uses the quarter-turn orientation remembered at shutter time. Front example: sensor 270,
        // device 90 gives (270-90+360)%360=180. Back example: sensor 90, device 90 gives
        // (90+90)%360=180.
        int orientation = mOrientationListener.getRememberedNormalOrientation();
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mCameraID, info);

        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // compensate for mirror
            rotation = (info.orientation - orientation + 360) % 360;
        } else {
            rotation = (info.orientation + orientation) % 360;
        }
        return rotation;
    }

    private void scrollFilter() {
        // Scroll to the selected filter
        if (layoutCameraFilter.isShown()) {
            listCameraFilter.smoothScrollToPosition(mIndexFilter);

            // Mark the selected filter in the list
            View activeView = listCameraFilter.getChildAt(mIndexFilter);
            CameraFilterAdapter adapter = (CameraFilterAdapter) listCameraFilter.getAdapter();
            adapter.toggleSelection(mIndexFilter);
        }
    }

    private void changeFilter() {
        // The listener gets the new name before the GPU filter is swapped.
        mVelderexCameraListener.onFilterChanged(mFilterName);
        // NORMAL gets a plain GPUImageFilter, which draws frames unchanged; other types are built
        // by GPUImageFilterTools.
        if (mSelectedFilter != GPUImageFilterTools.FilterType.NORMAL) {
            mFilter = GPUImageFilterTools.createFilterForType(getActivity(), mSelectedFilter);
        } else {
            mFilter = new GPUImageFilter();
        }
        // Go outside CameraPreview for image processing and OpenGL rendering
        mGPUImage.setFilter(mFilter);
        // Restart preview after, apply filter
        restartPreview();
    }

    private void animateFiltername(int swipeDirection) {
        Animation in = null, out = null;
        // Only 1 selects the right-swipe pair of animations; 0 and any other value select the
        // left-swipe pair.
        if (swipeDirection == 1) {
            in = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.camera_text_swipe_right_in);
            out = AnimationUtils
                    .loadAnimation(getActivity(),
                            R.anim.camera_text_swipe_left_out);
        } else {
            in = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.camera_text_swipe_left_in);
            out = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.camera_text_swipe_right_out);
        }

        filterCameraText.setVisibility(View.VISIBLE);
        filterCameraText.setText(mFilterName);

        filterCameraText.startAnimation(in);
        final Animation finalOut = out;
        Handler handler = new Handler();
        // After 700 ms the name is hidden, its exit animation starts and the filter-change gate
        // reopens, which limits swipe-driven changes to one per 700 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                filterCameraText.setVisibility(View.GONE);
                filterCameraText.startAnimation(finalOut);
                setIsFilterChanged(false);
            }
        }, 700);
    }

    private void setIsFilterChanged(boolean isFilterChanged) {
        mIsFilterChanged = isFilterChanged;
    }

    private void takePicture() {
        // Clearing the flag before the capture blocks repeated taps until onPictureTaken re-arms
        // it. The orientation is stored first so getPhotoRotation uses the pose at the moment of
        // the tap.
        if (mIsSafeToTakePhoto) {
            // set a flag that is already taking a photo
            setSafeToTakePhoto(false);

            // remember the device orientation and take the picture
            mOrientationListener.rememberOrientation();

            // The last argument is the JPEG callback, so onPictureTaken receives compressed data;
            // no shutter, raw or postview callbacks are used.
            mCamera.takePicture(null, null, null, CameraFragment.this);
        }
    }

    public void setCameraSubmenu(boolean isShowCameraControl) {
        // Exactly one of the two submenus is visible after this call.
        layoutCameraControl.setVisibility(isShowCameraControl ? View.VISIBLE : View.GONE);
        layoutCameraFilter.setVisibility(isShowCameraControl ? View.GONE : View.VISIBLE);

        // Each call adds a one-shot layout listener that scrolls the filter list once the new
        // visibility has been laid out, then removes itself.
        layoutCameraFilter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                scrollFilter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layoutCameraFilter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layoutCameraFilter.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    /*
    Tracks the device orientation, snapped to 0, 90, 180 or 270 degrees,
    so the photo rotation can be computed when a picture is taken.
    */
    static class CameraOrientationListener extends OrientationEventListener {

        /**
         * Latest sensor angle snapped to 0, 90, 180 or 270; it is 0 until the first reading.
         */
        private int mCurrentNormalizedOrientation;
        /**
         * Value copied by rememberOrientation at shutter time, so device motion after the tap
         * doesn't change the photo rotation.
         */
        private int mRememberedNormalOrientation;

        public CameraOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings, reported when the device is close to flat, are skipped, so the
            // last known value stays.
            if (orientation != ORIENTATION_UNKNOWN) {
                mCurrentNormalizedOrientation = normalize(orientation);
            }
        }

        private int normalize(int degrees) {
            // Each range spans 90 degrees centred on a quarter turn: 45 gives 0, 46 gives 90, 135
            // gives 90, 136 gives 180, 316 gives 0.
            if (degrees > 315 || degrees <= 45) {
                return 0;
            }

            if (degrees > 45 && degrees <= 135) {
                return 90;
            }

            if (degrees > 135 && degrees <= 225) {
                return 180;
            }

            if (degrees > 225 && degrees <= 315) {
                return 270;
            }

            throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
        }

        /**
         * Called from takePicture just before the capture request.
         */
        public void rememberOrientation() {
            mRememberedNormalOrientation = mCurrentNormalizedOrientation;
        }

        public int getRememberedNormalOrientation() {
            // Returns the normalized orientation stored by takePicture.
            return mRememberedNormalOrientation;
        }
    }
}
