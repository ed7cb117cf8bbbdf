/*
 * Lists contest categories from a cursor as banner cards in a RecyclerView, in one of two modes
 * chosen by showDetail. With details shown, the banner and buttons go to a ContestActionListener
 * to open the gallery or the terms. With details hidden, the whole card is tappable and starts
 * joining the contest through a PictureEditingListener, passing along the media id and path given
 * to the constructor. The banner size is kept in static fields shared across instances: it is
 * measured once from the first card's width and kept at a 4:1 width-to-height ratio. Holders copy
 * the cursor values they need so clicks still work after the cursor moves.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestCategoryAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * Lowercased and passed to both join callbacks.
     */
    private String contentCreated = "";
    /**
     * Media given to the constructor; a zero id or a null or empty path means no photo is
     * attached.
     */
    private long photoid;
    private String photourl;
    private boolean showDetail = true;
    /**
     * Shared by every adapter instance; -1 means not yet measured.
     */
    private static int targetWidth = -1, targetHeight = -1;
    private boolean needResult;
    public ContestActionListener actionListener;
    public PictureEditingListener pictureEditingListener;
    /**
     * Static, so each new adapter replaces the parser used by all instances; it expects day, month
     * and year separated by dashes.
     */
    public static SimpleDateFormat apiDateFormat;
    public ContestCategoryAdapter(Context context, Cursor cursor, long mediaId, String mediaPath, String content, boolean needResult) {
        super(context, cursor);
        this.photoid = mediaId;
        this.photourl = mediaPath;
        this.contentCreated = content;
        this.needResult = needResult;
        apiDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    }

    /**
     * Call this before holders are created. The detail container's visibility and the whole-card
     * click listener are set only when a holder is built, while onClick reads the current value.
     */
    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public void setActionListener(ContestActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setPictureEditingListener(PictureEditingListener listener) {
        this.pictureEditingListener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only this view type gets a contest card; other types go to the cursor base class.
        if (viewType == 333) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_contest, viewGroup, false);
            final ViewHolder vh = new ViewHolder(view, photoid, photourl);
            // After the first card is laid out, its width becomes the banner width and the height
            // is width / 4, rounded; e.g. 1080 gives 270.
            if (targetWidth == -1) {
                ViewTreeObserver vto = view.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener is removed at once so it runs a single time. Returning
                        // false skips this frame, so the card is drawn again with the new banner
                        // size.
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        targetWidth = view.getWidth();
                        targetHeight = Math.round(targetWidth / 4f);
                        ViewGroup.LayoutParams params = vh.banner.getLayoutParams();
                        params.width = targetWidth;
                        params.height = targetHeight;
                        vh.banner.setLayoutParams(params);
                        return false;
                    }
                });

            }
            if (!showDetail) {
                vh.containerDetail.setVisibility(View.GONE);
            }
            return (VH) vh;
        }
        return (VH) super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof ContestCategoryAdapter.ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Before the width is measured, the banner is sized from the display width.
            if (targetWidth == -1 || targetHeight == -1) {
                ViewGroup.LayoutParams lp = viewHolder.banner.getLayoutParams();
                // E.g. a display width of 1080 makes the banner 1080 by 270. The old image and
                // background are cleared so a recycled card doesn't show another contest's banner
                // while the new one loads.
                lp.width = VeldeRexApp.sDisplayWidth;
                lp.height = Math.round(VeldeRexApp.sDisplayWidth / 4f);
                viewHolder.banner.setLayoutParams(lp);
                viewHolder.banner.setBackgroundColor(0x00FFFFFF);
                viewHolder.banner.setImageDrawable(null);
                viewHolder.bannerurl = cursor.getString(cursor.getColumnIndex("banner"));
                Glide.with(context).load(viewHolder.bannerurl).placeholder(R.drawable.bg_banner).into(viewHolder.banner);
            } else {
                ViewGroup.LayoutParams lp = viewHolder.banner.getLayoutParams();
                lp.width = targetWidth;
                lp.height = targetHeight;
                viewHolder.bannerurl = cursor.getString(cursor.getColumnIndex("banner"));
                viewHolder.banner.setLayoutParams(lp);
                Glide.with(context).load(viewHolder.bannerurl).placeholder(R.drawable.bg_banner).into(viewHolder.banner);
            }
            String endperiod = cursor.getString(cursor.getColumnIndex("endperiod"));
            try {
                // If the date can't be parsed, the description keeps its previous text.
                Date endDate = apiDateFormat.parse(endperiod);
                viewHolder.description.setText(String.format(context.getString(R.string.contest_period), Utils.formatedDate(endDate)));
            } catch (ParseException ignored) {
            }
            viewHolder.contestname = cursor.getString(cursor.getColumnIndex("title"));
            viewHolder.title.setText(viewHolder.contestname);
            viewHolder.contestCategoryId = cursor.getInt(cursor.getColumnIndex("contestcategoryid"));
            Log.d("object", "" + viewHolder.contestCategoryId);
            viewHolder.contestDescUrl = cursor.getString(cursor.getColumnIndex("desc"));
            viewHolder.contestRules = cursor.getString(cursor.getColumnIndex("rule"));
            viewHolder.categoryName = cursor.getString(cursor.getColumnIndex("title"));
            viewHolder.content = cursor.getString(cursor.getColumnIndex("content"));
            String rule = cursor.getString(cursor.getColumnIndex("rule"));
            // category passed on when the item is clicked

            JSONObject o = null;
            // The rule column is JSON whose frm_cat value becomes categoryId, which is sent with
            // join requests. If parsing fails, categoryId keeps the recycled holder's previous
            // value.
            try {
                o = new JSONObject(rule);
                viewHolder.categoryId = o.getString("frm_cat");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public interface ContestActionListener {
        void onGalleryClicked(Uri uriContestGallery);

        void onTermsClicked(String desc);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView banner;
        TextView title, description;
        TextView btnDetail, btnGallery;
        LinearLayout containerDetail;
        int contestCategoryId;
        String contestname, contestDescUrl, categoryId, categoryName, bannerurl, contestRules;
        long photoid;
        String photourl;
        private String content;

        ViewHolder(View view, long mediaId, String mediaPath) {
            super(view);
            banner = (ImageView) view.findViewById(R.id.banner);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            btnDetail = (TextView) view.findViewById(R.id.btnDetail);
            btnGallery = (TextView) view.findViewById(R.id.btnGallery);
            containerDetail = (LinearLayout) view.findViewById(R.id.container);
            ViewGroup.LayoutParams lp = banner.getLayoutParams();
            // Before the first measurement both values are -1, which LayoutParams treats as
            // MATCH_PARENT.
            lp.width = targetWidth;
            lp.height = targetHeight;
            banner.setLayoutParams(lp);

            // In join mode the whole card is clickable; the banner and both buttons are always
            // registered.
            if (!showDetail) {
                view.setOnClickListener(this);
            }
            banner.setOnClickListener(this);
            btnGallery.setOnClickListener(this);
            btnDetail.setOnClickListener(this);
            //contest join
            this.photoid = mediaId;
            this.photourl = mediaPath;
        }


        @Override
        public void onClick(View v) {
            Log.d("showDetail", "" + showDetail + " " + photoid + " " + photourl);
            // Join mode. With no attached photo the listener is asked to start joining from
            // scratch; otherwise the feed photo id and path are sent with the contest details.
            if (!showDetail) {
                if (pictureEditingListener != null) {
                    if (photoid == 0 || photourl == null || photourl.isEmpty()) {
                        pictureEditingListener.onJoinContestClicked(false, contentCreated.toLowerCase(), content.toLowerCase(), Contest.buildUri(contestCategoryId), contestDescUrl, contestRules, categoryId, categoryName, needResult);
                    } else {
                        pictureEditingListener.onJoinContestFromFeed(contentCreated.toLowerCase(), content.toLowerCase(), Contest.buildUri(contestCategoryId), String.valueOf(contestCategoryId), categoryId, contestname, bannerurl, photourl, photoid, "", "", "", contestRules);
                    }
                }
            } else {
                // Detail mode. The banner and gallery button open the contest gallery, and the
                // detail button opens the terms by their description URL; nothing happens without
                // an actionListener.
                if (actionListener != null) {
                    if (v == banner || v == btnGallery) {
                        actionListener.onGalleryClicked(Contest.buildUri(contestCategoryId));
                    } else if (v == btnDetail) {
                        actionListener.onTermsClicked(contestDescUrl);
                    }
                }
            }
        }
    }
}
