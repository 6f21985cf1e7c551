/*
 * Robolectric tests that drive MainActivity and LocationService through the Host helpers. They
 * check the route files written under the app's files directory, the polylines, markers and camera
 * of the map stub, and the toasts and dialogs shown. Each test prepares the phone and its saved
 * routes first, then starts the activity, clicks buttons or menu items, and feeds fixes to the
 * LocationManager. Where files are checked, the service is destroyed before they are read.
 * chooseRoute picks an action on the first saved route: 0 selects, 1 renames, 2 appends and 3
 * deletes.
 */
package com.solmefen.routerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.solmefen.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Fixed millisecond base for fix times, so the times written to route files can be asserted
     * exactly as T0 plus an offset.
     */
    private static final long T0 = 1_750_000_000_000L;

    @Test
    public void recordSavesTheAcceptedFixesOfARoute() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        activity.findViewById(R.id.recordButton).performClick();
        ServiceController<LocationService> service = Host.service(app);
        // Recording runs as a foreground service, so a notification must have been posted.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        LocationManager manager = app.getSystemService(LocationManager.class);
        Host.fix(manager, 51.5, -0.12, 5, T0);
        // An accuracy of 500 is rejected: only the two fixes with accuracy 5 reach the polyline
        // and the file, as the checks for two points and two lines show.
        Host.fix(manager, 51.6, -0.12, 500, T0 + 3000);
        Host.fix(manager, 51.501, -0.121, 5, T0 + 6000);
        assertEquals(2, map.polylines.get(0).getPoints().size());
        // The camera follows the last accepted fix.
        assertEquals(new LatLng(51.501, -0.121), map.getCameraPosition().target);

        activity.findViewById(R.id.recordButton).performClick();
        service.destroy();
        // The first recording, made with no saved routes, is named Route 1.txt.
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "Solmefen/Routes/Route 1.txt").toPath());
        // Each line holds the fix's latitude and longitude, two columns that read 2.0 and 30.0
        // here, the fix time, and a flag that is true only on the last fix; the rejected fix at T0
        // + 3000 is absent.
        assertEquals(List.of("51.5,-0.12,2.0,30.0," + T0 + ",false", "51.501,-0.121,2.0,30.0," + (T0 + 6000) + ",true"), lines);

        // A third click starts a new recording, which takes the next free number, Route 2.txt.
        activity.findViewById(R.id.recordButton).performClick();
        service = Host.service(app);
        Host.fix(manager, 52, 1, 5, T0 + 60000);
        Host.fix(manager, 52.001, 1, 5, T0 + 63000);
        activity.findViewById(R.id.recordButton).performClick();
        service.destroy();
        assertEquals(2, Files.readAllLines(new File(app.getFilesDir(), "Solmefen/Routes/Route 2.txt").toPath()).size());

        // A recording whose process was killed is restarted with its intent again.
        Intent intent = new Intent(app, LocationService.class).putExtra("fileName", new File(app.getFilesDir(), "Solmefen/Routes/Route 3.txt").getPath());
        // onStartCommand is called directly on a freshly built service so that its return value
        // can be checked; START_REDELIVER_INTENT hands the same fileName intent back after a kill.
        assertEquals(Service.START_REDELIVER_INTENT, Robolectric.buildService(LocationService.class, intent).create().get().onStartCommand(intent, 0, 1));
    }

    @Test
    public void choosingAnotherRouteStopsTheRecordingAndSavesIt() throws Exception {
        Application app = Host.phone(true, true);
        // Route 1 already exists, so the recordings made in the loop land in Route 2 and Route 3,
        // named by i + 2.
        Host.route("Route 1.txt", "10,10,0,0,1000,false", "10.1,10,0,0,2000,true");
        MainActivity activity = Host.start().get();
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Two ways of leaving a recording: the next button, and selecting a saved route from the
        // menu.
        Runnable[] choices = {() -> activity.findViewById(R.id.nextButton).performClick(), () -> chooseRoute(activity, 0)};
        for (int i = 0; i < choices.length; i++) {
            activity.findViewById(R.id.recordButton).performClick();
            ServiceController<LocationService> service = Host.service(app);
            Host.fix(manager, 51.5, -0.12, 5, T0);
            Host.fix(manager, 51.501, -0.121, 5, T0 + 3000);
            choices[i].run();
            // Changing route asks the running service to stop.
            assertNotNull(shadowOf(app).getNextStoppedService());
            // The system ends the service once the app has loaded the chosen route.
            service.destroy();
            assertEquals(List.of("51.5,-0.12,2.0,30.0," + T0 + ",false", "51.501,-0.121,2.0,30.0," + (T0 + 3000) + ",true"),
                    Files.readAllLines(new File(app.getFilesDir(), "Solmefen/Routes/Route " + (i + 2) + ".txt").toPath()));
        }
    }

    @Test
    public void aFreeUserWithFiveRoutesCannotRecord() throws Exception {
        Application app = Host.phone(true, true);
        // Five saved routes reach the free limit.
        for (int i = 1; i <= 5; i++)
            Host.route("Route " + i + ".txt", "1,1,0,0,1,true");
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.recordButton).performClick();
        // No service is started; a dialog is shown instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(Host.dialog());
    }

    @Test
    public void nextAndPrevCycleThroughTheSavedRoutes() throws Exception {
        Host.phone(true, true);
        Host.route("Route 1.txt", "10,10,0,0,1000,false", "10.1,10,0,0,2000,true");
        Host.route("Route 2.txt", "20,20,0,0,1000,true");
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        Set<LatLng> starts = new HashSet<>();
        activity.findViewById(R.id.nextButton).performClick();
        // The route on show is the only polyline, and its first point tells which file was loaded.
        LatLng first = map.polylines.get(0).getPoints().get(0);
        starts.add(first);
        activity.findViewById(R.id.nextButton).performClick();
        starts.add(map.polylines.get(0).getPoints().get(0));
        // Order is not asserted, only that two nexts visit both routes; 10f and 20f widen exactly
        // to doubles, so they equal the stored 10 and 20.
        assertEquals(Set.of(new LatLng(10f, 10f), new LatLng(20f, 20f)), starts);
        // Prev from the second route must give back the first.
        activity.findViewById(R.id.prevButton).performClick();
        assertEquals(first, map.polylines.get(0).getPoints().get(0));
    }

    /**
     * Opens the recorded-routes menu, taps the first route in the list dialog, then taps option in
     * the action dialog; after Host.idle it returns the dialog now showing, such as the rename or
     * delete prompt.
     */
    private static AlertDialog chooseRoute(MainActivity activity, int option) {
        shadowOf(activity).clickMenuItem(R.id.recorded_routes);
        shadowOf(Host.dialog()).clickOnItem(0);
        shadowOf(Host.dialog()).clickOnItem(option);
        Host.idle();
        return Host.dialog();
    }

    @Test
    public void recordedRoutesSelectRenameAppendAndDelete() throws Exception {
        Application app = Host.phone(true, true);
        shadowOf(Host.start().get()).clickMenuItem(R.id.recorded_routes);
        // With no saved routes the menu only shows a toast.
        assertEquals(app.getString(R.string.display_routes_none), ShadowToast.getTextOfLatestToast());

        File route = Host.route("Route 1.txt", "10,10,1,5," + T0 + ",false", "10.5,10,1,5," + (T0 + 60000) + ",true");
        File markers = new File(app.getFilesDir(), "Solmefen/Markers/Route 1.markers");
        markers.getParentFile().mkdirs();
        // A marker titled Bench at 10.1, 10.0 with the launcher icon, stored under the route's
        // base name with a .markers ending.
        Files.write(markers.toPath(), ("Bench,Seat,10.1,10.0," + R.drawable.ic_launcher + "\n").getBytes());
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        chooseRoute(activity, 0);
        // Selecting centres the camera on the route's first point, 10,10.
        assertEquals(new LatLng(10, 10), map.getCameraPosition().target);
        assertEquals("Bench", map.markers.get(0).getTitle());
        chooseRoute(activity, 1);
        // Renaming needs pro mode; without it only a toast appears.
        assertEquals(app.getString(R.string.requires_pro), ShadowToast.getTextOfLatestToast());

        // A static flag; it stays set for the rest of this test.
        Core.proModeEnabled = true;
        // Renamed twice, first Route 1 to R, then R to Trip; it is the only route, so it stays
        // item 0.
        for (String name : new String[]{"R", "Trip"}) {
            AlertDialog rename = chooseRoute(activity, 1);
            ((EditText) rename.findViewById(R.id.renameRouteEditText)).setText(name);
            Host.click(rename, DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(route.exists());
        route = new File(route.getParent(), "Trip.txt");
        assertTrue(route.exists());
        markers = new File(markers.getParent(), "Trip.markers");
        // The markers file is renamed along with its route.
        assertTrue(markers.exists());

        // Option 2 appends: it starts the service on the existing file.
        chooseRoute(activity, 2);
        ServiceController<LocationService> service = Host.service(app);
        Host.fix(app.getSystemService(LocationManager.class), 10.2, 10, 5, T0 + 600000);
        activity.findViewById(R.id.recordButton).performClick();
        service.destroy();
        // The file is rewritten from the loaded readings, so 10 becomes 10.0. The new fix is added
        // as a third line flagged true, and the earlier last line keeps its true flag.
        assertEquals(List.of("10.0,10.0,1.0,5.0," + T0 + ",false", "10.5,10.0,1.0,5.0," + (T0 + 60000) + ",true",
                "10.2,10.0,2.0,30.0," + (T0 + 600000) + ",true"), Files.readAllLines(route.toPath()));
        // Restarted after its process was killed, an append keeps the file: its loaded readings are gone.
        Intent append = new Intent(app, LocationService.class).putExtra("fileName", route.getPath()).putExtra("appending", true);
        // START_FLAG_REDELIVERY marks this as the redelivered intent, so the two fixes that follow
        // must leave the three lines untouched.
        service = Robolectric.buildService(LocationService.class, append).create().startCommand(Service.START_FLAG_REDELIVERY, 1);
        Host.fix(app.getSystemService(LocationManager.class), 10.3, 10, 5, T0 + 660000);
        Host.fix(app.getSystemService(LocationManager.class), 10.4, 10, 5, T0 + 720000);
        service.destroy();
        assertEquals(3, Files.readAllLines(route.toPath()).size());

        // Option 3 asks for confirmation, and the positive button deletes both the route and its
        // markers.
        Host.click(chooseRoute(activity, 3), DialogInterface.BUTTON_POSITIVE);
        assertFalse(route.exists());
        assertFalse(markers.exists());
        assertEquals(app.getString(R.string.route_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsEveryRouteAsContentUri() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        shadowOf(activity).clickMenuItem(R.id.share_routes);
        assertEquals(app.getString(R.string.share_routes_none), ShadowToast.getTextOfLatestToast());

        Host.route("Route 1.txt", "1,1,0,0,1,true");
        Host.route("Route 2.txt", "2,2,0,0,1,true");
        shadowOf(activity).clickMenuItem(R.id.share_routes);
        // Sharing starts a chooser whose EXTRA_INTENT carries the actual send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris)
            assertEquals("content://com.solmefen.routerecorder.RouteRecorderFileProvider", uri.toString().substring(0, 62));
    }

    @Test
    public void legacyRoutesAreImportedOnce() throws Exception {
        Application app = Host.phone(true, true);
        // At start, routes in external storage are copied into the files directory and the old
        // folder is renamed Routes_Legacy, so a later start finds nothing to import.
        File legacy = new File(Environment.getExternalStorageDirectory(), "Solmefen/Routes");
        legacy.mkdirs();
        Files.write(new File(legacy, "Old.txt").toPath(), "1,1,0,0,1,true\n".getBytes());
        Host.start();
        assertTrue(new File(app.getFilesDir(), "Solmefen/Routes/Old.txt").exists());
        assertFalse(legacy.exists());
        assertTrue(new File(legacy.getParent(), "Routes_Legacy/Old.txt").exists());
    }
}
