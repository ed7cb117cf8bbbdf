/*
 * Pages through featured marketplace items, building each page's view directly from a cursor held
 * in an internal CursorAdapter. That adapter supplies the cursor, the item count and cursor
 * swapping; its view methods are not used. instantiateItem moves the cursor to the page's position
 * and fills photo, title and price from the "media", "title" and "market" columns. It then adds
 * the view to the pager and returns it as the page key.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.utils.JSONUtils;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarketPlaceFeaturedAdapter extends PagerAdapter {

    private InternalCursorAdapter cursorAdapter;
    private Context context;
    private NumberFormat priceFormat = NumberFormat.getInstance();
    /**
     * Photo width and height in pixels, applied to every page.
     */
    private int targetW, targetH;

    public MarketPlaceFeaturedAdapter(Context context, Cursor cursor, int targetW, int targetH) {
        this.context = context;
        cursorAdapter = new InternalCursorAdapter(context, cursor, 0);
        this.targetW = targetW;
        this.targetH = targetH;
    }

    public void swapCursor(Cursor cursor) {
        cursorAdapter.swapCursor(cursor);
        // notifyDataSetChanged, together with getItemPosition returning POSITION_NONE, makes the
        // pager drop its existing pages and rebuild them from the new cursor.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // CursorAdapter reports 0 while it holds no cursor, so the pager then shows no pages.
        return cursorAdapter.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so no page view survives a data refresh.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(2131493095, container, false);

        ImageView photo = (ImageView) view.findViewById(2131297043);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView price = (TextView) view.findViewById(2131297071);

        ViewGroup.LayoutParams params = photo.getLayoutParams();
        params.width = targetW;
        params.height = targetH;
        photo.setLayoutParams(params);

        // If the cursor cannot move to the position, the page keeps its inflated defaults. It is
        // still added to the container so that destroyItem can later remove it.
        Cursor cursor = cursorAdapter.getCursor();
        if (cursor.moveToPosition(position)) {
            String mediaJason = cursor.getString(cursor.getColumnIndexOrThrow("media"));
            String photoUrl = "";
            try {
                JSONObject object = new JSONObject(mediaJason);
                photoUrl = JSONUtils.getString(object, "photo", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Glide.with(context).load(photoUrl).into(photo);
            title.setText(cursor.getString(cursor.getColumnIndex("title")));

            String marketPlace = cursor.getString(cursor.getColumnIndex("market"));
            // The price needs no clearing here because every page is freshly inflated.
            if(!marketPlace.equals("")){
                try {
                    JSONTokener tokener = new JSONTokener(marketPlace);
                    Object mp = tokener.nextValue();
                    if (mp instanceof JSONObject) {
                        float p = (float) JSONUtils.getDouble((JSONObject) mp, "price", 0);
                        price.setText(context.getString(2131756014) + " " + priceFormat.format(p));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key returned by instantiateItem is the view itself.
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view added in instantiateItem, using the key the pager hands back.
        container.removeView((View) object);
    }

    /**
     * Serves only as a holder for the cursor. Pages are built in instantiateItem, so this adapter
     * never calls newView or bindView.
     */
    class InternalCursorAdapter extends CursorAdapter {
        public InternalCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

        }
    }
}
