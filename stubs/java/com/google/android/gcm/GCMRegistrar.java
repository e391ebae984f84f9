/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, gcm.jar), which no
 * registry serves: checks that the manifest lets the app receive messages, keeps the registration
 * id and hands a registration request to the device side (GCMDevice).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.Arrays;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    private static final String PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {}

    /** The device side (GCMDevice) is part of every device here. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException unless the app declares and uses its C2D_MESSAGE permission and holds c2dm RECEIVE. */
    public static void checkManifest(Context context) {
        // Only the permissions are checked here; the library also requires a receiver guarded by
        // c2dm SEND for the REGISTRATION and RECEIVE actions.
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not read the manifest of " + context.getPackageName());
        }
        boolean declared = false;
        for (PermissionInfo declaredPermission : info.permissions == null ? new PermissionInfo[0] : info.permissions) {
            declared |= permission.equals(declaredPermission.name);
        }
        String[] requested = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
        if (!declared || !Arrays.asList(requested).contains(permission) || !Arrays.asList(requested).contains(PERMISSION_RECEIVE)) {
            throw new IllegalStateException("The manifest must declare and use " + permission + " and use " + PERMISSION_RECEIVE);
        }
    }

    /** The registration id kept from the last registration, or "" if there is none. */
    public static String getRegistrationId(Context context) {
        // The library also returns "" once the app's version code differs from the one saved at
        // registration; no version is kept here.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    /** Asks the device side for a registration id; it answers with a REGISTRATION broadcast. */
    public static void register(Context context, String... senderIds) {
        GCMDevice.register(context, senderIds);
    }
}
