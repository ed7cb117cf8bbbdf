/*
 * Builds a RecyclerView adapter that previews collage layouts for the images the user has picked.
 * Callers add, remove or clear images through the bitmap methods, and the number of stored images
 * picks a row of the layout table: each template in that row becomes one list item. Each item is
 * drawn by an ImageFrameView inside a white, padded LinearLayout. A tap reaches the caller through
 * a wrapping listener, which adds a URI string for each stored image to the chosen layout string.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velderex.mobile.imageeditor.ImageFrameView;

import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The list items are the templates in layoutTemplate[n - 1], where n is the number of stored
 * images. For example, with 2 images there are 9 items, and position 4 shows "H-100{F-50,F-50}".
 */
public class GalleryCollageAdapter extends RecyclerView.Adapter {
    /*
    layoutTemplate contains the description of each layout background and position.
    H-100{} means horizontally split the whole area into 100% width, following represents:
    H-100{F-100} actually means the whole area is occupied by image with index 0
    H-100{F-50,F-50} means  the whole area is split horizontally into 2 parts, each part with 50% width
     */
    private String[][] layoutTemplate = new String[][]{
            {"H-100{F-100}",
                    "H-100{F-100(90,0,90,0)}", "H-100{F-100(0,90,0,90)}",
                    "H-100{F-50(2,2,45,2),F-50(45,2,2,2)}", "V-100{F-50(2,2,2,45),F-50(2,45,2,2)}",
                    "H-100{F-50,F-50}", "V-100{F-50,F-50}",
                    "H-100{F-50(90,2,90,2),F-50(90,2,90,2)}", "V-100{F-50(2,90,2,90),F-50(2,90,2,90)}",
                    "V-100{F-33(2,120,2,120),F-34(2,120,2,120),F-33(2,120,2,120)}",
                    "H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}",
                    "H-100{F-50,V-50{F-50,F-50}}", "H-100{V-50{F-50,F-50},F-50}",
                    "V-100{F-50,H-50{F-50,F-50}}", "V-100{H-50{F-50,F-50},F-50}",
                    "V-100{F-33,F-34,F-33}", "H-100{F-33,F-34,F-33}",
                    "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}",
                    "V-100{H-33{F-33,F-34,F-33},H-34{F-33,F-34,F-33},H-33{F-33,F-34,F-33}}"
            },
            {"V-100{F-50(2,2,2,45),F-50(2,45,2,2)}", "H-100{F-50(2,2,45,2),F-50(45,2,2,2)}",
                    "H-100{F-50(90,2,90,2),F-50(90,2,90,2)}", "V-100{F-50(2,90,2,90),F-50(2,90,2,90)}",
                    "H-100{F-50,F-50}", "V-100{F-50,F-50}",
                    "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}", "V-100{F-50(2,30,2,150),F-50(2,150,2,30)}",
                    "V-100{F-50(2,150,2,30),F-50(2,30,2,150)}"},
            {"H-100{F-33(120,2,120,2),F-34(120,2,120,2),F-33(120,2,120,2)}",
                    "V-100{F-33(2,120,2,120),F-34(2,120,2,120),F-33(2,120,2,120)}",
                    "V-100{F-33(2,2,2,120),F-34(2,60,2,60),F-33(2,120,2,2)}",
                    "H-100{F-33(120,2,2,0),F-34(60,2,60,2),F-33(2,2,120,2)}",
                    "V-100{F-33(2,120,2,2),F-34(2,60,2,60),F-33(2,2,2,120)}",
                    "H-100{F-33(2,2,120,0),F-34(60,2,60,2),F-33(120,2,2,2)}",
                    "H-100{F-33(60,2,60,2),F-34(2,2,2,2),F-33(60,2,60,2)}",
                    "V-100{F-33(2,60,2,60),F-34(2,2,2,2),F-33(2,60,2,60)}",
                    "H-100{F-50,V-50{F-50,F-50}}", "H-100{V-50{F-50,F-50},F-50}",
                    "H-100{F-33,F-34,F-33}",
                    "V-100{F-50,H-50{F-50,F-50}}", "V-100{H-50{F-50,F-50},F-50}",
                    "V-100{F-33,F-34,F-33}",
                    "V-100{H-66{F-66,F-34},F-34}"
            },
            {
                    "V-100{F-33(2,60,2,60),H-34{F-50,F-50},F-33(2,60,2,60)}",
                    "H-100{F-33(60,2,60,2),V-34{F-50,F-50},F-33(60,2,60,2)}",
                    "V-100{F-33(2,120,2,120),H-34{F-50(2,60,2,2),F-50(2,2,2,60)},F-33(2,120,2,120)}",
                    "H-100{V-50{F-50,F-50},V-50{F-50,F-50}}",
                    "H-100{F-25,V-50{F-50,F-50},F-25}", "V-100{F-25,H-50{F-50,F-50},F-25}",
                    "H-100{F-34,V-66{F-33,F-34,F-33}}",
                    "H-100{V-34{F-33,F-34,F-33},F-66}",
                    "V-100{F-34,H-66{F-33,F-34,F-33}}",
                    "V-100{H-34{F-33,F-34,F-33},F-66}",
                    "H-100{F-25,F-25,F-25,F-25}",
                    "V-100{F-25,F-25,F-25,F-25}"
            },
            {
                    "V-100{F-33(2,120,2,120),H-34{F-33,F-34,F-33},F-33(2,120,2,120)}",
                    "H-100{V-30{F-50(45,2,2,2),F-50(2,2,45,2)},F-40,V-30{F-50(45,2,2,2),F-50(2,2,45,2)}}",
                    "V-100{F-25,H-50{F-25,F-50,F-25},F-25}", "V-100{F-33,H-34{F-33,F-34,F-33},F-33}",
                    "V-100{H-50{F-50,F-50},H-50{F-33,F-34,F-33}}",
                    "V-100{F-20,F-20,F-20,F-20,F-20}",
                    "V-100{F-34,H-66{F-25,F-25,F-25,F-25}}", "V-100{H-34{F-25,F-25,F-25,F-25},F-66}",
                    "V-100{H-25{F-50,F-50},F-50,H-25{F-50,F-50}}",
                    "H-100{F-25,V-50{F-25,F-50,F-25},F-25}", "H-100{F-33,V-34{F-33,F-34,F-33},F-33}",
                    "H-100{V-50{F-50,F-50},V-50{F-33,F-34,F-33}}",
                    "H-100{F-20,F-20,F-20,F-20,F-20}",
                    "H-100{F-34,V-66{F-25,F-25,F-25,F-25}}",
                    "H-100{V-34{F-25,F-25,F-25,F-25},F-66}",
                    "H-100{V-25{F-50,F-50},F-50,V-25{F-50,F-50}}"
            },
            {"H-100{V-33{F-50,F-50},V-34{F-50,F-50},V-33{F-50,F-50}}",
                    "H-100{V-50{F-50,F-50},V-50{F-25,F-25,F-25,F-25}}",
                    "H-100{F-66,V-34{F-20,F-20,F-20,F-20,F-20}}",

                    "H-100{V-34{F-33,F-33,F-34},V-66{F-66,H-34{F-50,F-50}}}",
                    "H-100{V-34{F-33,F-33,F-34},V-66{H-34{F-50,F-50},F-66}}",
                    "V-100{H-33{F-50,F-50},H-34{F-50,F-50},H-33{F-50,F-50}}",
                    "V-100{H-50{F-50,F-50},H-50{F-25,F-25,F-25,F-25}}",

                    "V-100{F-66,H-34{F-20,F-20,F-20,F-20,F-20}}",

                    "V-100{H-34{F-33,F-33,F-34},H-66{F-66,V-34{F-50,F-50}}}",
                    "V-100{H-34{F-33,F-33,F-34},H-66{V-34{F-50,F-50},F-66}}",
                    "H-100{F-20,V-30{F-50,F-50},V-30{F-50,F-50},F-20}"

            },
            {"H-100{V-25{F-33,F-34,F-33},F-50,V-25{F-33,F-34,F-33}}",
                    "H-100{V-33{F-50,F-50},V-34{F-33,F-34,F-33},V-33{F-50,F-50}}",
                    "H-100{V-50{F-33,F-34,F-33},V-50{F-25,F-25,F-25,F-25}}",
                    "H-100{V-25{F-50,F-50},V-50{F-25,F-50,F-25},V-25{F-50,F-50}}",

                    "V-100{H-25{F-33,F-34,F-33},F-50,H-25{F-33,F-34,F-33}}",
                    "V-100{H-33{F-50,F-50},H-34{F-33,F-34,F-33},H-33{F-50,F-50}}",
                    "V-100{H-50{F-33,F-34,F-33},H-50{F-25,F-25,F-25,F-25}}",
                    "V-100{H-25{F-50,F-50},H-50{F-25,F-50,F-25},H-25{F-50,F-50}}"
            },
            {"H-100{V-25{F-33,F-34,F-33},V-50{F-50,F-50},V-25{F-33,F-34,F-33}}",
                    "H-100{F-25,H-50{V-50{F-50,F-50},V-50{F-50,F-50}},F-25}",
                    "H-100{F-40,V-35{F-50,F-50},V-25{F-20,F-20,F-20,F-20,F-20}}",
                    "H-100{V-25{F-35,F-65},V-25{F-45,F-55},V-25{F-55,F-45},V-25{F-65,F-35}}",
                    "V-100{H-25{F-33,F-34,F-33},H-50{F-50,F-50},H-25{F-33,F-34,F-33}}",
                    "V-100{F-25,V-50{H-50{F-50,F-50},H-50{F-50,F-50}},F-25}",
                    "V-100{F-40,H-35{F-50,F-50},H-25{F-20,F-20,F-20,F-20,F-20}}",
                    "V-100{H-25{F-35,F-65},H-25{F-45,F-55},H-25{F-55,F-45},H-25{F-65,F-35}}"
            },
            {"H-100{V-25{F-25,F-25,F-25,F-25},F-50,V-25{F-25,F-25,F-25,F-25}}",
                    "H-100{V-33{F-23,F-34,F-43},V-34{F-33,F-34,F-33},V-33{F-43,F-34,F-23}}",
                    "H-100{V-33{F-33,F-34,F-33},V-34{F-25,F-50,F-25},V-33{F-33,F-34,F-33}}",
                    "V-100{H-33{F-33,F-34,F-33},H-34{F-33,F-34,F-33},H-33{F-33,F-34,F-33}}",
                    "V-100{H-25{F-25,F-50,F-25},H-50{F-25,F-50,F-25},H-25{F-25,F-50,F-25}}",
                    "V-100{H-25{F-25,F-25,F-25,F-25},F-50,H-25{F-25,F-25,F-25,F-25}}",
                    "V-100{H-33{F-23,F-34,F-43},H-34{F-33,F-34,F-33},H-33{F-43,F-34,F-23}}",
                    "V-100{H-33{F-33,F-34,F-33},H-34{F-25,F-50,F-25},H-33{F-33,F-34,F-33}}"
            }
    };

    /**
     * Edge length in pixels of each square preview item, and the base border padding around it.
     */
    private int framePreviewSize;
    private int borderSize;

    private CollageSelectedListener otherListener; //callback supplied by the caller
    private CollageSelectedListener mListener;      //wraps otherListener and adds the image URIs

    /**
     * Shared by the add, remove and clear methods, the item count and binding, and mListener when
     * it builds URIs. Its order is insertion order, and that order is passed to the frame view and
     * used for the URI array.
     */
    private List<CollageImage> collageImages = new Vector<CollageImage>();

    /**
     * Keeps the template string of the bound item, so a click can report which layout was chosen.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageFrameView frameView;

        CollageSelectedListener selectedListener;

        String layout;

        public ViewHolder(View itemView, ImageFrameView frameView, CollageSelectedListener selectedListener) {
            super(itemView);
            this.frameView = frameView;
            this.frameView.setOnClickListener(this);
            this.selectedListener = selectedListener;
        }

        @Override
        public void onClick(View v) {
            // Builds a message text without logging it.
            new StringBuilder("frameView:").append(this).append(", onclick, layout:").append(layout);
            if (selectedListener != null) {
                // Passes null for the URIs. With the listener that onCreateViewHolder passes in,
                // this call goes to mListener, which ignores the argument and fills in the URIs
                // itself.
                selectedListener.onCollageSelected(layout, null);   
            }
        }
    }

    public interface CollageSelectedListener {
        public void onCollageSelected(String layout, String imageUris[]);
    }

    /**
     * Holds one chosen image. Only mediaId, thumbBitmap and filePath are set by addMediaBitmap.
     * mediaUri is read when a collage is selected, but it is only used when mediaId is null.
     */
    public static class CollageImage {
        Uri mediaUri;
        Long mediaId; //mediaId can be null
        Bitmap thumbBitmap;
        String filePath;

        public Uri getMediaUri() {
            return mediaUri;
        }

        public Long getMediaId() {
            return mediaId;
        }

        public Bitmap getThumbBitmap() {
            return thumbBitmap;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setMediaId(Long mediaId) {
            this.mediaId = mediaId;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    /**
     * The item size and border are in pixels and are used as given. paramListener may be null, in
     * which case clicks are ignored.
     */
    public GalleryCollageAdapter(int paramFrameSize, int paramBorderSize,
                                 CollageSelectedListener paramListener) {
        framePreviewSize = paramFrameSize;
        borderSize = paramBorderSize;
        otherListener = paramListener;

        // Sits between the view holders and the caller's listener, so the URI list is built at
        // click time from the current collageImages rather than at bind time.
        mListener = new CollageSelectedListener() {
            @Override
            public void onCollageSelected(String layout, String[] imageUris) {
                if (otherListener != null) {
                    // The array size matches the current image count, but an image with neither a
                    // mediaId nor a mediaUri gets no entry, so the slots at the end stay null.
                    String[] imageUrisNew = new String[collageImages.size()];
                    int i = 0;
                    for (CollageImage collageImage : collageImages) {
                        if (collageImage.mediaId != null) {
                            // A stored media id becomes a MediaStore external content URI with the
                            // id added as the last path segment.
                            imageUrisNew[i++] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    collageImage.mediaId.toString()).toString();
                        } else if (collageImage.mediaUri != null) {
                            imageUrisNew[i++] = collageImage.mediaUri.toString();
                        }
                    }
                    otherListener.onCollageSelected(layout, imageUrisNew);  
                }
            }
        };
    }

    /*
    Check if the mediaId is already added in the collageImages.
     */
    private boolean containsMedia(Long mid) {
        // A null id is never treated as a duplicate, so several images without an id can all be
        // added.
        if (mid == null) {
            return false;
        }
        boolean flag = false;
        for (CollageImage sm : collageImages) {
            if (mid.equals(sm.mediaId)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /*
    Add a Bitmap to the list.
     */
    public boolean addBitmap(Long mid, Bitmap cropped, String cachePath) {
        // Nine is the number of rows in layoutTemplate. Keeping the list at nine or fewer keeps
        // the collageImages.size() - 1 row index in range when binding and counting items.
        if (collageImages.size() >= 9) {
            return false;
        }
        // Returns false when the list is full or the id is already stored. In both cases the list
        // is left unchanged.
        return addMediaBitmap(mid, cropped, cachePath);

    }

    /*
    Fill the content in the CollageImage object.
     */
    private boolean addMediaBitmap(Long mid, Bitmap bitmap, String cachePath) {
        // Stops the same media id from being added twice. This lets removeBitmap remove only the
        // first match.
        if (!containsMedia(mid)) {
            CollageImage cm = new CollageImage();
            cm.mediaId = mid;
            cm.thumbBitmap = bitmap;
            cm.filePath = cachePath;
            // None of the add, remove or clear methods notify the RecyclerView. The item count and
            // the layouts shown change only when the caller triggers a refresh.
            collageImages.add(cm);
            return true;
        }
        return false;
    }

    /*
    Clear bitmap form the list.
     */
    public void clearBitmap() {
        // After clearing, getItemCount returns 0, so onBindViewHolder is not asked to read row -1.
        collageImages.clear();
    }

    /*
    Remove the bitmap from the list, each mediaId can only appear once in the CollageImage list.
     */
    public boolean removeBitmap(Long mid) {
        // Images stored without an id cannot be removed here; only clearBitmap drops them.
        if (mid == null) {
            return false;
        }
        boolean flag = false;
        for (CollageImage sm : collageImages) {
            if (mid.equals(sm.mediaId)) {
                // The loop stops right after removing an item. Going on through a Vector that has
                // just been changed would make its fail-fast iterator throw
                // ConcurrentModificationException.
                collageImages.remove(sm);
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller also change what is bound
     * and which URIs are reported.
     */
    public List<CollageImage> getCollageImages() {
        return collageImages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored, because every item uses the same frame view setup.
        Context context = parent.getContext();

        ImageFrameView frameView = new ImageFrameView(context, null);
        // Scrolling of the image is turned off, so that a touch on the preview acts as a click on
        // the item.
        frameView.setImageScrollable(false);
        frameView.setEditorSize(framePreviewSize);
        //Need this to provide padding for border and behaviors like onclick.
        LinearLayout layout = new LinearLayout(context);
        // The wrapper is framePreviewSize pixels square, with a gap of twice the border on the
        // left and right. For example, a 300 px item with a 5 px border has a 10 px margin on each
        // side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(framePreviewSize, framePreviewSize);
        layoutParams.leftMargin = borderSize * 2;
        layoutParams.rightMargin = borderSize * 2;
        layout.setLayoutParams(layoutParams);
        // This default padding is replaced in onBindViewHolder by borderWidth, which is the same
        // value unless a template prefix overrides it.
        layout.setPadding(borderSize, borderSize, borderSize, borderSize);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(frameView);

        // Every holder gets mListener rather than the caller's listener, so each click goes
        // through the URI-building wrapper.
        return new ViewHolder(layout, frameView, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;

        // The row depends on the current image count. If images are added or removed without
        // refreshing the adapter, this position may fall outside the row.
        String layoutStr = layoutTemplate[collageImages.size() - 1][position];

        viewHolder.layout = layoutStr; //Need this to provide layout string information for onClick event.

        // Defaults for the border width and corner radius. A JSON prefix on the template can
        // override either one.
        int borderWidth = borderSize;
        int round = 0;

         /*
        If the layoutStr starts with a {} block like {roundedw:100}V-100{F-100(0,90,0,90)},
        we further determine whether if this is rounded corner.
        round = the rounded corner's rx 
         */
        if (layoutStr.startsWith("{")) {
            final String keyRoundW = "roundedw";
            final String keyBorderWidth = "borderw";
            // Splits at the first "}". For example, "{roundedw:100}V-100{F-100(0,90,0,90)}" gives
            // the JSON text "{roundedw:100}" and the layout "V-100{F-100(0,90,0,90)}".
            String jsonObjStr = layoutStr.substring(0, layoutStr.indexOf("}") + 1);
            layoutStr = layoutStr.substring(layoutStr.indexOf("}") + 1, layoutStr.length());

            try {
                JSONTokener jsonParser = new JSONTokener(jsonObjStr);
                // This cast throws if the prefix does not parse as an object. The generic catch
                // below catches that, so the defaults stay in place and the layout part is still
                // drawn.
                JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
                if (jsonObj.has(keyRoundW)) {
                    // Builds a message text without logging it.
                    new StringBuilder(keyRoundW + ":").append(jsonObj.getInt(keyRoundW));
                    round = jsonObj.getInt(keyRoundW);
                }
                if (jsonObj.has(keyBorderWidth)) {
                    // Builds a message text without logging it.
                    new StringBuilder(keyBorderWidth + ":").append(jsonObj.getInt(keyBorderWidth));
                    borderWidth = jsonObj.getInt(keyBorderWidth);
                }
            } catch (JSONException e) {
                // A parse failure is only logged, so binding carries on with any values already
                // read.
                Log.e("GalleryCollageAdapter", "JSONException:" + e.getMessage());
            } catch (Exception e) {
                Log.e("GalleryCollageAdapter", "Exception:" + e.getMessage());
            }
        }

        // The padding is set again on every bind, because recycled holders may have been padded
        // with a different width for an earlier template.
        viewHolder.itemView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        // The frame view gets what is left inside the padding on both sides. For example, 300 - 5
        // * 2 = 290 px.
        viewHolder.frameView.setEditorSize(framePreviewSize - borderWidth * 2);
        // Receives the layout without its JSON prefix, along with the chosen border and radius and
        // the live image list.
        viewHolder.frameView.loadSavedLayout(layoutStr, borderWidth, round, null, collageImages, 1000);
    }

    @Override
    public int getItemCount() {
        // With no images there are no items. With 1 to 9 images, the row's length sets how many
        // layout choices are shown, for example 19 for one image.
        if (collageImages.size() > 0) {
            return layoutTemplate[collageImages.size() - 1].length; //This will decide how many collages are displayed
        }
        return 0;
    }
}
