/*
 * Tests of map markers: long-press placement, the free-mode limits, the settings dialog, dragging
 * and the menu toggles. Each placed marker is written to a file, a global one when no route is
 * selected or one named after the selected route. Most tests read those files back, and some
 * restart through Host.start to show that markers load from storage.
 */
package com.solmefen.routerecorder;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solmefen.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkersTest {
    /**
     * Lines of a saved marker file under filesDir/Solmefen/Markers.
     */
    private static List<String> saved(Application app, String name) throws Exception {
        return Files.readAllLines(new File(app.getFilesDir(), "Solmefen/Markers/" + name).toPath());
    }

    /**
     * Clicks the dialog's button whose text equals the string resource. get() throws if no button
     * matches.
     */
    private static void tap(AlertDialog dialog, int text) {
        Host.views(dialog.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().equals(dialog.getContext().getString(text))).findFirst().get().performClick();
    }

    @Test
    public void longPressPlacesMarkersWithinTheFreeLimits() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        // With no route selected, a long-press at (1, 2) saves the marker to the global file.
        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 2));
        Marker starred = map.markers.get(0);
        assertTrue(starred.getTitle().startsWith(app.getString(R.string.marker_default_title)));
        assertEquals(app.getString(R.string.marker_default_description), starred.getSnippet());
        assertEquals(R.drawable.ic_launcher, starred.getIcon().resourceId);
        // A saved line holds the title, snippet, latitude, longitude and icon resource id,
        // comma-separated.
        assertEquals(starred.getTitle() + "," + starred.getSnippet() + ",1.0,2.0," + R.drawable.ic_launcher,
                saved(app, "RouteRecorderCore.markers").get(0));
        // A second global marker is refused in free mode: there is still one marker, and a dialog
        // is shown.
        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 3));
        assertEquals(1, map.markers.size());
        assertNotNull(Host.dialog());

        Host.route("Route 1.txt", "10,10,0,0,1,true");
        // Selecting a route makes new markers belong to it. Four presses save only three to the
        // route file, while the map holds 4: the global marker plus those three.
        activity.findViewById(R.id.nextButton).performClick();
        for (int i = 0; i < 4; i++)
            map.onMapLongClickListener.onMapLongClick(new LatLng(10, 11 + i));
        assertEquals(3, saved(app, "Route 1.markers").size());
        assertEquals(4, map.markers.size());

        // After a restart with no route selected, only the global marker comes back.
        map = Host.map(Host.start().get());
        assertEquals(List.of(new LatLng(1, 2)), List.of(map.markers.get(0).getPosition()));
    }

    @Test
    public void markerSettingsEditIconStarAndDelete() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 2));
        Marker marker = map.markers.get(0);
        // A click on the marker shows its info window, and a click on that window opens the
        // settings dialog.
        map.onMarkerClickListener.onMarkerClick(marker);
        assertTrue(marker.isInfoWindowShown());
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
        AlertDialog settings = Host.dialog();
        List<EditText> boxes = Host.views(settings.getWindow().getDecorView(), EditText.class);
        boxes.get(0).setText("Home, garden");
        boxes.get(1).setText("x".repeat(200));
        // The description box cuts the 200 characters down to 150.
        assertEquals(150, boxes.get(1).getText().length());
        ToggleButton star = Host.views(settings.getWindow().getDecorView(), ToggleButton.class).get(0);
        star.performClick();
        assertTrue(star.isChecked());

        // The first icon pick is confirmed with nothing chosen and keeps the default icon. The
        // second picks the red icon by its tag.
        tap(settings, R.string.marker_change_icon);
        AlertDialog picker = Host.dialog();
        Host.click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.ic_launcher, marker.getIcon().resourceId);
        tap(settings, R.string.marker_change_icon);
        picker = Host.dialog();
        Host.views(picker.getWindow().getDecorView(), ImageButton.class).stream()
                .filter(b -> b.getTag().equals(R.drawable.marker_icon_red)).findFirst().get().performClick();
        Host.click(picker, DialogInterface.BUTTON_POSITIVE);
        Host.click(settings, DialogInterface.BUTTON_POSITIVE);
        // The comma in the title is saved with a backslash before it, so it does not split the
        // line. After the reload below the title reads plain again.
        assertEquals("Home\\, garden," + "x".repeat(150) + ",1.0,2.0," + R.drawable.marker_icon_red, saved(app, "RouteRecorderCore.markers").get(0));

        map = Host.map(Host.start().get());
        marker = map.markers.get(0);
        assertEquals("Home, garden", marker.getTitle());
        assertEquals(R.drawable.marker_icon_red, marker.getIcon().resourceId);
        // Pro mode lifts the limit, so a second global marker at (5, 6) is allowed. Deleting the
        // first leaves only that one on the map and in the file.
        Core.proModeEnabled = true;
        map.onMapLongClickListener.onMapLongClick(new LatLng(5, 6));
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
        tap(Host.dialog(), R.string.marker_delete_button);
        assertEquals(1, map.markers.size());
        assertEquals(new LatLng(5, 6), map.markers.get(0).getPosition());
        assertEquals(1, saved(app, "RouteRecorderCore.markers").size());
    }

    @Test
    public void draggingAMarkerMovesAndSavesIt() throws Exception {
        Application app = Host.phone(true, true);
        GoogleMap map = Host.map(Host.start().get());
        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 2));
        Marker marker = map.markers.get(0);
        // After the drag ends, the camera is centred on the new spot and the file holds the new
        // coordinates.
        map.onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(new LatLng(3, 4));
        map.onMarkerDragListener.onMarkerDragEnd(marker);
        assertEquals(new LatLng(3, 4), map.getCameraPosition().target);
        assertTrue(saved(app, "RouteRecorderCore.markers").get(0).endsWith(",3.0,4.0," + R.drawable.ic_launcher));
    }

    @Test
    public void menuHidesAndShowsMarkersAndTheRoute() throws Exception {
        Host.phone(true, true);
        // A two-point route, so that selecting it draws a polyline to hide.
        Host.route("Route 1.txt", "10,10,0,0,1,false", "11,10,0,0,2,true");
        MainActivity activity = Host.start().get();
        GoogleMap map = Host.map(activity);
        activity.findViewById(R.id.nextButton).performClick();
        map.onMapLongClickListener.onMapLongClick(new LatLng(1, 2));
        Menu menu = Host.menu(activity);
        // Each press of the markers item flips the markers' visibility and switches its title
        // between Show and Hide. The routes item does the same for the route's polyline.
        activity.onOptionsItemSelected(menu.findItem(R.id.markers_button));
        assertFalse(map.markers.get(0).isVisible());
        assertEquals("Show Markers", menu.findItem(R.id.markers_button).getTitle());
        activity.onOptionsItemSelected(menu.findItem(R.id.markers_button));
        assertTrue(map.markers.get(0).isVisible());
        assertEquals("Hide Markers", menu.findItem(R.id.markers_button).getTitle());

        activity.onOptionsItemSelected(menu.findItem(R.id.routes_button));
        assertFalse(map.polylines.get(0).isVisible());
        assertEquals(activity.getString(R.string.routes_button), menu.findItem(R.id.routes_button).getTitle());
        activity.onOptionsItemSelected(menu.findItem(R.id.routes_button));
        assertTrue(map.polylines.get(0).isVisible());
        assertEquals(activity.getString(R.string.hide_route), menu.findItem(R.id.routes_button).getTitle());
    }
}
