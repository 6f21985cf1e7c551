/*
 * Shows and requests the storage and fine location permissions through one shared instance whose
 * class depends on the device's SDK level. getInstance builds RRPermissions above Lollipop MR1,
 * where these permissions are granted at run time, and RRPermissionsDeprecated otherwise, whose
 * four methods do nothing. The prompts explain the need and send the user to the app's page in
 * system settings, while the request methods ask the system directly. The open flags are static
 * and shared, and destroyPermissionPrompts uses them to know which dialog fields have been set.
 */
package com.solmefen.routerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.solmefen.core.Core;
import com.solmefen.core.PermissionCodes;

abstract class Permissions {
    /**
     * Set when a prompt is shown and set back to false by either of its buttons; isAnyPromptOpen
     * reads both.
     */
    private static boolean writePermissionPromptOpen;
    private static boolean locationPermissionPromptOpen;
    private static Permissions sInstance;
    AlertDialog writePrompt;
    AlertDialog locationPrompt;
    public abstract void writePermissionPrompt(final Activity activity);
    public abstract void locationPermissionPrompt(final Activity activity);
    public abstract void writePermissionRequest(Activity activity);
    public abstract void locationPermissionRequest(Activity activity);

    /**
     * Created on the first call, with Core.sdkVersion choosing the subclass; later calls return
     * the same object.
     */
    public static Permissions getInstance(){
        if(sInstance == null){
            if(Core.sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                sInstance = new RRPermissions();
            }else{
                sInstance = new RRPermissionsDeprecated();
            }
        }
        return sInstance;
    }

    public boolean isAnyPromptOpen(){return writePermissionPromptOpen || locationPermissionPromptOpen;}

    /**
     * Dismisses only prompts whose flag is set, so a dialog field that was never assigned, as in
     * RRPermissionsDeprecated, is not touched.
     */
    public void destroyPermissionPrompts(){
        if(locationPermissionPromptOpen){locationPrompt.dismiss();}
        if(writePermissionPromptOpen){writePrompt.dismiss();}
    }

    public static class RRPermissions extends Permissions{

        public void writePermissionPrompt(final Activity activity){
            // Either button clears this flag; the negative one also finishes the activity.
            writePermissionPromptOpen = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(R.string.write_permission_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.go_text, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            writePermissionPromptOpen = false;
                            // Opens this app's page in system settings, where the user can grant
                            // the permission; NEW_TASK lets that screen start as its own task.
                            Intent intent = new
                                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);

                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface dialog, final int id){
                    writePermissionPromptOpen = false;
                    // Declining closes the activity.
                    activity.finish();
                }
            });

            writePrompt = builder.create();

            writePrompt.show();

        }


        public void locationPermissionPrompt(final Activity activity){

            // Same flow as the write prompt, tracked by the location flag and locationPrompt.
            locationPermissionPromptOpen = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.location_permission_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.go_text, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            locationPermissionPromptOpen = false;
                            Intent intent = new
                                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);

                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                public void onClick(final DialogInterface dialog, final int id){
                    locationPermissionPromptOpen = false;
                    activity.finish();
                }
            });

            locationPrompt = builder.create();

            locationPrompt.show();

        }

        public void writePermissionRequest(Activity activity){
            // The system answers through the activity's onRequestPermissionsResult with
            // PERMISSION_WRITE as the request code, which tells this request apart from the
            // location one.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionCodes.PERMISSION_WRITE);
        }

        public void locationPermissionRequest(Activity activity){
            ActivityCompat.requestPermissions(activity,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PermissionCodes.PERMISSION_LOCATION_FINE);
        }

    }

    /**
     * Used at Lollipop MR1 and below, where permissions are granted at installation, so nothing is
     * shown or requested.
     */
    public static class RRPermissionsDeprecated extends Permissions{
        public void writePermissionPrompt(final Activity activity){}
        public void locationPermissionPrompt(final Activity activity){}
        public void writePermissionRequest(Activity activity){}
        public void locationPermissionRequest(Activity activity){}
    }
}
