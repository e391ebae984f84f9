/*
 * Stand-in for the StackMob Android SDK's StackMobCommon (a defunct backend service, served by no
 * registry): the settings the app fills in before init, which makes the StackMob instance.
 */
package com.stackmob.android.sdk.common;

import android.content.Context;

import com.stackmob.sdk.api.StackMob;

public class StackMobCommon {
    public static StackMob.OAuthVersion OAUTH_VERSION;
    public static String API_KEY;
    public static String API_SECRET;
    public static String USER_OBJECT_NAME;
    public static int API_VERSION;

    private static StackMob sStackMob;

    public static void init(Context context) {
        sStackMob = new StackMob(OAUTH_VERSION, API_VERSION, API_KEY, API_SECRET, USER_OBJECT_NAME);
    }

    /** The instance made by the last init, or null before it. */
    public static StackMob getStackMobInstance() {
        return sStackMob;
    }
}
