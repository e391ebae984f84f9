package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;

/**
 * Sends the opening and closing of the content boxes, by box id, to the registered receivers.
 */
public final class ContentBoxDispatcher {

    private ContentBoxDispatcher() {}

    public static void registerBroadcastReceiver(Context context, ContentBoxBroadcastReceiver receiver) {
    }

    public static void unregisterBroadcastReceiver(Context context, ContentBoxBroadcastReceiver receiver) {
    }

    public static void openContentBox(Context context, String contentBoxID, boolean animated, boolean closeOthers) {
    }

    public static void contentBoxOpened(Context context, String contentBoxID) {
    }

    public static void closeContentBox(Context context, String contentBoxID, boolean animated) {
    }

    public static void contentBoxClosed(Context context, String contentBoxID) {
    }
}
