/*
 * Shows cursor rows of packages as cards with a thumbnail, a name and a price. A tap reports the
 * card's packageid to the hosting context through ShopCallback.onPackageClicked. View type 333
 * gets this card layout and other types go to CursorRecyclerAdapter. Unlike the frame, pattern and
 * sticker adapters, it leaves the icon at its layout size.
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
import com.velderex.mobile.callback.ShopCallback;
import com.velderex.mobile.utils.Utils;

public class ShopPackageAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;

    public ShopPackageAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only this view type yields a holder the bind step fills; others come from the superclass
        // and are skipped by the instanceof check.
        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(2131493050, parent, false);
            return (VH) new ViewHolder(v);
        }
        return (VH) super.onCreateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ShopPackageAdapter.ViewHolder) {
            ViewHolder itemViewHolder = (ViewHolder) viewHolder;
            String thumb = cursor.getString(cursor.getColumnIndex("packagethumb"));
            Glide.with(context).load(thumb).into(itemViewHolder.icon);
            String packageName = cursor.getString(cursor.getColumnIndex("packagename"));
            itemViewHolder.name.setText(packageName);
            // Stored so the click listener, built once per holder, sends the package of the row
            // currently bound.
            itemViewHolder.packageId = cursor.getString(cursor.getColumnIndex("packageid"));
            // The price column must be non-null: "0" shows the fixed resource string, and anything
            // else goes through Utils.thousandFormat.
            String vPrice = cursor.getString(cursor.getColumnIndex("price"));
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
        String packageId;
        ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(2131296459);
            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            // The context must implement ShopCallback for the cast in the tap handler to succeed.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onPackageClicked(packageId);
                }
            });
        }
    }
}
