/*
 * Binds cursor rows of a popular feed into square thumbnail cells, three per row of the screen
 * width, and routes taps to an article screen, a web view or a media screen. The constructor sizes
 * cells once into static fields, and every ViewHolder reads those fields when it is built.
 * onBindViewHolder copies the row's columns and its parsed media and promotedDetails JSON into
 * holder fields. ViewHolder.onClick reads only those fields, never the cursor. While
 * setStopped(true) is in force, bind clears images instead of loading them, and onViewRecycled
 * cancels Glide loads.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velderex.mobile.BuildConfig;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.PopularProfile;
import com.velderex.mobile.fragment.ProfileGalleryTabFragment;
import com.velderex.mobile.fragment.ProfilePopularPictFragment;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedPopularAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    /**
     * Cell edge in pixels. It is static, so the most recently constructed adapter sets it for
     * every ViewHolder built afterwards, including holders of other instances.
     */
    private static int targetSize;
    /**
     * When true, bind shows the recommend label filled from the row's rcm column.
     */
    private boolean showRecommendLabel;
    private Fragment fragment;
    private int flagStatus;
    /**
     * While true, bind clears the thumbnail and skips the row's id, media, link and type columns.
     */
    private boolean stopped;
    /**
     * Cursor position of the last bound row. A cell animates only when its position is greater, so
     * scrolling down animates and scrolling back up does not; -1 lets row 0 animate.
     */
    private int lastPosition = -1;
    /**
     * Fixed from the build flavor at construction; it picks the smaller Glide request that
     * bypasses the memory cache.
     */
    private boolean isAndroidGo = BuildConfig.FLAVOR.equals("andgo");
    /**
     * Decode size for the isAndroidGo request: half of targetSize there, otherwise equal to it.
     */
    private static int reducedBitmapSize;

    public FeedPopularAdapter(Context context, Cursor cursor, int flag, Fragment f, int padding) {
        super(context, cursor);
        // padding is a dimension resource id, resolved to pixels here and taken off the display
        // width before the split.
        int fullPadding = context.getResources().getDimensionPixelSize(padding);
        this.context = context;
        this.flagStatus = flag;
        this.fragment = f;
        // three thumbnails per row
        this.targetSize = (VeldeRexApp.sDisplayWidth - fullPadding);
        // Example: a 1080 px display with 30 px padding gives round(1050 / 3.0) = 350 px cells.
        this.targetSize = Math.round(targetSize / 3.0F);
        // With isAndroidGo the 350 px example decodes at round(350 / 2.0) = 175 px per side.
        this.reducedBitmapSize = isAndroidGo ? Math.round(targetSize / 2.0F) : targetSize;
        Log.i(FeedPopularAdapter.class.getName(), "reducedBitmapSize:"+reducedBitmapSize);
    }

    public void setShowRecommendLabel(boolean showRecommendLabel) {
        this.showRecommendLabel = showRecommendLabel;
    }

    /**
     * Takes effect on the next bind; cells already on screen keep their images.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 gets this adapter's square holder; every other type is built by
        // CursorRecyclerAdapter.
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(2131493100, parent, false);
            return (VH) new ViewHolder(itemView, flagStatus, fragment);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        if (vh instanceof ViewHolder) {
            ViewHolder holder = ((ViewHolder) vh);
            if (isStopped()) {
                holder.icon.setImageDrawable(null);
            } else {
                // strUrl starts empty so a JSON failure does not reuse a URL from another row;
                // holder.video is assigned only when parsing succeeds.
                String strUrl = "";
                try {
                    JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("media")));
                    strUrl = JSONUtils.getString(json, "thumb", "");
                    holder.video = JSONUtils.getString(json, "video", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The isAndroidGo request decodes at reducedBitmapSize and skips the memory cache.
                // Both requests cache the source on disk and skip the fade-in.
                if (isAndroidGo) {
                    Glide.with(context)
                            .load(strUrl)
                            .override(reducedBitmapSize, reducedBitmapSize)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .dontAnimate()
                            .into(holder.icon);
                } else {
                    Glide.with(context)
                            .load(strUrl)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .dontAnimate()
                            .fitCenter()
                            .into(holder.icon);
                }
                // These three use getColumnIndex, which returns -1 for a missing column instead of
                // throwing as getColumnIndexOrThrow does.
                holder.photoId = cursor.getLong(cursor.getColumnIndex("photoid"));
                holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
                holder.userId = cursor.getLong(cursor.getColumnIndex("uploader"));
                holder.link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                holder.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                holder.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                // A video value that is null, empty or the text "null" counts as no video, so the
                // cell is a Photo; mediaType is later passed to onMediaSelected.
                if (holder.video != null && !holder.video.isEmpty() && !holder.video.equals("null")) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.mediaType = "Video";
                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.mediaType = "Photo";
                }
                // Only the gallery tab reads is_private; adapters for other fragments never change
                // imgPrivate.
                if (fragment instanceof ProfileGalleryTabFragment) {
                    int isPrivate = cursor.getInt(cursor.getColumnIndexOrThrow("is_private"));
                    if (isPrivate == 0) {
                        holder.imgPrivate.setVisibility(View.GONE);
                    } else {
                        holder.imgPrivate.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (lastPosition < cursor.getPosition()) {
                Utils.setAnimation(context, holder.container);
            }
            lastPosition = cursor.getPosition();
            // Read even while stopped; an article tap passes it as the title.
            holder.title = cursor.getString(cursor.getColumnIndexOrThrow("article_title"));

            if (showRecommendLabel) {
                holder.recommend.setVisibility(View.VISIBLE);
                holder.recommend.setText(cursor.getString(cursor.getColumnIndex("rcm")));
            }

            // Reset on every bind so a recycled holder cannot keep another row's action. A row
            // without promotedDetails leaves action empty, and onClick treats that like any value
            // other than "1".
            holder.action = "";
            try {
                // The raw promotedDetails JSON text is kept on the holder and passed to
                // onMediaSelected as is.
                holder.promoted = cursor.getString(cursor.getColumnIndexOrThrow("promotedDetails"));
                if (holder.promoted != null && !holder.promoted.isEmpty()) {
                    JSONObject promoted = new JSONObject(holder.promoted);
                    // action is only read when promotedDetails is non-empty and defaults to "0".
                    // Action "3" swaps in the promotion's link, and onClick opens a web view only
                    // for action "1".
                    holder.action = JSONUtils.getString(promoted, "action", "0");
                    if (holder.action.equals("3")) {
                        holder.link = JSONUtils.getString(promoted, "link", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // category, source and id are read only for article rows; onClick uses them only for
            // articles too.
            if ("article".equals(holder.type)) {
                holder.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                holder.source = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                holder.articleId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            }
        }
    }

    /**
     * Cancels any pending Glide load so a recycled cell cannot receive the previous row's image.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            ViewHolder vh = ((ViewHolder) holder);
            Glide.clear(vh.icon);
        }
    }

    /**
     * Holds a cell's views plus a copy of the row data filled by bind, so a click needs no cursor
     * access.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout container;
        ImageView icon;
        ImageView videoIcon;
        String promoted;
        String link;
        long photoId;
        String type;
        String name;
        long id;
        String title;
        long userId;
        String video;
        String mediaType;
        Context context;
        String action = "";
        String category = "";
        String source = "";
        String articleId = "";
        ImageView imgPrivate;
        TextView recommend;
        Fragment fragment;
        int flagStatus;

        ViewHolder(View itemView, int flag, Fragment f) {
            super(itemView);
            this.context = itemView.getContext();
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            icon = (ImageView) itemView.findViewById(R.id.image);
            videoIcon = (ImageView) itemView.findViewById(R.id.video);
            recommend = (TextView) itemView.findViewById(R.id.label_recommend);
            imgPrivate = (ImageView) itemView.findViewById(R.id.imgPrivate);

            this.flagStatus = flag;

            // The cell and image take targetSize, and the video badge a fifth of it by integer
            // division, e.g. 350 / 5 = 70 px.
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = targetSize;
            lp.height = targetSize;

            ViewGroup.LayoutParams lp2 = icon.getLayoutParams();
            lp2.width = targetSize;
            lp2.height = targetSize;

            ViewGroup.LayoutParams lp3 = videoIcon.getLayoutParams();
            lp3.width = targetSize / 5;
            lp3.height = targetSize / 5;

            this.fragment = f;
            // Only the image takes clicks.
            icon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Analytics is tagged first on every path. Articles go to the FeedCallback host, or
            // without one to SingleFragmentToolbarActivity. Other items open WebViewActivity when
            // they have a link and action "1"; otherwise they go to onMediaSelected or
            // SingleFragmentToolbarActivity.
            if (view == icon) {
                // Any exception here, including from a null type, is caught and printed, so a
                // failed tap does nothing.
                try {
                    AnalyticsParams params = new AnalyticsParams();
                    params.put("Item Type", type);
                    AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CLICK_POPULAR, null);
                    if (type.equals("article")) {
                        if (context instanceof FeedCallback) {
                            // Profile popular rows are looked up by the row _id through
                            // PopularProfile; other fragments use photoId through Media.
                            if (fragment instanceof ProfilePopularPictFragment) {
                                ((FeedCallback) context).onDetailArticleClicked(PopularProfile.buildUri(id), userId, name, title, photoId, category, source, articleId);
                            } else {
                                ((FeedCallback) context).onDetailArticleClicked(Media.buildUri(photoId), userId, name, title, photoId, category, source, articleId);
                            }
                        } else {
                            // Without a FeedCallback host, the article opens keyed by a
                            // PopularFeed URI built from the row _id.
                            Intent intent = new Intent(context, SingleFragmentToolbarActivity.class);
                            intent.putExtra("uri", PopularFeed.buildUri(id))
                                    .putExtra("uploader", userId)
                                    .putExtra("photoid", photoId)
                                    .putExtra("name", name)
                                    .putExtra("article_title", title)
                                    .putExtra("category", category)
                                    .putExtra("source", source)
                                    .putExtra("id", articleId);
                            context.startActivity(intent);
                        }
                    } else {
                        // Action "3" rows carry the promotion's link but still fall through to
                        // onMediaSelected with that link.
                        if (link != null && !link.isEmpty() && action != null && action.equals("1")) {
                            Intent intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra("url", link);
                            context.startActivity(intent);
                        } else {
                            if (context instanceof FeedCallback) {
                                ((FeedCallback) context).onMediaSelected(Media.CONTENT_URI, userId, photoId, promoted, mediaType, link);
                            } else {
                                // Without a FeedCallback host, non-article taps pass the whole
                                // PopularFeed content URI with uploader and photoid, not a per-row
                                // URI.
                                Intent intent = new Intent(context, SingleFragmentToolbarActivity.class);
                                intent.putExtra("uri", PopularFeed.CONTENT_URI)
                                        .putExtra("uploader", userId)
                                        .putExtra("photoid", photoId);
                                context.startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
