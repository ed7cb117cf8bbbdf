/*
 * Builds one page per row of a pattern-category cursor. getItem creates a PatternFragment from the
 * row's _id and name, getPageTitle reads the same name column, and getCount is the cursor's row
 * count. The inner CursorAdapter only positions and counts the cursor and never builds views.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.velderex.mobile.fragment.PatternFragment;

public class PatternCategoryPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private PatternCategoryCursorAdapter cursorAdapter;

    public PatternCategoryPagerAdapter(FragmentManager fm, Context context, Cursor cursor) {
        super(fm);
        this.context = context;
        cursorAdapter = new PatternCategoryCursorAdapter(context, cursor, 0);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem moves the one shared cursor to this position before the columns are read, so the
        // values belong to that row.
        Cursor cursor = (Cursor) cursorAdapter.getItem(position);
        return PatternFragment.newInstance(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")));
    }

    @Override
    public int getCount() {
        return cursorAdapter.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Object object = cursorAdapter.getItem(position);
        // CursorAdapter.getItem returns null when it has no valid cursor, and in that case the
        // title falls back to an empty string.
        if (object instanceof Cursor) {
            Cursor cursor = (Cursor) object;
            return cursor.getString(cursor.getColumnIndex("name"));
        }
        return "";
    }

    class PatternCategoryCursorAdapter extends CursorAdapter {

        public PatternCategoryCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Pages here are fragments, so this view factory is not used for display.
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        }
    }
}
