/*
 * Shows one tab of a package's items in a three-column grid, reading rows for its packageid and
 * type from the ShopPackagePreview content provider, the same URI that ShopPackagePreviewFragment
 * writes its cache into. The adapter starts empty, a CursorLoader started in onActivityCreated
 * queries the provider, and onLoadFinished swaps the cursor in. Two view types span the full
 * width.
 */
package com.velderex.mobile.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.ShopPackagePreviewAdapter;
import com.velderex.mobile.data.ShopPackagePreview;
import com.velderex.mobile.utils.RecyclerGridSpaceDecoration;

public class ShopPackagePreviewItemFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private RecyclerView gridPackagePreview;
    private ProgressBar progressBarMain;
    private ShopPackagePreviewAdapter shopPackagePreviewAdapter;

    private String type;
    private String packageId;

    private final String TAG = "ShopPackagePreviewItemFragment";

    private boolean dataRefreshed = false;

    public ShopPackagePreviewItemFragment() {
        super();
    }

    public static ShopPackagePreviewItemFragment newInstance(String packageId, String type) {

        Bundle args = new Bundle();
        ShopPackagePreviewItemFragment fragment = new ShopPackagePreviewItemFragment();
        args.putString("type", type);
        args.putString("packageId", packageId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        type = getArguments().getString("type");
        packageId = getArguments().getString("packageId");

        return inflater.inflate(R.layout.fragment_shop_package_preview_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBarMain = (ProgressBar) view.findViewById(R.id.progress_bar_main);
        gridPackagePreview = (RecyclerView) view.findViewById(R.id.grid_packages);
        int pxSpace = getResources().getDimensionPixelSize(R.dimen.shop_item_spacing);
        // The decoration is given the same 3 columns as the GridLayoutManager below, so changing
        // the column count means changing both.
        gridPackagePreview.addItemDecoration(new RecyclerGridSpaceDecoration(pxSpace, 3));
        gridPackagePreview.setHasFixedSize(true);

        // Starts with no cursor; onLoadFinished supplies one through swapCursor.
        shopPackagePreviewAdapter = new ShopPackagePreviewAdapter(getActivity(), null);
        gridPackagePreview.setAdapter(shopPackagePreviewAdapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // For example, a row of view type 111 followed by four normal items puts the 111 row alone
        // across all three columns, then the items in a row of three and a row of one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // full-width rows for the two special view types
                switch (shopPackagePreviewAdapter.getItemViewType(position)) {
                    case 111:
                        return 3;
                    case 222:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        gridPackagePreview.setLayoutManager(gridLayoutManager);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader starts once the view exists, so onLoadFinished can use the grid and the
        // progress bar.
        getLoaderManager().initLoader(0, null, this);
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();


    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Selects all columns for rows matching both packageId and type, ordered by ascending _id.
        // String.valueOf turns a null argument into the text "null", which is then used as a
        // literal value.
        CursorLoader loader = new CursorLoader(getActivity(), ShopPackagePreview.CONTENT_URI,
                new String[]{ "*" }, "packageid= ? AND type= ?",
                new String[]{ String.valueOf(packageId), String.valueOf(type) }, "shoppackagepreview._id ASC");

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // switchView is called with the grid first when there are no rows and with the progress
        // bar first when rows exist; the empty case is guarded by dataRefreshed.
        if (data.getCount() == 0) {
            if (! dataRefreshed) {
                switchView(gridPackagePreview, progressBarMain);
            }
        } else {

            switchView(progressBarMain, gridPackagePreview);
        }

        // The cursor is swapped in both cases, so an empty result also replaces the grid's
        // previous data.
        shopPackagePreviewAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {

    }


}
