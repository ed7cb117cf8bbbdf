/*
 * Shows a contest's frames from a JSONArray as square thumbnails, three per row, and opens
 * PictureEditorActivity when one is tapped. update replaces the array and refreshes the list.
 * onBindViewHolder copies each frame's fields into its holder, including a ContentValues that
 * describes the frame. On a tap the holder checks FileCache for the frame file: if the file is
 * cached it starts the editor at once, otherwise it downloads the image on an AsyncTask behind a
 * progress dialog, saves it to the cache as PNG and then starts the editor. The Bundle given to
 * the constructor is shared by all holders and is written to before each launch.
 */
package com.velderex.mobile.adapter;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.utils.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class ContestFramesDetailAdapter extends RecyclerView.Adapter<ContestFramesDetailAdapter.ViewHolder> {
    private final String LOG_TAG = "ContestFrmDtlAdapter";
    /**
     * Starts as an empty array, so getItemCount is 0 until update supplies data.
     */
    private JSONArray frameArray;
    private Context context;
    /**
     * This one Bundle is shared by every holder, and each launch overwrites its frame, frameId,
     * ctst and from_contest_frames keys; a LocFrame key added by a cached launch stays in it for
     * later launches.
     */
    private Bundle args;
    /**
     * Side length in pixels of each square thumbnail, set once here and read when holders are
     * created.
     */
    private int targetSize;
    private String contestId;

    public ContestFramesDetailAdapter(Context context, Bundle args, String contestId) {
        this.context = context;
        frameArray = new JSONArray();
        this.args = args;
        this.contestId = contestId;
        // Three thumbnails per row
        int adapterPadding = context.getResources().getDimensionPixelSize(R.dimen.adapter_padding);
        // Four paddings are subtracted and the remainder is split three ways, rounded to the
        // nearest pixel: a 1080 px display with 12 px padding gives (1080 - 48) / 3.0 = 344.
        targetSize = VeldeRexApp.sDisplayWidth - (adapterPadding * 4);
        targetSize = Math.round(targetSize / 3.0f);
    }

    /**
     * Replaces the whole array instead of appending to it, and redraws every item.
     */
    public void update(JSONArray array) {
        frameArray = array;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contest_frames_detail_item, parent, false);
        // Every holder receives the same shared args Bundle.
        return new ViewHolder(view, args);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 final int position) {
        if (holder instanceof ViewHolder) {
            try {
                // Enabled first, because a recycled holder may have been disabled by an earlier
                // failed bind.
                holder.thumb.setEnabled(true);
                // Every getString throws JSONException when its key is missing. The remaining
                // fields then hold values from whatever row this holder showed before, so the
                // catch disables the thumbnail.
                Glide.with(context)
                        .load(frameArray.getJSONObject(position).getString("framethumb"))
                        .into(holder.thumb);

                holder.frameId = frameArray.getJSONObject(position).getString("frameid");
                holder.fileName = frameArray.getJSONObject(position).getString("framefile");
                // myFrame is reused across binds, so its keys are overwritten in place. flag and
                // iscontest are fixed, categoryid comes from the frameCategoryId key of args, and
                // the other keys are copied from this frame's JSON object.
                holder.myFrame.put("flag", "1");
                holder.myFrame.put("title", frameArray.getJSONObject(position).getString("framename"));
                holder.myFrame.put("layout", frameArray.getJSONObject(position).getString("layout"));
                holder.myFrame.put("toggled", frameArray.getJSONObject(position).getString("toggled"));
                holder.myFrame.put("price", frameArray.getJSONObject(position).getString("price"));
                holder.myFrame.put("file", frameArray.getJSONObject(position).getString("framefile"));
                holder.myFrame.put("preview_image", frameArray.getJSONObject(position).getString("framethumb"));
                holder.myFrame.put("itemid", frameArray.getJSONObject(position).getString("frameid"));
                holder.myFrame.put("categoryid", args.getString("frameCategoryId"));
                new StringBuilder().append(args.getString("frameCategoryId"));
                holder.myFrame.put("nowm", frameArray.getJSONObject(position).getString("nowm"));
                holder.myFrame.put("iscontest", 1);
                // The click handler puts this holder copy of the contest id into the ctst extra.
                holder.contestId = contestId;
                StringBuilder sb = new StringBuilder();
                sb.append(holder.frameId).append(" ")
                .append(holder.contestId);
            } catch (JSONException e) {
                e.printStackTrace();
                // A disabled view does not fire its click listener, so a frame with missing keys
                // cannot open the editor with partly stale data.
                holder.thumb.setEnabled(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return frameArray.length();
    }

    /**
     * Carries the bound frame's id, file URL and ContentValues so the click handler can work from
     * them without the array.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        String fileName;
        String frameId;
        /**
         * Created once per holder and refilled on each successful bind.
         */
        ContentValues myFrame = new ContentValues();
        Bundle args;
        String contestId;

        ViewHolder(View view, final Bundle args) {
            super(view);
            this.args = args;
            thumb = (ImageView) view.findViewById(R.id.thumb);
            thumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The values are copied into finals because the holder can be rebound to
                    // another frame while the download runs; onPostExecute uses only these copies.
                    final String clickedFileName = fileName, clickedFrameId = frameId;
                    final ContentValues clickedFrame = new ContentValues(myFrame);
                    FileCache fileCache = new FileCache(context);
                    // The cached file is looked up by the frame's file URL, and a missing file
                    // starts a download.
                    File file = fileCache.getFile(fileName);
                    if (!file.exists()) {
                        // Dismissed in onPostExecute whether or not the download succeeded.
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getString(R.string.dialog_message_loading, context.getString(R.string.frame)));
                        progressDialog.show();
                        new AsyncTask<Void, Void, Bitmap>() {

                            @Override
                            protected Bitmap doInBackground(Void... voids) {
                                InputStream in = null;
                                try {
                                    in = new URL(clickedFileName).openConnection().getInputStream();
                                    // decodeStream returns null for data it cannot decode, and
                                    // onPostExecute treats that the same as a failed download.
                                    return BitmapFactory.decodeStream(in);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    // Any other exception is logged as well, and execution falls
                                    // through to return null.
                                    e.printStackTrace();
                                } finally {
                                    if (in != null) {
                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                progressDialog.dismiss();
                                if (bitmap != null) {
                                    FileOutputStream fOut = null;
                                    // The image is re-encoded into the cache so the next tap on
                                    // this frame takes the cached branch; PNG is lossless, so the
                                    // quality value 80 has no effect.
                                    try {
                                        FileCache fileCache = new FileCache(context);
                                        File file = fileCache.getFile(clickedFileName);
                                        fOut = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, fOut);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (fOut != null) {
                                            try {
                                                fOut.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The editor is started with the copied frame values, not the
                                    // holder's current ones.
                                    Intent intent = new Intent(context, PictureEditorActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    args.putParcelable("frame", clickedFrame);
                                    args.putString("frameId", clickedFrameId);
                                    args.putString("ctst", contestId);
                                    args.putBoolean("from_contest_frames", true);
                                    intent.putExtras(args);
                                    context.startActivity(intent);
                                } else {
                                    // Shown when the download or the decode produced no bitmap.
                                    Toast.makeText(context, "Failed to load frame", Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute();
                    } else {
                        // The cached branch uses the holder's live fields and also sets LocFrame
                        // to Contest, which the download branch does not set.
                        Intent intent = new Intent(context, PictureEditorActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        args.putParcelable("frame", myFrame);
                        args.putString("frameId", frameId);
                        args.putString("ctst", contestId);
                        args.putString("LocFrame","Contest");
                        args.putBoolean("from_contest_frames", true);
                        intent.putExtras(args);
                        context.startActivity(intent);
                    }
                }
            });
            // Makes the thumbnail a targetSize square; the constructor has already set targetSize
            // before any holder exists.
            ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;
        }
    }
}
