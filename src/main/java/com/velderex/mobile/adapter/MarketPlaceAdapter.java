/*
 * Lists marketplace items from a cursor in a list view, sizing each square photo so that two fit
 * across a row. newView inflates a row and attaches a ViewHolder that sizes the photo. bindView
 * takes the photo URL from the "media" JSON column, sets the title and, when the "market" column
 * holds a JSON object, shows its price after a prefix string.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.utils.JSONUtils;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarketPlaceAdapter extends CursorAdapter {
    /**
     * Uses default-locale formatting, so 1234.5 is shown with that locale's grouping and decimal
     * marks, for example "1,234.5" in a US locale.
     */
    private NumberFormat priceFormat = NumberFormat.getInstance();

    private int targetSize;
    private Context context;

    public MarketPlaceAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
        int gapSize = context.getResources().getDimensionPixelSize(2131165571);
        // Three gaps are subtracted before halving. For example, 1080 px with a 12 px gap gives
        // 1044, so each photo is 522 px; an odd total such as 1045 rounds 522.5 up to 523.
        targetSize = (VeldeRexApp.sDisplayWidth - (gapSize * 3)); // two images per row
        targetSize = Math.round(targetSize / 2.0f);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(2131493094, viewGroup, false);
        // The holder is kept in the view's tag and bindView reads it back, so every row view must
        // come from newView.
        v.setTag(new ViewHolder(v));
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Stays empty if the media JSON fails to parse, in which case Glide is given an empty
        // string.
        String photo = "";
        try {
            String mediaJason = cursor.getString(cursor.getColumnIndexOrThrow("media"));
            JSONObject jsonObject = new JSONObject(mediaJason);
            photo = JSONUtils.getString(jsonObject, "photo", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Glide.with(context).load(photo).into(holder.photo);
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        String marketPlace = cursor.getString(cursor.getColumnIndex("market"));
        // Cleared first so a recycled row does not keep the previous item's price when this item
        // has none.
        holder.price.setText("");
        if(!marketPlace.equals("")){
            try {
                JSONTokener tokener = new JSONTokener(marketPlace);
                // The market value may be any JSON value, but only an object is read, and a
                // missing "price" is shown as 0.
                Object mp = tokener.nextValue();
                if (mp instanceof JSONObject) {
                    float price = (float) JSONUtils.getDouble((JSONObject) mp, "price", 0);
                    holder.price.setText(context.getString(2131756014) + " " + priceFormat.format(price));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class ViewHolder implements View.OnClickListener {

        ImageView photo;
        TextView title, time, price;

        ViewHolder(View view) {
            photo = (ImageView) view.findViewById(2131297043);
            title = (TextView) view.findViewById(R.id.title);
            time = (TextView) view.findViewById(R.id.time);
            price = (TextView) view.findViewById(2131297071);

            ViewGroup.LayoutParams params = photo.getLayoutParams();
            params.width = targetSize;
            params.height = targetSize;
        }

        @Override
        public void onClick(View view) {
            Context context = MarketPlaceAdapter.this.context;
        }
    }
}
