/*
 * Renders group chat messages from a cursor. Each row becomes either an incoming layout, with
 * sender name and time, or an outgoing layout, with time, send progress and retry, depending on
 * whether its userid equals the session user. Timestamps arrive as UTC "yyyy-MM-dd HH:mm:ss"
 * strings and are shown as "HH:mm" in the device time zone. A date header appears when the
 * previous cursor row falls on another day. While binding, the adapter tracks in lastId the
 * largest _id it has seen, which callers read with getLastId and clear with resetLastId. Retry and
 * sender-name taps and long presses on outgoing messages go to a GroupMessageListener.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adapter for the messages of a group chat
 */

public class GroupMessageAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context mContext;
    private GroupMessageListener listener;

    /**
     * This holds the largest _id bound so far, compared by orderKey, so a local id "x_9" is
     * smaller than "x_10".
     */
    private String lastId;
    /**
     * These formatters are shared by every bind. SimpleDateFormat is not thread-safe, so binding
     * must stay on one thread.
     */
    private SimpleDateFormat dateFormatAPI;
    private SimpleDateFormat dateFormatApp;
    private SimpleDateFormat dateFormatGroup;

    public GroupMessageAdapter(Context context, Cursor c, int user_id, GroupMessageListener listener) {
        super(context, c);
        mContext = context;

        // Only the API parser is pinned to UTC. The two display formats use the device default
        // zone, so 23:30 UTC shows as 01:30 on a device set to UTC+2.
        dateFormatAPI = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatAPI.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatApp = new SimpleDateFormat("HH:mm");
        dateFormatGroup = new SimpleDateFormat("E, dd MMM yyyy");

        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 gets a message row wired to the listener; other types fall through to
        // the superclass.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext()).inflate(2131493089, parent, false);
            ViewHolder holder = new ViewHolder(v);
            holder.listener = listener;
            return holder;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof ViewHolder) {
            // Begin using data
            ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.userId = cursor.getInt(cursor.getColumnIndex("userid"));
            viewHolder.username = cursor.getString(cursor.getColumnIndex("username"));
            viewHolder.name = cursor.getString(cursor.getColumnIndex("name"));
            String strTime = cursor.getString(cursor.getColumnIndex("time"));
            // dTime stays null when parsing fails. The raw time string is then shown unchanged,
            // and the date-header step below cannot compute a day.
            Date dTime = null;
            try {
                dTime = dateFormatAPI.parse(strTime);
            } catch (ParseException e) {
                Log.e("GroupMessageAdapter", "ParseException:" + e.getMessage());
            }

            String msgid = cursor.getString(cursor.getColumnIndex("_id"));

            // lastId is a running maximum by orderKey over every row bound, not the last row
            // bound. Scrolling back to older rows can never lower it; only resetLastId does.
            if (lastId == null || orderKey(lastId).compareTo(orderKey(msgid)) < 0) {
                lastId = msgid;
            }
            String imageUrl = cursor.getString(cursor.getColumnIndex("file"));

            // All three views are hidden first because holders are reused. Whichever branch
            // applies to this row then shows only the layout it needs.
            viewHolder.mAvatar.setVisibility(View.GONE);
            viewHolder.layoutIn.setVisibility(View.GONE);
            viewHolder.layoutOut.setVisibility(View.GONE);
            // Any user id other than the session's marks the row as incoming; an equal id takes
            // the outgoing branch.
            if (viewHolder.userId != VeldeRexApp.getInstance().getSession().getUserid()) {
                viewHolder.layoutIn.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("avatar")))
                        .transform(new CircleTransform(mContext))
                        .into(viewHolder.mAvatar);
                viewHolder.mUserIn.setText(cursor.getString(cursor.getColumnIndex("name")));
                if (dTime != null) {
                    strTime = dateFormatApp.format(dTime);
                    viewHolder.mTimeIn.setText(strTime);
                } else {
                    viewHolder.mTimeIn.setText(strTime);
                }
                String strMessage = cursor.getString(cursor.getColumnIndex("message"));
                // A null or empty message hides the text view, so an image-only message shows just
                // its picture.
                if (strMessage != null && !strMessage.isEmpty()) {
                    viewHolder.mMessageIn.setVisibility(View.VISIBLE);
                    Utils.setStatusText(mContext,viewHolder.mMessageIn, strMessage, false,  new SpannableString(strMessage));
                } else {
                    viewHolder.mMessageIn.setVisibility(View.GONE);
                }

                // The original image is cached on disk (DiskCacheStrategy.SOURCE), scaled with
                // fitCenter and shown without a fade-in.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    viewHolder.mInImageIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(cursor.getString(cursor.getColumnIndex("file")))
                            .fitCenter()
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(viewHolder.mInImageIcon);
                } else  {
                    viewHolder.mInImageIcon.setVisibility(View.GONE);
                }
            } else {
                viewHolder.layoutOut.setVisibility(View.VISIBLE);
                // Only the outgoing branch records msgId and the sticker fields, which retry and
                // long press hand back to the listener.
                viewHolder.msgId = cursor.getString(cursor.getColumnIndex("_id"));
                viewHolder.stickerId = cursor.getString(cursor.getColumnIndex("sid"));
                viewHolder.stickerUrl = cursor.getString(cursor.getColumnIndex("file"));
                String strMessage = cursor.getString(cursor.getColumnIndex("message"));

                if (strMessage != null && !strMessage.isEmpty()) {
                    viewHolder.mMessageOut.setVisibility(View.VISIBLE);
                    Utils.setStatusText(mContext,viewHolder.mMessageOut, strMessage, false,  new SpannableString(strMessage));
                } else {
                    viewHolder.mMessageOut.setVisibility(View.GONE);
                }

                // Unlike the incoming branch, the time is set once after an optional reformat;
                // both show the raw string when parsing failed.
                if (dTime != null) {
                    strTime = dateFormatApp.format(dTime);
                }

                viewHolder.mTimeOut.setText(strTime);

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    viewHolder.mOutImageIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(cursor.getString(cursor.getColumnIndex("file")))
                            .fitCenter()
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(viewHolder.mOutImageIcon);
                } else  {
                    viewHolder.mOutImageIcon.setVisibility(View.GONE);
                }

                // The sending column is a string status. Empty hides both indicators, "1" shows
                // progress and "2" shows retry; any other value leaves both views as the previous
                // bind set them.
                String strSending = cursor.getString(cursor.getColumnIndex("sending"));
                if (strSending.equals("")) {
                    viewHolder.mProgressOut.setVisibility(View.GONE);
                    viewHolder.mBtnRetry.setVisibility(View.GONE);
                } else if (strSending.equals("1")) {
                    viewHolder.mProgressOut.setVisibility(View.VISIBLE);
                    viewHolder.mBtnRetry.setVisibility(View.GONE);
                } else if (strSending.equals("2")){
                    viewHolder.mProgressOut.setVisibility(View.GONE);
                    viewHolder.mBtnRetry.setVisibility(View.VISIBLE);
                }
            }

            // The header is hidden by default and shown only when a previous row exists and lies
            // on a different day.
            viewHolder.mDateGroup.setVisibility(View.GONE);
            // Show a date header when the previous message is from another day
            if (cursor.moveToPrevious()) {
                try {
                    String strTimePre = cursor.getString(cursor.getColumnIndex("time"));
                    Date dTimePre = dateFormatAPI.parse(strTimePre);

                    // Both times are set to midnight in the device zone before comparing. For
                    // example, 23:50 and 00:10 local time fall on different days and get a header
                    // even though they are 20 minutes apart.
                    Calendar messageDay = Calendar.getInstance();
                    messageDay.setTime(dTime);
                    messageDay.set(Calendar.HOUR_OF_DAY, 0);
                    messageDay.set(Calendar.MINUTE, 0);
                    messageDay.set(Calendar.SECOND, 0);

                    Calendar previousDay = Calendar.getInstance();
                    previousDay.setTime(dTimePre);
                    previousDay.set(Calendar.HOUR_OF_DAY, 0);
                    previousDay.set(Calendar.MINUTE, 0);
                    previousDay.set(Calendar.SECOND, 0);

                    if (messageDay.compareTo(previousDay) != 0) {
                        viewHolder.mDateGroup.setVisibility(View.VISIBLE);
                        viewHolder.mDateGroup.setText(dateFormatGroup.format(dTimePre));
                    }

                } catch (ParseException e) {
                    Log.e("GroupMessageAdapter", "ParseException:" + e.getMessage());
                } catch (Exception e) {
                    Log.e("GroupMessageAdapter", "Exception:" + e.getMessage());
                }
            }


        }
    }

    /**
     * With lastId null, the next bound row sets it unconditionally, so the maximum starts again
     * from rows bound after this call.
     */
    public void resetLastId() {
        lastId = null;
    }

    /**
     * Returns null until a message row has been bound since construction or the last reset.
     */
    public String getLastId() {
        return lastId;
    }

    /**
     * Server ids all have one length and compare as strings. A local id is "x_n"; its n is padded
     * to ten digits so that it compares as a number.
     */
    private static String orderKey(String id) {
        // Only the first underscore splits the id, and the rest must parse as a long or
        // Long.parseLong throws NumberFormatException. For example, "a_42" becomes "a_0000000042",
        // while an id with no underscore is compared as it stands.
        int sep = id.indexOf('_');
        return sep < 0 ? id : id.substring(0, sep) + String.format("_%010d", Long.parseLong(id.substring(sep + 1)));
    }

    /**
     * Holds both layouts of a message row plus the user and message data that clicks report; the
     * bind step rewrites these values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        String msgId;
        String stickerId;
        String stickerUrl;
        long userId;
        String username;
        String name;

        GroupMessageListener listener;

        TextView mDateGroup;
        ImageView mAvatar;
        TextView mUserIn;
        TextView mTimeIn;
        TextView mTimeOut;
        LinearLayout layoutIn;
        TextView mMessageIn;
        ImageView mInImageIcon;
        LinearLayout layoutOut;
        TextView mMessageOut;
        ImageView mOutImageIcon;
        ProgressBar mProgressOut;
        ImageButton mBtnRetry;

        ViewHolder(View view) {
            super(view);

            layoutIn = (LinearLayout) view.findViewById(R.id.layout_in);
            layoutOut = (LinearLayout) view.findViewById(R.id.layout_out);
            mDateGroup = (TextView) view.findViewById(R.id.date_group);
            mAvatar = (ImageView) view.findViewById(R.id.image);
            mUserIn = (TextView) view.findViewById(R.id.username);
            mTimeIn = (TextView) view.findViewById(R.id.time_in);
            mTimeOut = (TextView) view.findViewById(R.id.time_out);
            mMessageIn = (TextView) view.findViewById(R.id.message_in);
            mInImageIcon = (ImageView) view.findViewById(R.id.in_image_icon);
            mMessageOut = (TextView) view.findViewById(R.id.message_out);
            mOutImageIcon = (ImageView) view.findViewById(R.id.out_image_icon);
            mProgressOut = (ProgressBar) view.findViewById(R.id.progress_out);
            mBtnRetry = (ImageButton) view.findViewById(R.id.retry_button);
            mBtnRetry.setOnClickListener(this);

            // The long press always consumes the event and calls the listener without the null
            // check onClick uses, so a listener must be set before outgoing rows can be
            // long-pressed.
            layoutOut.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onLongClicked(msgId, mMessageOut.getText().toString(), stickerId, stickerUrl);
                    return true;
                }
            });
            mUserIn.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Retry sends the outgoing text as currently shown, read back from mMessageOut,
                // with the sticker id and URL from the last outgoing bind.
                if (view == mBtnRetry) {
                    listener.onRetryClicked(msgId, mMessageOut.getText().toString(), stickerId, stickerUrl);
                } else if (mUserIn == view) {
                    listener.onUserClicked(userId, username, name);
                }
            }
        }
    }

    public interface GroupMessageListener {
        void onRetryClicked(String msgId, String text, String stickerId, String stickerUrl);
        void onLongClicked(String msgId, String text, String stickerId, String stickerUrl);
        void onUserClicked(long userId, String userName, String name);
    }
}
