/*
 * Shows cursor rows of frame categories as square cards with an image, a name and a hidden price.
 * A tap passes the row's categoryid to the hosting context's onFrameDetailClicked. Only view type
 * 333 gets this adapter's card; other types are left to CursorRecyclerAdapter, and binding fills
 * only holders of this class.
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

public class ShopFrameAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;

    public ShopFrameAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // Same square as the other shop grids: display width minus four paddings, divided by three
        // and rounded.
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - padding * 4;
        targetSize = Math.round(targetSize / 3.0f);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other view type is built by the superclass, and onBindViewHolder skips those holders
        // through its instanceof check.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493050, parent, false);
            return (VH) new ViewHolder(v);
        }
        return (VH) super.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ShopFrameAdapter.ViewHolder) {
            ViewHolder itemViewHolder = (ViewHolder) viewHolder;
            // Column indexes are looked up by name on every bind, so the cursor must include
            // image, categoryname and categoryid.
            String thumb = cursor.getString(cursor.getColumnIndex("image"));
            Glide.with(context).load(thumb).into(itemViewHolder.icon);
            String categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
            itemViewHolder.name.setText(categoryName);
            // Stores the category id in frameId; that is the value the click sends.
            itemViewHolder.frameId = cursor.getString(cursor.getColumnIndex("categoryid"));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView icon;
        TextView name,price;
        String frameId;
        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            // The price view is hidden on every category card.
            price.setVisibility(View.GONE);
            cardView = (CardView) itemView.findViewById(2131296459);
            // Requires the context to implement ShopCallback; frameId is read at tap time, so it
            // matches the row last bound.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onFrameDetailClicked(frameId);
                }
            });
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = targetSize;
            layoutParams.height = targetSize;
        }
    }
}
