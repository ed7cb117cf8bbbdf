/*
 * Shows the parent GalleryChooserFragment's selected media in a three-column grid and lets the
 * user remove one item or clear them all. The adapter reads the parent's own id and path lists, so
 * any change made here is also seen by the parent and the other chooser fragment. After each
 * change the collage adapter and the selected-id list are refreshed, and the parent shows the
 * frame editor when nothing is left or the collage strip otherwise.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.mobile.R;
import com.velderex.mobile.adapter.GalleryChosenImagesAdapter;

import java.util.List;

public class GalleryChooserSelectedImagesRVFragment extends Fragment implements GalleryChosenImagesAdapter.SelectedMediaClickedListener {

    RecyclerView selectedIdsRV;
    GalleryChosenImagesAdapter selectedIdsAdapter;

    public static GalleryChooserSelectedImagesRVFragment newInstance() {

        GalleryChooserSelectedImagesRVFragment fragment = new GalleryChooserSelectedImagesRVFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_gallery_chooser_selected_images_rv, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedIdsRV = (RecyclerView) view.findViewById(R.id.gridGallery);
        selectedIdsRV.setHasFixedSize(false);

        GalleryChooserFragment fragment = (GalleryChooserFragment) getParentFragment();

        // Passes the parent's lists rather than copies, so removals below change the data this
        // adapter shows.
        selectedIdsAdapter = new GalleryChosenImagesAdapter(this.getParentFragment().getActivity(), 3, this, fragment.getSelectedMediaIds(), fragment.getSelectedFilePaths());

        selectedIdsRV.setAdapter(selectedIdsAdapter);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this.getActivity(), 3);
        selectedIdsRV.setLayoutManager(mLayoutManager);


    }

    @Override
    public void selectedMediaClicked(Long mediaId, String filePath) {

        GalleryChooserFragment fragment = ((GalleryChooserFragment) getParentFragment());
        List<Long> selectedIds = fragment.getSelectedMediaIds();
        List<String> filePaths = fragment.getSelectedFilePaths();

        // An item is removed only when both its id and its path are still present; mediaId is a
        // Long, so remove deletes by value rather than by index.
        if (selectedIds.contains(mediaId) && filePaths.contains(filePath)) {
            selectedIds.remove(mediaId);
            fragment.getCollageAdapter().removeBitmap(mediaId);
            filePaths.remove(filePath);
        }
        // The collage is refreshed even when nothing matched, so its view is redrawn either way.
        fragment.getCollageAdapter().notifyDataSetChanged();

        fragment.updateSelectedIdsList();

        if (selectedIds.size() == 0) {
            fragment.showFrameEditor();
        } else {
            fragment.showCollageStrip();
        }
    }

    @Override
    public void clearAllMediaClicked() {

        GalleryChooserFragment fragment = ((GalleryChooserFragment) getParentFragment());
        List<Long> selectedIds = fragment.getSelectedMediaIds();
        List<String> filePaths = fragment.getSelectedFilePaths();

        // Drops the collage bitmaps before emptying the id and path lists they belong to.
        fragment.getCollageAdapter().clearBitmap();
        selectedIds.clear();
        filePaths.clear();

        fragment.updateSelectedIdsList();

        if (selectedIds.size() == 0) {
            fragment.showFrameEditor();
        } else {
            fragment.showCollageStrip();
        }
    }
}
