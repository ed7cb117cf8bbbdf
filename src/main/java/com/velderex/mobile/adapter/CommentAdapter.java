/*
 * Binds comment rows from a database cursor into a RecyclerView and sends taps on each row to the
 * hosting fragment, its activity and a CommentListener. The cursor base class drives binding, and
 * this class creates its own holder only for view type 333. That holder is filled from named
 * columns such as avatar, username, comment, stamp and isuploaded. Each holder keeps copies of the
 * row's ids and texts so its click handlers can act without the cursor. Profile and sticker taps
 * cast the fragment's activity to FeedCallback, and only a CommentFragment gets retry resends.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.data.User;
import com.velderex.mobile.fragment.CommentFragment;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Fragment fragment;
    private CommentListener listener;

    public CommentAdapter(Context context, Cursor cursor, Fragment fragment, CommentListener listener) {
        super(context, cursor);
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only this view type gets a comment row; any other type falls through to the cursor base
        // class.
        if (viewType == 333) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment, viewGroup, false);
            return new ViewHolder(view, context, fragment, listener);
        }

        return super.onCreateViewHolder(viewGroup, viewType);
    }

    /**
     * Holders of other types are left alone. Texts and ids are stored on the holder because the
     * click handlers read them later.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof CommentAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("avatar"))).transform(new CircleTransform(context)).into(holder.profile);
            holder.usernameTxt = cursor.getString(cursor.getColumnIndex("username"));
            holder.nameTxt = cursor.getString(cursor.getColumnIndex("name"));
            holder.commentId = cursor.getString(cursor.getColumnIndex("commentid"));
            holder.userId = cursor.getLong(cursor.getColumnIndex("userid"));
            holder.name.setText(holder.nameTxt);
            // Prefixes the username with the pref_place_at string resource.
            holder.username.setText(context.getResources().getString(R.string.pref_place_at) + holder.usernameTxt);
            holder.commentTxt = cursor.getString(cursor.getColumnIndex("comment"));
            // The raw text is passed both as a String and as a SpannableString for
            // Utils.setStatusText to style.
            Utils.setStatusText(context, holder.comment, holder.commentTxt, true, new SpannableString(holder.commentTxt));
            setCreated(context, holder.time, cursor);
            final String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
            // The stamp column holds JSON whose "file" value is the image to load and whose "cat"
            // value is the id sent on a sticker tap; a missing key falls back to an empty string.
            // If parsing fails, the sticker keeps whatever visibility the recycled holder had.
            if (stamp != null && !stamp.isEmpty()) {
                try {
                    String file = JSONUtils.getString(new JSONObject(stamp), "file", "");
                    holder.stickerId = JSONUtils.getString(new JSONObject(stamp), "cat", "");
                    holder.sticker.setVisibility(View.VISIBLE);
                    Glide.with(context).load(file).into(holder.sticker);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
                holder.sticker.setVisibility(View.GONE);

            // Unlike the other columns, this lookup throws if the column is absent. A value of 0
            // marks a comment not yet sent, so the retry icon replaces the time.
            int isuploaded = cursor.getInt(cursor.getColumnIndexOrThrow("isuploaded"));
            if (isuploaded == 0) {
                holder.retry.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.GONE);
            }
            else {
                holder.retry.setVisibility(View.GONE);
                holder.time.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof CommentAdapter.ViewHolder) {
            // Stops any pending avatar load so a recycled holder doesn't later receive another
            // row's image.
            Glide.clear(((ViewHolder) holder).profile);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        RelativeLayout container;
        ImageView profile, sticker, retry;
        TextView name, username, comment, time;
        String commentId;
        long userId;
        String usernameTxt;
        String nameTxt;
        String commentTxt;
        String stickerId;
        Context context;
        Fragment currentFragment;
        CommentListener listener;

        ViewHolder(View view, Context context, Fragment fragment, CommentListener listener) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            profile = (ImageView) view.findViewById(R.id.profile);
            name = (TextView) view.findViewById(R.id.name);
            username = (TextView) view.findViewById(R.id.username);
            comment = (TextView) view.findViewById(R.id.comment);
            time = (TextView) view.findViewById(R.id.time);
            sticker = (ImageView) view.findViewById(R.id.sticker);
            retry = (ImageView) view.findViewById(R.id.retry);

            this.context = context;
            this.currentFragment = fragment;
            this.listener = listener;
            profile.setOnClickListener(this);
            username.setOnClickListener(this);
            name.setOnClickListener(this);
            sticker.setOnClickListener(this);
            retry.setOnClickListener(this);
            container.setOnClickListener(this);
            comment.setOnClickListener(this);
            container.setOnLongClickListener(this);
            comment.setOnLongClickListener(this);
            time.setOnLongClickListener(this);
            sticker.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The profile picture, username and name all open the author's profile through the
            // activity.
            if (v == profile || v == username || v == name) {
                ((FeedCallback) currentFragment.getActivity()).onUserSelected(User.buildUri(userId), "@" + usernameTxt, nameTxt);
            }
            else if (v == retry) {
                // The row switches to the sent look before resending, and sendComment gets the
                // same text and comment id.
                retry.setVisibility(View.GONE);
                time.setVisibility(View.VISIBLE);
                if (currentFragment instanceof CommentFragment)
                    ((CommentFragment)currentFragment).sendComment(commentTxt, commentId);
            }
            else if (v == sticker) {
                ((FeedCallback) currentFragment.getActivity()).onStickerDetailClicked(stickerId);
            }
            else if (v == container || v == comment) {
                // Tapping the comment body hands the author's username to the listener.
                listener.addName(usernameTxt);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v == container || v == comment || v == time || v == sticker) {
                listener.onDeleteComment(usernameTxt, commentId);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private void setCreated(Context context, TextView txt, Cursor c) {
        // timecreated is read as an int and formatted by Utils.createdFormat.
        txt.setText(Utils.createdFormat(context, c.getInt(c.getColumnIndex("timecreated"))));
    }

    public interface CommentListener {
        void onDeleteComment(String username, String commentId);

        void addName(String username);
    }
}
