/*
 * Test fixtures that stand in for the device and for a fresh process. phone enables the providers,
 * registers Play services, grants the permission if asked and gives the app a package file. start
 * then clears the static fields that outlive a test and starts MainActivity. Tests call phone
 * first when they need that device. The other helpers write route files, feed GPS fixes, start the
 * service, build the menu, fetch the map or latest dialog, tap buttons and collect views.
 */
package com.solmefen.routerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.solmefen.core.Core;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

/** The host's part: a phone (Google Play services, permissions, the installed package) and a fresh process. */
final class Host {
    /**
     * Used as both the key and the value that mark a purchase in the default shared preferences.
     */
    static final String PRO = "RR_PRO";

    /** A phone with Google Play services and location on, the location permission given or not, and this app installed earlier. */
    static Application phone(boolean location, boolean termsAccepted) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Turns on the GPS and network providers wherever they are off, so a test may switch one
        // off afterwards.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (!manager.isProviderEnabled(provider))
                shadowOf(manager).setProviderEnabled(provider, true);
        // Registers the Play services package. AppTest's install-dialog test skips this and gets
        // the install prompt instead.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        if (location)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty file with a fixed modified time becomes the package's source path, so its time
        // is the same on every run.
        File apk = new File(app.getCacheDir(), "base.apk");
        apk.createNewFile();
        apk.setLastModified(1_700_000_000_000L);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
        // Accepting the terms means storing that same time as updateTime. Without it, the start
        // shows the terms dialog.
        if (termsAccepted)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updateTime", Long.toString(apk.lastModified())).commit();
        return app;
    }

    /** What IAB3.enableProMode stores after a purchase. */
    static void purchased(Application app) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PRO, PRO).commit();
    }

    /** Starts MainActivity as a new process would, with the app's static state as it starts. */
    static ActivityController<MainActivity> start() throws Exception {
        // Static fields keep their values from one test to the next, so each is reset: singletons
        // to null, reading and marker lists emptied, accuracy 100, scan rate 3000 and the low MET.
        Core.mInstance = null;
        Core.proModeEnabled = false;
        set(RouteRecorderCore.class, "mInstance", null);
        set(RouteRecorderCore.class, "locationReadings", new ArrayList<>());
        set(RouteRecorderCore.class, "routeMarkers", new ArrayList<>());
        set(Permissions.class, "sInstance", null);
        set(Permissions.class, "locationPermissionPromptOpen", false);
        RouteRecorderCore.locationAccuracy = 100;
        RouteRecorderCore.scanRate = 3000;
        RouteReports.MET = RouteReports.METlow;
        // setup runs the activity through create, start and resume. The idle that follows runs
        // what those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** A saved route under the app's Routes folder; each line lat,lon,speed,altitude,time,endFlag. */
    static File route(String name, String... lines) throws IOException {
        // This is the same root under which ReportTest finds the exported CSV.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Solmefen/Routes");
        dir.mkdirs();
        File file = new File(dir, name);
        // Lines are joined by newlines, with one more at the end. For example, route(name, "")
        // writes a single blank line.
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes());
        return file;
    }

    /**
     * Sends one GPS fix with speed 2 and altitude 30. It then advances the main looper by one scan
     * period so the app's timed handling runs.
     */
    static void fix(LocationManager manager, double lat, double lon, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setSpeed(2);
        l.setAltitude(30);
        l.setTime(time);
        // Stamps the fix with the current elapsed-realtime clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RouteRecorderCore.scanRate));
    }

    /** The service that MainActivity asked for, started as the system starts it. */
    static ServiceController<LocationService> service(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) means no flags and start id 1.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /** The options menu as the window makes it before showing it. */
    static Menu menu(MainActivity activity) {
        // Builds and prepares the menu by hand, so the visibility set in onPrepareOptionsMenu can
        // be read.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static GoogleMap map(MainActivity activity) {
        // A one-slot array lets the lambda hand the map back. idle runs the async callback before
        // the return; map[0] stays null if it never fires.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The latest alert dialog shown, or null if none has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of a dialog; the dialog hands the tap on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The views of a type below root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first: a view comes before its children, and children come in index order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static void set(Class<?> type, String field, Object value) throws Exception {
        // Static fields only, since null is passed as the instance.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
