/*
 * Binds group member rows from a cursor into list items with avatar, display name, formatted
 * username and a role label, and sends taps to an OnItemClickListener. Rows of view type 333 use
 * this adapter's own layout and holder; every other view type is built by the
 * CursorRecyclerAdapter superclass. The caller's updatingIds set decides, per user id, whether a
 * row shows a progress bar in place of its action controls. The approvalMode flag switches rows
 * between accept and decline buttons and a more-actions button. Both are read only while binding,
 * so rows already on screen change only when they are bound again.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.Utils;

import java.util.Set;

public class GroupMemberAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context mContext;
    private OnItemClickListener listener;
    /**
     * Held by reference, not copied. Entries are user ids as decimal strings, matched against
     * String.valueOf(userId) while binding; a match hides the row's actions and shows the progress
     * bar.
     */
    private Set<String> updatingIds;
    /**
     * False until setApprovalMode is called. That setter only assigns the field and does not
     * notify the adapter, so rows already bound keep their old controls until they are bound
     * again.
     */
    private boolean approvalMode;

    public GroupMemberAdapter(Context context, Cursor c, OnItemClickListener listener, Set<String> updatingIds) {
        super(context, c);
        mContext = context;
        this.listener = listener;
        this.updatingIds = updatingIds;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The unchecked cast to VH holds only if the caller's VH accepts this ViewHolder or the
        // superclass holder.
        if (viewType == 333) {
            View v = LayoutInflater.from(context).inflate(2131493088, parent, false);
            ViewHolder holder = new ViewHolder(v);
            holder.listener = listener;
            // The holder gets a snapshot of the mode at creation, but binding below reads the
            // adapter's field, not this copy.
            holder.approvalMode = approvalMode;
            return (VH) holder;
        } else {
            return (VH) super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Holders the superclass built for other view types are left alone here.
        if (holder instanceof ViewHolder) {
            // Begin using data
            ViewHolder viewHolder = (ViewHolder) holder;
            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar"));
            // The user id is stored on the holder so clicks can report it without going back to
            // the cursor.
            viewHolder.userId = cursor.getInt(cursor.getColumnIndex("userid"));
            viewHolder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
            // The formatted username is kept as well, because onItemClick passes strUsername
            // instead of reading the TextView.
            viewHolder.strUsername = Utils.formatUsername(cursor.getString(cursor.getColumnIndex("username")));
            viewHolder.username.setText(viewHolder.strUsername);

            // Codes 1, 2 and 3 show the admin, moderator and member label below; any other value
            // hides all three.
            int role = cursor.getInt(cursor.getColumnIndex("role"));

            if (approvalMode) {
                viewHolder.actionMore.setVisibility(View.GONE);
                // In approval mode the more button is always hidden. For example, userId 42 with
                // "42" in updatingIds shows only the spinner; without it the accept and decline
                // buttons show.
                if (updatingIds.contains(String.valueOf(viewHolder.userId))) {
                    viewHolder.layoutApproval.setVisibility(View.GONE);
                    viewHolder.progressUpdate.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.layoutApproval.setVisibility(View.VISIBLE);
                    viewHolder.progressUpdate.setVisibility(View.GONE);
                }
                // Pending members show no role label
                role = 0;
            } else {
                viewHolder.layoutApproval.setVisibility(View.GONE);
                // While an update is pending, action and canKick are not read from the cursor, so
                // the holder keeps the values from its previous bind.
                if (updatingIds.contains(String.valueOf(viewHolder.userId))) {
                    viewHolder.actionMore.setVisibility(View.GONE);
                    viewHolder.progressUpdate.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.action = cursor.getInt(cursor.getColumnIndex("action"));
                    viewHolder.canKick = cursor.getInt(cursor.getColumnIndex("cankick"));
                    // Either nonzero flag shows the more button. For example, action 0 with
                    // cankick 1 shows it, and 0 with 0 hides it.
                    if (viewHolder.action != 0 || viewHolder.canKick != 0) {
                        viewHolder.actionMore.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.actionMore.setVisibility(View.GONE);
                    }
                    viewHolder.progressUpdate.setVisibility(View.GONE);
                }
            }

            viewHolder.lblRoleAdmin.setVisibility(role == 1 ? View.VISIBLE : View.GONE);
            viewHolder.lblRoleModerator.setVisibility(role == 2 ? View.VISIBLE : View.GONE);
            viewHolder.lblRoleMember.setVisibility(role == 3 ? View.VISIBLE : View.GONE);

            // Glide draws the avatar through CircleTransform with a placeholder until the image
            // arrives; onViewRecycled cancels this request.
            Glide.with(mContext).load(avatarUrl)
                    .transform(new CircleTransform(mContext))
                    .placeholder(2131231384)
                    .into(viewHolder.image);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // recycle
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Clearing the request stops a pending avatar load from landing in an ImageView that
            // now shows another member.
            Glide.clear(viewHolder.image);
        }
    }

    public void setApprovalMode(boolean approvalMode) {
        this.approvalMode = approvalMode;
    }

    /**
     * Caches one row's views plus the member data that clicks report. Every field except listener
     * and approvalMode is overwritten on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        RelativeLayout container;
        OnItemClickListener listener;
        ImageView image;
        TextView name;
        TextView username;
        ImageButton actionMore;
        int action;
        int canKick;
        LinearLayout layoutApproval;
        ImageButton btnAccept;
        ImageButton btnDecline;
        int userId;
        String strUsername;
        boolean approvalMode;
        ProgressBar progressUpdate;
        TextView lblRoleAdmin;
        TextView lblRoleModerator;
        TextView lblRoleMember;

        ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            username = (TextView) view.findViewById(R.id.username);
            lblRoleAdmin = (TextView) view.findViewById(R.id.lbl_role_admin);
            lblRoleModerator = (TextView) view.findViewById(R.id.lbl_role_moderator);
            lblRoleMember = (TextView) view.findViewById(R.id.lbl_role_member);
            layoutApproval = (LinearLayout) view.findViewById(R.id.layout_approval);
            btnDecline = (ImageButton) view.findViewById(R.id.btn_decline);
            btnAccept = (ImageButton) view.findViewById(R.id.btn_accept);
            actionMore = (ImageButton) view.findViewById(R.id.action_more);

            progressUpdate = (ProgressBar) view.findViewById(R.id.progress_update);

            // One handler serves all four clickable views, and onClick tells them apart by object
            // identity.
            container.setOnClickListener(this);
            actionMore.setOnClickListener(this);

            btnDecline.setOnClickListener(this);
            btnAccept.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored when no listener is set. The name is read back from the TextView,
            // so it is whatever the last bind displayed, and the int userId is widened to long for
            // the callbacks.
            if (listener != null) {
                if (view == container) {
                    listener.onItemClick(userId, this.name.getText().toString(), strUsername);
                } else if (view == actionMore) {
                    listener.onMoreClicked(userId, this.name.getText().toString(), action, canKick);
                } else if (view == btnAccept) {
                    listener.onAccepted(userId, this.name.getText().toString());
                } else if (view == btnDecline) {
                    listener.onDeclined(userId, this.name.getText().toString());
                }
            }

        }
    }

    public interface OnItemClickListener {
        void onItemClick(long id, String name, String username);
        void onMoreClicked(long userId, String name, int action, int canKick);
        void onKicked(long id, String username);
        void onPromoted(long id, String username);
        void onDemoted(long id, String username);
        void onAccepted(long userId, String name);
        void onDeclined(long userId, String name);
    }
}
