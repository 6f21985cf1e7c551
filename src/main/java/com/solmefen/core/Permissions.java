/*
 * Requests storage and location permissions and can show a dialog that sends the user to the app's
 * settings page. getInstance picks the subclass once, by platform version. Above API 22, where
 * these permissions are granted at run time, it uses the working subclass; below that, a subclass
 * whose methods do nothing, because such permissions are granted at install. The open-prompt flags
 * are static and shared by both subclasses, while the dialogs are kept on the instance so
 * destroyPermissionPrompts can dismiss them. Request results reach the calling activity, matched
 * by the codes in PermissionCodes.
 */
package com.solmefen.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public abstract class Permissions {
    /**
     * Assigned only when a prompt is built, so each field stays null until its prompt method has
     * run once.
     */
    AlertDialog writePrompt, locationPrompt;
    /**
     * Set true when a prompt is shown and false when either of its buttons is pressed.
     */
    private static boolean writePermissionPromptOpen = false, locationPermissionPromptOpen = false;
    private static Permissions sInstance;

    public static Permissions getInstance() {
        if (sInstance == null) {
            if (Core.sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
                sInstance = new permissions();
            else
                sInstance = new permissionsDeprecated();
        }
        return sInstance;
    }

    public boolean isAnyPromptOpen() {
        return writePermissionPromptOpen || locationPermissionPromptOpen;
    }

    /**
     * Checks the flags before dismissing, so a dialog that was never built, and is still null, is
     * not touched.
     */
    public void destroyPermissionPrompts() {
        if (locationPermissionPromptOpen)
            locationPrompt.dismiss();

        if (writePermissionPromptOpen)
            writePrompt.dismiss();
    }

    public abstract void writePermissionRequest(Activity context);

    public abstract void writePermissionPrompt(final Activity context);

    public abstract void locationPermissionRequest(final Activity context);

    public abstract void locationPermissionPrompt(final Activity context);

    /**
     * Chosen at API 22 and below, where no runtime request exists, so every method is empty.
     */
    public static class permissionsDeprecated extends Permissions {
        @Override
        public void writePermissionRequest(Activity context) {
        }

        @Override
        public void writePermissionPrompt(final Activity context) {
        }

        @Override
        public void locationPermissionRequest(final Activity context) {
        }

        @Override
        public void locationPermissionPrompt(final Activity context) {
        }
    }

    public static class permissions extends Permissions {
        @Override
        public void writePermissionRequest(final Activity context) {
            // Asynchronous: the system dialog appears, and the answer goes to the activity with
            // code PERMISSION_WRITE.
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, PermissionCodes.PERMISSION_WRITE);
        }

        @Override
        public void writePermissionPrompt(final Activity context) {
            // Set before the dialog is built, so isAnyPromptOpen reports it right away.
            writePermissionPromptOpen = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so the user must either open settings or close the activity.
            builder.setMessage(R.string.write_permission_required).setCancelable(false).setPositiveButton(R.string.go_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            writePermissionPromptOpen = false;
                            // Opens this app's details page in system settings, where the
                            // permission can be granted by hand; NEW_TASK starts that page in its
                            // own task.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            writePermissionPromptOpen = false;
                            // Declining finishes the calling activity.
                            context.finish();
                        }
                    });
            writePrompt = builder.create();
            writePrompt.show();
        }

        @Override
        public void locationPermissionRequest(final Activity context) {
            // Same flow as the write request, answered with code PERMISSION_LOCATION_FINE.
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, PermissionCodes.PERMISSION_LOCATION_FINE);
        }

        @Override
        public void locationPermissionPrompt(final Activity context) {
            // Mirrors writePermissionPrompt, using the location flag and dialog field.
            locationPermissionPromptOpen = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.location_permission_required).setCancelable(false).setPositiveButton(R.string.go_text,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            locationPermissionPromptOpen = false;
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            locationPermissionPromptOpen = false;
                            context.finish();
                        }
                    });
            locationPrompt = builder.create();
            locationPrompt.show();
        }
    }
}
