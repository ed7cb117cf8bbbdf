/*
 * Hosts the pager of the user's own items, with a grid panel laid over it. A click on a frame or
 * pattern category reads that category's JSON item array through the content resolver (readItems).
 * It wraps the array in the matching adapter and shows it in the panel (showDetail). A sticker
 * category instead swaps a sticker fragment into the container. Back, the toolbar navigation arrow
 * and the up button all go through onBackPressed, which hides a visible panel before anything else
 * is popped or the activity closes.
 */
package com.velderex.mobile.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.DetailMyFrameAdapter;
import com.velderex.mobile.adapter.DetailMyPatternAdapter;
import com.velderex.mobile.callback.MyFrameCallback;
import com.velderex.mobile.data.MyFrame;
import com.velderex.mobile.data.MyPattern;
import com.velderex.mobile.fragment.DetailMyStickerFragment;
import com.velderex.mobile.fragment.MyFramePagerFragment;
import com.velderex.mobile.utils.CurrentFragmentHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's own frames, stickers and patterns (MyFramePagerFragment). A sticker set opens its
 * stickers on top; a frame or pattern category shows its items, read from the category's row, in
 * the grid panel over the tabs.
 */
public class MyFrameActivity extends DefaultActivity implements MyFrameCallback {

    /**
     * Panel holding the detail toolbar and grid; its visibility alone decides whether back closes
     * the panel or goes on to the activity.
     */
    private View detailLayout;
    private Toolbar detailToolbar;
    private RecyclerView detailGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_frame);
        detailLayout = findViewById(R.id.detail_layout);
        detailToolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        detailGrid = (RecyclerView) findViewById(R.id.detail_grid);
        // Three items per row; the adapter itself is set later, once per click, by showDetail.
        detailGrid.setLayoutManager(new GridLayoutManager(this, 3));
        detailToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the pager itself, so adding it again would
        // put a second copy in the container.
        if (savedInstanceState == null)
            CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container, new MyFramePagerFragment(),
                    "MyFramePagerFragment", false, true);
    }

    @Override
    public void onMyFrameClicked(String categoryId) {
        // categoryId must be an integer string because it is parsed here for the adapter; a
        // non-numeric id throws NumberFormatException before the panel is shown.
        showDetail(new DetailMyFrameAdapter(this, readItems(MyFrame.CONTENT_URI, "frames", categoryId),
                Integer.parseInt(categoryId)), R.string.mypictures);
    }

    @Override
    public void onMyPatternClicked(String categoryId) {
        showDetail(new DetailMyPatternAdapter(this, readItems(MyPattern.CONTENT_URI, "patterns", categoryId)),
                R.string.mypatterns);
    }

    @Override
    public void onMyStickerClicked(String categoryId) {
        // Sticker sets skip the grid panel entirely and replace the pager in the container with
        // their own fragment.
        CurrentFragmentHelper.transactReplaceFragment(this, R.id.fragment_container,
                DetailMyStickerFragment.newInstance(categoryId), "DetailMyStickerFragment", true, false);
    }

    /**
     * The JSON array stored in column of the category's row; empty when there is none.
     */
    private JSONArray readItems(Uri uri, String column, String categoryId) {
        // Reads only the requested column of the first row matching the category, with the id
        // bound as a selection argument.
        Cursor cursor = getContentResolver().query(uri, new String[]{column}, "categoryid=?", new String[]{categoryId}, null);
        try {
            // A null cursor or no matching row falls through to the empty array below.
            if (cursor != null && cursor.moveToFirst())
                return new JSONArray(cursor.getString(0));
        } catch (JSONException e) {
            // Malformed JSON is only logged and also ends in the empty array, so the panel opens
            // with no items instead of failing.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            if (cursor != null) cursor.close();
        }
        return new JSONArray();
    }

    private void showDetail(RecyclerView.Adapter adapter, int title) {
        // Adapter and title are replaced on each call, so the panel always shows the last category
        // clicked.
        detailGrid.setAdapter(adapter);
        detailToolbar.setTitle(title);
        detailLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Consuming back while the panel is open leaves the fragments underneath untouched.
        if (detailLayout.getVisibility() == View.VISIBLE)
            detailLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is treated as back, so it also closes the panel first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
