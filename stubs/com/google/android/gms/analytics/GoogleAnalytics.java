/*
 * Stand-in for Google Analytics (stubs/, see README): no served version runs here. It sends nothing;
 * it keeps the trackers made and the activities started.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    /** The activities reported started and not yet stopped. */
    public final Set<Activity> activeActivities = new HashSet<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        activeActivities.add(activity);
    }

    public void reportActivityStop(Activity activity) {
        activeActivities.remove(activity);
    }
}
