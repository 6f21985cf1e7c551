package com.solmefen.routerecorder;

import android.location.Location;

/**
 * Snapshot of one accepted fix; time is the fix's own timestamp.
 */
class LocationReading {
    final Location location;
    final long time;
    boolean endFlag;

    LocationReading(Location l) {
        this.endFlag = false;
        this.location = l;
        this.time = l.getTime();
    }
}
