/*
 * Shows one kind of shop item per adapter: patterns, frame categories, sticker categories or
 * packages, chosen by flag. The flag decides which cursor columns onBindViewHolder reads and which
 * id field of the holder it fills. It also decides which ShopCallback method the holder's click
 * handler calls with that id, so the bind and click cases must agree. For packages the holder
 * resizes its image and card when it is created. Images load with Glide and are cleared when a
 * holder is recycled.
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
import com.velderex.mobile.R;
import com.velderex.mobile.callback.ShopCallback;
import com.velderex.mobile.utils.FileCache;

import java.io.File;

public class ShopAdapter<VH extends RecyclerView.ViewHolder > extends CursorRecyclerAdapter {
    /**
     * Values of flag that select the item kind.
     */
    private final int FLAG_FRAME = 1;
    private final int FLAG_PATTERN = 2;
    private final int FLAG_PACKAGE = 5;
    private final int FLAG_STICKER = 6;
    private final int FLAG_FILTER = 7;

    private Context mContext;
    /**
     * Read during binding, on each click, and once in each ViewHolder constructor; holders created
     * before a change keep the sizing of the old value.
     */
    int flag;

    public ShopAdapter(Context context, Cursor dataset,int flag){
        super(context, dataset);
        mContext = context;
        this.flag = flag;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same inflated card and holder; unlike the other two adapters,
        // none is passed to the base class.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(2131493184, parent, false);
        return  (VH) new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if(holder instanceof ShopAdapter.ViewHolder) {
            ViewHolder mHolder = (ViewHolder) holder;

            // The flag, not the cursor, decides which columns are read; a value with no case here
            // binds nothing.
            switch (flag){
                case FLAG_PATTERN:
                    Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("patternthumb")))
                            .into(mHolder.icon);
                    mHolder.title.setText(cursor.getString(cursor.getColumnIndex("patternname")));
                    mHolder.patternId = cursor.getString(cursor.getColumnIndex("patternid"));

                    // The indicator shows while no cached file exists for the pattern's file name
                    // and hides once one does.
                    FileCache fileCache = new FileCache(mContext);
                    File file = fileCache.getFile(cursor.getString(cursor.getColumnIndex("patternfile")));
                    if(file.exists()){
                        mHolder.imgIndicator.setVisibility(View.GONE);
                    }else{
                        mHolder.imgIndicator.setVisibility(View.VISIBLE);
                    }

                    // A price of exactly "0" shows a fixed string resource instead of the number;
                    // any other value, such as "1.99", is shown as stored.
                    if(cursor.getString(cursor.getColumnIndex("price")).equals("0")){
                        mHolder.price.setText(context.getString(2131755595));
                    }else{
                        mHolder.price.setText(cursor.getString(cursor.getColumnIndex("price")));
                    }

                    break;

                case FLAG_FRAME:
                    Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("image")))
                            .into(mHolder.icon);
                    mHolder.title.setText(cursor.getString(cursor.getColumnIndex("categoryname")));
                    mHolder.frameCategoryId = cursor.getString(cursor.getColumnIndex("categoryid"));
                    // Frame categories have no price, so the price view is hidden. The other cases
                    // never set it visible again, which relies on flag staying the same for every
                    // row.
                    mHolder.price.setVisibility(View.GONE);
                    break;

                case FLAG_STICKER:
                    Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("stcatthumb")))
                            .into(mHolder.icon);
                    mHolder.title.setText(cursor.getString(cursor.getColumnIndex("stcatname")));
                    mHolder.stickerCategoryId = cursor.getString(cursor.getColumnIndex("stcatid"));
                    if(cursor.getString(cursor.getColumnIndex("price")).equals("0")){
                        mHolder.price.setText(context.getString(2131755595));
                    }else{
                        mHolder.price.setText(cursor.getString(cursor.getColumnIndex("price")));
                    }
                    break;

                case FLAG_PACKAGE:
                    Glide.with(mContext).load(cursor.getString(cursor.getColumnIndex("packagethumb")))
                            .into(mHolder.icon);
                    mHolder.title.setText(cursor.getString(cursor.getColumnIndex("packagename")));
                    mHolder.packageId = cursor.getString(cursor.getColumnIndex("packageid"));
                    if(cursor.getString(cursor.getColumnIndex("price")).equals("0")){
                        mHolder.price.setText(context.getString(2131755595));
                    }else{
                        mHolder.price.setText(cursor.getString(cursor.getColumnIndex("price")));
                    }
                    break;
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if(holder instanceof ShopAdapter.ViewHolder) {
            // Cancels any pending load into this image and releases the loaded one, so a slow
            // request for an old row cannot land in the reused view.
            Glide.clear(((ViewHolder) holder).icon);
        }
    }

    public class ViewHolder extends  RecyclerView.ViewHolder implements View.OnClickListener {


        ImageView icon,imgIndicator;
        TextView title,price;
        CardView cardview;
        String patternId, frameCategoryId, stickerCategoryId, packageId;

        ViewHolder(View view){
            super(view);
            icon = (ImageView)view.findViewById(R.id.image);
            imgIndicator = (ImageView)view.findViewById(R.id.img_indicator);
            title = (TextView)view.findViewById(R.id.title);
            price = (TextView) view.findViewById(R.id.price);
            cardview = (CardView)view.findViewById(R.id.cardview);
            // The whole card is the click target.
            cardview.setOnClickListener(this);

            // Package cards take their image width and height from dimension resources, and the
            // card gets the same width as the image; other kinds keep the layout's sizes.
            if(flag == FLAG_PACKAGE){
                int widthPackage = mContext.getResources().getDimensionPixelSize(2131165498);
                ViewGroup.LayoutParams ivParams = icon.getLayoutParams();
                ivParams.width = widthPackage;
                ivParams.height = mContext.getResources().getDimensionPixelSize(2131165443);
                cardview.getLayoutParams().width = widthPackage;
            }
        }

        @Override
        public void onClick(View v) {
            // Uses the flag at click time and the id its matching bind case stored. The inherited
            // context must implement ShopCallback or the cast throws ClassCastException.
            switch (flag){
                case FLAG_PATTERN:
                    ((ShopCallback)context).onPatternClicked(patternId);
                    break;

                case FLAG_FRAME:
                    ((ShopCallback)context).onFrameDetailClicked(frameCategoryId);
                    break;

                case FLAG_STICKER:
                    ((ShopCallback)context).onStickerDetailClicked(stickerCategoryId);
                    break;

                case FLAG_PACKAGE:
                    ((ShopCallback)context).onPackageClicked(packageId);
                    break;
            }
        }
    }

}
