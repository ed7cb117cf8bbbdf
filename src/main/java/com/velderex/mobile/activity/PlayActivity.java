/*
 * Plays one video full screen, taking the video URI, a colour-overlay index, a preview flag and a
 * fit flag from the launching intent's extras. onCreate sizes the layout from the display size,
 * passes the source, width and scale type to FeedVideoView and starts playback. The activity
 * listens to the player, and when the video ends or back is pressed it releases the player and
 * closes.
 */
package com.velderex.mobile.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velderex.mobile.R;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.videoutil.Constant;
import com.velderex.mobile.videoutil.FeedVideoView;

public class PlayActivity extends DefaultActivity implements FeedVideoView.MediaPlayerListener{

    private RelativeLayout mRel;
    private LinearLayout   mLinHide;
    private View mCover;
    private FeedVideoView mVideo;
    private Point mSize;
    private String mUriMergeVideo;
    private View mViewHide;
    private boolean isHint;
    private boolean isFit;
    private float density;
    private int mPosition = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //hide the titlebar and go full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        density = getResources().getDisplayMetrics().density;
        //find out the screen size we have to work with
        Display display = getWindowManager().getDefaultDisplay();
        mSize = new Point();
        display.getSize(mSize);

        //get the uri from our calling activity
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // The extras bundle must be present. The position extra also indexes Constant.mColorFilter
        // below, so it must fall within that array's range.
        mUriMergeVideo = extras.getString("param_uri_merge_video");
        mPosition = extras.getInt("param_position");
        isHint = extras.getBoolean("param_hint_video");
        isFit = extras.getBoolean("param_isfit");
        setContentView(R.layout.activity_play);

        AnalyticsUtils.trackPage("play video");
        mRel = (RelativeLayout)findViewById(R.id.rel);
        mCover = findViewById(R.id.cover);
        mLinHide = (LinearLayout)findViewById(R.id.lin_hide);
        mViewHide = findViewById(R.id.viewhide);
        // The cover view gets the background resource chosen by the position extra.
        mCover.setBackgroundResource(Constant.mColorFilter[mPosition]);
        mVideo = (FeedVideoView)findViewById(R.id.videoplayer_play);
        mVideo.setListener(this);
        // In preview mode the hide view is pushed down by the screen width, so it starts just
        // under a square area as wide as the screen.
        if(isHint){
            mVideo.setPreview(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = mSize.x;
            mViewHide.setLayoutParams(params);
        }else{
            // Otherwise the container becomes a square of screen width, centred vertically; on a
            // 1080x1920 display the top margin is (1920 - 1080) / 2 = 420.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mSize.x,mSize.x);
            params.topMargin = (mSize.y - mSize.x) / 2;
            params.addRule(RelativeLayout.RIGHT_OF);
            mRel.setLayoutParams(params);
            mLinHide.setVisibility(View.GONE);
        }
        mVideo.setDataSource(mUriMergeVideo);
        mVideo.setWidthScreen(mSize.x);
        // Fit mode uses NONE scaling; otherwise the video is centre-cropped to fill its view.
        if(isFit){
            mVideo.setScaleType(FeedVideoView.ScaleType.NONE);
        }else{
            mVideo.setScaleType(FeedVideoView.ScaleType.CENTER_CROP);
        }
        // Source, width and scale type are all set before play is called.
        mVideo.play();
    }

    @Override
    public void onVideoPrepared() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    @Override
    public void onVideoEnd() {
        endVideo();
    }

    /**
     * Shared by the end-of-video callback and back press: it frees the player, then closes the
     * activity.
     */
    private void endVideo(){
        mVideo.release();
        finish();
    }

    @Override
    protected void onDestroy() {
        // mVideo is null until onCreate has looked up the player view.
        if(mVideo != null){
            mVideo.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        endVideo();
    }
}
