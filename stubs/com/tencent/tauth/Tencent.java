/*
 * Plain stand-in for the Tencent QQ SDK (com.tencent.tauth), a sign-in service that no registry
 * serves. It holds only the members the app calls. QQ itself is never installed here, so a login
 * through the SDK reports an error and the app takes its own web sign-in.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {
    private static boolean permissionGranted;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** The app tells the SDK that the user has agreed to its privacy terms. */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** True when the QQ app is installed on the device. */
    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts QQ's authorisation; without QQ it reports an error to the listener at once. */
    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "QQ 未安装", appId + " " + scope));
        return -1;
    }

    /** Delivers QQ's result to the listener; with no QQ there is never one to deliver. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
