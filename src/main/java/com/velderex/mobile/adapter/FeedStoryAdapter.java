/*
 * Binds story rows from a cursor into two-column cards. Each card's image height follows that
 * item's own aspect ratio, and the card shows a title cut to three lines, the uploader name and a
 * viewed count. The constructor fixes the column width in a static field that bind reads.
 * onBindViewHolder parses the media JSON for the size, image and video flag, then copies the row's
 * ids and article fields into the holder. Tapping a card opens SingleFragmentToolbarActivity with
 * a per-story URI for articles or the following feed URI otherwise.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedStoryAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    /**
     * Column width in pixels. It is static, so the latest constructed adapter sets it for all
     * instances. It is both the image width and the fallback for a missing media width or height.
     */
    private static int widthImage;

    public FeedStoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        // The padding dimension is resolved to pixels and taken off the screen width before
        // halving, e.g. (1080 - 40) / 2 = 520 px.
        int fullPadding = context.getResources().getDimensionPixelSize(2131165260);
        this.context = context;
        // two columns
        this.widthImage = (VeldeRexApp.sDisplayWidth - fullPadding) / 2;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 333 gets this adapter's card holder; every other type falls through to
        // CursorRecyclerAdapter.
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(2131493106, parent, false);
            VH vh = (VH) new ViewHolder(itemView, context);
            return vh;
        } else
            return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        if (vh instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) vh;
            // A malformed media column skips only the image part of this bind; the text and ids
            // are still bound from this row.
            try {
                JSONObject media = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("media")));
                // A missing width or height defaults to widthImage, so an item without sizes comes
                // out square.
                int width = JSONUtils.getInt(media, "width", widthImage);
                int height = JSONUtils.getInt(media, "height", widthImage);
                // Guards the division below; any width of zero or less becomes 1.
                if (width <= 0) {
                    width = 1;
                }
                ViewGroup.LayoutParams params = viewHolder.photo.getLayoutParams();
                params.width = widthImage;
                // Keeps the aspect ratio at the fixed column width in integer arithmetic: a 1200 x
                // 900 image in a 520 px column gets 520 * 900 / 1200 = 390 px.
                params.height = widthImage * height / width;

                String thumb = JSONUtils.getString(media, "photo", "");
                Glide.with(context).load(thumb).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop()
                        .dontAnimate()
                        .into(viewHolder.photo);
                String video = JSONUtils.getString(media, "video", "");
                if (video.isEmpty())
                    viewHolder.videoIcon.setVisibility(View.GONE);
                else
                    viewHolder.videoIcon.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
                // Hides the badge so a recycled card does not keep the previous row's badge.
                viewHolder.videoIcon.setVisibility(View.GONE);
            }

                viewHolder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                // cut the title to three lines with an ellipsis once it is laid out
                viewHolder.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself on its first call, so the trim runs once per bind. Below
                        // API 16 (JELLY_BEAN) the older removeGlobalOnLayoutListener name is used.
                        ViewTreeObserver obs = viewHolder.titleView.getViewTreeObserver();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }

                        // getLineEnd(2) is the end of the third line. The text is cut three
                        // characters before it and "..." is appended, e.g. if line three ends at
                        // 90 the title becomes characters 0 to 86 plus the ellipsis.
                        if (viewHolder.titleView.getLineCount() > 3) {
                            int lineEndIndex = viewHolder.titleView.getLayout().getLineEnd(2);
                            String text = viewHolder.titleView.getText().toString().substring(0, lineEndIndex - 3) + "...";
                            SpannableString string = new SpannableString(text);
                            viewHolder.titleView.setText(string);
                        }
                    }
                });

                // getColumnIndexOrThrow makes bind throw IllegalArgumentException if the cursor
                // lacks any of these columns.
                viewHolder.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                viewHolder.photoId = cursor.getLong(cursor.getColumnIndexOrThrow("photoid"));
                viewHolder.link          = cursor.getString(cursor.getColumnIndexOrThrow("article_link"));
                viewHolder.title         = cursor.getString(cursor.getColumnIndexOrThrow("article_title"));
                viewHolder.userid        = cursor.getLong(cursor.getColumnIndexOrThrow("uploader"));
                viewHolder.name          = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                viewHolder.type          = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                viewHolder.nameView.setText(viewHolder.name);

                String viewed = cursor.getString(cursor.getColumnIndexOrThrow("viewed"));
                // The viewed column is shown as its raw text.
                viewHolder.viewed.setText(viewed);

                // Read for every row type, though onClick uses these fields only for articles.
                viewHolder.category    = cursor.getString(cursor.getColumnIndexOrThrow("category"));
                viewHolder.source      = cursor.getString(cursor.getColumnIndexOrThrow("source"));
                viewHolder.articleid   = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            ViewHolder vh = ((ViewHolder) holder);
            // Cancels the pending Glide load so a recycled card does not show the previous story's
            // image.
            Glide.clear(vh.photo);
        }
    }

    /**
     * Card views plus the row's ids and article fields copied in by bind; the whole card is the
     * click target.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        RelativeLayout  container;
        ImageView       photo;
        ImageView       videoIcon;
        TextView        titleView;
        TextView        nameView;
        TextView        viewed;
        long            id;
        long            photoId;
        String          link;
        String          title;
        String          type;
        long            userid;
        String          name;
        Context         context;
        String category;
        String source;
        String articleid;

        ViewHolder(View view, Context context) {
            super(view);
            // Activities are started from the adapter's context, not the item view's.
            this.context = context;
            container = (RelativeLayout) view.findViewById(R.id.container);

            photo = (ImageView) view.findViewById(R.id.image);
            videoIcon   = (ImageView) view.findViewById(R.id.video);
            titleView   = (TextView) view.findViewById(R.id.title);
            nameView    = (TextView) view.findViewById(R.id.name);
            viewed      = (TextView) view.findViewById(R.id.viewed);

            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == container) {
                // type must be non-null here, since equals is called on it without a guard.
                // Articles pass a Story URI built from _id plus the article fields; other rows
                // pass the whole FollowingFeed URI with uploader and photoid.
                if (type.equals("article")) {
                    // Only article taps are tagged, as a custom event carrying their category.
                    AnalyticsParams params = new AnalyticsParams();
                    params.put("Event Name", "View Article");
                    params.put("Category", category);
                    AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

                    context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Story.buildUri(id))
                            .putExtra("uploader", userid)
                            .putExtra("photoid", photoId)
                            .putExtra("name", name)
                            .putExtra("title", title)
                            .putExtra("category", category)
                            .putExtra("source", source)
                            .putExtra("id", articleid));
                } else {
                    context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", FollowingFeed.CONTENT_URI)
                            .putExtra("uploader", userid)
                            .putExtra("photoid", photoId));
                }
            }
        }
    }
}
