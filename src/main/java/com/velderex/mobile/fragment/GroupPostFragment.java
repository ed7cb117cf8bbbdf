/*
 * Builds a composer for a group post made of text, a picked image or video, and an optional venue,
 * sent to the group given in the arguments. A text-only post goes straight to a REST call. Image
 * and video posts become ContentValues rows inserted at DoUpload.CONTENT_URI, and then the screen
 * closes. When the arguments ask for rendering, startRenderVideo reads the clip's metadata and
 * runs the codec on a ThreadProgress worker. The handler then swaps path to the rendered file and
 * posts it. The fields path, mediaType, isReqRender, objVenue and groupSelected are set by the
 * argument, picker and render steps, and onClick reads them to choose which post routine runs.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.EditActivity;
import com.velderex.mobile.activity.SearchLocationActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.codec.ExtractDecodeEditEncodeMuxTest;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.ImageUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.videoutil.Constant;
import com.velderex.mobile.videoutil.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GroupPostFragment extends DefaultFragment implements View.OnClickListener {
    private final String TAG = "GroupPostFragment";
    /**
     * Request codes that onActivityResult uses to tell picker results apart; setPostImage accepts
     * only the first two.
     */
    private static final int VIDEO_REQUEST_CODE = 1;
    private static final int IMAGE_REQUEST_CODE = 2;
    private static final int LOCATION_REQUEST_CODE = 999;
    private TextView txtPost, txtLocation;
    private ImageView imgPost, imgClose, imgNext, iconCamera, iconVideo, imgPlay, imgLocation, imgTheme;
    private RelativeLayout container,containerLocation;
    private ImageButton imgCloseLocation;
    /**
     * Request code taken from the arguments and passed to setPostImage in onViewCreated, so the
     * preview for a preset path shows only when it is 1 or 2.
     */
    private int req;
    /**
     * Absolute file path of the media to post. The picker result, the large-image rescale and a
     * successful render all replace it.
     */
    private String path;
    private float density;
    /**
     * Is 2 after an image preview and 1 after a video preview. onClick posts an image only for 2
     * and sends every other value, including the initial 0, down the video route.
     */
    private int mediaType = 0;
    private String feedId;
    private ProgressDialog mDialog;
    private ThreadProgress mThread;
    /**
     * Written by the worker thread and then by the handler on the UI thread; null signals that a
     * render failed.
     */
    private String mRenderVideo = null;
    /**
     * Index into Constant.mColorFilter for the theme background; the codec also receives it.
     */
    private int mPositionTheme = 0;
    /**
     * Display size in pixels: x sizes the preview box and y is passed to the codec.
     */
    private Point mSize;
    private boolean isReqRender = false;
    private String coverPath, hasAudio;
    /**
     * Fallback dimensions and rotation for the render, kept whenever the metadata lacks a value.
     */
    private int videoWidth = 720;
    private int videoHeight = 720;
    private int orientation = 0;
    private ExtractDecodeEditEncodeMuxTest test;
    private boolean isHaveSound, isHint, isFit;
    private String strPost;
    private float viewportX, viewportY;
    /**
     * Fallback bitrate of 2,000,000 used when the clip reports none.
     */
    private int videoBitRate = 2000000;
    /**
     * Raw metadata strings from the last startRenderVideo; rotation is compared as text there.
     */
    private String rotation = "0", widthStr = "1280", heightStr = "720", vBitRate;
    /**
     * Venue chosen in the location search. getVenue strips some keys from it in place.
     */
    private JSONObject objVenue;
    /**
     * Holds at most one group object. Every post routine reads index 0, so posting needs a valid
     * groupID argument.
     */
    private JSONArray groupSelected;

    public GroupPostFragment() {
    }

    public static GroupPostFragment newInstance(Bundle args) {
        GroupPostFragment fragment = new GroupPostFragment();
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the arguments once into fields. A missing bundle leaves every field at its declared
     * default, and the routines that read groupSelected then have no group at index 0.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single codec helper is created per fragment and reused for each render, including a
        // retry.
        test = new ExtractDecodeEditEncodeMuxTest(getActivity());
        density = getResources().getDisplayMetrics().density;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        mSize = new Point();
        display.getSize(mSize);
        groupSelected = new JSONArray();
        if (getArguments() != null) {
            String s = getArguments().getString("groupID");
            // Only a non-empty string wrapped in braces is parsed. A malformed one is logged and
            // leaves groupSelected empty.
            if (s != null && !s.isEmpty() && s.startsWith("{") && s.endsWith("}")) {
                try {
                    groupSelected.put(new JSONObject(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            path = getArguments().getString("param_uri_merge_video");
            coverPath = getArguments().getString("param_cover");
            req = getArguments().getInt("req");
            mPositionTheme = getArguments().getInt("param_position");
            isHint = getArguments().getBoolean("param_hint_video");
            isHaveSound = getArguments().getBoolean("param_sound_video");
            isFit = getArguments().getBoolean("param_isfit");
            isReqRender = getArguments().getBoolean("isReqRender");
            strPost = getArguments().getString("textPost");
            viewportX = getArguments().getFloat("gl_x");
            viewportY = getArguments().getFloat("gl_y");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493001, container, false);
    }

    /**
     * Binds the views and sends every click to onClick. It then restores text and any preset
     * media, which needs onCreate's fields to be set already.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgPost = view.findViewById(R.id.imgPost);
        imgClose = view.findViewById(R.id.cancel_button);
        imgNext = view.findViewById(R.id.imgNextButton);
        txtPost = view.findViewById(R.id.title);
        iconCamera = view.findViewById(R.id.btn_photo);
        iconVideo = view.findViewById(R.id.btn_video);
        imgPlay = view.findViewById(R.id.imgPlay);
        imgTheme = view.findViewById(R.id.panelTheme);
        container = view.findViewById(android.support.design.R.id.container);
        containerLocation = view.findViewById(R.id.containerLocation);
        txtLocation = view.findViewById(R.id.txtLocation);
        imgCloseLocation = view.findViewById(R.id.imgCloseLocation);
        imgLocation = view.findViewById(R.id.btn_location);
        imgCloseLocation.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        imgNext.setOnClickListener(this);
        iconCamera.setOnClickListener(this);
        iconVideo.setOnClickListener(this);
        imgLocation.setOnClickListener(this);
        if (strPost != null) txtPost.setText(strPost);
        // Builds the preview for media handed in through the arguments, such as a clip coming back
        // from editing, using req to choose between image and video.
        if (path != null && path.length() > 0) setPostImage(req);
        if (isReqRender) {
            // The theme index must fall inside Constant.mColorFilter, otherwise the array access
            // throws.
            imgTheme.setBackgroundResource(Constant.mColorFilter[mPositionTheme]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.trackPage("Group Create Post");
        AnalyticsUtils.tagScreen(getActivity(), "Group Create Post");
    }

    /**
     * Dispatches by comparing the clicked view to each stored field, so a view without a matching
     * field does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == this.imgClose) {
            getActivity().onBackPressed();
        } else if (view == this.imgNext) {
            if (path != null) {
                // Rendering takes priority. The rendered file is posted as video from the handler,
                // whatever mediaType is.
                if (isReqRender) {
                    startRenderVideo();
                } else {
                    if (mediaType == 2) {
                        doGroupPostImage();
                    } else {
                        doGroupPostVideo();
                    }
                }
            } else {
                // With no media and empty text, the next button does nothing.
                if (txtPost.getText().length() > 0)
                    doGroupPostText();
            }
        } else if (view == this.iconCamera) {
            // Opens a picker for any image type; the choice comes back in onActivityResult under
            // IMAGE_REQUEST_CODE.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, IMAGE_REQUEST_CODE);
        } else if (view == this.iconVideo) {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, VIDEO_REQUEST_CODE);
        } else if (view == this.imgCloseLocation) {
            containerLocation.setVisibility(View.GONE);
            // Clearing the venue makes getVenue return an empty string for every later post.
            objVenue = null;
        } else if (view == this.imgLocation) {
            if (isActivityActive()) {
                Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
                startActivityForResult(intent, LOCATION_REQUEST_CODE);
            }
        }
    }

    /**
     * Downscales the picked image so its longer side is at most 1024. It saves the result as a
     * timestamped JPEG in the temp folder and queues an upload row. Any exception on the way,
     * including a missing group, shows an alert and leaves the screen open.
     */
    private void doGroupPostImage() {
        try {
            File currentTempDir = Utils.getTempDir(getContext());
            String fileName = "group_post_temp" + System.currentTimeMillis() / 1000L;
            File file = new File(currentTempDir, fileName + ".jpeg");
            ImageUtils imageUtils = new ImageUtils(getActivity());
            // The full decode is used only for its width and height, which choose the target size.
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            Bitmap mBitmap;
            int orientation = imageUtils.getExifOrientation(path);

            // Example: a 4000x3000 photo is landscape, so the target is 1024 by 3000*1024/4000 =
            // 768, and prepareImage gets that size and the EXIF orientation.
            if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {

                if (bitmap.getWidth() > bitmap.getHeight()) {
                    int sampleSize = imageUtils.calculateBitmapSampleSize(path, 1024, (bitmap.getHeight() * 1024 / bitmap.getWidth()), orientation);
                    Bitmap mBitmapPrepare = imageUtils.prepareImage(Uri.fromFile(new File(path)), sampleSize, orientation, 1024, bitmap.getHeight() * 1024 / bitmap.getWidth());
                    // The prepared bitmap's own aspect is checked again, so whichever of its sides
                    // is longer is scaled to exactly 1024. With integer division a 1024x767 result
                    // stays 1024x767.
                    if (mBitmapPrepare.getWidth() > mBitmapPrepare.getHeight()) {
                        Log.e(TAG, "1 - W:" + mBitmapPrepare.getWidth() + "h:" + mBitmapPrepare.getHeight());
                        mBitmap = Bitmap.createScaledBitmap(mBitmapPrepare, 1024, (mBitmapPrepare.getHeight() * 1024 / mBitmapPrepare.getWidth()), false);
                    } else {
                        Log.e(TAG, "2 - W:" + mBitmapPrepare.getWidth() + "h:" + mBitmapPrepare.getHeight());
                        mBitmap = Bitmap.createScaledBitmap(mBitmapPrepare, (mBitmapPrepare.getWidth() * 1024 / mBitmapPrepare.getHeight()), 1024, false);
                    }
                } else {
                    int sampleSize = imageUtils.calculateBitmapSampleSize(path, (bitmap.getWidth() * 1024 / bitmap.getHeight()), 1024, orientation);
                    Bitmap mBitmapPrepare = imageUtils.prepareImage(Uri.fromFile(new File(path)), sampleSize, orientation, bitmap.getWidth() * 1024 / bitmap.getHeight(), 1024);
                    if (mBitmapPrepare.getWidth() > mBitmapPrepare.getHeight()) {
                        Log.e(TAG, "1 - W:" + mBitmapPrepare.getWidth() + "h:" + mBitmapPrepare.getHeight());
                        mBitmap = Bitmap.createScaledBitmap(mBitmapPrepare, 1024, (mBitmapPrepare.getHeight() * 1024 / mBitmapPrepare.getWidth()), false);
                    } else {
                        Log.e(TAG, "2 - W:" + mBitmapPrepare.getWidth() + "h:" + mBitmapPrepare.getHeight());
                        mBitmap = Bitmap.createScaledBitmap(mBitmapPrepare, (mBitmapPrepare.getWidth() * 1024 / mBitmapPrepare.getHeight()), 1024, false);
                    }
                }

            } else {
                // Images no larger than 1024 on both sides keep their decoded size and only pass
                // through prepareImage.
                int sampleSize = imageUtils.calculateBitmapSampleSize(path, bitmap.getWidth(), bitmap.getHeight(), orientation);
                mBitmap = imageUtils.prepareImage(Uri.fromFile(new File(path)), sampleSize, orientation, bitmap.getWidth(), bitmap.getHeight());
            }

            boolean saved = Utils.saveImage(getContext(), file, mBitmap);
            Log.e(TAG, "width:" + mBitmap.getWidth() + ", height:" + mBitmap.getHeight());

            // When the save fails, no row is inserted and the screen stays open with no message.
            if (saved) {
                ContentValues values = DoUpload.contentValuesPicture(txtPost.getText().toString(), file.getAbsolutePath(),
                        groupSelected, "1", groupSelected.getJSONObject(0).getString("groupid"), getVenue());
                getActivity().getContentResolver().insert(DoUpload.CONTENT_URI, values);
                goToDetailGroup();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showAlertDialog(2131755486, 2131755513);
        }
    }

    /**
     * Queues a video upload with a cover image and the clip's pixel size. Sizes fall back to 1x1
     * when the metadata lacks them. Only a JSONException is caught, and it leaves nothing queued
     * and the screen open.
     */
    private void doGroupPostVideo() {
        try {
            // A cover from the arguments is kept; otherwise getCover takes the first frame.
            if (coverPath == null) coverPath = getCover();
            int width = 1, height = 1;
            if (path != null) {
                MediaMetadataRetriever m = new MediaMetadataRetriever();
                m.setDataSource(path);
                String w = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try { m.release(); } catch (IOException e) { e.printStackTrace(); }
                if (w != null) width = Integer.parseInt(w);
                if (h != null) height = Integer.parseInt(h);
            }

            ContentValues values = DoUpload.contentValuesVideo(coverPath, path, txtPost.getText().toString(), width, height,
                    groupSelected, groupSelected.getJSONObject(0).getString("groupid"), getVenue());
            getActivity().getContentResolver().insert(DoUpload.CONTENT_URI, values);
            goToDetailGroup();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the chosen venue as a JSON string after dropping four keys, or an empty string when
     * none is set. The removal also changes objVenue itself, so repeat calls return the same
     * trimmed text.
     */
    private String getVenue() {
        String data = "";
        if (objVenue != null) {
            Log.e("GroupPostFragment", "objVenue before:" + objVenue.toString());
            try {
                objVenue.remove("stats");
                objVenue.remove("specials");
                objVenue.remove("hereNow");
                objVenue.remove("referralId");
                data = objVenue.toString();
            } catch (Exception e) {
                Log.e("GroupPostFragment", "Exception:" + e.getMessage());
            }
            Log.e("GroupPostFragment", "objVenue after:" + objVenue.toString());
        }
        return data;
    }

    /**
     * Sends a text-only post straight to the server while a progress dialog is shown. It first
     * logs an analytics event built from the first group's Role, Group Type and groupid.
     */
    private void doGroupPostText() {
        final ProgressDialog progressDialog = showProgressDialog(null, getString(2131755934));
        RequestParams params = new RequestParams();
        try {
            // Without a group at index 0 the JSONException is caught, and the request goes out
            // with neither gid nor venue.
            params.put("gid", groupSelected.getJSONObject(0).getString("groupid"));
            params.put("venue", getVenue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("text", txtPost.getText().toString());

        // A missing key on the group object skips the whole analytics event but not the post.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Role", groupSelected.getJSONObject(0).getString("Role"));
            jsonObject.put("Group Type", groupSelected.getJSONObject(0).getString("Group Type"));
            jsonObject.put("Group ID", groupSelected.getJSONObject(0).getString("groupid"));
            jsonObject.put("Media Type", "Status");
            jsonObject.put("Group Joined", VeldeRexApp.getInstance().groupJoined());
            // Only a SingleFragmentToolbarActivity host records the event.
            if (getActivity() instanceof SingleFragmentToolbarActivity)
                ((SingleFragmentToolbarActivity) getActivity()).trackEvent("Group", jsonObject, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyRestClientUtils.post(getString(2131755083), params, true, true, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Log.e(TAG, "response:" + response);
                if (isActivityActive()) {
                    try {
                        try {
                            String status = response.getString("status");
                            // Status "000" with a non-empty feeds_id broadcasts a script call. For
                            // example, feed id 42 sends doRefresh("post", "42") to listeners of
                            // com.velderex.group.UPDATE_JS.
                            if ("000".equals(status) && isActivityActive()) {
                                feedId = JSONUtils.getString(response, "feeds_id", "");
                                if (feedId != null && feedId.length() > 0) {
                                    Intent inForum = new Intent("com.velderex.group.UPDATE_JS");
                                    inForum.putExtra("JS", "doRefresh(\"post\", \"" + feedId + "\")");
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(inForum);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception" + ":" + e.getMessage());
                            showAlertDialog(2131755486, 2131755513);
                        }
                    } finally {
                        // The finally block dismisses the dialog even if reading the response
                        // fails.
                        dismissProgressDialog(progressDialog);
                    }
                    // The screen closes after any successful HTTP response, whether or not the
                    // status was "000" and even after the alert.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onJSONError(String content) {
                Log.e(TAG, "Failed" + ", JSONError:" + content);
                showAlertDialog(2131755489, 2131755490);
                dismissProgressDialog(progressDialog);
            }

            @Override
            public void onFailure(String message, int statusCode, Map<String, String> responseHeads,
                                  byte[] body) {
                Log.e(TAG, "Failed" + ", code:" + statusCode + ", response:" + new String(body));
                showAlertDialog(2131755489, 2131755490);
                dismissProgressDialog(progressDialog);
            }
        });
    }

    @Override
    public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
        super.onActivityResult(RequestCode, ResultCode, data);
        if (ResultCode != Activity.RESULT_CANCELED) {
            if (RequestCode == LOCATION_REQUEST_CODE) {
                // Expects data to be non-null for a non-cancelled location result; the venue
                // arrives as a JSON string under "venue".
                String s = data.getStringExtra("venue");
                if (s != null) {
                    try {
                        containerLocation.setVisibility(View.VISIBLE);
                        // The cast needs the venue text to be a JSON object. The location row is
                        // shown before parsing, so a parse failure leaves it visible with its old
                        // text.
                        objVenue = (JSONObject) new JSONTokener(s).nextValue();
                        String name = objVenue.getString("name");
                        txtLocation.setText(name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Any new media pick drops the render request and its theme, so the next post uses
                // the picked file directly.
                imgTheme.setVisibility(View.GONE);
                isReqRender = false;
                if (data != null) {
                    ImageUtils imageUtils = new ImageUtils(getActivity());
                    Uri uri = data.getData();
                    path = imageUtils.getFilePath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        // Size in kilobytes. For example, 9,000,000 bytes gives 8789, which is at
                        // least 8000 and so takes the large-file branch.
                        long fileSize = file.length() / 1024;
                        if (fileSize < 8000L) {
                            setPostImage(RequestCode);
                        } else {
                            if (RequestCode == IMAGE_REQUEST_CODE) {
                                Bitmap bitmap = BitmapFactory.decodeFile(path);
                                if (bitmap != null) {
                                    try {
                                        Bitmap b;
                                        int w = bitmap.getWidth();
                                        int h = bitmap.getHeight();
                                        // Scale so that the shorter side becomes 1080
                                        if (w > h) {
                                            // Example: 4000x3000 gives h = 1080 and w =
                                            // 4000*1080/3000 = 1440. Smaller images are scaled up
                                            // to 1080 the same way.
                                            h = 1080;
                                            w = bitmap.getWidth() * h / bitmap.getHeight();
                                        } else {
                                            w = 1080;
                                            h = bitmap.getHeight() * w / bitmap.getWidth();
                                        }
                                        b = Bitmap.createScaledBitmap(bitmap, w, h, false);
                                        File newFile = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_JPEG);
                                        // A missing media folder goes to the IOException handler
                                        // below. path then still points at the large original and
                                        // no preview is built.
                                        if (newFile == null) throw new IOException("The media folder can't be created");
                                        String imagePath = newFile.toString();
                                        VideoUtils.convertBitmapToJpg(b, newFile, true);

                                        // path moves to the new JPEG only once the file exists,
                                        // and the preview then reads that file.
                                        if (newFile.exists()) {
                                            path = imagePath;
                                            setPostImage(RequestCode);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else if (RequestCode == VIDEO_REQUEST_CODE) {
                                MediaMetadataRetriever m = new MediaMetadataRetriever();
                                m.setDataSource(getActivity(), uri);
                                String s = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                try { m.release(); } catch (IOException e) { e.printStackTrace(); }
                                // Duration in milliseconds. Large videos are never previewed here;
                                // they go to the editor or are refused.
                                long d = Long.parseLong(s);
                                // 600000 ms is ten minutes; longer clips get a toast and nothing
                                // else changes.
                                if (d > 600000L) {
                                    Toast.makeText(getActivity(), getString(2131756181), Toast.LENGTH_SHORT).show();
                                } else {
                                    Bundle bundle = new Bundle();
                                    Intent intent = new Intent(getActivity(), EditActivity.class);
                                    bundle.putString("param_uri_merge_video", path);
                                    bundle.putBoolean("param_hint_video", false);
                                    bundle.putString("param_title_post", txtPost.getText().toString());
                                    try {
                                        // The group is passed as a JSON object string, the same
                                        // form onCreate parses under groupID.
                                        bundle.putString("groupID", groupSelected.getJSONObject(0).toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    bundle.putString("textPost", txtPost.getText().toString());
                                    bundle.putBoolean("param_group_post_request", true);
                                    // Clips longer than 15000 ms, fifteen seconds, also carry
                                    // targetPage 1.
                                    if (d > 15000L) bundle.putInt("targetPage", 1);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a preview for the current path and sets mediaType. Request codes other than the two
     * media codes leave both unchanged.
     */
    private void setPostImage(int request) {
        if (request == IMAGE_REQUEST_CODE) {
            // The image is decoded only to size the preview box; Glide loads the displayed copy
            // separately.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            setImageSize(bitmap.getWidth(), bitmap.getHeight());
            mediaType = 2;
            imgPlay.setVisibility(View.GONE);
            Glide.with(getActivity()).load(path).into(imgPost);
        } else if (request == VIDEO_REQUEST_CODE) {
            mediaType = 1;
            imgPlay.setVisibility(View.VISIBLE);
            // A full-screen-kind thumbnail serves as both the preview and the source of its size.
            Bitmap b = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            setImageSize(b.getWidth(), b.getHeight());
            imgPost.setImageBitmap(b);
        }
    }

    /**
     * Fits the preview box to the screen width, keeping the media's aspect. Example with a screen
     * 1080 wide: 1920x1080 gives 1080x607, and 1080x1920 gives 607x1080, so neither side exceeds
     * the screen width.
     */
    private void setImageSize(int w, int h) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        if (w >= h) {
            lp.width = mSize.x;
            lp.height = mSize.x * h / w;
        } else {
            lp.height = mSize.x;
            lp.width = mSize.x * w / h;
        }
        container.setLayoutParams(lp);
    }

    /**
     * Saves the frame at time 0 of path as a new JPEG in the media folder. The path is returned
     * even when writing fails, since the IOException is only logged.
     */
    private String getCover() {
        String imagePath = VideoUtils.getOutputMediaFile(VideoUtils.MEDIA_TYPE_JPEG).toString();
        File file = new File(imagePath);
        try {
            Bitmap b = VideoUtils.getVideoFrame(path, 0, false, 0f, 0, true);
            VideoUtils.convertBitmapToJpg(b, file, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * Closing the screen by a back press is the only way a queued post returns to the group.
     */
    private void goToDetailGroup() {
        getActivity().onBackPressed();
    }

    // Receives the rendered video path from ThreadProgress
    Handler handler = new Handler(new Handler.Callback() {
        // Reposts the result to the UI thread. A null path dismisses the dialog and asks whether
        // to retry: yes turns sound off and renders again, and no only closes the prompt.
        @Override
        public boolean handleMessage(final Message message) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message.obj == null) mRenderVideo = null;
                    else mRenderVideo = message.obj.toString();
                    if (mRenderVideo == null) {
                        mDialog.dismiss();
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(2131755488))
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int whichButton) {
                                                isHaveSound = false;
                                                startRenderVideo();
                                            }
                                        })
                                .setNegativeButton(android.R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }).setCancelable(false).show();
                    } else {
                        // The pre-render file is deleted after path moves to the rendered output,
                        // so the old path cannot be posted again.
                        String f = path;
                        path = mRenderVideo;
                        File file = new File(f);
                        if (file.exists()) file.delete();
                        mDialog.dismiss();
                        doGroupPostVideo();
                    }
                }
            });
            // Returning false lets the Handler's own handleMessage run too; since this Handler is
            // not subclassed, that default does nothing.
            return false;
        }
    });

    /**
     * Reads rotation, size, audio and bitrate from path into fields, shows a progress dialog and
     * starts the worker thread. Calling it again, as the retry does, starts a fresh thread and
     * dialog.
     */
    public void startRenderVideo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            vBitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            Log.e("u", "uri:" + path);
            Log.e("s", "s:" + rotation);
            Log.e("w", "w:" + widthStr);
            Log.e("h", "h:" + heightStr);
            Log.e("a", "a:" + hasAudio);
            // A missing value keeps the previous or default number. A parse failure stops the
            // remaining reads, and the catch keeps whatever was set before it.
            if (widthStr != null) videoWidth = Integer.valueOf(widthStr);
            if (heightStr != null) videoHeight = Integer.valueOf(heightStr);
            if (rotation != null) orientation = Integer.valueOf(rotation);
            if (vBitRate != null) videoBitRate = Integer.valueOf(vBitRate);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "MediaMetadataRetriever:" + e.getMessage());
        } finally {
            try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }

        // Audio is forced off when the clip reports none or lacks the field, whatever the
        // arguments asked for.
        if (hasAudio == null || hasAudio.equalsIgnoreCase("no"))
            isHaveSound = false;

        // Example: a 1920x1080 clip tagged "90" sets isHint to false on Lollipop and later, and to
        // true on earlier releases. Other clips keep the argument value.
        if (videoWidth > videoHeight && "90".equalsIgnoreCase(rotation)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) isHint = false;
            else isHint = true;
        }

        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle(getString(2131755720));
        mDialog.setMessage(getString(2131756179));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

        mThread = new ThreadProgress();
        mThread.start();
    }

    /**
     * Runs the codec off the UI thread using the fields set by startRenderVideo. It always ends by
     * sending a message, so the handler runs after both success and failure.
     */
    public class ThreadProgress extends Thread implements Runnable {
        @Override
        public void run() {
            try {
                mRenderVideo = test.testExtractDecodeEditEncodeMuxAudioVideo(path,
                        mPositionTheme, isHint, density, mSize.y, isHaveSound, false,
                        videoWidth, videoHeight, orientation, isFit, videoBitRate, viewportX, viewportY);
            } catch (Throwable e) {
                // After a throw, mRenderVideo keeps its prior value, which is null unless an
                // earlier render set it.
                e.printStackTrace();
                mDialog.dismiss();
            }
            // Carries the output path, or null, which the handler treats as a failed render.
            Message m = new Message();
            m.obj = mRenderVideo;
            handler.sendMessage(m);
        }
    }
}
