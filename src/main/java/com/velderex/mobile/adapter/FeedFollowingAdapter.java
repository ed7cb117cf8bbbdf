/*
 * Binds the rows of a cursor-backed feed into a RecyclerView. For its own view type it inflates a
 * feed card and fills it from the current cursor row, parsing JSON columns for media size, venue,
 * promoted hotspots, photo tags, groups and 360-camera data. The nested ViewHolder keeps per-row
 * values copied from the cursor and handles taps, touches and video player events. It forwards
 * most actions to the parent fragment when that fragment implements FeedActionListener, and it
 * flips follow state in four content providers before the server replies. One AdView, created and
 * loaded in the constructor when an ad unit is set, is moved into whichever bound row falls on a
 * configured slot. setFragment must run before any holder is created, because holders capture the
 * fragment and listener in their constructor and binding loads images through that fragment.
 */
package com.velderex.mobile.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.FeedActionListener;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Like;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.ProfileTimelineTabFragment;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VideoDownloader;
import com.velderex.mobile.utils.VolleyRestClientUtils;
import com.velderex.mobile.videoutil.FeedVideoView;
import com.velderex.mobile.view.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The type parameter VH only fixes the return type of onCreateViewHolder. Rows of any other view
 * type are created by CursorRecyclerAdapter and are skipped by this class's bind logic.
 */
public class FeedFollowingAdapter<VH extends RecyclerView.ViewHolder>
        extends CursorRecyclerAdapter {
    /**
     * Row width in pixels, copied from the app's display width each time an adapter is
     * constructed. It is static so the static ViewHolder can use it to size video and map touches.
     * Image boxes, video boxes, hotspot percentages and the ad size are all derived from it.
     */
    private static int targetSize;
    /**
     * Highest cursor position that has run the entry animation. It starts at -1 so position 0
     * animates on its first bind. A row scrolled back into view at a lower position is not
     * animated again.
     */
    private int lastPosition = -1;
    /**
     * Layout mode. Mode 0 shows the profile pill, and the login banner on row 0 for signed-out
     * users. Mode 1 hides the profile container. Any other value leaves the profile views as they
     * were.
     */
    private int flagStatus;
    private VideoPlayListener videoPlayListener;
    private Fragment fragmentParent;
    /**
     * When true, binding a row whose holder is still playing video pauses it. Rows that are not
     * rebound keep playing, because only onBindViewHolder reads this flag.
     */
    private boolean stopped = false;
    /**
     * Single ad view shared by all rows. A view can have only one parent, so it is detached before
     * being added to another row.
     */
    private AdView adView;
    /**
     * Ad slots, given as positions modulo 10. addAds replaces the whole list.
     */
    private List<Integer> ads = new ArrayList<>();
    private String imageType = "";
    private String deviceId;
    private boolean isAndroidGo;
    /**
     * Empty when the app reports that ads should not be shown. That disables both loading the ad
     * and placing it.
     */
    private String unitId;

    /**
     * Ad loading starts here if a unit id is given, so addAds only decides where the
     * already-loading view appears.
     */
    public FeedFollowingAdapter(Context context, Cursor cursor, int flagStatus,
                                String unit) {
        super(context, cursor);
        this.flagStatus = flagStatus;
        targetSize = VeldeRexApp.sDisplayWidth;
        unitId = !VeldeRexApp.getInstance().shouldShowAds() ? "" : unit;
        isAndroidGo = "andgo".equals("prod");
        deviceId = FileCache
                .md5(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID)).toUpperCase();
        // A null or empty unit never creates adView, which is why the bind path checks unitId
        // before touching it.
        if (unitId != null && !unitId.isEmpty()) {
            callAds();
        }
    }

    /**
     * Must be called before the RecyclerView creates holders. Each ViewHolder copies the fragment
     * and listener in its constructor, and binding passes the fragment to Glide.
     */
    public void setFragment(Fragment fragmentParent,
                            VideoPlayListener videoPlayListener) {
        this.fragmentParent = fragmentParent;
        this.videoPlayListener = videoPlayListener;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 333 is the feed card built on this adapter's ViewHolder. The unchecked cast
        // assumes that VH is compatible with that class.
        if (viewType == 333) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_feed_following, parent, false);
            RecyclerView.ViewHolder holder = new ViewHolder(view,
                    fragmentParent, videoPlayListener, context);
            return (VH) holder;
        } else {
            return (VH) super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Fills a feed card from the row the cursor currently points at. Holders are recycled, so any
     * view whose visibility, text or drawable can differ between rows is set on every bind;
     * otherwise the previous row's state would show.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 Cursor cursor) {
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            // The login prompt appears only in the first row, only in mode 0, and only when there
            // is neither a session nor a temporary session. Its image is half the display width
            // wide and a quarter of it tall, for example 540 by 270 on a 1080-pixel screen.
            if (VeldeRexApp.getInstance().getSession() == null && VeldeRexApp.getInstance().getSessionTemp() == null
                    && cursor.getPosition() == 0 && flagStatus == 0) {
                viewHolder.containerLogin.setVisibility(View.VISIBLE);
                viewHolder.imageLogin
                        .setImageResource(R.drawable.unloggedin_following);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.imageLogin
                        .getLayoutParams();
                params.width = (VeldeRexApp.sDisplayWidth / 2);
                params.height = VeldeRexApp.sDisplayWidth / 4;
            } else {
                viewHolder.containerLogin.setVisibility(View.GONE);
                try {
                    // Rows without the banner drop the image drawable so a recycled holder does
                    // not keep the banner picture.
                    viewHolder.imageLogin.setImageDrawable(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // These flags are stored as strings. allow_comment "0" hides commenting, share_locked
            // "0" shows the share button, and allow_unlike "0" hides the like card once a post is
            // liked.
            viewHolder.allowComment = cursor.getString(cursor
                    .getColumnIndexOrThrow("allow_comment"));
            viewHolder.allowUnlike = cursor.getString(cursor
                    .getColumnIndexOrThrow("allow_unlike"));
            viewHolder.shareLocked = cursor.getString(cursor
                    .getColumnIndexOrThrow("share_locked"));
            viewHolder.followed = cursor.getString(cursor
                    .getColumnIndexOrThrow("followed"));
            viewHolder.link = cursor.getString(cursor
                    .getColumnIndexOrThrow("link"));
            viewHolder.mute = cursor
                    .getInt(cursor.getColumnIndexOrThrow("mute"));

            viewHolder.downloading.setVisibility(View.GONE);
            if (viewHolder.shareLocked.equals("0")) {
                viewHolder.share.setVisibility(View.VISIBLE);
            } else {
                viewHolder.share.setVisibility(View.GONE);
            }

            // Removes the tag views that the previous bind added to the container, before
            // Utils.setTag attaches this row's tags further down.
            for (int i = 0; i < viewHolder.textTags.size(); i++) {
                viewHolder.container.removeView(viewHolder.textTags.get(i));
                viewHolder.container.removeView(viewHolder.imageTags.get(i));
            }

            // Both stay 0 if the media JSON fails to parse, and Glide then receives a 0 by 0
            // override in the first loading branch.
            int overrideWidth = 0;
            int overrideHeight = 0;

            /*
             * Set Image feed.
             */
            try {
                JSONObject media = new JSONObject(
                        cursor.getString(cursor.getColumnIndexOrThrow("media")));
                viewHolder.photoUrl = JSONUtils
                        .getString(media, "photo", "");

                viewHolder.videoUrl = JSONUtils.getString(media, "video", "");

                // A missing width or height defaults to the row width, which produces a square
                // box.
                int width = JSONUtils.getInt(media, "width", targetSize);

                int height = JSONUtils.getInt(media, "height", targetSize);

                ViewGroup.LayoutParams params = viewHolder.photo
                        .getLayoutParams();
                // Portrait or unknown sizes get a square box; landscape keeps its aspect ratio at
                // full width. With 1080-pixel rows, a 1280x720 photo gives 1080x607 (integer
                // division), and a 720x1280 photo gives 1080x1080. The zero checks short-circuit
                // before the division, so a width of 0 never divides.
                if (width < height || width == 0 || height == 0) {
                    params.width = targetSize;
                    params.height = targetSize;
                } else {
                    params.width = targetSize;
                    params.height = (targetSize * height) / width;
                }

                // Half of the box size, rounded, used as the decode size in the first Glide
                // branch. For example, 1080x607 becomes 540x304.
                overrideWidth = Math.round(params.width / 2f);
                overrideHeight = Math.round(params.height / 2f);

                ViewGroup.LayoutParams paramsVideo = viewHolder.videoview
                        .getLayoutParams();

                // The same rule sizes the video view. isFitPortraitVideo later selects scale type
                // NONE for square-boxed videos and FIT otherwise. onVideoSizeChanged applies the
                // rule again once the real video dimensions are known.
                if (width < height || width == 0 || height == 0) {
                    paramsVideo.width = targetSize;
                    paramsVideo.height = targetSize;
                    viewHolder.isFitPortraitVideo = true;
                } else {
                    paramsVideo.width = targetSize;
                    paramsVideo.height = (targetSize * height) / width;
                    viewHolder.isFitPortraitVideo = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The first branch skips the memory cache and decodes at half size without animation.
            // The second loads the photo fitted to the view.
            if (isAndroidGo) {
                Glide.with(fragmentParent)
                        .load(viewHolder.photoUrl)
                        .skipMemoryCache(true)
                        .override(overrideWidth, overrideHeight)
                        .dontAnimate()
                        .into(viewHolder.photo);

            } else {
                Glide.with(fragmentParent)
                        .load(viewHolder.photoUrl)
                        .fitCenter()
                        .into(viewHolder.photo);
            }
            viewHolder.isAllowRepost = cursor
                    .getInt(cursor.getColumnIndex("allow_repost"));
            viewHolder.mediaId = cursor.getLong(cursor
                    .getColumnIndex("photoid"));
            viewHolder.userId = cursor.getLong(cursor
                    .getColumnIndex("uploader"));

            // is_like is 0 for a post not yet liked and 1 for a liked one. It is kept in unLike,
            // and onClickLike uses it to decide whether the count goes up or down.
            viewHolder.unLike = cursor.getInt(cursor
                    .getColumnIndex("is_like"));

            /* SET LIKE */
            switch (viewHolder.unLike) {
                case 0:
                    viewHolder.likeBtnTextView
                            .setBackgroundResource(R.drawable.like);
                    viewHolder.likeBtnTextView
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_red, 0, 0, 0);
                    viewHolder.likeBtnTextView.setTextColor(context.getResources().getColor(R.color.gray_3));
                    viewHolder.likeBtnTextView.setText(context.getResources().getString(R.string.btn_like));
                    viewHolder.likeBtnTextView.setVisibility(View.VISIBLE);
                    viewHolder.like.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    viewHolder.likeBtnTextView
                            .setBackgroundResource(R.drawable.liked);
                    viewHolder.likeBtnTextView
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked_blue, 0, 0, 0);
                    viewHolder.likeBtnTextView.setTextColor(context.getResources().getColor(R.color.white));
                    viewHolder.likeBtnTextView.setText(context.getResources().getString(R.string.btn_liked));

                    if (viewHolder.allowUnlike.equals("0")) {
                        viewHolder.like.setVisibility(View.GONE);
                    } else {
                        viewHolder.like.setVisibility(View.VISIBLE);
                    }

                    break;
            }
            // venue holds JSON text. Only a JSON object has its name shown; a string, array or
            // other value, or text that fails to parse, hides the venue line.
            String strVenue = cursor.getString(cursor.getColumnIndex("venue"));
            try {
                JSONTokener t = new JSONTokener(strVenue);
                Object v = t.nextValue();
                if (v instanceof JSONObject) {
                    strVenue = ((JSONObject) v).getString("name");
                    viewHolder.venue.setVisibility(View.VISIBLE);
                    viewHolder.venue.setText(strVenue);
                } else {
                    viewHolder.venue.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                viewHolder.venue.setVisibility(View.GONE);
                e.printStackTrace();
            }

            // An empty comment_list means zero; otherwise its text is shown as the count
            // unchanged.
            if (cursor
                    .getString(
                            cursor.getColumnIndex("comment_list"))
                    .equals("")) {
                viewHolder.commentCount.setText("0");
            } else {
                viewHolder.commentCount.setText(cursor.getString(cursor
                        .getColumnIndex("comment_list")));
            }

            // The text is also parsed into likeCountNum, the base value that onClickLike moves by
            // one.
            String likeCount = cursor.getString(cursor
                    .getColumnIndex("like_list"));
            if (likeCount.equals("")) {
                viewHolder.likeCount.setText("0");
                viewHolder.likeCountNum = 0;
            } else {
                viewHolder.likeCount.setText(likeCount);
                viewHolder.likeCountNum = Integer.valueOf(likeCount);
            }

            long viewCount = cursor.getLong(cursor
                    .getColumnIndex("viewed"));
            // Counts of 10000 and above use the compact Utils.format; smaller counts use
            // thousandFormat.
            if (viewCount >= 10000) {
                viewHolder.viewCount.setText(Utils.format(viewCount));
            } else {
                viewHolder.viewCount.setText(Utils
                        .thousandFormat(viewCount));
            }

            viewHolder.time = cursor.getLong(cursor.getColumnIndex("created"));
            viewHolder.titleText = cursor.getString(cursor.getColumnIndex("title"));
            viewHolder.desc = cursor.getString(cursor.getColumnIndexOrThrow("desc"));
            viewHolder.promoted = cursor.getString(cursor.getColumnIndexOrThrow("promoted"));
            // Hotspots are reset to an empty array on every bind so a recycled holder never keeps
            // the previous post's tap areas. The promotedDetails block below may fill them again.
            try {
                viewHolder.positionClickPhoto = new JSONArray("[]");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // goText is the button text from the layout, captured in the holder constructor.
            // Restoring it first undoes a promoted label left by an earlier row.
            viewHolder.go.setText(viewHolder.goText);
            // With a link, the promoted strip is transparent and the go button shows. Without one,
            // the strip turns gray and the button shows only if article_action is non-empty. The
            // article and promoted-text branches below can still change this.
            if (viewHolder.link != null && !viewHolder.link.isEmpty()) {
                viewHolder.contentFeedPromoted
                        .setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                viewHolder.go.setVisibility(View.VISIBLE);
            } else {
                viewHolder.contentFeedPromoted
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.gray_7));

                String articleAction = cursor.getString(cursor
                        .getColumnIndexOrThrow("article_action"));

                if (articleAction != null && !articleAction.isEmpty()) {
                    viewHolder.go.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.go.setVisibility(View.GONE);
                }
            }

            // Applies only in the profile timeline. Private posts replace the view count with a
            // lock icon and a label. Other posts restore the compound drawables saved from the
            // layout, which removes a lock left by a recycled row.
            if (fragmentParent instanceof ProfileTimelineTabFragment) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("is_private")) == 1) {
                    viewHolder.viewCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
                    viewHolder.viewCount.setText(context.getString(R.string.feed_private_profile));
                } else {
                    Drawable[] d = viewHolder.viewCountDrawables;
                    viewHolder.viewCount.setCompoundDrawables(d[0], d[1], d[2], d[3]);
                }
            }

            viewHolder.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            viewHolder.shortDesc = cursor.getString(cursor.getColumnIndexOrThrow("shortDesc"));
            viewHolder.titleArticle = cursor.getString(cursor.getColumnIndexOrThrow("article_title"));

            viewHolder.readMore.setVisibility(View.GONE);
            // Articles show the title, short description and read-more link, hide the go button,
            // and keep category, source and id for onFeedClicked. Other posts show desc with its
            // title when desc is non-empty and not the text "null". Otherwise only the title, if
            // there is one, appears in the description view.
            if (viewHolder.type.equals("article")) {
                viewHolder.description.setVisibility(View.VISIBLE);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.readMore.setVisibility(View.VISIBLE);
                viewHolder.go.setVisibility(View.GONE);
                viewHolder.title.setText(viewHolder.titleArticle);
                viewHolder.description.setText(viewHolder.shortDesc);
                viewHolder.categoryArticle = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                viewHolder.sourceArticle = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                viewHolder.articleId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            } else {
                if (viewHolder.desc != null && !viewHolder.desc.isEmpty() && !viewHolder.desc.equals("null")) {
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(viewHolder.titleText);
                    viewHolder.description.setVisibility(View.VISIBLE);
                    Utils.setStatusText(context, viewHolder.description, viewHolder.desc, false, new SpannableString(viewHolder.desc));

                    // The line count is only known after layout, so the check runs in a one-shot
                    // global layout listener that removes itself first. Before Jelly Bean the
                    // older removal call is used.
                    viewHolder.description.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    ViewTreeObserver observer = viewHolder.description.getViewTreeObserver();

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        observer.removeGlobalOnLayoutListener(this);
                                    } else {
                                        observer.removeOnGlobalLayoutListener(this);
                                    }

                                    // Text longer than nine lines is cut 15 characters before the
                                    // end of the ninth line (line index 8), and the read_more_long
                                    // string is appended. The last 8 characters of the result
                                    // become a clickable span that restores the full desc. For
                                    // example, if the ninth line ends at character 400, the first
                                    // 385 characters are kept.
                                    if (viewHolder.description.getLineCount() > 9) {
                                        final int end = viewHolder.description.getLayout().getLineEnd(8);
                                        String test = viewHolder.description.getText().toString().substring(0, end - 15);
                                        test += context.getString(R.string.read_more_long);

                                        SpannableString spannable = new SpannableString(test);
                                        ClickableSpan span = new ClickableSpan() {
                                            @Override
                                            public void onClick(View widget) {
                                                Utils.setStatusText(context, viewHolder.description, viewHolder.desc, false, new SpannableString(viewHolder.desc));
                                            }

                                            @Override
                                            public void updateDrawState(TextPaint ds) {
                                                ds.setColor(ContextCompat.getColor(context, R.color.gray_3));
                                                ds.setUnderlineText(false);
                                            }
                                        };
                                        spannable.setSpan(span, spannable.length() - 8, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        Utils.setStatusText(context, viewHolder.description, test, false, spannable);
                                    }
                                }
                            });
                } else {
                    viewHolder.title.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(viewHolder.titleText)) {
                        viewHolder.description.setVisibility(View.GONE);
                    } else {
                        viewHolder.description.setVisibility(View.VISIBLE);
                        Utils.setStatusText(context, viewHolder.description, viewHolder.titleText, false, new SpannableString(viewHolder.titleText));
                    }
                }
            }

            // action defaults to "0". openLink reads it later to choose between the app scheme
            // handler and the web view.
            viewHolder.action = "0";
            try {
                String promotedDetails = cursor.getString(cursor.getColumnIndexOrThrow("promotedDetails"));
                if (promotedDetails != null && !promotedDetails.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(promotedDetails);
                    String area = JSONUtils.getString(jsonObject, "area", "");
                    String areaDeepLink = JSONUtils.getString(jsonObject, "deeplinkArea", "");
                    String promotedText = JSONUtils.getString(jsonObject, "text", "");
                    viewHolder.action = JSONUtils.getString(jsonObject, "action", "0");

                    // Action "3" takes its hotspots from deeplinkArea and replaces the row's link
                    // with the promoted link. Any other action takes hotspots from area. In both
                    // cases a non-empty promoted text relabels the go button and shows it.
                    if (viewHolder.action.equals("3")) {
                        if (areaDeepLink != null && !areaDeepLink.isEmpty()
                                && !areaDeepLink.equals("null")) {
                            viewHolder.positionClickPhoto = new JSONArray(areaDeepLink);
                        }
                        viewHolder.link = JSONUtils.getString(jsonObject, "link", "");
                    } else {
                        if (area != null && !area.isEmpty()
                                && !area.equals("null")) {
                            viewHolder.positionClickPhoto = new JSONArray(area);
                        }
                    }

                    if (promotedText != null && !promotedText.isEmpty()) {
                        viewHolder.go.setText(promotedText);
                        viewHolder.go.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            /*
             * Set Feed following.
			 */
            viewHolder.repostFrom = cursor.getString(cursor
                    .getColumnIndex("repost"));
            Utils.setPosted(context, viewHolder.repost, viewHolder.repostFrom,
                    cursor.getInt(cursor.getColumnIndex("devType")),
                    flagStatus, viewHolder.time);

            // The group chips come from the groupcol JSON array.
            viewHolder.setViewGroups(cursor.getString(cursor.getColumnIndexOrThrow("groupcol")),
                    cursor.getPosition());

            // Promoted posts hide the repost line and show the follow button only while the author
            // is not followed. Other posts hide the follow button.
            if (viewHolder.promoted.equals("true")) {
                viewHolder.repost.setVisibility(View.GONE);
                viewHolder.setButtonFollow();
            } else {
                viewHolder.repost.setVisibility(View.VISIBLE);
                viewHolder.follow.setVisibility(View.GONE);
            }

            if (viewHolder.allowComment.equals("0")) {
                viewHolder.comment.setVisibility(View.GONE);
                viewHolder.commentCount.setVisibility(View.GONE);
            } else {
                viewHolder.comment.setVisibility(View.VISIBLE);
                viewHolder.commentCount.setVisibility(View.VISIBLE);
            }

			/*
             * Pill of profile.
			 */
            viewHolder.nameTxt = cursor.getString(cursor
                    .getColumnIndex("name"));
            viewHolder.usernameTxt = cursor.getString(cursor
                    .getColumnIndex("username"));
            viewHolder.avatar = cursor.getString(cursor
                    .getColumnIndex("avatar"));

            // Mode 0 loads the avatar, name, username, verified badge and time or ad label. Mode 1
            // hides the whole profile pill.
            switch (flagStatus) {
                case 0:
                    viewHolder.timeProfile.setVisibility(View.GONE);
                    setProfile(context, cursor, viewHolder);
                    break;
                case 1:
                    viewHolder.timeProfile.setVisibility(View.GONE);
                    viewHolder.profileContainer.setVisibility(View.GONE);
                    break;
            }

            viewHolder.profileContainer.measure(0, 0);

            /*
             * Set item animation.
			 */
            if (lastPosition < cursor.getPosition()) {
                Utils.setAnimation(context, viewHolder.container);
                lastPosition = cursor.getPosition();
            }

            // Tags are parsed only when photo_tags is non-empty. Both modes pass the same
            // arguments. Utils.setTag receives the holder's tag lists, whose views the loop at the
            // top of this method removes on the next bind.
            try {
                String photoTags = cursor
                        .getString(cursor.getColumnIndex("photo_tags"));
                if (!photoTags.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(
                            cursor.getString(cursor
                                    .getColumnIndex("photo_tags")));
                    switch (flagStatus) {
                        case 0:
                            Utils.setTag(context, jsonArray, viewHolder.container,
                                    targetSize, viewHolder.textTags,
                                    viewHolder.imageTags, 0f, 0f);
                            break;
                        case 1:
                            Utils.setTag(context, jsonArray, viewHolder.container,
                                    targetSize, viewHolder.textTags,
                                    viewHolder.imageTags, 0f, 0f);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            /*
             * Set video.
			 */
            if (viewHolder.videoUrl != null && !viewHolder.videoUrl.isEmpty() && !viewHolder.videoUrl.equals("null")) {
                viewHolder.photoVideo = VeldeRexApp.getInstance().getString(R.string.fme_media);
                viewHolder.play.setVisibility(View.VISIBLE);
                viewHolder.videoview.setVisibility(View.GONE);
                viewHolder.isSetVideo = false;

                // The cache directory is created if it is absent. The cached file is named after
                // the media id so playvideo can look it up.
                File dir = FileCache.getDirCacheVideo(fragmentParent.getContext());
                if (!dir.exists()) {
                    dir.mkdir();
                }

                viewHolder.fileVideo = FileCache.getFileCacheVideo(dir, String.valueOf(viewHolder.mediaId));
            } else {
                viewHolder.play.setVisibility(View.GONE);
                viewHolder.videoview.setVisibility(View.GONE);
                // For rows without video, photoVideo holds the btn_none string instead of
                // fme_media. It is passed to onFeedClicked and onOptionFeed as the media kind.
                viewHolder.photoVideo = VeldeRexApp.getInstance().getString(R.string.btn_none);
            }

            // indexView is the adapter position reported to VideoPlayListener.playVideo.
            viewHolder.indexView = cursor.getPosition();

            if (stopped) {
                if (viewHolder.isVideoPlaying) {
                    viewHolder.pausevideo();
                }
            }

            // Every row first loses any ad. With ads enabled, a row whose position modulo 10 is in
            // the slot list takes the shared AdView. For example, position 23 gives 3, so with
            // slots [3, 8] rows 3, 13 and 23 show it, and binding a new slot row moves the view
            // away from the old one.
            viewHolder.expressAds.setVisibility(View.GONE);
            viewHolder.expressAds.removeAllViews();
            if (unitId != null && !unitId.isEmpty()) {
                int index = cursor.getPosition() % 10;
                if (ads.contains(index)) {
                    try {
                        // The current parent is emptied so addView does not fail on a view that
                        // already has a parent. removeAllViews also clears anything else in that
                        // container.
                        ViewParent vParent = adView.getParent();
                        if (vParent instanceof ViewGroup) {
                            ((ViewGroup) vParent).removeAllViews();
                        }
                        viewHolder.expressAds.setVisibility(View.VISIBLE);
                        viewHolder.expressAds.addView(adView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            String camera360 = cursor.getString(cursor.getColumnIndexOrThrow("camera360"));

            // A non-empty value that is not "null" must parse as a JSON object to show the 360
            // button with its text. Otherwise camera360 becomes an empty object, so onClick never
            // reads stale data from an earlier row.
            if (camera360 != null && !camera360.isEmpty() && !camera360.equalsIgnoreCase("null")) {
                try {
                    viewHolder.camera360 = new JSONObject(camera360);
                    viewHolder.camera360View.setVisibility(View.VISIBLE);
                    String text = JSONUtils.getString(viewHolder.camera360, "text", "");
                    viewHolder.camera360View.setText(text);
                } catch (JSONException e) {
                    viewHolder.camera360 = new JSONObject();
                    viewHolder.camera360View.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else {
                viewHolder.camera360 = new JSONObject();
                viewHolder.camera360View.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Releases the photo request and the video player of a card leaving the screen, so off-screen
     * rows do not keep decoding or playing.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Glide.clear(viewHolder.photo);
            viewHolder.videoview.stop();
            viewHolder.videoview.release();
        }
    }

    /**
     * Promoted posts record a "Promoted Feed Viewed" analytics event on every bind that reaches
     * here and show the ad label. Other posts show the creation time formatted by
     * Utils.createdFormat.
     */
    private void setCreated(Context context, ViewHolder viewHolder,
                            Cursor cursor) {
        if (viewHolder.promoted.equals("true")) {
            AnalyticsParams params = new AnalyticsParams();
            params.put("Event Name", "Promoted Feed Viewed");
            params.put("Name", viewHolder.nameTxt);
            params.put("URL", viewHolder.link);
            AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

            viewHolder.create
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ad_small, 0, 0, 0);
            viewHolder.create.setText(context.getString(R.string.label_ad));
        } else {
            String created = Utils.createdFormat(context, cursor
                    .getInt(cursor.getColumnIndex("created")));
            viewHolder.create
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.small_time, 0, 0, 0);
            viewHolder.create.setText(created);
        }
    }

    /**
     * Loads the circular avatar, sets the name and formatted username, shows the verified badge
     * only when the verified column is "1", and then sets the time or ad label.
     */
    private void setProfile(Context context, Cursor cursor, ViewHolder viewHolder) {
        Glide.with(fragmentParent)
                .load(viewHolder.avatar)
                .transform(new CircleTransform(fragmentParent.getActivity()))
                .into(viewHolder.profilePicture);

        viewHolder.name.setText(viewHolder.nameTxt);
        viewHolder.username.setText(Utils.formatUsername(viewHolder.usernameTxt));

        if (cursor.getString(cursor.getColumnIndex("verified")).equals("1")) {
            viewHolder.verified.setVisibility(View.VISIBLE);
        } else {
            viewHolder.verified.setVisibility(View.GONE);
        }

        setCreated(context, viewHolder, cursor);
    }

    /**
     * Holds the card's views and the values copied from the cursor row, and reacts to taps,
     * touches and video player events for that row. Because it is static, it reaches adapter state
     * only through the static targetSize and the fragment, listener and context passed to its
     * constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            View.OnClickListener, View.OnTouchListener,
            VideoDownloader.VideoDownloaderListener, FeedVideoView.MediaPlayerListener {
        /**
         * ViewHolder fields.
         **/
        RelativeLayout container;
        RelativeLayout timeProfile;
        LinearLayout contentFeedPromoted;
        RelativeLayout profileContainer;
        TextView repost;
        ImageView profilePicture;
        ImageView verified;
        TextView name;
        TextView username;
        TextView create;
        TextView venue;
        ImageView photo;
        ImageView optionPost;
        View line;
        ImageView share;
        TextView dateStamp;
        TextView go;
        /**
         * Original layout text of the go button, restored on each bind before a promoted label may
         * replace it.
         */
        CharSequence goText;
        TextView title;
        TextView description;
        CardView like;
        CardView comment;
        TextView likeCount;
        TextView commentCount;
        TextView viewCount;
        /**
         * Compound drawables of the view count as inflated, kept so a lock icon can be undone.
         */
        Drawable[] viewCountDrawables;
        String link;
        TextView timeStamp;
        TextView follow;
        /**
         * True for 500 ms after a tap on the photo; a second tap inside that window counts as a
         * like.
         */
        boolean doubleClick;
        int indexView;
        FeedVideoView videoview;
        ImageView downloading;
        /**
         * Cache file for this row's video. It is set on bind and replaced by onSuccesDownload, and
         * it is null for rows that never had a video.
         */
        File fileVideo;
        int mute;
        JSONObject camera360;
        TextView postGroup;
        TextView camera360View;
        FrameLayout expressAds;
        TextView readMore;
        LinearLayout containerLogin;
        ImageView imageLogin;
        TextView btnLogin;
        String categoryArticle = "";
        String sourceArticle = "";
        String articleId = "";
        boolean isVideoPlaying = false;
        NativeAppInstallAd appInstallAd = null;
        NativeContentAd contentAd = null;
        String photoVideo = "";
        TextView likeBtnTextView;
        /**
         * Tap hotspots on the photo, as objects with fromX, fromY, toX, toY (percent of the row
         * width) and a link.
         */
        JSONArray positionClickPhoto = new JSONArray();
        private AnimationDrawable animationDrawable;
        private GestureDetector gestureDetector;
        ImageButton play;
        List<ImageView> imageTags = null;
        List<TextView> textTags = null;
        /**
         * Tells playvideo whether the stream has already been attached to the player since the
         * last bind.
         */
        private boolean isSetVideo = false;
        /* Group */
        FlowLayout containerGroup;
        /**
         * Five fixed group slots. setViewGroups fills them in order, and onClick maps slot i to
         * index i of groupId, role and grouptype.
         */
        LinearLayout[] groupItem = new LinearLayout[5];
        ImageView[] avatarGroup = new ImageView[5];
        TextView[] nameGroup = new TextView[5];
        /* Field */
        Fragment fragmentParent;
        VideoPlayListener videoPlayListener;
        Context context;
        /* Group */
        int maxWidthGroup;
        String allowComment;
        String allowUnlike;
        String shareLocked;
        String followed;
        String photoUrl;
        long mediaId;
        long userId;
        int isAllowRepost;
        String repostFrom;
        String nameTxt;
        String usernameTxt;
        String avatar;
        String promoted;
        long time;
        /**
         * is_like value from the cursor. onClickLike reads it but does not change it, so it
         * changes only when the row is rebound.
         */
        int unLike;
        int likeCountNum;
        boolean isFitPortraitVideo = false;
        List<String> groupId = new ArrayList<>();
        List<String> role = new ArrayList<>();
        List<String> grouptype = new ArrayList<>();
        /**
         * Automatic replays done since the last play tap. onVideoEnd replays while it is below 2.
         */
        int countPlayVideo = 0;
        String videoUrl, titleText, titleArticle, type, shortDesc, action, desc;

        /**
         * Looks up every child view once. It also wires this holder as the click, touch and player
         * listener and sizes the group names. It reads context resources, so context must not be
         * null.
         */
        ViewHolder(View view,
                   Fragment fragment, VideoPlayListener videoPlayListener,
                   Context context) {
            super(view);

            this.context = context;
            this.videoPlayListener = videoPlayListener;
            fragmentParent = fragment;

            container = (RelativeLayout) view.findViewById(R.id.container);
            contentFeedPromoted = (LinearLayout) view
                    .findViewById(R.id.active_feed_2);
            profileContainer = (RelativeLayout) view
                    .findViewById(R.id.active_feed_3);
            timeProfile = (RelativeLayout) view
                    .findViewById(R.id.active_feed_4);
            verified = (ImageView) view.findViewById(R.id.verified);
            venue = (TextView) view.findViewById(R.id.venue);
            repost = (TextView) view.findViewById(R.id.repost);
            commentCount = (TextView) view.findViewById(R.id.get_comment2);
            likeCount = (TextView) view.findViewById(R.id.get_like2);
            viewCount = (TextView) view.findViewById(R.id.get_viewed);
            // Saved once from the layout so the profile timeline can restore them after showing a
            // lock.
            viewCountDrawables = viewCount.getCompoundDrawables();
            create = (TextView) view.findViewById(R.id.get_create);
            name = (TextView) view.findViewById(R.id.get_name);
            username = (TextView) view.findViewById(R.id.get_username);
            profilePicture = (ImageView) view.findViewById(R.id.avatar);
            title = (TextView) view.findViewById(R.id.title);

            description = (TextView) view.findViewById(R.id.get_status);
            like = (CardView) view.findViewById(R.id.like);
            likeBtnTextView = (TextView) view.findViewById(R.id.like_text);
            comment = (CardView) view.findViewById(R.id.comment2);
            timeStamp = (TextView) view.findViewById(R.id.get_time_stamp);
            dateStamp = (TextView) view.findViewById(R.id.comment1);
            videoview = (FeedVideoView) view.findViewById(R.id.videoView2);
            downloading = (ImageView) view
                    .findViewById(R.id.downloading2);
            play = (ImageButton) view.findViewById(R.id.play2);
            photo = (ImageView) view.findViewById(R.id.get_photo);

            optionPost = (ImageView) view.findViewById(R.id.buttonOption);
            share = (ImageView) view.findViewById(R.id.share);
            go = (TextView) view.findViewById(R.id.go_btn);
            goText = go.getText();
            follow = (TextView) view.findViewById(R.id.follow2);
            expressAds = (FrameLayout) view.findViewById(R.id.express_ads);
            readMore = (TextView) view.findViewById(R.id.read_more);
            containerLogin = (LinearLayout) view
                    .findViewById(R.id.container_login);
            imageLogin = (ImageView) view.findViewById(R.id.image_login);
            btnLogin = (TextView) view.findViewById(R.id.btn_login);
            postGroup = (TextView) view.findViewById(R.id.post_group);

            camera360View = (TextView) view.findViewById(R.id.cardboard_btn);
            containerGroup = (FlowLayout) view.findViewById(R.id.flow_container);

            groupItem[0] = (LinearLayout) view.findViewById(R.id.group_item);
            groupItem[1] = (LinearLayout) view.findViewById(R.id.group_item2);
            groupItem[2] = (LinearLayout) view.findViewById(R.id.group_item3);
            groupItem[3] = (LinearLayout) view.findViewById(R.id.group_item4);
            groupItem[4] = (LinearLayout) view.findViewById(R.id.group_item5);

            avatarGroup[0] = (ImageView) view.findViewById(R.id.user_photo_group_item);
            avatarGroup[1] = (ImageView) view.findViewById(R.id.user_photo_group_item2);
            avatarGroup[2] = (ImageView) view.findViewById(R.id.user_photo_group_item3);
            avatarGroup[3] = (ImageView) view.findViewById(R.id.user_photo_group_item4);
            avatarGroup[4] = (ImageView) view.findViewById(R.id.user_photo_group_item5);

            nameGroup[0] = (TextView) view.findViewById(R.id.user_name_group_item);
            nameGroup[1] = (TextView) view.findViewById(R.id.user_name_group_item2);
            nameGroup[2] = (TextView) view.findViewById(R.id.user_name_group_item3);
            nameGroup[3] = (TextView) view.findViewById(R.id.user_name_group_item4);
            nameGroup[4] = (TextView) view.findViewById(R.id.user_name_group_item5);

            line = view.findViewById(R.id.line);

            imageTags = new ArrayList<>();
            textTags = new ArrayList<>();

            // Only onSingleTapUp returns true, so onTouchEvent reports true for a completed single
            // tap. onTouch acts only in that case.
            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            /**
             * Set OnClickListener and OnTouchListener
             */
            optionPost.setOnClickListener(this);
            like.setOnClickListener(this);
            comment.setOnClickListener(this);
            profilePicture.setOnClickListener(this);
            name.setOnClickListener(this);
            username.setOnClickListener(this);
            viewCount.setOnClickListener(this);
            likeCount.setOnClickListener(this);
            commentCount.setOnClickListener(this);
            play.setOnClickListener(this);
            videoview.setOnClickListener(this);
            videoview.setListener(this);
            share.setOnClickListener(this);
            go.setOnClickListener(this);
            follow.setOnClickListener(this);
            repost.setOnClickListener(this);
            photo.setOnTouchListener(this);
            readMore.setOnClickListener(this);
            btnLogin.setOnClickListener(this);
            camera360View.setOnClickListener(this);
            groupItem[0].setOnClickListener(this);
            groupItem[1].setOnClickListener(this);
            groupItem[2].setOnClickListener(this);
            groupItem[3].setOnClickListener(this);
            groupItem[4].setOnClickListener(this);

            // The loading indicator is a frame animation taken from the view's background. It is
            // started and stopped around downloading and buffering.
            downloading.setBackgroundResource(R.drawable.loading_feed);
            animationDrawable = (AnimationDrawable) downloading
                    .getBackground();

            // Each group name may use half the screen minus 54 dp. On a 1080-pixel screen at
            // density 3 that is 540 - 162 = 378 pixels.
            maxWidthGroup = (int) (VeldeRexApp.sDisplayWidth / 2 - (context
                    .getResources().getDisplayMetrics().density * 54f));
            for (int i = 0; i < nameGroup.length; i++) {
                nameGroup[i].setMaxWidth(maxWidthGroup);
            }
            videoview.setWidthScreen(VeldeRexApp.sDisplayWidth);
        }

        /**
         * Shows the group strip for a JSON array of groups, or hides it for null, empty, "null" or
         * "[]". The three lists are cleared and rebuilt so they match this row's groups.
         */
        private void setViewGroups(String groups, int position) {
            if (groups != null && !groups.isEmpty() && !groups.equals("null") && !groups.equals("[]")) {
                try {
                    postGroup.setVisibility(View.VISIBLE);
                    containerGroup.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);

                    groupId.clear();
                    role.clear();
                    grouptype.clear();
                    JSONArray jsonArray = new JSONArray(groups);
                    // nameGroup, avatarGroup and groupItem are indexed directly, so the array must
                    // have at most five entries. groupId, role and grouptype grow together, so
                    // index i of each describes chip i.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        nameGroup[i].setText(JSONUtils.getString(jsonObject, "name", ""));

                        String avatar = JSONUtils.getString(jsonObject, "icon", "");
                        Glide.with(context)
                                .load(avatar)
                                .transform(new CircleTransform(context))
                                .into(avatarGroup[i]);

                        groupId.add(JSONUtils.getString(jsonObject, "groupid", ""));

                        String admin = JSONUtils.getString(jsonObject, "admin", "");
                        String roleGroup = "";
                        String idAdmin = "";
                        // admin is parsed only when it looks like a JSON object. A parse failure
                        // leaves idAdmin empty, and the role is then taken from membership alone.
                        if (admin != null && !admin.isEmpty() && admin.startsWith("{") && admin.endsWith("}")) {
                            try {
                                JSONObject obj = new JSONObject(admin);
                                idAdmin = JSONUtils.getString(obj, "userid", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        String member = JSONUtils.getString(jsonObject, "is_member", "0");
                        // The signed-in user is Admin when their id equals the admin's userid.
                        // Otherwise is_member "1" gives Member and any other value gives Non
                        // Member.
                        if (VeldeRexApp.getInstance().getSession() != null &&
                                (String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()).equals(idAdmin))) {
                            roleGroup = "Admin";
                        } else {
                            if (member.equals("1")) {
                                roleGroup = "Member";
                            } else {
                                roleGroup = "Non Member";
                            }
                        }
                        role.add(roleGroup);

                        // Type 2 maps to Close, 3 to Private, and every other value, including a
                        // missing one, to Public.
                        int t = JSONUtils.getInt(jsonObject, "type", 0);
                        String type = "";
                        if (t == 2) {
                            type = "Close";
                        } else if (t == 3) {
                            type = "Private";
                        } else {
                            type = "Public";
                        }
                        grouptype.add(type);
                    }

                    // Slots past the number of groups are hidden and the filled slots are shown.
                    // For example, two groups show slots 0 and 1 and hide 2 to 4.
                    for (int i = groupId.size(); i < 5; i++) {
                        groupItem[i].setVisibility(View.GONE);
                    }

                    for (int i = 0; i < groupId.size(); i++) {
                        groupItem[i].setVisibility(View.VISIBLE);
                    }

                    // More than one group selects the plural label.
                    if (jsonArray.length() > 1) {
                        postGroup.setText(context.getString(R.string.feed_a_post_group_multi));
                    } else {
                        postGroup.setText(context.getString(R.string.post_group));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                postGroup.setVisibility(View.GONE);
                containerGroup.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
        }

        /**
         * Nothing happens for any view unless the fragment implements FeedActionListener. Each
         * branch matches one view and passes the row values copied at bind time.
         */
        @Override
        public void onClick(View v) {
            if (fragmentParent instanceof FeedActionListener) {
                if (v == profilePicture || v == name || v == username) {
                    ((FeedActionListener) fragmentParent).onUserClicked(
                            userId, '@' + usernameTxt, nameTxt);
                } else if (v == like) {
                    onClickLike();
                } else if (v == comment) {

                    ((FeedActionListener) fragmentParent).onCommentClicked(
                            mediaId, usernameTxt, true, avatar, nameTxt, photoUrl);
                } else if (v == commentCount) {

                    ((FeedActionListener) fragmentParent).onCommentClicked(
                            mediaId, usernameTxt, false, avatar, nameTxt, photoUrl);
                } else if (v == viewCount || v == readMore) {
                    ((FeedActionListener) fragmentParent).onFeedClicked(
                            userId, mediaId, nameTxt, titleArticle, type, categoryArticle, sourceArticle, articleId, promoted, photoVideo, link);
                } else if (v == likeCount) {

                    ((FeedActionListener) fragmentParent)
                            .onExpandLikeClicked(Like.CONTENT_URI,
                                    String.valueOf(mediaId));
                } else if (v == play) {
                    // A play tap resets the replay counter, so automatic replays start over.
                    countPlayVideo = 0;
                    container.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    playvideo();
                } else if (v == optionPost) {
                    ((FeedActionListener) fragmentParent).onOptionFeed(
                            photoVideo, (int) userId, mediaId, isAllowRepost, photoUrl, mute, allowComment);
                } else if (v == go) {
                    // Tracks the tap in two analytics calls. It then opens the link when there is
                    // one, or falls back to the feed detail.
                    AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_PROMOTED, AnalyticsUtils.ACTION_BUTTON_GO, '@' + usernameTxt + '-' + link);

                    AnalyticsParams params = new AnalyticsParams();
                    params.put("Event Name", context.getString(R.string.feed_promoted_go));
                    params.put("Name", nameTxt);
                    params.put("Id", String.valueOf(mediaId));
                    params.put("URL", link);
                    AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

                    if (link != null && !link.isEmpty()) {
                        openLink(link);
                    } else {
                        ((FeedActionListener) fragmentParent).onFeedClicked(
                                userId, mediaId, nameTxt, titleArticle, type, categoryArticle, sourceArticle, articleId, promoted, photoVideo, link);
                    }
                } else if (v == follow) {
                    // Signed-out users are sent to the login page instead of following.
                    if (VeldeRexApp.getInstance().getSession() == null) {
                        Utils.goToLoginPage(context);
                    } else {
                        onClickFollowed();
                    }
                } else if (v == share) {
                    ((FeedActionListener) fragmentParent).onShareClicked(
                            String.valueOf(mediaId), photoUrl, titleText, videoUrl, nameTxt);
                } else if (v == videoview) {
                    pausevideo();
                } else if (v == repost) {
                    // repostFrom must be a JSON object with userid, username and name. A row
                    // without a repost, or text that fails to parse, does nothing.
                    if (repostFrom != null && !repostFrom.isEmpty() && !repostFrom.equals("[]")) {
                        try {
                            JSONObject obj = new JSONObject(repostFrom);
                            ((FeedActionListener) fragmentParent).onUserClicked(obj.getLong("userid"),
                                    '@' + obj.getString("username"), obj.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (v == btnLogin) {
                    ((FeedActionListener) fragmentParent).onLoginFollowingClicked();
                } else if (v == groupItem[0]) {
                    ((FeedActionListener) fragmentParent).onGroupClicked(groupId.get(0), role.get(0), grouptype.get(0));
                } else if (v == groupItem[1]) {
                    ((FeedActionListener) fragmentParent).onGroupClicked(groupId.get(1), role.get(1), grouptype.get(1));
                } else if (v == groupItem[2]) {
                    ((FeedActionListener) fragmentParent).onGroupClicked(groupId.get(2), role.get(2), grouptype.get(2));
                } else if (v == groupItem[3]) {
                    ((FeedActionListener) fragmentParent).onGroupClicked(groupId.get(3), role.get(3), grouptype.get(3));
                } else if (v == groupItem[4]) {
                    ((FeedActionListener) fragmentParent).onGroupClicked(groupId.get(4), role.get(4), grouptype.get(4));
                } else if (v == camera360View) {
                    // Opens the url from the 360 data with ACTION_VIEW. The button is visible only
                    // when that data parsed.
                    String uri = JSONUtils.getString(camera360, "url", "");
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                }
            }
        }

        /**
         * Flips the follow state locally first, then asks the server; failedToFollow undoes the
         * flip. It also marks the following feed for refresh.
         */
        private void onClickFollowed() {
            VeldeRexApp.getInstance().setRefreshFollowing(1);

            String unfollow = "";
            // unfollow is the value sent to the server: "0" means follow and "1" means unfollow.
            // Any value of followed other than "0" or "1" sends an empty unfollow and leaves
            // followed unchanged.
            switch (followed) {
                case "0":
                    unfollow = "0";
                    followed = "1";
                    break;
                case "1":
                    unfollow = "1";
                    followed = "0";
                    break;
            }

            setButtonFollow();
            // Only a new follow is reported to analytics and to the hosting activity's trackEvent;
            // an unfollow is not tracked.
            if (unfollow.equals("0")) {
                AnalyticsParams params = new AnalyticsParams();
                params.put("Event Name", "Follow");
                params.put("Source", "Feed Following");
                params.put("Userid", String.valueOf(userId));
                AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

                try {
                    JSONObject json = new JSONObject();
                    json.put("UserID Followed", userId);
                    if (fragmentParent.getActivity() instanceof SingleFragmentToolbarActivity) {
                        ((SingleFragmentToolbarActivity) fragmentParent.getActivity()).trackEvent("Follow", json, null);
                    } else if (fragmentParent.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragmentParent.getActivity()).trackEvent("Follow", json, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            RequestParams params = new RequestParams();
            params.put("session_id", VeldeRexApp.getInstance()
                    .getSession().getSession());
            params.put("followingid", userId);
            params.put("unfollow", unfollow);

            // The local rows are updated before the request so every feed shows the new state at
            // once. User rows match on _id; the other three tables match on the uploader column.
            ContentValues valuser = new ContentValues();
            valuser.put("is_following", followed);
            fragmentParent.getActivity().getContentResolver()
                    .update(User.CONTENT_URI, valuser, "_id"
                            + " = " + userId, null);

            ContentValues valpopular = new ContentValues();
            valpopular.put("followed", followed);
            fragmentParent.getActivity().getContentResolver()
                    .update(PopularFeed.CONTENT_URI, valpopular,
                            "uploader" + " = " + userId,
                            null);

            ContentValues valfeed = new ContentValues();
            valfeed.put("followed", followed);
            fragmentParent.getActivity().getContentResolver()
                    .update(Media.CONTENT_URI, valfeed,
                            "uploader" + " = " + userId,
                            null);

            ContentValues valfollowing = new ContentValues();
            valfollowing.put("followed", followed);
            fragmentParent.getActivity().getContentResolver()
                    .update(FollowingFeed.CONTENT_URI, valfollowing,
                            "uploader" + " = " + userId,
                            null);

            // The same handler reverts the change on a bad status, a network failure or a JSON
            // error.
            VolleyRestClientUtils.get(
                    fragmentParent.getString(R.string.url_user_follow),
                    "FeedFollowingAdapter",
                    params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                String status = response.getString("status");
                                // Any status other than these two accepted codes counts as a
                                // failure.
                                if (!"000".equals(status) && !"049".equals(status)) {
                                    failedToFollow();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage,
                                              int statusCode,
                                              Map<String, String> headers,
                                              byte[] responseBody) {
                            failedToFollow();
                        }

                        @Override
                        public void onJSONError(String e) {
                            failedToFollow();
                        }

                        // Does nothing if the activity is gone or stopped or the fragment is
                        // detached; in that case the local tables keep the flipped value.
                        // Otherwise it restores followed, shows the matching toast, writes the
                        // restored value to all four tables and updates the button.
                        private void failedToFollow() {
                            FragmentActivity activity = fragmentParent.getActivity();
                            if (activity == null || (activity instanceof DefaultActivity && ((DefaultActivity) activity).isActivityStopped())
                                    || !fragmentParent.isAdded()) {
                                return;
                            }

                            // followed now holds the flipped value. "0" means an unfollow failed
                            // and goes back to "1"; "1" means a follow failed and goes back to
                            // "0".
                            switch (followed) {
                                case "0":
                                    followed = "1";
                                    Toast.makeText(fragmentParent.getContext(),
                                            fragmentParent.getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.alert_unfollow_failed),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case "1":
                                    followed = "0";
                                    Toast.makeText(fragmentParent.getContext(),
                                            fragmentParent.getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.alert_follow_failed),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            ContentValues valuser = new ContentValues();
                            valuser.put("is_following", followed);
                            fragmentParent.getActivity().getContentResolver()
                                    .update(User.CONTENT_URI,
                                            valuser,
                                            "_id" + " = " + userId, null);

                            ContentValues valpopular = new ContentValues();
                            valpopular.put("followed", followed);
                            fragmentParent.getActivity().getContentResolver()
                                    .update(PopularFeed.CONTENT_URI, valpopular,
                                            "uploader" + " = " + userId, null);

                            ContentValues valfeed = new ContentValues();
                            valfeed.put("followed", followed);
                            fragmentParent.getActivity().getContentResolver()
                                    .update(Media.CONTENT_URI, valfeed,
                                            "uploader" + " = " + userId, null);

                            ContentValues valfollowing = new ContentValues();
                            valfollowing.put("followed", followed);
                            fragmentParent.getActivity().getContentResolver()
                                    .update(FollowingFeed.CONTENT_URI, valfollowing,
                                            "uploader" + " = " + userId, null);
                            setButtonFollow();
                        }
                    });

        }

        /**
         * The follow button shows only while followed is "0".
         */
        private void setButtonFollow() {
            if (followed.equals("0")) {
                follow.setVisibility(View.VISIBLE);
            } else {
                follow.setVisibility(View.GONE);
            }
        }

        /**
         * Adjusts the local like count ahead of the listener: a not-liked post (0) goes up by one
         * and a liked post (1) goes down by one. The listener receives the old is_like value with
         * the new count, for example 0 and 11 when liking a post at 10. Any exception, including a
         * fragment that is not a FeedActionListener, is only logged.
         */
        private void onClickLike() {
            try {
                switch (unLike) {
                    case 0:
                        likeCountNum = likeCountNum + 1;
                        break;
                    case 1:
                        likeCountNum = likeCountNum - 1;
                        break;
                }
                ((FeedActionListener) fragmentParent).onLikeClicked(mediaId, unLike, likeCountNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the loading animation, marks the stream as attached, and hands the URL to the
         * player with this holder as the error and info listener.
         */
        private void playStreamDownload() {
            downloading.setVisibility(View.VISIBLE);
            animationDrawable.start();
            isSetVideo = true;
            videoview.setScaleType(FeedVideoView.ScaleType.FIT);
            videoview.setDataSourceStream(videoUrl, this, this);
        }

        /**
         * Starts inline playback. A cached file without a video track is deleted first, so it is
         * not used. The stream is attached only once per bind, and the listener is told which row
         * is playing.
         */
        private void playvideo() {
            play.setVisibility(View.GONE);
            if (fileVideo.exists()) {
                MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                metaRetriver.setDataSource(fileVideo.getAbsolutePath());
                StringBuilder builder = new StringBuilder();
                builder.append(metaRetriver
                        .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                        .append(" ")
                        .append(metaRetriver
                                .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String hasVideo = metaRetriver
                        .extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                try { metaRetriver.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                // METADATA_KEY_HAS_VIDEO returns "yes" when the file has a video track; anything
                // else, including null, deletes the file.
                if (!"yes".equals(hasVideo)) {
                    fileVideo.delete();
                }
            }

            if (!isSetVideo) {
                playStreamDownload();
            }
            videoview.setVisibility(View.VISIBLE);

            // The scale type is applied again on every play because onVideoSizeChanged may have
            // changed isFitPortraitVideo.
            if (isFitPortraitVideo) {
                videoview.setScaleType(FeedVideoView.ScaleType.NONE);
            } else {
                videoview.setScaleType(FeedVideoView.ScaleType.FIT);
            }
            videoview.playFromFeed();
            videoPlayListener.playVideo(indexView);
        }

        /**
         * Does nothing for rows without a usable video URL. Otherwise it pauses the player, shows
         * the play button and notifies the listener.
         */
        public void pausevideo() {
            if (videoUrl != null && !videoUrl.isEmpty()
                    && !videoUrl.equals("null") && !videoUrl.equals("")) {
                play.setVisibility(View.VISIBLE);
                videoview.pause();
                videoPlayListener.pauseVideo();
                isVideoPlaying = false;
            }
        }

        /**
         * Like pausevideo, but it stops the player and also hides the loading animation.
         */
        public void stopvideo() {
            if (videoUrl != null && !videoUrl.isEmpty()
                    && !videoUrl.equals("null") && !videoUrl.equals("")) {
                play.setVisibility(View.VISIBLE);
                videoview.stop();
                videoPlayListener.stopVideo();
                isVideoPlaying = false;
                if (animationDrawable != null) {
                    animationDrawable.stop();
                    downloading.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Later plays check the downloaded file.
         */
        @Override
        public void onSuccesDownload(File file) {
            fileVideo = file;
        }

        /**
         * Resizes the player box with the real video dimensions, using the same square-or-aspect
         * rule as binding. For example, a 1920x1080 video in a 1080 row gets a height of 607.
         */
        @Override
        public void onVideoSizeChanged(int width, int height) {
            ViewGroup.LayoutParams paramsVideo = videoview.getLayoutParams();
            if (width < height || width == 0 || height == 0) {
                paramsVideo.width = targetSize;
                paramsVideo.height = targetSize;
                isFitPortraitVideo = true;
            } else {
                paramsVideo.width = targetSize;
                paramsVideo.height = (targetSize * height) / width;
                isFitPortraitVideo = false;
            }

            if (isFitPortraitVideo) {
                videoview.setScaleType(FeedVideoView.ScaleType.NONE);
            } else {
                videoview.setScaleType(FeedVideoView.ScaleType.FIT);
            }
        }

        /**
         * Playback has started, so the loading animation and play button are hidden.
         * isVideoPlaying switches on the buffering handling in onError and onInfo.
         */
        @Override
        public void onVideoPrepared() {
            isVideoPlaying = true;
            animationDrawable.stop();
            downloading.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
        }

        /**
         * Replays only while the player is visible. With the counter reset on a play tap, one tap
         * gives up to three plays in total: the counter goes 0 to 1 to 2, then stops.
         */
        @Override
        public void onVideoEnd() {
            if (videoview != null && videoview.getVisibility() == View.VISIBLE) {
                stopvideo();
                if (countPlayVideo < 2) {
                    playvideo();
                    countPlayVideo++;
                }
            }
        }

        /**
         * Handles taps on the photo. Hotspots take priority. Without hotspots, articles open their
         * detail, and other posts toggle tags on the first tap and like on a second tap within 500
         * ms. It always returns true, so the photo consumes the whole gesture and the detector
         * sees every event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (gestureDetector.onTouchEvent(event) && v == photo) {
                if (positionClickPhoto.length() > 0) {
                    try {
                        for (int i = 0; i < positionClickPhoto.length(); i++) {
                            JSONObject jsonObject = positionClickPhoto.getJSONObject(i);
                            int fromX = jsonObject.getInt("fromX");
                            int fromY = jsonObject.getInt("fromY");
                            int toX = jsonObject.getInt("toX");
                            int toY = jsonObject.getInt("toY");
                            String link = jsonObject.getString("link");

                            // touch position as a percentage of the image size
                            int positionX = ((int) event.getX() * 100) / targetSize;
                            // Y is also divided by the row width. For example, a tap at (540, 270)
                            // in a 1080 row maps to (50, 25).
                            int positionY = ((int) event.getY() * 100) / targetSize;

                            // The bounds are exclusive, and every matching hotspot opens its link,
                            // so overlapping areas can open more than one.
                            if (positionX > fromX && positionX < toX && positionY > fromY && positionY < toY) {
                                openLink(link);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (type.equals("article")) {
                        ((FeedActionListener) fragmentParent).onFeedClicked(
                                userId, mediaId, nameTxt, titleArticle, type, categoryArticle, sourceArticle, articleId, promoted, photoVideo, link);
                    } else {
                        // The second tap likes the post without toggling the tags back.
                        if (doubleClick) {
                            onClickLike();
                        } else {
                            doubleClick = true;
                            for (int i = 0; i < textTags.size(); i++) {
                                if (textTags.get(i).getVisibility() == View.VISIBLE) {
                                    textTags.get(i).setVisibility(View.GONE);
                                    imageTags.get(i).setVisibility(View.GONE);
                                } else {
                                    textTags.get(i).setVisibility(View.VISIBLE);
                                    imageTags.get(i).setVisibility(View.VISIBLE);
                                }
                            }

                            // Ends the double-tap window after 500 ms on the thread that created
                            // the Handler.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doubleClick = false;
                                }
                            }, 500);
                        }
                    }
                }
            }
            return true;
        }

        /**
         * While playing, an unknown error with an I/O extra shows the loading animation and counts
         * as handled. When not playing it returns false, and MediaPlayer then calls its completion
         * listener.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isVideoPlaying) {
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
                    if (downloading.getVisibility() == View.GONE) {
                        downloading.setVisibility(View.VISIBLE);
                        animationDrawable.start();
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * While playing, buffering start shows the loading animation and buffering end hides it.
         * Other info codes are ignored but still reported as handled.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (isVideoPlaying) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (downloading.getVisibility() == View.GONE) {
                        downloading.setVisibility(View.VISIBLE);
                        animationDrawable.start();
                    }
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (downloading.getVisibility() == View.VISIBLE) {
                        animationDrawable.stop();
                        downloading.setVisibility(View.GONE);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Action "3" passes the URI to the app's own scheme handler; any other action opens the
         * link in WebViewActivity under the "url" extra.
         */
        private void openLink(String link) {
            Uri uri = Uri.parse(link);
            if ("3".equals(action)) {
                Utils.handleUriVelderexScheme(uri, context);
            } else {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", link);
                context.startActivity(intent);
            }
        }

    }

    /**
     * The list is copied, so later changes to the caller's list do not move the ads. Rows already
     * bound keep their ad until they are bound again.
     */
    public void addAds(List<Integer> ads) {
        this.ads.clear();
        this.ads.addAll(ads);
    }

    /**
     * The ad is sized in dp as a square of the row width. For example, 1080 pixels at density 3
     * gives 360 by 360 dp. It is loaded once, and every slot row shows this same view.
     */
    private void callAds() {
        adView = new AdView(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = (int) (targetSize / displayMetrics.density);
        int height = (int) (targetSize / displayMetrics.density);

        AdSize adSize = new AdSize(width, height);
        adView.setAdSize(adSize);
        adView.setAdUnitId(unitId);

        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Lets the host track the playing row: playVideo receives its adapter position, and pause and
     * stop report when playback halts.
     */
    public interface VideoPlayListener {
        void playVideo(int index);

        void pauseVideo();

        void stopVideo();
    }

}
