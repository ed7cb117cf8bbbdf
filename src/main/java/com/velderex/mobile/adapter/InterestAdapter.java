/*
 * Binds cursor rows into hashtag cards, each showing the tag, up to three photo thumbnails taken
 * from a JSON array column, and a checkbox. Checked rows are remembered by cursor position in
 * positionCheck. onBindViewHolder reads that list to restore each checkbox, and the holder's
 * checkbox listener writes to it when the user toggles the box. The same listener reports the tag
 * to the fragment when that fragment implements InterestCallback, so toggles are only reported
 * after setFragment has been called. Tapping a thumbnail opens SingleFragmentToolbarActivity for
 * that photo's id, and clearCheck drops every selection when it swaps in a new cursor.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.callback.InterestCallback;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context mContext;
    private Fragment mFragment;
    /**
     * Cursor positions of checked rows. Entries are boxed Integers, so remove(position) removes by
     * value, not by index.
     */
    private List<Integer> positionCheck;

    /**
     * Width available to a row of three thumbnails; each thumbnail's side is this value divided by
     * three.
     */
    private int targetSize;

    public InterestAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        // Display width minus a dimension resource. For example, 1080 px minus 60 px gives 1020,
        // so each thumbnail is 340 px square; integer division drops any remainder.
        targetSize = (VeldeRexApp.sDisplayWidth - context.getResources().getDimensionPixelSize(2131165260));
        positionCheck = new ArrayList<>();
    }

    /**
     * Selections are emptied before the swap so that rows bound from the new cursor start
     * unchecked instead of inheriting old positions.
     */
    public void clearCheck(Cursor cursor){
        if(positionCheck.size()>0){
            positionCheck.clear();
        }
        swapCursor(cursor);
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 333 gets this adapter's card layout. Every other type is created by the
        // base class, and onBindViewHolder leaves those holders untouched.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext()).inflate(2131493091, parent, false);
            return (VH) new ViewHolder(v);
        } else {
            return (VH) super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final Cursor cursor) {
        if (holder instanceof InterestAdapter.ViewHolder) {
            ViewHolder item = (ViewHolder) holder;
            item.tag = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
            item.mHastag.setText("#" + item.tag);
            // "photos" is a JSON array of objects carrying "photo" and "photoid". The three blocks
            // below fill slots 0, 1 and 2 in that order.
            String data = cursor.getString(cursor.getColumnIndexOrThrow("photos"));
            try {
                JSONArray photos = new JSONArray(data);
                JSONObject object;
                if (photos.length() > 0) {
                    object = (JSONObject) photos.get(0);
                    String photo = JSONUtils.getString(object, "photo", "");
                    Glide.with(mContext).load(photo)
                            .into(item.mPhoto1);
                    item.photoId1 = JSONUtils.getLong(object, "photoid", 0L);
                } else {
                    // Loading null clears any image left in a recycled view, and photo id 0 marks
                    // the slot as empty.
                    Glide.with(mContext).load((String) null).into(item.mPhoto1);
                    item.photoId1 = 0L;
                }
                if (photos.length() > 1) {
                    object = (JSONObject) photos.get(1);
                    String photo = JSONUtils.getString(object, "photo", "");
                    Glide.with(mContext).load(photo)
                            .into(item.mPhoto2);
                    item.photoId2 = JSONUtils.getLong(object, "photoid", 0L);
                } else {
                    Glide.with(mContext).load((String) null).into(item.mPhoto2);
                    item.photoId2 = 0L;
                }
                if (photos.length() > 2) {
                    object = (JSONObject) photos.get(2);
                    String photo = JSONUtils.getString(object, "photo", "");
                    Glide.with(mContext).load(photo)
                            .into(item.mPhoto3);
                    item.photoId3 = JSONUtils.getLong(object, "photoid", 0L);
                } else {
                    Glide.with(mContext).load((String) null).into(item.mPhoto3);
                    item.photoId3 = 0L;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Position and tag are set before setChecked because setChecked fires the checkbox
            // listener whenever the state changes, and that listener reads both fields.
            item.position = cursor.getPosition();
            if(positionCheck.contains(item.position)){
                item.mCheckBox.setChecked(true);
            }else{
                item.mCheckBox.setChecked(false);
            }


        }
    }

    /**
     * A non-static inner class, so it can reach the adapter's targetSize, positionCheck, mFragment
     * and mContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CheckBox mCheckBox;
        TextView mHastag;
        ImageView mPhoto1, mPhoto2, mPhoto3;
        long photoId1, photoId2, photoId3;
        String tag;
        Integer position;

        ViewHolder(View itemView) {
            super(itemView);
            mCheckBox = (CheckBox) itemView.findViewById(2131296470);
            mHastag = (TextView) itemView.findViewById(2131296750);
            mPhoto1 = (ImageView) itemView.findViewById(2131297044);
            mPhoto2 = (ImageView) itemView.findViewById(2131297045);
            mPhoto3 = (ImageView) itemView.findViewById(2131297046);
            mPhoto1.setOnClickListener(this);
            mPhoto2.setOnClickListener(this);
            mPhoto3.setOnClickListener(this);

            // Each thumbnail's existing layout params are resized in place; this runs before the
            // view is first laid out.
            ViewGroup.LayoutParams params = mPhoto1.getLayoutParams();
            params.width = targetSize / 3;
            params.height = targetSize / 3;

            params = mPhoto2.getLayoutParams();
            params.width = targetSize / 3;
            params.height = targetSize / 3;

            params = mPhoto3.getLayoutParams();
            params.width = targetSize / 3;
            params.height = targetSize / 3;

            // Keeps positionCheck in step with the box. The contains checks stop a position from
            // being added twice or removed when it is absent.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked){
                        if(mFragment instanceof InterestCallback){
                            ((InterestCallback)mFragment).checked(tag);
                        }
                        if(!positionCheck.contains(position)){
                            positionCheck.add(position);
                        }
                    }else{
                        if (mFragment instanceof InterestCallback) {
                            ((InterestCallback) mFragment).unChecked(tag);
                        }
                        if (positionCheck.contains(position)) {
                            positionCheck.remove(position);
                        }
                    }
                }
            });
        }

        /**
         * Each photo opens the media screen with the session user id as "uploader" and that slot's
         * photo id, which is 0 for an empty slot.
         */
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case 2131297044:
                    intent = new Intent(mContext, SingleFragmentToolbarActivity.class).putExtra("uri", Media.CONTENT_URI).putExtra("uploader", VeldeRexApp.getInstance().getSession().getUserid()).putExtra("photoid", photoId1);
                    mContext.startActivity(intent);
                    break;
                case 2131297045:
                    intent = new Intent(mContext, SingleFragmentToolbarActivity.class).putExtra("uri", Media.CONTENT_URI).putExtra("uploader", VeldeRexApp.getInstance().getSession().getUserid()).putExtra("photoid", photoId2);
                    mContext.startActivity(intent);
                    break;
                case 2131297046:
                    intent = new Intent(mContext, SingleFragmentToolbarActivity.class).putExtra("uri", Media.CONTENT_URI).putExtra("uploader", VeldeRexApp.getInstance().getSession().getUserid()).putExtra("photoid", photoId3);
                    mContext.startActivity(intent);
                    break;
            }
        }

    }
}
