/*
 * Stand-in for the Google Maps Android API (stubs/, see README): the real client needs the Google Play
 * services app, which is absent here. It draws nothing; it keeps the state the app sets.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
