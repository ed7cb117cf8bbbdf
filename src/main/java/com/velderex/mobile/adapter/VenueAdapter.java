/*
 * Lists venues from a JSONArray, showing each venue's name and, if the location has one, its
 * address. A row tap goes from the holder to the adapter's inner listener, which forwards it to
 * the listener set by setVenueClickedListener. Because of this, the outer listener can be set or
 * changed after rows are bound. setVenues does not notify the adapter, so the caller must.
 */
package com.velderex.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name, address;
        private VenueClickedListener listener;
        private JSONObject objVenue;

        ViewHolder(View view) {
            super(view);
            this.name = (TextView) view.findViewById(R.id.title);
            this.address = (TextView) view.findViewById(R.id.address);
            view.setOnClickListener(this);
        }

        /**
         * objVenue is set before parsing, so a tap still delivers the object even when parsing
         * throws. If name succeeds but location is missing, the address keeps whatever text it
         * showed before.
         */
        public void setVenue(JSONObject venue) {
            objVenue = venue;
            try {
                name.setText(venue.getString("name"));
                JSONObject location = venue.getJSONObject("location");
                if (location.has("address"))
                    address.setText(location.getString("address"));
                else
                    address.setText("");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onVenueClickedListener(objVenue);
        }
    }

    public interface VenueClickedListener {
        void onVenueClickedListener(JSONObject venue);
    }

    private JSONArray venues;
    private VenueClickedListener outListener;

    /**
     * Forwards to outListener only while one is set, so taps are dropped until a listener is
     * registered.
     */
    private VenueClickedListener listener = new VenueClickedListener() {
        @Override
        public void onVenueClickedListener(JSONObject venue) {
            if(outListener != null)
                outListener.onVenueClickedListener(venue);
        }
    };

    public void setVenues(JSONArray venues) {
        this.venues = venues;
    }

    public void setVenueClickedListener(VenueClickedListener listener) {
        this.outListener = listener;
    }

    public VenueAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view for the requested item viewType, and set View.OnClickListener to this ViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131493110, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(VenueAdapter.ViewHolder holder, int position) {
        try {
            holder.setVenue(venues.getJSONObject(position));
            // Assigned on every bind, so a recycled holder always points at this adapter's
            // forwarder.
            holder.listener = listener;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getItemCount() {
        // Before setVenues is called, the list shows zero rows.
        if(venues == null) return 0;

        return venues.length();
    }
}
