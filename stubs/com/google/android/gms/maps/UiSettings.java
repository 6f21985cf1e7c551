/*
 * Stand-in for the Google Maps Android API (stubs/, see README): the real client needs the Google Play
 * services app, which is absent here. It draws nothing; it keeps the state the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomControls, myLocationButton, compass, rotateGestures, zoomGestures;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
