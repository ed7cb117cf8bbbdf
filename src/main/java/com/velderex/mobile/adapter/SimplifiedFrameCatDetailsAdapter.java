/*
 * Shows the frames of one category from a JSON array, one card per array element, with a
 * thumbnail, name, price text and an indicator image. Each bind reads the element at the adapter
 * position and stores its frame id and price on the holder. A card tap sends that frame id plus
 * the adapter's current category id to the hosting context, which must implement
 * SimplifiedFrameShopCallback. swapAdapter replaces the array and the category together and
 * refreshes the whole list.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.callback.SimplifiedFrameShopCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter showing the frames of one frame category from a JSON array.
 */

public class SimplifiedFrameCatDetailsAdapter extends RecyclerView.Adapter<SimplifiedFrameCatDetailsAdapter.ViewHolder> {

    private Context context;
    private JSONArray arrayFrames;
    private String frameCategoryId;
    private int targetSize;

    List<View> footers = new ArrayList<>();

    public SimplifiedFrameCatDetailsAdapter(Context context, JSONArray array, String categoryId) {
        this.context = context;
        // A null array becomes an empty one, so getItemCount returns 0 instead of failing.
        if (array == null) {
            arrayFrames = new JSONArray();
        } else {
            this.arrayFrames = array;
        }

        // A null category id leaves the field at null, and clicks then pass null as the category.
        if (categoryId!= null){
            this.frameCategoryId = categoryId;
        }

        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - (padding * 4);
        targetSize = Math.round(targetSize / 3.0f);
    }

    /**
     * Replaces the displayed frames and their category.
     * @param array JSONArray of frame objects to display.
     *
     */
    public void swapAdapter(JSONArray array, String categoryId) {
        // The array is stored as given, and notifyDataSetChanged then rebinds every visible card
        // from it.
        this.arrayFrames = array;
        this.frameCategoryId = categoryId;
        notifyDataSetChanged();
    }

    @Override
    public SimplifiedFrameCatDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(2131493050, parent, false);
            return new SimplifiedFrameCatDetailsAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(SimplifiedFrameCatDetailsAdapter.ViewHolder mHolder, int position) {

        if (mHolder instanceof SimplifiedFrameCatDetailsAdapter.ViewHolder) {

            try {


                 Glide.with(context)
                        .load(arrayFrames.getJSONObject(position).getString("framethumb"))
                        .into(mHolder.icon);

                // The bought value arrives as a string. 1 hides the indicator and any other number
                // shows it. A non-numeric value throws NumberFormatException, which the
                // JSONException catch below does not handle.
                int dIndex = Integer.parseInt(arrayFrames.getJSONObject(position).getString("bought"));
                if (dIndex == 1) {
                    mHolder.indicator.setVisibility(View.GONE);
                } else {
                    mHolder.indicator.setVisibility(View.VISIBLE);
                }

                mHolder.name.setText(arrayFrames.getJSONObject(position).getString("framename"));
                // Stored on the holder so that the click listener, built once per holder, reports
                // the frame currently bound to it.
                mHolder.frameId = arrayFrames.getJSONObject(position).getString("frameid");


                mHolder.vPrice = arrayFrames.getJSONObject(position).getString("price");

                // Example: a price of "0" or "" shows a fixed string resource instead, while "25"
                // is shown as it is.
                if (mHolder.vPrice.equals("0") || mHolder.vPrice.equals("")) {
                    mHolder.price.setText(context.getString(2131755595));
                } else {
                    mHolder.price.setText(mHolder.vPrice);
                }

            } catch (JSONException e) {
                // A missing key or bad element stops binding at that point, so later fields keep
                // whatever a previous bind set on this recycled holder.
                e.printStackTrace();
            }

        }

    }

    @Override
    public int getItemCount() {
        return arrayFrames.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        ImageView indicator;
        TextView name;
        TextView price;
        String frameId;
        String vPrice;
        CardView cardView;



        ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            indicator = (ImageView) itemView.findViewById(2131296789);
            cardView = (CardView) itemView.findViewById(2131296459);

            // The listener reads frameId and frameCategoryId at tap time, so it reports the latest
            // bind and the latest swapAdapter category. The cast fails if the context does not
            // implement SimplifiedFrameShopCallback.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SimplifiedFrameShopCallback)context).onFrameClicked(frameId,frameCategoryId);
                }
            });

            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;


            // The indicator gets the same square size as the icon.
            params = indicator.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;


        }
    }

}
