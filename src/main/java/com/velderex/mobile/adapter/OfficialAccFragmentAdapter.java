/*
 * Binds cursor rows of users into a RecyclerView list, each row showing a round avatar, the name,
 * "@username", a verification badge and a follow-state icon. onCreateViewHolder inflates this row
 * layout only for view type 333 and passes every other type to CursorRecyclerAdapter.
 * onBindViewHolder fills only holders of this adapter's own ViewHolder type. Each holder keeps its
 * row's userid, name and username, so its click handler can open the profile screen or pass a
 * follow request to the hosting fragment, which must implement FollowUserCallback.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.FollowUserCallback;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;

public class OfficialAccFragmentAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * Host fragment. It is cast to FollowUserCallback when the follow icon is tapped, so a
     * fragment without that interface throws ClassCastException on that click.
     */
    private Fragment mFragment;

    public OfficialAccFragmentAdapter(Context ctx, Cursor c, Fragment fragment) {
        super(ctx, c);
        this.mFragment = fragment;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int itemViewType) {
        // Only view type 333 gets this row layout, and every other type is built by the
        // superclass.
        if (itemViewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493098, parent, false);
            return (VH) new ViewHolder(itemView);
        }

        return (VH) super.onCreateViewHolder(parent, itemViewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Holders that the superclass created for other view types are left as they are.
        if (holder instanceof OfficialAccFragmentAdapter.ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            //thumbnail
            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("avatar")))
                    .transform(new CircleTransform(context))
                    .into(viewHolder.mAvatar);
            //nama
            viewHolder.name = cursor.getString(cursor.getColumnIndex("name"));
            viewHolder.mName.setText(viewHolder.name);
            //username
            viewHolder.mUsername.setText("@" + cursor.getString(cursor.getColumnIndex("username")));
            //verified
            String verifiedChar = cursor.getString(cursor.getColumnIndex("verified"));
            // The holder is recycled across rows, so its ids and names are rewritten on every
            // bind, and onClick reads whatever the latest bind stored.
            viewHolder.userid = cursor.getString(cursor.getColumnIndex("userid"));
            viewHolder.username = cursor.getString(cursor.getColumnIndex("username"));
            // The column must not be null. Only "1" (case ignored) sets the badge, and any other
            // value clears it.
            if (verifiedChar.equalsIgnoreCase("1")) {
                viewHolder.mVerified.setBackgroundResource(2131231612);
            } else {
                viewHolder.mVerified.setBackgroundResource(0);
            }
            //follow status
            String isFollower = cursor.getString(cursor.getColumnIndex("is_follower"));
            // This follows the same rule as the badge. Exactly "1", case ignored, picks one icon
            // and any other value picks the other. A null is_follower throws NullPointerException
            // here.
            if (isFollower.equalsIgnoreCase("1")) {
                viewHolder.mFollower.setBackgroundResource(2131230952);
            } else {
                viewHolder.mFollower.setBackgroundResource(2131230951);

            }

        }
    }

    /**
     * Holds the row's views plus the ids and names copied at bind time, which the click handler
     * needs after the cursor has moved on.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mAvatar;
        TextView mName, mUsername;
        ImageView mVerified, mFollower;
        LinearLayout container;
        String userid;
        String name, username;

        ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(2131296791);
            mName = (TextView) itemView.findViewById(2131296986);
            mUsername = (TextView) itemView.findViewById(2131296783);
            mVerified = (ImageView) itemView.findViewById(2131296793);
            mFollower = (ImageView) itemView.findViewById(2131296795);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            // The row container and the follow icon both route to onClick, which tells them apart
            // by view id.
            container.setOnClickListener(this);
            mFollower.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.container:
                    // userid must parse as a long, so a null or non-numeric id throws
                    // NumberFormatException before the profile screen opens.
                    Uri uriProfile = User.buildUri(Long.valueOf(userid));
                    Intent intent = new Intent(context, SingleFragmentToolbarActivity.class);
                    intent.putExtra("uri", uriProfile);
                    intent.putExtra("username", username);
                    intent.putExtra("name", name);
                    context.startActivity(intent);
                    break;
                // The follow icon passes the row's userid with "0" as the first and third
                // arguments. What those values mean is up to the FollowUserCallback
                // implementation.
                case 2131296795:
                    ((FollowUserCallback) mFragment).onButtonFollowClicked("0", userid, "0");
                    break;
            }

        }
    }
}
