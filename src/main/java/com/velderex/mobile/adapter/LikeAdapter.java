/*
 * Shows users from a cursor as rows with a circular avatar and, when statusFlag is 1, their name
 * and username. Each holder stores its row's user id and names, so a tap on the row container can
 * pass a user Uri built from that id to the OnItemClickListener. Pending avatar loads are cleared
 * whenever a row is recycled.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;

public class LikeAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter{

    private OnItemClickListener listener;
    /**
     * Only the value 1 makes onBindViewHolder write the name and username text views. For other
     * values those views keep whatever the layout or a previous row left in them.
     */
    private int statusFlag = 0;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(Uri uri, String username, String name);
    }

    public LikeAdapter(Context context, Cursor cursor, OnItemClickListener listener, int statusFlag) {
        super(context, cursor);
        this.statusFlag = statusFlag;
        // Holders copy the listener when they are created, so a later setListener reaches only
        // holders created after it.
        setListener(listener);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 333 uses this adapter's row layout. All other types come from the base class
        // and are not bound here.
        if(viewType == 333){
            View v = LayoutInflater.from(parent.getContext()).inflate(2131493093, parent, false);
            return (VH) new ViewHolder(v, listener);
        }else{
            return (VH) super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if(holder instanceof ViewHolder){
            ViewHolder likeHolder = (ViewHolder) holder;

            String imagePath = cursor.getString(cursor.getColumnIndex("avatar"));
            // The id is read as an int and later passed to User.buildUri when the row is tapped.
            likeHolder.userId = (cursor.getInt(cursor.getColumnIndex("userid")));
            likeHolder.nameTxt = cursor.getString(cursor.getColumnIndex("name"));
            likeHolder.usernameTxt = cursor.getString(cursor.getColumnIndex("username"));
            // The placeholder shows while the avatar loads, and CircleTransform crops the image to
            // a circle.
            Glide.with(context).load(imagePath).transform(new CircleTransform(context)).placeholder(2131231384).into(likeHolder.image);

            if(statusFlag == 1){
                likeHolder.name.setText(likeHolder.nameTxt);
                likeHolder.username.setText(likeHolder.usernameTxt);

            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if(holder instanceof ViewHolder){
            // Cancels any pending avatar request so a late result cannot appear in this holder
            // after it is rebound to another user.
            Glide.clear(((ViewHolder) holder).image);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name, username;
        ImageView image;
        int userId;
        String nameTxt;
        String usernameTxt;
        OnItemClickListener listener;
        RelativeLayout containter;

        ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            name = (TextView) itemView.findViewById(2131296986);
            username = (TextView) itemView.findViewById(2131297379);
            image = (ImageView) itemView.findViewById(2131296339);

            this.listener = listener;
            containter = (RelativeLayout) itemView.findViewById(R.id.container);
            containter.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only taps on the container itself are reported, and only when a listener exists.
            if(listener!=null && view == containter){
                listener.onItemClick(User.buildUri(userId), usernameTxt, nameTxt);
            }
        }
    }
}
