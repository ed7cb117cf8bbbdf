/*
 * Lists users from a cursor with an avatar, name, username and checkbox, and keeps the host
 * fragment's member selection in step with the boxes. Checked rows are remembered in listPosition
 * by cursor position, stored as strings. Each bind checks the box only when its position is in
 * that list, so the checked state survives view recycling. Toggling a box adds or removes the
 * position and calls addMember or removeMember, and clearList empties the selection and calls
 * clearMember.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.callback.GroupInviteVelderexCallback;
import com.velderex.mobile.utils.CircleTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox list of users to invite. Selection is tracked by cursor position, and the hosting
 * fragment must implement GroupInviteVelderexCallback.
 */
public class GroupInviteVeldeRexAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private final String LOG_TAG = "SearchUserAdapter";

    private Fragment mFragment;
    private int FLAG = 0;
    /**
     * Cursor positions of checked rows, stored as strings. Each entry is added and removed
     * together with the matching addMember or removeMember call.
     */
    private List<String> listPosition;

    private Context mContext;

    public GroupInviteVeldeRexAdapter(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor);
        this.mContext = context;
        this.mFragment = fragment;
        listPosition = new ArrayList<>();
    }

    public void setFlag(int flag) {
        this.FLAG = flag;
    }

    /**
     * Replaces the list with a new empty one, then tells the fragment to drop its members.
     */
    public void clearList() {
        listPosition = new ArrayList<>();
        ((GroupInviteVelderexCallback) mFragment).clearMember();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only view type 333 gets this checkbox row; other types come from CursorRecyclerAdapter.
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493087, parent, false);
            return (VH) new ViewHolder(itemView);
        }


        return (VH) super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        if (viewHolder instanceof GroupInviteVeldeRexAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;

            String url = cursor.getString(cursor.getColumnIndex("avatar"));
            holder.mUserId = cursor.getString(cursor.getColumnIndex("userid"));


            Glide.with(mContext)
                    .load(url)
                    .transform(new CircleTransform(mContext))
                    .placeholder(2131231384)
                    .into(holder.mAvatar);

            holder.mName.setText(cursor.getString(cursor.getColumnIndex("name")));
            holder.mUsername.setText(cursor.getString(cursor.getColumnIndex("username")));
            // position and mUserId are set before setChecked below, because setChecked fires
            // onCheckedChanged, which reads them. For example, a holder recycled from checked row
            // 2 to unchecked row 5 gets position "5". Unchecking then finds "5" absent, so it
            // neither removes row 2 nor calls removeMember.
            holder.position = String.valueOf(cursor.getPosition());

            if (listPosition.contains(holder.position))
                holder.mCheckBox.setChecked(true);
            else
                holder.mCheckBox.setChecked(false);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        ImageView mAvatar;
        TextView mName;
        TextView mUsername;
        CheckBox mCheckBox;

        String mUserId;
        String position;

        ViewHolder(View itemView) {
            super(itemView);

            mAvatar = (ImageView) itemView.findViewById(2131296791);
            mName = (TextView) itemView.findViewById(2131296986);
            mUsername = (TextView) itemView.findViewById(2131296783);
            mCheckBox = (CheckBox) itemView.findViewById(2131296470);
            mCheckBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The contains checks let the callbacks fire only on a real change in selection. The
            // setChecked calls made while binding repeat the stored state, so they do not call
            // addMember or removeMember again.
            if (isChecked) {
                if (!listPosition.contains(position)) {
                    listPosition.add(position);
                    ((GroupInviteVelderexCallback) mFragment).addMember(mUserId);
                }
            } else {
                if (listPosition.contains(position)) {
                    // remove(Object) is used because position is a String, so the matching entry
                    // is removed rather than an index.
                    listPosition.remove(position);
                    ((GroupInviteVelderexCallback) mFragment).removeMember(mUserId);
                }
            }


        }
    }
}
