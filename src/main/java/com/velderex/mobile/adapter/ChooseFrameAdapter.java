/*
 * Grid adapter of frame thumbnails, each item a drawable resource id. The "andgo" build flavor
 * gets a shorter list of five instead of seven. Every method picks its array from isAndroidGo, so
 * the count, items and views always agree. Item ids are just positions.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velderex.mobile.BuildConfig;
import com.velderex.mobile.R;

public class ChooseFrameAdapter extends BaseAdapter {
    private Context mContext;
    private boolean isAndroidGo;

    // references to our images
    private Integer[] mThumbIds = {
            R.drawable.grid_pattern, R.drawable.grid_scotland, R.drawable.grid_squareonly, R.drawable.grid_square_portrait,
            R.drawable.grid_squarelandscape, R.drawable.grid_squareportrait, R.drawable.ic_frame_squareboth
    };

    /**
     * Leaves out grid_square_portrait and grid_squareportrait, so a position can mean different
     * frames per flavor. For example, position 3 is grid_square_portrait in the full list but
     * grid_squarelandscape here.
     */
    private Integer[] mThumbIdsAndroidGo = new Integer[]{
            R.drawable.grid_pattern, R.drawable.grid_scotland, R.drawable.grid_squareonly,
            R.drawable.grid_squarelandscape, R.drawable.ic_frame_squareboth
    };

    public ChooseFrameAdapter(Context c) {
        mContext = c;
        // The flavor is fixed at build time, so it is read once here.
        isAndroidGo = "andgo".equals(BuildConfig.FLAVOR);
    }

    public int getCount() {
        if(!isAndroidGo){
            return mThumbIds.length;
        }else{
            return mThumbIdsAndroidGo.length;
        }
    }

    public Object getItem(int position) {
        if(!isAndroidGo){
            return mThumbIds[position];
        }else{
            return mThumbIdsAndroidGo[position];
        }
    }

    public long getItemId(int position) {
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            // New views wrap their content. A recycled convertView is cast straight to ImageView,
            // because this adapter only ever creates ImageViews.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            imageView = (ImageView) convertView;
        }

        // Same array choice as getCount, so any position the grid asks for is within range.
        imageView.setImageResource(!isAndroidGo ? mThumbIds[position] : mThumbIdsAndroidGo[position]);
        return imageView;
    }


}
