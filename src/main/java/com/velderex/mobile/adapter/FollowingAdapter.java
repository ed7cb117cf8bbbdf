/*
 * Binds cursor rows of followed users into a RecyclerView list. Each row shows a circular avatar,
 * the name and a formatted username, and the parts of each that a search matched are restyled.
 * onCreateViewHolder inflates its own row only for view type 333 and passes every other type to
 * the superclass. onBindViewHolder copies the row's columns into the holder, and onViewRecycled
 * cancels the holder's image load. The holder keeps the row's user id, name and username, so a tap
 * on the row's container can report them to the OnItemClickListener given at construction.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for showing a list of followed users.
 */
public class FollowingAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * Held alongside the superclass's own context and used for the image loader calls.
     */
    private Context mContext;
    /**
     * Called from ViewHolder.onClick without a null check, so callers must pass a non-null
     * listener.
     */
    private OnItemClickListener listener;

    public FollowingAdapter(Context context, Cursor cursor, OnItemClickListener listener) {
        super(context, cursor);
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 gets this adapter's row layout. The cast to VH is unchecked, so VH
        // must accept a FollowingAdapter.ViewHolder.
        if (viewType == 333) {
            View view = LayoutInflater
                    .from(context)
                    .inflate(2131493093, parent, false);
            return (VH) new ViewHolder(view);
        }

        // Any other view type is built by the superclass. onBindViewHolder then leaves those
        // holders alone because of its instanceof check.
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof FollowingAdapter.ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            // Columns are looked up by name on every bind, so the cursor must expose the avatar,
            // userid, name, username and highlight columns.
            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
            viewHolder.userId = cursor.getInt(cursor.getColumnIndex("userid"));
            viewHolder.context = context;
            // The raw strings are stored on the holder as well as displayed, because the click
            // handler and the highlight spans below both read them.
            viewHolder.nameTxt = cursor.getString(cursor.getColumnIndex("name"));
            viewHolder.usernameTxt = Utils.formatUsername(cursor.getString(cursor.getColumnIndex("username")));

            // load user's avatar
            Glide.with(mContext)
                    .load(avatarUrl)
                    .transform(new BitmapTransformation[] {new CircleTransform(mContext)})
                    .placeholder(2131231384)
                    .into(viewHolder.image);

            // display name
            viewHolder.name.setText(viewHolder.nameTxt);
            // display username
            viewHolder.username.setText(viewHolder.usernameTxt);

            // A null or empty highlight means no match data, and the else branch applies the plain
            // appearance. Otherwise it is parsed as JSON with optional name and username arrays of
            // start/end ranges.
            String highlight = cursor.getString(cursor.getColumnIndex("highlight"));
            if (highlight != null && !highlight.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(highlight);
                    // Both branches set an appearance on every bind, so a recycled holder never
                    // keeps the style of its previous row.
                    viewHolder.name.setTextAppearance(viewHolder.name.getContext(), 2131821109);

                    // highlight searched name
                    if (jsonObject.has("name") && jsonObject.getJSONArray("name").length() > 0) {
                        // Only the first range in the array is styled; any later ranges are
                        // ignored.
                        JSONObject nameMatch = (JSONObject) jsonObject.getJSONArray("name").get(0);
                        int startIndex = nameMatch.getInt("start");
                        int endIndex = nameMatch.getInt("end");
                        SpannableString highlightedName = new SpannableString(viewHolder.nameTxt);
                        // The range indexes straight into the name, end-exclusive: start 0 and end
                        // 3 on Alexander style Ale. An out-of-range pair makes setSpan throw. The
                        // catch below then leaves the plain name that was already set.
                        highlightedName.setSpan(new TextAppearanceSpan(viewHolder.name.getContext(), 2131821111), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.name.setText(highlightedName);
                    }

                    // highlight searched username
                    if (jsonObject.has("username") && jsonObject.getJSONArray("username").length() > 0) {
                        JSONObject usernameMatch = (JSONObject) jsonObject.getJSONArray("username").get(0);
                        int startIndex = usernameMatch.getInt("start");
                        int endIndex = usernameMatch.getInt("end");
                        SpannableString highlightedUsername = new SpannableString(viewHolder.usernameTxt);
                        // Both offsets are shifted by one before they are applied to the formatted
                        // username, so start 0 and end 3 bold the characters at indexes 1, 2 and
                        // 3.
                        highlightedUsername.setSpan(new StyleSpan(Typeface.BOLD), startIndex + 1, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.username.setText(highlightedUsername);
                    }
                } catch (JSONException e) {
                    // Malformed highlight JSON is only logged, and the row keeps the plain texts
                    // already set above.
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other failures are logged the same way, such as a non-object array entry
                    // causing a ClassCastException or a range outside the text.
                    e.printStackTrace();
                }

            } else {
                viewHolder.name.setTextAppearance(viewHolder.name.getContext(), 2131821112);
            }
        }
    }

    // clear Glide resource
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof FollowingAdapter.ViewHolder) {
            // Clearing the holder's image stops a pending avatar request from landing in a view
            // that is being reused for another row.
            Glide.clear(((ViewHolder) holder).image);
        }
    }

    /**
     * Receives the profile uri built from the user id, plus the username and name, when a row is
     * tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Uri uri, String username, String name);
    }

    /**
     * Non-static so that its click handler can reach the adapter's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout container;
        ImageView image;
        TextView name;
        TextView username;

        Context context;
        int userId;
        String nameTxt;
        String usernameTxt;

        ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            name = (TextView) view.findViewById(R.id.name);
            username = (TextView) view.findViewById(R.id.username);
            image = (ImageView) view.findViewById(2131296339);

            // The holder is its own click listener, and onClick reacts only when the tapped view
            // is the container.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == container) {
                // Reads the fields written by the latest onBindViewHolder, so it reports whichever
                // row this holder currently shows.
                listener.onItemClick(User.buildUri(userId), usernameTxt, nameTxt);
            }
        }
    }
}
