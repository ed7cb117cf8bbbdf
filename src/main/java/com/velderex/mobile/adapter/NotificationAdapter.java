/*
 * Shows a list of notification rows read from a database Cursor and sends taps on them to the
 * matching screen. onBindViewHolder reads the Cursor's current row, picks a layout and message by
 * the numeric "event" column, and stores the row's ids and names in the ViewHolder.
 * ViewHolder.onClick later reads those stored fields to build an Intent, or hands follow taps to
 * the fragment when it implements NotificationCallback. A pending follow-request header is shown
 * above the first row, driven by state set through updateRequestFollow.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.NotificationCallback;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.RequestFollow;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.Utils;

/**
 * Extends CursorRecyclerAdapter, so row binding receives the Cursor already moved to the row being
 * bound rather than a position index.
 */
public class NotificationAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    /**
     * These are final fields set to constant values, so Java treats them as constants and the
     * switch statements below can use them as case labels.
     */
    private final int EVENT_COMMENT = 1;
    private final int EVENT_LIKE = 2;
    private final int EVENT_FOLLOW = 3;
    private final int EVENT_COMMENT_ALSO = 6;
    private final int EVENT_MENTION = 7;
    private final int EVENT_MESSAGE = 8;
    private final int EVENT_REPOST = 12;

    /**
     * Follow-request codes are matched in both onBindViewHolder and onClick exactly like the codes
     * above; any event value with no case, such as 4, binds no message and opens nothing on tap.
     */
    private final int EVENT_REQUEST_FOLLOW = 47;
    private final int EVENT_ACCEPT_FOLLOW = 48;

    private Context mContext;
    private Fragment fragment;

    /**
     * Header state shared by every bind: with the initial "0" the request-follow header stays
     * hidden until updateRequestFollow supplies another count.
     */
    private String requestFollowCount = "0";
    private String requestFollowAvatar = "";

    private int size;

    /**
     * The Fragment is kept so taps can be forwarded to it when it implements NotificationCallback;
     * the Context is used for strings, colors, Glide and starting activities.
     */
    public NotificationAdapter(Context context, Cursor cursor, int flasg, Fragment fragment) {
        super(context, cursor);
        size = context.getResources().getDimensionPixelSize(2131165527);
        mContext = context;
        this.fragment = fragment;
    }

    /**
     * Calls notifyDataSetChanged so every visible row is bound again, and the header on the row at
     * cursor position 0 picks up the new count and avatar.
     */
    public void updateRequestFollow(String requestFollowCount, String avatar) {
        this.requestFollowCount = requestFollowCount;
        this.requestFollowAvatar = avatar;
        notifyDataSetChanged();
    }

    /**
     * Only view type 333 gets this adapter's ViewHolder; onBindViewHolder checks for that class,
     * so rows of any other type are left to the base adapter and never bound here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 333 is the notification row type; other types are handled by the base adapter
        if (viewType == 333) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131493097, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * The Cursor arrives already positioned on the row for this holder, so every getString call
     * below reads that row's columns.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof NotificationAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;

            int position = cursor.getPosition();
            // The header is shown only on the first row, and only when the count is not null, "0",
            // the text "null" or empty; the null test comes first so the equals calls cannot run
            // on null. With a count of "3" the header reads "3 " followed by the resource string.
            if (position == 0 && requestFollowCount != null && !requestFollowCount.equals("0") && !requestFollowCount.equals("null") && !requestFollowCount.isEmpty()) {
                holder.requestFollowContainer.setVisibility(View.VISIBLE);
                holder.requestFollowMessage.setText(requestFollowCount + " " + mContext.getString(2131755816));
                Glide.with(mContext)
                        .load(requestFollowAvatar)
                        .transform(new CircleTransform(mContext))
                        .into(holder.requestFollowAvatar);
            } else {
                // Holders are recycled, so the header must be hidden explicitly; otherwise a
                // holder that once showed it at position 0 would keep it on another row.
                holder.requestFollowContainer.setVisibility(View.GONE);
            }

            // Glide loads the avatar column through CircleTransform into the left-hand image for
            // every event type.
            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndex("avatar")))
                    .transform(new CircleTransform(mContext))
                    .into(holder.avatar);
            holder.nametxt = cursor.getString(cursor.getColumnIndex("name"));
            holder.name.setText(holder.nametxt);
            // The "created" column must hold a plain number; Long.parseLong throws
            // NumberFormatException on anything else, including null.
            holder.time.setText(Utils.timeMessage(Long.parseLong(cursor.getString(cursor.getColumnIndex("created"))), mContext));
            holder.msticker = cursor.getString(cursor.getColumnIndex("sticker"));
            holder.mcomment = cursor.getString(cursor.getColumnIndex("comment"));
            // The event column is parsed as an integer and kept in the holder, because onClick
            // switches on the same value later.
            holder.event = Integer.valueOf(cursor.getString(cursor.getColumnIndex("event")));

            // Reset before the switch because the follow and message cases change the scale type
            // to CENTER, and a recycled holder would otherwise carry that into a photo row.
            holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);

            // Each case sets only the holder fields it needs, so fields a case skips keep whatever
            // an earlier bind on this recycled holder stored.
            switch (holder.event) {
                // Repost, comment, like, comment-also and mention rows all show the "thumb" image
                // on a colored background and store userid and photoid, which onClick uses for the
                // profile and media screens.
                case EVENT_REPOST:
                    holder.message.setText(holder.nametxt + " " + mContext.getString(2131755815));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("thumb")))
                            .into(holder.photo);
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.photoid = Long.valueOf(cursor.getString(cursor.getColumnIndex("photoid")));
                    break;
                case EVENT_COMMENT:
                    // Text is chosen from which of sticker and comment are non-empty: both gives
                    // the first format with sticker then comment, sticker only gives the second,
                    // comment only gives the third. Both values must be non-null here, since
                    // isEmpty is called on them directly.
                    if (!holder.msticker.isEmpty() && !holder.mcomment.isEmpty()){
                        holder.message.setText(holder.nametxt + " " + mContext.getString(2131755807)+
                                " " + holder.msticker + " " + mContext.getString(2131755819) + " : " +
                                cursor.getString(cursor.getColumnIndex("comment")));
                    } else if (!holder.msticker.isEmpty() && holder.mcomment.isEmpty()) {
                        holder.message.setText(holder.nametxt + " " + mContext.getString(2131755806) +
                                " " + holder.msticker + " " + mContext.getString(2131755819));
                    } else if (!holder.mcomment.isEmpty() && holder.msticker.isEmpty()) {
                        holder.message.setText(holder.nametxt + " " + mContext.getString(2131755804) +
                            " " + cursor.getString(cursor.getColumnIndex("comment")));
                    }
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("thumb")))
                            .into(holder.photo);
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.photoid = Long.valueOf(cursor.getString(cursor.getColumnIndex("photoid")));
                    break;
                // Follow-type rows show an action icon instead of a thumbnail, centered on a
                // transparent background, and store the follow state that onClick passes to
                // NotificationCallback.
                case EVENT_FOLLOW:
                    holder.message.setText(holder.nametxt + " " + mContext.getString(2131755808));
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    // getColumnIndexOrThrow throws IllegalArgumentException if the Cursor lacks
                    // these columns, unlike getColumnIndex, which returns -1.
                    holder.statusRequest = cursor.getString(cursor.getColumnIndexOrThrow("status_request"));
                    holder.statusPrivate = cursor.getString(cursor.getColumnIndexOrThrow("private_status"));
                    holder.photo.setScaleType(ImageView.ScaleType.CENTER);
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    // Boolean.valueOf gives true only for the text "true" in any letter case; null
                    // or any other value reads as false.
                    holder.isFollowing =  Boolean.valueOf(cursor.getString(cursor.getColumnIndex("following")));

                    // Icon choice: following wins; otherwise status_request "1" picks the second
                    // icon and any other value the third. For example following "false" with
                    // status_request "1" shows the second icon.
                    if (holder.isFollowing) {
                        holder.photo.setImageResource(2131230952);
                    } else {
                        if (holder.statusRequest.equals("1")) {
                            holder.photo.setImageResource(2131230980);
                        } else {
                            holder.photo.setImageResource(2131230951);
                        }
                    }
                    break;
                case EVENT_LIKE:
                    String kind = cursor.getString(cursor.getColumnIndex("video"));
                    String msg = null;
                    // A "video" value beginning with "http" selects the first format string and
                    // anything else, null included, the second; both receive the name as their
                    // format argument.
                    if (kind != null && kind.startsWith("http")) {
                        msg = mContext.getString(2131755831, holder.nametxt);
                    } else {
                        msg = mContext.getString(2131755830, holder.nametxt);
                    }

                    holder.message.setText(msg);
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("thumb")))
                            .into(holder.photo);
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.photoid = Long.valueOf(cursor.getString(cursor.getColumnIndex("photoid")));
                    break;
                // Comment-also and mention rows differ only in the resource string placed between
                // the name and the comment text.
                case EVENT_COMMENT_ALSO:
                    holder.message.setText(holder.nametxt + " "
                            + mContext.getString(2131755805) + " " + cursor.getString(cursor.getColumnIndex("comment")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("thumb")))
                            .into(holder.photo);
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.photoid = Long.valueOf(cursor.getString(cursor.getColumnIndex("photoid")));
                    break;
                case EVENT_MENTION:
                    holder.message.setText(holder.nametxt + " "
                            + mContext.getString(2131755813) + " " + cursor.getString(cursor.getColumnIndex("comment")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("thumb")))
                            .into(holder.photo);
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.photoid = Long.valueOf(cursor.getString(cursor.getColumnIndex("photoid")));
                    break;
                // Message rows show a fixed icon and keep the sender id as a String, unparsed,
                // because onClick passes it on unchanged as the "fromid" extra.
                case EVENT_MESSAGE:
                    holder.message.setText(holder.nametxt + " "
                            + mContext.getString(2131755814) + " " + cursor.getString(cursor.getColumnIndex("message")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    holder.photo.setScaleType(ImageView.ScaleType.CENTER);
                    holder.photo.setImageResource(2131231448);
                    // Reads the same "name" column already stored above, so nametxt is unchanged;
                    // onClick sends it as the "name" extra.
                    holder.nametxt = cursor.getString(cursor.getColumnIndex("name"));
                    holder.fromid = cursor.getString(cursor.getColumnIndex("userid"));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.msgAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    break;
                // Binds exactly like EVENT_FOLLOW except for the resource string appended after
                // the name.
                case EVENT_REQUEST_FOLLOW:
                    holder.message.setText(holder.nametxt + " " + mContext.getString(2131755818));
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.statusRequest = cursor.getString(cursor.getColumnIndexOrThrow("status_request"));
                    holder.statusPrivate = cursor.getString(cursor.getColumnIndexOrThrow("private_status"));
                    holder.photo.setScaleType(ImageView.ScaleType.CENTER);
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    holder.isFollowing =  Boolean.valueOf(cursor.getString(cursor.getColumnIndex("following")));

                    if (holder.isFollowing) {
                        holder.photo.setImageResource(2131230952);
                    } else {
                        if (holder.statusRequest.equals("1")) {
                            holder.photo.setImageResource(2131230980);
                        } else {
                            holder.photo.setImageResource(2131230951);
                        }
                    }
                    break;
                // Also identical to EVENT_FOLLOW apart from the message string, so changes to
                // follow binding must be repeated in all three cases.
                case EVENT_ACCEPT_FOLLOW:
                    holder.message.setText(holder.nametxt + " " + mContext.getString(2131755803));
                    holder.userid = Long.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.statusRequest = cursor.getString(cursor.getColumnIndexOrThrow("status_request"));
                    holder.statusPrivate = cursor.getString(cursor.getColumnIndexOrThrow("private_status"));
                    holder.photo.setScaleType(ImageView.ScaleType.CENTER);
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    holder.isFollowing =  Boolean.valueOf(cursor.getString(cursor.getColumnIndex("following")));

                    if (holder.isFollowing) {
                        holder.photo.setImageResource(2131230952);
                    } else {
                        if (holder.statusRequest.equals("1")) {
                            holder.photo.setImageResource(2131230980);
                        } else {
                            holder.photo.setImageResource(2131230951);
                        }
                    }
                    break;

                // group notifications
                case 54:
                    // The group row builds its message from the sender's name first; only
                    // afterwards is the name TextView overwritten with "groupname", so the row
                    // title shows the group while the message still names the sender.
                    holder.message.setText(holder.nametxt + " "
                            + mContext.getString(2131755811) + " " + cursor.getString(cursor.getColumnIndex("text")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    // Glide shows the placeholder drawable while the group "icon" loads.
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("icon")))
                            .placeholder(2131231235)
                            .into(holder.photo);
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("groupname")));
                    holder.nametxt = cursor.getString(cursor.getColumnIndex("name"));
                    holder.fromid = cursor.getString(cursor.getColumnIndex("userid"));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.msgAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    // The group id is read with OrThrow and kept as a String; onClick sends it as
                    // the "groupid" extra together with the event code.
                    holder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
                    break;
                case 55:
                    // Cases 55 to 57 bind like case 54 but read the "comment" column instead of
                    // "text" and use a different resource string.
                    holder.message.setText(holder.nametxt + " " + mContext.getString(2131755809) + " "
                            + cursor.getString(cursor.getColumnIndex("comment")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("icon")))
                            .placeholder(2131231235)
                            .into(holder.photo);
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("groupname")));
                    holder.nametxt = cursor.getString(cursor.getColumnIndex("name"));
                    holder.fromid = cursor.getString(cursor.getColumnIndex("userid"));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.msgAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    holder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
                    break;
                case 56:
                    holder.message.setText(holder.nametxt + " "
                            + mContext.getString(2131755812) + " " + cursor.getString(cursor.getColumnIndex("comment")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("icon")))
                            .placeholder(2131231235)
                            .into(holder.photo);
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("groupname")));
                    holder.nametxt = cursor.getString(cursor.getColumnIndex("name"));
                    holder.fromid = cursor.getString(cursor.getColumnIndex("userid"));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.msgAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    holder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
                    break;
                case 57:
                    holder.message.setText(holder.nametxt + " "
                            + mContext.getString(2131755810) + " " + cursor.getString(cursor.getColumnIndex("comment")));
                    holder.photo.setBackgroundColor(ContextCompat.getColor(context, 2131100003));
                    Glide.with(mContext)
                            .load(cursor.getString(cursor.getColumnIndex("icon")))
                            .placeholder(2131231235)
                            .into(holder.photo);
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("groupname")));
                    holder.nametxt = cursor.getString(cursor.getColumnIndex("name"));
                    holder.fromid = cursor.getString(cursor.getColumnIndex("userid"));
                    holder.username = cursor.getString(cursor.getColumnIndex("username"));
                    holder.msgAvatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    holder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("gid"));
                    break;
            }

        }

    }

    /**
     * An inner class, so its listener can reach the adapter's context, fragment and event
     * constants; all binding state lives in its package-private fields, written by
     * onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView avatar;
        TextView name;
        TextView message;
        TextView time;
        ImageView photo;
        RelativeLayout container;
        /**
         * userid and photoid default to 0 and are written only by the cases that read them, so
         * taps on other row types build a profile Uri from 0 or from an earlier bind.
         */
        long photoid, userid;
        String nametxt, msticker, mcomment, username, msgAvatar, fromid, groupId;
        RelativeLayout requestFollowContainer;
        ImageView requestFollowAvatar;
        TextView requestFollowMessage;
        boolean isFollowing;
        int event;
        String statusRequest, statusPrivate;

        /**
         * findViewById runs once per holder; each view id is expected in the inflated layout,
         * since listeners are attached to four of the results right away.
         */
        ViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            message = (TextView) view.findViewById(R.id.message);
            time = (TextView) view.findViewById(R.id.time);
            photo = (ImageView) view.findViewById(R.id.photo);
            container = (RelativeLayout) view.findViewById(R.id.container);
            requestFollowContainer = (RelativeLayout) view.findViewById(R.id.request_follow_container);
            requestFollowAvatar = (ImageView) view.findViewById(R.id.request_follow_avatar);
            requestFollowMessage = (TextView) view.findViewById(R.id.request_follow_message);

            // One listener handles all four views; onClick tells them apart by comparing the
            // clicked view with the stored fields.
            container.setOnClickListener(this);
            avatar.setOnClickListener(this);
            photo.setOnClickListener(this);
            requestFollowContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Built before any branch, so it exists even for rows whose userid was never set.
            Uri userUri = User.buildUri(userid);

            // The header tap is handled first and returns, so the event switch never runs for it;
            // it only does something when the fragment implements NotificationCallback.
            if(view == requestFollowContainer && fragment instanceof NotificationCallback){
                context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class).putExtra("uri", RequestFollow.CONTENT_URI));
                return;
            }

            // Dispatch depends on the event stored at bind time together with which view was
            // tapped.
            switch (event){
                // Tapping the avatar opens the sender's profile; the container or photo opens the
                // media screen for photoid, with the signed-in user's id from the app session as
                // the uploader.
                case EVENT_REPOST:
                    if (view == avatar) {
                        Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", userUri)
                                .putExtra("username", username)
                                .putExtra("name", nametxt);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", Media.CONTENT_URI)
                                .putExtra("uploader", Long.valueOf(VeldeRexApp.getInstance().getSession().getUserid()))
                                .putExtra("photoid", photoid);
                        mContext.startActivity(intent);
                    }
                    break;
                case EVENT_COMMENT:
                case EVENT_LIKE:
                case EVENT_COMMENT_ALSO:
                case EVENT_MENTION:
                    // These four events share the repost behavior: the avatar goes to the profile,
                    // any other tapped view to the media screen.
                    if (view == avatar) {
                        Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", userUri)
                                .putExtra("username", username)
                                .putExtra("name", nametxt);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", Media.CONTENT_URI)
                                .putExtra("uploader", Long.valueOf(VeldeRexApp.getInstance().getSession().getUserid()))
                                .putExtra("photoid", photoid);
                        mContext.startActivity(intent);
                    }
                    break;
                case EVENT_FOLLOW:
                case EVENT_REQUEST_FOLLOW:
                case EVENT_ACCEPT_FOLLOW:
                    // tapping the follow icon toggles following, unless a request is already pending
                    if (fragment instanceof NotificationCallback && view == photo) {
                        // A status_request of "1" makes the tap do nothing; otherwise the fragment
                        // gets the user id, the follow state before the tap, and the private
                        // status so it can decide the action.
                        if (!statusRequest.equals("1")) {
                            ((NotificationCallback) fragment).onFollowClicked(userid, isFollowing, statusPrivate);
                        }
                    } else {
                        // Avatar and container taps, and photo taps when the fragment has no
                        // callback, open the user's profile instead.
                        Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", userUri)
                                .putExtra("username", username)
                                .putExtra("name", nametxt);
                        mContext.startActivity(intent);
                    }
                    break;
                case EVENT_MESSAGE:
                    // Opens the message detail screen with the sender id, name, username and
                    // avatar stored when this row was bound.
                    Intent i = new Intent(mContext, DetailMessageActivity.class);
                    i.putExtra("fromid",fromid);
                    i.putExtra("name",nametxt);
                    i.putExtra("username",username);
                    i.putExtra("avatar",msgAvatar);
                    mContext.startActivity(i);
                    break;
                case 54:
                case 55:
                case 56:
                case 57:
                    // All four group codes open the same screen, passing the event code as
                    // "notifEvent" so that screen can tell them apart.
                    Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class);
                    intent.putExtra("groupid", groupId);
                    intent.putExtra("uri", Group.CONTENT_URI);
                    intent.putExtra("notifEvent", event);
                    mContext.startActivity(intent);
                    break;
            }
        }
    }
}
