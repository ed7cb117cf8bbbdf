/*
 * Lets the user pick gallery videos and preview each one in a square player above a scrolling
 * grid. A tap in the grid goes to mediaClicked, which loads the path into the GalleryVideoView and
 * calls playVideo. playVideo reads the video's pixel size and sets the fit button and scale type,
 * and onVideoPrepared then slides the grid down so the preview shows and starts playback. Touches
 * on the grid move the grid and the preview placeholder together. Touches on the player pan its
 * transform, snap it back inside the frame, and turn the final offset into viewportX/viewportY for
 * the host activity. onViewCreated must run first, because it sets density, the layout params and
 * the adapters that the touch, toggle and load paths all use.
 */
package com.velderex.mobile.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.database.Cursor;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.VelderexVideoRecordOrGalleryActivity;
import com.velderex.mobile.adapter.VideoGalleryAdapter;
import com.velderex.mobile.adapter.VideoGalleryGroupsListAdapter;
import com.velderex.mobile.videoutil.GalleryVideoView;
import com.velderex.mobile.view.RecyclerViewTransferTouch;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Gallery tab of the video record/gallery activity. It shows a square preview of the chosen video
 * above a grid of gallery videos, and a group list that slides up from the bottom. Dragging down
 * on the grid reveals the preview. Panning the preview in crop mode records a viewport offset in
 * video pixels. The code casts getActivity() to VelderexVideoRecordOrGalleryActivity in many places,
 * so the fragment must be hosted by that activity.
 */
public class VelderexVideoGalleryChooserFragment
        extends DefaultFragment
        implements View.OnClickListener, View.OnTouchListener, VideoGalleryAdapter.MediaClickedListener, VideoGalleryGroupsListAdapter.ElementClickedListener, GalleryVideoView.MediaPlayerListener
{
    private final int LOADER_ID = 10000;
    /**
     * Grid column count, passed to both the VideoGalleryAdapter and the GridLayoutManager so they
     * agree.
     */
    private int numOfColumns = 4;
    /**
     * Screen density, set in onViewCreated; every dp size here (50 toolbar, 48 per group row, 27
     * drag threshold, 100 collapsed grid) is multiplied by it, so it reads 0 before then.
     */
    private float density;
    private CoordinatorLayout parentCoordinatorLayout;
    private RelativeLayout tvvPlaceholder;
    private RecyclerViewTransferTouch galleryRecyclerView;
    private VideoGalleryAdapter vgAdapter;
    /**
     * Grid layout params; their height is recomputed whenever the grid's Y changes, so the grid's
     * bottom stays at display height minus toolbarOffset.
     */
    private CoordinatorLayout.LayoutParams grvParams;
    private int toolbarOffset;
    /**
     * True selects ScaleType.NONE (whole video fitted) and turns off panning; false selects
     * CENTER_CROP with panning. mediaClicked resets it to false for each new video.
     */
    private boolean fitVideoEnabled=false;
    private ImageView mImgFitVid;
    /**
     * Transform captured on ACTION_DOWN; each ACTION_MOVE applies the total finger delta since the
     * down event to this snapshot instead of adding up per-move deltas.
     */
    private Matrix textureVideoViewLastMatrix;
    private float textureVideoViewPreviousX;
    private float textureVideoViewPreviousY;
    /**
     * Pixel size from the video metadata. Equal values mean a square video, which hides the fit
     * button and turns off panning. If extraction fails, the previous video's values are kept.
     */
    private float videoWidth;
    private float videoHeight;
    /**
     * -1 means no pan has finished since the last selection or view setup; otherwise an offset in
     * video pixels, computed when the pan snap-back ends.
     */
    private float viewportX;
    private float viewportY;
    private GalleryVideoView textureVideoView;
    private RelativeLayout tvvRelativeLayout;
    private RecyclerViewTransferTouch galleryGroupsListRecyclerView;
    private RecyclerView.LayoutManager galleryGroupsLM;
    private VideoGalleryGroupsListAdapter vgglAdapter;
    private CoordinatorLayout.LayoutParams gglrvParams;
    private boolean groupsListVisible;
    /**
     * Grid-relative Y of the first move that qualified for dragging, clamped at 0; at ACTION_UP a
     * positive value means the drag began inside the grid.
     */
    private int incidenceY;
    /**
     * Grid top when the preview is fully shown: the square preview (display width tall) plus the
     * toolbar.
     */
    private int widthPlusToolbarOffset;
    /**
     * Group list height: 48dp per group, capped at five rows.
     */
    private int storedHeight;
    private GridLayoutManager galleryRVGridLM;
    private final int ANIMATION_DURATION_MILLIS = 300;
    /**
     * Set only while the pull-down animation runs; toggleGroupsListVisibility does nothing while
     * it is true.
     */
    private boolean animationIsRunning = false;
    /**
     * Shared by the two snap-back animators: the X listener only stores its value, and the Y
     * listener applies the latest X and Y together.
     */
    private float animatedY;
    private float animatedX;
    /**
     * False until the first qualifying move of a grid gesture records incidenceY; ACTION_UP resets
     * it.
     */
    private boolean additionalCheck = false;
    private String currentMediaPath;
    public boolean isFitVideoEnabled()
    {
        return fitVideoEnabled;
    }
    /**
     * Returns null after stopVideoViewForFinish or onDestroy until onResume builds a new view.
     */
    public GalleryVideoView accessVideoView()
    {
        return textureVideoView;
    }
    // 1 when the activity appends to a video list, 0 otherwise
    private int getActivityActionType()
    {
        VelderexVideoRecordOrGalleryActivity activity = (VelderexVideoRecordOrGalleryActivity) getActivity();
        // A detached fragment keeps this default, so it reports 0.
        String actionType = "NO_ACTION";
        if(activity != null)
        {
            actionType = activity.getActivityActionType();
        }
        if (actionType.equals("APPEND_VIDEO_LIST"))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Loads a path into the player, records its dimensions and sets up the fit button. If the
     * button is not bound yet, the same setup is deferred through a self-reposting Handler task.
     */
    public void playVideo(String path)
    {
        if (textureVideoView != null)
        {
            textureVideoView.setDataSource(path);
        }
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // This call is outside the try, so a path the retriever rejects throws out of playVideo;
        // mediaClicked makes its call inside its own try.
        mediaMetadataRetriever.setDataSource(path);
        try
        {
            // Float.valueOf throws on a null metadata string; the catch then leaves the width and
            // height from the previous video.
            videoWidth = Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The try is needed only because release is declared to throw IOException.
        try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }

        if (null != mImgFitVid)
        {
            // Append mode goes through updateFitBtnStatus, which also hides the button for square
            // videos or forced center crop; other modes always show the button.
            if (getActivityActionType() == 1)
            {
                updateFitBtnStatus();
            }
            else
            {
                mImgFitVid.setVisibility(View.VISIBLE);

                if(fitVideoEnabled)
                {
                    mImgFitVid.setImageResource(R.drawable.ic_fitted_video);
                    textureVideoView.setScaleType(GalleryVideoView.ScaleType.NONE);
                }
                else
                {
                    mImgFitVid.setImageResource(R.drawable.ic_fullscreen_video_view);
                    textureVideoView.setScaleType(GalleryVideoView.ScaleType.CENTER_CROP);
                }
            }
        }
        else
        {
            final Handler handler = new Handler(); // handler pour attendre que le bouton soit initialisé
            // The task runs on the looper of the thread that called playVideo and checks
            // mImgFitVid on each pass until onViewCreated has bound it.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mImgFitVid == null)
                    {
                        handler.post(this); // on refait un tour de boucle en attendant
                        return;
                    }
                    if (getActivityActionType() == 1)
                    {
                        updateFitBtnStatus();
                    }
                    else
                    {
                        mImgFitVid.setVisibility(View.VISIBLE);
                        if(fitVideoEnabled)
                        {
                            mImgFitVid.setImageResource(R.drawable.ic_fitted_video);
                            textureVideoView.setScaleType(GalleryVideoView.ScaleType.NONE);
                        }
                        else
                        {
                            mImgFitVid.setImageResource(R.drawable.ic_fullscreen_video_view);
                            textureVideoView.setScaleType(GalleryVideoView.ScaleType.CENTER_CROP);
                        }
                    }
                    // Drops any queued copy of this task; the button was handled on this pass, so
                    // the polling loop ends.
                    handler.removeCallbacks(this);
                }
            });
        }
    }
    public static VelderexVideoGalleryChooserFragment newInstance()
    {
        return new VelderexVideoGalleryChooserFragment();
    }

    /**
     * Creates a new player each call and adds it to the image_flipper container. getView() must be
     * non-null, so the call can only happen after onCreateView.
     */
    private void initTextureVideoView()
    {
        tvvRelativeLayout = (RelativeLayout) getView().findViewById(R.id.image_flipper);
        textureVideoView = new GalleryVideoView(getActivity());
        /* Set height of texture video view depending on the size of the display */
        RelativeLayout.LayoutParams relayParams = (RelativeLayout.LayoutParams) tvvRelativeLayout.getLayoutParams();
        // Container height equals display width, making the preview square; the pan bounds in
        // onTouch depend on this.
        relayParams.height = VeldeRexApp.sDisplayWidth;
        tvvRelativeLayout.setLayoutParams(relayParams);
        textureVideoView.setHeighScreen(VeldeRexApp.sDisplayHeight, false, density);
        textureVideoView.setListener(this);
        // With the fragment as listener, the textureVideoView branch of onTouch handles panning.
        textureVideoView.setOnTouchListener  ( this );
        tvvRelativeLayout.addView(textureVideoView);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_video_gallery, container, false);
    }
  /**
   * Does nothing before onViewCreated has created the adapter.
   */
  public void manualSetPlayedVideoId(int videoId)
  {
      if(vgAdapter != null)
      {
          vgAdapter.setSelectedVideoIdManual(videoId);
      }
  }
    /**
     * Places the placeholder, grid and group list in absolute pixels. For example, at density 2 on
     * a 1080x1920 display, toolbarOffset is 100 and widthPlusToolbarOffset is 1180. The grid is
     * then 1920-100-1180 = 640 tall, and the group list's top margin is 1820.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        toolbarOffset = (int) (50f * density);
        widthPlusToolbarOffset = VeldeRexApp.sDisplayWidth+toolbarOffset;
        parentCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        tvvPlaceholder = (RelativeLayout) view.findViewById(R.id.image_flipper_placeholder);
        CoordinatorLayout.LayoutParams cllparams = (CoordinatorLayout.LayoutParams) tvvPlaceholder.getLayoutParams();
        cllparams.height = VeldeRexApp.sDisplayWidth;
        tvvPlaceholder.setLayoutParams(cllparams);
        tvvPlaceholder.setY(toolbarOffset);
        //on set l'adaptateur de la liste de groupes
        galleryGroupsListRecyclerView = (RecyclerViewTransferTouch) view.findViewById(R.id.video_gg_list_rv);
        galleryGroupsListRecyclerView.setVisibility(View.VISIBLE);
        galleryRecyclerView = (RecyclerViewTransferTouch) view.findViewById(R.id.video_gallery_recyclerview);
        grvParams = (CoordinatorLayout.LayoutParams) galleryRecyclerView.getLayoutParams();
        grvParams.topMargin = widthPlusToolbarOffset;
        grvParams.height = VeldeRexApp.sDisplayHeight -toolbarOffset-widthPlusToolbarOffset;
        galleryRecyclerView.setLayoutParams(grvParams);
        // Both adapters start without data; swapCursorInterface and setListViewAdapter supply it
        // later.
        vgAdapter = new VideoGalleryAdapter(getActivity(), null, numOfColumns,this, getActivityActionType());
        galleryRecyclerView.setAdapter(vgAdapter);
        vgglAdapter = new VideoGalleryGroupsListAdapter(null, this,getActivity());
        galleryGroupsListRecyclerView.setAdapter(vgglAdapter);
        groupsListVisible = false;
        galleryRecyclerView.setOnTouchListener(this);
        mImgFitVid = (ImageView) view.findViewById(R.id.btn_fit_screen);
        mImgFitVid.setOnClickListener(this);
        initTextureVideoView();
        galleryGroupsLM = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        galleryRVGridLM = new GridLayoutManager(getActivity(), numOfColumns);
        galleryRVGridLM.setAutoMeasureEnabled(true);
        galleryRecyclerView.setLayoutManager(galleryRVGridLM);
        // The activity's earlier selections are passed in so the grid can show them as already
        // chosen.
        vgAdapter.populateInitialPaths(((VelderexVideoRecordOrGalleryActivity) getActivity()).requestPreviousPathsList());
        galleryGroupsListRecyclerView.setLayoutManager(galleryGroupsLM);
        gglrvParams = (CoordinatorLayout.LayoutParams) galleryGroupsListRecyclerView.getLayoutParams();
        gglrvParams.topMargin = VeldeRexApp.sDisplayHeight - toolbarOffset;
        galleryGroupsListRecyclerView.setLayoutParams(gglrvParams);
        // Starts as -1, meaning no pan has been recorded yet.
        viewportX = -1f;
        viewportY = -1f;
    }
    /**
     * Reloads the grid for the chosen group through the activity, renames the tab, animates its
     * arrow, slides the list away and redraws the list rows.
     */
    @Override
    public void onElementClicked(final String listItem)
    {
        ((VelderexVideoRecordOrGalleryActivity)getActivity()).restartLoader(listItem);
        ((VelderexVideoRecordOrGalleryActivity)getActivity()).changeTabName(listItem);
        ((VelderexVideoRecordOrGalleryActivity)getActivity()).animateTabArrow();
        toggleGroupsListVisibility(false);
        RecyclerView.Adapter recyclerViewAdapter = galleryGroupsListRecyclerView.getAdapter();
        recyclerViewAdapter.notifyDataSetChanged();
    }
    /**
     * A null map is ignored. For example, at density 2, 3 groups give 3*96 = 288 px and 8 groups
     * give 5*96 = 480. Called before onViewCreated, only storedHeight is set (0, since density is
     * still 0), and the dataset is not swapped.
     */
    public void setListViewAdapter(LinkedHashMap groupsMap)
    {
        if(groupsMap != null)
        {
            if(groupsMap.size() <= 5)
            {
                storedHeight = groupsMap.size()*(int)(48f*density);
            }
            else
            {
                storedHeight = (int)(48f*density)*5;
            }
            if(gglrvParams!=null&&galleryGroupsListRecyclerView!=null)
            {
                gglrvParams.height = storedHeight;
                galleryGroupsListRecyclerView.setLayoutParams(gglrvParams);
                vgglAdapter.swapDataset(groupsMap);
            }
        }
    }

    /**
     * Over 500 ms, moves the grid from its current Y to widthPlusToolbarOffset and keeps the
     * placeholder's bottom on the grid's top.
     */
    private void pullDownVideoViewOnPrepare()
    {
        int targetY = widthPlusToolbarOffset;
        int initialY = (int) galleryRecyclerView.getY();
        ValueAnimator valAnim = ValueAnimator.ofInt(initialY, targetY);
        valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                int declaredY = (int) valueAnimator.getAnimatedValue();
                galleryRecyclerView.setY(declaredY);
                // Grid height shrinks as it moves down so its bottom stays fixed.
                grvParams.height = VeldeRexApp.sDisplayHeight-toolbarOffset - (int) galleryRecyclerView.getY();
                galleryRecyclerView.setLayoutParams(grvParams);
                // Placeholder Y is grid Y minus display width; with the grid at 1180 and width
                // 1080 the placeholder sits at 100, just under the toolbar.
                tvvPlaceholder.setY(declaredY - VeldeRexApp.sDisplayWidth);
            }
        });
        valAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                animationIsRunning = true;

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                animationIsRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        valAnim.setDuration(500);
        valAnim.start();
    }


    public void swapCursorInterface(Cursor c)
    {
        // Ignored until onViewCreated creates the adapter; checkAdapterNotNull lets callers test
        // for that first.
        if (vgAdapter != null)
        {
            vgAdapter.changeCursor(c);
        }
    }
    public boolean checkAdapterNotNull() {
        return vgAdapter != null;
    }

    /**
     * Needs a live player; after stopVideoViewForFinish the field is null.
     */
    public void onUnselected() {
        textureVideoView.setHidden(true);
        textureVideoView.stop();
    }

    /**
     * Resumes the preview and flips the group list, so selecting this tab again opens or closes
     * the list.
     */
    public void onReselected() {
        textureVideoView.play();
        toggleGroupsListVisibility(!groupsListVisible);
    }
    /**
     * Animates the list's top margin between its hidden and shown positions. Both ends are fixed,
     * so a toggle starts from the far end rather than from the current margin.
     */
    public void toggleGroupsListVisibility(boolean shouldShow)
    {
        // hiddenTopMargin is the list's topMargin when hidden, as set in onViewCreated. Shown
        // means storedHeight higher.
        int hiddenTopMargin = (VeldeRexApp.sDisplayHeight-(int)(50f*density));
        int startY;
        int targetY;
        if(shouldShow)
        {
            startY = hiddenTopMargin;
            // For example, with height 1920, density 2 and storedHeight 288, the list animates
            // from 1820 up to 1532.
            targetY = hiddenTopMargin-storedHeight;
        }
        else
        {
            startY = hiddenTopMargin-storedHeight;
            targetY = hiddenTopMargin;
        }
        ValueAnimator vAnim = ValueAnimator.ofInt(startY, targetY);
        vAnim.setDuration(ANIMATION_DURATION_MILLIS);
        vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int top = (Integer) animation.getAnimatedValue();
                gglrvParams.topMargin = top;
                galleryGroupsListRecyclerView.setLayoutParams(gglrvParams);
            }
        });
        vAnim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {

            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        // While the pull-down runs, no animation starts and groupsListVisible stays as it was.
        if (!animationIsRunning)
        {
            vAnim.start();
            // The flag changes when the animation starts, not when it finishes.
            groupsListVisible = shouldShow;
        }
    }
    public boolean isGListVisible()
    {
        return groupsListVisible;
    }

    /**
     * Returns true only for events on the player, which consumes them. Grid events return false,
     * so the RecyclerView still scrolls as the fragment moves it.
     */
    @Override
    public boolean onTouch (View view, MotionEvent ev )
    {
        if ( view == galleryRecyclerView)
        {
            switch (ev.getAction ()){
                case MotionEvent.ACTION_MOVE:
                {
                    // Dragging can begin when the finger is at or above the grid's top, or when
                    // the grid is scrolled to the top with row 0 flush and the preview not fully
                    // shown, and only if the drag has not already been authorized.
                    if ( (ev.getY()<=0 || galleryRVGridLM.findFirstVisibleItemPosition() == 0 &&
                            galleryRVGridLM.findViewByPosition(0).getTop() == 0 &&
                            galleryRecyclerView.getY ()< widthPlusToolbarOffset)
                            && galleryRecyclerView.isParentViewAuthorized ()==false )
                    {
                        if(!additionalCheck)
                        {
                            // The first qualifying move sets the base Y that later moves are
                            // measured from.
                            incidenceY = (int) ev.getY();
                            if(incidenceY<0)incidenceY=0;
                            additionalCheck = true;
                        }
                        else
                        {
                            // Dragging is authorized only after the finger moves more than 27dp
                            // below the base (54 px at density 2), or at or above the grid's top.
                            if(ev.getY()> incidenceY + ((int)(27f * density)))
                            {
                                //que si on va vers le bas
                                galleryRecyclerView.setParentViewIsAuthorized ( true );
                            }
                            else if (ev.getY()<=0)
                            {
                                galleryRecyclerView.setParentViewIsAuthorized ( true );
                            }
                        }
                    }
                    if ( galleryRecyclerView.isParentViewAuthorized ())
                    {
                        int oYColposToUpdate = (int) galleryRecyclerView.getY();
                        int oYplaceToUpdate = (int) tvvPlaceholder.getY();
                        int oY = (int)ev.getY();
                        // Event Y is relative to the grid, which moves with each event, so this
                        // difference is the finger's movement since the last move relative to the
                        // base, added to the current position.
                        int oYOffset = oY-incidenceY;
                        int wYOffset = oYOffset+oYColposToUpdate;
                        // A move that would put the grid above toolbarOffset or below
                        // widthPlusToolbarOffset is dropped for that event rather than clamped to
                        // the limit.
                        if(wYOffset < toolbarOffset || wYOffset > widthPlusToolbarOffset)
                        {
                            oYOffset = 0;
                        }
                        galleryRecyclerView.setY(oYColposToUpdate + oYOffset);
                        grvParams.height = VeldeRexApp.sDisplayHeight-toolbarOffset - (int) galleryRecyclerView.getY();
                        galleryRecyclerView.setLayoutParams(grvParams);
                        tvvPlaceholder.setY(oYplaceToUpdate + oYOffset);
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                {
                    int targetY;
                    // A drag that started inside the grid always snaps the preview fully open.
                    // Otherwise the grid collapses to 100dp (200 px at density 2) if it is above
                    // the open position, or returns to that position.
                    if ( incidenceY>0)
                    {
                        targetY = widthPlusToolbarOffset;
                    }
                    else
                    {
                        if(galleryRecyclerView.getY() < widthPlusToolbarOffset)
                        {
                            //on remonte
                            targetY = (int)(100f*density);
                        }
                        else
                        {
                            //on redescend
                            targetY=widthPlusToolbarOffset;
                        }
                    }
                    // Only an authorized drag animates; the flags below reset for every gesture.
                    if ( galleryRecyclerView.isParentViewAuthorized () )
                    {
                        ValueAnimator valAnim = ValueAnimator.ofInt ( (int)galleryRecyclerView.getY(), targetY );
                        valAnim.addUpdateListener ( new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate ( ValueAnimator valueAnimator)
                            {
                                int declaredY = (int) valueAnimator.getAnimatedValue();
                                galleryRecyclerView.setY(declaredY);
                                grvParams.height = VeldeRexApp.sDisplayHeight-toolbarOffset - (int) galleryRecyclerView.getY();
                                galleryRecyclerView.setLayoutParams(grvParams);
                                tvvPlaceholder.setY(declaredY - VeldeRexApp.sDisplayWidth);
                            }
                        } );
                        valAnim.addListener ( new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart ( Animator animator )
                            {

                            }
                            @Override
                            public void onAnimationEnd ( Animator animator )
                            {
                                // With the grid at 200 and width 1080 the placeholder sits at
                                // -880, so the preview is paused; at 1180 it sits at 100 and
                                // plays.
                                if ( tvvPlaceholder.getY() < 0){
                                    textureVideoView.pause();
                                }
                                else
                                {
                                    textureVideoView.play();
                                }
                            }
                            @Override
                            public void onAnimationCancel ( Animator animator )
                            {

                            }
                            @Override
                            public void onAnimationRepeat ( Animator animator )
                            {

                            }
                        }
                        );
                        valAnim.setDuration ( 500 );
                        valAnim.start();
                    }
                    additionalCheck = false;
                    galleryRecyclerView.setParentViewIsAuthorized ( false );
                }
                break;
            }
        }
        else if ( view == textureVideoView)
        {
            // Panning applies only in crop mode with a non-square video; otherwise the event is
            // not consumed.
            if ( !fitVideoEnabled && !(videoWidth == videoHeight) )
            {
                switch (ev.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        ((VelderexVideoRecordOrGalleryActivity) getActivity()).requestDisallowInterceptTouchEv ( true );
                        textureVideoViewPreviousX = ev.getX ();
                        textureVideoViewPreviousY = ev.getY ();
                        Matrix lastMatrix = new Matrix ();
                        textureVideoView.getTransform ( lastMatrix );
                        textureVideoViewLastMatrix = lastMatrix;
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                    {
                        ((VelderexVideoRecordOrGalleryActivity) getActivity()).requestDisallowInterceptTouchEv ( true );
                        // Delta from the down point; applying it to the down-time snapshot means
                        // moves do not accumulate rounding.
                        float motionX = ev.getX() - textureVideoViewPreviousX;
                        float motionY = ev.getY() - textureVideoViewPreviousY;
                        Matrix transformMatrix = new Matrix();
                        transformMatrix.set(textureVideoViewLastMatrix);
                        transformMatrix.postTranslate(motionX, motionY);
                        textureVideoView.setTransform(transformMatrix);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    {
                        ((VelderexVideoRecordOrGalleryActivity) getActivity()).requestDisallowInterceptTouchEv ( false );
                        final Matrix finalTransformMat = new Matrix();
                        textureVideoView.getTransform(finalTransformMat);
                        ViewParent vP = textureVideoView.getParent();
                        vP.requestDisallowInterceptTouchEvent(false);
                        // on calcule la valeur des translations y et x, ajouté au currentMatrix on devrait avoir un x et y finaux

                        float[] matrixVals = new float[9];
                        finalTransformMat.getValues(matrixVals);

                        float translationx;
                        float translationy;
                        // MTRANS_X is the x translation and MSCALE_X the x scale. A positive
                        // translation leaves a gap on the left edge, so the animation shifts it
                        // back to 0. Below -W*(scale-1), the right edge shows a gap. With W 1080,
                        // scale 1.5 and translation -700, the bound is -540, so the correction is
                        // +160.
                        if (matrixVals[Matrix.MTRANS_X] > 0)
                        {
                            translationx = -matrixVals[Matrix.MTRANS_X];
                        }
                        else if (matrixVals[Matrix.MTRANS_X] < -VeldeRexApp.sDisplayWidth * (matrixVals[Matrix.MSCALE_X] - 1))
                        {
                            translationx = -VeldeRexApp.sDisplayWidth * (matrixVals[Matrix.MSCALE_X] - 1) - matrixVals[Matrix.MTRANS_X];
                        }
                        else translationx = 0;
                        // The vertical bound also uses display width, because the preview
                        // container is display width tall.
                        if (matrixVals[Matrix.MTRANS_Y] > 0)
                        {
                            translationy = -matrixVals[Matrix.MTRANS_Y];
                        }
                        else if (matrixVals[Matrix.MTRANS_Y] < -VeldeRexApp.sDisplayWidth * (matrixVals[Matrix.MSCALE_Y] - 1))
                        {
                            translationy = -VeldeRexApp.sDisplayWidth * (matrixVals[Matrix.MSCALE_Y] - 1) - matrixVals[Matrix.MTRANS_Y];
                        }
                        else translationy = 0;
                        // Both animators run from 0 to their correction over 150 ms; the Y
                        // listener applies them together as a translation of the release-time
                        // matrix.
                        ValueAnimator xAnimator = ValueAnimator.ofFloat(0,translationx);
                        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate(ValueAnimator va)
                            {
                                animatedX = (float) va.getAnimatedValue();
                            }
                        });

                        ValueAnimator yAnimator = ValueAnimator.ofFloat(0,translationy);
                        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                        {
                            // Allocated once per animator and reused for every frame.
                            Matrix offsetTransformMat = new Matrix();
                            @Override
                            public void onAnimationUpdate(ValueAnimator va)
                            {

                                animatedY = (float) va.getAnimatedValue();
                                offsetTransformMat.set(finalTransformMat);
                                offsetTransformMat.postTranslate(animatedX, animatedY);
                                if(textureVideoView != null)
                                {
                                    textureVideoView.setTransform(offsetTransformMat);
                                }

                            }
                        });
                        AnimatorSet animSetXY = new AnimatorSet();
                        animSetXY.playTogether(xAnimator, yAnimator);
                        animSetXY.setDuration(150);
                        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
                        animSetXY.addListener(new Animator.AnimatorListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator)
                            {
                                    // Converts the settled translation into video pixels. For
                                    // example, a translation of -540 on a 1920-wide video and a
                                    // 1080-wide display gives 540*1920/1080 = 960. A positive
                                    // translation gives 0.
                                    Matrix testMatrix = new Matrix();
                                    textureVideoView.getTransform(testMatrix);
                                    float[] matrixValues = new float[9];
                                    testMatrix.getValues(matrixValues);
                                    viewportX = (-matrixValues[Matrix.MTRANS_X]<0)?0:-matrixValues[Matrix.MTRANS_X];
                                    viewportX *= videoWidth;
                                    viewportX /= VeldeRexApp.sDisplayWidth;
                                    viewportY = (-matrixValues[Matrix.MTRANS_Y]<0)?0:-matrixValues[Matrix.MTRANS_Y];
                                    viewportY *= videoHeight;
                                    viewportY /= VeldeRexApp.sDisplayWidth;
                                // Coordinates are stored only when the activity has an action set
                                // and the path is already in its list, at the index verifyIndex
                                // returns.
                                if( ((VelderexVideoRecordOrGalleryActivity)getActivity()).action!=null&&((VelderexVideoRecordOrGalleryActivity)getActivity()).checkIfPathExists ( currentMediaPath ) )
                                {
                                    int indexMediaPath = ((VelderexVideoRecordOrGalleryActivity)getActivity()).verifyIndex ( currentMediaPath );
                                    ((VelderexVideoRecordOrGalleryActivity) getActivity()).replaceCoords( indexMediaPath, new float[]{ viewportX, viewportY } );
                                }
                                // Removes this listener after it has run once.
                                animator.removeAllListeners();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation)
                            {
                                animation.removeAllListeners();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation)
                            {

                            }
                        });
                        animSetXY.start();
                    }
                    break;
                }
            }
            else
            {
                return false;
            }
        }
        return view == textureVideoView ;
    }

    @Override
        public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds and reloads the player when it was released, as after stopVideoViewForFinish or
     * onDestroy; otherwise reapplies the screen width and fit state.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (textureVideoView == null)
        {
            initTextureVideoView();
            playVideo(currentMediaPath);
        }
        else
        {
            textureVideoView.setWidthScreen(VeldeRexApp.sDisplayWidth);
            updateFitBtnStatus();
        }
    }
    /**
     * Uses mImgFitVid and textureVideoView directly, so both must be set. A square video or forced
     * center crop hides the button and uses CENTER_CROP whatever fitVideoEnabled holds.
     */
    public void updateFitBtnStatus()
    {
        if (videoHeight == videoWidth || ((VelderexVideoRecordOrGalleryActivity) getActivity()).isForceCenterCrop())
        {
            mImgFitVid.setVisibility(View.GONE);
            textureVideoView.setScaleType(GalleryVideoView.ScaleType.CENTER_CROP);
        }
        else
        {
            mImgFitVid.setVisibility(View.VISIBLE);
            if (fitVideoEnabled)
            {
                mImgFitVid.setImageResource(R.drawable.ic_fitted_video);
                textureVideoView.setScaleType(GalleryVideoView.ScaleType.NONE);
            }
            else
            {
                mImgFitVid.setImageResource(R.drawable.ic_fullscreen_video_view);
                textureVideoView.setScaleType(GalleryVideoView.ScaleType.CENTER_CROP);
            }
        }
    }
    /**
     * -1 until a pan settles after the latest selection.
     */
    public float getViewportX()
    {
        return viewportX;
    }
    public float getViewportY()
    {
        return viewportY;
    }

    @Override
    public void onStop()
    {
        // Stops the player but keeps it, so onResume takes the branch that reapplies settings
        // instead of rebuilding it.
        super.onStop();
        if (textureVideoView != null)
        {
            textureVideoView.stop();
        }
    }

    /**
     * Reports success to the activity, slides the grid down so the preview shows, and starts
     * playback.
     */
    @Override
    public void onVideoPrepared()
    {
        ((VelderexVideoRecordOrGalleryActivity)getActivity()).manageVideoPrepareSuccess();
        pullDownVideoViewOnPrepare();
        textureVideoView.play();
    }

    @Override
    public void onVideoEnd()
    {
        // Calls play again when playback ends.
        if (textureVideoView != null)
        {
            textureVideoView.play();
        }
    }

    @Override
    public void onVideoError(int what, int extra)
    {
        ((VelderexVideoRecordOrGalleryActivity)getActivity()).manageVideoPlaybackError();
        Toast.makeText(getActivity(), getString(R.string.error_video_not_supported), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets pan and fit state, loads the path and records the selection. In single mode
     * (numOfMedias 0) the path becomes the chosen one and the result is always true; with 1 it
     * goes to manageVideosResultList, and the result is whether the path is now in the activity's
     * list.
     */
    @Override
    public boolean mediaClicked(final Long id, final String dataPath, int numOfMedias) throws IOException
    {
        viewportX = -1f;
        viewportY = -1f;
        fitVideoEnabled = false;
        textureVideoView.setDataSource(dataPath);
        currentMediaPath = dataPath;
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        // An exception from probing the path or from playVideo lands in the catch, which shows a
        // toast and reports false.
        try
        {
            mmr.setDataSource(currentMediaPath);
            playVideo(currentMediaPath);
        }
        catch (Exception ex)
        {
            Toast.makeText(getActivity(), getString(R.string.error_video_not_supported), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            mmr.release();
            return false;
        }
        mmr.release();
        if(numOfMedias==0)
        {
            ((VelderexVideoRecordOrGalleryActivity) getActivity()).setChosenVideoPath ( dataPath);
        }
        else if(numOfMedias==1)
        {
            if ( dataPath != null)
            {
                ((VelderexVideoRecordOrGalleryActivity) getActivity()).manageVideosResultList ( dataPath );
            }
        }
        // Redraws the grid so the selection state shows.
        vgAdapter.notifyDataSetChanged();
        return (numOfMedias == 0) || (((VelderexVideoRecordOrGalleryActivity)getActivity()).checkIfPathExists (currentMediaPath));
    }
    /**
     * Nulls the player after releasing it, so onResume builds a new one.
     */
    public void stopVideoViewForFinish()
    {
        if (textureVideoView != null) {
            textureVideoView.stop();
            textureVideoView.release();
            textureVideoView = null;
        }
    }
    public void setCurrentMediaPath ( String path )
    {
        currentMediaPath = path;
    }

    @Override
    public void onClick(View v)
    {
        // Only a selected path can be toggled; the data source is reloaded before the new scale
        // type is applied and playback restarts.
        if(v == mImgFitVid)
        {
            if( currentMediaPath != null && !currentMediaPath.isEmpty() )
            {
                fitVideoEnabled =! fitVideoEnabled;
                textureVideoView.setDataSource(currentMediaPath);
                if(fitVideoEnabled)
                {
                    mImgFitVid.setImageResource(R.drawable.ic_fitted_video);
                    textureVideoView.setScaleType(GalleryVideoView.ScaleType.NONE);
                    textureVideoView.play();
                }
                else
                {
                    mImgFitVid.setImageResource(R.drawable.ic_fullscreen_video_view);
                    textureVideoView.setScaleType(GalleryVideoView.ScaleType.CENTER_CROP);
                    textureVideoView.play();
                }
                textureVideoView.invalidate();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the player and clears the field so later calls see no stale view.
        if (textureVideoView != null) {
            textureVideoView.release();
            textureVideoView = null;
        }
    }
}
