/*
 * Sends content-box requests (open, close, close all but one) and reports (opened, closed) as
 * local broadcasts that carry the box id and an animation flag. ContentBoxBroadcastReceiver reads
 * them back and switches on the action. Receivers must be registered through
 * registerBroadcastReceiver so that their filter covers all five actions.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the opening and closing of the content boxes, by box id, to the registered receivers as
 * local broadcasts. They arrive on the main thread after the sending call has returned, also at a
 * receiver unregistered in the meantime.
 */
public final class ContentBoxDispatcher {

    /**
     * These strings must match the case labels in ContentBoxBroadcastReceiver; they are
     * package-private, so only this package builds or reads them.
     */
    static final String ACTION_OPEN = "com.zenratra.keosklib.contentbox.OPEN";
    static final String ACTION_OPENED = "com.zenratra.keosklib.contentbox.OPENED";
    static final String ACTION_CLOSE = "com.zenratra.keosklib.contentbox.CLOSE";
    static final String ACTION_CLOSED = "com.zenratra.keosklib.contentbox.CLOSED";
    static final String ACTION_CLOSE_ALL_EXCEPT = "com.zenratra.keosklib.contentbox.CLOSE_ALL_EXCEPT";
    static final String EXTRA_ID = "contentBoxID";
    static final String EXTRA_ANIMATED = "animated";

    private ContentBoxDispatcher() {}

    public static void registerBroadcastReceiver(Context context, ContentBoxBroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // One filter covers all five actions, so a single receiver gets every content-box
        // broadcast.
        for (String action : new String[] {ACTION_OPEN, ACTION_OPENED, ACTION_CLOSE, ACTION_CLOSED, ACTION_CLOSE_ALL_EXCEPT}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** Also for a receiver that is not registered. */
    public static void unregisterBroadcastReceiver(Context context, ContentBoxBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * @param closeOthers true to close first every other box that may be closed, as a tap on an
     *                    element that opens a box does
     */
    public static void openContentBox(Context context, String contentBoxID, boolean animated, boolean closeOthers) {
        if (closeOthers) {
            // The close-all is queued before the open; local broadcasts are delivered in the order
            // they were sent, so receivers close the other boxes before they open this one.
            send(context, ACTION_CLOSE_ALL_EXCEPT, contentBoxID, animated);
        }
        send(context, ACTION_OPEN, contentBoxID, animated);
    }

    public static void contentBoxOpened(Context context, String contentBoxID) {
        // Reports always carry false as the animation flag, because only requests animate.
        send(context, ACTION_OPENED, contentBoxID, false);
    }

    public static void closeContentBox(Context context, String contentBoxID, boolean animated) {
        send(context, ACTION_CLOSE, contentBoxID, animated);
    }

    public static void contentBoxClosed(Context context, String contentBoxID) {
        send(context, ACTION_CLOSED, contentBoxID, false);
    }

    private static void send(Context context, String action, String contentBoxID, boolean animated) {
        // Every broadcast carries both extras, the box id and the animation flag.
        Intent intent = new Intent(action).putExtra(EXTRA_ID, contentBoxID).putExtra(EXTRA_ANIMATED, animated);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
