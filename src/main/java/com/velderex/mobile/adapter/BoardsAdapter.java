/*
 * Shows board posts from a cursor as collapsible cards and places banner ads in chosen slots. The
 * constructor computes the card width and, when the app allows ads and a unit id is given,
 * preloads one banner. onBindViewHolder fills a card from cursor columns, clears any old banner,
 * and if the row position modulo 10 is listed in ads, inserts the preloaded banner and starts
 * loading the next. Clicking a card expands it and marks the board read through VeldeRexApp; "view
 * more" opens the action URL in WebViewActivity. context is inherited from the superclass.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BoardsAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * Converts the API's dd-MM-yyyy strings into a display form with the month name in the default
     * locale. The instances are static and shared by every adapter.
     */
    public static SimpleDateFormat userDateTimeFormat = new SimpleDateFormat("dd MMM, yyyy");
    public static SimpleDateFormat apiDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy");

    private OnItemClickListerner listerner;
    /**
     * Card width in pixels: screen width minus mediumMargin on both sides. For example, 1080 px
     * with a 16 px margin gives 1048.
     */
    private int targetSize;

    public interface OnItemClickListerner {
    }

    public BoardsAdapter(Context context, Cursor cursor, OnItemClickListerner listener, String unitId) {
        super(context, cursor);
        listerner = listener;
        targetSize = VeldeRexApp.sDisplayWidth - 2 * context.getResources().getDimensionPixelSize(R.dimen.mediumMargin);
        // When ads are disabled, unitId becomes empty, which turns off both the preload below and
        // the inline banners in onBindViewHolder.
        this.unitId = (VeldeRexApp.getInstance().shouldShowAds()) ? unitId : "";
        deviceId = FileCache.md5(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID)).toUpperCase();

        if (this.unitId != null && !this.unitId.isEmpty()) {
            callAds();
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 gets the board card layout; every other type is handed to the
        // superclass.
        if (viewType == 333) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board, parent, false);
            return (VH) new BoardsAdapter.ViewHolder(view);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof BoardsAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String dateString = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            holder.titleText = cursor.getString(cursor.getColumnIndexOrThrow("title"));

            // Unread boards get four leading spaces. The first three are covered by an ImageSpan
            // showing ic_new, and the fourth separates the icon from the title.
            if (!VeldeRexApp.getInstance().isReadedBoard(holder.id)) {
                StringBuilder titleSB = new StringBuilder();
                titleSB.append("    ");
                titleSB.append(holder.titleText);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(titleSB.toString());
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_new);
                // An ImageSpan draws nothing sensible without bounds, so the drawable is sized to
                // its intrinsic width and height.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan imgSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                spannableStringBuilder.setSpan(imgSpan, 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                holder.title.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            } else {
                holder.title.setText(holder.titleText);
            }

            // A null or badly formatted date throws and is caught, and the raw string is shown
            // instead.
            try {
                Date date = apiDateTimeFormat.parse(dateString);
                holder.date.setText(userDateTimeFormat.format(date));
            } catch (Exception e) {
                e.printStackTrace();
                holder.date.setText(dateString);
            }
            Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow("image"))).into(holder.cover);

            String str = cursor.getString(cursor.getColumnIndexOrThrow("messagehtml"));
            // HTML text wins when present. Empty, null or the literal "null" falls back to the
            // plain message, formatted through Utils.setStatusText.
            if (str != null && !str.isEmpty() && !str.equals("null")) {
                holder.message.setText(Html.fromHtml(str));
            } else {
                String msg = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                Utils.setStatusText(context, holder.message, msg, false, new SpannableString(msg));
            }

            holder.actionUrl = cursor.getString(cursor.getColumnIndexOrThrow("actionurl"));
            // The literal string "null" counts as no URL, so the "view more" link is hidden.
            if (holder.actionUrl != null && !holder.actionUrl.isEmpty() && !holder.actionUrl.equals("null")) {
                holder.viewMore.setVisibility(View.VISIBLE);
                String viewMore = context.getResources().getString(R.string.board_view_more);
                holder.viewMore.setText(viewMore);
            } else {
                holder.viewMore.setVisibility(View.GONE);
            }
            // Every bind starts collapsed, so a recycled holder does not carry over the expanded
            // state of another row.
            holder.content.setVisibility(View.GONE);
            holder.arrow.setImageResource(R.drawable.ic_arrow_down);

            holder.appInstallAdView.setVisibility(View.GONE);
            holder.contentAdView.setVisibility(View.GONE);

            holder.expressAds.setVisibility(View.GONE);
            // Banners from an earlier bind of this holder are destroyed before removal so their
            // resources are released.
            for (int i = 0; i < holder.expressAds.getChildCount(); i++) {
                View child = holder.expressAds.getChildAt(i);
                if (child instanceof AdView) {
                    ((AdView) child).destroy();
                }
            }
            holder.expressAds.removeAllViews();

            // Banner goes into every row whose position modulo 10 is in the ads list
            if (unitId != null && !unitId.isEmpty() && ads.contains(cursor.getPosition() % 10)) {
                holder.expressAds.setVisibility(View.VISIBLE);
                holder.expressAds.addView(adView);
                callAds();
            }
        }
    }

    /**
     * Holds slot numbers 0 to 9 compared against position % 10. addAds replaces the list without
     * notifying, so changes apply from the next bind.
     */
    private List<Integer> ads = new ArrayList<>();
    private String unitId, deviceId;
    private NativeAppInstallAd appInstallAd = null;
    private NativeContentAd contentAd = null;
    private AdView adView;

    public void addAds(List<Integer> list) {
        ads.clear();
        ads.addAll(list);
    }

    // Preloads the next banner, sized to the board width in dp
    private void callAds() {
        adView = new AdView(context);

        final float density = context.getResources().getDisplayMetrics().density;
        // The size is in dp, with a height of width / 2.7. For example, 1048 px at density 2.625
        // gives width 399 and height 147.
        int width = (int) (targetSize / density);
        double result = width / 2.7;
        int height = (int) result;

        AdSize adSize = new AdSize(width, height);
        adView.setAdSize(adSize);
        adView.setAdUnitId(unitId);

        // Loading is asynchronous, so the banner may fill in after it has been placed in a row.
        adView.loadAd(new AdRequest.Builder()
                .build());
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout container;
        TextView title;
        TextView date;
        LinearLayout content;
        ImageView cover;
        ImageView arrow;
        TextView message;
        TextView viewMore;

        NativeAppInstallAdView appInstallAdView;
        NativeContentAdView contentAdView;
        FrameLayout expressAds;

        String titleText;
        String actionUrl;

        long id;

        NativeAppInstallAd appInstallAd = null;
        NativeContentAd contentAd = null;

        ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            content = (LinearLayout) view.findViewById(R.id.content);
            cover = (ImageView) view.findViewById(R.id.cover);
            arrow = (ImageView) view.findViewById(R.id.arrow);
            message = (TextView) view.findViewById(R.id.message);
            viewMore = (TextView) view.findViewById(R.id.view_more);
            appInstallAdView = (NativeAppInstallAdView) view.findViewById(R.id.app_install_ad);
            contentAdView = (NativeContentAdView) view.findViewById(R.id.content_ad);
            expressAds = (FrameLayout) view.findViewById(R.id.ad_view_container);

            // Both the card and the "view more" link are routed to the one onClick below, which
            // tells them apart by reference.
            container.setOnClickListener(this);
            viewMore.setOnClickListener(this);

            // The cover is sized to the card width with height 0.313 of it; for example, 1048 px
            // wide gives 328 px high.
            ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = (int) (targetSize * 0.313);

            // Registers the child views that act as headline, image, call-to-action and other
            // assets for each native ad view.
            appInstallAdView.setHeadlineView(appInstallAdView.findViewById(R.id.appinstall_headline));
            appInstallAdView.setImageView(appInstallAdView.findViewById(R.id.appinstall_image));
            appInstallAdView.setCallToActionView(appInstallAdView.findViewById(R.id.appinstall_call_to_action));
            appInstallAdView.setIconView(appInstallAdView.findViewById(R.id.appinstall_app_icon));
            appInstallAdView.setStarRatingView(appInstallAdView.findViewById(R.id.appinstall_stars));

            contentAdView.setHeadlineView(contentAdView.findViewById(R.id.contentad_headline));
            contentAdView.setImageView(contentAdView.findViewById(R.id.contentad_image));
            contentAdView.setCallToActionView(contentAdView.findViewById(R.id.contentad_call_to_action));
            contentAdView.setAdvertiserView(contentAdView.findViewById(R.id.contentad_advertiser));
        }

        @Override
        public void onClick(View view) {
            if (view == container) {
                // Toggles the body and arrow. On the first expansion of an unread board, it is
                // marked read and the title is reset to plain text, which removes the new-icon
                // span.
                if (content.getVisibility() == View.VISIBLE) {
                    content.setVisibility(View.GONE);
                    arrow.setImageResource(R.drawable.ic_arrow_down);
                } else {
                    content.setVisibility(View.VISIBLE);
                    arrow.setImageResource(R.drawable.ic_arrow_up);
                    if (!VeldeRexApp.getInstance().isReadedBoard(id)) {
                        VeldeRexApp.getInstance().setReadedBoard(id);
                        title.setText(titleText);
                    }
                }
            } else if (view == viewMore) {
                // Opens the stored action URL with target_page 6, using the adapter's context.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", actionUrl);
                intent.putExtra("target_page", 6);
                context.startActivity(intent);
            }
        }
    }
}
