/*
 * Binds a list of JSON objects to cards for one of three shop item kinds, picked once by
 * contentType: 5 for packages, 2 for patterns and 6 for stickers. swapAdapter replaces the list
 * and appendAdapterDataset extends it, and each then refreshes the view with notifyDataSetChanged.
 * onCreateViewHolder inflates the same card layout for every kind and wraps it in the matching
 * holder. onBindViewHolder then reads that kind's keys from the object at the position. Each
 * holder keeps the bound item's id and reports card clicks to the hosting Context, which must
 * implement ShopCallback.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericJSONArrayAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Held by reference: a non-null list passed to the constructor is the same list that
     * swapAdapter and appendAdapterDataset clear and extend.
     */
    private ArrayList<JSONObject> jsonArray;
    private int contentType;
    /**
     * Edge length in pixels of the square thumbnail and indicator images in pattern and sticker
     * cards. It is set once at construction.
     */
    private int targetSize;

    public GenericJSONArrayAdapter(Context context, ArrayList<JSONObject> jsonArray, int contentType) {

        this.context = context;
        if (jsonArray == null)
            this.jsonArray = new ArrayList<>();
        else
            this.jsonArray = jsonArray;
        this.contentType = contentType;

        int padding = context.getResources().getDimensionPixelSize(2131165571);
        // Takes the display width less four paddings, divides it by three and rounds it. For
        // example, width 1080 and padding 24 give 1080 - 96 = 984, and 984 / 3 = 328.
        targetSize = VeldeRexApp.sDisplayWidth - (4 * padding);
        targetSize = Math.round(targetSize / 3f);

    }

    /**
     * The list is cleared before parsing starts. A JSONException part way through leaves only the
     * entries read so far and skips the notify. On success the list holds the array's objects in
     * order.
     */
    public void swapAdapter(JSONArray jsonArray) {
        this.jsonArray.clear();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                this.jsonArray.add(jsonArray.getJSONObject(i));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the array's objects after the current ones. Any exception stops the loop, but entries
     * added before it stay, and the view is notified either way.
     */
    public void appendAdapterDataset(JSONArray appendJsonArray) {

        try {
            for (int i = 0; i < appendJsonArray.length(); i++) {
                jsonArray.add(appendJsonArray.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                2131493050, parent, false);

        // The holder type follows contentType, not viewType, so every row in one adapter uses the
        // same holder class.
        switch (contentType) {
            case 5:
                return new PackageViewHolder(view);
            case 2:
                return new PatternViewHolder(view);
            case 6:
                return new StickerViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {

            // Both contentType and the holder class are checked below, so a holder of another kind
            // is left unbound.
            JSONObject itemContent = jsonArray.get(position);

            if (contentType == 6) {

                if (holder instanceof StickerViewHolder) {

                    StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                    //Thumbnail:
                    Glide.with(context)
                            .load(itemContent.getString("stcatthumb"))
                            .into(stickerViewHolder.icon);

                    //Indicator:
                    if (Integer.parseInt(itemContent.getString("bought")) == 1) {
                        // A bought value of 1 hides the indicator, and any other integer shows it.
                        stickerViewHolder.indicator.setVisibility(View.GONE);
                    } else {
                        stickerViewHolder.indicator.setVisibility(View.VISIBLE);
                    }

                    //Name:
                    stickerViewHolder.name.setText(itemContent.getString("stcatname"));

                    //ID:
                    stickerViewHolder.stickerId = itemContent.getString("stcatid");

                    //Price:
                    stickerViewHolder.vPrice = itemContent.getString("price");
                    // For stickers, a price of "0" or an empty string shows the fixed resource
                    // text. Any other value is shown as given, without the thousand formatting
                    // used for packages and patterns. The raw price is also kept on the holder as
                    // vPrice.
                    if(stickerViewHolder.vPrice.equals("0") || stickerViewHolder.vPrice.equals("")) {
                        stickerViewHolder.price.setText(context.getString(2131755595));
                    } else {
                        stickerViewHolder.price.setText(stickerViewHolder.vPrice);
                    }
                }

            } else if (contentType == 5) {

                if (holder instanceof PackageViewHolder) {

                    PackageViewHolder packageViewHolder = (PackageViewHolder) holder;

                    //Thumbnail:
                    Glide.with(context)
                            .load(itemContent.getString("packagethumb"))
                            .into(packageViewHolder.icon);

                    //Name:
                    packageViewHolder.name.setText(itemContent.getString("packagename"));

                    //ID:
                    packageViewHolder.packageId = itemContent.getString("packageid");

                    //Price:
                    String pPrice = itemContent.getString("price");
                    // Only the exact string "0" selects the fixed resource text; any other value
                    // goes through Utils.thousandFormat.
                    if(pPrice.equals("0")) {
                        packageViewHolder.price.setText(context.getString(2131755595));
                    } else
                        packageViewHolder.price.setText(Utils.thousandFormat(pPrice));
                }

            } else if (contentType == 2) {
                if (holder instanceof PatternViewHolder) {

                    PatternViewHolder patternViewHolder = (PatternViewHolder) holder;

                    //Thumbnail:
                    Glide.with(context)
                            .load(itemContent.getString("patternthumb"))
                            .into(patternViewHolder.icon);

                    //Name:
                    patternViewHolder.name.setText(itemContent.getString("patternname"));

                    //ID:
                    patternViewHolder.patternId = itemContent.getString("patternid");

                    //Price:
                    String pPrice = itemContent.getString("price");
                    if(pPrice.equals("0")) {
                        patternViewHolder.price.setText(context.getString(2131755595));
                    } else
                        patternViewHolder.price.setText(Utils.thousandFormat(pPrice));

                    //Indicator:
                    if (Integer.parseInt(itemContent.getString("bought")) == 1) {
                        // As with stickers, bought equal to 1 hides the indicator image and any
                        // other integer shows it.
                        patternViewHolder.imgIndicator.setVisibility(View.GONE);
                    } else {
                        patternViewHolder.imgIndicator.setVisibility(View.VISIBLE);
                    }

                }
            }

        } catch (JSONException e) {
            // A missing or mistyped key stops binding at that field. Fields set earlier in the
            // same branch keep their new values, and later ones keep whatever the recycled holder
            // showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.size();
    }

    /**
     * Pattern card. The click reports patternId, which onBindViewHolder sets on every bind, so a
     * recycled holder reports the item it currently shows.
     */
    public class PatternViewHolder extends RecyclerView.ViewHolder {

        String patternId;
        TextView name, price;
        ImageView icon, imgIndicator;

        CardView cardView;

        PatternViewHolder(View itemView) {

            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);
            imgIndicator = (ImageView) itemView.findViewById(2131296789);

            cardView = (CardView) itemView.findViewById(2131296459);
            // context is the adapter's constructor argument and is cast on each click, so it must
            // implement ShopCallback or the click throws ClassCastException.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onPatternClicked(patternId);
                }
            });

            // The existing layout params are changed in place to make the thumbnail and indicator
            // targetSize squares. The holder is new here, so the sizes apply when it is first laid
            // out.
            ViewGroup.LayoutParams imgLayout = icon.getLayoutParams();
            imgLayout.width = targetSize;
            imgLayout.height = targetSize;

            ViewGroup.LayoutParams indicatorLayout = imgIndicator.getLayoutParams();
            indicatorLayout.width = targetSize;
            indicatorLayout.height = targetSize;

        }

    }

    /**
     * Package card. Unlike the other two holders, it keeps the layout's own image size and has no
     * bought indicator.
     */
    public class PackageViewHolder extends RecyclerView.ViewHolder {

        String packageId;
        CardView cardView;
        ImageView icon;
        TextView name, price;

        PackageViewHolder(View itemView) {

            super(itemView);

            cardView = (CardView) itemView.findViewById(2131296459);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ShopCallback) context).onPackageClicked(packageId);

                }
            });
        }
    }

    /**
     * Sticker card. vPrice keeps the last bound price string, and clicks report stickerId through
     * onStickerDetailClicked.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder {

        String stickerId;
        TextView name, price;
        String vPrice;
        ImageView icon, indicator;

        CardView cardView;

        StickerViewHolder(View itemView) {

            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.title);
            price = (TextView) itemView.findViewById(2131297071);

            indicator = (ImageView) itemView.findViewById(2131296789);

            cardView = (CardView) itemView.findViewById(2131296459);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ShopCallback) context).onStickerDetailClicked(stickerId);
                }
            });

            // Sized the same way as in PatternViewHolder, with both images made targetSize
            // squares.
            ViewGroup.LayoutParams imgLayout = icon.getLayoutParams();
            imgLayout.width = targetSize;
            imgLayout.height = targetSize;

            ViewGroup.LayoutParams indicatorLayout = indicator.getLayoutParams();
            indicatorLayout.width = targetSize;
            indicatorLayout.height = targetSize;
        }
    }
}
