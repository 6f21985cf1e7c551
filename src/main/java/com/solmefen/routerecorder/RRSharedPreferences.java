/*
 * Loads the user's saved settings from the app's default SharedPreferences and applies them to the
 * main activity's map, route paint, scan rate and dialog flags. For each key, updateSettingsPrefs
 * first records whether it is present, then copies only present values into matching fields, then
 * calls overrideSettings to push them into MainActivity and RouteRecorderCore. Both methods read
 * and write the instance held in RouteRecorderCore.sharedPreferences rather than this, so
 * RouteRecorderCore.getInstance must have run first. The static helpers compare the installed
 * package file's modification time with a time stored under "updateTime" to decide whether to show
 * the welcome and terms prompts.
 */
package com.solmefen.routerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.solmefen.core.Core;
import com.solmefen.core.Logger;
import com.solmefen.core.SharedPreferenceEditor;

import java.io.File;

class RRSharedPreferences {

    /**
     * Tag passed to Logger so logged exceptions name this class.
     */
    private static final String className = RRSharedPreferences.class.getSimpleName();
    /**
     * Null until createSharedPreferenceEditor runs; setUpdateTimeSP hands its edits to this
     * object.
     */
    public SharedPreferenceEditor sharedPreferenceEditor;
    /**
     * Presence flags: each is true only when updateSettingsPrefs found the matching key in the
     * preferences, and it gates whether the value field beside it was refreshed.
     */
    public boolean pref_age = false,
            pref_gender = false,
            pref_height = false,
            pref_weight = false,
            pref_litresPer100km = false,
            pref_costPerLitre = false,
            pref_distanceUnit = false,
            pref_fuelUnit = false,
            pref_heightUnit = false,
            pref_weightUnit = false;
    /**
     * Stored values, left as "" until a load finds the key; a value is never cleared when its key
     * later disappears, so it keeps the last loaded text.
     */
    public String pref_ageV = "",
            pref_genderV = "",
            pref_heightV = "",
            pref_weightV = "",
            pref_litresPer100kmV = "",
            pref_costPerLitreV = "",
            pref_distanceUnitV = "",
            pref_fuelUnitV = "",
            pref_heightUnitV = "",
            pref_weightUnitV = "";
    private boolean pref_scanRate = false,
            pref_locationAccuracy = false,
            pref_routeWidth = false,
            pref_routeColor = false,
            pref_mapType = false,
            pref_mapTrafficEnabled = false,
            pref_tos = false,
            pref_rate = false,
            pref_network = false;
    private String pref_scanRateV = "",
            pref_locationAccuracyV = "",
            pref_routeWidthV = "",
            pref_routeColorV = "",
            pref_mapTypeV = "";
    /**
     * Fallbacks used when a key is absent: the three dialog switches start true and map traffic
     * starts false, and overrideSettings applies them only when the presence flag is set.
     */
    private Boolean pref_mapTrafficEnabledV = false,
            pref_tosV = true,
            pref_rateV = true,
            pref_networkV = true;

    //----------------------SHARED PREFERENCES------------------------------------------------------

    public void createSharedPreferenceEditor() {
        // Takes the shared editor instance from the core library rather than building one per
        // object.
        sharedPreferenceEditor = SharedPreferenceEditor.getInstance();
    }

    /**
     * Must be given a MainActivity, because overrideSettings casts the activity to it on every
     * applied setting.
     */
    public void updateSettingsPrefs(Activity activity) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        // Presence is recorded for every key before any value is read, so the value blocks below
        // can test these flags.
        RouteRecorderCore.sharedPreferences.pref_scanRate = sp.contains("pref_scan_rate");
        RouteRecorderCore.sharedPreferences.pref_locationAccuracy = sp.contains("pref_loc_accuracy");
        RouteRecorderCore.sharedPreferences.pref_routeWidth = sp.contains("pref_route_width");
        RouteRecorderCore.sharedPreferences.pref_routeColor = sp.contains("pref_route_color");
        RouteRecorderCore.sharedPreferences.pref_mapType = sp.contains("pref_map_type");
        RouteRecorderCore.sharedPreferences.pref_mapTrafficEnabled = sp.contains("pref_map_traffic_enabled");
        RouteRecorderCore.sharedPreferences.pref_tos = sp.contains("pref_tos_dialog");
        RouteRecorderCore.sharedPreferences.pref_rate = sp.contains("pref_rate_dialog");
        RouteRecorderCore.sharedPreferences.pref_network = sp.contains("pref_network_dialog");
        RouteRecorderCore.sharedPreferences.pref_age = sp.contains("prefAge");
        RouteRecorderCore.sharedPreferences.pref_gender = sp.contains("prefGender");
        RouteRecorderCore.sharedPreferences.pref_height = sp.contains("prefHeight");
        RouteRecorderCore.sharedPreferences.pref_weight = sp.contains("prefWeight");
        RouteRecorderCore.sharedPreferences.pref_litresPer100km = sp.contains("prefLitresPer100km");
        RouteRecorderCore.sharedPreferences.pref_costPerLitre = sp.contains("prefCostPerLitre");
        RouteRecorderCore.sharedPreferences.pref_distanceUnit = sp.contains("prefDistanceUnits");
        RouteRecorderCore.sharedPreferences.pref_fuelUnit = sp.contains("prefFuelUnits");
        RouteRecorderCore.sharedPreferences.pref_heightUnit = sp.contains("prefHeightUnits");
        RouteRecorderCore.sharedPreferences.pref_weightUnit = sp.contains("prefWeightUnits");

        // A missing key leaves its value field unchanged; the "NULL" default is only reached if
        // the key vanishes between contains and getString.
        if (RouteRecorderCore.sharedPreferences.pref_scanRate) {
            RouteRecorderCore.sharedPreferences.pref_scanRateV = sp.getString("pref_scan_rate", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_locationAccuracy) {
            RouteRecorderCore.sharedPreferences.pref_locationAccuracyV = sp.getString("pref_loc_accuracy", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_routeWidth) {
            RouteRecorderCore.sharedPreferences.pref_routeWidthV = sp.getString("pref_route_width", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_routeColor) {
            RouteRecorderCore.sharedPreferences.pref_routeColorV = sp.getString("pref_route_color", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_mapType) {
            RouteRecorderCore.sharedPreferences.pref_mapTypeV = sp.getString("pref_map_type", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_mapTrafficEnabled) {
            RouteRecorderCore.sharedPreferences.pref_mapTrafficEnabledV = sp.getBoolean("pref_map_traffic_enabled", false);
        }
        if (RouteRecorderCore.sharedPreferences.pref_tos) {
            RouteRecorderCore.sharedPreferences.pref_tosV = sp.getBoolean("pref_tos_dialog", true);
        }
        if (RouteRecorderCore.sharedPreferences.pref_rate) {
            RouteRecorderCore.sharedPreferences.pref_rateV = sp.getBoolean("pref_rate_dialog", true);
        }
        if (RouteRecorderCore.sharedPreferences.pref_network) {
            RouteRecorderCore.sharedPreferences.pref_networkV = sp.getBoolean("pref_network_dialog", true);
        }
        if (RouteRecorderCore.sharedPreferences.pref_age) {
            RouteRecorderCore.sharedPreferences.pref_ageV = sp.getString("prefAge", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_gender) {
            RouteRecorderCore.sharedPreferences.pref_genderV = sp.getString("prefGender", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_height) {
            RouteRecorderCore.sharedPreferences.pref_heightV = sp.getString("prefHeight", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_weight) {
            RouteRecorderCore.sharedPreferences.pref_weightV = sp.getString("prefWeight", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_litresPer100km) {
            RouteRecorderCore.sharedPreferences.pref_litresPer100kmV = sp.getString("prefLitresPer100km", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_costPerLitre) {
            RouteRecorderCore.sharedPreferences.pref_costPerLitreV = sp.getString("prefCostPerLitre", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_distanceUnit) {
            RouteRecorderCore.sharedPreferences.pref_distanceUnitV = sp.getString("prefDistanceUnits", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_fuelUnit) {
            RouteRecorderCore.sharedPreferences.pref_fuelUnitV = sp.getString("prefFuelUnits", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_heightUnit) {
            RouteRecorderCore.sharedPreferences.pref_heightUnitV = sp.getString("prefHeightUnits", "NULL");
        }
        if (RouteRecorderCore.sharedPreferences.pref_weightUnit) {
            RouteRecorderCore.sharedPreferences.pref_weightUnitV = sp.getString("prefWeightUnits", "NULL");
        }

        // Applies what was just loaded; settings whose keys are absent are left at whatever the
        // activity and core already hold.
        overrideSettings(activity);
    }

    /**
     * Each setting is applied only when its key was found during the last load, so an unset
     * preference never overrides the current activity state.
     */
    private void overrideSettings(Activity activity) {

        //Map Type
        if (RouteRecorderCore.sharedPreferences.pref_mapType) {
            // These checks are separate ifs, not an else-if chain, so when the stored text
            // contains several of the map-type strings, the last matching check decides the type
            // passed to setMapType.
            if (RouteRecorderCore.sharedPreferences.pref_mapTypeV.contains(activity.getString(R.string.normal_map))) {
                ((MainActivity) activity).setMapType('N');
            }
            if (RouteRecorderCore.sharedPreferences.pref_mapTypeV.contains(activity.getString(R.string.hybrid_map))) {
                ((MainActivity) activity).setMapType('H');
            }
            if (RouteRecorderCore.sharedPreferences.pref_mapTypeV.contains(activity.getString(R.string.terrain_map))) {
                ((MainActivity) activity).setMapType('T');
            }
            if (RouteRecorderCore.sharedPreferences.pref_mapTypeV.contains(activity.getString(R.string.satellite_map))) {
                ((MainActivity) activity).setMapType('S');
            }
            if (RouteRecorderCore.sharedPreferences.pref_mapTypeV.contains(activity.getString(R.string.none_map))) {
                ((MainActivity) activity).setMapType('0');
            }
        }

        //Scan Rate
        if (RouteRecorderCore.sharedPreferences.pref_scanRate) {
            // Falls back to the core's current scan rate (3000 unless changed) when the stored
            // text is empty; a stored "5000" is parsed and passed on as 5000.
            int scanRate = RouteRecorderCore.scanRate;
            if (!RouteRecorderCore.sharedPreferences.pref_scanRateV.equals("")) {
                scanRate = Integer.parseInt(RouteRecorderCore.sharedPreferences.pref_scanRateV);
            }
            ((MainActivity) activity).setScanRate(scanRate);
        }
        //Location Accuracy
        if (RouteRecorderCore.sharedPreferences.pref_locationAccuracy) {
            // Defaults to 5.0 when the stored text is empty; the parsed double is rounded, so
            // "7.6" becomes a locationAccuracy of 8.
            double locAc = 5.0;
            if (!RouteRecorderCore.sharedPreferences.pref_locationAccuracyV.equals("")) {
                locAc = Double.parseDouble(RouteRecorderCore.sharedPreferences.pref_locationAccuracyV);
            }
            RouteRecorderCore.locationAccuracy = (int) (Math.round(locAc));
        }
        //----PAINT PROPERTIES----
        Paint p = ((MainActivity) activity).routePaint;
        //Color
        if (RouteRecorderCore.sharedPreferences.pref_routeColor) {
            // The first colour name contained in the stored text wins, and the current stroke
            // width is kept after rounding, so a width of 4.6 is passed back as 5.
            if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.red))) {
                ((MainActivity) activity).setRoutePaint(Color.RED, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.blue))) {
                ((MainActivity) activity).setRoutePaint(Color.BLUE, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.green))) {
                ((MainActivity) activity).setRoutePaint(Color.GREEN, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.black))) {
                ((MainActivity) activity).setRoutePaint(Color.BLACK, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.white))) {
                ((MainActivity) activity).setRoutePaint(Color.WHITE, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.gray))) {
                ((MainActivity) activity).setRoutePaint(Color.GRAY, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.gray_light))) {
                ((MainActivity) activity).setRoutePaint(Color.LTGRAY, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.gray_dark))) {
                ((MainActivity) activity).setRoutePaint(Color.DKGRAY, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.cyan))) {
                ((MainActivity) activity).setRoutePaint(Color.CYAN, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.magenta))) {
                ((MainActivity) activity).setRoutePaint(Color.MAGENTA, Math.round(p.getStrokeWidth()));
            } else if (RouteRecorderCore.sharedPreferences.pref_routeColorV.contains(activity.getString(R.string.yellow))) {
                ((MainActivity) activity).setRoutePaint(Color.YELLOW, Math.round(p.getStrokeWidth()));
            }
        }
        //Width
        if (RouteRecorderCore.sharedPreferences.pref_routeWidth) {
            // Starts from the core's route width (4 unless changed) and uses the stored integer
            // instead when it is non-empty.
            int wV = RouteRecorderCore.routeWidth;
            if (!RouteRecorderCore.sharedPreferences.pref_routeWidthV.equals("")) {
                wV = Integer.parseInt(RouteRecorderCore.sharedPreferences.pref_routeWidthV);
            }
            // The colour is read from the activity's current paint, which the colour step replaced.
            ((MainActivity) activity).setRoutePaint(((MainActivity) activity).routePaint.getColor(), wV);
        }
        //----MAP PREFERENCES----
        if (RouteRecorderCore.sharedPreferences.pref_tos) {
            ((MainActivity) activity).termsOfServiceEnabled = RouteRecorderCore.sharedPreferences.pref_tosV;
        }
        // The traffic, rate and network keys feed mapTrafficEnabled, showWelcomeMessage and
        // showLocationEnabledDialog respectively.
        if (RouteRecorderCore.sharedPreferences.pref_mapTrafficEnabled) {
            ((MainActivity) activity).mapTrafficEnabled = RouteRecorderCore.sharedPreferences.pref_mapTrafficEnabledV;
        }
        if (RouteRecorderCore.sharedPreferences.pref_rate) {
            ((MainActivity) activity).showWelcomeMessage = RouteRecorderCore.sharedPreferences.pref_rateV;
        }
        if (RouteRecorderCore.sharedPreferences.pref_network) {
            ((MainActivity) activity).showLocationEnabledDialog = RouteRecorderCore.sharedPreferences.pref_networkV;
        }
    }

    /**
     * Returns the last-modified time of the installed package file as the app's update time, or 0
     * when the package cannot be found.
     */
    public static long getUpdateTime(Context context) {

        long time = 0;

        try {
            // The package is looked up by this fixed name, not by the context's own package.
            ApplicationInfo app = context.getPackageManager().getApplicationInfo("com.solmefen.routerecorder", 0);
            // sourceDir is the path of the installed package file, so its modification time
            // changes when the app is reinstalled or updated.
            String filePath = app.sourceDir;

            File file = new File(filePath);
            // File.lastModified itself yields 0 when the file cannot be read.
            time = file.lastModified();
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the exception is logged and the method still returns the initial 0.
            Logger.logException(e, className);
        }

        return time;
    }

    /**
     * Saves the given time under "updateTime" for the next checkAppUpdatedSP comparison.
     */
    public static void setUpdateTimeSP(long time, MainActivity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as text because checkAppUpdatedSP reads it with getString and parses it back to a
        // long.
        editor.putString("updateTime", Long.toString(time));

        // Committing the change is left to the shared editor's save method, so RouteRecorderCore
        // must have created it first.
        RouteRecorderCore.sharedPreferences.sharedPreferenceEditor.save(editor);
    }

    /**
     * Shows the welcome pop-up and terms prompt when the app appears newer than the stored update
     * time; it does not store a new time itself.
     */
    public static void checkAppUpdatedSP(Context context, MainActivity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // "0" stands for no stored time, which the condition below treats as a first run.
        String s = sp.getString("updateTime", "0");
        Long currentSavedTime = Long.parseLong(s);

        long appUpdateTime = getUpdateTime(context);

        // Example: stored 1000 and package time 2000 gives true; stored 2000 and package time 2000
        // gives false unless nothing was stored.
        if ((currentSavedTime < appUpdateTime) || s.equals("0")) {
            // In debugging mode both prompts are skipped even after an update.
            if (!Core.debuggingEnabled) {
                if (activity.showWelcomeMessage) {
                    activity.showWelcomePopUp();
                }
                if (activity.termsOfServiceEnabled) {
                    // The package time is passed on so the prompt has the value this check
                    // compared against.
                    activity.showTermsOfServicePrompt(appUpdateTime);
                }
            }
        }
    }
//----------------------SHARED PREFERENCES------------------------------------------------------
}
