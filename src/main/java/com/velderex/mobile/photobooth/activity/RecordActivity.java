package com.velderex.mobile.photobooth.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.activity.ShareActivity;
import com.velderex.mobile.photobooth.view.BlinkingView;
import com.velderex.mobile.photobooth.view.CountDownText;
import com.velderex.mobile.videoutil.VideoUtils;

import java.io.File;
import java.io.IOException;

/**
 * The yoyo recorder: after a count-down it records a short silent clip from the camera and hands
 * it to ShareActivity as a loop ("isLoop", "videoSource"), with its first frame as the cover.
 */
public class RecordActivity extends DefaultActivity implements SurfaceHolder.Callback {

    private static final int MAX_DURATION_MS = 2000;

    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private File videoFile;
    private CountDownText countDown;
    private BlinkingView recordingIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        holder = ((SurfaceView) findViewById(R.id.surface_record)).getHolder();
        holder.addCallback(this);
        recordingIndicator = (BlinkingView) findViewById(R.id.recording_indicator);
        countDown = (CountDownText) findViewById(R.id.count_down);
        countDown.setOnTimeUpListener(new CountDownText.OnTimeUpListener() {
            @Override
            public void onTimeUp() {
                startRecording();
            }
        });
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null && recorder == null && !countDown.isCounting())
                    countDown.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            camera = null;
            Toast.makeText(this, R.string.act_camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        release();
    }

    @Override
    public void onPause() {
        super.onPause();
        countDown.stop();
        release();
    }

    private void startRecording() {
        videoFile = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_VIDEO);
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(640, 480);
        recorder.setOrientationHint(90);
        recorder.setMaxDuration(MAX_DURATION_MS);
        recorder.setOutputFile(videoFile.getPath());
        recorder.setPreviewDisplay(holder.getSurface());
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    finishRecording();
            }
        });
        try {
            recorder.prepare();
            recorder.start();
            recordingIndicator.startBlinking();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void finishRecording() {
        recorder.stop();
        release();
        String path = videoFile.getPath();
        File cover = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_JPEG);
        try {
            VideoUtils.convertBitmapToJpg(VideoUtils.getVideoFrame(path, 0, false, 0, 1, false), cover, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(this, ShareActivity.class)
                .putExtra("isLoop", true)
                .putExtra("videoSource", path)
                .putExtra("param_uri_merge_video", path)
                .putExtra("param_hint_video", false)
                .putExtra("param_cover", cover.getPath()));
        finish();
    }

    private void release() {
        recordingIndicator.stopBlinking();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
