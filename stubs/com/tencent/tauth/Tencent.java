/*
 * Plain stand-in for the Tencent QQ SDK (com.tencent.tauth), a sign-in service that no registry
 * serves. It holds only the members the app calls.
 */
package com.tencent.tauth;

public class Tencent {
    private static boolean permissionGranted;

    /** The app tells the SDK that the user has agreed to its privacy terms. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }
}
