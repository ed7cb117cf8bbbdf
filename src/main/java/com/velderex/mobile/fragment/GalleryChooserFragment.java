/*
 * Lets the user pick device images from the MediaStore, either a single picture (mode 0) or
 * several for a collage (mode 1), inside a PictureEditorActivity. A CursorLoader lists images
 * newest first, filtered by the folder name held in the activity's chosenBucket. onLoadFinished
 * hands each cursor to the child all-images list fragment, found by tag in mode 0 or as pager page
 * 0 in mode 1. Each load also starts PopulateFolderListTask, which shows the folder list cached in
 * a serialized file and, on the activity's first start only, queries the distinct folder names and
 * rewrites the cache when they differ. In mode 1 a horizontal strip of rotated thumbnails mirrors
 * the chosen images; it is copied out in onStop and rebuilt in onResume.
 */
package com.velderex.mobile.fragment;

import android.animation.ValueAnimator;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.adapter.AllOrChosenRVsPagerAdapter;
import com.velderex.mobile.adapter.GalleryChooserAdapter;
import com.velderex.mobile.adapter.GalleryCollageAdapter;
import com.velderex.mobile.adapter.GalleryCollageAdapter.CollageImage;
import com.velderex.mobile.adapter.GalleryCollageAdapter.CollageSelectedListener;
import com.velderex.mobile.imageeditor.ImageFrameView;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Serves as its own loader callbacks, as click listener for the mode 0 folder bar, and as collage
 * listener, passing collage picks up to the activity.
 */
public class GalleryChooserFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                       View.OnClickListener,
                                                                       CollageSelectedListener {
    /**
     * The same id goes to initLoader and restartLoader, so choosing another folder replaces the
     * existing loader instead of adding a second one.
     */
    private int LOADER_ID = 10000;
    /**
     * The getters below return these lists themselves rather than copies, so other classes edit
     * the selection in place; this class reads selectedMediaIds only to decide whether the strip
     * or the frame editor shows first.
     */
    private List<Long> selectedMediaIds = new Vector<>();
    private List<String> selectedFilePaths = new Vector<>();
    /**
     * Holds mediaId and path copies taken in onStop; initMultipleChoiceMode and onResume replay
     * them through addCollage so the strip outlives the adapter being dropped.
     */
    private List<CollageImage> lastCollageImages = new Vector<>();

    private TextView frameDesc;

    private ImageFrameView rootFrameView;

    private RecyclerView collageRV;
    private LinearLayout pictEditor;

    /**
     * 0 means single choice and 1 means multiple choice. Views that belong to the other mode are
     * never looked up, so their fields stay null; every method that touches them checks mode
     * first.
     */
    private int mode;
    private GalleryCollageAdapter collageAdapter;
    private GalleryChooserAdapter galleryAdapter;
    private AllOrChosenRVsPagerAdapter recyclerViewPagerAdapter;
    private TabLayout recyclerViewPagerTabLayout;
    private ViewPager recyclerViewPager;

    private LinkedHashMap<String,Integer> datasetForFolderListAdapter = new LinkedHashMap<>();

    private PopulateFolderListTask populateFolderListTask;

    public int getMode() {
        return mode;
    }

    /**
     * Assigned in onActivityCreated; both bucket list file methods build their path from it, so
     * they only work once that has run, which holds because the task that calls them starts only
     * after the loader delivers.
     */
    private String cacheDirPath;

    /**
     * The file is deleted first because the stream below opens in append mode. Without the delete,
     * a second serialized list would follow the old one, and readBucketList would keep returning the
     * first, stale list.
     */
    private void writeBucketList(ArrayList<String> bucketList){
        FileOutputStream fos = null;
        try{
            File file = new File(cacheDirPath +"/bucketList" + ".map");
            if(file.exists()){
                file.delete();
            }
            fos = new FileOutputStream(new File(cacheDirPath + "/bucketList" + ".map"),true);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(bucketList);
            oos.close();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            try{
                if(fos != null){
                    fos.close();
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deserializes the one ArrayList that writeBucketList stores. It returns null when the file is
     * missing, cannot be read or holds another type, and PopulateFolderListTask treats null as
     * having no cached list.
     */
    private ArrayList<String> readBucketList(){
        FileInputStream fis = null;
        ObjectInputStream is = null;
        try{
            fis = new FileInputStream(new File(cacheDirPath +"/bucketList" + ".map"));
            is = new ObjectInputStream(fis);
            return (ArrayList<String>) is.readObject();
        }catch (ClassNotFoundException | IOException |ClassCastException e){
            e.printStackTrace();
        }finally {
            try{
                if(fis != null){
                    fis.close();
                }
                if(is != null){
                    is.close();
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        return null;
    }

    public List<Long> getSelectedMediaIds() { return selectedMediaIds; }

    public List<String> getSelectedFilePaths() { return selectedFilePaths; }

    private String cursorSelectionParam = VeldeRexApp.getStringWithAppContext(R.string.gallery_chooser_all_images_txt);

    /**
     * True in mode 1 from the moment initMultipleChoiceMode or onResume builds the adapter until
     * onStop clears it; in mode 0 it is always false.
     */
    public boolean isGCANotNull(){
        return this.collageAdapter != null;
    }

    public GalleryCollageAdapter getCollageAdapter() {
        return collageAdapter;
    }

    /**
     * The mode goes into the arguments under choice_mode so onCreateView can read it again when
     * the fragment is recreated; 0 selects single choice and 1 selects multiple choice.
     */
    public static GalleryChooserFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt("choice_mode", mode);
        GalleryChooserFragment galleryChooserFragment = new GalleryChooserFragment();
        galleryChooserFragment.setArguments(args);

        return galleryChooserFragment;
    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cursorSelectionParam = getString(R.string.gallery_chooser_all_images_txt);
        mode = getArguments().getInt("choice_mode");
        View view;
        if(mode == 1) {
            view = inflater.inflate(R.layout.fragment_gallery_chooser_pict_editor, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_gallery_chooser, container, false);
        }

        // Excludes images whose path holds a cache folder followed by a dot-prefixed name. For
        // example, /storage/emulated/0/app/cache/.tmp.jpg is hidden, but
        // /storage/emulated/0/DCIM/cache/photo.jpg stays.
        cursorSelectionParam = "_data NOT LIKE '%"+ File.separator + "cache"+ File.separator +".%'";

        // Both layouts must contain HomeToolbar and the host must be an AppCompatActivity, or the
        // cast and the action bar call fail.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.HomeToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(mode == 0){
            toolbar.setTitle(R.string.toolbar_title);
        }
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("gallery chooser");
        AnalyticsUtils.tagScreen(getActivity(), "GalleryChooser");

        // Any mode other than 0 takes the multiple-choice setup, which expects the views from the
        // pict editor layout.
        if(mode == 0){
            initSingleChoiceMode(view);
        } else {
            initMultipleChoiceMode(view);
        }
    }


    private FrameLayout fragmentPlaceholder;
    private RelativeLayout folderSelector;
    private TextView folderSelectorLabel;
    private ImageView folderSelectorArrow;
    private int pagerHeight;

    private void initSingleChoiceMode(View view) {
        fragmentPlaceholder = (FrameLayout) view.findViewById(R.id.frag_placeholder);

                                                            //id del container                         tag
        getChildFragmentManager().beginTransaction().add(R.id.frag_placeholder,GalleryChooserAllImagesRVFragment.newInstance(),"GalleryChooserAllImagesRVFragment").commit();

        folderSelector = (RelativeLayout) view.findViewById(R.id.folderSelector);
        folderSelectorLabel = (TextView) view.findViewById(R.id.folderName);
        folderSelectorArrow = (ImageView) view.findViewById(R.id.folderArrow);

        // Taps on the folder bar arrive in onClick, which toggles the folder list and turns the
        // arrow.
        folderSelector.setOnClickListener(this);
    }


    private void initMultipleChoiceMode(View view) {
        frameDesc = (TextView) view.findViewById(R.id.frameDescTxt);

        recyclerViewPagerTabLayout = (TabLayout) view.findViewById(R.id.galleryChooserTabLayout);
        recyclerViewPager = (ViewPager) view.findViewById(R.id.gridsViewPager);
        recyclerViewPagerAdapter = new AllOrChosenRVsPagerAdapter(getChildFragmentManager());
        recyclerViewPager.setAdapter(recyclerViewPagerAdapter);
        pagerHeight = recyclerViewPager.getMeasuredHeight();

        // setup collage
        collageRV = (RecyclerView) view.findViewById(R.id.collageRV);
        collageRV.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        collageRV.setLayoutManager(mLayoutManager);

        // Converts density-independent sizes to pixels. On a screen with density 3.0, dp100 is 300
        // px and dp2 is 6 px; these become the thumbnail size and spacing in the strip, and dp100
        // also sizes the root frame.
        int dp100 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        int dp2 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        collageAdapter = new GalleryCollageAdapter(dp100, dp2, this);
        collageRV.setAdapter(collageAdapter);
        collageRV.setVisibility(View.INVISIBLE);

        rootFrameView = new ImageFrameView(getActivity(), null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp100,dp100);
        rootFrameView.setLayoutParams(lp);
        rootFrameView.setRoot(true);

        // Builds an android.resource URI of the form package/type/entry so that ImageFrameView can
        // load the drawable as it would a file URI.
        final Uri rootFrameImageUri = Uri.parse("android.resource://" + getResources().getResourcePackageName(R.drawable.ic_photo_purple_900_36dp)
                + '/' + getResources().getResourceTypeName(R.drawable.ic_photo_purple_900_36dp)
                + '/' + getResources().getResourceEntryName(R.drawable.ic_photo_purple_900_36dp));
        ViewTreeObserver vto = rootFrameView.getViewTreeObserver();
        // The image is set just before the first draw, when the frame has already been laid out;
        // the listener removes itself first so this runs only once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootFrameView.getViewTreeObserver().removeOnPreDrawListener(this);
                rootFrameView.setImage(rootFrameImageUri, null, true);

                return true;
            }
        });

        int dp4= getResources().getDimensionPixelSize(R.dimen.multiselection_frame_padding);
        pictEditor = (LinearLayout) view.findViewById(R.id.pictEditor);
        pictEditor.setPadding(dp4,dp4,dp4,dp4);
        pictEditor.setBackgroundColor(Color.WHITE);
        pictEditor.addView(rootFrameView);
        // The frame editor shows while nothing is selected and the strip shows once there is a
        // selection; showFrameEditor and showCollageStrip later switch between the same two views.
        if(selectedMediaIds.size() == 0) {
            collageRV.setVisibility(View.INVISIBLE);
            pictEditor.setVisibility(View.VISIBLE);
        } else {
            collageRV.setVisibility(View.VISIBLE);
            pictEditor.setVisibility(View.INVISIBLE);
        }

        // Restores the strip from the copies taken in onStop, after the new adapter exists;
        // otherwise addCollage would return false.
        if(lastCollageImages != null) {
            for(CollageImage collageImage : lastCollageImages) {
                addCollage(collageImage.getMediaId(), collageImage.getFilePath());
            }
        }


        recyclerViewPagerTabLayout.setupWithViewPager(recyclerViewPager);
        // animateTabArrow later finds the view with android.R.id.icon inside this custom tab view
        // and rotates it.
        recyclerViewPagerTabLayout.getTabAt(0)
                .setCustomView(R.layout.layout_tab_dropdown)
                .setText(VeldeRexApp.getInstance().getApplicationContext().getString(R.string.gallery_chooser_all_images_txt))
                .setIcon(R.drawable.ic_action_arrow_drop_down);
        recyclerViewPagerTabLayout.getTabAt(1)
                .setText(getString(R.string.gallery_chooser_chosen_images_txt));
        // Only a repeat tap on the already selected all-images tab matters: it turns the arrow and
        // lets the child fragment toggle its folder list.
        recyclerViewPagerTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) { }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Fragment item = recyclerViewPagerAdapter.getItem(0);
                if(item instanceof GalleryChooserAllImagesRVFragment) {
                    GalleryChooserAllImagesRVFragment allImgRVF = (GalleryChooserAllImagesRVFragment) item;
                    if(tab.getPosition() == 0) {
                        animateTabArrow();
                        allImgRVF.onReselected();
                    }
                }
            }
        });
    }


    @Override public void onResume() {
        super.onResume();

        // onStop nulls the adapter, so on return in mode 1 a new one is made at the same pixel
        // sizes and the saved images are added back. On first creation initMultipleChoiceMode has
        // already built it, so this block is skipped.
        if((mode == 1) && (collageAdapter == null)) {
            int dp100 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
            int dp2 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            collageAdapter = new GalleryCollageAdapter(dp100, dp2, this);
            collageRV.setAdapter(collageAdapter);
            for(CollageImage collageImage : lastCollageImages) {
                addCollage(collageImage.getMediaId(), collageImage.getFilePath());
            }
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {

        // Must precede initLoader, since the cached folder list path depends on it.
        cacheDirPath = (new FileCache(getActivity())).getCacheDir();

        PictureEditorActivity pictureEditorActivity = (PictureEditorActivity) getActivity();
        // chosenBucket must not be null, because equals is called on it next.
        String bucket = pictureEditorActivity.chosenBucket;

        // The label or tab text is set before the load, so the chosen folder shows while images
        // are still loading.
        changeTabName(bucket);
        String bucketSelection = null;
        if(!bucket.equals(VeldeRexApp.getInstance().getApplicationContext().getString(R.string.gallery_chooser_all_images_txt))){
            // sqlEscapeString quotes the name and doubles inner quotes; a folder named Tom's
            // becomes 'Tom''s', so the name cannot break the SQL.
            bucketSelection = "bucket_display_name = "+DatabaseUtils.sqlEscapeString(bucket);
        }
        if(bucketSelection == null){
            cursorSelectionParam = "_data NOT LIKE '%"+ File.separator + "cache"+ File.separator +".%'";
        } else{
            cursorSelectionParam = "_data NOT LIKE '%"+ File.separator + "cache"+ File.separator +".%' AND " +  bucketSelection;
        }

        // onCreateLoader reads cursorSelectionParam, so it has to be set above before this call.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * BUCKET_DISPLAY_NAME is in the projection because the folder filter in cursorSelectionParam
     * names that column; results come newest first by DATE_ADDED.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };

        return new CursorLoader(
                getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                cursorSelectionParam,
                null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
    }

    /**
     * Finds the all-images list by mode, replaces any running folder task with a new one for this
     * cursor, then swaps the cursor into the list.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        Fragment item;
        if(mode == 1){
            item = recyclerViewPagerAdapter.getItem(0);
        }else {
            item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        }
        if(item instanceof GalleryChooserAllImagesRVFragment) {
            GalleryChooserAllImagesRVFragment allImgRVF = (GalleryChooserAllImagesRVFragment) item;
            if(allImgRVF != null && allImgRVF.checkAdapterNotNull()) {
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the older
                // task can no longer write the cache or reset the folder list after the new one
                // starts.
                if(populateFolderListTask != null && populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING) {
                    populateFolderListTask.cancel(true);
                }
                populateFolderListTask = new PopulateFolderListTask(data, allImgRVF);
                populateFolderListTask.execute();

                // The task is started first so that its onPreExecute shows the cached folder list
                // on the main thread before the image grid changes.
                allImgRVF.swapCursor(data);
            } else{
                // retry until the child fragment's adapter is ready
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override public void run() {
                        GalleryChooserAllImagesRVFragment allImgRVF;
                        // This recheck casts without instanceof, so page 0 or the tagged fragment
                        // must be a GalleryChooserAllImagesRVFragment or null.
                        allImgRVF = (GalleryChooserAllImagesRVFragment) (mode == 1 ? recyclerViewPagerAdapter.getItem(0) : getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment"));
                        if(allImgRVF != null && allImgRVF.checkAdapterNotNull()) {
                            if(populateFolderListTask != null && populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING) {
                                populateFolderListTask.cancel(true);
                            }
                            populateFolderListTask = new PopulateFolderListTask(data, allImgRVF);
                            populateFolderListTask.execute();

                            allImgRVF.swapCursor(data);
                            handler.removeCallbacks(this);
                        } else{
                            handler.postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Returns false without changing anything when the activity is inactive, when the adapter is
     * null between onStop and onResume, or when no thumbnail can be loaded; in that last case a
     * generic error toast is shown.
     */
    private boolean addCollage(Long mediaId, String path) {
        if(!isActivityActive() || collageAdapter == null) {
            return false;
        }
        ImageUtils imgUtils = new ImageUtils(getContext());
        // The EXIF orientation is read from the file path because the MediaStore thumbnail may not
        // be rotated the same way as the photo.
        int orientation = imgUtils.getExifOrientation(path);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inSampleSize 2 asks the decoder for half the width and half the height, so a 512x384
        // mini thumbnail would come back at 256x192.
        opt.inSampleSize = 2;
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, opt);
        if(bitmap == null) {
            showToast(getString(R.string.generic_error), Toast.LENGTH_LONG);
            return false;
        } else {
            bitmap = imgUtils.updateBitmapOrientation(bitmap, orientation);
        }
        collageAdapter.addBitmap(mediaId, bitmap, path);
        return true;
    }

    /**
     * Copies each image's mediaId and path into fresh CollageImage objects, then drops both
     * adapters. addCollage refuses work until onResume or a new view rebuilds the collage adapter.
     */
    @Override public void onStop() {
        super.onStop();
        if(collageAdapter != null) {
            List<CollageImage> ci = collageAdapter.getCollageImages();
            lastCollageImages.clear();
            for(CollageImage value : ci) {
                CollageImage collageImage = new CollageImage();
                collageImage.setFilePath(value.getFilePath());
                collageImage.setMediaId(value.getMediaId());
                lastCollageImages.add(collageImage);
            }
        }
        collageAdapter = null;
        galleryAdapter = null;
    }

    /**
     * Forwarded only when the activity is active and implements the listener; otherwise the pick
     * is dropped.
     */
    @Override public void onCollageSelected(String collageName, String[] filePaths) {
        if(isActivityActive() && (getActivity() instanceof CollageSelectedListener)) {
            ((CollageSelectedListener)getActivity()).onCollageSelected(collageName, filePaths);
        }
    }

    /**
     * Mode 1 only, since the strip, the frame editor and the description view exist only there.
     */
    public void showFrameEditor() {
        collageRV.setVisibility(View.INVISIBLE);
        pictEditor.setVisibility(View.VISIBLE);
        frameDesc.setText(R.string.chooser_white_desc_txt);
    }

    public void showCollageStrip() {
        collageRV.setVisibility(View.VISIBLE);
        pictEditor.setVisibility(View.INVISIBLE);
        frameDesc.setText(R.string.chooser_white_desc_txt_black);
    }

    // public proxy for addCollage
    public boolean addCollegeCFragInterface(long mediaId, String path) {
        return addCollage(mediaId, path);
    }

    /**
     * Refreshes the chosen-images page adapter and then the all-images page so both reflect the
     * current selection lists. Mode 1 only, because the pager adapter is null in mode 0.
     */
    public void updateSelectedIdsList(){
        Fragment selectedItem = recyclerViewPagerAdapter.getItem(1);
        Fragment allItem = recyclerViewPagerAdapter.getItem(0);
        if(selectedItem instanceof GalleryChooserSelectedImagesRVFragment)
            ((GalleryChooserSelectedImagesRVFragment) selectedItem).selectedIdsAdapter.notifyDataSetChanged();
        if(allItem instanceof GalleryChooserAllImagesRVFragment){
            ((GalleryChooserAllImagesRVFragment) allItem).updateAdapter();
        }
    }

  /**
   * Saves the bucket on the activity so a later onActivityCreated rebuilds the same filter. It
   * then rebuilds the selection exactly as onActivityCreated does before restarting, because
   * onCreateLoader reads the field when the new loader is made.
   */
  public void restartLoader(String bucket) {
        ((PictureEditorActivity)getActivity()).chosenBucket = bucket;
        String bucketSelection = null;
        if(!bucket.equals(VeldeRexApp.getInstance().getApplicationContext().getString(R.string.gallery_chooser_all_images_txt))){
            bucketSelection = "bucket_display_name = "+DatabaseUtils.sqlEscapeString(bucket);
        }
        if(bucketSelection == null){
            cursorSelectionParam = "_data NOT LIKE '%"+ File.separator + "cache"+ File.separator +".%'";
        } else{
            cursorSelectionParam = "_data NOT LIKE '%"+ File.separator + "cache"+ File.separator +".%' AND " +  bucketSelection;
        }
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * The direction comes from the folder list's state before callers call onReselected. Visible
     * means -180 to 0 and hidden means 0 to -180, over 300 ms. In mode 1 the tab icon turns; in
     * mode 0 the folder bar arrow turns.
     */
    public void animateTabArrow(){
        Fragment item;
        if(this.mode == 1) {
            item = recyclerViewPagerAdapter.getItem(0);
        }else {
            item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        }
        if (item instanceof GalleryChooserAllImagesRVFragment) {
            GalleryChooserAllImagesRVFragment galleryChooserAllImagesRVFragment = (GalleryChooserAllImagesRVFragment) item;
            if(this.mode == 1){
                final ImageView arrowImgView = (ImageView) recyclerViewPagerTabLayout.getTabAt(0).getCustomView().findViewById(android.R.id.icon);
                ValueAnimator rotation = ValueAnimator.ofInt(galleryChooserAllImagesRVFragment.isGroupsListVisible() ? -180 : 0,
                        galleryChooserAllImagesRVFragment.isGroupsListVisible() ? 0 : -180);
                rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        arrowImgView.setRotation((int) animation.getAnimatedValue());
                    }
                });
                rotation.setDuration(300);
                rotation.start();
            }else {
                ValueAnimator rotation = ValueAnimator.ofInt(galleryChooserAllImagesRVFragment.isGroupsListVisible() ? -180 : 0,
                    galleryChooserAllImagesRVFragment.isGroupsListVisible() ? 0 : -180);
                rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        folderSelectorArrow.setRotation((int) animator.getAnimatedValue());
                    }
                });
                rotation.setDuration(300);
                rotation.start();
            }

        }
    }

    /**
     * In mode 1 this renames tab 0; in mode 0 it sets the folder bar label.
     */
    public void changeTabName(String name){
        if(mode == 1){
            recyclerViewPagerTabLayout.getTabAt(0).setText(name);
        } else{
            folderSelectorLabel.setText(name);
        }
    }

    /**
     * Lets other classes stop a running folder scan so its result is never applied.
     */
    public void cancelLoadFolderListTask(){
        if(populateFolderListTask != null && populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING){
            populateFolderListTask.cancel(true);
        }
    }

    /**
     * Only the mode 0 folder bar is handled: the arrow turns first, reading the current state, and
     * the child fragment then reacts to onReselected.
     */
    @Override
    public void onClick(View view) {
        if (mode == 0 && view == folderSelector) {
            Fragment item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
            if (item instanceof GalleryChooserAllImagesRVFragment) {
                GalleryChooserAllImagesRVFragment galleryChooserAllImagesRVFragment = (GalleryChooserAllImagesRVFragment) item;
                animateTabArrow();
                galleryChooserAllImagesRVFragment.onReselected();
            }
        }
    }

    /**
     * Works across threads: onPreExecute reads and shows the cached list on the main thread,
     * doInBackground queries folder names off it, and onPostExecute writes and shows the new list.
     * bucketNameList is a fragment field, so it keeps its entries from one task to the next.
     */
    class PopulateFolderListTask extends AsyncTask<Void,Integer,Void> {

        Cursor data;
        GalleryChooserAllImagesRVFragment allImagesRVFragment;
        ArrayList<String> savedBucketList;

        public PopulateFolderListTask(Cursor data,GalleryChooserAllImagesRVFragment allImagesRVFragment){
            this.data = data;
            this.allImagesRVFragment = allImagesRVFragment;
        }

        @Override
        protected void onPreExecute() {
            // Showing the cached list first fills the folder view at once on every load, including
            // loads where no fresh query runs.
            savedBucketList = readBucketList();
            if(savedBucketList != null && allImagesRVFragment != null){
                allImagesRVFragment.stubLayoutBucketList(savedBucketList.size());
                allImagesRVFragment.resetBucketList(savedBucketList);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
                // The bucket query runs only on the activity's first start. Later loads rely on
                // the list cached by writeBucketList.
                if(getActivity() != null && ((PictureEditorActivity)getActivity()).isFirstStart()){
                    String[] projection = {
                            MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.DATA
                    };

                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The selection is written to be placed inside the provider's WHERE
                    // parentheses, giving a true condition followed by GROUP BY on the first two
                    // projected columns, bucket id and display name. One row per folder results,
                    // ordered by its latest DATE_TAKEN.
                    Cursor bucketCursor = getActivity().getContentResolver()
                            .query(uri, projection, "1) GROUP BY 1,(2",
                                    null, "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");
                    if(bucketCursor != null){
                        if(bucketCursor.moveToFirst()){
                            int bucketColIndex = bucketCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                            do{
                                String name = bucketCursor.getString(bucketColIndex);
                                // Folders that share a display name but not an id collapse to one
                                // entry, because filtering on bucket_display_name matches them all
                                // anyway.
                                if(!bucketNameList.contains(name)){
                                    bucketNameList.add(name);
                                }
                            }while (bucketCursor.moveToNext());
                        }
                        bucketCursor.close();
                    }

                    // The all-images entry goes at index 0 only when at least one folder was
                    // found, so an empty result stays empty.
                    if(bucketNameList.size() > 0){
                        bucketNameList.add(0,VeldeRexApp.getInstance().getApplicationContext().getString(R.string.gallery_chooser_all_images_txt));
                        bucketNameListIsEmpty = false;
                    }
                }
                return null;
            }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            FragmentActivity activity = getActivity();
            if(activity != null && activity instanceof PictureEditorActivity){
                PictureEditorActivity pictureEditorActivity = (PictureEditorActivity) activity;
                if(pictureEditorActivity.isFirstStart()){
                    // The cache is rewritten and the list reset only when the fresh names differ
                    // from what onPreExecute showed. If the cache was missing, savedBucketList is
                    // null, so the fresh list is always written.
                    if(!bucketNameList.equals(savedBucketList)){
                        writeBucketList(bucketNameList);
                        allImagesRVFragment.stubLayoutBucketList(bucketNameList.size());
                        allImagesRVFragment.resetBucketList(bucketNameList);
                    }
                    // Cleared even when nothing changed, so later loads in this activity skip the
                    // query and rely on the cache file.
                    pictureEditorActivity.setFirstStart(false);
                }
            }
        }
    }

    /**
     * Filled only by doInBackground on the activity's first start; it keeps earlier entries, and
     * contains stops it from repeating names.
     */
    private ArrayList<String> bucketNameList = new ArrayList<>();

    private boolean bucketNameListIsEmpty = true;

    /**
     * Looks up the all-images list the same way as the other helpers and reports false when it is
     * not found.
     */
    public boolean isGroupsListVisible(){
        Fragment item;
        if(this.mode == 1){
            item = recyclerViewPagerAdapter.getItem(0);
        }else {
            item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        }
        if (item instanceof GalleryChooserAllImagesRVFragment) {
            return ((GalleryChooserAllImagesRVFragment) item).isGroupsListVisible();
        }
        return false;
    }

    /**
     * Hides the folder list without turning the arrow, unlike the reselect path.
     */
    public void closeGroupsList(){
        Fragment item;
        if(this.mode == 1){
            item = recyclerViewPagerAdapter.getItem(0);
        }else {
            item = getChildFragmentManager().findFragmentByTag("GalleryChooserAllImagesRVFragment");
        }
        if (item instanceof GalleryChooserAllImagesRVFragment) {
           ((GalleryChooserAllImagesRVFragment) item).toggleGroupsListVisibility(false);
        }
    }

    /**
     * Cancels any folder scan first so its onPostExecute cannot touch the fragment after the
     * activity takes over, then passes the chosen path to the activity.
     */
    public void returnToPictureEditor(String selectedPath) {
        if(populateFolderListTask != null && populateFolderListTask.getStatus() == AsyncTask.Status.RUNNING){
            populateFolderListTask.cancel(true);
        }

        PictureEditorActivity pe = (PictureEditorActivity) getActivity();
        pe.onFinishSingleGallery(selectedPath);
    }

}
