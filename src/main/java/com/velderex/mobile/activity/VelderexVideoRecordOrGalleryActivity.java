/*
 * Hosts a two-tab pager where the user either picks videos from the device's MediaStore (tab 0,
 * the gallery chooser) or records segments (tab 1, the recorder), and then hands the result on. A
 * CursorLoader fetches videos newest first. onLoadFinished builds per-folder counts, feeds the
 * cursor to the gallery fragment and auto-plays the newest video. The intent action selects the
 * mode: with a null action one video goes to EditActivity, otherwise parallel lists of paths,
 * playable flags and viewport offsets are returned to the caller as the activity result. The next
 * button checks every chosen file with MediaMetadataRetriever, or merges the recorded segments on
 * a background thread, before leaving; currentState (the selected tab) and action steer most
 * branches.
 */
package com.velderex.mobile.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.RecordOrGalleryFragmentPagerAdapter;
import com.velderex.mobile.fragment.VelderexVideoGalleryChooserFragment;
import com.velderex.mobile.fragment.VelderexVideoRecordFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.videoutil.VideoUtils;
import com.velderex.mobile.view.LockableViewPager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Serves as its own loader callback for the video cursor and as the click listener for the next
 * and close buttons.
 */
public class VelderexVideoRecordOrGalleryActivity extends DefaultActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    public ImageView nextBtn, closeBtn, deleteVideoSegmentTabTwo;
    /**
     * chosenVideoPathsMultipleChoiceMode, chosenVideoPathsPlayableStates and viewportOffsetCoords
     * are parallel lists indexed by selection order; manageVideosResultList inserts and removes at
     * matching indexes so entry i of each describes the same video, though the offset list is only
     * touched when action is non-null.
     */
    private ArrayList<String> bucketNameList, chosenVideoPathsMultipleChoiceMode;
    private ArrayList<Boolean> chosenVideoPathsPlayableStates;
    private ArrayList<float[]> viewportOffsetCoords;
    /**
     * Insertion order is kept: the gallery label with the loaded cursor's total comes first, then
     * each folder in the order it first appears in the newest-first cursor.
     */
    private LinkedHashMap<String, Integer> datasetForFolderListAdapter;
    /**
     * bucketNameListIsEmpty gates the one-time folder scan in onLoadFinished and stays true until
     * the gallery fragment has received the folder dataset.
     */
    private boolean bucketNameListIsEmpty, nextBtnState, tabLayoutIsHidden, isReselected;
    /**
     * posZeroId and posZeroPath come from the first row of the newest-first cursor and are what
     * playFirstVid plays; currentState is the selected tab position, 0 for gallery and 1 for
     * record, and starts at 0.
     */
    private int posZeroId, currentState;
    /**
     * A null cursorSelectionParam means all videos; otherwise it is a folder-name filter whose
     * value sits in cursorSelectionArgs, and both are read by onCreateLoader.
     */
    private String posZeroPath, cursorSelectionParam, chosenVideoPath;
    private String[] cursorSelectionArgs;
    private Handler waitForMPPreparedHandler;
    private Runnable waitForMPPreparedRunnable;
    private TabLayout tabLayout;
    public TextView fragmentLabel, recordFullToolTip;
    private View hypotheticalNavbarBackground;
    private RecordOrGalleryFragmentPagerAdapter vPagerAdapterInstance;
    public LockableViewPager viewPager;
    /**
     * The incoming extras, which are extended and forwarded to EditActivity, so whatever the
     * caller passed in travels on with the chosen video.
     */
    private Bundle args;
    /**
     * Null selects single-choice mode that opens EditActivity; any non-null action selects
     * multiple-choice mode that returns a result.
     */
    public String action;
    private int VIDEO_LIMIT = 4;
    /**
     * A fixed id lets onResume find the existing loader and restart it instead of creating a
     * second one.
     */
    private final int LOADER_ID = 10000;
    private String groupID = "";
    private boolean isFitInitial = false;
    /**
     * Paths the caller already holds; they count toward the total that forces center crop and
     * cannot be picked again.
     */
    private String[] preExistingPaths = new String[0];
    /**
     * forceCenterCrop becomes true once chosen plus pre-existing videos exceed one;
     * singleModeVideoUnplayable records a playback failure in single mode and blocks the next
     * button.
     */
    private boolean forceCenterCrop = false, thisActMixedOrientation = false, singleModeVideoUnplayable = false;

    /**
     * Rotates the gallery tab's arrow icon between 0 and -180 degrees over 300 ms, reading the
     * group list's visibility before it is toggled: visible animates -180 to 0, hidden animates 0
     * to -180, so callers must invoke it before changing the list's visibility.
     */
    public void animateTabArrow() {
        Fragment currFrag = vPagerAdapterInstance.getItem(0);
        if (currFrag instanceof VelderexVideoGalleryChooserFragment) {
            VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) currFrag;
            // Relies on the custom tab view set in setupViewPager; the icon is found by the
            // platform id that view uses.
            final ImageView arrowImgView = tabLayout.getTabAt(0).getCustomView().findViewById(android.R.id.icon);
            int valueToAnimate = fragment.isGListVisible() ? -180 : 0;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(valueToAnimate, (valueToAnimate == 0) ? -180 : 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    arrowImgView.setRotation((int) animation.getAnimatedValue());
                }
            });
            valueAnimator.setDuration(300l);
            valueAnimator.start();
        }
    }

    /**
     * Callers get "NO_ACTION" rather than null when the intent carried no action.
     */
    public String getActivityActionType(){
        return action != null
                ? action
                :"NO_ACTION";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView, so this
        // line must stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        tabLayoutIsHidden = false;
        setContentView(R.layout.activity_velderex_video_record_or_gallery_);
        viewPager = (LockableViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        nextBtn = (ImageView) findViewById(R.id.next_Btn);
        fragmentLabel = (TextView) findViewById(R.id.fragment_label);
        hypotheticalNavbarBackground = findViewById(R.id.navBarBgLayer);
        closeBtn = (ImageView) findViewById(R.id.close_Btn);
        closeBtn.setOnClickListener(this);
        // Needs viewPager and tabLayout looked up first; the tab listeners it installs also use
        // nextBtn and fragmentLabel, which are bound just above.
        setupViewPager();

        recordFullToolTip = (TextView) findViewById(R.id.text_view_tool_tip);
        deleteVideoSegmentTabTwo = (ImageView) findViewById(R.id.delete_tab_two);
        // With an on-screen navigation bar, the delete button is lifted by the bar's height so it
        // sits above it.
        if (VeldeRexApp.isNavigationBarAvailable(this)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) deleteVideoSegmentTabTwo.getLayoutParams();
            layoutParams.bottomMargin = VeldeRexApp.navBarHeight;
            deleteVideoSegmentTabTwo.setLayoutParams(layoutParams);
        }
        nextBtn.setOnClickListener(this);

        action = getIntent().getAction();
        chosenVideoPathsMultipleChoiceMode = new ArrayList<>();
        chosenVideoPathsPlayableStates = new ArrayList<>();
        viewportOffsetCoords = new ArrayList<>();

        // Without extras an empty bundle is created so later puts succeed and the defaults
        // declared on the fields stay in effect.
        args = getIntent().getExtras();
        if (args == null)
            args = new Bundle();
        else {
            // groupID can end up null here when the key is missing, which is why onResume checks
            // for null before checking for empty.
            groupID = args.getString("groupID");
            preExistingPaths = args.containsKey("PREEXISTING_PATH_ARRAY")
                    ? args.getStringArray("PREEXISTING_PATH_ARRAY")
                    : new String[0];
            // Each key is read only when present, so absent keys leave isFitInitial and
            // forceCenterCrop false.
            isFitInitial = args.containsKey("param_isfit") ? args.getBoolean("param_isfit", false) : false;
            forceCenterCrop = args.containsKey("FORCE_FITOUT") && args.getBoolean("FORCE_FITOUT", false);
        }

        bucketNameList = new ArrayList<>();
        bucketNameListIsEmpty = true;
        // Created on the main thread, so the runnables posted to it touch views on that thread.
        waitForMPPreparedHandler = new Handler();
        // Keeps re-posting itself until the gallery video is prepared, then starts playback
        waitForMPPreparedRunnable = new Runnable() {
            @Override
            public void run() {
                Fragment currFrag = vPagerAdapterInstance.getItem(0);
                if (currFrag instanceof VelderexVideoGalleryChooserFragment) {
                    VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) currFrag;
                    if (fragment.accessVideoView() != null) {
                        // A plain post with no delay re-queues the check on every pass of the
                        // message loop until the video is prepared; if the view is null or item 0
                        // is not the gallery fragment, nothing is re-posted and the loop ends
                        // without playback.
                        if (fragment.accessVideoView().isVideoPrepared()) {
                            fragment.accessVideoView().play();
                            waitForMPPreparedHandler.removeCallbacks(this);
                        } else {
                            waitForMPPreparedHandler.post(this);
                        }
                    }
                }
            }
        };
        // A translucent navigation bar lets content draw beneath it, so the background strip is
        // sized to the bar's height to fill that area; without a bar it collapses to zero.
        if (VeldeRexApp.isNavigationBarAvailable(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            setNavBarBackgroundHeight(VeldeRexApp.navBarHeight);
        } else setNavBarBackgroundHeight(0);
    }

    private void setupViewPager() {
        vPagerAdapterInstance = new RecordOrGalleryFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(vPagerAdapterInstance);
        viewPager.setOffscreenPageLimit(0);

        datasetForFolderListAdapter = new LinkedHashMap<>();

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        // Tab 0 gets a custom layout because animateTabArrow later looks up the icon inside that
        // custom view.
        tabLayout.getTabAt(0).setCustomView(R.layout.tab_gallery_tabitem).setText(getString(R.string.gallery)).setIcon(R.drawable.ic_stat_tab_expand_arrow);
        tabLayout.getTabAt(1).setText(getString(R.string.record).toUpperCase());

        // The superclass callbacks switch the pager page; the overrides add per-tab button, label
        // and playback setup on top.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // currentState is stored before the fragment lookup so onClick and onBackPressed
                // act on the newly selected tab.
                currentState = tab.getPosition();
                Object objectFragment = viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        if (objectFragment instanceof VelderexVideoGalleryChooserFragment) {
                            VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) objectFragment;
                            // Returning to the gallery marks next as active, unhides the player
                            // and starts the wait-for-prepared loop so playback resumes once the
                            // video is ready.
                            nextBtn.setImageResource(R.drawable.ic_nav_next_active);
                            fragmentLabel.setText(getString(R.string.gallery_tab_free_choice));
                            setNextBtnInactiveOrActive(true);
                            fragment.accessVideoView().setHidden(false);
                            waitForMPPreparedHandler.post(waitForMPPreparedRunnable);
                        }
                        break;
                    case 1:
                        if (objectFragment instanceof VelderexVideoRecordFragment) {
                            VelderexVideoRecordFragment fragment = (VelderexVideoRecordFragment) objectFragment;
                            // The record tab enables next only when the fragment's progress value
                            // is over 2000, the same threshold onClick checks before merging; 1500
                            // leaves the button inactive and 2500 activates it.
                            if (fragment.getProgressValue() > 2000) {
                                setNextBtnInactiveOrActive(true);
                            } else setNextBtnInactiveOrActive(false);
                            fragmentLabel.setText(getString(R.string.record));
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                isReselected = false;
                Object objectFragment = viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
                // Leaving the gallery tab lets the gallery fragment react to being hidden.
                if (tab.getPosition() == 0 && objectFragment instanceof VelderexVideoGalleryChooserFragment) {
                    VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) objectFragment;
                    fragment.onUnselected();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                Object objectFragment = viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
                // Tapping the already-selected gallery tab flips the arrow first, while the
                // fragment still reports the old list state, and then lets the fragment handle the
                // reselection.
                if (tab.getPosition() == 0 && objectFragment instanceof VelderexVideoGalleryChooserFragment) {
                    VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) objectFragment;
                    animateTabArrow();
                    fragment.onReselected();
                }
            }
        });
    }

    /**
     * Sets the single-mode path that onClick probes and forwards.
     */
    public void setChosenVideoPath(String videoPath) {
        chosenVideoPath = videoPath;
    }

    /**
     * Offsets exist only in multiple-choice mode; inserting at an index shifts later entries so
     * they stay aligned with the path list.
     */
    public void addCoords(int index, float[] coords) {
        if (action != null)
            viewportOffsetCoords.add(index, coords);
    }

    public void removeCoords(int index) {
        if (action != null)
            viewportOffsetCoords.remove(index);
    }

    /**
     * Removing and re-inserting at the same index swaps one offset pair without disturbing the
     * neighbours.
     */
    public void replaceCoords(int index, float[] coords) {
        if (action != null) {
            removeCoords(index);
            addCoords(index, coords);
        }
    }

    /**
     * Toggles a video in the multiple-choice selection: an already chosen path is removed, a
     * pre-existing path is rejected with a warning, and any other path is appended along with its
     * playable flag and offsets.
     */
    public void manageVideosResultList(String videoPath) {
        if (chosenVideoPathsMultipleChoiceMode != null) {
            if (chosenVideoPathsMultipleChoiceMode.contains(videoPath)) {
                // The index is taken from the path list before the path is removed, so coords and
                // the playable flag must be dropped first; with [a,b,c] and b, index 1 is removed
                // from each list and then b.
                removeCoords(chosenVideoPathsMultipleChoiceMode.indexOf(videoPath));
                chosenVideoPathsPlayableStates.remove(chosenVideoPathsMultipleChoiceMode.indexOf(videoPath));
                chosenVideoPathsMultipleChoiceMode.remove(videoPath);
                // Recomputed after removal: one pre-existing plus one remaining video gives 2,
                // which still forces center crop, while one in total clears it.
                forceCenterCrop = chosenVideoPathsMultipleChoiceMode.size() + preExistingPaths.length > 1;

            } else if (Arrays.asList(preExistingPaths).contains(videoPath)) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.label_warning_duplicate_file))
                        .setPositiveButton(getString(R.string.ok), null)
                        .create()
                        .show();
            } else {
                // The path has just been appended and was not already present, so indexOf returns
                // the last index and the default {-1,-1} offsets land at the end.
                chosenVideoPathsMultipleChoiceMode.add(videoPath);
                chosenVideoPathsPlayableStates.add(true);
                addCoords(chosenVideoPathsMultipleChoiceMode.indexOf(videoPath), new float[]{-1, -1});

                boolean forced = chosenVideoPathsMultipleChoiceMode.size() + preExistingPaths.length > 1;
                // The notice appears only when the total first crosses one while fit was initially
                // on: with no pre-existing paths, the first pick gives 1 and no dialog, the second
                // gives 2 while forceCenterCrop is still false and shows it, and the third shows
                // nothing because the flag is already true.
                if (isFitInitial && !forceCenterCrop && forced) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.group_load_fit_mod_desc))
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();
                    builder.show();
                }
                forceCenterCrop = forced;
            }
        }
        // The fit button on the current gallery page is refreshed to reflect the new crop state.
        Fragment currFrag = vPagerAdapterInstance.getItem(currentState);
        if (currFrag instanceof VelderexVideoGalleryChooserFragment) {
            ((VelderexVideoGalleryChooserFragment) currFrag).updateFitBtnStatus();
        }
    }

    public boolean checkIfPathExists(String videoPath) {
        return chosenVideoPathsMultipleChoiceMode.contains(videoPath);
    }

    /**
     * Returns -1 when the path has not been chosen.
     */
    public int verifyIndex(String videoPath) {
        return chosenVideoPathsMultipleChoiceMode.indexOf(videoPath);
    }

    /**
     * Slides the tab bar down by its own height over 500 ms. The hidden flag is set at once, so
     * repeated calls during the animation do nothing, and paging is switched off while hidden.
     */
    public void hideTabLayout() {
        if (!tabLayoutIsHidden) {
            int y = (int) tabLayout.getY();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(y, y + tabLayout.getHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    tabLayout.setY((int) animator.getAnimatedValue());
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Drops the listeners from the animator once it finishes.
                    animator.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            valueAnimator.setDuration(500l);
            valueAnimator.start();
            tabLayoutIsHidden = true;
            viewPager.setPagingEnabled(false);
        }
    }

    public void changeTabName(String tabName) {
        // Names longer than 16 characters are cut to 13 plus "...", giving exactly 16: a
        // 20-character folder name shows its first 13 characters, and a 16-character name is kept
        // whole.
        tabLayout.getTabAt(0).setText(tabName.length() > 16 ? tabName.substring(0, 13) + "..." : tabName);
    }

    /**
     * Mirrors hideTabLayout, moving the bar up by its measured height and turning paging back on.
     */
    public void showTabLayout() {
        if (tabLayoutIsHidden) {
            int y = (int) tabLayout.getY();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(y, y - tabLayout.getMeasuredHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    tabLayout.setY((int) animator.getAnimatedValue());
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animator.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            valueAnimator.setDuration(500l);
            valueAnimator.start();
            tabLayoutIsHidden = false;
            viewPager.setPagingEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Group analytics are sent only when a non-null, non-empty group id came with the extras.
        if (groupID != null && !groupID.isEmpty()) {
            AnalyticsUtils.trackPage("Group Create Post");
            AnalyticsUtils.tagScreen(VelderexVideoRecordOrGalleryActivity.this, "Group Create Post");
        }

        // The first resume creates the loader; later resumes restart it so MediaStore is queried
        // again with the current folder filter.
        Loader<Object> loader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader == null)
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        else getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns are requested with the current folder filter, newest first, which is what
        // makes the first row the posZero video.
        return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"*"}, cursorSelectionParam, cursorSelectionArgs, MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }

    /**
     * Plays the newest video when the gallery tab is selected and makes it the single-mode choice.
     * setDataSource serves as a readability probe: if it throws, the user gets a toast and nothing
     * plays, and the retriever is released in either case.
     */
    private void playFirstVid() {
        if (tabLayout.getSelectedTabPosition() == 0) {
            Fragment currFrag = vPagerAdapterInstance.getItem(currentState);
            if (currFrag instanceof VelderexVideoGalleryChooserFragment) {
                VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) currFrag;
                chosenVideoPath = posZeroPath;
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                    retr.setDataSource(posZeroPath);
                    fragment.setCurrentMediaPath(posZeroPath);
                    fragment.manualSetPlayedVideoId(posZeroId);
                    fragment.playVideo(posZeroPath);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.video_loading_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                try { retr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * The stored state is what onClick checks on the record tab before merging.
     */
    public void setNextBtnInactiveOrActive(boolean nextBtnState) {
        this.nextBtnState = nextBtnState;
        this.nextBtn.setImageResource(this.nextBtnState ? R.drawable.ic_nav_next_active : R.drawable.ic_nav_next_inactive);
    }

    /**
     * The first block runs until the folder scan has succeeded once. It stores the loaded total
     * under the gallery label, reads the newest row as posZero, and runs a separate synchronous
     * count query for each distinct folder name. For rows in Camera, Camera and Downloads this
     * yields the list [Camera, Downloads] and map entries for both folders after the gallery
     * entry.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        if (bucketNameListIsEmpty) {
            if (data != null) {
                datasetForFolderListAdapter.put(getString(R.string.gallery), data.getCount());
                if (data.moveToFirst()) {
                    int columnBucketDisplayNameIdx = data.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    posZeroPath = data.getString(data.getColumnIndex(MediaStore.Video.Media.DATA));
                    posZeroId = data.getInt(data.getColumnIndex(MediaStore.Video.Media._ID));
                    do {
                        String curBucketName = data.getString(columnBucketDisplayNameIdx);
                        if (!bucketNameList.contains(curBucketName)) {
                            bucketNameList.add(curBucketName);
                            // A folder whose display name equals the gallery label is counted with
                            // an unfiltered query instead of a name filter.
                            boolean isSingleBucket = !curBucketName.equals(getString(R.string.gallery));
                            Cursor videosInBucketCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"*"}, isSingleBucket ? MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?" : null, isSingleBucket ? new String[]{curBucketName} : null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
                            datasetForFolderListAdapter.put(curBucketName, videosInBucketCursor.getCount());
                            videosInBucketCursor.close();
                        }
                    } while (data.moveToNext());
                }
                // Rewinds the cursor after the scan so the adapter that receives it starts at the
                // first row.
                data.moveToFirst();
                if (bucketNameList.size() > 0) {
                    // Prepending the gallery label keeps this list in the same order as the map
                    // handed to the fragment.
                    bucketNameList.add(0, getString(R.string.gallery));
                    Fragment frag = vPagerAdapterInstance.getItem(0);

                    if (frag instanceof VelderexVideoGalleryChooserFragment) {
                        VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) frag;
                        fragment.setListViewAdapter(datasetForFolderListAdapter);
                        if (tabLayout.getSelectedTabPosition() == 0)
                            playFirstVid();
                        bucketNameListIsEmpty = false;
                    }
                } else if (cursorSelectionParam != null) restartLoader(getString(R.string.gallery));
            }
        }
        // Runs on every load. It hands the cursor to the gallery adapter, or polls every 100 ms
        // until the adapter exists and then swaps it in, unless the activity has stopped or the
        // cursor has closed by then.
        if (data != null) {
            Fragment frag = vPagerAdapterInstance.getItem(0);
            if (frag instanceof VelderexVideoGalleryChooserFragment) {
                VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) frag;
                if (fragment.checkAdapterNotNull() && !data.isClosed())
                    fragment.swapCursorInterface(data);
                else {
                    // Retry until the gallery adapter is ready to take the cursor
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry casts item 0 straight to the gallery fragment instead of
                            // checking its type.
                            VelderexVideoGalleryChooserFragment galleryFragment = (VelderexVideoGalleryChooserFragment) vPagerAdapterInstance.getItem(0);
                            if (!galleryFragment.checkAdapterNotNull())
                                handler.postDelayed(this, 100);
                            else {
                                if (!isActivityStopped() && !data.isClosed())
                                    galleryFragment.swapCursorInterface(data);
                                handler.removeCallbacks(this);
                            }
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //nop
    }

    public void requestDisallowInterceptTouchEv(boolean disallow) {
        viewPager.requestDisallowInterceptTouchEvent(disallow);
    }

    public String[] requestPreviousPathsList() {
        return preExistingPaths;
    }

    /**
     * The gallery label selects all videos (null filter); any other name becomes the folder filter
     * argument that onCreateLoader uses when the loader restarts.
     */
    public void restartLoader(String folderNameSelection) {
        cursorSelectionParam = !folderNameSelection.equals(getString(R.string.gallery)) ? MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?" : null;
        cursorSelectionArgs = cursorSelectionParam != null ? new String[]{folderNameSelection} : null;
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * In single mode the failure is kept as a flag that onClick reads; in multiple-choice mode it
     * marks the most recently added path unplayable, so with three chosen videos index 2 becomes
     * false.
     */
    public void manageVideoPlaybackError(){
        if(action == null) {
            singleModeVideoUnplayable = true;
            return;
        }

        if(getVideoCount()>0) {
            chosenVideoPathsPlayableStates.set(getVideoCount() - 1, false);
        }
    }

    /**
     * Clears only the single-mode flag; false entries in multiple-choice mode stay until their
     * path is removed.
     */
    public void manageVideoPrepareSuccess(){
        if (action == null)
            singleModeVideoUnplayable = false;
    }

    public int getVideoCount() {
        return chosenVideoPathsMultipleChoiceMode.size();
    }

    /**
     * The next button validates the current tab's choice and then either opens EditActivity (null
     * action) or returns the selection as the result; close defers to onBackPressed.
     */
    @Override
    public void onClick(View view) {
        if (view == nextBtn) {
            Fragment currentFragInstance = vPagerAdapterInstance.getItem(1);
            if (currentFragInstance instanceof VelderexVideoRecordFragment)
                ((VelderexVideoRecordFragment) currentFragInstance).resetUncaughtExceptionHandler();
            // A dialog builder is prepared up front; its message is filled in per mode, and
            // invalidVideoDialog records whether a catch block already showed it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.invalid_video)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog invalidVideoDialog = null;

            currentFragInstance = vPagerAdapterInstance.getItem(currentState);
            if (currentState == 0) {
                boolean error = true, playable=true;
                // Single mode: if the chosen file opens, the outcome depends on whether playback
                // has reported a failure; if it throws, the dialog is shown at once and the choice
                // counts as an error.
                if (action == null) {
                    builder.setMessage(R.string.unable_to_play_video).create();

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(chosenVideoPath);
                        error = singleModeVideoUnplayable;
                        try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
                    } catch (Exception e) {
                        invalidVideoDialog = builder.show();
                        try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
                        error = true;
                    }
                } else {
                    // Multiple-choice mode probes each chosen path in order and ANDs their
                    // playable flags. The first unreadable file stops the loop and shows the
                    // dialog. Flags [true,false] give playable false with no exception, so the
                    // dialog comes from the fallback branch below. An empty selection passes with
                    // error false.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    builder.setMessage(R.string.unable_to_play_selected_videos).create();
                    int pos=0;
                    String p = "";
                    try {
                        for (; pos<chosenVideoPathsMultipleChoiceMode.size(); pos++) {
                            retriever.setDataSource(chosenVideoPathsMultipleChoiceMode.get(pos));
                            p += String.valueOf(chosenVideoPathsPlayableStates.get(pos)) + " ";
                            playable = playable & chosenVideoPathsPlayableStates.get(pos);
                        }
                        p += " | " + playable;
                        error = false;
                        try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
                    } catch (Exception e) {
                        e.printStackTrace();
                        invalidVideoDialog = builder.show();
                        try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
                        error = true;
                    }
                }
                // Proceeds only when every probe succeeded and no chosen video has reported a
                // playback failure.
                if (!error && playable) {
                    if (currentFragInstance instanceof VelderexVideoGalleryChooserFragment) {
                        VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) currentFragInstance;
                        // Playback is stopped before leaving this screen.
                        fragment.stopVideoViewForFinish();
                        String path = chosenVideoPath;
                        if (action == null) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(chosenVideoPath);
                            String extractDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            try { retriever.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
                            // The duration metadata is in milliseconds and a missing value counts
                            // as 0; a 20000 ms clip exceeds 15000 and sets targetPage to 1, while
                            // a 10000 ms clip adds no targetPage here.
                            long duration = extractDuration!=null ? Long.parseLong(extractDuration) : 0;
                            Intent mIntent = new Intent(this, EditActivity.class);
                            args.putString("param_uri_merge_video", path);
                            args.putBoolean("param_hint_video", false);
                            args.putFloat("gl_x", fragment.getViewportX());
                            args.putFloat("gl_y", fragment.getViewportY());
                            args.putBoolean("isFitInitial", fragment.isFitVideoEnabled());
                            if(duration > 15000)
                                args.putInt("targetPage", 1);
                            mIntent.putExtras(args);
                            startActivity(mIntent);
                        } else {
                            // The caller receives the path list, the parallel offset list (an
                            // ArrayList, so it travels as a Serializable) and the crop flag, and
                            // the activity closes.
                            Intent mIntent = new Intent();
                            mIntent.putStringArrayListExtra("param_uri_merge_video", chosenVideoPathsMultipleChoiceMode);
                            mIntent.putExtra("gl_x_array", viewportOffsetCoords);
                            mIntent.putExtra("FORCE_FITOUT", forceCenterCrop);
                            setResult(RESULT_OK, mIntent);
                            finish();
                        }
                    }
                } else {
                    // The builder is shown here unless a dialog from a catch block is still on
                    // screen, so the user does not see two copies of the warning.
                    if(invalidVideoDialog == null || invalidVideoDialog!=null && !invalidVideoDialog.isShowing())
                        builder.show();
                }

            } else {
                if (currentState == 1) {
                    // Recording proceeds only while next is active and the progress value is still
                    // above 2000.
                    if (nextBtnState && currentFragInstance instanceof VelderexVideoRecordFragment) {
                        VelderexVideoRecordFragment fragment = (VelderexVideoRecordFragment) currentFragInstance;
                        final List<Integer> mListTimeVideoSegment = fragment.mListTimeVideoSegment;
                        final List<Uri> mListUri = fragment.mListUri;
                        if (fragment.getProgressValue() > 2000) {
                            final ProgressDialog dialog = new ProgressDialog(this);
                            dialog.setMessage(getString(R.string.preparing) + "...");
                            // Outside touches cannot dismiss the progress dialog while the merge
                            // is running.
                            dialog.setCanceledOnTouchOutside(false);
                            new AsyncTask<Void, Void, Void>() {
                                int mVideoDuration;
                                Uri uriMergeVideo;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    dialog.show();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // The last segment time is taken as the total and converted by
                                    // integer division, so 12500 becomes 12.
                                    mVideoDuration = mListTimeVideoSegment.get(mListTimeVideoSegment.size() - 1)/1000;
                                    // The segment merge runs on the thread-pool executor, off the
                                    // main thread.
                                    uriMergeVideo = VideoUtils.mergeVideo(mListUri, VelderexVideoRecordOrGalleryActivity.this);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    dialog.dismiss();
                                    // A failed merge shows a toast and leaves the user on the
                                    // record tab.
                                    if (uriMergeVideo == null) {
                                        Toast.makeText(VelderexVideoRecordOrGalleryActivity.this, R.string.errorOccured, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Single mode sends the merged file, its duration in seconds,
                                    // the segment URIs and targetPage 0 to EditActivity along with
                                    // the incoming extras.
                                    if (action == null) {
                                        Intent intent = new Intent(VelderexVideoRecordOrGalleryActivity.this, EditActivity.class);
                                        args.putString("param_uri_merge_video", uriMergeVideo.getPath());
                                        args.putInt("param_video_duration", mVideoDuration);
                                        args.putBoolean("param_hint_video", true);
                                        args.putSerializable("param_list_uri_video", (Serializable) mListUri);
                                        args.putInt("targetPage", 0);
                                        intent.putExtras(args);
                                        startActivity(intent);
                                    } else {
                                        // The merged recording is appended after the gallery
                                        // choices, with one default offset pair of its own.
                                        chosenVideoPathsMultipleChoiceMode.add(uriMergeVideo.getPath());
                                        viewportOffsetCoords.add(new float[]{-1, -1});
                                        // The intent serves here as result data for the caller:
                                        // the path list now ending with the merged file, the
                                        // offset list and the crop flag.
                                        Intent mIntent = new Intent(VelderexVideoRecordOrGalleryActivity.this, EditActivity.class);
                                        mIntent.putStringArrayListExtra("param_uri_merge_video", chosenVideoPathsMultipleChoiceMode);
                                        mIntent.putExtra("gl_x_array", viewportOffsetCoords);
                                        mIntent.putExtra("FORCE_FITOUT", forceCenterCrop);
                                        setResult(RESULT_OK, mIntent);
                                        finish();
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }

        } else if (view == closeBtn)
            onBackPressed();
    }

    public boolean isForceCenterCrop() {
        return forceCenterCrop;
    }

    /**
     * On the gallery tab, back first closes an open folder list (animating the arrow before the
     * toggle) and otherwise deletes recorded temp files and leaves, but only when item 1 is the
     * record fragment. On the record tab, recorded segments require a confirmation, and confirming
     * deletes them and finishes.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragInstance = vPagerAdapterInstance.getItem(currentState);
        if (currentState == 0) {
            if (currentFragInstance instanceof VelderexVideoGalleryChooserFragment) {
                VelderexVideoGalleryChooserFragment fragment = (VelderexVideoGalleryChooserFragment) currentFragInstance;
                if (fragment.isGListVisible()) {
                    animateTabArrow();
                    fragment.toggleGroupsListVisibility(false);
                } else {
                    currentFragInstance = vPagerAdapterInstance.getItem(1);
                    if (currentFragInstance instanceof VelderexVideoRecordFragment) {
                        deleteTempFiles((VelderexVideoRecordFragment) currentFragInstance);
                        super.onBackPressed();
                    }
                }
            }
        } else {
            if (currentFragInstance instanceof VelderexVideoRecordFragment) {
                final VelderexVideoRecordFragment rf = (VelderexVideoRecordFragment) currentFragInstance;
                if (rf.mListUri != null && rf.mListUri.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.delete_recorded_videos)
                            .setMessage(R.string.message_delete_recorded_videos)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteTempFiles(rf);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    builder.show();
                } else super.onBackPressed();
            }
        }
    }

    /**
     * Treats each entry of the record fragment's URI list as a file path and deletes the files
     * that exist; a null list deletes nothing, and the result of each delete is ignored.
     */
    private void deleteTempFiles(VelderexVideoRecordFragment currentFragInstance) {
        List<String> stringUri = currentFragInstance.getUriList();
        if (currentFragInstance.getUriList() != null) {
            for (int pos = 0; pos < stringUri.size(); pos++) {
                String path = stringUri.get(pos);
                File file = new File(path);
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Resizes the strip drawn behind the navigation bar; a height of 0 hides it.
     */
    public void setNavBarBackgroundHeight(int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hypotheticalNavbarBackground.getLayoutParams();
        layoutParams.height = height;

        hypotheticalNavbarBackground.setLayoutParams(layoutParams);
    }
}
