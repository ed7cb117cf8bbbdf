/*
 * Lists frame categories from a database cursor as square cards showing the category image and
 * name. Holders are built only for view type 333, and other types fall back to the base cursor
 * adapter. Binding copies the categoryid column into the holder, and tapping the card hands that
 * id to the hosting SimplifiedFrameShopCallback as a frame detail request.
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
import com.velderex.mobile.callback.SimplifiedFrameShopCallback;

/**
 * Cursor backed adapter showing frame categories in a three column grid.
 * @see  CursorRecyclerAdapter
 */
public class SimplifiedShopFrameAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Context context;
    private int targetSize;


    public SimplifiedShopFrameAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        int padding = context.getResources().getDimensionPixelSize(2131165571);
        targetSize = VeldeRexApp.sDisplayWidth - (padding * 4);
        // Example: a 1080 px width and 12 px padding give (1080 - 48) / 3 = 344 px per card image.
        targetSize = Math.round(targetSize / 3.0f);
        // Stable ids let RecyclerView match rows across cursor changes by id rather than by
        // position.
        setHasStableIds(true);
    }


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 333) {
            View v = LayoutInflater.from(parent.getContext()).inflate(2131493050, parent, false);
            return (VH) new ViewHolder(v);
        }
        return (VH) super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {


        if (viewHolder instanceof SimplifiedShopFrameAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) viewHolder;

            Glide.with(context)
                    .load(cursor.getString(cursor.getColumnIndex("image")))
                    .into(vh.icon);

            vh.name.setText(cursor.getString(cursor.getColumnIndex("categoryname")));
            // The category id goes into a field named frameId, and the click listener sends it on
            // unchanged.
            vh.frameId = cursor.getString(cursor.getColumnIndex("categoryid"));

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        TextView price;
        String frameId;
        CardView cardView;


        ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            // categories have no price of their own
            price.setVisibility(View.GONE);

            cardView = (CardView) itemView.findViewById(2131296459);

            // The cast needs the hosting context to implement SimplifiedFrameShopCallback. frameId
            // is read at tap time, so it is the id from the latest bind.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SimplifiedFrameShopCallback)context).onFrameDetailClicked(frameId);
                }
            });

                ViewGroup.LayoutParams params = icon.getLayoutParams();
                params.width = targetSize;
                params.height = targetSize;



        }
    }

}
