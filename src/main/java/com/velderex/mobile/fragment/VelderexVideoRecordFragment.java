/*
 * Opens the camera only while the tab is resumed, visible and has a surface, and releases it
 * otherwise. A press starts a MediaRecorder segment in the cache directory; a Handler ticker
 * advances the progress bar every 50 ms and stops the segment at the limit. A release stops it and
 * appends its file and running total to the public lists. updateSegmentControls then updates the
 * activity's Next, delete and tab controls. A default crash handler is in place only while the
 * camera is open.
 */
package com.velderex.mobile.fragment;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.VelderexVideoRecordOrGalleryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Record tab of VelderexVideoRecordOrGalleryActivity, which must host it. Holding the record
 * button records one segment with the back camera, up to MAX_DURATION in all. The activity joins
 * the segments of mListUri; mListTimeVideoSegment holds the total length in ms after each one.
 * While segments exist the tabs are hidden and the activity's delete button removes the last one.
 */
public class VelderexVideoRecordFragment extends DefaultFragment implements SurfaceHolder.Callback, View.OnTouchListener, View.OnClickListener {
    /**
     * Limit in ms for all segments together, also used as the progress bar's maximum.
     */
    private static final int MAX_DURATION = 30000;

    /**
     * Index i of both lists describes segment i; stopSegment and onClick always change the two
     * together.
     */
    public List<Uri> mListUri = new ArrayList<>();
    public List<Integer> mListTimeVideoSegment = new ArrayList<>();

    private SurfaceView preview;
    private ProgressBar progressBar;
    private boolean surfaceReady;
    private Camera camera;
    private int cameraOrientation;
    private MediaRecorder recorder;
    private File segmentFile;
    private long segmentStart;
    private final Handler handler = new Handler();
    private boolean handlerInstalled;
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Runs on the main thread. Progress is the saved total plus the time since segmentStart: 12000
     * saved and 5000 running shows 17000, and at 30000 the segment is stopped.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            int progress = getProgressValue() + (int) (System.currentTimeMillis() - segmentStart);
            progressBar.setProgress(progress);
            if (progress >= MAX_DURATION) stopSegment();
            else handler.postDelayed(this, 50);
        }
    };

    public static VelderexVideoRecordFragment newInstance() {
        return new VelderexVideoRecordFragment();
    }

    /** Total length in ms of the recorded segments. */
    public int getProgressValue() {
        // Each entry is a running total, so the last one is the whole length.
        return mListTimeVideoSegment.isEmpty() ? 0 : mListTimeVideoSegment.get(mListTimeVideoSegment.size() - 1);
    }

    /** The file paths of the recorded segments. */
    public List<String> getUriList() {
        List<String> paths = new ArrayList<>();
        // Every entry comes from Uri.fromFile, so getPath gives the file path.
        for (Uri uri : mListUri) paths.add(uri.getPath());
        return paths;
    }

    /**
     * Puts back the crash handler that was in place before the camera was opened. While open, the
     * camera is released first on a crash, so it is not left locked for other apps.
     */
    public void resetUncaughtExceptionHandler() {
        // The flag keeps a second call from overwriting the default handler with a stale
        // previousHandler.
        if (handlerInstalled) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            handlerInstalled = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_velderex_video_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preview = view.findViewById(R.id.record_preview);
        preview.getHolder().addCallback(this);
        // The square shown is the top of the preview; the mask below starts one screen width down.
        View mask = view.findViewById(R.id.record_mask);
        ViewGroup.MarginLayoutParams maskParams = (ViewGroup.MarginLayoutParams) mask.getLayoutParams();
        maskParams.topMargin = VeldeRexApp.sDisplayWidth;
        mask.setLayoutParams(maskParams);
        progressBar = view.findViewById(R.id.record_progress);
        // The bar counts milliseconds, so its maximum is the recording limit.
        progressBar.setMax(MAX_DURATION);
        progressBar.setProgress(getProgressValue());
        view.findViewById(R.id.record_button).setOnTouchListener(this);
        getRecordActivity().deleteVideoSegmentTabTwo.setOnClickListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view is created, isResumed is false, so this only reaches releaseCamera,
        // which does nothing while no camera or recorder exists.
        updateCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and keeps a running segment, then frees the camera for other apps.
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        updateCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview and recorder draw into this surface, so both stop before it goes away.
        releaseCamera();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true keeps the gesture, so the matching UP or CANCEL arrives here; CANCEL also
        // stops recording, so a touch taken by a parent does not leave it running.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            startSegment();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setPressed(false);
            stopSegment();
        }
        return true;
    }

    /** The activity's delete button: removes the last segment and its file. */
    @Override
    public void onClick(View v) {
        // Ignored while recording, so the lists cannot change under stopSegment, and when nothing
        // is recorded.
        if (recorder != null || mListUri.isEmpty()) return;
        int last = mListUri.size() - 1;
        // The segment's file is deleted together with its list entries.
        new File(mListUri.remove(last).getPath()).delete();
        mListTimeVideoSegment.remove(last);
        progressBar.setProgress(getProgressValue());
        updateSegmentControls();
    }

    private VelderexVideoRecordOrGalleryActivity getRecordActivity() {
        return (VelderexVideoRecordOrGalleryActivity) getActivity();
    }

    /** The camera is open only while this tab is shown, resumed and its surface exists. */
    private void updateCamera() {
        if (isResumed() && getUserVisibleHint() && surfaceReady) openCamera();
        else releaseCamera();
    }

    private void openCamera() {
        // Repeated calls while the camera is open do nothing.
        if (camera != null) return;
        try {
            camera = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            cameraOrientation = info.orientation;
            // The preview is turned by the sensor's orientation, read from camera 0.
            camera.setDisplayOrientation(cameraOrientation);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }
            // The preview is as wide as the screen and as high as its turned aspect ratio.
            Camera.Size size = parameters.getPreviewSize();
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            // Integer arithmetic, with the division last: orientation 90, a 1280x720 preview and a
            // 1080 px screen give 1080 * 1280 / 720 = 1920.
            params.height = cameraOrientation % 180 == 0
                    ? VeldeRexApp.sDisplayWidth * size.height / size.width
                    : VeldeRexApp.sDisplayWidth * size.width / size.height;
            preview.setLayoutParams(params);
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            // Installed only after the preview has started.
            installUncaughtExceptionHandler();
        } catch (Exception e) {
            e.printStackTrace();
            // Also undoes a partly finished open and puts back the crash handler.
            releaseCamera();
            Toast.makeText(getActivity(), R.string.message_failed_to_initialize_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void installUncaughtExceptionHandler() {
        if (handlerInstalled) return;
        // Kept so it can be restored later and still receives every crash.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        handlerInstalled = true;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Frees the camera, then passes the crash on to the handler that was there before.
                if (camera != null) camera.release();
                if (previousHandler != null) previousHandler.uncaughtException(t, e);
            }
        });
    }

    private void releaseCamera() {
        // A running segment is stopped and kept first, because the recorder holds the unlocked
        // camera.
        stopSegment();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        resetUncaughtExceptionHandler();
    }

    private void startSegment() {
        // No new segment without a camera, during one, or once the total has reached the limit.
        if (camera == null || recorder != null || getProgressValue() >= MAX_DURATION) return;
        // Each segment gets its own file, named by its start time in ms.
        segmentFile = new File(getActivity().getCacheDir(), "segment_" + System.currentTimeMillis() + ".mp4");
        try {
            // MediaRecorder can use the camera only once it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Profile of camera 0: 720p where available, otherwise the highest quality.
            // MediaRecorder needs sources before the profile, and the profile before the output
            // file and prepare.
            recorder.setProfile(CamcorderProfile.get(0, CamcorderProfile.hasProfile(0, CamcorderProfile.QUALITY_720P)
                    ? CamcorderProfile.QUALITY_720P : CamcorderProfile.QUALITY_HIGH));
            recorder.setOrientationHint(cameraOrientation);
            recorder.setOutputFile(segmentFile.getPath());
            recorder.setPreviewDisplay(preview.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            segmentFile.delete();
            Toast.makeText(getActivity(), R.string.message_failed_to_initialize_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after a successful start, so the ticker and stopSegment measure recording time.
        segmentStart = System.currentTimeMillis();
        getRecordActivity().recordFullToolTip.setVisibility(View.GONE);
        handler.post(progressTicker);
    }

    /**
     * Ends the segment being recorded. One too short to hold any frame is dropped with its file.
     */
    private void stopSegment() {
        if (recorder == null) return;
        handler.removeCallbacks(progressTicker);
        // Wall-clock time since start, taken as the segment's length.
        int length = (int) (System.currentTimeMillis() - segmentStart);
        boolean saved = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, as with
            // a press released at once.
            recorder.stop();
        } catch (RuntimeException e) {
            saved = false;
        }
        releaseRecorder();
        if (saved) {
            mListUri.add(Uri.fromFile(segmentFile));
            // Capped running total: 28000 saved plus a 2500 ms segment stores 30000, not 30500.
            mListTimeVideoSegment.add(Math.min(MAX_DURATION, getProgressValue() + length));
        } else {
            segmentFile.delete();
        }
        progressBar.setProgress(getProgressValue());
        // Once the limit is reached, the activity's tooltip says the recording is full.
        if (getProgressValue() >= MAX_DURATION) {
            getRecordActivity().recordFullToolTip.setText(R.string.record_full);
            getRecordActivity().recordFullToolTip.setVisibility(View.VISIBLE);
        }
        updateSegmentControls();
    }

    private void releaseRecorder() {
        // reset and release free the recorder; lock gives the camera back to this fragment for the
        // preview and the next segment.
        recorder.reset();
        recorder.release();
        recorder = null;
        camera.lock();
    }

    /** Next needs more than 2 s recorded; with segments the tabs hide and delete shows. */
    private void updateSegmentControls() {
        VelderexVideoRecordOrGalleryActivity activity = getRecordActivity();
        // Exactly 2000 ms keeps Next off.
        activity.setNextBtnInactiveOrActive(getProgressValue() > 2000);
        activity.deleteVideoSegmentTabTwo.setVisibility(mListUri.isEmpty() ? View.GONE : View.VISIBLE);
        // Tabs show only with no segments, so the user cannot switch tabs while recorded segments
        // exist.
        if (mListUri.isEmpty()) activity.showTabLayout();
        else activity.hideTabLayout();
    }
}
