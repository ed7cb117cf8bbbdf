/*
 * Shows a cursor of blocked users as list rows, each with an unblock button. newView inflates a
 * row and tags it with a ViewHolder. bindView reloads that holder from the cursor's current row
 * (avatar, name, username and userid columns). A click on the unblock icon passes the stored
 * userid to the fragment, which must implement UnblockUserCallback.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.callback.UnblockUserCallback;
import com.velderex.mobile.utils.CircleTransform;

public class BlockedListAdapter extends CursorAdapter {

    private Context mContext;

    /**
     * Cast to UnblockUserCallback only at click time, so a fragment without that interface fails
     * when the button is pressed, not at construction.
     */
    private Fragment fragment;

    public BlockedListAdapter(Context context, Cursor c, int flags, Fragment fragment) {
        super(context, c, flags);
        mContext = context;
        this.fragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.layout_blocked_list, viewGroup, false);
        ViewHolder holder = new ViewHolder(row);
        // The tag lets bindView reach the holder on recycled rows without repeating the
        // findViewById calls.
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();

        Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("avatar"))).transform(new CircleTransform(mContext)).into(vh.mAvatar);
        vh.mName.setText(cursor.getString(cursor.getColumnIndex("name")));
        vh.mUsername.setText(cursor.getString(cursor.getColumnIndex("username")));
        // userid is refreshed on every bind, so a recycled row reports the user it currently
        // shows, not one it showed earlier.
        vh.userid = cursor.getString(cursor.getColumnIndex("userid"));
    }


    public class ViewHolder implements View.OnClickListener {
        ImageView mAvatar;
        TextView mName;
        TextView mUsername;
        ImageView mUnblock;
        String userid;

        ViewHolder(View view){
            mAvatar = (ImageView)view.findViewById(R.id.avatar);
            mName = (TextView)view.findViewById(R.id.name);
            mUsername = (TextView)view.findViewById(R.id.username);
            mUnblock = (ImageView)view.findViewById(R.id.ivUnblock);

            // One listener per row, registered once. It reads userid when clicked, not when
            // registered.
            mUnblock.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ((UnblockUserCallback)fragment).onButtonUnblockClicked(userid);
        }
    }
}
