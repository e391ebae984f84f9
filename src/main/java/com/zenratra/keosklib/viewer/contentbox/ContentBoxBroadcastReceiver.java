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
    }

    protected abstract void onOpenContentBox(String contentBoxID, boolean animated);

    protected abstract void onContentBoxOpened(String contentBoxID);

    protected abstract void onCloseContentBox(String contentBoxID, boolean animated);

    protected abstract void onContentBoxClosed(String contentBoxID);

    protected abstract void onCloseAllContentBoxExceptID(String contentBoxID, boolean animated);
}
