/*
 * Shows cursor rows of sticker categories as square cards with a thumbnail, a name and a price. A
 * tap passes the row's stcatid to the hosting context's onStickerDetailClicked. View type 333 gets
 * this card layout; other types are built by CursorRecyclerAdapter and skipped when binding. The
 * icon square is computed once in the constructor from the display width.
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
import com.velderex.mobile.utils.Utils;

public class ShopStickerAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public ShopStickerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // Same sizing as the other shop grids: display width minus four paddings, divided by three
        // and rounded.
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - padding * 4;
        targetSize = Math.round(targetSize / 3.0f);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other view type comes from the superclass and is ignored by onBindViewHolder's
        // instanceof check.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493050, parent, false);
            return (VH) new ViewHolder(v);
        }
        return (VH) super.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ShopStickerAdapter.ViewHolder) {
            ViewHolder itemViewHolder = (ViewHolder) viewHolder;
            // The cursor must provide stcatthumb, stcatname, stcatid and price columns; their
            // indexes are looked up by name on each bind.
            String thumb = cursor.getString(cursor.getColumnIndex("stcatthumb"));
            Glide.with(context).load(thumb).into(itemViewHolder.icon);
            String categoryName = cursor.getString(cursor.getColumnIndex("stcatname"));
            itemViewHolder.name.setText(categoryName);
            String vPrice = cursor.getString(cursor.getColumnIndex("price"));
            // Kept on the holder so the tap handler, created once, reports the category currently
            // bound.
            itemViewHolder.stickerId = cursor.getString(cursor.getColumnIndex("stcatid"));
            // price must be non-null; "0" shows the fixed resource string, and other values go
            // through Utils.thousandFormat.
            if(vPrice.equals("0")){
                itemViewHolder.price.setText(context.getString(2131755595));
            }
            else {
                itemViewHolder.price.setText(Utils.thousandFormat(vPrice));
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView icon;
        TextView name,price;
        String stickerId;
        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            cardView = (CardView) itemView.findViewById(2131296459);
            // Requires the hosting context to implement ShopCallback.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onStickerDetailClicked(stickerId);
                }
            });
            // Adjusted once at creation, so recycled cards keep the same square icon.
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;
        }
    }
}
