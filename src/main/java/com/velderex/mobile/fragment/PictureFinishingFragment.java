/*
 * Runs the last step of the photo editor, where the user writes a caption and chooses location,
 * hashtags, image tags, contest, groups and share toggles before posting. Fragment arguments
 * supply the edited image path and editing metadata, and a contest-frame row can add force-join,
 * share-lock and minimum-version rules. Pressing share runs doUpload, which logs analytics and may
 * stop at a confirmation dialog; otherwise it inserts one row carrying every collected field into
 * the DoUpload content provider. After the insert, non-contest uploads bump a daily counter and
 * may show an interstitial ad, then handleUploadLogin closes the editor, going through login first
 * when there is no session. Dialog answers return through onConfirmedClicked and
 * onNotConfirmedClicked, and child screens return through onActivityResult, each keyed by the
 * request code used to start them.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.BuildConfig;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.ChooseHashtagActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.SearchLocationActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.data.ContestFrames;
import com.velderex.mobile.data.DoUpload;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.imageeditor.TagInfo;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.ImageUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves as click listener for its own views, receives interstitial-ad callbacks from the host,
 * and receives confirmation-dialog answers by request code; the host is cast to
 * PictureEditorActivity in several places without a type check.
 */
public class PictureFinishingFragment extends DefaultFragment implements View.OnClickListener, PictureEditorActivity.AdStateListener,
        DialogFragmentConfirmation.ConfirmListener{
    /**
     * Group preselected through the "groupID" argument; when set it starts the selection, makes
     * the upload's media type 0 and stops handleUploadLogin from opening MainActivity.
     */
    private JSONObject currentGroup;
    private TextView shareGroup;

    /**
     * Groups chosen for the post; sent to the group picker as JSON and stored in the upload row,
     * starting with currentGroup and replaced by each valid picker result.
     */
    private JSONArray groupSelected;

    public static PictureFinishingFragment newInstance(Bundle args){
        PictureFinishingFragment fragment = new PictureFinishingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private EditText title;
    private TextView location;
    private TextView joinContest;
    private TextView addHashtag, txtShareTW, txtShareIg;
    private TextView imageTags;
    private TextView txtOurTerms, shareTitle;
    private ImageView thumbPreview;
    private Button btnShare;
    /**
     * Category name read from the ContestFrames row in onCreate; used only in the "only tagged
     * frame" message, separate from contestTitle.
     */
    private String titleContest = "";
    private Toolbar toolbar;

    private TextView privacyPolice;
    private String filePath;
    private String frameId;
    private String stickerId;
    private String filter;
    private int camera360 = 0;
    /**
     * Approximate full-resolution size, rebuilt in onViewCreated from the decoded thumbnail size
     * times the sample size; stays 0 if decoding fails first.
     */
    private int width;
    private int height;
    private String contestTitle;
    /**
     * 0 means no contest; this gates the upload counter and ad, share validation and the
     * contestcategoryid parameter.
     */
    private int contestId;
    /**
     * Parsed from the rules string in setJoinContest; null when there is no contest or parsing
     * failed.
     */
    private JSONObject contestRules;
    private String contestQuestionnaireAnswer;
    private Uri contestUri;
    /**
     * Minimum version from the frame rule; stays 0.0 when the rule row or key is missing, and
     * doUpload compares it with the parsed app version.
     */
    private float minApiVer;
    private String forceJoinCaption;
    private String urlDescContest;
    private String rules;
    /**
     * Contest-frame category from the arguments; while it is non-null, not "0" and no contest is
     * chosen, doUpload stops at a contest dialog. onNotConfirmedClicked clears it so the next
     * upload goes through.
     */
    private String frameCat;
    private String contestInput1, contestInput2;
    private boolean isPrivateGroupSelected;
    private String contestRulesString;
    private JSONObject objVenue;
    private ArrayList<TagInfo> tagInfos;
    private Bundle args;
    /**
     * Uri of the queued upload row; kept so the row can be deleted when the login started for
     * posting is cancelled.
     */
    private Uri uriUpload;
    /**
     * Frame record whose itemid, title and categoryid feed the Frame Usage event in doUpload.
     */
    private ContentValues myFrame;


    /**
     * Login request codes; onActivityResult compares incoming codes against these, the literals
     * 999, 888, 666 and 555, and the SettingActivity page constants, so all must stay distinct.
     */
    private final int REQ_LOGIN_JOIN_CONTEST = 10;
    private final int REQ_LOGIN_SHARE_FB = 11;
    private final int REQ_LOGIN_SHARE_TW = 12;
    private final int REQ_LOGIN_SHARE_IG = 14;
    private final int REQ_LOGIN_POST = 15;
    private LinearLayout shareContainer1;
    private String editingTools, bgPattern;
    private String aspectRatio;
    /**
     * Analytics values; the defaults here are overwritten in onCreate whenever arguments exist, so
     * a missing key turns a string into null and an int into 0.
     */
    private String LocFrame = "Single", LocPhotoSource = "Gallery", LocText = "No", LocWatermark = "VeldeRex", LocRemovedWatermark = "No", LocPatternName, LocPatternCatName;
    private int LocEdit = 0, LocSticker = 0, LocTagAdd = 0, LocPatternId, LocPatternCatId;
    /**
     * Replaced with the venue name when a location is picked, and reported in the Share Content
     * event.
     */
    private String LocLocation = "Not Set";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before the contest-frame query below because that query depends on
        // frameCat.
        super.onCreate(savedInstanceState);

        args = getArguments();
        if(args != null) {
            String groupSelected = args.getString("groupID");
            // The group string is parsed only when it is wrapped in braces; otherwise, or on a
            // parse error, currentGroup stays null and no group is preselected.
            if (groupSelected != null && !groupSelected.isEmpty() && groupSelected.startsWith("{") && groupSelected.endsWith("}")) {
                try {
                    currentGroup = new JSONObject(groupSelected);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            filePath = args.getString("imgPath");
            frameId = args.getString("frameId");
            stickerId = args.getString("stickerid");
            // filter falls back to an empty string, while the other string arguments become null
            // when absent.
            filter = args.getString("filter", "");
            camera360 = args.getInt("camera360", 0);
            contestTitle    = args.getString("categoryName");
            urlDescContest  = args.getString("url");
            rules     = args.getString("rules");
            frameCat  = args.getString("categoryId");
            contestUri        = args.getParcelable("contestUri");
            contestId       = args.getInt("ctst", 0);
            contestQuestionnaireAnswer = args.getString("contestAnswer");
            contestInput1       = args.getString("contestInput1");
            contestInput2       = args.getString("contestInput2");
            contestRulesString  = args.getString("contestRules");
            myFrame = args.getParcelable("frame");
            //editing tools
            editingTools = args.getString("editingtools");
            bgPattern = args.getString("bgPattern");
            aspectRatio = args.getString("aspectRatio");

            LocFrame = args.getString("LocFrame");
            LocPhotoSource = args.getString("LocPhotoSource");
            LocEdit = args.getInt("LocEdit");
            LocSticker = args.getInt("LocSticker");
            LocText = args.getString("LocText");
            LocWatermark = args.getString("LocWatermark");
            LocRemovedWatermark = args.getString("LocRemovedWatermark");
            LocTagAdd = args.getInt("LocTagAdd");
            LocPatternId = args.getInt("LocPatternId");
            LocPatternName = args.getString("LocPatternName");
            LocPatternCatId = args.getInt("LocPatternCatId");
            LocPatternCatName = args.getString("LocPatternCatName");
        }

        // Loads the contest-frame rules for the category; the selection puts the category id
        // directly into the "categoryid=" clause.
        if(frameCat != null && !frameCat.isEmpty()) {
            Cursor cursor = VeldeRexApp.getInstance().getContentResolver().query(ContestFrames.CONTENT_URI,
                    ContestFrames.COLUMNS, "categoryid=" + frameCat, null, null);
            // Only the first matching row is read. Keys are read in order, so a missing key throws
            // and leaves every later value at its default; for example, a rule without
            // "share_locked" keeps isShareLock false and forceJoinCaption and minApiVer unset.
            if (cursor.moveToFirst()) {
                String rule = cursor.getString(cursor.getColumnIndexOrThrow("rule"));
                titleContest        =   cursor.getString(cursor.getColumnIndexOrThrow("categoryname"));
                JSONObject jsonObj  = null;
                try {
                    jsonObj = new JSONObject(rule);
                    // Only the exact string "1" turns a flag on; any other value turns it off.
                    if(jsonObj.getString("frc_join").equals("1")){
                        isForceJoin = true;
                    }else{
                        isForceJoin = false;
                    }
                    if(jsonObj.getString("share_locked").equals("1")){
                        isShareLock = true;
                    }else{
                        isShareLock = false;
                    }
                    forceJoinCaption = jsonObj.getString("frc_join_caption");
                    minApiVer = (float) jsonObj.getDouble("min_api_ver");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_finishing, container, false);

        // Resetting here means the private-post dialog in doUpload is asked again whenever the
        // view is recreated.
        privatePostConfirmed = false;
        return view;
    }

    /**
     * Only uploads without a contest increment the daily counter and offer an interstitial. If the
     * host shows the ad, handleUploadLogin waits for onInterstitialClosed or
     * onInterstitialFailedToLoad; otherwise it runs at once. Contest uploads go straight to
     * handleUploadLogin.
     */
    private void updateNumUploaded() {
        if(contestId == 0) {
            SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("PREF_VELDEREX", Context.MODE_PRIVATE);
            // A missing key reads as -1, so the first write stores 0; a stored 4 becomes 5.
            int todayUploadedPhotoNumber = sp.getInt("VeldeRexApp.todayUploadedPhotoNumber", -1); // increment today uploaded photo number
            sp.edit().putInt("VeldeRexApp.todayUploadedPhotoNumber", todayUploadedPhotoNumber + 1).apply();
            if(!((PictureEditorActivity)getActivity()).showInterstitialAd()){
                handleUploadLogin();
            }
        }else{
            handleUploadLogin();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AnalyticsUtils.trackPage("picture finishing");

        // The screen event is sent only when the host is PictureEditorActivity; a JSON error just
        // skips it.
        if(getActivity() instanceof PictureEditorActivity) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("Screen Name", "Upload - Caption");
                properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());

                ((PictureEditorActivity) getActivity()).trackEvent("Screen", properties, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        thumbPreview = (ImageView) view.findViewById(R.id.captionImage);
        title        = (EditText) view.findViewById(R.id.title);
        imageTags        = (TextView) view.findViewById(R.id.image_tags);
        btnShare        = (Button) view.findViewById(R.id.btn_share);
        location        = (TextView) view.findViewById(R.id.location);
        joinContest        = (TextView) view.findViewById(R.id.join_contest);
        addHashtag        = (TextView) view.findViewById(R.id.add_hashtag);
        txtShareTW        = (TextView) view.findViewById(R.id.txtShareTW);
        txtShareIg        = (TextView) view.findViewById(R.id.txtShareIg);
        txtOurTerms        = (TextView) view.findViewById(R.id.txtOurTerms);
        shareTitle      = (TextView) view.findViewById(R.id.shareTitle);
        shareGroup      = (TextView) view.findViewById(R.id.share_group);
        privacyPolice        = (TextView) view.findViewById(R.id.privacyPolice);
        shareContainer1 = (LinearLayout) view.findViewById(R.id.shareContainer1);

        // The fragment's own toolbar becomes the activity's action bar, with the up arrow shown.
        toolbar         = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getString(R.string.title_picturefinishing).toUpperCase());


        // Builds a thumbnail no larger than an 80dp square while keeping the aspect ratio; any
        // failure, such as a file that won't decode, is printed and leaves the preview empty.
        try {
            ImageUtils imageUtils = new ImageUtils(getContext());

            // 80dp in pixels; at density 2.0 this is 160.
            int LENGTH = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            int sampleSize = imageUtils.calculateBitmapSampleSize(this.filePath, LENGTH, LENGTH, 1);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            final Bitmap bmp = BitmapFactory.decodeFile(this.filePath, options);

            // Undoes the sampling to estimate the original size: a 500×375 decode at sample size 8
            // is stored as 4000×3000.
            width = bmp.getWidth() * sampleSize;
            height = bmp.getHeight() * sampleSize;

            // The longer decoded side sets the scale, so the longer thumbnail side comes out at
            // 80dp.
            float divisor = Math.max(bmp.getWidth(), bmp.getHeight());
            float scale = getContext().getResources().getDisplayMetrics().density;

            RelativeLayout.LayoutParams sizeParam;
            sizeParam = (RelativeLayout.LayoutParams) this.thumbPreview.getLayoutParams();
            // width / sampleSize is the decoded width again, so this is 80dp × side / longer side;
            // at density 2.0 a 500×375 decode gives 160×120 pixels.
            sizeParam.width = (int)(scale * 80 * width / (divisor * sampleSize));
            sizeParam.height = (int)(scale * 80 * height / (divisor * sampleSize));
            thumbPreview.setLayoutParams(sizeParam);

            thumbPreview.setImageBitmap(bmp);
            thumbPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } catch(Exception e) {
            e.printStackTrace();
        }


        // Refreshes isTwitterActive before any click can read it.
        setTxtTwitter();
        btnShare.setOnClickListener(this);
        location.setOnClickListener(this);
        joinContest.setOnClickListener(this);
        addHashtag.setOnClickListener(this);
        imageTags.setOnClickListener(this);
        txtShareTW.setOnClickListener(this);
        txtOurTerms.setOnClickListener(this);
        txtShareIg.setOnClickListener(this);
        shareGroup.setOnClickListener(this);

        btnShare.setText(R.string.title_picturefinishing);
        // A share-locked contest frame hides every share toggle.
        if(isShareLock) {
            shareContainer1.setVisibility(View.GONE);
            shareTitle.setVisibility(View.GONE);
        }


        // Restores the caption saved by onPause into the activity, so it survives going back and
        // forth between editor screens.
        if(getActivity() instanceof PictureEditorActivity && ((PictureEditorActivity)getActivity()).title != null && !((PictureEditorActivity)getActivity()).title.isEmpty()){
            title.setText(((PictureEditorActivity) getActivity()).title);
        }

        // A contest given in the arguments goes through setJoinContest, which parses its rules and
        // may warn about sharing requirements.
        if(contestTitle != null && !contestTitle.isEmpty()){
            setJoinContest(contestId, contestRulesString, contestTitle, contestQuestionnaireAnswer, contestInput1, contestInput2);
        }

        groupSelected = new JSONArray();
        if(currentGroup != null){
            shareGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.materialGrey900));
            shareGroup.setText(getString(R.string.one_selected_group));
            groupSelected.put(currentGroup);
            try {
                // Group types 2 and 3 count as private; if "type" is missing the flag keeps its
                // previous value.
                int type = currentGroup.getInt("type");
                if(type == 3 || type == 2){
                    isPrivateGroupSelected = true;
                }else{
                    isPrivateGroupSelected = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A preselected group always counts as one group for the privacy label.
            setDescPost(isPrivateGroupSelected, 1);
        }

        // With only a temporary session, the button text changes and group sharing is hidden.
        if((VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() != null)){
            btnShare.setText(getString(R.string.upload_rightnow));
            shareGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // The caption is copied into the host activity so onViewCreated can put it back.
        super.onPause();

        // store title
        if(getActivity() instanceof PictureEditorActivity){
            ((PictureEditorActivity)getActivity()).title = title.getText().toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the tag label from the host's tag list each time the fragment resumes; for tags
        // "sea" and "sun" the label reads "#sea #sun" once the trailing space is cut.
        tagInfos = ((PictureEditorActivity) getActivity()).getTagInfos();
        if(tagInfos != null) {
            String hashtags = "";
            Iterator<TagInfo> iterator = tagInfos.iterator();
            while (iterator.hasNext()) {
                hashtags += "#" + iterator.next().getText() + " ";
            }
            // An empty list produces an empty string and shows the placeholder text.
            if(hashtags.length() > 0) {
                hashtags = hashtags.substring(0, hashtags.length() - 1);
                imageTags.setText(hashtags);
            }else{
                imageTags.setText(R.string.authorizer_add_tag);
            }
        }else{
            ((PictureEditorActivity) getActivity()).resetTagInfosIfNull();
            imageTags.setText(R.string.authorizer_add_tag);
        }
    }
    /**
     * Takes a new tag list from the caller and builds the label by putting # before each tag and a
     * space after it; an empty list shows the placeholder, and a null list resets the host's list.
     */
    public void forceUpdateTagList(ArrayList<TagInfo> temp){
        tagInfos = temp;
        if(tagInfos != null) {
            String hashtags = "";
            Iterator<TagInfo> iterator = tagInfos.iterator();
            while (iterator.hasNext()) {
                hashtags += "#" + iterator.next().getText() + " ";
            }
            if(hashtags.length() > 0) {
                hashtags.substring(0, hashtags.length() - 1);
                imageTags.setText(hashtags);
            }else{
                imageTags.setText(R.string.authorizer_add_tag);
            }
        }else{
            ((PictureEditorActivity) getActivity()).resetTagInfosIfNull();
            imageTags.setText(R.string.authorizer_add_tag);
        }
    }

    /**
     * isTwitterActive mirrors whether a Twitter session exists and is refreshed by setTxtTwitter;
     * the clicked flags are the user's share toggles and go into the upload row.
     */
    private boolean isFBActive = false;
    private boolean isTwitterActive = false;
    private boolean isPathActive =false;
    private boolean isFBClicked = false,
            isTwitterClicked = false,
            isPathClicked =false,
            isIgClicked =false;

    /**
     * Once the private-post dialog has been answered, doUpload uses publicPost as chosen there
     * instead of the stored preference.
     */
    private boolean privatePostConfirmed = false;
    private boolean publicPost = false;
    /**
     * Both set from the contest-frame rule in onCreate: force join blocks the skip path of dialog
     * 4, and share lock hides the share toggles.
     */
    private boolean isForceJoin = false;
    private boolean isShareLock = false;

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so each branch applies only to the exact view stored in
        // onViewCreated.
        if(v == btnShare){
            // Logs the completed edit with the editing metadata from the arguments before the
            // upload starts, even when doUpload later stops at a dialog.
            AnalyticsParams properties = new AnalyticsParams();
            properties.put("Event Name", "Edit Photo");
            properties.put("Completed", "Yes");
            properties.put("Frame", LocFrame);
            properties.put("Photo Source", LocPhotoSource);
            properties.put("Edits Added", String.valueOf(LocEdit));
            properties.put("Stickers Added", String.valueOf(LocSticker));
            properties.put("Text Added", LocText);
            properties.put("Watermark", LocWatermark);
            properties.put("Removed Watermark", LocRemovedWatermark);
            properties.put("Visual Tags Added", String.valueOf(LocTagAdd));

            AnalyticsUtils.tagEvent(properties, AnalyticsUtils.EVENT_CUSTOM, null);

            doUpload();
        }else if(v==location) {
            // Results come back under code 999 for location and 888 for hashtag in
            // onActivityResult.
            if (isActivityActive())
                startActivityForResult(new Intent(getActivity(), SearchLocationActivity.class), 999);
        }else if(v == addHashtag){
            if(isActivityActive())
                startActivityForResult(new Intent(getActivity(), ChooseHashtagActivity.class), 888);
        }else if(v == joinContest) {
            doJoinContest();
        } else if(v == imageTags) {
            // Tag editing is handed to the host with the original arguments so it can reopen this
            // step later.
            if(isActivityActive() && getActivity() instanceof PictureEditingListener)
                ((PictureEditingListener)getActivity()).onStartTagEditing(filePath, frameId, frameCat, args);
        }else if(v == txtShareTW){
            doShareTW();
        }else if(v == txtOurTerms) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", getString(R.string.def_term_url));
            intent.putExtra("target_page", 4);
            startActivity(intent);
        }else if(v == txtShareIg){
            doShareIG();
        }else if(v == shareGroup){
            // The group picker receives the current selection and answers under 666.
            startActivityForResult(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
                    .putExtra("targetPage", 4)
                    .putExtra("groupSelected", groupSelected.toString())
                , 666);
        }
    }

    /**
     * Without a session, login runs first and onActivityResult calls this method again on success,
     * so the toggle happens after login. The toggle changes only isIgClicked and its icon.
     */
    private void doShareIG() {
        if(VeldeRexApp.getInstance().getSession() == null ){
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SHARE_IG);
            return;
        }
        isIgClicked = !isIgClicked;
        setTxtIg();
    }

    /**
     * After login, a connected Twitter session toggles sharing; otherwise the connect page opens
     * with the page constant as request code, and onActivityResult clicks the toggle again once a
     * session exists.
     */
    private void doShareTW() {
        if(VeldeRexApp.getInstance().getSession() == null ){
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SHARE_TW);
            return;
        }else {

            if (isTwitterActive) {
                isTwitterClicked = !isTwitterClicked;
                setTxtTwitter();
            }else{
                openAccountSetting(SettingActivity.PAGE_CONNECT_TW, SettingActivity.PAGE_CONNECT_TW);
            }
        }
    }

    /**
     * Same login path as the other share toggles; when FB is connected it flips isFBClicked
     * without updating any view, otherwise it opens the FB connect page.
     */
    private void doShareFB() {
        if (VeldeRexApp.getInstance().getSession() == null) {
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_SHARE_FB);
            return;
        }

        if (isFBActive) {
            isFBClicked = !isFBClicked;

        } else {
            openAccountSetting(SettingActivity.PAGE_CONNECT_FB, SettingActivity.PAGE_CONNECT_FB);
        }

    }

    /**
     * Login first if needed; the host then runs contest selection for this file and can report
     * back through setJoinContest.
     */
    private void doJoinContest() {
        if(VeldeRexApp.getInstance().getSession() == null){
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_JOIN_CONTEST);
            return;
        }

        if(isActivityActive() && getActivity() instanceof PictureEditingListener)
            ((PictureEditingListener)getActivity()).onChooseContest(filePath);
    }

    /**
     * The request code is separate from the page so dialog 2 can open the FB page under 555 and
     * still be handled as a settings return.
     */
    private void openAccountSetting(int page, int reqCode) {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        intent.putExtra(SettingActivity.ARGS_PAGE, page);
        startActivityForResult(intent, reqCode);
    }

    /**
     * Warns when the chosen contest requires a connected share account that is missing. share
     * defaults to 0, so a rule without "share" shows no warning; it is read first, so a later
     * missing key still leaves it set.
     */
    private void validateContestShare() {
        if (contestId == 0 || contestRules == null || contestTitle == null)
            return;

        int share = 0;
        String message = null;
        try {
            share = contestRules.getInt("share");
            contestRules.getInt("frm_cat");
            contestRules.getString("frm_nm");

        } catch (JSONException e) {
            Log.e("PictureFinishing", "JSONException:" + e.getMessage());
        }

        // For example, share 3 with only Twitter connected passes, while share 4 with only Twitter
        // connected shows the warning.
        switch (share) {
            case 1: // share via facebook wajib
                if (isFBActive == false) {
                    message = getString(R.string.msg_join_contest_share_via, getString(R.string.facebook), contestTitle);
                }
                break;
            case 2: // share via twitter wajib
                if (isTwitterActive == false) {
                    message = getString(R.string.msg_join_contest_share_via, getString(R.string.twitter), contestTitle);
                }
                break;
            case 3: // - either fb or twitter
                if (isFBActive == false && isTwitterActive == false) {
                    message = getString(R.string.msg_join_contest_share_via, getString(R.string.facebook_or_twitter), contestTitle);
                }
                break;
            case 4: // - fb & twitter
                if (isFBActive == false || isTwitterActive == false) {
                    message = getString(R.string.msg_join_contest_share_via, getString(R.string.facebook_and_twitter), contestTitle);
                }
                break;
        }

        if (message != null) {
            // Request code 2 makes onConfirmedClicked open the FB connect page under 555.
            showConfirmDialog(getString(R.string.title_warning), message, 2, R.string.dialog_confirmation_ok, R.string.dialog_confirmation_cancel, true);
        }
    }

    /**
     * Returns true on every path, so doUpload goes on past this check; a missing key only prints
     * its JSONException.
     */
    private boolean validateContestFrame(){
        if (contestId != 0 && contestRules != null) {
            try {
                contestRules.getString("frm_cat");
                contestRules.getString("frm_cat");
                contestRules.getInt("frc_join");
                contestRules.getString("frc_join_caption");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, except that a cancelled login for posting removes
        // the queued row.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 999) {
                // The venue must parse to a JSON object; its name becomes both the label and
                // LocLocation.
                String locationData = data.getStringExtra("venue");
                if(locationData != null) {
                    try {
                        objVenue = (JSONObject) new JSONTokener(locationData).nextValue();
                        String venueName = LocLocation = objVenue.getString("name");
                        location.setText(venueName);
                        location.setTextColor(getResources().getColor(2131099734));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }else if(requestCode == 888){
                // Adds the hashtag to the caption with one separating space: "Beach day" plus
                // "sunset" becomes "Beach day #sunset", and an empty caption gives "#sunset";
                // blank tags are ignored.
                String tagData = data.getStringExtra("tag");
                if(tagData != null && !"".equals(tagData.trim())) {
                    String titlePre = title.getText().toString();
                    if(!titlePre.equals("") && !titlePre.endsWith(" "))
                        titlePre += " ";
                    titlePre += "#" + tagData.trim();
                    title.setText(titlePre);
                    // Moves the cursor to the end so typing continues after the new tag.
                    title.setSelection(title.getText().length());
                }
            }else if(requestCode == SettingActivity.PAGE_CONNECT_FB || requestCode == SettingActivity.PAGE_CONNECT_TW
                    || requestCode == SettingActivity.PAGE_CONNECT_PATH||requestCode == 555){
                // Returning from any connect page, or from code 555, refreshes the Twitter state.
                setTxtTwitter();
                // A freshly connected Twitter account switches sharing on at once by replaying the
                // toggle click.
                if(requestCode == SettingActivity.PAGE_CONNECT_TW && isTwitterActive){
                    txtShareTW.callOnClick();
                }


            } else if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
                // The picker reports count, selection and privacy separately; the privacy label is
                // updated from them before the selection is parsed.
                int countGroup = data.getIntExtra("count", 0);
                String groupSelected = data.getStringExtra("groupSelected");
                boolean isPrivate = data.getBooleanExtra("isPrivate", false);
                setDescPost(isPrivate, countGroup);

                // Only a bracketed array replaces the selection; anything else keeps the previous
                // groups.
                if(groupSelected != null && !groupSelected.isEmpty() && groupSelected.startsWith("[") && groupSelected.endsWith("]")){
                    try {
                        this.groupSelected = new JSONArray(groupSelected);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if(countGroup > 0){
                    shareGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.materialGrey900));
                    // For example, a count of 3 shows "3 Selected Groups".
                    shareGroup.setText(countGroup + " " + "Selected Groups");
                }else{
                    shareGroup.setTextColor(ContextCompat.getColor(getActivity(), R.color.materialGrey500));
                    shareGroup.setText(getString(R.string.share_group));
                }

            }else if(requestCode == REQ_LOGIN_JOIN_CONTEST){
                doJoinContest();
            }else if(requestCode == REQ_LOGIN_SHARE_FB){
                doShareFB();
            }else if(requestCode == REQ_LOGIN_SHARE_TW){
                doShareTW();
            }else if(requestCode == REQ_LOGIN_SHARE_IG){
                doShareIG();
            }else if(requestCode == REQ_LOGIN_POST){
                // Login for posting comes after the upload row was inserted, so only the finishing
                // step is repeated.
                handleUploadLogin();
            }else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }else if(resultCode == Activity.RESULT_CANCELED){
            // If login is cancelled after the upload row was queued, the queued upload row is
            // removed, because nothing will be posted.
            if(requestCode == REQ_LOGIN_POST && uriUpload != null){
                VeldeRexApp.getInstance().getContentResolver().delete(DoUpload.CONTENT_URI, "_id=?", new String[]{uriUpload.getLastPathSegment()});
            }
        }
    }

    /**
     * Public posts get the public label; private ones use the plural label only when more than one
     * group is selected.
     */
    private void setDescPost(boolean isPrivate, int countGroup) {
        // update ui
        if(!isPrivate){
            privacyPolice.setText(getString(R.string.title_public_post));
        }else{
            if(countGroup > 1)
                privacyPolice.setText(getString(R.string.selected_groups));
            else
                privacyPolice.setText(getString(R.string.selected_group));
        }
    }

    /**
     * Stores the chosen contest and warns about share requirements. It sets the joinContest text,
     * so it must run after onViewCreated. The rules passed here become contestRules; the rules
     * field from the arguments is left unchanged.
     */
    public void setJoinContest(int contestId, String rules, String contestTitle, String contestQuestionnaireAnswer, String contestInput1, String contestInput2) {
        this.contestId = contestId;
        this.contestTitle = contestTitle;
        this.contestQuestionnaireAnswer = contestQuestionnaireAnswer;
        this.contestInput1 = contestInput1;
        this.contestInput2 = contestInput2;
        try {
            // Any parse failure, including a non-object value that fails the cast, leaves
            // contestRules null, which turns off share validation and stores an empty rules
            // string.
            contestRules = (JSONObject) new JSONTokener(rules).nextValue();
        } catch (Exception e) {
            Log.e("PictureFinishing", "JSONException:" + e.getMessage());
            contestRules = null;
        }
        joinContest.setText(contestTitle);
        validateContestShare();
    }

    @Override
    public void onConfirmedClicked(int requestCode) {
        if(requestCode == 1){
            doUpload();
        }else if(requestCode == 2){
            openAccountSetting(SettingActivity.PAGE_CONNECT_FB, 555);
        }else if(requestCode == 3){
            // Marking the dialog answered stops doUpload from asking again and keeps the user's
            // choice.
            privatePostConfirmed = true;
            publicPost = false;
            doUpload();
        }else if(requestCode == 4){
            ((PictureEditingListener)getActivity()).onJoinContestClicked(true, getString(R.string.error_contest_frame), "photo", contestUri, urlDescContest, rules, String.valueOf(contestId), contestTitle, false);
        }else if(requestCode == 5){
            // The store link is built from this fixed package name.
            final String appPackageName = "com.velderex.mobile";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    @Override
    public void onNotConfirmedClicked(int requestCode) {
        if(requestCode == 3){
            privatePostConfirmed = true;
            publicPost = true;
            doUpload();
        }else if(requestCode == 4){
            if(isForceJoin) {
                return;
            }

            frameCat = null;
            doUpload();
        }
    }

    /**
     * Recomputes isTwitterActive from the Twitter SDK's active session; the color and icon show
     * the user's toggle, not whether an account is connected.
     */
    private void setTxtTwitter() {
        isTwitterActive = TwitterCore.getInstance().getSessionManager().getActiveSession() != null;
        if (isTwitterClicked) {
            txtShareTW.setTextColor(getResources().getColor(R.color.materialGrey400));
            txtShareTW.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_button_on,0,0,0);
        }else{
            txtShareTW.setTextColor(getResources().getColor(R.color.materialGrey500));
            txtShareTW.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_button_off,0,0,0);
        }
    }
    /**
     * Shows only the Ig toggle state.
     */
    private void setTxtIg() {
        if (isIgClicked) {
            txtShareIg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.instagram_on,0,0,0);
        }else{
            txtShareIg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.instagram_off,0,0,0);
        }
    }


    private void doUpload(){
        // Stops when the fragment is detached, because later steps need its context and resources.
        if(!isAdded())
            return;

        // frame usage tracker
        String itemId, frameTitle, categoryId;
        // Frame usage is logged only when the frame record has an itemid; missing title or
        // category go through as null.
        itemId = myFrame == null ? null : myFrame.getAsString("itemid");
        frameTitle = myFrame == null ? "" : myFrame.getAsString("title");
        categoryId = myFrame == null ? "" : myFrame.getAsString("categoryid");
        if(itemId != null) {
            AnalyticsParams properties = new AnalyticsParams();
            properties.put("Event Name", "Frame Usage");
            properties.put("Name", itemId + " - " + frameTitle);
            properties.put("Category", categoryId);

            AnalyticsUtils.tagEvent(properties, AnalyticsUtils.EVENT_CUSTOM, null);
        }
        // Pattern usage is logged only for a positive pattern id.
        if(LocPatternId > 0){
            AnalyticsParams properties = new AnalyticsParams();
            properties.put("Event Name", "Pattern Usage");
            properties.put("Name", LocPatternId + " - "+ LocPatternName);
            properties.put("Category", LocPatternCatId + " - "+LocPatternCatName);

            AnalyticsUtils.tagEvent(properties, AnalyticsUtils.EVENT_CUSTOM, null);
        }

        // check frame
        boolean isFrameValid = validateContestFrame();
        if(!isFrameValid)
            return;

        // When the stored "post_public" preference is false, the user is asked once through dialog
        // 3; the answer sets publicPost and calls doUpload again. A missing preference counts as
        // public.
        if(!privatePostConfirmed) {
            SharedPreferences sp = getContext().getSharedPreferences(getString(R.string.shared_preference), Context.MODE_PRIVATE);
            publicPost = sp.getBoolean("post_public", true);
            if(!publicPost){
                showConfirmDialog(R.string.upload_dialog_title, R.string.upload_dialog_content, 3, R.string.pmDialogCB_private, R.string.ok, true);
                return;
            }
        }

        String capTitle = title.getText().toString().trim();
        final RequestParams params    = new RequestParams();
        // These request parameters are built but not sent in this method; the row inserted below
        // carries the same values.
        params.put("public", publicPost ? 1 : 0);
        params.put("frameid", frameId);
        params.put("patternid", 0);
        params.put("title", capTitle);
        if(contestId != 0) {
            params.put("contestcategoryid", contestId);
        }

        // Removes these venue keys from objVenue itself, so the trimmed venue is also what goes
        // into the upload row.
        if(objVenue != null) {
            try {
                objVenue.remove("stats");
                objVenue.remove("specials");
                objVenue.remove("hereNow");
                objVenue.remove("referralId");
            } catch (Exception e) {
            }
            try {
                params.put("venue", objVenue.toString());
            } catch (Exception e) {
            }
        }

        // Tag positions are converted from editor coordinates to pixels of the saved picture.
        JSONArray tags = new JSONArray();
        if(tagInfos != null){
            int imageEditorSize = PictureEditorFragment.EDITOR_SIZE;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads only the bounds, so no pixels are decoded just to get the width.
            BitmapFactory.decodeFile(filePath, options);

            int pictWidth = options.outWidth;

            // modify base on image processed
            for(int i = 0; i < tagInfos.size(); i++){
                TagInfo tagInfo = tagInfos.get(i);
                // Each position is a fraction of the editor size multiplied by the picture width,
                // y included: a tag a quarter of the way across lands at x 750 on a
                // 3000-pixel-wide picture.
                float x = (tagInfo.getxPos() / imageEditorSize) * pictWidth;
                float y = (tagInfo.getyPos() / imageEditorSize) * pictWidth;

                JSONObject item = new JSONObject();
                try {
                    // The base width is stored with each tag so the receiver can rescale the
                    // positions.
                    item.put("base", String.valueOf(pictWidth));
                    item.put("text", tagInfo.getText());
                    item.put("x", Math.round(x));
                    item.put("y", Math.round(y));
                    item.put("xdirection", tagInfo.getxDirection());
                    item.put("ydirection", tagInfo.getyDirection());
                    tags.put(item);
                } catch (JSONException e) {
                    Log.e("PictureFinishing", "JSONException:" + e.getMessage());
                }
                // The parameter is rewritten after every tag, so the last write holds the full
                // array.
                if (tags.length() > 0)
                    params.put("photo_tags", tags.toString());
            }
        }

        try {
            // A missing image file only shows a toast; the upload row is still queued.
            params.put("pic", new File(filePath), "image/jpeg");
        } catch (FileNotFoundException e) {
            showToast("Failed to load image to be uploaded", Toast.LENGTH_LONG);
        }


        try {
            // Null fields become empty strings so the upload row never holds nulls for them, and
            // contestTitle is tested for emptiness from here on.
            String venue = objVenue != null ? objVenue.toString() : "";
            String tags_str = tags.toString();
            if(frameId == null) {
                frameId = "";
            }
            String rules_str = contestRules != null ? contestRules.toString() : "";
            if(contestRules != null) {
                // A contest rule without "frm_cat" throws here and jumps to the catch, so doUpload
                // ends without inserting a row.
                contestRules.getInt("frm_cat");
            }
            if(contestQuestionnaireAnswer == null) {
                contestQuestionnaireAnswer = "";
            }
            if(filePath == null) {
                filePath = "";
            }
            if(contestInput1 == null) {
                contestInput1 = "";
            }
            if(contestInput2 == null) {
                contestInput2 = "";
            }
            if(contestTitle == null) {
                contestTitle = "";
            }

            // A contest-category frame used without a chosen contest stops the upload. If the app
            // version is older than minApiVer the update dialog (code 5) is shown, and the contest
            // dialog (code 4) is shown after it in either case.
            if(frameCat!= null && !frameCat.equals("0") && (contestTitle == null || contestTitle.isEmpty())){
                float currentAppVer = Utils.parseVersionString(VeldeRexApp.sVersionName);
                if(minApiVer > currentAppVer) {
                    showConfirmDialog(getResources().getString(2131755908)
                            , getResources().getString(R.string.msg_update_to_latest_required_dialog)
                            , 5
                            , R.string.pmUpgradeNow
                            , R.string.dialog_confirmation_cancel
                            , true);
                }

                // With force join, the caption comes from the rule and the negative button reads
                // as joining; otherwise the message names the frame's category.
                if(isForceJoin) {
                    showConfirmDialog(getResources().getString(R.string.title_warning)
                            , forceJoinCaption
                            , 4
                            , R.string.title_warning
                            , R.string.join_contest
                            , true);
                }else{
                    showConfirmDialog(getResources().getString(R.string.title_warning)
                            , String.format(getString(R.string.msg_select_only_tagged_frame),titleContest)
                            , 4
                            , R.string.title_warning
                            , R.string.dialog_confirmation_cancel
                            , true);
                }
                return;
            }

            ContentValues contentValues = null;
            // Keeps only the file name: "/sdcard/x/IMG_1.jpg" gives "IMG_1.jpg".
            String file = Uri.parse(filePath).getLastPathSegment();
            String filenameGroup = "";
            int mediaType = 1;
            // A preselected group changes the media type from 1 to 0 and adds its "groupid", empty
            // when missing.
            if (currentGroup != null) {
                filenameGroup = JSONUtils.getString(currentGroup, "groupid", "");
                mediaType = 0;
            }

            // The arguments follow the parameter order of DoUpload.contentValuesPicture, so adding
            // a field means changing both together; the pattern id is always 0.
            contentValues = DoUpload.contentValuesPicture(
                    publicPost ? 1 : 0,
                    frameId,
                    0,
                    capTitle,
                    contestId,
                    venue,
                    tags_str,
                    filePath,
                    width,
                    height,
                    rules_str,
                    contestInput1,
                    contestInput2,
                    contestQuestionnaireAnswer,
                    isFBClicked,
                    isTwitterClicked,
                    isPathClicked,
                    isIgClicked,
                    contestTitle,
                    groupSelected,
                    file,
                    mediaType,
                    filenameGroup,
                    camera360,
                    stickerId,
                    filter,
                    editingTools,
                    aspectRatio,
                    bgPattern);

            // Inserting this row queues the upload; the share toggles and contest data go with it.
            Uri uri = getActivity().getContentResolver().insert(DoUpload.CONTENT_URI, contentValues);


            //tracker handle share
            AnalyticsParams properties = new AnalyticsParams();
            properties.put("Event Name", "Share Content");
            properties.put("Completed", "Yes");
            properties.put("Content Type", "Photo");
            // contestTitle is never null here, so an empty title is reported as "None".
            properties.put("Contest", contestTitle.length() > 0 ? contestTitle : "None");
            properties.put("Share to Facebook", isFBClicked == true ? "Yes" : "No");
            properties.put("Share to Instagram", isIgClicked == true ? "Yes" : "No");
            properties.put("Share to Twitter", isTwitterClicked == true ? "Yes" : "No");
            properties.put("Location", LocLocation);

            AnalyticsUtils.tagEvent(properties, AnalyticsUtils.EVENT_CUSTOM, null);


            if(contestTitle.length() > 0){
                AnalyticsParams contestProperties = new AnalyticsParams();
                contestProperties.put("Event Name", "Submit for Contest");
                contestProperties.put("Completed", "Yes");
                contestProperties.put("Content Type", "Photo");
                contestProperties.put("Contest", contestTitle);

                AnalyticsUtils.tagEvent(contestProperties, AnalyticsUtils.EVENT_CUSTOM, null);
            }

            // Kept so a cancelled login for posting can delete this row.
            uriUpload = uri;

            // Counting, the optional ad and finishing run only after the row exists.
            updateNumUploaded();

        }catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * The final step after queueing. Without a session or temporary session it goes to login with
     * REQ_LOGIN_POST and resumes here. In every case the captured photos are deleted and the editor
     * activity closes.
     */
    public void handleUploadLogin() {
        // Neither a full nor a temporary session: login runs with REQ_LOGIN_POST and
        // onActivityResult calls this method again.
        if(VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() == null){
            Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_POST);
            return;
        }
        // Checks for the "prod" build flavor, which picks the left menu entry for users with a
        // full session.
        boolean isGOOGLESTORE = BuildConfig.FLAVOR.equals("prod");

        // Only posts without a preselected group open MainActivity, clearing the activities above
        // it; a temporary session asks for menu 12, a full session on the prod flavor for menu 1,
        // and any other case passes no menu.
        if(currentGroup == null){
            Intent intent = new Intent(VeldeRexApp.getInstance().getApplicationContext(), MainActivity.class);
            if(VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() != null) {
                intent.putExtra("targetLeftMenu", 12);
            }else if(isGOOGLESTORE) {
                intent.putExtra("targetLeftMenu", 1);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        ((PictureEditorActivity) getActivity()).deleteAllCapturedPhotos();
        getActivity().finish();
    }

    @Override
    public void onInterstitialClosed() {
        handleUploadLogin();
    }

    @Override
    public void onInterstitialFailedToLoad() {
        handleUploadLogin();
    }
}
