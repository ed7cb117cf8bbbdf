/*
 * Shows credit top-up packages from a cursor as cards in a RecyclerView. Each card shows the base
 * credit, any bonus, their total and an optional best-deal banner. onBindViewHolder parses the
 * cursor row into the ViewHolder. A card tap tags an analytics purchase event, builds people and
 * revenue JSON, and hands the item, total credit and those maps to the fragment through
 * TopUpMCCallback.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.mobile.R;
import com.velderex.mobile.callback.TopUpMCCallback;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TopUpMCAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter {

    private Fragment fragment;
    private Context mContext;

    /**
     * The fragment is cast to TopUpMCCallback on every card tap, so it must implement that
     * interface or the tap throws ClassCastException.
     */
    public TopUpMCAdapter(Context context, Cursor c, int flags, Fragment fragment) {
        super(context, c);
        mContext = context;
        this.fragment = fragment;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(2131493108, parent, false);
        // An unchecked cast: it holds only when VH is this ViewHolder or one of its supertypes.
        return (VH) new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor c) {
        // Only holders of this adapter's own ViewHolder type are bound; any other holder is left
        // untouched.
        if (viewHolder instanceof TopUpMCAdapter.ViewHolder) {
            ViewHolder vh = (ViewHolder) viewHolder;

            // Credits are stored as strings and parsed with parseInt, so a non-numeric value
            // throws NumberFormatException. The total shown in mValue is their sum; for example,
            // credit 1000 and bonus 200 gives 1200.
            int value = Integer.parseInt(c.getString(c.getColumnIndex("credit")));
            int bonus = Integer.parseInt(c.getString(c.getColumnIndex("bonus_credit")));

            vh.totalCredit = value + bonus;

            vh.mCredit.setText(Utils.thousandFormat(value));
            // The bonus text is cleared when the bonus is zero or less, so a recycled card does
            // not keep the bonus from an earlier row.
            if(bonus > 0) {
                vh.mBonusCredit.setText(" + " + Utils.thousandFormat(bonus));
            }
            else {
                vh.mBonusCredit.setText("");
            }


            // Kept for the analytics payloads built in onClick.
            vh.strValue = c.getString(c.getColumnIndexOrThrow("nominal"));
            vh.sku = c.getString(c.getColumnIndexOrThrow("sku"));
            vh.currency = c.getString(c.getColumnIndexOrThrow("currency"));

            vh.mValue.setText("" + Utils.thousandFormat(vh.totalCredit));
            vh.mName.setText(c.getString(c.getColumnIndex("name")));
            vh.item = c.getString(c.getColumnIndex("item"));

            vh.best_deal = c.getString(c.getColumnIndex("best_deal"));
            // "0" hides the banner and sets one icon. Any other value shows the banner and the
            // other icon.
            if(vh.best_deal.equals("0")) {
                vh.mBanner.setVisibility(View.GONE);
                vh.mIcon.setImageResource(2131231428);
            }
            else {
                vh.mBanner.setVisibility(View.VISIBLE);
                vh.mIcon.setImageResource(2131231426);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mCredit;
        TextView mBonusCredit;
        TextView mValue;
        TextView mName;
        CardView cardView;
        ImageView mBanner;
        ImageView mIcon;
        int totalCredit;
        String item;
        String sku;
        String currency;
        String strValue;

        String best_deal;

        ViewHolder(View v) {
            super(v);

            mCredit = (TextView) v.findViewById(R.id.tvCredit);
            mBonusCredit = (TextView) v.findViewById(R.id.tvCreditBonus);
            mValue = (TextView) v.findViewById(R.id.tvValue);
            mName = (TextView) v.findViewById(R.id.name);
            cardView = (CardView) v.findViewById(R.id.cv);
            mBanner = (ImageView) v.findViewById(R.id.banner);

            mIcon = (ImageView) v.findViewById(R.id.icon);

            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == cardView) {
                AnalyticsParams gaParams = new AnalyticsParams();
                gaParams.put("Item Name", item);
                gaParams.put("Item ID", sku);
                gaParams.put("Item Type", "Mix Credit");
                // This event always reports the price as "0"; the actual nominal value goes into
                // peopleParams.
                gaParams.put("Item Price", "0");
                AnalyticsUtils.tagEvent(gaParams, AnalyticsUtils.EVENT_PURCHASED, null);

                // Passed to the callback empty.
                HashMap<String, Object> mixpanelParams = new HashMap<>();
                JSONObject peopleParams = new JSONObject();
                JSONObject revenueParams = new JSONObject();

                try {
                    peopleParams.put("Item Type", "MixCredit");
                    peopleParams.put("Item Price", strValue);
                    peopleParams.put("Currency", currency);

                    revenueParams.put("Item Name", item);
                    revenueParams.put("Item ID", sku);
                    // Today's date, formatted month/day/year in the default locale.
                    revenueParams.put("Date of Last Purchased", new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime()));

                } catch (JSONException e) {
                    // A JSON failure is only logged, and the callback still runs with whatever
                    // keys were already put.
                    e.printStackTrace();
                }

                ((TopUpMCCallback) fragment).onPaymentClicked(item, totalCredit, mixpanelParams, peopleParams, revenueParams);
            }
        }
    }
}
