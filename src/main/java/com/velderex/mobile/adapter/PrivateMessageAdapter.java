/*
 * Lists conversations from a cursor, each row showing a round avatar, the sender name in bold
 * while unread, the message text and a formatted time. Binding copies fromid, name, username and
 * avatar into the holder, and the click handlers use them. Tapping the avatar opens the sender's
 * profile, and tapping elsewhere on the row opens DetailMessageActivity. A long press shows a
 * two-item menu: the first entry opens the same conversation, and the second asks for confirmation
 * and then calls onDeleteMessage on the host fragment, which must implement MessageCallback. Only
 * view type 333 gets this row layout.
 */
package com.velderex.mobile.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.MessageCallback;
import com.velderex.mobile.data.User;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.Utils;

public class PrivateMessageAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {
    /**
     * This context is used for Glide loads, intents and dialogs.
     */
    private Context mContext;
    /**
     * Cast to MessageCallback only when a delete is confirmed, so a fragment without that
     * interface throws ClassCastException at that point.
     */
    private Fragment fragment;

    public PrivateMessageAdapter(Context ctx, Cursor c, Fragment fragment) {
        super(ctx, c);
        this.mContext = ctx;
        this.fragment = fragment;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int itemViewType) {
        if (itemViewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493101, parent, false);
            return (VH) new ViewHolder(itemView);
        }

        return (VH) super.onCreateViewHolder(parent, itemViewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof PrivateMessageAdapter.ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndex("avatar")))
                    .transform(new CircleTransform(mContext))
                    .placeholder(2131231384)
                    .into(viewHolder.mAvatar);
            viewHolder.mName.setText(cursor.getString(cursor.getColumnIndex("name")));
            viewHolder.mMessage.setText(cursor.getString(cursor.getColumnIndex("message")));
            // "created" is read as text and parsed as a long. A null or non-numeric value throws
            // NumberFormatException before the holder fields below are set.
            viewHolder.mTime.setText(Utils.timeMessage(Long.parseLong(cursor.getString(cursor.getColumnIndex("created"))), mContext));
            viewHolder.fromid = cursor.getString(cursor.getColumnIndex("fromid"));
            viewHolder.name = cursor.getString(cursor.getColumnIndex("name"));
            viewHolder.username = cursor.getString(cursor.getColumnIndex("username"));
            viewHolder.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            // A read value of 0 means unread, and any other value gives normal weight. The
            // typeface is set on every bind, so a recycled holder does not keep bold from an
            // earlier row.
            int isRead = cursor.getInt(cursor.getColumnIndex("read"));
            // unread conversations are shown in bold
            viewHolder.mName.setTypeface(null, isRead == 0 ? Typeface.BOLD : Typeface.NORMAL);

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView mAvatar;
        TextView mName, mMessage, mTime;
        RelativeLayout mRel;

        /**
         * These are copied at each bind, and the handlers read them when tapped, so they reflect
         * the last row bound to this holder.
         */
        String fromid, name, username, avatar;

        ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(2131297076);
            mName = (TextView) itemView.findViewById(2131297379);
            mMessage = (TextView) itemView.findViewById(R.id.message);
            mTime = (TextView) itemView.findViewById(R.id.time);
            mRel = (RelativeLayout) itemView.findViewById(android.support.design.R.id.container);
            mRel.setOnClickListener(this);
            mRel.setOnLongClickListener(this);
            mAvatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The check compares view identity: the avatar opens the profile, and any other
            // clicked view opens the conversation.
            if (view == mAvatar) {
                // The profile Uri is User.CONTENT_URI with the parsed fromid appended, so fromid
                // "42" ends in "/42". A non-numeric fromid throws NumberFormatException.
                Intent intent = new Intent(mContext, SingleFragmentToolbarActivity.class)
                        .putExtra("uri", ContentUris.withAppendedId(User.CONTENT_URI, Long.parseLong(fromid)))
                        .putExtra("username", username)
                        .putExtra("name", name);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, DetailMessageActivity.class);
                intent.putExtra("fromid", fromid);
                intent.putExtra("name", name);
                intent.putExtra("username", username);
                intent.putExtra("avatar", avatar);
                mContext.startActivity(intent);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            AlertDialog.Builder myalert = new AlertDialog.Builder(mContext);
            // Two entries are added in order, so they match the which values 0 and 1 checked in
            // the handler below.
            final ArrayAdapter menuAdapter = new ArrayAdapter(mContext, android.R.layout.simple_selectable_list_item);
            menuAdapter.add(mContext.getString(2131755859));
            menuAdapter.add(mContext.getString(2131755412));

            myalert.setNegativeButton(mContext.getString(2131755261),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();

                        }
                    });
            // Name and fromid are copied when the menu opens, and the delete confirmation uses
            // these copies. The open-conversation branch reads the holder fields at tap time.
            String tempname = name;
            String tempfromid = fromid;
            myalert.setAdapter(menuAdapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                            // Index 0 opens the conversation like a normal tap, and any other
                            // index leads to the delete confirmation.
                            if (which == 0) {
                                Intent intent = new Intent(mContext, DetailMessageActivity.class);
                                intent.putExtra("fromid", fromid);
                                intent.putExtra("name", name);
                                intent.putExtra("username", username);
                                intent.putExtra("avatar", avatar);
                                mContext.startActivity(intent);
                            } else {
                                menuAdapter.getItem(which);
                                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(mContext);
                                // The message is a string resource, then a space, the sender's
                                // name and " ?".
                                confirmBuilder.setMessage(context.getString(2131755413) + " " + tempname + " ?");
                                confirmBuilder.setNegativeButton(mContext.getString(2131755261),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();

                                            }
                                        });
                                // Deletion happens only on the positive button, and the callback
                                // receives the fromid copied when the menu opened.
                                confirmBuilder.setPositiveButton(mContext.getString(2131755852),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                ((MessageCallback) fragment).onDeleteMessage(tempfromid);
                                                dialog.dismiss();
                                            }
                                        });
                                confirmBuilder.show();
                            }

                        }
                    });
            myalert.show();
            // Returning true consumes the long press, so the ordinary click is not also delivered
            // for it.
            return true;
        }

    }

}
