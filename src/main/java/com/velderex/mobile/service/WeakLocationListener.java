package com.velderex.mobile.service;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.lang.ref.WeakReference;

/**
 * Passes location updates on to a listener it holds only weakly, so a registration that outlives
 * its screen does not keep that screen alive. Updates stop reaching a collected listener.
 */
public class WeakLocationListener implements LocationListener {

    private final WeakReference<LocationListener> listenerRef;

    public WeakLocationListener(LocationListener listener) {
        listenerRef = new WeakReference<LocationListener>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
