/*
 * Request codes passed to requestPermissions, so results can be told apart.
 */
package com.solmefen.core;

public class PermissionCodes {
    public static final int PERMISSION_LOCATION_FINE = 1;
    public static final int PERMISSION_WRITE = 2;
}
