/*
 * Shows groups from a database cursor as cards with a cover image, name, member count and unread
 * dot, and reports card clicks to a GroupClickedListener. Rows of view type 333 get this file's
 * ViewHolder, and CursorRecyclerAdapter creates holders for every other view type. Binding reads
 * the cursor row at its current position. It also works out, for each row, the viewer's role and
 * the group type text that a click passes on. The first row's _id goes to the hosting
 * GroupHomeFragment, and Glide loads are cleared when a holder is recycled.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.fragment.GroupHomeFragment;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupHomeAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {


    private GroupClickedListener groupClickedListener;
    /**
     * Static so that the static ViewHolder can read it. Each new adapter overwrites the value for
     * all instances.
     */
    private static int widthImage;
    private Fragment fragment;
    private static int reducedBitmapSize;
    private boolean isAndroidGo;


    public GroupHomeAdapter(Context context, Cursor cursor, GroupClickedListener groupClickedListener, Fragment fragment) {
        super(context, cursor);
        int widthSpacing = context.getResources().getDimensionPixelSize(2131165260);
        this.context = context;
        // Half of the display width left after the spacing, using integer division. For example,
        // width 1080 and spacing 40 give (1080 - 40) / 2 = 520.
        widthImage = (VeldeRexApp.sDisplayWidth - widthSpacing) / 2;

        // Build flavor check
        isAndroidGo = "andgo".equals("prod");
        reducedBitmapSize = isAndroidGo ? Math.round(widthImage / 2f) : widthImage;

        this.groupClickedListener = groupClickedListener;
        this.fragment = fragment;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only view type 333 is inflated here; other types come from the superclass.
        if (viewType == 333) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(2131493030,
                    parent, false);

            return (VH) new ViewHolder(itemView, context);
        }

        return (VH) super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, Cursor cursor) {

        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;


            String cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            if (isAndroidGo) {
                // Variation consume less data
                Glide.with(context).load(cover).override(reducedBitmapSize, reducedBitmapSize)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(2131230869)
                        .centerCrop()
                        .dontAnimate()
                        .into(holder.photo);
            } else {
                // Loads the cover centre-cropped into the photo view, with the placeholder shown
                // while it loads. DiskCacheStrategy.SOURCE keeps the downloaded source on disk.
                Glide.with(context).load(cover).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(2131230869)
                        .centerCrop()
                        .dontAnimate()
                        .into(holder.photo);
            }
            // The listener, group id, role and type are stored on the holder on every bind, so
            // onClick reports the row currently shown.
            holder.groupClickedListener = groupClickedListener;
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            holder.countMember.setText(Utils.format(cursor.getLong(cursor.getColumnIndexOrThrow("member_count"))));
            holder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("groupid"));
            // The dot shows when either new_feeds or new_message is "1".
            if (cursor.getString(cursor.getColumnIndexOrThrow("new_feeds")).equals("1") || cursor.getString(cursor.getColumnIndexOrThrow("new_message")).equals("1")) {
                holder.notification.setVisibility(View.VISIBLE);
            } else {
                holder.notification.setVisibility(View.GONE);
            }

            // Only the row at cursor position 0 reports its _id, and only when the host fragment
            // is a GroupHomeFragment.
            if (cursor.getPosition() == 0 && fragment instanceof GroupHomeFragment) {
                int firstId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                ((GroupHomeFragment) fragment).setFirstId(firstId);
            }



            // userIdAdmin is cleared, then assigned only when the admin value looks like a JSON
            // object and parses.
            String admin = cursor.getString(cursor.getColumnIndexOrThrow("admin"));
            holder.userIdAdmin = null;
            if (admin != null && !admin.isEmpty()) {
                if (admin.startsWith("{") && admin.endsWith("}")) {

                    try {
                        JSONObject adminJSON = new JSONObject(admin);
                        holder.userIdAdmin = JSONUtils.getString(adminJSON, "userid", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            holder.isMember = cursor.getString(cursor.getColumnIndexOrThrow("is_member"));
            // Admin takes precedence over membership. The session user id, as a string, is
            // compared with userIdAdmin, which stays null when the admin column is empty or does
            // not parse. Such rows fall through to the is_member check, where "1" means Member and
            // anything else means Non Member.
            if (VeldeRexApp.getInstance().getSession() != null && String.valueOf(VeldeRexApp.getInstance().getSession().getUserid()).equals(holder.userIdAdmin)) {
                holder.role = "Admin";
            } else if (holder.isMember.equals("1")) {
                holder.role = "Member";
            } else {
                holder.role = "Non Member";
            }

            final int GR_TYPE_CLOSED = 2;
            final int GR_TYPE_PRIVATE = 3;

            // Type 2 maps to Close, 3 to Private, and any other integer to Public.
            int grType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            if (grType == GR_TYPE_CLOSED)
                holder.groupType = "Close";
            else if (grType == GR_TYPE_PRIVATE)
                holder.groupType = "Private";
            else
                holder.groupType = "Public";
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            // Clearing the Glide target cancels a pending cover load, so it cannot land on the
            // photo after the holder is reused for another row.
            Glide.clear(((ViewHolder) holder).photo);
        }

    }

    /**
     * Static holder. It gets its context from the constructor and its listener from each bind
     * instead of from the outer instance, and it sizes the photo from the static widthImage.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout container;
        ImageView photo;
        TextView title, countMember;
        View notification;
        String groupId, isMember;
        String userIdAdmin, role;
        String groupType;
        Context context;
        GroupClickedListener groupClickedListener;


        ViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            container = (RelativeLayout) itemView.findViewById(R.id.container);

            photo = (ImageView) itemView.findViewById(2131297043);
            title = (TextView) itemView.findViewById(com.facebook.login.R.id.title);
            countMember = (TextView) itemView.findViewById(2131296570);
            notification = itemView.findViewById(2131297019);
            container.setOnClickListener(this);

            ViewGroup.LayoutParams layoutParams = photo.getLayoutParams();
            layoutParams.width = widthImage;
            // The photo is widthImage wide and two thirds as tall, rounded down. For example, 520
            // gives 1040 / 3 = 346.
            layoutParams.height = widthImage * 2 / 3;


        }

        @Override
        public void onClick(View v) {
            // Only clicks on the container are handled, and nothing is reported until a bind has
            // set the listener.
            if (v == container)
                if (groupClickedListener != null) {
                    groupClickedListener.onGroupClicked(groupId, role, groupType);
                }
        }
    }

    public interface GroupClickedListener {
        void onGroupClicked(String groupId, String role, String groupType);
    }


}
