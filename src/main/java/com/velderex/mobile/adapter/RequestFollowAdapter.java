/*
 * Binds follow-request rows from a cursor to views showing avatar, name and "@username". Accept
 * and reject buttons are hidden or shown depending on the row's "accept" value. The follow icon
 * reflects whether the user is already followed or has a pending request. Clicks are forwarded to
 * the hosting fragment only when it implements RequestFollowCallback, passing the row values
 * captured at bind time.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.RequestFollowCallback;
import com.velderex.mobile.utils.CircleTransform;

public class RequestFollowAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Fragment fragment;

    public RequestFollowAdapter(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor);
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // 333 is the view type of a regular list row
        if (viewType == 333) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_request_follow, parent, false);
            return new ViewHolder(itemView);
        }
        else return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {

        // Holders created by the base class for other view types fail this check and are left
        // unbound.
        if(vh instanceof RequestFollowAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) vh;

            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a
            // column, so the query must supply every column read here.
            holder.usernametext = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            holder.userid = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            holder.nametext = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            holder.avatartext = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));

            Glide.with(context).load(holder.avatartext).transform(new CircleTransform(context)).into(holder.avatar);
            holder.name.setText(holder.nametext);
            holder.username.setText("@" + holder.usernametext);

            // An "accept" value of 0 or 1 means the request is already settled, so both buttons
            // are hidden; any other value, e.g. 2, shows them.
            if(cursor.getInt(cursor.getColumnIndexOrThrow("accept")) == 0
                    || cursor.getInt(cursor.getColumnIndexOrThrow("accept")) == 1) {
                holder.accept.setVisibility(View.GONE);
                holder.reject.setVisibility(View.GONE);
            }
            else {
                holder.accept.setVisibility(View.VISIBLE);
                holder.reject.setVisibility(View.VISIBLE);
            }

            holder.isFollowing = cursor.getString(cursor.getColumnIndexOrThrow("is_following"));
            holder.statusPrivate = cursor.getString(cursor.getColumnIndexOrThrow("private_status"));
            holder.statusRequest = cursor.getString(cursor.getColumnIndexOrThrow("status_request"));

            // Following takes priority over a pending request: a row with is_following "1" and
            // status_request "1" shows the following icon. Both columns must be non-null, because
            // equals is called on their values.
            if(holder.isFollowing.equals("1")) {
                holder.follow.setImageResource(R.drawable.ic_following);
            }
            else if (holder.statusRequest.equals("1")) {
                holder.follow.setImageResource(R.drawable.ic_requesting);
            }
            else {
                holder.follow.setImageResource(R.drawable.ic_follow);
            }

        }

    }

    /**
     * Keeps the row's string values from the last bind so click handlers can pass them on without
     * reading the cursor again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatar;
        TextView name;
        TextView username;
        TextView accept;
        ImageView reject;
        ImageView follow;
        String avatartext, nametext, usernametext, userid, isFollowing, statusPrivate, statusRequest;



        ViewHolder(View view) {
            super(view);

            avatar = (ImageView) view.findViewById(R.id.img_avatar);
            name = (TextView) view.findViewById(R.id.txt_name);
            username = (TextView) view.findViewById(R.id.txt_username);
            accept = (TextView) view.findViewById(R.id.accept);
            reject = (ImageView) view.findViewById(R.id.reject);
            follow = (ImageView) view.findViewById(R.id.follow);
            avatar.setOnClickListener(this);
            name.setOnClickListener(this);
            username.setOnClickListener(this);
            accept.setOnClickListener(this);
            follow.setOnClickListener(this);
            reject.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // If the fragment does not implement the callback, every click on this row does
            // nothing.
            if(fragment instanceof RequestFollowCallback){
                if(view == avatar || view == name || view == username ) {
                    ((RequestFollowCallback) fragment).onClickProfile(usernametext, userid, nametext);
                }
                else if (view == accept) {
                    // Hides the buttons right away so the row looks decided before the callback's
                    // work refreshes the data.
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    follow.setVisibility(View.VISIBLE);
                    ((RequestFollowCallback) fragment).onClickAccept(userid, nametext, usernametext, avatartext);
                }
                else if (view == reject){
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    follow.setVisibility(View.VISIBLE);
                    ((RequestFollowCallback) fragment).onClickReject(userid, nametext, usernametext, avatartext);
                }
                else if (view == follow) {
                    // A follow click is ignored while a request is pending ("1"), which avoids
                    // sending a second request.
                    if (!statusRequest.equals("1"))
                        ((RequestFollowCallback) fragment).onClickFollow(isFollowing, userid, statusPrivate);
                }
            }

        }

    }

}
