/*
 * Shows a grid of frame items from a JSON array, each card with a Glide-loaded thumbnail and the
 * frame name. onBindViewHolder copies the row's fields into the holder's ContentValues and keeps
 * the frame file string, and a card tap opens PictureEditorActivity with those values. When
 * FileCache has no file for that string, the tap first downloads it as a URL on an AsyncTask under
 * a progress dialog, writes it to the cache as PNG, and only then starts the editor. The adapter's
 * context and targetSize are read by every holder, and the holder's fields are shared between
 * binding and the click path.
 */
package com.velderex.mobile.adapter;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.utils.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class DetailMyFrameAdapter extends RecyclerView.Adapter<DetailMyFrameAdapter.ViewHolder> {

    private final String LOG_TAG = DetailMyFrameAdapter.class.getSimpleName();

    private Context context;
    /**
     * Rows are read by index on each bind, and each element must be a JSON object with the
     * framethumb, framename, framefile, layout, toggled, price, frameid and nowm keys.
     */
    private JSONArray frameArray;
    /**
     * The same value is stored as categoryid in the values of every row.
     */
    private int frameCategoryId;
    /**
     * Edge length in pixels of each square thumbnail, computed once here and applied to each
     * holder's image view.
     */
    private int targetSize;

    public DetailMyFrameAdapter(Context context, JSONArray frameArray, int frameCategoryId) {
        this.context = context;
        this.frameArray = frameArray;
        this.frameCategoryId = frameCategoryId;
        int imagePadding = context.getResources().getDimensionPixelSize(2131165571);
        // Takes the display width less four paddings and splits it in three, rounding to the
        // nearest pixel; for example a width of 1080 and a padding of 12 give 1080 - 48 = 1032,
        // and 1032 / 3.0 = 344.
        targetSize = VeldeRexApp.sDisplayWidth - imagePadding * 4;
        targetSize = Math.round(targetSize/ 3.0f);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(2131493053, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int pos) {
        final ViewHolder holder;
        if (viewHolder instanceof ViewHolder) {
            holder = viewHolder;

            try {
                // Every bind overwrites the holder's fields, since a recycled holder still carries
                // the values of the row it showed before.
                Glide.with(context).load(frameArray.getJSONObject(pos).getString("framethumb")).into(holder.icon);
                holder.name.setText(frameArray.getJSONObject(pos).getString("framename"));
                holder.fileName = frameArray.getJSONObject(pos).getString("framefile");
                // Flag 1 and the keys below make up the values the editor receives; if a key is
                // missing, getString throws and the remaining puts are skipped, so those keys keep
                // what the previous row left.
                holder.myFrame.put("flag", "1");
                holder.myFrame.put("title", frameArray.getJSONObject(pos).getString("framename"));

                holder.myFrame.put("layout", frameArray.getJSONObject(pos).getString("layout"));
                holder.myFrame.put("toggled", frameArray.getJSONObject(pos).getString("toggled"));
                holder.myFrame.put("price", frameArray.getJSONObject(pos).getString("price"));
                holder.myFrame.put("file", frameArray.getJSONObject(pos).getString("framefile"));
                holder.myFrame.put("preview_image", frameArray.getJSONObject(pos).getString("framethumb"));
                holder.myFrame.put("itemid", frameArray.getJSONObject(pos).getString("frameid"));
                //frame categoryid
                holder.myFrame.put("categoryid", this.frameCategoryId);
                holder.myFrame.put("nowm", frameArray.getJSONObject(pos).getString("nowm"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return frameArray.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CardView cardView;
        /**
         * Reused across binds, with put replacing each key in place; the click handler copies it
         * before any background work starts.
         */
        ContentValues myFrame = new ContentValues();
        /**
         * Used both as the FileCache key and, when nothing is cached, as the URL that is
         * downloaded.
         */
        String fileName;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            cardView = (CardView) view.findViewById(R.id.card_view);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Snapshots the file string and values at tap time, so a rebind of this
                    // recycled holder while the download runs cannot change what is saved or what
                    // is sent to the editor.
                    final String clickedFileName = fileName;
                    final ContentValues clickedFrame = new ContentValues(myFrame);
                    FileCache fileCache = new FileCache(context);
                    File file = fileCache.getFile(clickedFileName);
                    // A cached file skips the download and opens the editor at once.
                    if(!file.exists()) {

                        // The dialog stays up until onPostExecute dismisses it, whether the
                        // download succeeded or not.
                        final ProgressDialog dialog = new ProgressDialog(context);
                        dialog.setMessage(context.getString(2131755459));
                        dialog.show();

                        new AsyncTask<Void, Void, Bitmap>() {

                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                URL url = null;
                                // Runs off the main thread; null comes back when the URL is
                                // malformed, the connection fails or BitmapFactory cannot decode
                                // the stream, and the caller then shows a toast.
                                try {
                                    url = new URL(clickedFileName);
                                    InputStream image = url.openConnection().getInputStream();
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeStream(image);
                                        return bitmap;
                                    } finally {
                                        // Closing in finally releases the stream whether decoding
                                        // returns or throws.
                                        image.close();
                                    }
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                // Runs on the main thread, so dismissing the dialog, the toast and
                                // startActivity all happen there.
                                dialog.dismiss();
                                if(bitmap != null){
                                    //save downloaded bitmap to storage
                                    FileOutputStream out = null;

                                    try {
                                        FileCache fileCache = new FileCache(context);
                                        File file = fileCache.getFile(clickedFileName);
                                        out = new FileOutputStream(file);
                                        // PNG is lossless, so compress ignores the quality value
                                        // of 80.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finally {
                                        try{
                                            if (out != null)
                                                out.close();
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    // The editor starts even when saving failed, because a write
                                    // error is only printed; it receives the values snapshotted at
                                    // tap time.
                                    Intent intent = new Intent(context, PictureEditorActivity.class);
                                    intent.putExtra("frame", clickedFrame);
                                    context.startActivity(intent);
                                }else{
                                    Toast.makeText(context, context.getString(2131755540), Toast.LENGTH_LONG).show();
                                }

                            }
                        }.execute();
                    }else{
                        Intent intent = new Intent(context, PictureEditorActivity.class);
                        // Only the cached path adds the LocFrame extra, and it passes the holder's
                        // current values rather than a copy.
                        intent.putExtra("LocFrame", context.getString(2131755766));
                        intent.putExtra("frame", myFrame);
                        context.startActivity(intent);
                    }

                }
            });

            // Resizes the image view by setting its layout params fields in place, so each
            // thumbnail is a square of targetSize pixels.
            ViewGroup.LayoutParams vp = icon.getLayoutParams();
            vp.width = targetSize;
            vp.height = targetSize;
        }
    }

}
