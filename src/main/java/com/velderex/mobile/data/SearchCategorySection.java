/*
 * Feeds one frame shop category into a sectioned RecyclerView: a header with the category name and
 * one square card per frame. The constructor reads the category JSON once. Binding then reads each
 * frame's thumb, bought flag, name, id and price by position. Each item holder keeps its bound
 * frame's id. A click forwards that id, with the section's category id, to the hosting context,
 * which must implement one of two shop callbacks.
 */
package com.velderex.mobile.data;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.callback.ShopCallback;
import com.velderex.mobile.callback.SimplifiedFrameShopCallback;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategorySection extends StatelessSection {

    /**
     * Side length in pixels of each frame image, a third of the display width; at 1080 px wide
     * that is 360.
     */
    int targetSize;
    String title;
    String categoryId;
    Context context;
    JSONArray framesList;

    public SearchCategorySection(Context context, JSONObject data) {
        // Passes the two layout resource ids the section inflates for its header and its items.
        super(2131493051, 2131493050);
        this.context = context;
        targetSize = VeldeRexApp.sDisplayWidth / 3;

        try {
            title = data.getString("categoryname");
            // The int id is turned into a string because the click callbacks take string ids.
            categoryId = data.getInt("categoryid") + "";
            framesList = data.getJSONArray("frames");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getContentItemsTotal() {
        // The frame count is the length of the "frames" array read in the constructor.
        return framesList.length();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            try{
                Glide.with(context).load(framesList.getJSONObject(position).getString("framethumb")).into(itemHolder.icon);

                // "bought" is read as a string and then parsed, so both 1 and "1" in the JSON hide
                // the indicator, and any other number shows it.
                if(Integer.parseInt(framesList.getJSONObject(position).getString("bought"))==1){
                    itemHolder.indicator.setVisibility(View.GONE);
                }else{
                    itemHolder.indicator.setVisibility(View.VISIBLE);
                }

                itemHolder.name.setText(framesList.getJSONObject(position).getString("framename"));
                // The id and price are saved on the holder because the click listener, made once
                // per holder, reads frameId at tap time. Rebinding a recycled holder overwrites
                // them.
                itemHolder.frameId = framesList.getJSONObject(position).getString("frameid");
                itemHolder.vPrice = framesList.getJSONObject(position).getString("price");

                // a price of "0" or no price shows the free label
                if(itemHolder.vPrice.equals("0")||itemHolder.vPrice.equals("")){
                    itemHolder.price.setText(context.getString(2131755595));
                }else{
                    itemHolder.price.setText(itemHolder.vPrice);
                }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // The header shows only the title read in the constructor.
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.categoryTitle.setText(title);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView indicator;
        TextView  name,price;
        CardView cardView;

        String frameId;
        String vPrice;

        ItemViewHolder(View itemView) {
            super(itemView);
            icon     = (ImageView) itemView.findViewById(R.id.image);
            name     = (TextView)  itemView.findViewById(R.id.title);
            price    = (TextView)  itemView.findViewById(R.id.tv_price);
            indicator  = (ImageView)  itemView.findViewById(R.id.im_indicator);
            cardView = (CardView)  itemView.findViewById(R.id.card_view);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host context must implement SimplifiedFrameShopCallback or ShopCallback.
                    // The first is checked, and any other context makes the cast to ShopCallback
                    // throw ClassCastException.
                    if(context instanceof SimplifiedFrameShopCallback){
                        ((SimplifiedFrameShopCallback)context).onFrameClicked(frameId,categoryId);
                    }else{
                        ((ShopCallback)context).onFrameClicked(frameId,categoryId);
                    }
                }
            });

            // The layout params are changed in place before the view is laid out, so the image and
            // the indicator both become targetSize squares.
            ViewGroup.LayoutParams imageParams = icon.getLayoutParams();
            imageParams.width = targetSize;
            imageParams.height = targetSize;

            ViewGroup.LayoutParams indicatorParam = indicator.getLayoutParams();
            indicatorParam.width = targetSize;
            indicatorParam.height = targetSize;
        }
    }
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView categoryTitle;

        public HeaderViewHolder(View view) {
            super(view);
            categoryTitle = (TextView) view.findViewById(R.id.tv_title);
        }
    }
}
