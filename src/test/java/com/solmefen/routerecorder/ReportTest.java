/*
 * Tests of the route report: it needs pro mode and a selected route, and it refreshes while
 * recording. They also cover the figures and unit conversions, calories from the profile, the MET
 * choice, playback and CSV export. Some tests add readings straight to RouteRecorderCore and build
 * the report view through RouteReports.createAReportView. The expected texts then follow from the
 * times, points and preferences given.
 */
package com.solmefen.routerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.solmefen.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * A fixed base time and one minute in milliseconds. Readings are placed at whole minutes after
     * T0.
     */
    private static final long T0 = 1_750_000_000_000L, MINUTE = 60_000;

    /**
     * In the dialog's custom frame sits a ScrollView whose layout holds the MET spinner first and
     * the report text second.
     */
    private static String reportOf(android.app.AlertDialog dialog) {
        ScrollView scroll = (ScrollView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        return ((TextView) ((android.view.ViewGroup) scroll.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void routeReportShowsTheSelectedRouteAndFollowsTheMet() throws Exception {
        Application app = Host.phone(true, true);
        // Two points 75 minutes apart, with speeds 2 and 4 and altitudes 50 and 150.
        Host.route("Route 1.txt", "10,10,2,50," + T0 + ",false", "10.5,10,4,150," + (T0 + 75 * MINUTE) + ",true");
        MainActivity activity = Host.start().get();
        shadowOf(activity).clickMenuItem(R.id.route_report);
        // Without pro the report is refused. With pro but no route selected, it asks for a route.
        assertEquals(app.getString(R.string.requires_pro), ShadowToast.getTextOfLatestToast());
        Core.proModeEnabled = true;
        shadowOf(activity).clickMenuItem(R.id.route_report);
        assertEquals(app.getString(R.string.no_routeSelected), ShadowToast.getTextOfLatestToast());

        // The next button selects the saved route.
        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(activity).clickMenuItem(R.id.route_report);
        String report = reportOf(Host.dialog());
        // The speeds are in metres per second. Average speed is their mean, 3 m/s, shown as 6.71
        // mph; the top speed of 4 m/s is shown as 8.95 mph. The average altitude, 100, is the mean
        // of 50 and 150.
        assertTrue(report, report.startsWith("Time: 75 minutes"));
        assertTrue(report, report.contains("Distance: 34.36 Miles"));
        assertTrue(report, report.contains("Average speed: 6.71 mph\nTop speed: 8.95 mph"));
        assertTrue(report, report.contains("Calories burned: 213 kcal"));
        assertTrue(report, report.contains("Lowest altitude: 50 *\nAverage altitude: 100 *\nHighest altitude: 150 *"));

        Spinner met = (Spinner) ((android.view.ViewGroup) ((ScrollView) ((android.view.ViewGroup) Host.dialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Picking spinner entry 3 redraws the report with fuel cost and fuel used.
        met.setSelection(3);
        Host.idle();
        report = reportOf(Host.dialog());
        assertTrue(report, report.contains("Fuel cost: 7.47\nFuel used: 4.98 Litres"));
    }

    @Test
    public void reportRefreshesWhileRecording() throws Exception {
        Application app = Host.phone(true, true);
        Host.purchased(app);
        MainActivity activity = Host.start().get();
        // A real recording: the service gets two fixes two minutes apart, and the already open
        // dialog updates to 2 minutes.
        activity.findViewById(R.id.recordButton).performClick();
        Host.service(app);
        shadowOf(activity).clickMenuItem(R.id.route_report);
        android.app.AlertDialog dialog = Host.dialog();
        LocationManager manager = app.getSystemService(LocationManager.class);
        Host.fix(manager, 10, 10, 5, T0);
        Host.fix(manager, 10.01, 10, 5, T0 + 2 * MINUTE);
        assertTrue(reportOf(dialog).startsWith("Time: 2 minutes"));
        // Playback is refused while recording.
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(app.getString(R.string.stop_record_to_playback), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackDrawsTheRoutePointByPoint() throws Exception {
        Application app = Host.phone(true, true);
        // The file holds one blank line, so the selected route has no points to play.
        Host.route("Route 1.txt", "");
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        Core.proModeEnabled = true;
        activity.findViewById(R.id.playButton).performClick();
        assertEquals(app.getString(R.string.no_routeSelected), ShadowToast.getTextOfLatestToast());

        // An empty route plays nothing, so a second press starts nothing either and recording stays free.
        activity.findViewById(R.id.nextButton).performClick();
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(app.getString(R.string.recording_route), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.recordButton).performClick();

        // The file is rewritten with three points, and selecting it again loads them.
        Host.route("Route 1.txt", "10,10,0,0,1,false", "10.5,10,0,0,2,false", "11,10,0,0,3,true");
        activity.findViewById(R.id.nextButton).performClick();
        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 2));
        // Playback runs on real time, so the loop sleeps and idles and keeps each new point count.
        // The line grows 1, 2, 3, and the camera ends on the last point.
        activity.findViewById(R.id.playButton).performClick();
        activity.findViewById(R.id.recordButton).performClick();
        // Recording is refused while playback runs.
        assertEquals(app.getString(R.string.stop_playback_to_record), ShadowToast.getTextOfLatestToast());
        List<Integer> drawn = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            Host.idle();
            int points = map.polylines.get(0).getPoints().size();
            if (drawn.isEmpty() || drawn.get(drawn.size() - 1) != points)
                drawn.add(points);
        }
        assertEquals(List.of(1, 2, 3), drawn);
        assertEquals(new LatLng(11, 10), map.getCameraPosition().target);
        assertEquals(1, map.markers.size());

        // After two more play presses with pauses between, the line is left with only its first
        // point.
        activity.findViewById(R.id.playButton).performClick();
        Thread.sleep(200);
        Host.idle();
        activity.findViewById(R.id.playButton).performClick();
        Thread.sleep(1200);
        Host.idle();
        assertEquals(1, map.polylines.get(0).getPoints().size());
    }

    @Test
    public void exportWritesTheRowsAsCsv() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        // The second row's cell holds a comma and quotes, so it is written quoted, with each quote
        // doubled.
        activity.exportReportToExcel(List.of(List.of("Time", "75"), List.of("Note", "a, \"b\"")));
        // The export runs on a background thread. The loop waits up to about 2.5 s for its toast.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertEquals(app.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Time,75", "Note,\"a, \"\"b\"\"\""), Files.readAllLines(new File(app.getFilesDir(), "Solmefen/RouteReport.csv").toPath()));
    }

    /**
     * Adds a reading that has only a time and an end flag. Readings go straight into
     * RouteRecorderCore.
     */
    private static void reading(long time, boolean end) {
        Location l = new Location("");
        l.setTime(time);
        LocationReading reading = new LocationReading(l);
        reading.endFlag = end;
        RouteRecorderCore.addLocationReading(reading);
    }

    /**
     * Distance comes from the given points, and time and calories from the readings in
     * RouteRecorderCore.
     */
    private static String report(MainActivity activity, List<LatLng> points) {
        return ((TextView) RouteReports.createAReportView(activity, new ArrayList<>(points), RouteRecorderCore.sharedPreferences)).getText().toString();
    }

    @Test
    public void reportConvertsTheDistanceAndFuelUnits() throws Exception {
        Host.phone(true, true);
        MainActivity activity = Host.start().get();
        RRSharedPreferences prefs = RouteRecorderCore.sharedPreferences;
        // At the equator, 0.014457 degrees of longitude is about a mile: 5280.01 feet, 1609.35
        // metres or 1.61 kilometres.
        List<LatLng> mile = List.of(new LatLng(0, 0), new LatLng(0, 0.014457));
        prefs.pref_distanceUnit = true;
        String[][] units = {{"Feet", "5280.01"}, {"Meters", "1609.35"}, {"Kilometers", "1.61"}};
        String report = "";
        for (String[] unit : units) {
            prefs.pref_distanceUnitV = unit[0];
            report = report(activity, mile);
            assertTrue(report, report.contains("Distance: " + unit[1] + " " + unit[0]));
        }
        // Driving MET shows fuel lines and no calories. At 10 litres per 100 km a mile uses about
        // 0.16 litres, shown as 0.04 gallons.
        RouteReports.MET = RouteReports.METdriving;
        prefs.pref_fuelUnit = true;
        prefs.pref_fuelUnitV = "Gallons";
        prefs.pref_litresPer100km = true;
        prefs.pref_litresPer100kmV = "10";
        report = report(activity, mile);
        assertTrue(report, report.contains("Fuel cost: 0.05\nFuel used: 0.04 Gallons"));
        assertFalse(report.contains("Calories"));
    }

    @Test
    public void caloriesFollowTheProfileAndTheTime() throws Exception {
        Host.phone(true, true);
        MainActivity activity = Host.start().get();
        RRSharedPreferences prefs = RouteRecorderCore.sharedPreferences;
        reading(T0, false);
        reading(T0 + 30 * MINUTE, true);
        // The default profile over 30 minutes gives 85 kcal.
        assertTrue(report(activity, List.of()).contains("Calories burned: 85 kcal"));
        // Settings that are not whole numbers: the age counts as 30, the height as the default.
        prefs.pref_age = prefs.pref_height = true;
        prefs.pref_ageV = "30.5";
        prefs.pref_heightV = "5'6";
        assertTrue(report(activity, List.of()).contains("Calories burned: 85 kcal"));

        // Cleared readings, then a 100-minute run with medium MET for a female aged 40, weighing
        // 10 stone and 170 cm tall, gives 435 kcal.
        RouteRecorderCore.clearLocationReadings();
        reading(T0, false);
        reading(T0 + 100 * MINUTE, true);
        RouteReports.MET = RouteReports.METmed;
        prefs.pref_gender = prefs.pref_age = prefs.pref_weight = prefs.pref_weightUnit = prefs.pref_height = prefs.pref_heightUnit = true;
        prefs.pref_genderV = "Female";
        prefs.pref_ageV = "40";
        prefs.pref_weightV = "10";
        prefs.pref_weightUnitV = "Stone";
        prefs.pref_heightV = "170";
        prefs.pref_heightUnitV = "Centimeters";
        assertTrue(report(activity, List.of()).contains("Calories burned: 435 kcal"));
    }

    @Test
    public void pausesBetweenAppendedRecordingsAreNotCounted() throws Exception {
        Host.phone(true, true);
        MainActivity activity = Host.start().get();
        // Two 30-minute recordings with an hour between them. Only the time inside each recording
        // counts, 60 minutes in all.
        reading(T0, false);
        reading(T0 + 30 * MINUTE, true);
        reading(T0 + 90 * MINUTE, false);
        reading(T0 + 120 * MINUTE, true);
        assertTrue(report(activity, List.of()).startsWith("Time: 60 minutes"));
    }
}
