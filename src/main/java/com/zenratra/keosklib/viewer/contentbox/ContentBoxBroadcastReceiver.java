/*
 * Turns each content-box broadcast into a call to one of the abstract methods by its action,
 * passing the box id and, for requests, whether to animate. Subclasses decide what opening and
 * closing do.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives what the ContentBoxDispatcher sends about the content boxes, by box id.
 */
public abstract class ContentBoxBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String contentBoxID = intent.getStringExtra(ContentBoxDispatcher.EXTRA_ID);
        // An intent without the animated extra is treated as not animated.
        boolean animated = intent.getBooleanExtra(ContentBoxDispatcher.EXTRA_ANIMATED, false);
        // An action that matches none of the five cases calls nothing.
        switch (intent.getAction()) {
            case ContentBoxDispatcher.ACTION_OPEN:
                onOpenContentBox(contentBoxID, animated);
                break;
            case ContentBoxDispatcher.ACTION_OPENED:
                // The opened and closed reports carry no animation flag, because the dispatcher
                // always sends them with false.
                onContentBoxOpened(contentBoxID);
                break;
            case ContentBoxDispatcher.ACTION_CLOSE:
                onCloseContentBox(contentBoxID, animated);
                break;
            case ContentBoxDispatcher.ACTION_CLOSED:
                onContentBoxClosed(contentBoxID);
                break;
            case ContentBoxDispatcher.ACTION_CLOSE_ALL_EXCEPT:
                onCloseAllContentBoxExceptID(contentBoxID, animated);
                break;
        }
    }

    protected abstract void onOpenContentBox(String contentBoxID, boolean animated);

    protected abstract void onContentBoxOpened(String contentBoxID);

    protected abstract void onCloseContentBox(String contentBoxID, boolean animated);

    protected abstract void onContentBoxClosed(String contentBoxID);

    /** Every box but this one, and but those that remain open or hold it, is to close. */
    protected abstract void onCloseAllContentBoxExceptID(String contentBoxID, boolean animated);
}
