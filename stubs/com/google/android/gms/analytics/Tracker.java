/*
 * Stand-in for Google Analytics (stubs/, see README): no served version runs here. It sends nothing;
 * it keeps the trackers made and the activities started.
 */
package com.google.android.gms.analytics;

public class Tracker {
    /** A tracker configuration: an xml resource id, or a property id. */
    public final Object configuration;

    Tracker(Object configuration) {
        this.configuration = configuration;
    }
}
