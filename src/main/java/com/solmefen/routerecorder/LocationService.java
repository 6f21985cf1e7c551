/*
 * Records GPS fixes while running as a foreground service and writes them to a route file when it
 * is destroyed; it also reads and writes the separate marker file that goes with each route. Each
 * start command runs startLocationService, which takes the file name and appending flag from the
 * intent, adopts the readings list held by RouteRecorderCore, registers an RRLocationListener for
 * GPS updates and posts an ongoing notification. The listener adds each fix whose accuracy value
 * is below RouteRecorderCore.locationAccuracy to that list. onDestroy calls saveRoute, which
 * writes one comma-separated line per reading and then empties the list, and only then removes the
 * updates. The static marker methods use their own line format with escaped text fields, and
 * markersFile maps a route path to its marker path so loading and saving use the same file.
 */
package com.solmefen.routerecorder;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solmefen.core.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service {

    /**
     * Set by startLocationService and used again in onDestroy, where removeUpdates must be given
     * this same listener object to stop its updates.
     */
    private LocationManager locationManager;
    private RRLocationListener listener;
    /**
     * Tag passed with every Logger message from this class, including those from the static marker
     * methods and the inner listener.
     */
    private static String className = "LocationService";

    /**
     * Path of the route file, taken from the "fileName" intent extra; saveRoute writes to this
     * path as given.
     */
    private String routeFileName = "";
    /**
     * From the "appending" extra. When true, saveRoute deletes the existing file and writes the
     * whole list in its place; when false, an existing file is left untouched.
     */
    private boolean appending = false;
    // The list this recording fills and saves, kept when the app loads another route meanwhile.
    private List<LocationReading> readings;

    @Override

    public IBinder onBind(Intent intent) {
        // Returning null means this service cannot be bound; it runs only through start commands.
        return null;
    }

    /**
     * Returns the channel id on every version, but the channel itself is created only on Android O
     * and later, where a notification needs one. Creating a channel whose id already exists does
     * not change its importance, lights or vibration, so calling this on every start keeps the
     * first settings.
     */
    private String createChannel(){
        String CHANNEL_ID = "locationChannel";
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String description = getString(R.string.location_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "LocationChannel", importance);
            mChannel.setDescription(description);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            // The first value is the wait before vibrating; after that the values alternate
            // between vibrating and pausing, all in milliseconds.
            long[] pattern = new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L};
            mChannel.setVibrationPattern(pattern);
            mChannel.setShowBadge(true);
            // If the manager is null the channel is not created, but the id is still returned.
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);
        }
        return CHANNEL_ID;
    }


    public void onCreate (){
        super.onCreate();
    }

    /**
     * Writes the readings as lines of latitude,longitude,speed,altitude,time,endFlag. For example,
     * a last fix at 51.5, -0.12, moving 3.2 m/s at 35.0 m altitude with time 120000, becomes
     * "51.5,-0.12,3.2,35.0,120000,true". At least two readings are needed; with zero or one,
     * nothing is written.
     */
    private void saveRoute() {
        Logger.logMessage("Route save initiated: " + this.routeFileName, className);
        if(readings != null)
            Logger.logMessage("Locations to save: " + Integer.toString(readings.size()) , className);
        if (readings != null && readings.size() > 1) {
            try {
                File save = new File(this.routeFileName);
                // The list is always written in full, so when appending, the old file is deleted
                // first. When not appending, an existing file fails the check below and nothing is
                // written.
                if (this.appending) save.delete();
                if (!save.exists()) {
                    FileWriter fileWriter = new FileWriter(this.routeFileName);
                    for (int counter = 0; counter < readings.size(); counter++) {
                        LocationReading current = readings.get(counter);
                        // Only the last reading marks the end; earlier flags (the ends of appended
                        // recordings) are kept as loaded.
                        if (counter == readings.size() - 1) current.endFlag = true;
                        fileWriter.write(Double.toString(current.location.getLatitude()) + "," + Double.toString(current.location.getLongitude())
                                + "," + Float.toString(current.location.getSpeed()) + "," + Double.toString(current.location.getAltitude()) //3D Coordinates
                                + "," + Long.toString(current.time) //Time stamp
                                + "," + Boolean.toString(current.endFlag) + "\n");
                    }

                    fileWriter.flush();
                    fileWriter.close();

                    Logger.logMessage("Route save successful", className);
                }
                else {
                    Logger.logMessage("Route found? Bailing out...", className);
                }
            } catch (IOException ex) {
                Logger.logException(ex, className);
                Logger.logMessage("Route save failed", className);
            }
        }

        // Runs whether the save was written, skipped or failed, so the next recording starts from
        // an empty list.
        if (readings != null) readings.clear();
    }

    /**
     * Places one route's markers on the map through mainActivity.placeMarker. An empty filename
     * selects the default markers file and sets defaultRoute, which is passed on to placeMarker;
     * any other name is treated as a route path and mapped by markersFile. A missing file places
     * nothing and logs no failure.
     */
    public static void loadMarkers(String filename, MainActivity mainActivity){
        boolean defaultRoute = false;
        File markersDirectory = new File(MainActivity.routesDirectory + "/Solmefen/Markers");

        // Created here so the default path points into an existing directory; a path mapped from a
        // route by markersFile may lie elsewhere and is not created.
        if(!markersDirectory.exists()) markersDirectory.mkdirs();

        if(filename.equals("")) {
            filename = markersDirectory + "/RouteRecorderCore.markers";
            defaultRoute = true;
        }
        else
        {
            filename = markersFile(new File(filename)).getPath();
        }

        FileReader file = null;
        BufferedReader bufferedReader = null;
        String line;
        String[] tokens;
        int markerCounter = 0;

        try
        {
            Logger.logMessage("Loading Marker file: " + filename, className);
            File load = new File(filename);
            if(load.exists())
            {
                try
                {
                    file = new FileReader(filename);
                    bufferedReader = new BufferedReader(file);

                    String title;
                    String snippet;
                    double latitude;
                    double longitude;
                    int icon;

                    // Each line holds one marker: title, snippet, latitude, longitude and a
                    // drawable resource id.
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        markerCounter++;
                        // Fields are split on the commas that no backslash escapes, so a title or
                        // snippet may hold commas. A line with fewer than five fields, or
                        // non-numeric values, throws. Loading then stops at that line, but markers
                        // already placed stay.
                        tokens = splitMarkerLine(line);

                        title = tokens[0];
                        snippet = tokens[1];
                        latitude = Double.parseDouble(tokens[2]);
                        longitude = Double.parseDouble(tokens[3]);
                        icon = Integer.parseInt(tokens[4]);

                        LatLng location = new LatLng(latitude, longitude);                       // Add a marker
                        // The icon field is a drawable resource id that fromResource turns into
                        // the marker image; the same id is also passed on to placeMarker.
                        MarkerOptions markerOptions = new MarkerOptions().position(location).title(title).snippet(snippet).draggable(true).icon(BitmapDescriptorFactory.fromResource(icon));
                        mainActivity.placeMarker(markerOptions, defaultRoute,icon);
                    }
                    Logger.logMessage("Loading marker file succeeded (markers:"+markerCounter+")", className);
                }
                catch(Exception ex)
                {
                    Logger.logMessage("Loading marker file failed", className);
                    Logger.logException(ex, className);
                }
                finally
                {
                    // close can throw an IOException here, which the outer catch logs.
                    if (bufferedReader != null) bufferedReader.close();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logMessage("Loading marker file failed", className);
            Logger.logException(ex, className);
        }
    }


    /**
     * A backslash before each backslash, comma and line break (written as "n"), so a title or
     * snippet stays one field on one line.
     */
    private static String escapeMarkerField(String field) {
        // Backslashes are doubled before the other replacements so that the backslashes those
        // replacements add are not doubled again: "a,b\c" becomes "a\,b\\c".
        return field.replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n");
    }

    /** Splits a saved marker line on its unescaped commas and undoes escapeMarkerField in each field. */
    private static String[] splitMarkerLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        // Worked through, "Cafe\, north,Open 9,51.5,-0.1,7" gives the five fields "Cafe, north",
        // "Open 9", "51.5", "-0.1" and "7".
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash takes the next character literally, except that "n" becomes a line
            // break. A backslash that is the last character fails this check and is kept as an
            // ordinary character.
            if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
                field.append(c == 'n' ? '\n' : c);
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The text after the last comma is always added, so a line with no comma yields one field
        // and an empty line yields one empty field.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    /** A route's markers file, ".../Routes/trip.txt" to ".../Markers/trip.markers"; it goes with the route on rename and delete. */
    static File markersFile(File route) {
        // Every "/Routes/" and ".txt" in the path is replaced; a path that holds neither keeps its
        // directory or name.
        return new File(route.getPath().replace("/Routes/", "/Markers/").replace(".txt", ".markers"));
    }

    /**
     * Writes each marker as title,snippet,latitude,longitude,icon to the file chosen the same way
     * loadMarkers chooses it, replacing the file's contents. A null or empty list truncates the
     * file to empty, so a route whose markers were all removed loads none.
     */
    public static void saveMarkers(String filename, List<RRMarker> markers) {
        FileWriter writer = null;
        File markersDirectory = new File(MainActivity.routesDirectory + "/Solmefen/Markers");

        if(!markersDirectory.exists()) { markersDirectory.mkdirs(); }

        if(filename.equals("")){
            filename = markersDirectory + "/RouteRecorderCore.markers";
        }
        else
        {
            filename = markersFile(new File(filename)).getPath();
        }

        Logger.logMessage("Marker save initiated: " + filename, className);
        if(markers != null)
            Logger.logMessage("Markers to save: " + Integer.toString(markers.size()) , className);
        if (markers != null && markers.size() > 0) {
            try {
                writer = new FileWriter(filename);
                for (RRMarker rrMarker : markers){
                    // The line format must stay title,snippet,lat,lon,icon to match the parsing in
                    // loadMarkers; title and snippet are escaped so their commas stay in them.
                    writer.write(escapeMarkerField(rrMarker.getMarker().getTitle()) + "," +
                            escapeMarkerField(rrMarker.getMarker().getSnippet()) + "," +
                            rrMarker.getMarker().getPosition().latitude + "," +
                            rrMarker.getMarker().getPosition().longitude + "," +
                            rrMarker.getIcon() +
                            "\n");
                }


                writer.flush();
                writer.close();

                Logger.logMessage("Marker save successful", className);
            }
            catch(IOException ex)
            {
                Logger.logException(ex, className);
                Logger.logMessage("Marker save failed", className);
            }
        }
        else {
            try {
                FileWriter markerWriter = new FileWriter(filename);
                markerWriter.write("");
                markerWriter.flush();
                markerWriter.close();
            }
            catch(IOException ex)
            {
                Logger.logException(ex,className);
            }
        }
    }

    /**
     * Looks for a running service whose class name matches serviceClass. Any exception from the
     * lookup is logged and the result is false, which onDestroy reads as not running.
     */
    private boolean isServiceRunning(Class<?> serviceClass){
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        try {
            for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
                if(serviceClass.getName().equals(service.service.getClassName())) return true;
            }
        }catch(Exception ex){
            Logger.logMessage("isServiceRunning function failed, manager.getRunningServices may have thrown null", className);
            Logger.logException(ex, className);
        }
        return false;
    }

    /**
     * saveRoute runs first so the route is written even if removeUpdates then throws, for example
     * when startLocationService failed before locationManager was set. super.onDestroy sits
     * outside the try and runs in every case.
     */
    public void onDestroy() {
        Logger.logMessage("Route Recorder Location Service is destroyed", className);
        try {
            saveRoute();
            locationManager.removeUpdates(listener);
            boolean locationServiceStarted = true;
            // On Android O and later, if this service is not listed as running, stopService and
            // stopSelf are skipped. Any exception here is logged and not rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isServiceRunning(LocationService.class)) {
                locationServiceStarted = false;
            }
            if (locationServiceStarted) {
                stopService(new Intent(this, LocationService.class));
                stopSelf();
            }
        } catch (Exception ex) {
            Logger.logException(ex, className);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Runs on every start command, so a later command replaces the file name, appending flag,
        // readings list and listener fields.
        startLocationService(intent);
        // A service restarted after its process was killed gets its intent again, so it records on
        // into the same file. The readings from before are gone with the process, so an appended
        // route is not rewritten from the new ones alone: its file stays as it was.
        if ((flags & START_FLAG_REDELIVERY) != 0) appending = false;
        // START_REDELIVER_INTENT has the system restart the service after its process is killed
        // and hand back the last intent, so the file name and appending extras are read again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the ongoing recording notification. Exactly one of the two builders below is set:
     * Notification.Builder on Android O and later, NotificationCompat.Builder before that. The
     * return line therefore never sees two nulls.
     */
    private Notification BuildNotification(){

        String CHANNEL_ID = createChannel();

        // ACTION_MAIN with the launcher category and BROUGHT_TO_FRONT makes a tap on the
        // notification bring up MainActivity the way the launcher icon would.
        Intent notificationIntent = new Intent(this.getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Android 12+ requires an explicit mutability flag
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_MUTABLE);
        }else
        {
            // Below Android 12 no mutability flag is needed; FLAG_UPDATE_CURRENT reuses the
            // pending intent with request code 0 and refreshes its extras.
            pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Notification.Builder notificationBuilder = null;
        androidx.core.app.NotificationCompat.Builder compatBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            notificationBuilder
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.recording))
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(getString(R.string.recording))
                    .setContentIntent(pendingIntent);
        }else{
            compatBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            compatBuilder
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.recording))
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(getString(R.string.recording))
                    .setContentIntent(pendingIntent);
        }

        return (notificationBuilder != null)? notificationBuilder.build() : compatBuilder.build();

    }

    private void StartForegroundService(){
        // startForeground shows the notification and keeps the service in the foreground so GPS
        // recording continues while the app is not visible; the id given to it must not be zero.
        startForeground(637734, BuildNotification());
    }


    /**
     * Any exception in these steps is logged and the remaining steps, including startForeground,
     * are skipped. A SecurityException from requestLocationUpdates is caught on its own, so the
     * service still goes to the foreground, just without location updates.
     */
    private void startLocationService(final Intent intent){
        try {

            // saveRoute later writes and clears whatever this list holds.
            readings = RouteRecorderCore.getLocationReadings();
            routeFileName = intent.getStringExtra("fileName");
            appending = intent.getBooleanExtra("appending", false);

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            listener = new RRLocationListener();

            try
            {
                // Asks for GPS fixes no more often than every RouteRecorderCore.scanRate
                // milliseconds, and only after moving at least 2 meters.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,RouteRecorderCore.scanRate, 2, listener);
            }
            catch(SecurityException ex)
            {
                Logger.logMessage("Location Manager cannot be created, user has denied location permission", className);
                Logger.logException(ex, className);
            }


            StartForegroundService();

        }
        catch (Exception ex)
        {
            Logger.logException(ex, className);
        }
    }

    private class RRLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location)
        {
            Logger.logMessage("RRLocationListener location changed: Lat: " + location.getLatitude() + ", Long: " + location.getLongitude(), className);

            // getAccuracy is a radius in meters, so smaller is better: with a limit of 20, a fix
            // of 12 is kept and one of 20 or 25 is dropped.
            if(location.getAccuracy() < RouteRecorderCore.locationAccuracy) {
                readings.add(new LocationReading(location));
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Logger.logMessage(s + " status changed: " + Integer.toString(i), className);
        }

        @Override
        public void onProviderDisabled(String s) {
            Logger.logMessage(s + " Provider Disabled", className);
        }

        @Override
        public void onProviderEnabled(String s) {
            Logger.logMessage(s + " Provider Enabled", className);
        }
    }
}
