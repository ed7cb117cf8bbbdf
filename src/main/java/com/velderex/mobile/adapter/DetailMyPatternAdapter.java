/*
 * Shows a grid of pattern items from a JSON array, each card with a Glide-loaded thumbnail and a
 * name taken from the pattern string's last path segment. Binding copies the row into the holder's
 * ContentValues and keeps the pattern string, which a card tap uses both as the FileCache key and
 * as the download URL. If no cached file exists, the image is fetched on an AsyncTask under a
 * progress dialog, saved as PNG, and PictureEditorActivity is then started with the pattern
 * values; otherwise the editor opens at once.
 */
package com.velderex.mobile.adapter;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

public class DetailMyPatternAdapter extends RecyclerView.Adapter<DetailMyPatternAdapter.ViewHolder> {

    private final String LOG_TAG = DetailMyPatternAdapter.class.getSimpleName();

    private Context context;
    /**
     * Each element must be a JSON object holding the patternthumb, pattern, price and patternid
     * keys, read by index on every bind.
     */
    private JSONArray array;
    private int targetSize;

    public DetailMyPatternAdapter(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
        int imagePadding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - imagePadding * 4;
        // Same sizing as the other grids: for a 1080 px display and a 12 px padding, (1080 - 48) /
        // 3.0 rounds to 344.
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
                Glide.with(context).load(array.getJSONObject(pos).getString("patternthumb")).into(holder.icon);
                // The shown name is the final path segment of the pattern string; for example a
                // string ending in /patterns/wave.png shows wave.png.
                holder.name.setText(Uri.parse(array.getJSONObject(pos).getString("pattern")).getLastPathSegment());
                holder.fileName = array.getJSONObject(pos).getString("pattern");
                // Flag 2 marks these values as a pattern; on a missing key the later puts are
                // skipped and keep the previous row's values.
                holder.myPattern.put("flag", "2");
                holder.myPattern.put("price", array.getJSONObject(pos).getString("price"));
                holder.myPattern.put("file", array.getJSONObject(pos).getString("pattern"));
                holder.myPattern.put("preview_image", array.getJSONObject(pos).getString("patternthumb"));
                holder.myPattern.put("itemid", array.getJSONObject(pos).getString("patternid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return array.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CardView cardView;
        /**
         * Reused across binds, with each put replacing its key; the click handler copies it before
         * starting the download.
         */
        ContentValues myPattern = new ContentValues();
        String fileName;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
            cardView = (CardView) view.findViewById(R.id.card_view);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Snapshots the string and values at tap time, so rebinding this holder during
                    // the download does not alter what is saved or sent.
                    final String tappedFileName = fileName;
                    final ContentValues tappedPattern = new ContentValues(myPattern);
                    FileCache fileCache = new FileCache(context);
                    // The existence check reads the field directly, while the download and the
                    // save below use the snapshot taken above.
                    File file = fileCache.getFile(fileName);
                    if(!file.exists()) {

                        // Dismissed in onPostExecute on both success and failure.
                        final ProgressDialog dialog = new ProgressDialog(context);
                        dialog.setMessage(context.getString(2131755459));
                        dialog.show();

                        new AsyncTask<Void, Void, Bitmap>() {

                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                URL url = null;
                                // Runs off the main thread and returns null on a malformed URL, a
                                // failed connection or an undecodable stream; the finally block
                                // closes the stream either way.
                                try {
                                    url = new URL(tappedFileName);
                                    InputStream image = url.openConnection().getInputStream();
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeStream(image);
                                        return bitmap;
                                    } finally {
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
                                // Runs on the main thread, where the dialog, the toast and
                                // startActivity must be called.
                                dialog.dismiss();
                                if(bitmap != null){
                                    //save downloaded bitmap to storage
                                    FileOutputStream out = null;

                                    try {
                                        FileCache fileCache = new FileCache(context);
                                        File file = fileCache.getFile(tappedFileName);
                                        out = new FileOutputStream(file);
                                        // Quality 80 has no effect on PNG, which is lossless.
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
                                    // Opens even if the file write failed, since that error is
                                    // only printed; the extra is the snapshot taken at tap time.
                                    Intent intent = new Intent(context, PictureEditorActivity.class);
                                    intent.putExtra("pattern", tappedPattern);
                                    context.startActivity(intent);
                                }else{
                                    Toast.makeText(context, context.getString(2131755540), Toast.LENGTH_LONG).show();
                                }

                            }
                        }.execute();
                    }else {
                        Intent intent = new Intent(context, PictureEditorActivity.class);
                        // The cached path sends the holder's current values and, unlike the frame
                        // adapter, adds no LocFrame extra.
                        intent.putExtra("pattern", myPattern);
                        context.startActivity(intent);
                    }
                }
            });

            // Sets the image view's width and height fields in place, giving each thumbnail a
            // targetSize square.
            ViewGroup.LayoutParams vp = icon.getLayoutParams();
            vp.width = targetSize;
            vp.height = targetSize;
        }
    }

}
