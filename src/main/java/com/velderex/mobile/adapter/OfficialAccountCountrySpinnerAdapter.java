/*
 * Supplies country names to a spinner from a private copy of an OfficialAccountCountry list.
 * getView shows each item's name, but getItem returns its mcc value rather than the object, so
 * code reading the selection gets that value. getItemId is simply the position. updateItem
 * replaces the whole list and notifies the spinner.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.mobile.model.OfficialAccountCountry;

import java.util.ArrayList;
import java.util.List;

public class OfficialAccountCountrySpinnerAdapter extends BaseAdapter {
    private Context mContext;
    private List<OfficialAccountCountry> mListItem;

    public OfficialAccountCountrySpinnerAdapter(Context mContext, List<OfficialAccountCountry> listItem) {
        this.mContext = mContext;
        // The list is copied, so later changes to the caller's list are not seen until updateItem
        // is called. A null list throws NullPointerException from addAll.
        mListItem = new ArrayList<>();
        mListItem.addAll(listItem);
    }

    @Override
    public int getCount() {
        return mListItem.size();

    }

    @Override
    public Object getItem(int i) {
        return mListItem.get(i).getMcc();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // The row is inflated and its TextView cached in the tag only when no convertView is
        // passed in. Recycled views reuse the tagged holder.
        if (convertView == null) {
            convertView = inflater.inflate(2131493056, null);
            holder = new ViewHolder();
            holder.txtCountry = (TextView) convertView.findViewById(2131296571);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OfficialAccountCountry item = mListItem.get(i);
        holder.txtCountry.setText(item.getName());
        return convertView;
    }

    public void updateItem(List<OfficialAccountCountry> officialAccountCountries) {
        // The list is cleared first, so the new list replaces the old one instead of being
        // appended to it.
        mListItem.clear();
        mListItem.addAll(officialAccountCountries);

        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView txtCountry;

        private ViewHolder() {}
    }
}
