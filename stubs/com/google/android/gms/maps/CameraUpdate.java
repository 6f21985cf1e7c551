/*
 * Stand-in for the Google Maps Android API (stubs/, see README): the real client needs the Google Play
 * services app, which is absent here. It draws nothing; it keeps the state the app sets.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
