package com.solmefen.routerecorder;

import android.location.Location;

/**
 * Snapshot of one accepted fix; time is the device clock when the reading is built, not the fix's
 * own timestamp.
 */
class LocationReading {
    final Location location;
    final long time;
    boolean endFlag;

    LocationReading(Location l) {
        this.endFlag = false;
        this.location = l;
        this.time = System.currentTimeMillis();
    }
}
