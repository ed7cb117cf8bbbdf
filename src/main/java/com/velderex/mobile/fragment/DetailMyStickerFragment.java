/*
 * Shows the stickers of one category in a three-column grid under a toolbar with an up button.
 * newInstance puts the category string in the fragment arguments. onCreateView reads it back, and
 * onCreateLoader later binds it into the query. onViewCreated builds the grid with an adapter that
 * has no cursor yet. onActivityCreated then starts loader 0, and onLoadFinished swaps each
 * delivered cursor into the adapter, with rows ordered newest id first.
 */
package com.velderex.mobile.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.DetailMyStickerAdapter;
import com.velderex.mobile.data.Sticker;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;

public class DetailMyStickerFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = "DetailMyFrameFragment";
    private Toolbar toolbar;
    private RecyclerView gridDetailMySticker;
    private DetailMyStickerAdapter adapter;
    private Context mContext;
    private String category;

    public DetailMyStickerFragment() {
    }

    /**
     * The category goes into the arguments rather than a field, so the framework can rebuild the
     * fragment through the empty constructor above and still find it under the "category" key.
     */
    public static DetailMyStickerFragment newInstance(String category)
    {
        Bundle args = new Bundle();
        DetailMyStickerFragment fragment = new DetailMyStickerFragment();
        args.putString("category", category);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This assumes the fragment was built by newInstance; without arguments this line throws.
        // Both fields must be set here, because onCreateLoader, which runs after
        // onActivityCreated, uses mContext and category.
        category = getArguments().getString("category");
        mContext = getActivity();

        return inflater.inflate(R.layout.detail_my_sticker_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsUtils.trackPage("mysticker detail");

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setTitle(getString(R.string.my_sticker));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        gridDetailMySticker = (RecyclerView) view.findViewById(R.id.grid_detail_mysticker);
        int space = getResources().getDimensionPixelSize(R.dimen.size_space_default);
        // The decoration gets the same column count, 3, as the GridLayoutManager below, so the two
        // numbers must change together.
        gridDetailMySticker.addItemDecoration(new RecyclerGridSpaceDecoration(space, 3));
        gridDetailMySticker.setHasFixedSize(true);

        // The adapter starts with no cursor, so the grid is empty until onLoadFinished supplies
        // rows.
        adapter = new DetailMyStickerAdapter(getActivity(), null);
        gridDetailMySticker.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        // The span lookup asks the adapter for each position's view type, so the adapter must
        // exist before the grid lays out. Example: with 3 columns, a position of type 111 returns
        // 3 and fills its row alone, while ordinary cells return 1 and sit three to a row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);

                // header and footer rows take the full width
                switch (viewType) {
                    case 111:
                        return 3;
                    case 222:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        gridDetailMySticker.setLayoutManager(manager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initLoader reuses an existing loader with id 0, for example after a configuration
        // change, and calls onCreateLoader only when no such loader exists yet.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This selects every column of rows whose categoryid equals the fragment's category,
        // sorted by sticker._id descending. The category is passed as a bound selection argument
        // rather than concatenated into the SQL.
        Loader<Cursor> loader = new CursorLoader(mContext, Sticker.CONTENT_URI,
                new String[] { "*" },
                "categoryid=?", new String[] { category },
                "sticker._id DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // CursorLoader watches the content URI and delivers again when the data changes, so each
        // new result replaces the adapter's data through this call.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
