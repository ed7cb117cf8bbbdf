package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.StickerFragment;

/**
 * Each sticker category row in the cursor becomes one StickerFragment page, with the category's
 * icon for its tab.
 */
public class StickerCategoryPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fm;
    private Cursor cursor;
    private int viewPagerID;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public StickerCategoryPagerAdapter(FragmentManager fm, Context context, Cursor cursor) {
        super(fm);
        this.fm = fm;
        changeCursor(cursor);
    }

    /**
     * The id of the pager this adapter is attached to, which FragmentPagerAdapter puts in the tag
     * of each page it adds.
     */
    public void setViewPagerID(int viewPagerID) {
        this.viewPagerID = viewPagerID;
    }

    /**
     * Returns the page already added at this position, or a new one.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment added = fm.findFragmentByTag("android:switcher:" + viewPagerID + ":" + position);
        if (added != null) return added;
        cursor.moveToPosition(position);
        return StickerFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /** The category's icon url. */
    public String getPageIcon(int position) {
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("image"));
    }

    /**
     * Shows the given cursor; the loader that made it owns it, so the previous one is not closed.
     */
    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor) return;
        clearObserver();
        cursor = newCursor;
        if (cursor != null) cursor.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /** Stops following changes of the current cursor. */
    public void clearObserver() {
        if (cursor != null) cursor.unregisterDataSetObserver(observer);
    }
}
