/*
 * Robolectric tests of how MainActivity behaves at start-up and through its menus: the start
 * dialogs, settings, purchases, location permission, the Play services prompt and the back key.
 * Most tests first shape the device with Host.phone and then call Host.start, which resets the
 * app's static fields as a new process would. Dialogs are read from ShadowDialog and answered
 * through Host.click, which idles the main looper so that posted work runs before the next check.
 */
package com.solmefen.routerecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.solmefen.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every preference key the settings screen must offer. The settings test looks each one up in
     * the fragment.
     */
    private static final String[] KEYS = {"pref_scan_rate", "pref_loc_accuracy", "pref_route_width", "pref_route_color",
            "pref_map_type", "pref_map_traffic_enabled", "pref_tos_dialog", "pref_rate_dialog", "pref_network_dialog",
            "prefAge", "prefGender", "prefHeight", "prefWeight", "prefLitresPer100km", "prefCostPerLitre",
            "prefDistanceUnits", "prefFuelUnits", "prefHeightUnits", "prefWeightUnits"};

    /**
     * Titles of every dialog shown so far, in the order shown. The list keeps growing across
     * activity starts until ShadowDialog.reset clears it.
     */
    private static List<String> titlesShown() {
        return ShadowDialog.getShownDialogs().stream().map(d -> String.valueOf(shadowOf((AlertDialog) d).getTitle())).collect(Collectors.toList());
    }

    @Test
    public void settingsShowEveryPreferenceAndApplyOnReturn() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity free = Host.start().get();
        // Without a stored purchase, the settings item is refused with the requires-pro toast.
        shadowOf(free).clickMenuItem(R.id.app_settings);
        assertEquals(app.getString(R.string.requires_pro), ShadowToast.getTextOfLatestToast());

        // Storing the purchase before the next start makes that start come up in pro mode.
        Host.purchased(app);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        GoogleMap map = Host.map(activity);
        shadowOf(activity).clickMenuItem(R.id.app_settings);
        // The menu item starts SettingsActivity with an intent. Building the activity from that
        // intent opens the screen the app asked for.
        Intent intent = shadowOf(app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment sits in the window's content frame.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : KEYS)
            assertNotNull(key, fragment.findPreference(key));
        ((ListPreference) fragment.findPreference("pref_map_type")).setValue(app.getString(R.string.satellite_map));
        ((ListPreference) fragment.findPreference("pref_loc_accuracy")).setValue("25");
        ((ListPreference) fragment.findPreference("pref_route_color")).setValue(app.getString(R.string.gray_light));
        ((ListPreference) fragment.findPreference("pref_route_width")).setValue("8");
        ((ListPreference) fragment.findPreference("prefGender")).setValue(app.getString(R.string.female));
        ((CheckBoxPreference) fragment.findPreference("pref_map_traffic_enabled")).setChecked(true);
        // The pause/resume cycle stands for returning from settings. The checks below pass only if
        // the activity takes up the changed values on resume.
        controller.pause().resume();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // List values are stored as strings: "25" arrives as the accuracy 25, and "8" as a stroke
        // width of 8.
        assertEquals(25, RouteRecorderCore.locationAccuracy);
        assertEquals(Color.LTGRAY, activity.routePaint.getColor());
        assertEquals(8, activity.routePaint.getStrokeWidth(), 0);
        // The gender is kept by its display text.
        assertEquals("Female", RouteRecorderCore.sharedPreferences.pref_genderV);
        assertTrue(map.isTrafficEnabled());

        ((CheckBoxPreference) fragment.findPreference("pref_map_traffic_enabled")).setChecked(false);
        ((ListPreference) fragment.findPreference("pref_scan_rate")).setValue("10");
        // A second round checks that turning a setting off also takes effect, and that a new scan
        // rate reaches the location request.
        controller.pause().resume();
        assertFalse(map.isTrafficEnabled());
        // Recording asks for the location service, and Host.service creates it from that intent.
        activity.findViewById(R.id.recordButton).performClick();
        Host.service(app);
        // The scan-rate value 10 is taken as seconds, so the GPS request interval is 10 000 ms.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER)
                .stream().anyMatch(r -> r.getIntervalMillis() == 10_000));
    }

    @Test
    public void getProStaysUnpaidAndAStoredPurchaseRestoresPro() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        // Tapping get pro with no completed purchase leaves pro off and the menu item visible.
        // Idling first lets any work the purchase flow posted run.
        shadowOf(activity).clickMenuItem(R.id.get_pro);
        Host.idle();
        assertFalse(Core.proModeEnabled);
        assertTrue(Host.menu(activity).findItem(R.id.get_pro).isVisible());

        // With the purchase stored, a fresh start turns pro on and onPrepareOptionsMenu hides the
        // item.
        Host.purchased(app);
        activity = Host.start().get();
        assertTrue(Core.proModeEnabled);
        assertFalse(Host.menu(activity).findItem(R.id.get_pro).isVisible());
    }

    @Test
    public void firstRunAsksForTheTermsUntilAccepted() throws Exception {
        // No stored updateTime, so the start shows the app-name welcome dialog and then the terms
        // dialog, in that order.
        Application app = Host.phone(true, false);
        Host.start();
        assertEquals(List.of(app.getString(R.string.app_name), app.getString(R.string.terms)), titlesShown());
        // The welcome dialog, the first one shown, carries the get-pro text.
        TextView welcome = Host.views(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals(app.getString(R.string.get_pro_popUp))).findFirst().orElse(null);
        assertNotNull(welcome);
        // The positive button of the latest dialog, the terms, accepts them. Clearing the shown
        // list then lets the second start prove that no dialog comes up again.
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.reset();
        Host.start();
        assertEquals(List.of(), titlesShown());
    }

    @Test
    public void storedDialogSwitchesActAtStart() throws Exception {
        // Terms are not accepted here, yet the false switches stored before the start keep both
        // the terms and rate dialogs away.
        Application app = Host.phone(true, false);
        Host.purchased(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tos_dialog", false)
                .putBoolean("pref_rate_dialog", false).commit();
        Host.start();
        assertEquals(List.of(), titlesShown());
    }

    @Test
    public void withoutPlayServicesTheInstallDialogShows() throws Exception {
        // A bare application without the Play services package that Host.phone installs; only
        // location is granted.
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Host.start().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.GServicesTitle), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.install), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The map stays unloaded while the install dialog is up.
        assertFalse(activity.mapLoaded);

        // Install on a phone with a browser and no store app opens the store's web page, then exits.
        shadowOf(app).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
        // This security manager turns System.exit into an exception carrying the status, so the
        // test keeps running. checkPermission allows everything else, including removing the
        // manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Install opens the page and then exits with status 0. Reaching fail means no exit
            // happened.
            Host.click(dialog, DialogInterface.BUTTON_POSITIVE);
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
        // The started activity carries the store page's address.
        assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void gpsPromptWhenLocationIsOff() throws Exception {
        Application app = Host.phone(true, true);
        // Only the network provider is turned off, and that is enough for the start to show the
        // GPS prompt.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.start();
        assertEquals(app.getString(R.string.gps_prompt), shadowOf(Host.dialog()).getMessage());
    }

    @Test
    public void locationPermissionIsAskedAndTheButtonsWaitForIt() throws Exception {
        // Without the permission, the record button stays hidden and the activity requests fine
        // location.
        Application app = Host.phone(false, true);
        MainActivity activity = Host.start().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A denial sent back with request code 1 opens a dialog. Its positive button starts the
        // app's details page in system settings.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_permission_required), shadowOf(Host.dialog()).getMessage());
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Once the permission is granted and the result replayed, the button shows and the
        // activity itself is registered as a location listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().contains(activity));
    }

    @Test
    public void aboutHelpAndMenuButton() throws Exception {
        Application app = Host.phone(true, true);
        MainActivity activity = Host.start().get();
        shadowOf(activity).clickMenuItem(R.id.about_button);
        // The about dialog shows the app's version text.
        assertTrue(Host.views(Host.dialog().getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains("2.7.24")));
        activity.findViewById(R.id.helpButton).performClick();
        assertNotNull(Host.dialog().findViewById(R.id.help_main));
        // Counts the windows before the menu button is pressed. Its popup adds exactly one window
        // once the looper runs.
        int windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().size();
        activity.findViewById(R.id.menuButton).performClick();
        Host.idle();
        assertEquals(windows + 1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().size());
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        Host.phone(true, true);
        MainActivity activity = Host.start().get();
        // The first round answers no and the activity stays. The second answers yes, and only then
        // is the activity finishing.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // A full down and up pair of the back key opens the leave dialog. isFinishing is
            // checked before answering it.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            Host.idle();
            assertFalse(activity.isFinishing());
            Host.click(Host.dialog(), which);
        }
        assertTrue(activity.isFinishing());
    }
}
