/*
 * Directs GCM broadcasts to GCMIntentService by returning its class name, which is also logged on
 * each call.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.zenratra.keosklib.util.Log;

public class MessagingBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		Log.i("broadcast service", GCMIntentService.class.getName());
		return GCMIntentService.class.getName();
	}

}
