/*
 * Sets up one shared instance at startup. It records the logging and debugging switches, checks
 * that Google Play services is installed, and starts the billing helper. Its static fields hold
 * process-wide state: the billing helper sets proModeEnabled and adsEnabled, and the permission
 * and preference helpers read sdkVersion to pick their implementation. The services check runs
 * before billing setup. If the package is missing, it shows a dialog in which each button handler
 * ends with System.exit(0).
 */
package com.solmefen.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public final class Core {
    /**
     * Volatile, so code reading the field outside the synchronized getInstance sees the finished
     * instance.
     */
    public static volatile Core mInstance = null;

    /**
     * Read once when the class loads; Permissions and SharedPreferenceEditor compare it with
     * platform version codes.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    public IAB3 mIAB = null;

    public static boolean googleServicesInstalled = false;
    /**
     * These defaults stay until the billing helper's enableProMode sets proModeEnabled to true and
     * adsEnabled to false; nothing here resets them.
     */
    public static boolean debuggingEnabled = false, proModeEnabled = false, adsEnabled = true;

    /**
     * Both Boolean parameters are unboxed into primitive fields, so passing null throws a
     * NullPointerException.
     */
    private Core(final Activity activity, String modeStg, char proMode, int id, Boolean loggingEnabled, Boolean debuggingEnabled) {
        //Set logging and debugging variables
        Logger.loggingEnabled = loggingEnabled;
        Core.debuggingEnabled = debuggingEnabled;

        // Check if Google Play services is installed
        checkGoogleServices(activity);

        //Initialise In App Purchases variables and support mode if previously upgraded
        setupIAB(activity, modeStg, proMode, id);
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore theirs, even a different activity. Synchronized, so two threads cannot both see null
     * and build two instances.
     */
    public static synchronized Core getInstance(Activity activity, String modeStg, char proMode, int id, Boolean loggingEnabled, Boolean debuggingEnabled) {
        if (mInstance == null) {
            mInstance = new Core(activity, modeStg, proMode, id, loggingEnabled, debuggingEnabled);
        }
        return mInstance;
    }

    /**
     * Starts an asynchronous details query for the numeric id. When proMode is 'p' and a saved
     * preference for modeStg is found, it also turns pro mode on at once, without waiting for that
     * query.
     */
    private void setupIAB(final Activity activity, String modeStg, char proMode, int id) {
        mIAB = new IAB3(activity);
        mIAB.purchasedItemsIAB(modeStg, proMode, id);

        if (proMode == 'p')
            if (mIAB.getProModeSPF(modeStg))
                mIAB.enableProMode(modeStg, proMode);
    }

    /**
     * Clears googleServicesInstalled first so that a repeat call reflects the current state.
     */
    public static void checkGoogleServices(final Activity activity) {
        googleServicesInstalled = false;
        boolean mGoogleAppInstalled = false;

        try {
            // Throws NameNotFoundException when the package is absent, which skips both
            // assignments below and leaves the flags false.
            activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            mGoogleAppInstalled = true;
            googleServicesInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        //If app not installed, ask to install.
        if (!mGoogleAppInstalled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.GServicesTitle));
            builder.setMessage(activity.getString(R.string.GServicesTitle) + " " + (activity.getString(R.string.GServicesContent)));
            // Not cancelable, so back or an outside tap cannot close it and one of the two buttons
            // must be chosen.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.install,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // First try: the store's web address for the services package,
                                // sent only to the Play Store app.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                intent.setPackage("com.android.vending");
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    // Second try: the store's own market scheme, still sent only
                                    // to the store app.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    intent.setPackage("com.android.vending");
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException ignored) {
                                    // No store app: the store's web page, in whatever app opens it.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                    activity.startActivity(intent);
                                }
                            }
                            // Runs after startActivity returns, so the process ends while the
                            // store is opening.
                            System.exit(0);
                        }
                    });

            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining also ends the process, so the app does not go on without
                            // the services package.
                            dialog.cancel();
                            System.exit(0);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
