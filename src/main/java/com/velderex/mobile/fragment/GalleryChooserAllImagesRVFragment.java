/*
 * Shows the media from a cursor as a three-column grid and a list of buckets that slides up over
 * it, as a child of a GalleryChooserFragment that owns the shared selected ids, file paths, mode
 * and collage adapter. The bucket list is hidden by giving its layout a negative bottom margin
 * equal to its height, and toggleGroupsListVisibility animates that margin between minus
 * storedHeight and zero. stubLayoutBucketList sets storedHeight from the bucket count, and
 * resetBucketList fills the list and applies the same height. A media click in mode 1 adds or
 * removes a collage selection, while in any other mode it sends the file path back to the picture
 * editor.
 */
package com.velderex.mobile.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.adapter.GalleryChooserAdapter;
import com.velderex.mobile.adapter.ImageGalleryGroupsListAdapter;
import com.velderex.mobile.callback.TutorialCallback;
import com.velderex.mobile.utils.ViewGlobalLayoutCleanupHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryChooserAllImagesRVFragment extends Fragment implements GalleryChooserAdapter.MediaClickedListener, ImageGalleryGroupsListAdapter.ElementClickedListener {

    private GalleryChooserAdapter galleryAdapter;
    private ImageGalleryGroupsListAdapter gridGalleryGroupsListAdapter;
    private RecyclerView gridGallery;
    private RecyclerView gridGalleryGroupsList;
    private FrameLayout gridGalleryGroupsListLayout;
    private FrameLayout.LayoutParams gglParams;
    private RelativeLayout.LayoutParams gglLayoutParams;
    private RelativeLayout gridGalleryGroupsListPlswaitLayout;

    /**
     * Tracks the state most recently requested through toggleGroupsListVisibility, not whether the
     * animation has finished.
     */
    private boolean groupsListVisible;
    /**
     * Height in pixels of the bucket list, and the size of the negative margin that hides it; it
     * stays 0 until stubLayoutBucketList has measured it.
     */
    private int storedHeight;
    /**
     * Screen density, read in onCreateView and used to turn the dp height of the bucket rows into
     * pixels.
     */
    private float density;
    private final int ANIMATION_DURATION_MILLIS = 300;
    /**
     * Set when an animation starts and cleared only in onAnimationEnd, so any toggle requested
     * while the list is moving is ignored.
     */
    private boolean animationIsRunning = false;


    public GalleryChooserAllImagesRVFragment() {
    }

    public static GalleryChooserAllImagesRVFragment newInstance() {
        GalleryChooserAllImagesRVFragment fragment = new GalleryChooserAllImagesRVFragment();

        return fragment;
    }

    public void updateAdapter() {
        // galleryAdapter is only created in onViewCreated, so callers can check
        // checkAdapterNotNull before calling this.
        galleryAdapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        density = getResources().getDisplayMetrics().density;
        return inflater.inflate(R.layout.fragment_gallery_chooser_all_images_rv, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        groupsListVisible = false;
        gridGallery = (RecyclerView) view.findViewById(R.id.gridGallery);
        gridGallery.setHasFixedSize(false);

        gridGalleryGroupsListLayout = (FrameLayout) view.findViewById(R.id.grid_gallery_groups_list_layout);

        gridGalleryGroupsListPlswaitLayout = (RelativeLayout) view.findViewById(R.id.grid_gallery_groups_list_plswait_layout);
        gridGalleryGroupsListPlswaitLayout.setVisibility(View.VISIBLE);
        gridGalleryGroupsList = (RecyclerView) view.findViewById(R.id.grid_gallery_groups_list);

        gridGalleryGroupsListAdapter = new ImageGalleryGroupsListAdapter(null, this, this.getActivity());

        gridGalleryGroupsList.setAdapter(gridGalleryGroupsListAdapter);

        gglParams = (FrameLayout.LayoutParams) gridGalleryGroupsList.getLayoutParams();
        gglLayoutParams = (RelativeLayout.LayoutParams) gridGalleryGroupsListLayout.getLayoutParams();

        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewGlobalLayoutCleanupHelper.removeGlobalLayoutListener(view.getViewTreeObserver(), this);
                        // The listener removes itself first so it runs once, then pushes the list
                        // down by its measured height to start hidden.
                        gglLayoutParams.bottomMargin = -(gridGalleryGroupsListLayout.getMeasuredHeight()); // hide

                        gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
                    }
                });

        // Builds the layout manager from the parent fragment's activity, so this needs to be
        // attached to a parent.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getParentFragment().getActivity(), LinearLayoutManager.VERTICAL, false);
        gridGalleryGroupsList.setLayoutManager(mLayoutManager);

        // The span of 3 matches the GridLayoutManager below, and the selection list is the
        // parent's own list, so both fragments see the same selections.
        galleryAdapter = new GalleryChooserAdapter(this.getActivity(), null, 3, this, ((GalleryChooserFragment) getParentFragment()).getSelectedMediaIds(), ((GalleryChooserFragment) getParentFragment()).getMode());

        galleryAdapter.setHasStableIds(true);

        gridGallery.setAdapter(galleryAdapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getActivity(), 3) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                // Returning false makes RecyclerView skip predictive item animations when the
                // cursor or selections change.
                return false;
            }
        };
        gridGallery.setLayoutManager(gridLayoutManager);


    }

    public boolean checkAdapterNotNull() {
        return galleryAdapter != null;
    }

    public void stubLayoutBucketList(final int bucketCount) {
        final View v = getView();
        FragmentActivity activity = getActivity();
        // Does nothing when the view is gone, the activity is not a DefaultActivity, or that
        // activity reports being stopped.
        if (v != null && activity != null && activity instanceof DefaultActivity && !((DefaultActivity) activity).isActivityStopped()) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewGlobalLayoutCleanupHelper.removeGlobalLayoutListener(v.getViewTreeObserver(), this);
                            // Gives each bucket 48 dp and caps the result at the view height, for
                            // example 5 buckets at density 2 make 480 px, cut to 400 if the view
                            // is 400 px tall.
                            storedHeight = (int) (bucketCount * 48 * density) > v.getHeight() ? v.getHeight() : (int) (bucketCount * 48 * density);

                            if (gglLayoutParams != null) {
                                gglLayoutParams.height = storedHeight;
                                gglLayoutParams.bottomMargin = -storedHeight; // hide
                                gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
                            }
                        }
                    });
        }
    }

    public void resetBucketList(final ArrayList<String> bucketNames) {


        // Handler() binds to the looper of the calling thread, so this has to be called from a
        // thread that has one, in practice the main thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // retry until the views and adapter are ready
                if (gridGalleryGroupsListAdapter != null && gridGalleryGroupsListPlswaitLayout != null && gridGalleryGroupsListLayout != null) {
                    gridGalleryGroupsListAdapter.swapDataset(bucketNames);
                    gridGalleryGroupsListAdapter.notifyDataSetChanged();
                    adapterInitActiveKey();
                    gridGalleryGroupsListPlswaitLayout.setVisibility(View.GONE);

                    // Uses whatever storedHeight holds now, so if stubLayoutBucketList has not
                    // measured yet the height and margin are both 0.
                    gglLayoutParams.height = storedHeight;
                    gglLayoutParams.bottomMargin = -storedHeight; // hide

                    gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);

                    // Drops any repost of this runnable still queued, so the list is filled only
                    // once.
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        });

    }

    public void swapCursor(Cursor cursor) {
        if (galleryAdapter != null) {
            galleryAdapter.swapCursor(cursor);

        }
    }

    public boolean isGroupsListVisible() {
        return groupsListVisible;
    }

    @Override
    public boolean mediaClicked(Long mediaId, String filePath) {
        GalleryChooserFragment fragment = ((GalleryChooserFragment) getParentFragment());
        new StringBuilder().append(galleryAdapter).append(" ").append(fragment.isGCANotNull());

        // In mode 1 the parent's collage adapter must also exist, since the selection path below
        // uses it; returning false reports that nothing was selected.
        if (((GalleryChooserFragment) getParentFragment()).getMode() == 1) {
            if (galleryAdapter == null || !fragment.isGCANotNull()) {
                return false;
            }
        } else {
            if (galleryAdapter == null) {
                return false;
            }
        }

        // The activity is cast to TutorialCallback, so in this case any host activity has to
        // implement it.
        if (VeldeRexApp.getInstance().getSessionTemp() != null) {
            ((TutorialCallback)getActivity()).onTriggerTutorial();
        }

        if (((GalleryChooserFragment) getParentFragment()).getMode() == 1) {
            List<Long> selectedIds = fragment.getSelectedMediaIds();

            boolean added = false;
            // mediaId is a Long, so remove picks List.remove(Object) and deletes by value rather
            // than by index; removing returns false because added stays false.
            if (selectedIds.contains(mediaId)) {
                selectedIds.remove(mediaId);
                fragment.getCollageAdapter().removeBitmap(mediaId);
                fragment.getSelectedFilePaths().remove(filePath);
            } else if (selectedIds.size() < 9) {

                // The id and path are recorded only when the parent accepts the item, so a false
                // return leaves the selections unchanged.
                added = fragment.addCollegeCFragInterface(mediaId, filePath);

                if (added) {
                    selectedIds.add(mediaId);
                    fragment.getSelectedFilePaths().add(filePath);
                }
            } else {
                showToast(VeldeRexApp.getStringWithAppContext(R.string.collage_tutorial_description), Toast.LENGTH_SHORT);
            }
            fragment.getCollageAdapter().notifyDataSetChanged();

            fragment.updateSelectedIdsList();

            // An empty selection switches the parent back to the frame editor, and any other count
            // shows the collage strip.
            if (selectedIds.size() == 0) {
                fragment.showFrameEditor();
            } else {
                fragment.showCollageStrip();
            }
            return added;
        } else {
            new StringBuilder().append(((GalleryChooserFragment) getParentFragment()).getMode()).append(" ").append(filePath);
            fragment.returnToPictureEditor(filePath);
            return true;
        }
    }

    @Override
    public void onElementClicked(String bucketKey) {
        GalleryChooserFragment fragment = (GalleryChooserFragment) getParentFragment();

        // Reloads the grid for the chosen bucket, renames the tab, hides the list, and then marks
        // the bucket as active in the list.
        fragment.restartLoader(bucketKey);
        fragment.changeTabName(bucketKey);
        fragment.animateTabArrow();
        this.toggleGroupsListVisibility(false);
        galleryAdapter.notifyDataSetChanged();
        gridGalleryGroupsListAdapter.setActiveKey(bucketKey);
    }

    public void adapterInitActiveKey() {
        FragmentActivity activity = getParentFragment().getActivity();
        // The active bucket comes from PictureEditorActivity.chosenBucket; under any other
        // activity the highlight is left unchanged.
        if (gridGalleryGroupsListAdapter != null && activity != null && activity instanceof PictureEditorActivity) {
            String bucketKey = ((PictureEditorActivity) activity).chosenBucket;
            gridGalleryGroupsListAdapter.setActiveKey(bucketKey);
        }
    }

    public void onReselected() {
        // Inverts the requested state, so a reselect while an animation is running is dropped by
        // the guard in toggleGroupsListVisibility.
        this.toggleGroupsListVisibility(!groupsListVisible);
    }

    private void showToast(String message, int length) {
        Toast.makeText(this.getParentFragment().getActivity(), message, length).show();

    }

    public void toggleGroupsListVisibility(boolean show) {

        // Showing animates the margin from minus storedHeight to 0 and hiding does the reverse,
        // for example -400 to 0 over 300 ms when storedHeight is 400.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(show ? new int[]{-storedHeight, 0} : new int[]{0, 0 - storedHeight});
        valueAnimator.setDuration(ANIMATION_DURATION_MILLIS);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue(); // animate
                // The same params object is reused and set again on each frame so the layout pass
                // picks up the new margin.
                gglLayoutParams.bottomMargin = value;
                gridGalleryGroupsListLayout.setLayoutParams(gglLayoutParams);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animationIsRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // The animator is built on every call but only started when no other one is running, and
        // groupsListVisible changes only when it starts.
        if (!animationIsRunning) {
            animationIsRunning = true;
            valueAnimator.start();
            groupsListVisible = show;
        }
    }

}
