/*
 * Feeds a ListView with comments kept in a list of CommentModel objects, which updateData replaces
 * wholesale. getView reuses row views through a tagged ViewHolder and fills in the avatar, names,
 * comment text, creation time and an optional sticker. It then points the holder at the current
 * model. The holder sends taps on name, username or avatar to onItemClick and taps on the sticker
 * to onStickerDetailClicked. Long presses on the comment, time, sticker or container go to
 * onDeleteComment.
 */
package com.velderex.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.design.R;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaDetailCommentAdapter extends BaseAdapter {
    private Context context;
    private List<CommentModel> comments;
    private OnItemClickListener listener;

    public MediaDetailCommentAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        comments = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not show until updateData is called again.
     */
    public void updateData(List<CommentModel> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // The context must be an Activity because its inflater is used. Inflating with a null
            // parent means the row root's layout params from XML are not applied.
            view = ((Activity) context).getLayoutInflater().inflate(2131493076, null);
            holder = new ViewHolder();
            holder.profile = (ImageView) view.findViewById(2131296525);
            holder.name = (TextView) view.findViewById(2131296524);
            holder.username = (TextView) view.findViewById(2131296528);
            holder.comment = (TextView) view.findViewById(2131296526);
            holder.time = (TextView) view.findViewById(2131296527);
            holder.sticker = (ImageView) view.findViewById(2131296812);
            holder.container = (RelativeLayout) view.findViewById(R.id.container);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        CommentModel item = (CommentModel) getItem(position);

        Glide.with(context).load(item.profile).transform(new CircleTransform(context)).into(holder.profile);
        holder.name.setText(item.name);
        holder.username.setText(item.username);

        Utils.setStatusText(context, holder.comment, item.comment, true, new SpannableString(item.comment));
        setCreated(context, holder.time, item.time);

        // A null or empty stamp hides the sticker. Otherwise the stamp is JSON whose "file" is the
        // sticker image and whose "cat" becomes the stickerId sent on a sticker tap.
        if (item.stamp != null && !item.stamp.isEmpty()) {
            String sticker;
            try {
                sticker = JSONUtils.getString(new JSONObject(item.stamp), "file", "");
                holder.stickerId = JSONUtils.getString(new JSONObject(item.stamp), "cat", "");
                holder.sticker.setVisibility(View.VISIBLE);
                Glide.with(context).load(sticker).into(holder.sticker);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            holder.sticker.setVisibility(View.GONE);
        }
        // Called on every bind so that a recycled holder's callbacks act on the current row's
        // model.
        holder.setListener(listener, item);
        return view;
    }

    /**
     * Shows the int creation value as text through Utils.createdFormat.
     */
    private void setCreated(Context context, TextView target, int createdAt) {
        target.setText(Utils.createdFormat(context, createdAt));
    }

    public class ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView profile, sticker;
        TextView name, username, comment, time;
        String stickerId;
        OnItemClickListener listener;
        CommentModel model;
        RelativeLayout container;

        public void setListener(OnItemClickListener listener, CommentModel model) {
            this.listener = listener;
            this.model = model;
            // Registering again on each bind replaces the previous registration, because a view
            // holds one click and one long-click listener and this holder fills both each time.
            name.setOnClickListener(this);
            username.setOnClickListener(this);
            profile.setOnClickListener(this);
            sticker.setOnClickListener(this);

            comment.setOnLongClickListener(this);
            time.setOnLongClickListener(this);
            sticker.setOnLongClickListener(this);
            container.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Name, username and avatar all lead to the same user callback, built from the model's
            // user id.
            if (view == name || view == username || view == profile) {
                listener.onItemClick(User.buildUri(model.userId), model.username, model.name);
                return;
            }
            if (view == sticker) {
                listener.onStickerDetailClicked(stickerId);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (view == comment || view == time || view == sticker || view == container) {
                // substring(1) drops the username's first character, so a six-character value is
                // passed as its last five. Returning true consumes the long press.
                listener.onDeleteComment(model.username.substring(1), model.commentId);
            }
            return true;
        }
    }


    /**
     * A non-static inner class, so instances must be created through an adapter instance, as in
     * adapter.new CommentModel(...).
     */
    public class CommentModel {
        String commentId;
        String profile;
        String name;
        String username;
        String comment;
        /**
         * The creation value that setCreated turns into display text.
         */
        int time;
        String stamp;
        long userId;

        public CommentModel(String commentId, String profile, String name, String username, String comment, int time, String stamp, long userId) {
            this.commentId = commentId;
            this.profile = profile;
            this.name = name;
            this.username = username;
            this.comment = comment;
            this.time = time;
            this.stamp = stamp;
            this.userId = userId;
        }
    }

    /**
     * Every callback is invoked through the listener passed to the constructor; onDeleteComment
     * receives the trimmed username and the comment id.
     */
    public interface OnItemClickListener {
        void onItemClick(Uri uri, String username, String name);

        void onStickerDetailClicked(String sticker_cat);

        void onDeleteComment(String username, String commentId);
    }
}
