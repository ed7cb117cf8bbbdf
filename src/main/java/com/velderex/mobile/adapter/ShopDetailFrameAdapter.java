/*
 * Binds a JSON array of frames to square cards, each showing a Glide-loaded thumbnail, a name, a
 * price and an indicator that is hidden once the frame counts as bought. Bought state comes from
 * the item's "bought" field when the app has a session, and otherwise from a lookup of the frame
 * id in the ShopMyFrame content provider. swapAdapter replaces both the array and the category id,
 * then redraws every row. A card tap sends the holder's frame id and the adapter's current
 * category id to the hosting context as a ShopCallback.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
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
import com.velderex.mobile.callback.ShopCallback;
import com.velderex.mobile.data.ShopMyFrame;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopDetailFrameAdapter extends RecyclerView.Adapter<ShopDetailFrameAdapter.ViewHolder> {
    private Context context;
    private JSONArray arrayFrames;
    /**
     * Sent with every click; holds whatever the constructor or the latest swapAdapter call stored.
     */
    private String frameCategoryId;
    /**
     * Side in pixels given to each item's icon and indicator, computed once in the constructor.
     */
    private int targetSize;

    public ShopDetailFrameAdapter(Context context, JSONArray arrayFrames, String frameCategoryId) {
        this.context = context;
        // A null array becomes an empty one, so getItemCount returns 0 instead of dereferencing
        // null.
        if (arrayFrames == null) {
            this.arrayFrames = new JSONArray();
        } else {
            this.arrayFrames = arrayFrames;
        }
        if (frameCategoryId != null) {
            this.frameCategoryId = frameCategoryId;
        }
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        // Display width minus four paddings, split three ways and rounded: for example 1080 - 4 *
        // 12 = 1032, and 1032 / 3 = 344 pixels.
        targetSize = VeldeRexApp.sDisplayWidth - padding * 4;
        targetSize = Math.round(targetSize / 3.0f);
    }

    /**
     * Replaces the data wholesale and redraws every row; data is stored as given, without the
     * constructor's null-to-empty substitution.
     */
    public void swapAdapter(JSONArray data, String categoryId) {
        arrayFrames = data;
        frameCategoryId = categoryId;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493050, parent, false);
            return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            try {
                // Every field is read with getString, so a missing key throws JSONException and
                // skips the rest of this row's bind.
                Glide.with(context).load(arrayFrames.getJSONObject(position).getString("framethumb")).into(holder.icon);
                holder.name.setText(arrayFrames.getJSONObject(position).getString("framename"));
                holder.frameId = arrayFrames.getJSONObject(position).getString("frameid");
                holder.vPrice = arrayFrames.getJSONObject(position).getString("price");
                // Only a value of 1 hides the indicator; the session path needs "bought" to be an
                // integer string, and the offline path needs frameId to be numeric for
                // Integer.valueOf.
                int bought = 0;
                if (VeldeRexApp.getInstance().getSession() != null) {
                    bought = Integer.parseInt(arrayFrames.getJSONObject(position).getString("bought"));
                } else {
                    bought = queryCursorForCategoryId(Integer.valueOf(holder.frameId));
                }
                if(bought == 1){
                    holder.indicator.setVisibility(View.GONE);
                }
                else {
                    holder.indicator.setVisibility(View.VISIBLE);
                }
                // A price of "0" or an empty string shows the fixed resource string; any other
                // value is shown as-is, without the thousand formatting used by the cursor
                // adapters.
                if (holder.vPrice.equals("0") || holder.vPrice.equals("")) {
                    holder.price.setText(context.getString(2131755595));
                } else {
                    holder.price.setText(holder.vPrice);
                }
            } catch (JSONException e) {
                // After a JSON error, any field not yet set keeps what the recycled holder last
                // showed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return arrayFrames.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView icon;
        TextView name, price;
        ImageView indicator;
        /**
         * Rewritten on each bind so the click listener, created once per holder, reports the item
         * currently shown.
         */
        String frameId, vPrice;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            indicator = (ImageView) itemView.findViewById(2131296789);
            cardView = (CardView) itemView.findViewById(2131296459);
            // The hosting context must implement ShopCallback, or the cast fails on tap;
            // frameCategoryId is read at tap time, so it reflects the latest swapAdapter call.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onFrameClicked(frameId, frameCategoryId);
                }
            });
            // Layout params are changed once when the holder is created, so every recycled row
            // keeps the same square; the indicator gets the same square below.
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;

            ViewGroup.LayoutParams layoutParamsIndicator = indicator.getLayoutParams();
            layoutParamsIndicator.width = targetSize;
            layoutParamsIndicator.height = targetSize;

        }
    }

    /**
     * Returns 1 if the provider has at least one row whose itemid equals mItemKey, else 0; for key
     * 42 the selection is "itemid=42". A NullPointerException, such as one from a null cursor,
     * also yields 0.
     */
    private int queryCursorForCategoryId(int mItemKey) {
        int count = 0;
        try{
            android.database.Cursor cursor = VeldeRexApp.getInstance().getContentResolver()
                    .query(ShopMyFrame.CONTENT_URI, new String[]{"itemid"},
                            "itemid" + "="
                                    + String.valueOf(mItemKey), null, null);
            count = cursor.getCount();
            cursor.close();
        }
        catch (NullPointerException err){
            return 0;
        }

        if (count > 0) {
            return 1;
        }
        return 0;
    }

}
