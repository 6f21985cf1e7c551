package com.solmefen.routerecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solmefen.core.Core;
import com.solmefen.core.Logger;
import com.solmefen.core.PermissionCodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Route Recorders main activity
 *
 */
public class MainActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback, OnInfoWindowClickListener {
    /**
     * Request code passed to startActivityForResult when the settings screen is opened from the
     * options menu.
     */
    private static final int RESULT_SETTINGS = 1;
    /**
     * Set in onCreate from RouteRecorderCore.getInstance; the click handlers, onResume and the
     * menu read mRRCore.mCore for pro mode and billing, so they all rely on onCreate having run.
     */
    public static RouteRecorderCore mRRCore;
    /**
     * The app's internal files directory, set in onCreate; every route path is built by appending
     * the fixed Routes subfolder to it.
     */
    public static String routesDirectory;
    /**
     * Runs reportRunnable; showReportDialog posts the first tick and reportRunnable reposts itself
     * only while the report is on screen, a route is recording and the activity is not paused.
     */
    private static final Handler reportHandler = new Handler();
    /**
     * Index into routeLocations for playback; playbackRoute resets it to 0 before each run and
     * routePlayBackIterator advances it once per tick.
     */
    public static int currentPlaybackNode = 1;

    private LocationManager locationManager;
    private String className;
    /**
     * When false, onCreate skips the prompt that offers to open the system location settings.
     */
    public boolean showLocationEnabledDialog = true;
    /**
     * Set true only at the end of onMapReady, and only when the map is non-null and Google
     * services are installed; drawPolyline and playbackRoute show a toast instead of drawing until
     * then.
     */
    public boolean mapLoaded = false;
    /**
     * Applied to the map both in onMapReady and in onResume, so a value changed while the map is
     * already up still reaches it.
     */
    public boolean mapTrafficEnabled = false;
    public boolean termsOfServiceEnabled = true;
    public boolean showWelcomeMessage = true;

    /**
     * Toggled by the markers menu item and pushed to RouteRecorderCore.setMarkersVisible each
     * time.
     */
    private boolean markersVisible = true;
    /**
     * True while the route line should be shown; mapUpdateRunnable redraws only when both this and
     * recordRoute are set.
     */
    private boolean drawRoute = false;
    /**
     * True from a successful start in recordRoute until it is stopped there, in setRoute,
     * setRouteFile or deleteRoute.
     */
    private boolean recordRoute = false;
    /**
     * True only while playbackTimer is running; recording is refused while it is set and playback
     * is refused while recording.
     */
    private boolean playbackRoute = false;

    /**
     * Absolute path of the selected route file, or "" when none is selected; "" also makes marker
     * loads and saves use the starred marker set.
     */
    private String routeFileName = "";

    /**
     * Sampling interval in milliseconds, copied from the core when the activity is built;
     * setScanRate updates both copies, and both runnable loops use it as their delay.
     */
    private int scanRate = RouteRecorderCore.scanRate;
    /**
     * Position of the selected route in the folder listing used by the next and previous buttons;
     * -1 until the first press.
     */
    private int curRoute = -1;

    /**
     * Points of the drawn route; loadRouteFile fills it from a file, while recording loadRoute
     * swaps in the core's list, and playback and the report read it.
     */
    private ArrayList<LatLng> routeLocations = new ArrayList<>();
    /**
     * Only its colour and stroke width are read, by createPolyline when it builds the map line.
     */
    public Paint routePaint = new Paint();

    /**
     * Makes the first location fix after recording starts zoom to defaultZoomLevel; later fixes
     * keep the user's zoom. Reset to true when recording stops.
     */
    private boolean once = true;
    private final int defaultZoomLevel = 14;

    /**
     * Null until onMapReady delivers the map; zoomToLocation, createPolyline and setMapType check
     * for null first.
     */
    private GoogleMap googleMap = null;
    /**
     * The single route line on the map; createPolyline removes the old one before adding a new
     * one, so there is never more than one.
     */
    private Polyline mapPolyline = null;
    /**
     * The report content currently shown in the report dialog; replaced whenever the spinner
     * changes or reportRunnable refreshes it.
     */
    private View reportView = null;
    /**
     * Container in the report dialog holding the spinner first and reportView second; the refresh
     * code removes and re-adds reportView so it stays below the spinner.
     */
    private LinearLayout reportLayout = null;
    /**
     * Captured in onPrepareOptionsMenu and null until the menu is first prepared, which is why
     * every title update checks it for null.
     */
    private MenuItem routesButton;
    private MenuItem markersButton;

    // Buttons
    private ImageButton menuButton;
    private ImageButton recordButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton playButton;
    private Button helpButton;

    // Enum used to identify the tracker that needs to be used for tracking.
    public enum TrackerName {
        /**
         * Keys of mTrackers; getTracker builds the tracker for each key from a different source.
         */
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    /**
     * Tracking id passed to newTracker when the GLOBAL_TRACKER is created.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * Cache so each tracker kind is created at most once; getTracker fills it and never removes
     * entries.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    /**
     * True between onPause and onResume; both runnable loops skip their work while it is set.
     */
    private boolean paused = false;

    /**
     * Runs mapUpdateRunnable; callers always remove pending callbacks before posting, so at most
     * one tick is queued.
     */
    private final Handler mapUpdateHandler = new Handler();
    /**
     * Follows the camera through the listener set in onMapReady, so following during recording and
     * playback keep whatever zoom the user chose.
     */
    private float currentZoomLevel = defaultZoomLevel;

    /**
     * Builds the report dialog: a spinner selecting RouteReports.MET above a report view that
     * RouteReports builds from the current route points and shared preferences, then starts the
     * refresh loop.
     */
    private void showReportDialog(Activity activity) {
        MainActivity ac = (MainActivity) activity;
        reportView = RouteReports.createAReportView(activity, ac.getRouteLocations(), RouteRecorderCore.sharedPreferences);
        reportLayout = new LinearLayout(activity);
        reportLayout.setOrientation(LinearLayout.VERTICAL);

        // Dynamically Create drop down list for choosing MET
        ArrayList<String> list = new ArrayList<>();
        // The order of these four entries must match the positions used by the selection mapping
        // and the switch in the listener below.
        list.add(activity.getString(R.string.METlow));
        list.add(activity.getString(R.string.METmed));
        list.add(activity.getString(R.string.METhigh));
        list.add(activity.getString(R.string.METdriving));

        Spinner metSpinner = new Spinner(activity);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_dropdown_item, list);

        metSpinner.setAdapter(dataAdapter);

        // Must set the default selection after setting adapter
        int metSelection = -1;
        // Maps the current MET onto a spinner position: 2.5 gives 0, 4.5 gives 1, 7.0 gives 2 and
        // -1.0 gives 3; any other value leaves -1.
        if (RouteReports.MET == 2.5)
            metSelection = 0;
        else if (RouteReports.MET == 4.5)
            metSelection = 1;
        else if (RouteReports.MET == 7.0)
            metSelection = 2;
        else if (RouteReports.MET == -1.0)
            metSelection = 3;

        metSpinner.setSelection(metSelection);

        // Each selection sets MET for that position and rebuilds the report in place, so the
        // figures shown always match the chosen value.
        metSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                switch (position) {
                    case 0:
                        RouteReports.MET = 2.5;
                        break;
                    case 1:
                        RouteReports.MET = 4.5;
                        break;
                    case 2:
                        RouteReports.MET = 7.0;
                        break;
                    case 3:
                        RouteReports.MET = -1.0;
                        break;
                }
                // Removing and re-adding at the end keeps the spinner as the first child and the
                // report below it.
                reportLayout.removeView(reportView);
                reportView = RouteReports.createAReportView(activity, ((MainActivity) activity).getRouteLocations(), RouteRecorderCore.sharedPreferences);
                reportLayout.addView(reportView);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        reportLayout.addView(metSpinner);
        reportLayout.addView(reportView);
        // The report can be taller than the dialog, so it is wrapped in a scroll view with a
        // scrollbar that stays visible.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(reportLayout);

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.route_report)
                .setIcon(R.drawable.ic_launcher)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setView(scrollView)
                .show();

        // First refresh after one scan interval; reportRunnable keeps the loop going only while
        // recording and stops it on the first tick otherwise, so a report on a stored route is not
        // refreshed.
        reportHandler.postDelayed(reportRunnable, ac.scanRate);
    }

    /**
     * Method to setup buttons
     *
     */
    private void setupButtons() {
        // Looks up the six on-screen buttons; must run before setupButtonListeners and before
        // getAllPermissions, which changes their visibility.
        menuButton = findViewById(R.id.menuButton);
        recordButton = findViewById(R.id.recordButton);
        nextButton = findViewById(R.id.nextButton);
        prevButton = findViewById(R.id.prevButton);
        playButton = findViewById(R.id.playButton);
        helpButton = findViewById(R.id.helpButton);
    }

    /**
     * Method to setup button listeners
     *
     */
    private void setupButtonListeners() {
        menuButton.setSoundEffectsEnabled(true);
        recordButton.setSoundEffectsEnabled(true);
        nextButton.setSoundEffectsEnabled(true);
        prevButton.setSoundEffectsEnabled(true);
        playButton.setSoundEffectsEnabled(true);
        helpButton.setSoundEffectsEnabled(true);

        // One listener serves all six buttons and dispatches on the clicked view's id.
        OnClickListener myClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menuButton:
                        openOptionsMenu();
                        break;

                    case R.id.recordButton:
                        // Passing null starts a new route rather than appending to an existing
                        // one.
                        recordRoute(null);
                        break;

                    case R.id.nextButton:
                        // Moves curRoute forward with wrap-around and sets routeFileName; setRoute
                        // also stops any playback and any recording in progress.
                        setRoute(1);
                        drawRoute = true;
                        recordRoute = false;
                        recordButton.setImageResource(R.drawable.record_button);
                        if (!(routesButton == null))
                            routesButton.setTitle(getString(R.string.hide_route));

                        // Reads the newly selected file into routeLocations and the core, zooms to
                        // its first point and draws it.
                        loadRouteFile();
                        break;

                    case R.id.prevButton:
                        // Same steps as the next button but moving backwards through the folder
                        // listing.
                        setRoute(0);
                        drawRoute = true;
                        recordRoute = false;

                        if (!(recordButton == null))
                            recordButton.setImageResource(R.drawable.record_button);

                        if (!(routesButton == null))
                            routesButton.setTitle(getString(R.string.hide_route));

                        loadRouteFile();
                        break;

                    case R.id.playButton:
                        // Playback is only offered in pro mode; otherwise a toast explains why
                        // nothing happened.
                        if (mRRCore.mCore.proModeEnabled) {
                            playbackRoute();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.requires_pro), Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.helpButton:
                        LayoutInflater inflater = getLayoutInflater();
                        // The help layout is inflated and shown in a plain dialog whose OK button
                        // only closes it.
                        View layout = inflater.inflate(R.layout.help_main, findViewById(R.id.help_main));
                        AlertDialog dlg = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.help_button)
                                .setIcon(R.drawable.ic_launcher)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }})
                                .setView(layout)
                                .show();
                        break;
                }
            }
        };

        // Every button shares the same listener; the switch above decides the action by view id.
        menuButton.setOnClickListener(myClickListener);
        recordButton.setOnClickListener(myClickListener);
        nextButton.setOnClickListener(myClickListener);
        prevButton.setOnClickListener(myClickListener);
        playButton.setOnClickListener(myClickListener);
        helpButton.setOnClickListener(myClickListener);
    }

    /**
     * Method to start and stop recording
     *
     * @param appendRouteFileName - This contains the full path to the route to be appended to
     */
    private void recordRoute(String appendRouteFileName) {
        // Toggles recording: stops it when running, otherwise starts it if the route limit allows.
        // Recording is refused outright during playback.
        if (playbackRoute) {
            Toast.makeText(MainActivity.this, getString(R.string.stop_playback_to_record), Toast.LENGTH_LONG).show();
        } else {
            if (recordRoute) {// Stop Recording
                // Stop branch: cancels both refresh loops, resets the follow zoom and the
                // selection, and stops LocationService, so later marker saves go to the starred
                // set.
                mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
                reportHandler.removeCallbacks(reportRunnable);
                recordRoute = false;
                once = true;
                routeFileName = "";

                Intent intent = new Intent(MainActivity.this, LocationService.class);
                intent.putExtra("KEY1", "1");
                stopService(intent);

                Toast.makeText(MainActivity.this, getString(R.string.recording_cancelled), Toast.LENGTH_LONG).show();

                if (!(recordButton == null))
                    recordButton.setImageResource(R.drawable.record_button);
            } else {// Start Recording
                // A new recording is only started while the core reports the route folder is under
                // its limit; otherwise the limit dialog is shown and nothing else changes.
                if (!mRRCore.routeLimitExceeded(routesDirectory)) {

                    try {
                        if (!(recordButton == null))
                            recordButton.setImageResource(R.drawable.stop_record_button);
                    } catch (NullPointerException e) {
                        Logger.logException(e, className);
                    }

                    try {
                        // The record button is disabled for 2000 ms so a quick second tap cannot
                        // stop the recording just started; the Timer fires on its own thread, so
                        // re-enabling is posted to the UI thread.
                        recordButton.setEnabled(false);
                        Timer buttonTimer = new Timer();
                        buttonTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        recordButton.setEnabled(true);
                                    }
                                });
                            }
                        }, 2000);

                        // Removing before posting keeps exactly one pending map update tick.
                        mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
                        mapUpdateHandler.postDelayed(mapUpdateRunnable, scanRate);

                        Toast.makeText(MainActivity.this, getString(R.string.recording_route), Toast.LENGTH_LONG).show();

                        recordRoute = true;
                        drawRoute = true;

                        // A new route starts from empty markers, readings and points; when
                        // appending, the readings loaded by appendRoute are kept so the new ones
                        // follow them.
                        if (appendRouteFileName == null) {
                            RouteRecorderCore.clearMarkers();
                            RouteRecorderCore.clearLocationReadings();
                            routeLocations.clear();
                        }

                        // Creates the Routes folder on first use so the listing and the new file
                        // below have a parent.
                        File exportDir = new File(routesDirectory + "/Solmefen/Routes");
                        if (!exportDir.exists()) {
                            exportDir.mkdirs();
                        }

                        String exportDirName = exportDir.toString();

                        Intent intent = new Intent(MainActivity.this, LocationService.class);

                        // Picks the first free name counting up from the number of files present
                        // plus one. Example: with "Route 1.txt" and "Route 3.txt" there are 2
                        // files, so "Route 3.txt" is tried first, exists, and "Route 4.txt" is
                        // chosen.
                        if (appendRouteFileName == null) {
                            File file = new File(exportDirName);
                            File[] files = file.listFiles();
                            boolean fileCreated = false;
                            int num = 1;

                            while (!fileCreated) {
                                routeFileName = exportDirName + "/Route " + (files.length + num) + ".txt";
                                file = new File(routeFileName);
                                if (file.exists()) {
                                    num++;
                                } else {
                                    fileCreated = true;
                                }
                            }
                        } else {
                            // When appending, routeFileName was already set by appendRoute to the
                            // existing file, and this flag is passed to the service with it.
                            intent.putExtra("appending", true);
                        }

                        // The service writes its readings to the file named here.
                        intent.putExtra("fileName", routeFileName);

                        try {
                            // From Android O on, a service started from the app must be started as
                            // a foreground service; older versions use startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                            } else startService(intent);
                        } catch (Exception e) {
                            Logger.logException(e, className);
                        }
                    } catch (NullPointerException e) {
                        Logger.logException(e, className);
                    }

                    // The routes menu item, if the menu exists yet, switches to its hide label
                    // because the live route is now drawn.
                    if (!(routesButton == null))
                        routesButton.setTitle(getString(R.string.hide_route));
                } else {
                    showRouteLimitDialog();
                }
            }
        }
    }

    /**
     * Method to load the currently selected route file
     *
     */
    private void loadRouteFile() {
        // Rebuilds the route from the selected file: each line is "lat,lon,speed,altitude,time"
        // with an optional sixth end flag. Example: "51.5,-0.1,2.0,30.0,1000" adds LatLng(51.5,
        // -0.1) and a reading with speed 2.0, altitude 30.0, time 1000 and end flag false.
        try {
            Logger.logMessage("Loading route file: " + this.routeFileName, className);

            // Both stores are emptied first, so a missing or unreadable file leaves an empty route
            // rather than points mixed from the previous one.
            RouteRecorderCore.clearLocationReadings();
            routeLocations.clear();

            File rFile = new File(this.routeFileName);
            if (rFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(rFile));
                String line = "";

                while ((line = br.readLine()) != null) {
                    // Values are split on commas and parsed below; a line with fewer than five
                    // fields throws, ending the load in the catch with the points read so far.
                    String[] elm = line.split(",");
                    String lat = elm[0];
                    String lon = elm[1];
                    String speed = elm[2];
                    String altitude = elm[3];
                    String time = elm[4];
                    String endPoint = "False";// This is to prepare for the possibility of an endFlag stored in the save file

                    // Only a sixth field is read as the end flag; Boolean.parseBoolean yields true
                    // only for "true" in any letter case.
                    if (elm.length > 5)
                        endPoint = elm[5];

                    // Coordinates pass through float, so they keep about seven significant digits.
                    float llat = Float.parseFloat(lat);
                    float llon = Float.parseFloat(lon);
                    float lspeed = Float.parseFloat(speed);
                    float laltitude = Float.parseFloat(altitude);
                    long ltime = Long.parseLong(time);
                    boolean lEndPoint = Boolean.parseBoolean(endPoint);

                    LatLng rlocation = new LatLng(llat, llon);
                    routeLocations.add(rlocation);

                    Location nLocation = new Location("");
                    nLocation.setLatitude(llat);
                    nLocation.setLongitude(llon);
                    nLocation.setSpeed(lspeed);
                    nLocation.setAltitude(laltitude);
                    nLocation.setTime(ltime);

                    // The same point is kept twice: as a LatLng for drawing and as a
                    // LocationReading in the core, which the report and the live loop read.
                    LocationReading nLocationReading = new LocationReading(nLocation);
                    nLocationReading.endFlag = lEndPoint;
                    RouteRecorderCore.addLocationReading(nLocationReading);
                }
                // After closing, the last reading is marked as the end point whatever the file
                // said; with an empty file that lookup at index -1 throws, and the catch logs the
                // load as failed.
                br.close();

                // set the last reading as the endPoint
                RouteRecorderCore.getLocationReadings().get(RouteRecorderCore.getLocationReadings().size() - 1).endFlag = true;
                // The camera jumps to the route's first point at the default zoom before the line
                // is drawn.
                zoomToLocation(routeLocations.get(0), defaultZoomLevel);
                drawPolyline();
            }

            Logger.logMessage("Loading route file succeeded", className);
        } catch (Exception e) {
            Logger.logMessage("Loading route file failed", className);
            Logger.logException(e, className);
        }

        // Markers are reloaded even when the load failed: the starred set first, then the selected
        // route's own set.
        RouteRecorderCore.clearMarkers();
        LocationService.loadMarkers("", this);
        if (!this.routeFileName.equals("")) {
            LocationService.loadMarkers(this.routeFileName, this);
        }
    }

    /**
     * Method to initiate the map click listener
     *
     */
    private void initMapClickListener() {
        // A short tap only logs; placing a marker needs a long press.
        googleMap.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng lat) {
                Logger.logMessage("Map: Clicked", className);
            }
        });

        googleMap.setOnMapLongClickListener(new OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng lat) {
                Logger.logMessage("Map: Long Click", className);

                // With no route selected a new marker is starred and counts against the starred
                // limit; otherwise it belongs to the route and counts against the route marker
                // limit.
                boolean noRouteSelected = routeFileName.equals("");
                boolean maxReached = noRouteSelected ? // this is to determine if either starred or route markers have reached their max
                        RouteRecorderCore.starredMarkerLimitExceeded() :
                        RouteRecorderCore.routeMarkerLimitExceeded();

                if (!maxReached) {
                    // Set the default icon here
                    int iconID = R.drawable.ic_launcher;

                    // Creates a draggable marker. Long press to drag it.
                    MarkerOptions newMarker = new MarkerOptions()
                            .position(lat)
                            .title(getString(R.string.marker_default_title) + "<" + Calendar.getInstance().getTime() + ">")
                            .snippet(getString(R.string.marker_default_description))
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromResource(iconID));

                    // The new marker is starred exactly when no route is selected, matching the
                    // limit checked above.
                    placeMarker(newMarker, noRouteSelected, iconID);

                    // The whole affected set is saved straight away so the file always matches the
                    // core.
                    if (noRouteSelected) {
                        LocationService.saveMarkers("", RouteRecorderCore.getStarredMarkers());
                    } else {
                        LocationService.saveMarkers(routeFileName, RouteRecorderCore.getRouteMarkers());
                    }
                } else {
                    // At the limit nothing is placed; only the explanation dialog is shown.
                    showMarkerLimitDialog();
                }
            }
        });
    }

    /**
     * Method to show a message when the max amount of markers has been reached
     *
     */
    private void showMarkerLimitDialog() {
        // Centred, padded text in a dialog with a single OK button that only closes it.
        TextView dialogText = new TextView(MainActivity.this);
        dialogText.setGravity(Gravity.CENTER);
        dialogText.setText(getString(R.string.dialog_marker_limit_exceeded));
        dialogText.setPadding(25, 25, 25, 25);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setView(dialogText)
                .show();
    }

    /**
     * Method to show a message when the max amount of routes has been reached
     *
     */
    private void showRouteLimitDialog() {
        // Same dialog layout as the marker limit message, with the route limit text.
        TextView dialogText = new TextView(MainActivity.this);
        dialogText.setGravity(Gravity.CENTER);
        dialogText.setText(getString(R.string.dialog_route_limit_exceeded));
        dialogText.setPadding(25, 25, 25, 25);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setView(dialogText)
                .show();
    }

    /**
     * Method to add a marker to the marker db
     *
     * @param options  - marker options
     * @param starred  - true if the marker is a starred marker, false if it is a route marker
     * @param iconResource
     */
    public RRMarker placeMarker(MarkerOptions options, boolean starred, int iconResource) {
        // Creates a draggable marker. Long press to drag it.
        Marker marker = googleMap.addMarker(options);
        // Wraps the map marker with its starred flag and icon and registers it in the core, so
        // later lookups by map Marker (info window, drag) find it; needs googleMap, so only valid
        // after onMapReady.
        RRMarker mainMarker = new RRMarker(marker, starred, iconResource);
        RouteRecorderCore.addMarker(mainMarker);
        return mainMarker;
    }

    /**
     * Called when the app gets paused, i.e. when the screen turns off
     *
     */
    public void onPause() {
        // While paused, mapUpdateRunnable keeps rescheduling but skips its work, and
        // reportRunnable stops at its next tick.
        paused = true;
        SetPaused(true);
        // Reports the activity stop to analytics, pairing with analyticsOn in onResume.
        analyticsOff();
        Logger.logMessage("onPause(): prevRouteName[" + this.routeFileName + "]", className);
        super.onPause();
    }

    /**
     * Called before the activity is destroyed. Occurs by user(back/home) or by the system
     * in order to free memory. Will not be called if the process is killed by the kernel
     */
    public void onDestroy() {
        mapUpdateHandler.removeMessages(0);
        reportHandler.removeMessages(0);

        // Stops the recording service when the activity goes away, then ends the whole process.
        Intent intent = new Intent(MainActivity.this, LocationService.class);
        intent.putExtra("KEY1", "1");
        stopService(intent);
        System.exit(0);
        super.onDestroy();
    }

    /**
     * Method that gets the correct tracker for Google Analytics
     *
     * @param trackerId
     */
    private synchronized void getTracker(TrackerName trackerId) {
        // Trackers are created lazily and cached; APP_TRACKER comes from an XML config and
        // GLOBAL_TRACKER from PROPERTY_ID. The tracker is stored, not returned.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, tracker);
        }
    }

    /**
     * Methods for Google Analytics
     *
     */
    private void analyticsOn() {
        // Called from onCreate and onResume; pairs with analyticsOff in onPause.
        getTracker(TrackerName.APP_TRACKER);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    private void analyticsOff() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void onMapReady(GoogleMap googleMap) {
        // The map is stored even when Google services are missing, but all setup below, including
        // mapLoaded, happens only when they are installed.
        this.googleMap = googleMap;
        if (this.googleMap != null && Core.googleServicesInstalled) {
            // Keeps the screen on while this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The my-location layer needs fine location permission, so it is only enabled when
            // that is already granted.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            }

            this.googleMap.setTrafficEnabled(mapTrafficEnabled);
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Insets the map by 160 pixels at the top and 10 at the bottom, moving its own
            // controls and camera centre accordingly.
            this.googleMap.setPadding(0, 160, 0, 10);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
            this.googleMap.getUiSettings().setZoomGesturesEnabled(true);

            // Tap, long-press, marker tap, drag and info window handlers are all attached here, so
            // none work before the map is ready.
            initMapClickListener();
            initMarkerClickListener();
            initMarkerDragListener();
            googleMap.setOnInfoWindowClickListener(this);

            // Tracks the current zoom so following and playback keep the user's zoom rather than
            // resetting it.
            googleMap.setOnCameraChangeListener(new OnCameraChangeListener()
            {
                @Override
                public void onCameraChange(CameraPosition position) {
                    currentZoomLevel = position.zoom;
                }
            });

            // Loads the starred markers, then the selected route's markers if a route was chosen
            // before the map arrived.
            LocationService.loadMarkers("", MainActivity.this);
            if (!routeFileName.equals("")) {
                LocationService.loadMarkers(routeFileName, MainActivity.this);
            }

            mapLoaded = true;
        }
    }

    /**
     * Method to create a rename route dialog for a route chosen from the route menu
     *
     * @param selectedRoute - Route to be renamed
     */
    private void renameRouteDialog(final File selectedRoute) {
        // Asks for a new name for the chosen route and renames both the route file and its marker
        // file.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View renameRouteDialog = inflater.inflate(R.layout.rename_route_layout, findViewById(R.id.rename_route_layout));
        alert.setView(renameRouteDialog);
        final EditText newFileNameTextBox = renameRouteDialog.findViewById(R.id.renameRouteEditText);

        String fName = selectedRoute.getAbsoluteFile().getName();
        // Drops the last four characters, the ".txt" extension, for display.
        final String routeName = fName.substring(0, fName.length() - 4);

        alert.setTitle("Rename Route");
        alert.setMessage("Route to rename: " + routeName);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newFileName = newFileNameTextBox.getText().toString();
                File f = new File(routesDirectory + "/Solmefen/Routes/" + newFileName + ".txt");
                // The rename happens only when the new name is longer than one character and no
                // route with that name exists; otherwise the dialog closes and nothing changes.
                if (newFileName.length() > 1 && !f.exists()) {
                    selectedRoute.renameTo(f);
                    // The marker file is renamed alongside, so the route keeps its markers under
                    // the new name.
                    LocationService.markersFile(selectedRoute).renameTo(LocationService.markersFile(f));
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.create().show();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Looks up the app's marker record for the tapped map marker and opens its settings.
        if (marker != null)
            showMarkerSettings(RouteRecorderCore.getMarker(marker));
    }

    /**
     * Builds a scrollable settings dialog for one marker: a star toggle, title and description
     * fields, an icon button and a delete button. OK writes the edits back to the map marker, the
     * core and the marker files.
     */
    private void showMarkerSettings(final RRMarker marker) {
        LinearLayout markerTitleLayout = new LinearLayout(this);
        markerTitleLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView markerTitleLabel = new TextView(this);
        markerTitleLabel.setText(getString(R.string.marker_title_label));
        markerTitleLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText editMarkerTitleBox = new EditText(this);
        editMarkerTitleBox.setMaxHeight(500);
        // Title and description are each capped at 150 characters.
        editMarkerTitleBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});

        markerTitleLayout.addView(markerTitleLabel);
        markerTitleLayout.addView(editMarkerTitleBox);

        LinearLayout markerDescriptionLayout = new LinearLayout(this);
        markerDescriptionLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView markerDescriptionLabel = new TextView(this);
        markerDescriptionLabel.setText(getString(R.string.marker_description_label));
        markerDescriptionLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText editMarkerDescriptionBox = new EditText(this);
        editMarkerDescriptionBox.setMaxHeight(400);
        editMarkerDescriptionBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});

        markerDescriptionLayout.addView(markerDescriptionLabel);
        markerDescriptionLayout.addView(editMarkerDescriptionBox);

        LinearLayout markerStarredLayout = new LinearLayout(this);
        markerStarredLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView markerStarredLabel = new TextView(this);
        markerStarredLabel.setText(getString(R.string.marker_starred_label));

        final ToggleButton toggleStarredButton = new ToggleButton(this);
        toggleStarredButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The toggle's picture shows the marker's current starred state when the dialog opens.
        if (marker.getStarred())
            toggleStarredButton.setButtonDrawable(android.R.drawable.star_big_on);
        else
            toggleStarredButton.setButtonDrawable(android.R.drawable.star_big_off);

        markerStarredLayout.addView(markerStarredLabel);
        markerStarredLayout.addView(toggleStarredButton);

        // Enforces the limits as the star is toggled. Starring needs room under the starred limit,
        // else the toggle flips back. Unstarring turns it into a route marker, so it needs a
        // selected route with room under the route limit; with no route selected it flips back and
        // explains why.
        toggleStarredButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton toggle = (ToggleButton) v;
                if (toggle.isChecked()) {
                    if (!RouteRecorderCore.starredMarkerLimitExceeded()) {
                        toggle.setButtonDrawable(android.R.drawable.star_big_on);
                    } else {
                        toggle.setChecked(false);
                        showMarkerLimitDialog();
                    }
                } else if (!routeFileName.equals("")) {
                    if (!RouteRecorderCore.routeMarkerLimitExceeded()) {
                        toggle.setButtonDrawable(android.R.drawable.star_big_off);
                    } else {
                        toggle.setChecked(true);
                        showMarkerLimitDialog();
                    }
                } else {
                    toggle.setChecked(true);
                    showStarredToRouteMarkerDialog();
                }
            }
        });

        Button markerIconButton = new Button(this);
        markerIconButton.setText(getString(R.string.marker_change_icon));
        markerIconButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button deleteMarkerButton = new Button(this);
        deleteMarkerButton.setText(getString(R.string.marker_delete_button));
        deleteMarkerButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setPadding(25, 5, 25, 25);
        LinearLayout fullLayout = new LinearLayout(this);
        fullLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(fullLayout);

        View spacerView = new View(this);
        spacerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30));
        View spacerView2 = new View(this);
        spacerView2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 30));

        // These statements position all the buttons in the correct order
        fullLayout.addView(markerStarredLayout);
        fullLayout.addView(markerTitleLayout);
        fullLayout.addView(markerDescriptionLayout);
        fullLayout.addView(spacerView);
        fullLayout.addView(markerIconButton);
        fullLayout.addView(spacerView2);
        fullLayout.addView(deleteMarkerButton);

        // pre populate the editText boxes with what is set for the marker
        editMarkerTitleBox.setText(marker.getMarker().getTitle());
        editMarkerDescriptionBox.setText(marker.getMarker().getSnippet());
        // Starting state for the toggle; setChecked does not fire the click listener above.
        toggleStarredButton.setChecked(marker.getStarred());

        final AlertDialog markerSettingsDialog = new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.marker_settings_title))
                .setMessage(getString(R.string.marker_settings_message))
                .setView(scrollView)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Copies the edited text to the map marker and replaces the core entry with
                    // one carrying the toggled starred flag and the same icon.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String markerTitle = editMarkerTitleBox.getText().toString();
                        marker.getMarker().setTitle(markerTitle);

                        boolean starred = toggleStarredButton.isChecked();
                        String markerDescription = editMarkerDescriptionBox.getText().toString();
                        marker.getMarker().setSnippet(markerDescription);

                        RouteRecorderCore.updateMarker(new RRMarker(marker.getMarker(), starred, marker.getIcon()));

                        // Saves both sets, so a marker that changed between starred and route
                        // leaves one file and appears in the other.
                        LocationService.saveMarkers("", RouteRecorderCore.getStarredMarkers());
                        // With no route selected, "" names the starred file, which must not be
                        // overwritten with the (empty) route markers.
                        if (!routeFileName.equals(""))
                            LocationService.saveMarkers(routeFileName, RouteRecorderCore.getRouteMarkers());
                        // Closes the info window so it no longer shows the old text.
                        marker.getMarker().hideInfoWindow();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create();

        deleteMarkerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the marker from the core and the map and saves the set it belonged to,
                // then clears and reloads all markers from the files so the map matches what was
                // saved.
                RouteRecorderCore.deleteMarker(marker);
                marker.getMarker().remove();
                if (marker.getStarred()) {
                    LocationService.saveMarkers("", RouteRecorderCore.getStarredMarkers());
                } else {
                    LocationService.saveMarkers(routeFileName, RouteRecorderCore.getRouteMarkers());
                }
                RouteRecorderCore.clearMarkers();
                LocationService.loadMarkers("", MainActivity.this);
                if (!routeFileName.equals("")) {
                    LocationService.loadMarkers(routeFileName, MainActivity.this);
                }

                markerSettingsDialog.dismiss();
            }
        });

        markerIconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the icon chooser for this marker.
                RRMarker.getMarkerIcons(marker, MainActivity.this);
            }
        });

        markerSettingsDialog.show();
    }

    private void showStarredToRouteMarkerDialog() {
        TextView dialogText = new TextView(MainActivity.this);
        dialogText.setGravity(Gravity.CENTER);
        dialogText.setText(getString(R.string.dialog_starred_to_route_marker));
        dialogText.setPadding(25, 25, 25, 25);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setView(dialogText)
                .show();
    }

    private void initMarkerClickListener() {
        googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the tap, so the map skips its default handling; the info
                // window is shown explicitly instead.
                marker.showInfoWindow();
                return true;
            }
        });
    }

    private void initMarkerDragListener() {
        googleMap.setOnMarkerDragListener(new OnMarkerDragListener() {
            // Holds the marker record between drag start and drag end.
            RRMarker markerToUpdate;

            @Override
            public void onMarkerDragStart(Marker marker) {
                // The record is looked up at drag start, while the marker is at its original
                // place.
                markerToUpdate = RouteRecorderCore.getMarker(marker);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                if (marker != null) {
                    // After the drop the record takes the moved marker, the core is updated, the
                    // set it belongs to is saved, and the camera pans to the new position.
                    markerToUpdate.setMarker(marker);
                    RouteRecorderCore.updateMarker(markerToUpdate);

                    if (markerToUpdate.getStarred()) {
                        LocationService.saveMarkers("", RouteRecorderCore.getStarredMarkers());
                    } else {
                        LocationService.saveMarkers(routeFileName, RouteRecorderCore.getRouteMarkers());
                    }
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }
        });
    }

    /**
     * Method to set the display style of the map
     *
     * @param type - 0 = None, N = Normal, H = Hybrid, S = Satellite, T = Terrain
     */
    public void setMapType(char type) {
        // Does nothing before the map is ready or for any character not handled below.
        if (googleMap != null) {
            switch (type) {
                case 'N':// normal
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    return;

                case 'H':// hybrid
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    return;

                case 'S':// satellite
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    return;

                case 'T':// terrain
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    return;

                case '0':// none
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                    return;
            }
        }
    }

    /**
     * Method to set the color and width of the route line
     *
     * @param color - color of the line
     * @param width - width of the line
     */
    public void setRoutePaint(int color, int width) {
        // A new Paint is built for each call; only its colour and stroke width reach the map line
        // through createPolyline.
        routePaint = new Paint();
        routePaint.setDither(true);
        routePaint.setColor(color);

        routePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        routePaint.setStrokeJoin(Join.ROUND);
        routePaint.setStrokeCap(Cap.ROUND);
        routePaint.setStrokeWidth(width);

        // Redraws at once so the new colour and width show on the current route.
        drawPolyline();
    }

    /**
     * Method to zoom to a location
     *
     * @param lat - latitude to zoom to
     * @param ms  - zoom level
     */
    private void zoomToLocation(LatLng lat, float ms) {
        // Jumps the camera without animation; does nothing before the map is ready.
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat, ms));
        }
    }

    /**
     * Method to create a polyline
     *
     */
    public void createPolyline() {
        // Replaces the route line with an empty geodesic polyline in the current colour and width;
        // callers set its points afterwards.
        if (googleMap != null) {
            if (mapPolyline != null) {
                mapPolyline.remove();
                mapPolyline = null;
            }
            mapPolyline = googleMap.addPolyline(new PolylineOptions()
                    .width(routePaint.getStrokeWidth())
                    .color(routePaint.getColor()).geodesic(true).zIndex(0));
        }
    }

    /**
     * Method to draw the polyline which visualizes the route
     *
     */
    private void drawPolyline() {
        // An empty route draws nothing; before the map has loaded only a toast is shown.
        if (routeLocations != null && routeLocations.size() > 0) {
            try {
                if (!mapLoaded) {
                    Toast.makeText(this, R.string.map_not_loaded, Toast.LENGTH_SHORT).show();
                } else {
                    // A fresh polyline is made for every draw and given the whole point list.
                    createPolyline();
                    mapPolyline.setPoints(routeLocations);
                }
            } catch (NullPointerException e) {
                Logger.logMessage("drawPolyline failed", className);
                Logger.logException(e, className);
            }
        }
    }

    /**
     * GPS Prompt
     *
     */
    private void GPSPrompt() {
        // Yes opens the system location settings; No or cancelling just closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_prompt)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Method to set the time interval that the application samples for locations
     *
     * @param sc - time interval to sample locations
     */
    public void setScanRate(int sc) {
        // Takes seconds and stores milliseconds: 5 becomes 5000. LocationService reads the core's.
        scanRate = sc * 1000;
        RouteRecorderCore.scanRate = scanRate;
    }

    /**
     * Method to find and set the current location provider service
     *
     */
    private void updateProvider() {
        // Registers this activity for GPS updates, replacing any earlier registration.
        Logger.logMessage("GPS connected", className);

        // Removing first means repeated calls never leave two registrations active.
        locationManager.removeUpdates(this);

        String provider = LocationManager.GPS_PROVIDER;

        LocationProvider locationProvider = locationManager.getProvider(provider);

        if (locationProvider != null) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // minTime 0 and minDistance 2: updates come as often as GPS provides them, once
                // the device has moved at least 2 metres.
                locationManager.requestLocationUpdates(provider, 0, 2, this);
            }
        } else {
            // A device without a GPS provider only gets a toast; no updates are requested.
            Toast.makeText(MainActivity.this, R.string.gps_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method to handle location events as the locations provider changes location
     *
     * @param location - the new location
     */
    public void onLocationChanged(Location location) {
        // Only moves the camera to follow the user while recording; LocationService records the
        // readings on its own.
        Logger.logMessage("MainActivity location changed: Lat[" + location.getLatitude() + "],Long[" + location.getLongitude() + "]", className);
        if (googleMap != null) {
            if (recordRoute) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                LatLng latLng = new LatLng(lat, lng);
                // The first fix after starting zooms to level 14; later fixes keep the current
                // zoom, so zooming during a recording is not undone.
                if (once) {
                    zoomToLocation(latLng, defaultZoomLevel);
                    once = false;
                } else {
                    zoomToLocation(latLng, currentZoomLevel);
                }
            }
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Method that initializes the location manager
     *
     */
    private void initialiseLocationManager() {
        // Without fine location permission locationManager stays null; onCreate reads that null as
        // nothing to prompt about. onRequestPermissionsResult calls this again once the permission
        // is granted.
        int result = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_DENIED) {
            Logger.logMessage("Location permission denied", className);
        } else {
            Logger.logMessage("Location permission granted", className);
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            // GPS updates are requested only when Google services are installed.
            if (mRRCore.mCore.googleServicesInstalled) {
                updateProvider();
            }

            Logger.logMessage("Location Manager setup successful", className);
        }
    }

    /**
     * Class to update the user interface to reflect new distances and time travelled
     *
     */
    private final Runnable reportRunnable = new Runnable() {
        public void run() {
            Logger.logMessage("reportRunnable: Tick", className);

            // Refreshes while the report is on screen, a route is recording and the activity is
            // active, rescheduling after scanRate; in any other case the loop stops. A null report
            // view stops it without a reschedule.
            if (reportView != null) {
                if (reportView.isShown() && recordRoute && !paused) {
                    reportLayout.removeView(reportView);
                    reportView = RouteReports.createAReportView(MainActivity.this, getRouteLocations(), RouteRecorderCore.sharedPreferences);
                    reportLayout.addView(reportView);
                    reportHandler.removeCallbacks(reportRunnable);
                    reportHandler.postDelayed(reportRunnable, scanRate);
                } else {
                    reportHandler.removeCallbacks(reportRunnable);
                }
            }
        }
    };

    /**
     * Class to update the UI for the map with polyline
     *
     */
    private final Runnable mapUpdateRunnable = new Runnable() {
        public void run() {
            Logger.logMessage("mapUpdateRunnable: Tick", className);

            // Each tick while recording and showing the route takes the core's readings as the
            // route, redraws the line and reloads both marker sets, which loadRoute has just
            // cleared.
            if (!paused) {
                if (recordRoute && drawRoute) {
                    loadRoute();
                    drawPolyline();

                    LocationService.loadMarkers("", MainActivity.this);
                    if (!routeFileName.equals("")) {
                        LocationService.loadMarkers(routeFileName, MainActivity.this);
                    }

                    Logger.logMessage("mapUpdateRunnable: Updated", className);
                }
            }

            // Reschedules on every tick, paused or not, so the loop only ends when recordRoute's
            // stop branch removes it.
            mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
            mapUpdateHandler.postDelayed(mapUpdateRunnable, scanRate);
        }
    };

    /**
     * Method to load the current route locations/markers
     *
     */
    private void loadRoute() {
        try {
            // routeLocations now refers to the core's list rather than a copy; markers are cleared
            // so the loads in mapUpdateRunnable can rebuild them.
            routeLocations = RouteRecorderCore.getLatLngReadings();
            RouteRecorderCore.clearMarkers();
        } catch (Exception e) {
            Logger.logException(e, className);
        }
    }

    /**
     * Method to change the route file
     *
     * @param dir - 1 for forward 0 for backward
     */
    private void setRoute(int dir) {
        // Moves the selection one route forward (dir 1) or back (dir 0) in the folder listing,
        // first stopping any playback.
        if (playbackTimer != null) {
            playbackRoute = false;
            playButton.setImageResource(R.drawable.play_button);
            playbackTimer.cancel();
        }

        routeLocations.clear();
        RouteRecorderCore.clearMarkers();

        File sdcard = new File(routesDirectory + "/Solmefen/Routes/");
        if (sdcard.isDirectory()) {
            String[] list = sdcard.list();

            if (list != null && list.length != 0) {
                // With nothing selected, the first listed entry becomes the selection.
                if (this.routeFileName.equals("")) {
                    this.routeFileName = sdcard + list[0];
                }

                // The first press picks the last entry whatever dir is; then the index wraps.
                // Example with 3 routes: first press gives 2, forward from 2 gives 0, back from 0
                // gives 2, otherwise it moves by one. The order is whatever File.list returns.
                if (curRoute == -1)
                    curRoute = list.length - 1;
                else if (curRoute >= list.length - 1 && dir == 1)
                    curRoute = 0;
                else if (curRoute <= 0 && dir == 0)
                    curRoute = list.length - 1;
                else if (dir == 1)
                    curRoute++;
                else if (dir == 0)
                    curRoute--;

                // Changing route ends a running recording; the callers reset the record button
                // image.
                if (recordRoute) {
                    recordRoute = false;
                    stopService(new Intent(MainActivity.this, LocationService.class));
                    Toast.makeText(MainActivity.this, R.string.recording_cancelled, Toast.LENGTH_LONG).show();
                }

                // The selected path is the folder plus the listed name.
                if (curRoute != -1)
                    this.routeFileName = sdcard + "/" + list[curRoute];
            }
        }
    }

    /**
     * Method to delete a route file
     *
     */
    private void deleteRoute(File fileToDelete) {
        Logger.logMessage("Deleting route: " + fileToDelete, className);
        String path = fileToDelete.getAbsolutePath();
        // Deleting the selected route also clears the selection and turns off drawing and
        // recording, so nothing keeps pointing at the removed file.
        if (this.routeFileName != "" && path.equals(this.routeFileName)) {
            this.drawRoute = false;
            this.recordRoute = false;
            this.routeFileName = "";
            if (!(recordButton == null))
                recordButton.setImageResource(R.drawable.record_button);
            if (!(this.routesButton == null))
                this.routesButton.setTitle(R.string.routes_button);
        }
        // The route file and its marker file are both deleted; the toast reports only whether the
        // route file went.
        boolean result = fileToDelete.delete();
        LocationService.markersFile(fileToDelete).delete();

        if (result) {
            Toast.makeText(MainActivity.this, R.string.route_deleted, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.this, R.string.route_deleteFailed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method to display the list of recorded routes for selection
     *
     */
    private void showRecordedRoutes() {
        File sdcard = new File(routesDirectory + "/Solmefen/Routes/");

        Logger.logMessage("Files", "Path: " + sdcard);
        // listFiles gives null when the folder is missing, which counts as no routes below.
        final File[] files = sdcard.listFiles();

        if (files != null && files.length != 0) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
            alt_bld.setIcon(R.drawable.ic_launcher);
            alt_bld.setTitle(getText(R.string.recorded_routes));

            final ArrayAdapter<String> adb = new ArrayAdapter<>(MainActivity.this, R.layout.simple_layout_item_centered);
            for (int i = 0; i < files.length; i++) {
                // Names are shown without their last four characters, the ".txt" extension.
                adb.add(files[i].getName().substring(0, files[i].getName().length() - 4));
            }

            alt_bld.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Logger.logMessage("Cancel Show Routes", className);
                }
            });

            alt_bld.setAdapter(adb, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {

                    // The tapped position indexes the same files array the adapter was filled
                    // from, in the same order.
                    File pathName = files[which];

                    showRouteContextDialog(pathName);
                }
            });
            AlertDialog alert = alt_bld.create();
            alert.show();
        } else {
            Toast.makeText(MainActivity.this, R.string.display_routes_none, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog menu for route options of a route chosen from the route menu
     *
     * @param selectedRoute - Route the chosen option applies to
     */
    private void showRouteContextDialog(final File selectedRoute) {
        String fName = selectedRoute.getName();
        String routeName = fName.substring(0, fName.length() - 4);

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
        alt_bld.setIcon(R.drawable.ic_launcher);
        alt_bld.setTitle("Route: " + routeName);

        // Four options; their order must match the cases 0 to 3 in the handler below.
        final ArrayAdapter<String> adb = new ArrayAdapter<>(MainActivity.this, R.layout.simple_layout_item_centered);
        adb.add("Select Route");
        adb.add("Rename Route");
        adb.add("Append Route");
        adb.add("Delete Route");

        alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alt_bld.setAdapter(adb, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int contextChoice) {
                // Select and delete are always available; rename and append require pro mode.
                switch (contextChoice) {
                    case 0:
                        setSelectedRoute(selectedRoute);
                        break;

                    case 1:
                        if (mRRCore.mCore.proModeEnabled) {
                            renameRouteDialog(selectedRoute);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.requires_pro), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        if (mRRCore.mCore.proModeEnabled) {
                            appendRoute(selectedRoute);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.requires_pro), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 3:
                        deleteRoutePrompt(selectedRoute);
                        break;
                }
            }
        });
        alt_bld.show();
    }

    private void appendRoute(File selectedRoute) {
        // Selects the route, loads its points into the core and the map, then starts recording in
        // append mode so new readings continue the same file.
        String tmpName = selectedRoute.getAbsoluteFile().toString();
        routeFileName = tmpName;
        loadRouteFile();
        drawPolyline();
        recordRoute(tmpName);
    }

    private void setSelectedRoute(File selectedRoute) {
        // setRouteFile selects, loads and draws the route; the first line is then read again to
        // centre the camera on the start point.
        setRouteFile(selectedRoute.toString());
        BufferedReader br;

        try {
            br = new BufferedReader(new FileReader(selectedRoute));

            // Only the first line is needed; an empty file gives null here, and the resulting
            // exception is logged by the catch.
            String line = br.readLine();
            br.close();

            String[] elm = line.split(",");
            Location nLocation = new Location("");
            nLocation.setLatitude(Double.valueOf(elm[0]));
            nLocation.setLongitude(Double.valueOf(elm[1]));

            double centerLatitude = nLocation.getLatitude();
            double centerLongitude = nLocation.getLongitude();
            LatLng viewLatLng = new LatLng(centerLatitude, centerLongitude);
            zoomToLocation(viewLatLng, defaultZoomLevel);
        } catch (Exception e) {
            Logger.logException(e, className);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = this.getClass().getSimpleName();

        // Buttons are looked up before getAllPermissions, which changes their visibility.
        setContentView(R.layout.activity_main);

        setupButtons();
        // Can start a location permission request; its answer arrives later in
        // onRequestPermissionsResult.
        getAllPermissions();

        // Routes live under the app's internal files directory, in "Solmefen/Routes".
        routesDirectory = getFilesDir().toString();
        // routesDirectory must be set before routes from the old external folder are copied into
        // it.
        importLegacyRoutes();

        mRRCore = RouteRecorderCore.getInstance(this);
        try {
            // Reuses the map fragment from the layout, or adds a new one; onMapReady is called
            // once the map is available.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
            }
            mapFragment.getMapAsync(this);

            // Location setup runs here only when permission is already granted; otherwise it waits
            // for the permission answer.
            analyticsOn();
            initialiseLocationManager();

            // Initial line: black, with the width held by the core.
            setRoutePaint(Color.BLACK, RouteRecorderCore.routeWidth);

            // The stored settings (pro) are loaded before the dialog switches below are read.
            if (Core.proModeEnabled)
                RouteRecorderCore.sharedPreferences.updateSettingsPrefs(this);

            // The location manager is only set up once the location permission is granted
            boolean handledPermissions = locationManager == null || (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

            // The GPS settings prompt appears only when a location manager exists, GPS or network
            // location is off, and debugging is not enabled.
            if (!handledPermissions && showLocationEnabledDialog && !Core.debuggingEnabled)
                GPSPrompt();

            // Passes the activity to RRSharedPreferences for its check of the stored app update
            // state.
            RRSharedPreferences.checkAppUpdatedSP(getApplicationContext(), this);

            // Listeners are attached last, so an exception earlier in this block, which is only
            // logged, leaves the buttons without them.
            setupButtonListeners();
        } catch (Exception e) {
            Logger.logException(e, className);
        }
    }

    /**
     * Method to setup Language
     *
     */
    private void SetLocale() {
        // Forces German ("de") as the default locale and in the base context's configuration.
        String lang = "de";

        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Called when we re-enter the application
     *
     */
    public void onResume() {
        super.onResume();

        // Permissions are re-checked on every return, so a permission granted in system settings
        // shows the buttons again.
        getAllPermissions();

        // Pro settings are reloaded on each resume, and the traffic flag below is reapplied to an
        // already loaded map.
        if (mRRCore.mCore.proModeEnabled)
            RouteRecorderCore.sharedPreferences.updateSettingsPrefs(this);
        // The traffic setting reaches a map that is already ready too.
        if (googleMap != null)
            googleMap.setTrafficEnabled(mapTrafficEnabled);

        analyticsOn();
        // Clearing paused lets both refresh loops do their work again.
        paused = false;
        SetPaused(false);

        mRRCore.mCore.mIAB.purchasedItemsIAB("RR_PRO", 'p', 2);

        // A recording that survived the pause gets its map loop restarted, with any pending tick
        // removed first so only one remains.
        if (recordRoute) {
            mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
            mapUpdateHandler.postDelayed(mapUpdateRunnable, scanRate);
        }

        // The record button image follows recordRoute.
        if (!(recordButton == null)) {
            if (recordRoute)
                recordButton.setImageResource(R.drawable.stop_record_button);
            else
                recordButton.setImageResource(R.drawable.record_button);
        }
    }

    /**
     * Called when the orientation changes
     *
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called before the options menu is shown
     *
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu items so other code can change their titles; the get-pro item is hidden
        // once pro mode is on.
        routesButton = menu.findItem(R.id.routes_button);
        markersButton = menu.findItem(R.id.markers_button);

        MenuItem item = menu.findItem(R.id.get_pro);
        if (mRRCore.mCore.proModeEnabled)
            menu.findItem(item.getItemId()).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Method to inflate the options menu for the app
     *
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Method to choose an action when an options menu item is selected
     *
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, because true is returned whatever the id.
        switch (item.getItemId()) {
            case R.id.app_settings:
                // The settings screen requires pro mode.
                if (mRRCore.mCore.proModeEnabled) {
                    startActivityForResult(new Intent(this, SettingsActivity.class), RESULT_SETTINGS);
                } else {
                    Toast.makeText(MainActivity.this, R.string.requires_pro, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.get_pro:
                mRRCore.mCore.mIAB.purchaseItemIAB("2");
                break;

            case R.id.about_button:
                TextView aboutTextView = new TextView(this);
                aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
                aboutTextView.setGravity(Gravity.CENTER);
                String versionNumber = getResources().getString(R.string.version_number);
                // The about text is built as HTML so the last line is a clickable mail link, which
                // LinkMovementMethod makes tappable.
                aboutTextView.setText(Html.fromHtml(""
                        + "<br>" + getString(R.string.about_version) + " " + versionNumber + "<br><br>"
                        + getString(R.string.about_developed) + "<br><br>"
                        + getString(R.string.about_powered) + ""
                        + "<br><br><br><a href='mailto:contact@developer.example'>" + getString(R.string.about_report) + "</a><br><br>"));

                new AlertDialog.Builder(this).setTitle(R.string.about_button)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setView(aboutTextView)
                        .show();
                break;

            case R.id.routes_button:
                // Toggles drawRoute and hides or shows the existing line; the menu title and a
                // toast say which state is now active.
                if (drawRoute) {
                    drawRoute = false;
                    Toast.makeText(MainActivity.this, R.string.hiding_routes, Toast.LENGTH_LONG).show();
                    if (!(routesButton == null))
                        routesButton.setTitle(R.string.routes_button);
                    if (!(mapPolyline == null)) {
                        mapPolyline.setVisible(false);
                    }
                } else {
                    drawRoute = true;
                    Toast.makeText(MainActivity.this, R.string.displaying_routes, Toast.LENGTH_LONG).show();
                    if (!(routesButton == null))
                        routesButton.setTitle(R.string.hide_route);
                    if (!(mapPolyline == null)) {
                        mapPolyline.setVisible(true);
                    }
                }

                break;

            case R.id.markers_button:
                // Flips marker visibility in the core and relabels the menu item.
                if (markersVisible) {
                    markersVisible = false;
                    RouteRecorderCore.setMarkersVisible(markersVisible);
                    if (!(this.markersButton == null))
                        markersButton.setTitle("Show Markers");
                } else {
                    markersVisible = true;
                    RouteRecorderCore.setMarkersVisible(markersVisible);
                    if (!(this.markersButton == null))
                        markersButton.setTitle("Hide Markers");
                }
                break;

            case R.id.route_report:
                // The report needs pro mode and a selected route.
                if (mRRCore.mCore.proModeEnabled) {
                    if (!routeFileName.equals("")) {
                        showReportDialog(this);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_routeSelected), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.requires_pro, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.recorded_routes:
                showRecordedRoutes();
                break;

            case R.id.share_routes:
                shareRoutes();
                break;
        }
        return true;
    }

    /**
     * This method gets triggered when key down events are detected
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.logMessage("Back button pressed", className);
            exitPrompt();
            // Consumed, so the activity stays until the prompt is answered.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method to set the paused variable
     *
     * @param p - true for paused false otherwise
     */
    private void SetPaused(boolean p) {
        // Sets the same flag that onPause sets directly.
        paused = p;
    }

    /**
     * Method to prompt the user to delete the selected route
     *
     */
    private void deleteRoutePrompt(final File selectedRoute) {
        // The route is deleted only after Yes; No just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.deleteRoute_button)
                .setMessage(R.string.are_youSure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteRoute(selectedRoute);
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Method to prompt the user to exit
     *
     */
    private void exitPrompt() {
        // Yes finishes the activity, and onDestroy then stops the service and ends the process.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.exit)
                .setMessage(R.string.are_youSure)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Method to show new welcome message
     *
     */
    public void showWelcomePopUp() {
        TextView dialogText = new TextView(MainActivity.this);
        dialogText.setGravity(Gravity.CENTER);
        // The text depends on whether pro mode is already enabled.
        if (mRRCore.mCore.proModeEnabled)
            dialogText.setText(getString(R.string.got_pro_popUp));
        else
            dialogText.setText(getString(R.string.get_pro_popUp));

        dialogText.setPadding(25, 25, 25, 25);

        ScrollView scrollView = new ScrollView(MainActivity.this);
        scrollView.addView(dialogText);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setView(scrollView)
                .show();
    }

    /**
     * Method to show Terms of Service
     *
     * @param updateTimeFinal - new update time
     */
    public void showTermsOfServicePrompt(final long updateTimeFinal) {
        // Accepting stores updateTimeFinal; denying, or dismissing the dialog by cancelling, ends
        // the whole process.
        TextView dialogText = new TextView(MainActivity.this);
        dialogText.setGravity(Gravity.CENTER);
        dialogText.setText(getString(R.string.tos));
        dialogText.setPadding(25, 25, 25, 25);

        ScrollView scrollView = new ScrollView(MainActivity.this);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(dialogText);

        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.terms)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        RRSharedPreferences.setUpdateTimeSP(updateTimeFinal, MainActivity.this);
                    }
                })
                .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(0);
                    }
                })
                .setView(scrollView)
                .setOnCancelListener(new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        System.exit(0);
                    }
                })
                .show();
    }

    /**
     * Method to check what permissions have been allowed
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logMessage("Permission Request Code: " + requestCode, className);

        boolean promptOpen = Permissions.getInstance().isAnyPromptOpen();

        // If a permission prompt is open then skip any more permission method calls
        if (!promptOpen && grantResults.length == 1) {
            // Results are handled only when no permission prompt is open and exactly one result
            // came back.
            switch (requestCode) {
                case PermissionCodes.PERMISSION_LOCATION_FINE:
                    // A denied location request shows the repeat prompt; a granted one sets up the
                    // location manager now that it is allowed.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // Show some things are not enabled and link to repeat prompt
                        Permissions.getInstance().locationPermissionPrompt(this);
                    } else
                        // initialise the location manager now that we have permissions
                        initialiseLocationManager();
                    break;

                case PermissionCodes.PERMISSION_WRITE:
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // A denied write request shows its own repeat prompt; a grant needs no
                        // further step.
                        Permissions.getInstance().writePermissionPrompt(this);
                    }
                    break;

                default:
                    break;
            }
        }

        // Buttons are shown once everything is granted; this method never hides them.
        if(hasAllPermissions()) {
            setRouteRecorderButtonsVisible(true);
        }
    }

    private boolean hasAllPermissions() {
        // Only fine location is required here; any denied entry makes the result false.
        ArrayList<String> permissionArray = new ArrayList<>();
        permissionArray.add(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean success = true;

        for (String str : permissionArray) {
            if (this.getApplicationContext().checkCallingOrSelfPermission(str) == PackageManager.PERMISSION_DENIED) {
                if (success)
                    success = false;
            }
        }

        return success;
    }

    private void setRouteRecorderButtonsVisible(boolean show) {
        // Visibility is changed only on Android O and later; on older versions the buttons keep
        // their layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int visibility = show ? View.VISIBLE : View.INVISIBLE;
            menuButton.setVisibility(visibility);
            recordButton.setVisibility(visibility);
            nextButton.setVisibility(visibility);
            prevButton.setVisibility(visibility);
            playButton.setVisibility(visibility);
            helpButton.setVisibility(visibility);
        }
    }

    /**
     * Method to request location permission if required
     *
     */
    private void getAllPermissions() {
        // Check that the RouteRecorder permissions are present
        if (hasAllPermissions()) {
            // With every permission granted the buttons are shown and any prompts still open are
            // closed.
            setRouteRecorderButtonsVisible(true);

            // Kill any dialogs that have been opened
            if (Permissions.getInstance().isAnyPromptOpen())
                Permissions.getInstance().destroyPermissionPrompts();
        }
        else
            setRouteRecorderButtonsVisible(false);

        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        // A missing location permission triggers the request; the answer comes back to
        // onRequestPermissionsResult.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
            Permissions.getInstance().locationPermissionRequest(this);

        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Method to migrate routes from legacy directory into new private application directory
     *
     */
    private void importLegacyRoutes() {
        // Check the routes dir exists in the app otherwise create it
        File exportDir = new File(routesDirectory + "/Solmefen/Routes/");
        // Creates the app's Routes folder if needed, then copies every file from the old external
        // Routes folder into it.
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // If the legacy routes dir still exists then the routes have not been imported yet
        File legacyDir = new File(Environment.getExternalStorageDirectory().toString() + "/Solmefen/Routes/");
        // After copying, the old folder is renamed to Routes_Legacy, so the import runs only once;
        // a file that fails to copy is logged and the rest still copy.
        if (legacyDir.exists()) {
            // Copy all the files from the sdcard into the app directory
            File[] files = legacyDir.listFiles();
            if(files != null) {
                for (File fileToMove : files) {
                    // Copy each file to the application directory
                    File destinationFile = new File(exportDir + "/" + fileToMove.getName());
                    try {
                        copyFile(fileToMove, destinationFile);
                    } catch (IOException e) {
                        Logger.logException(e, className);
                    }
                }
            }

            // Rename the route directory to prevent importing of legacy routes
            legacyDir.renameTo(new File(legacyDir.toString().replace("/Routes", "/Routes_Legacy")));
        }
    }

    /**
     * Method to copy a file from a source to a destination
     *
     * @param sourceFile  - source file that we should copy from
     * @param destFile    - destination file that copy will happen to
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Copies in 1024-byte chunks until read returns no more data; the destination is
        // overwritten if it exists.
        InputStream in = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Each stream is closed in a finally, the output first, so both are closed even
                // when a read or write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Method to set the current route file
     *
     * @param routeFile - current route file location
     */
    private void setRouteFile(String routeFile) {
        // The path is taken only when the Routes folder exists; a recording in progress is then
        // stopped and the record button reset.
        File sdcard = new File(routesDirectory + "/Solmefen/Routes/");

        if (sdcard.isDirectory()) {
            this.routeFileName = routeFile;
            if (recordRoute) {
                recordRoute = false;
                stopService(new Intent(MainActivity.this, LocationService.class));
                Toast.makeText(MainActivity.this, R.string.recording_cancelled, Toast.LENGTH_LONG).show();
                if (!(recordButton == null))
                    recordButton.setImageResource(R.drawable.record_button);
            }
        }

        // A non-empty selection is loaded and drawn; drawRoute is set true in every case.
        if (!this.routeFileName.equals("")) {
            loadRouteFile();
            drawPolyline();
        }

        drawRoute = true;
    }

    /**
     *
     * This method will allow for routes to be shared
     */
    private void shareRoutes() {
        // Offers every file in the Routes folder at once to another app through a share chooser.
        File exportDir = new File(routesDirectory + "/Solmefen/Routes/");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // Ensure that there are files in the export directory before opening an intent
        String[] routeFiles = exportDir.list();
        if (routeFiles != null && routeFiles.length != 0) {
            // Create the share intent
            String type = "text/plain";
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // Grants the receiving app read access to the content URIs attached below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType(type);

            ArrayList<Uri> files = new ArrayList<>();
            for (String path : routeFiles) {
                File file = new File(routesDirectory + "/Solmefen/Routes/" + path);
                // we have a file provider defined in the route recorder manifest
                // this allows content:// to be sent to the SEND_MULTIPLE methods for intents
                Uri uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".RouteRecorderFileProvider", file);
                files.add(uri);
            }

            // put the array list in the EXTRA_STREAM
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

            // call the intent to share route files
            startActivity(Intent.createChooser(intent, ""));
        } else {
            Toast.makeText(MainActivity.this, R.string.share_routes_none, Toast.LENGTH_SHORT).show();
        }
    }

    private ArrayList<LatLng> getRouteLocations() {
        // Returns the live list, not a copy, so the report always sees the current points.
        return routeLocations;
    }

    /**
     * Runs on the UI thread once per playback tick and draws the route up to the current node.
     */
    private void routePlayBackIterator() {
        Logger.logMessage("Current playback node: " + currentPlaybackNode, className);
        Logger.logMessage("Route Locations size: " + routeLocations.size(), className);

        // Draws the points up to the current node and centres on it. Example with 5 points: ticks
        // for nodes 0 to 4 draw, and the node 4 tick draws points 0 to 4. The node 5 tick falls to
        // the branch below and stops playback.
        if (currentPlaybackNode <= routeLocations.size() - 1) {
            createPolyline();
            mapPolyline.setPoints(routeLocations.subList(0, currentPlaybackNode + 1));
            LatLng latLng = routeLocations.get(currentPlaybackNode);
            if (latLng != null) {
                zoomToLocation(latLng, this.currentZoomLevel);
            }
        } else if (currentPlaybackNode >= routeLocations.size() - 1) {
            playbackRoute = false;
            playButton.setImageResource(R.drawable.play_button);
            playbackTimer.cancel();
        }
        currentPlaybackNode++;
    }

    /**
     * Kept as a field so setRoute and the play button can cancel a running playback.
     */
    Timer playbackTimer = null; // this needs to be global incase we cancel it later

    private void playbackRoute() {
        // Playback needs a selected route and is refused while recording; a second press while
        // playing stops it.
        if (routeFileName != "") {
            if (recordRoute) {
                Toast.makeText(MainActivity.this, getString(R.string.stop_record_to_playback), Toast.LENGTH_LONG).show();
            } else {
                if (playbackRoute) {
                    playbackRoute = false;
                    playButton.setImageResource(R.drawable.play_button);
                    playbackTimer.cancel();
                } else {
                    recordRoute = false;
                    // With no loaded points the press does nothing.
                    if (routeLocations != null && routeLocations.size() > 0) {
                        try {
                            if (!mapLoaded) {
                                Toast.makeText(this, R.string.map_not_loaded, Toast.LENGTH_SHORT).show();
                            } else {
                                // Playing only once the timer starts. Playback always restarts
                                // from node 0, whatever value the static field held.
                                playbackRoute = true;
                                playButton.setImageResource(R.drawable.stop_play_button);
                                currentPlaybackNode = 0;
                                playbackTimer = new Timer();
                                // First tick at once, then one per second. Example: a 5-point
                                // route draws points 0 to 4 over about four seconds and stops on
                                // the sixth tick.
                                playbackTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                routePlayBackIterator();
                                            }
                                        });
                                    }
                                }, 0, 1000);
                            }
                        } catch (NullPointerException e) {
                            Logger.logMessage("PlaybackRoute failed", className);
                            Logger.logException(e, className);
                        }
                    }
                }
            }
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.no_routeSelected), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method to export the route report data
     *
     * @param data
     */
    public void exportReportToExcel(List<List<String>> data) {
        // Passes the table of strings to ExportDataCSVTask and starts it with execute().
        new ExportDataCSVTask(MainActivity.this, data).execute();
    }
}
