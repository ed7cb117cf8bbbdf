/*
 * Binds chat messages from cursor rows into one shared row layout that holds both an incoming and
 * an outgoing pane; CursorRecyclerAdapter handles headers and footers. The status_msg column picks
 * the pane: 1 means incoming with the partner's avatar, and anything else means outgoing. The
 * status_in column picks which sub-layout inside that pane is shown and which columns feed it.
 * After a row is bound, the cursor moves back one row so that the row's day can be compared with
 * the previous message's day to show or hide a date header. A tap on the avatar opens the
 * partner's profile; other taps open the row's page URL with the encoded session appended.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailMessageAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter{

    private Context mContext;
    /**
     * Image location for the other participant, loaded into every incoming row.
     */
    private String mAvatar;

    /**
     * Values of the status_in column. Incoming rows handle all six; outgoing rows handle only
     * STAMP_MSG and GIFT_MSG and draw every other value as text.
     */
    private final int STAMP_MSG = 0;
    private final int IMG_MSG = 1;
    private final int SHOP_MSG = 2;
    private final int EVENT_MSG = 3;
    private final int GIFT_MSG = 4;
    private final int TEXT_MSG = 5;


    public DetailMessageAdapter(Context context, Cursor cursor, int layoutId, String avatar, String idUser, String strName, String strUsername) {
        super(context, cursor);
        mContext = context;
        mAvatar = avatar;
        fromId = idUser;
        this.strName = strName;
        this.strUsername = strUsername;
    }

    /**
     * Id of the other participant, parsed as a long when the avatar is tapped; strName and
     * strUsername go into the same profile intent.
     */
    private  String fromId;
    private String strName;
    private String strUsername;

    /**
     * Dates kept across bind calls; each bind recomputes both before comparing them.
     */
    private Date timeBefore = null;
    private Date timeNow = null;

    /**
     * Holds both panes of one message row. Binding switches their visibility rather than using
     * separate view types, because every cursor row gets view type 333.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        LinearLayout mIn;
        LinearLayout mOut;

        TextView mTimeIn;
        TextView mTimeOut;

        //Message
        TextView mMessageIn;
        TextView mMessageOut;

        //sticker
        ImageView mStickerImg;

        //Image
        ImageView mInImageIcon;

        //event
        ImageView mInEventIcon;
        TextView mInEventMsg;

        //gift
        ImageView mGiftIcon;
        TextView mMsgGift;

        //Layout
        LinearLayout mInText;
        LinearLayout mInImage;
        LinearLayout mInEvent;
        LinearLayout mOutText;
        LinearLayout mOutSticker;
        LinearLayout mOutGift;

        ImageView mAvatar;
        TextView mDateGroup;
        /**
         * Page opened on click. It is reset to empty on every bind and set only for EVENT_MSG
         * rows, so a click on any other row opens nothing.
         */
        String url = "";

        ViewHolder(View view){
            super(view);

            mDateGroup = (TextView) view.findViewById(R.id.date_group) ;

            mIn = (LinearLayout) view.findViewById(R.id.message_in);
            // Taps on the whole incoming pane and on the event views all reach onClick and use
            // url; the outgoing pane has no listener.
            mIn.setOnClickListener(this);
            mOut = (LinearLayout) view.findViewById(R.id.message_out);
            //Avatar
            mAvatar = (ImageView)view.findViewById(R.id.image);

            //Time
            mTimeIn = (TextView) view.findViewById(R.id.time_in);
            mTimeOut = (TextView) view.findViewById(R.id.time_out);

            //Layout in
            mInText = (LinearLayout) view.findViewById(R.id.layoutInText);
            mMessageIn = (TextView)view.findViewById(R.id.detail_message_in);

            mInImage = (LinearLayout) view.findViewById(R.id.layoutInImage);
            mInImageIcon = (ImageView) view.findViewById(R.id.image_in);

            mInEvent = (LinearLayout) view.findViewById(R.id.layoutInEvent);
            mInEventIcon = (ImageView) view.findViewById(R.id.icon_in);
            mInEventMsg = (TextView) view.findViewById(R.id.event_message);
            mInEvent.setOnClickListener(this);
            mInEventIcon.setOnClickListener(this);
            mInEventMsg.setOnClickListener(this);

            mAvatar.setOnClickListener(this);

            //Layout out
            mOutText = (LinearLayout) view.findViewById(R.id.layoutOutText);
            mMessageOut = (TextView)view.findViewById(R.id.detail_message_out);

            mOutSticker = (LinearLayout) view.findViewById(R.id.layoutOutSticker);
            mStickerImg = (ImageView)view.findViewById(R.id.sticker_out);

            mOutGift = (LinearLayout) view.findViewById(R.id.layoutOutGift);
            mGiftIcon = (ImageView)view.findViewById(R.id.gift_icon);
            mMsgGift = (TextView) view.findViewById(R.id.msg_gift);
        }

        @Override
        public void onClick(View view) {
            // mAvatar here is the holder's ImageView, which hides the adapter's avatar string of
            // the same name.
            if(view == mAvatar){
                // fromId must hold a decimal number, otherwise parseLong throws
                // NumberFormatException.
                Uri uri = User.buildUri(Long.parseLong(fromId));
                Intent mIntent = new Intent(mContext, SingleFragmentToolbarActivity.class).putExtra("uri", uri).putExtra("username", strUsername).putExtra("name", strName);
                mContext.startActivity(mIntent);
                return;
            }

            String encodedSession = null;
            try {
                // The session is URL-encoded as UTF-8 so it can be appended to the page URL as a
                // single path segment.
                encodedSession = URLEncoder.encode(VeldeRexApp.getInstance().getSession().getSession(),"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // An empty url means the row has no page, so the click does nothing.
            if (url.length() > 0){
              Intent intent = new Intent(mContext,WebViewActivity.class);
              intent.putExtra("url", url + "/" + encodedSession);
              mContext.startActivity(intent);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 333 is the base adapter's type for cursor rows; header and footer types fall through to
        // the FrameLayout holder.
        if(viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_detail_message, parent, false);
            return new ViewHolder(itemView);
        }

        return super.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        // The base adapter also calls this for header and footer holders, which are skipped here.
        if(viewHolder instanceof DetailMessageAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.url = "";

            // Both status columns are stored as text and parsed; a non-numeric value throws
            // NumberFormatException.
            int statusMsg = Integer.parseInt(cursor.getString(cursor.getColumnIndex("status_msg")));
            int statusMsgDetail = Integer.parseInt(cursor.getString(cursor.getColumnIndex("status_in")));
            String timeNowString = cursor.getString(cursor.getColumnIndex("created"));
            // Keeps "0" when there is no previous row to read.
            String timeBeforeString = "0";

            // Incoming rows show the avatar and the incoming time. status_in then picks the text,
            // image or event layout, and the event layout also serves shop and gift rows.
            if (statusMsg == 1) {
                holder.mIn.setVisibility(View.VISIBLE);
                holder.mOut.setVisibility(View.GONE);
                holder.mAvatar.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(mAvatar).transform(new CircleTransform(mContext)).into(holder.mAvatar);
                holder.mTimeIn.setText(Utils.timeDetailMessage(Long.valueOf(cursor.getString(cursor.getColumnIndex("created")))));

                // A status_in value outside 0 to 5 matches no case, so the sub-layouts keep
                // whatever visibility the recycled holder last had.
                switch (statusMsgDetail) {
                    case STAMP_MSG:
                        holder.mInText.setVisibility(View.GONE);
                        holder.mInImage.setVisibility(View.VISIBLE);
                        holder.mInEvent.setVisibility(View.GONE);
                        Glide.with(mContext).
                                load(cursor.getString(cursor.getColumnIndex("file"))).transform(new CircleTransform(mContext)).into(holder.mInImageIcon);
                        break;
                    case IMG_MSG:
                        holder.mInText.setVisibility(View.GONE);
                        holder.mInImage.setVisibility(View.VISIBLE);
                        holder.mInEvent.setVisibility(View.GONE);
                        Glide.with(mContext).
                                load(cursor.getString(cursor.getColumnIndex("thm"))).transform(new CircleTransform(mContext)).into(holder.mInImageIcon);
                        // the media handling of EVENT_MSG does not apply here
                        break;
                    case EVENT_MSG:
                        // getColumnIndexOrThrow makes a missing media column fail with
                        // IllegalArgumentException, while the other lookups here use
                        // getColumnIndex.
                        String mediaString = cursor.getString(cursor.getColumnIndexOrThrow("media"));
                        holder.url = cursor.getString(cursor.getColumnIndex("page"));
                        // Only text that looks like a JSON object is parsed. Otherwise the row
                        // shows its icon and message, the same way a gift row does.
                        if (mediaString != null && !mediaString.isEmpty() && mediaString.startsWith("{") && mediaString.endsWith("}")) {
                            holder.mInText.setVisibility(View.GONE);
                            holder.mInImage.setVisibility(View.GONE);
                            holder.mInEvent.setVisibility(View.VISIBLE);
                            try {
                                JSONObject object = new JSONObject(mediaString);
                                // The image box is 3/5 of the display width, and its height keeps
                                // the media's aspect ratio at that width. With a 1080 px display,
                                // max is 648, so media 400 wide and 300 high gets 300 * 648 / 400
                                // = 486 px. A missing width or height falls back to max.
                                int max = (VeldeRexApp.sDisplayWidth * 3) / 5;
                                int width = JSONUtils.getInt(object, "width", max);
                                int height = (JSONUtils.getInt(object, "height", max) * max) / width;
                                ViewGroup.LayoutParams params = holder.mInEventIcon.getLayoutParams();
                                ((LinearLayout.LayoutParams) params).height = height;
                                ((LinearLayout.LayoutParams) params).width = max;

                                String photo = JSONUtils.getString(object, "photo", "");

                                Glide.with(mContext).load(photo).into(holder.mInEventIcon);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        } else {
                            holder.mInText.setVisibility(View.GONE);
                            holder.mInImage.setVisibility(View.GONE);
                            holder.mInEvent.setVisibility(View.VISIBLE);
                            Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("icn"))).into(holder.mInEventIcon);
                            String text = cursor.getString(cursor.getColumnIndex("msg"));
                            Utils.setStatusText(mContext, holder.mInEventMsg, text, false, new SpannableString(text));
                        }
                        break;
                    // Shop rows differ from incoming gift rows only in cropping the icon with
                    // CircleTransform.
                    case SHOP_MSG:
                        holder.mInText.setVisibility(View.GONE);
                        holder.mInImage.setVisibility(View.GONE);
                        holder.mInEvent.setVisibility(View.VISIBLE);
                        Glide.with(mContext).
                                load(cursor.getString(cursor.getColumnIndex("icn")))
                                .transform(new CircleTransform(mContext)).into(holder.mInEventIcon);
                        String textShop = cursor.getString(cursor.getColumnIndex("msg"));
                        Utils.setStatusText(mContext, holder.mInEventMsg, textShop, false, new SpannableString(textShop));
                        break;
                    case GIFT_MSG:
                        holder.mInText.setVisibility(View.GONE);
                        holder.mInImage.setVisibility(View.GONE);
                        holder.mInEvent.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("icn")))
                                .into(holder.mInEventIcon);
                        String msgGiftIn = cursor.getString(cursor.getColumnIndex("msg"));
                        Utils.setStatusText(mContext, holder.mInEventMsg, msgGiftIn, false, new SpannableString(msgGiftIn));
                        break;
                    case TEXT_MSG:
                        holder.mInText.setVisibility(View.VISIBLE);
                        holder.mInImage.setVisibility(View.GONE);
                        holder.mInEvent.setVisibility(View.GONE);
                        String messageText = cursor.getString(cursor.getColumnIndex("message"));
                        Utils.setStatusText(mContext, holder.mMessageIn, messageText, false, new SpannableString(messageText));
                        break;
                }

            } else {
                holder.mIn.setVisibility(View.GONE);
                holder.mOut.setVisibility(View.VISIBLE);
                holder.mAvatar.setVisibility(View.GONE);
                holder.mTimeOut.setText(Utils.timeDetailMessage(Long.valueOf(cursor.getString(cursor.getColumnIndex("created")))));

                // Outgoing rows hide the avatar and separate only stickers and gifts from text.
                // Every other status_in, including images and events, is shown as text from the
                // message column.
                if (statusMsgDetail == STAMP_MSG) {
                    holder.mOutText.setVisibility(View.GONE);
                    holder.mOutSticker.setVisibility(View.VISIBLE);
                    holder.mOutGift.setVisibility(View.GONE);
                    Glide.with(mContext).
                            load(cursor.getString(cursor.getColumnIndex("file"))).transform(new CircleTransform(mContext)).into(holder.mStickerImg);
                } else if (statusMsgDetail == GIFT_MSG) {
                    holder.mOutText.setVisibility(View.GONE);
                    holder.mOutSticker.setVisibility(View.GONE);
                    holder.mOutGift.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("icn"))).into(holder.mGiftIcon);
                    String msgGift = cursor.getString(cursor.getColumnIndex("msg"));
                    Utils.setStatusText(mContext, holder.mMsgGift, msgGift, false, new SpannableString(msgGift));

                } else {
                    holder.mOutText.setVisibility(View.VISIBLE);
                    holder.mOutSticker.setVisibility(View.GONE);
                    holder.mOutGift.setVisibility(View.GONE);
                    String messageText = cursor.getString(cursor.getColumnIndex("message"));
                    Utils.setStatusText(mContext, holder.mMessageOut, messageText, false, new SpannableString(messageText));
                }

            }
            // The previous row is read only after every column of this row has been read, because
            // moveToPrevious repositions the shared cursor. The base adapter moves it again before
            // the next bind. On the first row the move fails and "0" is kept.
            if(cursor.moveToPrevious()){
                timeBeforeString = cursor.getString(cursor.getColumnIndex("created"));
            }

            // The pattern has no time fields, so each parsed date carries only its day, and two
            // messages from the same day compare equal.
            final SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy");
            try {
                timeNow = format.parse(Utils.timeGroupDetailMessage(Long.valueOf(timeNowString)));
                timeBefore = format.parse(Utils.timeGroupDetailMessage(Long.valueOf(timeBeforeString)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The date header shows only on a message whose day differs from the previous
            // message's day, for example above the first of three messages sent on one day.
            if(timeNow.compareTo(timeBefore) != 0){
                holder.mDateGroup.setVisibility(View.VISIBLE);
                holder.mDateGroup.setText(Utils.timeGroupDetailMessage(Long.valueOf(timeNowString)));
                timeBefore = timeNow;
            }else {
                holder.mDateGroup.setVisibility(View.GONE);
            }

        }
    }
}
