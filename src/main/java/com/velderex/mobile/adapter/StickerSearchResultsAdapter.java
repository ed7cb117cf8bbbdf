/*
 * Shows sticker categories from search results as square cards with a thumbnail, name, price and
 * indicator image, kept in an ArrayList of JSON objects that can be replaced or extended.
 * swapAdapter starts a fresh list, and appendAdapterDataset adds each element of a JSON array and
 * then refreshes the view. When a session exists, binding takes the bought value from the JSON.
 * Otherwise it counts local stickers of that category through a content provider query. Tapping a
 * card passes the bound category id to the hosting SimplifiedStickerShopCallback.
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
import com.velderex.mobile.callback.SimplifiedStickerShopCallback;
import com.velderex.mobile.data.Sticker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter showing sticker categories found by a search, backed by a list of JSON objects.
 */

public class StickerSearchResultsAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<JSONObject> arrayStickers;
    private int targetSize;


    public StickerSearchResultsAdapter(Context context, ArrayList<JSONObject> array) {

        this.context = context;
        // Null becomes an empty list, so getItemCount returns 0.
        if (array == null) {
            arrayStickers = new ArrayList<JSONObject>();
        } else {
            this.arrayStickers = array;
        }
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - (padding * 4);
        targetSize = Math.round(targetSize / 3.0f);
    }

    /**
     * Replaces the displayed results with the given ones.
     * @param array JSONArray of sticker category objects to display.
     *
     */
    public void swapAdapter(JSONArray array) {
        // A new list is used instead of clearing the old one, so a list passed to the constructor
        // is not modified by a swap.
        this.arrayStickers = new ArrayList<>();
        appendAdapterDataset(array);
    }

    public void appendAdapterDataset(JSONArray array) {

        try {
            // If an element is not a JSON object, the loop stops there. Elements before it stay
            // added, and the view is still refreshed.
            for(int i=0; i<array.length(); i++) {

                arrayStickers.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(2131493050, parent, false);
        return new ViewHolder(v);
    }



    /**
     * Returns 1 if stickers of the given category are stored locally, otherwise 0.
     */
    private int queryCursorForCategoryId(int id) {

        try {
            // Counts rows whose categoryid equals id. Only the count matters, so only that column
            // is requested.
            Cursor cursorCheck = VeldeRexApp.getInstance().getContentResolver().query(
                    Sticker.CONTENT_URI,
                    new String[]{"categoryid"},
                    "categoryid=" + id, null, null);
            int dIndex = cursorCheck.getCount();
            cursorCheck.close();
            if (dIndex > 0) {
                return 1;
            }

        } catch (NullPointerException e) {
            // A null cursor from the query makes getCount throw, and that case is reported as 0,
            // meaning not stored locally.
            return 0;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {

        if (mHolder instanceof ViewHolder) {

            JSONObject object = arrayStickers.get(position);

            ViewHolder vh = (ViewHolder) mHolder;

            try {


                Glide.with(context)
                        .load(object.getString("stcatthumb"))
                        .into(vh.icon);


                vh.name.setText(object.getString("stcatname"));
                vh.stickerId = object.getString("stcatid");

                int dIndex = 0;
                // Example: with a session and bought "1", the indicator is hidden. Without a
                // session, a category with 3 local sticker rows also yields 1 and hides it, while
                // 0 rows shows it.
                if (VeldeRexApp.getInstance().getSession() != null) {
                    dIndex = Integer.parseInt(object.getString("bought"));
                } else {
                   dIndex = queryCursorForCategoryId(Integer.valueOf(vh.stickerId));

                }

                if (dIndex == 1) {
                    vh.indicator.setVisibility(View.GONE);
                } else {
                    vh.indicator.setVisibility(View.VISIBLE);
                }


                vh.vPrice = object.getString("price");

                // A price of "0" or an empty string shows a fixed string resource, and any other
                // text is shown unchanged.
                if (vh.vPrice.equals("0") || vh.vPrice.equals("")) {
                    vh.price.setText(context.getString(2131755595));
                } else {
                    vh.price.setText(vh.vPrice);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return arrayStickers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        ImageView indicator;
        TextView name;
        TextView price;
        String stickerId;
        String vPrice;
        CardView cardView;



        ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            indicator = (ImageView) itemView.findViewById(2131296789);
            cardView = (CardView) itemView.findViewById(2131296459);

            // stickerId is read at tap time, so the tap reports the category from the latest bind.
            // The context must implement SimplifiedStickerShopCallback or the cast fails.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SimplifiedStickerShopCallback)context).onStickerDetailClicked(stickerId);
                }
            });

            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;

            // The indicator is sized to the same square as the thumbnail, using the size computed
            // once in the constructor.
            params = indicator.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;


        }
    }

}
