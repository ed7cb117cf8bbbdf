/*
 * Shows cursor rows of patterns as square cards with a thumbnail, a name, a price and an indicator
 * that is visible only while the pattern is not bought. A tap reports the card's patternid through
 * ShopCallback.onPatternClicked on the hosting context. View type 333 gets this card layout and
 * other types go to CursorRecyclerAdapter. Icon and indicator share one square size, computed once
 * in the constructor.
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

public class ShopPatternAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public ShopPatternAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // Display width minus four paddings, divided by three and rounded: with a 720-pixel
        // display and 8-pixel padding, (720 - 32) / 3 = 229.33, rounded to 229.
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - padding * 4;
        targetSize = Math.round(targetSize / 3.0f);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only holders created here are bound; the superclass's holders fail the instanceof check
        // in onBindViewHolder.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493050, parent, false);
            return (VH) new ViewHolder(v);
        }
        return (VH) super.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ShopPatternAdapter.ViewHolder) {
            ViewHolder itemViewHolder = (ViewHolder) viewHolder;
            String thumb = cursor.getString(cursor.getColumnIndex("patternthumb"));
            Glide.with(context).load(thumb).into(itemViewHolder.icon);
            String patternName = cursor.getString(cursor.getColumnIndex("patternname"));
            itemViewHolder.name.setText(patternName);
            // Stored on the holder so the tap handler sends the pattern of the row currently
            // bound.
            itemViewHolder.patternId = cursor.getString(cursor.getColumnIndex("patternid"));
            // price must be non-null; "0" shows the fixed resource string, and any other value
            // goes through Utils.thousandFormat.
            String price = cursor.getString(cursor.getColumnIndex("price"));
            if(price.equals("0")){
                itemViewHolder.price.setText(context.getString(2131755595));
            }else {
                itemViewHolder.price.setText(Utils.thousandFormat(price));
            }
            // The bought column must hold an integer string; only 1 hides the indicator and any
            // other number shows it. Visibility is set on both branches because holders are
            // recycled and may carry the previous row's state.
            int bought = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bought")));
            if(bought == 1){
                itemViewHolder.imgIndicator.setVisibility(View.GONE);
            }
            else {
                itemViewHolder.imgIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView icon,imgIndicator;
        TextView name,price;
        String patternId;
        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            imgIndicator = (ImageView) itemView.findViewById(2131296789);
            cardView = (CardView) itemView.findViewById(2131296459);
            // The hosting context must implement ShopCallback for the cast to succeed on tap.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onPatternClicked(patternId);
                }
            });
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;

            // The indicator gets the same square as the icon.
            ViewGroup.LayoutParams layoutParamsIndicator = imgIndicator.getLayoutParams();
            layoutParamsIndicator.width = targetSize;
            layoutParamsIndicator.height = targetSize;
        }
    }
}
