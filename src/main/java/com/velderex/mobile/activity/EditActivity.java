/*
 * Loads a thumbnail for every two seconds of the clip in the background, then lets three pages
 * edit one shared state. That state is position (the filter index), trimStart and trimEnd (the
 * kept frames, end exclusive) and cover (a frame index over the whole strip). One RecyclerView
 * serves all pages and swaps its adapter on each tab; onClick reads the current page to decide
 * which field a tap changes. goToShare turns that state into seconds, a trimmed file and a
 * filtered cover JPEG off the main thread.
 */
package com.velderex.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.FilterVideoAdapter;
import com.velderex.mobile.adapter.TrimAdapterBitmap;
import com.velderex.mobile.model.HorizontalVideoFilter;
import com.velderex.mobile.videoutil.Constant;
import com.velderex.mobile.videoutil.VideoUtils;
import com.velderex.mobile.videoutil.customfilters.VariableInstagramFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Edits the chosen or recorded video ("param_uri_merge_video") before posting, on three pages:
 * 0 the filter (Constant.mColorFilter / raw/filterN), 1 the trim, 2 the cover frame; "targetPage"
 * opens page 1 for clips longer than 15 s. The trim and cover strips hold a frame per 2 seconds
 * (TrimAdapterBitmap): on the trim strip the first tap sets where the kept part starts and the
 * next where it ends; on the cover strip a tap chooses the frame. Next cuts the kept part into a
 * new clip (VideoUtils.trimVideo), saves the cover frame with the filter as a JPEG, and goes on
 * with every extra received: to ShareActivity, or for a group post
 * ("param_group_post_request") back to the group's post page, which renders the filter.
 */
public class EditActivity extends DefaultActivity implements View.OnClickListener {

    /**
     * Frame spacing shared by the strips, frame(i) and the trim times: frame i sits at i * 2 s.
     */
    private static final int SECONDS_PER_FRAME = 2;

    private Bundle args;
    private VideoView videoView;
    private RecyclerView recyclerView;
    private ImageView coverView;
    private String path;
    private boolean fit;
    /**
     * Length in milliseconds; it stays 0 when the file's metadata cannot be read.
     */
    private int duration;
    private final List<Bitmap> frames = new ArrayList<>();
    private List<HorizontalVideoFilter> filters;
    /**
     * trimStart and trimEnd are strip indices, with trimEnd exclusive; cover is an index into
     * frames that onClick keeps within [trimStart, trimEnd).
     */
    private int page, position, trimStart, trimEnd, cover;
    /**
     * True after the first tap of a trim pair, when the next tap sets the end.
     */
    private boolean trimEndNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        args = getIntent().getExtras();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_edit_video);

        path = args.getString("param_uri_merge_video");
        fit = args.getBoolean("isFitInitial", false);
        // A recording comes with its length in seconds; a picked clip's is read from the file.
        if (args.containsKey("param_video_duration")) {
            duration = args.getInt("param_video_duration") * 1000;
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d != null) duration = Integer.parseInt(d);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        // Frame count, rounded up so that a partial last span still gets a frame: 15,500 ms gives
        // (15,500 + 1,999) / 2,000 = 8 frames, at 0 to 14 s, and a zero duration still gives one.
        // It is also the initial trimEnd, so the whole clip is kept until the user trims.
        trimEnd = Math.max(1, (duration + SECONDS_PER_FRAME * 1000 - 1) / (SECONDS_PER_FRAME * 1000));

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.setVideoPath(path);
        coverView = (ImageView) findViewById(R.id.image_cover);

        String[] names = getResources().getStringArray(R.array.video_filter_names);
        filters = new ArrayList<>();
        for (int i = 0; i < Constant.mColorFilter.length; i++) {
            int[] assets = VideoUtils.getFilterAssets(i);
            // names is indexed by the same i, so the name array needs at least as many entries as
            // Constant.mColorFilter; a filter with no assets gets a transparent thumbnail.
            filters.add(new HorizontalVideoFilter(assets.length > 0 ? assets[0] : android.R.color.transparent, names[i]));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Rows get their click listener and their dim level as they attach, so rows
                // scrolled into view also follow the current selection.
                view.setOnClickListener(EditActivity.this);
                mark(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        final TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
        tabs.addTab(tabs.newTab().setText(R.string.tool_filter));
        tabs.addTab(tabs.newTab().setText(R.string.act_edit_trim));
        tabs.addTab(tabs.newTab().setText(R.string.set_cover));
        findViewById(R.id.btn_next).setOnClickListener(this);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // frames ends with exactly the initial trimEnd entries and nothing else adds to
                // it, so frames.size() is the whole-clip end that the trim compares against.
                for (int i = 0; i < trimEnd; i++) {
                    // Thumbnails are scaled to 120 by 120; goToShare reads the cover frame again
                    // from the video instead of using one of these.
                    frames.add(Bitmap.createScaledBitmap(frame(i), 120, 120, false));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The tab listener is attached only once the frames are loaded, since the trim and
                // cover pages and showCover all index into frames.
                tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        showPage(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
                tabs.getTabAt(args.getInt("targetPage", 0)).select();
                // A TabLayout selects its first tab when that tab is added, so selecting tab 0
                // again only fires onTabReselected; this call shows the page in that case, and for
                // other targets it just rebuilds the adapter a second time.
                showPage(args.getInt("targetPage", 0));
                showCover();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The frame at position i of the strips, cut as the video will be shown (gl_x / gl_y, fit). */
    private Bitmap frame(int i) {
        return VideoUtils.getVideoFrameWithOffset(path, i * SECONDS_PER_FRAME, false, 0, 1, fit,
                (int) args.getFloat("gl_x"), (int) args.getFloat("gl_y"));
    }

    private Bitmap filtered(Bitmap bitmap) {
        GPUImage gpuImage = new GPUImage(this);
        gpuImage.setFilter(new VariableInstagramFilter(this, position, 1f));
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

    private void showPage(int page) {
        this.page = page;
        float density = getResources().getDisplayMetrics().density;
        // Strip cells are 40 dp wide, converted to pixels with the screen density.
        int width = (int) (40 * density);
        if (page == 0) {
            recyclerView.setAdapter(new FilterVideoAdapter(filters, position));
        } else {
            // The cover strip holds only the frames of the kept part.
            List<Bitmap> strip = page == 1 ? frames : frames.subList(trimStart, trimEnd);
            // Cover strip positions are offset by trimStart: with trimStart 2 and trimEnd 5, the
            // strip holds frames 2, 3 and 4 at positions 0 to 2.
            recyclerView.setAdapter(new TrimAdapterBitmap(strip, width, strip.size(), path,
                    args.getBoolean("param_hint_video"), density, getResources().getDisplayMetrics().heightPixels,
                    fit, width, duration / 1000));
        }
    }

    /** Dims the trim strip's frames outside the kept part and the cover strip's other frames. */
    private void mark(View view) {
        int i = recyclerView.getChildAdapterPosition(view);
        // On the trim page whole-strip indices are compared, while on the cover page cover is
        // shifted: with trimStart 2 and cover 3, position 1 stays bright. Page 0 leaves its rows
        // as they are.
        if (page == 1) view.setAlpha(i >= trimStart && i < trimEnd ? 1f : 0.3f);
        else if (page == 2) view.setAlpha(i == cover - trimStart ? 1f : 0.3f);
    }

    private void showCover() {
        // The cover preview is the thumbnail with the current filter applied, with the filter's
        // color resource set behind it.
        coverView.setImageBitmap(filtered(frames.get(cover)));
        findViewById(R.id.cover).setBackgroundResource(Constant.mColorFilter[position]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            goToShare();
            return;
        }
        int i = recyclerView.getChildAdapterPosition(v);
        if (i == RecyclerView.NO_POSITION) return;
        if (page == 0) {
            position = i;
            // The adapter marks the filter it was made with.
            recyclerView.setAdapter(new FilterVideoAdapter(filters, position));
        } else if (page == 1) {
            // Trim taps alternate. With 8 frames, a tap on 3 keeps frame 3 to the end (trimEnd 8);
            // a following tap on 5 sets trimEnd to 6, keeping frames 3 to 5, which is 6 s to 12 s.
            // A second tap before the start swaps the roles: tapping 1 after 3 keeps frames 1 to
            // 3.
            if (!trimEndNext) {
                trimStart = i;
                trimEnd = frames.size();
            } else if (i >= trimStart) {
                trimEnd = i + 1;
            } else {
                trimEnd = trimStart + 1;
                trimStart = i;
            }
            trimEndNext = !trimEndNext;
            // Each trim tap moves the cover to the first kept frame, so the cover never falls
            // outside the new range.
            cover = trimStart;
        } else {
            // i counts from the start of the cover strip, which begins at trimStart.
            cover = trimStart + i;
        }
        for (int c = 0; c < recyclerView.getChildCount(); c++) mark(recyclerView.getChildAt(c));
        showCover();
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
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.preparing) + "...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                String clip = path;
                // A new clip is cut only when the kept part differs from the whole strip.
                if (trimStart > 0 || trimEnd < frames.size()) {
                    try {
                        clip = VideoUtils.trimVideo(path, trimStart * SECONDS_PER_FRAME,
                                Math.min(trimEnd * SECONDS_PER_FRAME, duration / 1000.0));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any failure returns null, which onPostExecute turns into an error toast
                        // while the user stays on this screen.
                        return null;
                    }
                }
                File coverFile = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_JPEG);
                if (coverFile == null) return null;
                try {
                    // Reads the cover frame from the video again instead of reusing its thumbnail,
                    // then applies the same filter as the preview.
                    VideoUtils.convertBitmapToJpg(filtered(frame(cover)), coverFile, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // Starts from a copy of every extra received, so the next screen also gets what
                // this one was given; the keys below override those entries.
                Bundle share = new Bundle(args);
                share.putString("param_uri_merge_video", clip);
                share.putString("param_cover", coverFile.getPath());
                share.putInt("param_position", position);
                share.putBoolean("param_isfit", fit);
                share.putBoolean("param_sound_video", true);
                return share;
            }

            @Override
            protected void onPostExecute(Bundle share) {
                dialog.dismiss();
                if (share == null) {
                    Toast.makeText(EditActivity.this, R.string.errorOccured, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent;
                if (args.getBoolean("param_group_post_request", false)) {
                    // The group's post page (GroupPostFragment) takes the clip as a picked video
                    // (req 1) and renders the filter before posting.
                    share.putInt("targetPage", 3);
                    share.putInt("req", 1);
                    share.putBoolean("isReqRender", true);
                    intent = new Intent(EditActivity.this, SingleFragmentToolbarActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent = new Intent(EditActivity.this, ShareActivity.class);
                }
                startActivity(intent.putExtras(share));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
