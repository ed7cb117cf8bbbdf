/*
 * Binds group search results from a cursor, showing icon, name, type label, member count,
 * description and the admin's username. The admin's username is parsed from JSON text in the
 * "admin" column. Tapping a row marks that group as clicked, with the current time, through the
 * SearchGroup content URI. It then opens SingleFragmentToolbarActivity for the group's URI and id.
 */
package com.velderex.mobile.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.SearchGroup;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchGroupAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context mContext;
    private Fragment mFragment;
    private final String LOG_TAG = SearchGroupAdapter.class.getSimpleName();

    public SearchGroupAdapter(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor);
        this.mContext = context;
        this.mFragment = fragment;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // 333 is the view type of a regular list row
        if (viewType == 333) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_group, parent, false);
            // Unchecked cast to the adapter's type parameter; the ViewHolder created here is what
            // onBindViewHolder checks for.
            return (VH) new ViewHolder(itemView);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof SearchGroupAdapter.ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // Saved on the holder so the click handler knows which group to update and open.
            holder.id = cursor.getString(cursor.getColumnIndex("groupid"));

            Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("icon")))
                    .transform(new CircleTransform(mContext))
                    .placeholder(R.drawable.ic_system_album)
                    .into(holder.mIcon);
            holder.mName.setText(cursor.getString(cursor.getColumnIndex("name")));
            // The integer "type" column is turned into display text by Utils.getTypeGroup.
            holder.mType.setText(Utils.getTypeGroup(cursor.getInt(
                    cursor.getColumnIndex("type"))));
            // Example: a member_count of "12" is shown as "12" followed by a space and the
            // localized people label.
            holder.mCount.setText(cursor.getString
                    (cursor.getColumnIndex("member_count")) + " " + context.getString(R.string.peoples));

            holder.mDesc.setText(cursor.getString(cursor.getColumnIndex("description")));


            try {
                // The "admin" column must hold JSON object text with a "username" field, e.g.
                // {"username":"sam"} gives "<admin label> : @sam". On a parse error the admin text
                // is left as it was.
                JSONObject admin = new JSONObject(cursor.getString(cursor.getColumnIndex("admin")));
                holder.mAdmin.setText(context.getString(R.string.admin) + " : " + "@" + admin.getString("username"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView mIcon;
        TextView mName;
        TextView mType;
        TextView mCount;
        TextView mAdmin;
        TextView mDesc;
        /**
         * The whole row container receives clicks; the other child views only display data.
         */
        RelativeLayout bg_rel;
        private String id;

        ViewHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.image_icon);
            mName = (TextView) view.findViewById(R.id.txt_name);
            mType = (TextView) view.findViewById(R.id.txt_type);
            mCount = (TextView) view.findViewById(R.id.txt_count);
            mAdmin = (TextView) view.findViewById(R.id.txt_admin);
            mDesc = (TextView) view.findViewById(R.id.txt_desc);
            bg_rel = (RelativeLayout) view.findViewById(R.id.container);
            bg_rel.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Updates the SearchGroup row whose groupid matches, setting isclicked to "true" and
            // timestamp to the current epoch milliseconds.
            ContentValues cv = new ContentValues();
            cv.put("isclicked", "true");
            cv.put("timestamp", System.currentTimeMillis());
            VeldeRexApp.getInstance().getContentResolver().update(SearchGroup.CONTENT_URI, cv,
                    "groupid=?", new String[]{id});

            // Passes Group.CONTENT_URI under "uri" and the group id under "groupid" to the opened
            // activity.
            context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class).putExtra("uri", Group.CONTENT_URI).putExtra("groupid", id));

        }

    }

}
