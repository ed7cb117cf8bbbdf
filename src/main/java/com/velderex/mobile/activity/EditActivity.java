package com.velderex.mobile.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.VideoView;

import com.velderex.mobile.R;
import com.velderex.mobile.videoutil.VideoUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the chosen or recorded video ("param_uri_merge_video") in a loop. Next saves its first
 * frame as the cover and goes on to ShareActivity with every extra received, plus the cover, the
 * fit choice ("isFitInitial") and the sound flag.
 */
public class EditActivity extends DefaultActivity {

    private Bundle args;
    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        args = getIntent().getExtras();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_edit_video);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.setVideoPath(args.getString("param_uri_merge_video"));

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToShare();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    private void goToShare() {
        boolean fit = args.getBoolean("isFitInitial", false);
        File cover = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_JPEG);
        try {
            VideoUtils.convertBitmapToJpg(VideoUtils.getVideoFrame(args.getString("param_uri_merge_video"), 0,
                    false, 0, 1, fit), cover, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bundle share = new Bundle(args);
        share.putString("param_cover", cover.getPath());
        share.putBoolean("param_isfit", fit);
        share.putBoolean("param_sound_video", true);
        startActivity(new Intent(this, ShareActivity.class).putExtras(share));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
