/*
 * Starts the activity on a prepared phone and checks that the map loaded, the six control buttons
 * are visible and the map stub has a long-press listener. It also checks that no dialog is open,
 * that the analytics stub has the activity reported started, and that the activity is registered
 * for location updates.
 */
package com.solmefen.routerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensTheMapWithItsButtons() throws Exception {
        Host.phone(true, true);
        MainActivity activity = Host.start().get();
        assertTrue(activity.mapLoaded);
        for (int id : new int[]{R.id.menuButton, R.id.recordButton, R.id.nextButton, R.id.prevButton, R.id.playButton, R.id.helpButton})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        GoogleMap map = Host.map(activity);
        assertNotNull(map.onMapLongClickListener);
        assertNull(Host.dialog());
        assertTrue(GoogleAnalytics.getInstance(activity).activeActivities.contains(activity));
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(activity));
    }
}
