/*
 * Shows photo search results from a cursor as square thumbnails, three per row. The constructor
 * computes the tile size into the static targetSize, and each ViewHolder applies it to its image
 * when it is created. A video badge appears when the "video" column is non-empty. A tap reports
 * Media.CONTENT_URI with the row's userid and photoid to the supplied listener. Pending image
 * loads are cleared when a row is recycled.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.data.Media;

public class SearchPhotoAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    /**
     * Static and overwritten by each new adapter, so holders created afterwards use the most
     * recent size.
     */
    private static int targetSize;
    private PhotoClickedListener photoClickedListener;

    public SearchPhotoAdapter(Context context, Cursor cursor, PhotoClickedListener photoClickedListener) {
        super(context, cursor);
        this.photoClickedListener = photoClickedListener;

        int padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
        int screenWidth = VeldeRexApp.sDisplayWidth;
        // Example: a 1080-pixel-wide display with 30 pixels of padding gives 1050, and 1050/3
        // rounds to 350. A width of 1000 gives 333.33, rounded to 333.
        targetSize = screenWidth - padding;

        // three photos per row
        targetSize = Math.round(targetSize/3f);

    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // 333 is the view type of a regular list row
        if (viewType == 333) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.velderex_list_row_search_photo, parent, false);
            return (VH) new ViewHolder(itemView, photoClickedListener);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;

            Glide.with(context).load(cursor.getString(cursor.getColumnIndex("photo")))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .dontAnimate()
                    .fitCenter()
                    .into(holder.icon);

            // Long.valueOf throws NumberFormatException if "photoid" is null or not numeric.
            holder.photoid = Long.valueOf(cursor.getString(cursor.getColumnIndex("photoid")));
            holder.userid = cursor.getString(cursor.getColumnIndex("userid"));

            // The only column read with getColumnIndexOrThrow, so a cursor without "video" fails
            // here.
            String videoUrl = cursor.getString(cursor.getColumnIndexOrThrow("video"));
            if(videoUrl == null || videoUrl.isEmpty()){
                holder.imgVideo.setVisibility(View.GONE);
            }else{
                holder.imgVideo.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ViewHolder) {
            // Clearing the load stops a request for the old row from finishing into the reused
            // ImageView.
            Glide.clear(((ViewHolder) viewHolder).icon);
        }
    }

    /**
     * Static nested class, so it reads the static targetSize and holds its own listener reference.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        ImageView imgVideo;

        PhotoClickedListener photoClickedListener;

        long photoid;
        String userid;

        ViewHolder(View view, final PhotoClickedListener photoClickedListener) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.image_photo);
            imgVideo = (ImageView) view.findViewById(R.id.img_video);

            // Changes the existing layout params in place before the holder is first laid out,
            // making each tile targetSize by targetSize.
            final ViewGroup.LayoutParams mLayoutParams = icon.getLayoutParams();
            mLayoutParams.width = targetSize;
            mLayoutParams.height = targetSize;

            this.photoClickedListener = photoClickedListener;
            icon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A null listener makes taps do nothing.
            if(photoClickedListener!=null){
                photoClickedListener.onPhotoClicked(Media.CONTENT_URI, userid, photoid);
            }
        }

    }

    /**
     * Receives the content URI to open, the owner's user id and the photo id of the tapped
     * thumbnail.
     */
    public interface PhotoClickedListener{
        public void onPhotoClicked(Uri dataUri, String userid, long photoid);
    }

}
