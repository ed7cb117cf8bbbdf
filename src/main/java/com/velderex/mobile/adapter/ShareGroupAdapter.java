/*
 * Lists groups from a cursor and lets the user toggle up to five of them as share targets, each
 * marked with a check. The selection is a JSONArray of {icon, name, groupid} objects; it is the
 * caller's array when one is passed. A separate list holds the ids of selected groups whose type
 * is 2 or 3. onBindViewHolder derives each check mark from the array, the holder's click handler
 * adds or removes entries, and the caller reads both collections back through the getters.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.utils.CircleTransform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareGroupAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private JSONArray groupSelected;
    private List<String> groupPrivateSelected;
    private Fragment fragment;


    public ShareGroupAdapter(Context context, Cursor dataset, Fragment fragment, JSONArray groupSelected) {
        super(context,dataset);
        this.fragment= fragment;
        // A null argument leaves this fresh empty array; otherwise the caller's array itself is
        // kept and changed in place.
        this.groupSelected = new JSONArray();
        // Starts empty even when an initial selection is passed, so it records only private groups
        // selected through clicks here.
        this.groupPrivateSelected = new ArrayList<>();
        if(groupSelected!=null) this.groupSelected = groupSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 333 is the view type of a regular item row
        if(viewType == 333) {
            // Rows of the regular type get this adapter's holder; other types go to the base
            // adapter.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493104, parent, false);
            return new ViewHolder(v);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof ShareGroupAdapter.ViewHolder){
            ViewHolder mHolder = (ViewHolder) holder;
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column
            // instead of returning -1.
            mHolder.avatarGroup = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            mHolder.nameGroup = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            mHolder.groupId = cursor.getString(cursor.getColumnIndexOrThrow("groupid"));

            Glide.with(context).load(mHolder.avatarGroup)
                    .transform(new CircleTransform(context))
                    .into(mHolder.avatar);

            mHolder.name.setText(mHolder.nameGroup);

            // The check mark is decided by looking up the group id among the selected entries.
            if (positionGroupId(mHolder.groupId) != -1) {
                mHolder.check.setVisibility(View.VISIBLE);
            }else {
                mHolder.check.setVisibility(View.GONE);
            }
            // Stored for onClick, which uses it to decide whether a newly selected group also goes
            // into the private list.
            mHolder.groupType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ImageView avatar, check;
        public TextView name;
        String avatarGroup, nameGroup, groupId;
        RelativeLayout container;
        int groupType;

        public ViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            check = (ImageView) view.findViewById(R.id.check);
            name = (TextView) view.findViewById(R.id.name);

            container = (RelativeLayout) view.findViewById(R.id.container);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v==container){
                // Toggles on the group's place in the selection: a found index means deselect, and
                // -1 means try to select.
                int poisition = positionGroupId(groupId);
                if (poisition!=-1){
                    // Removing by index shifts later entries down. The private list is cleared by
                    // value, and contains covers a group that was never recorded there.
                    groupSelected.remove(poisition);
                    check.setVisibility(View.GONE);
                    if(groupPrivateSelected.contains(groupId)) groupPrivateSelected.remove(groupId);
                } else {
                    // A click tries to add only while fewer than five groups are selected; at five
                    // it just shows a toast, and deselecting one frees a slot.
                    if(groupSelected.length()<5) {
                        try {
                            // The object mirrors the cursor columns so the caller gets the icon,
                            // name and id of each selected group.
                            groupSelected.put(new JSONObject()
                                    .put("icon", avatarGroup)
                                    .put("name", nameGroup)
                                    .put("groupid", groupId)
                            );
                            // group types 2 and 3 are the private ones
                            if(groupType==2 || groupType==3){
                                groupPrivateSelected.add(groupId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The check mark is changed on the view directly, so the new state shows
                        // without rebinding the row.
                        check.setVisibility(View.VISIBLE);
                    } else Toast.makeText(context,context.getString(2131755855),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Returns the index of the first selected entry whose groupid equals groupId, or -1 if
     * none does.
     */
    private int positionGroupId(String groupId) {
        // Linear scan; an entry that is not a JSON object prints an error and is skipped, and
        // optString gives "" for a missing groupid.
        for (int i = 0; i<groupSelected.length();i++){
            try {
                if(groupSelected.getJSONObject(i).optString("groupid").equals(groupId))return i;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns the live array, so later clicks keep changing what the caller holds.
     */
    public JSONArray getGroupSelected(){
        return  groupSelected;
    }

    /**
     * Also live; it holds only ids, not the JSON entries.
     */
    public List<String> getGroupPrivateSelected(){
        return  groupPrivateSelected;
    }
}
