/*
 * Keeps the app-wide state in static fields: default settings, the preferences loader, recorded
 * location readings and one list holding both route and starred map markers. getInstance must be
 * called first, since its constructor builds the core library object and the preferences holder
 * that other classes reach through sharedPreferences. Markers are matched by map position, and the
 * starred flag splits the single list into route and starred views. When pro mode is off, the
 * limit checks cap saved routes at five, route markers at three and starred markers at one.
 */
package com.solmefen.routerecorder;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solmefen.core.Core;
import com.solmefen.core.Logger;

import java.io.File;
import java.util.ArrayList;

public class RouteRecorderCore {

    public static final String className = RouteRecorderCore.class.getSimpleName();

    /**
     * Set by the constructor, so it is null until getInstance first runs.
     */
    public static Core mCore;

    //Globally Accessible Properties
    public static int locationAccuracy = 100;
    /**
     * Defaults that RRSharedPreferences falls back on when a stored width or scan rate is empty.
     */
    public static int routeWidth = 4;
    public static int scanRate = 3000;
    public static RRSharedPreferences sharedPreferences;


    //Globally Accessible Data
    private static ArrayList<LocationReading> locationReadings = new ArrayList<>();
    /**
     * Route and starred markers share this list; getStarred tells them apart.
     */
    private static ArrayList<RRMarker> routeMarkers = new ArrayList<>();

    //Singleton Variables
    private static volatile RouteRecorderCore mInstance;

    private RouteRecorderCore(Activity activity) {
        // The argument values are passed as given to the core library's own singleton.
        mCore = Core.getInstance(activity, "RR_PRO", 'p', 2, false, false);
        sharedPreferences = new RRSharedPreferences();
        sharedPreferences.createSharedPreferenceEditor();
    }

    /**
     * Synchronized so only one instance is built; the activity passed on the first call is the one
     * used, and later arguments are ignored.
     */
    public static synchronized RouteRecorderCore getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new RouteRecorderCore(activity);
        }
        return mInstance;
    }

    //-----------------------DATA ACCESSORS---------------------------------------------------------

    public static ArrayList<LocationReading> getLocationReadings() {
        // Returns the live list, so callers see and can change the stored readings.
        return locationReadings;
    }

    /**
     * Builds a fresh list of coordinates in reading order, one per reading.
     */
    public static ArrayList<LatLng> getLatLngReadings() {
        ArrayList<LatLng> list = new ArrayList<>();
        for (LocationReading element : locationReadings) {
            list.add(new LatLng(element.location.getLatitude(), element.location.getLongitude()));
        }

        return list;
    }

    /**
     * Each call builds a new list of the non-starred markers, so removing from it leaves the
     * stored list unchanged.
     */
    public static ArrayList<RRMarker> getRouteMarkers() {
        ArrayList<RRMarker> list = new ArrayList<>();
        for (RRMarker element : routeMarkers) {
            if (!element.getStarred()) { //not starred so is actual RouteMarker
                list.add(element);
            }
        }

        return list;
    }

    public static ArrayList<RRMarker> getStarredMarkers() {
        ArrayList<RRMarker> list = new ArrayList<>();
        for (RRMarker element : routeMarkers) {
            if (element.getStarred()) { //starred so is StarredMarker
                list.add(element);
            }
        }
        return list;
    }
//-----------------------DATA ACCESSORS---------------------------------------------------------

    //--------------------***MARKERS***--------------------------------------------------------
    private static boolean markerPositionsEqual(RRMarker el, Marker marker) {
        // Markers count as the same when their map positions are equal.
        return el.getMarker().getPosition().equals(marker.getPosition());
    }

    /**
     * The loop does not stop at a match, so when several markers share a position the last one is
     * returned; null means none matched.
     */
    public static RRMarker getMarker(Marker marker) {
        RRMarker m = null;
        for (RRMarker element : routeMarkers) {
            if (markerPositionsEqual(element, marker)) {
                m = element;
            }
        }
        return m;
    }

    /**
     * Counts every entry in the Routes folder under the given directory; a missing or unlistable
     * folder counts as zero, and five or more means the limit is reached.
     */
    public static boolean routeLimitExceeded(String dir) {
        int count = 0;
        File file;
        if (Core.proModeEnabled) { //no limits
            return false;
        }
        file = new File(dir + "/Solmefen/Routes");
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                count = files.length;
            }
        }
        return count >= 5;
    }

    public static boolean routeMarkerLimitExceeded() {
        if (Core.proModeEnabled) { //no limits
            return false;
        }
        return getRouteMarkers().size() >= 3;
    }

    public static boolean starredMarkerLimitExceeded() {
        if (Core.proModeEnabled) { //no limits
            return false;
        }
        return getStarredMarkers().size() >= 1;
    }

    public static void setMarkersVisible(boolean visible) {
        for (RRMarker element : routeMarkers) {
            element.setVisible(visible);
        }
    }

    /**
     * Replaces the first stored marker at the same position with the given one; nothing changes if
     * none matches.
     */
    public static void updateMarker(RRMarker marker) {
        for (RRMarker el : routeMarkers) {
            if (markerPositionsEqual(el, marker.getMarker())) {
                // set replaces in place without changing the list's size, so the loop can continue
                // safely, though it stops here.
                routeMarkers.set(routeMarkers.indexOf(el), marker);
                break;
            }
        }
    }

    public static void addMarker(RRMarker marker) {
        routeMarkers.add(marker);
    }

    public static void deleteMarker(RRMarker marker) {
        boolean found = false;
        for (RRMarker el : routeMarkers) {
            if (markerPositionsEqual(el, marker.getMarker())) {
                // The break is needed: continuing the for-each after a removal would throw
                // ConcurrentModificationException.
                routeMarkers.remove(routeMarkers.indexOf(el));
                found = true;
                break;
            }
        }
        String result;
        if (found) result = "found";
        else result = "not found";
        Logger.logMessage("Marker Deletion result: " + result, className);
    }

    /**
     * Each marker is removed from the map before the list is emptied.
     */
    public static void clearMarkers() {
        for (RRMarker marker : routeMarkers) {
            marker.getMarker().remove();
        }
        routeMarkers.clear();
    }

    public static void addLocationReading(LocationReading reading) {
        locationReadings.add(reading);
    }

    public static void clearLocationReadings() {
        // A new list, so a recording that is stopping still saves the readings it gathered.
        locationReadings = new ArrayList<>();
    }
//--------------------***MARKERS***--------------------------------------------------------
}
