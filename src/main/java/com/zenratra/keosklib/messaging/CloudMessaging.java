package com.zenratra.keosklib.messaging;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

public class CloudMessaging {

	private static final String LOG_TAG = "gcm";
	/** GCM sender id used for push messages */
	private static final String GOOGLE_API_SENDER_ID_PRODUCTION = "YOUR_GCM_SENDER_ID_PRODUCTION";
	/** GCM sender id for development, currently not used */
	private static final String GOOGLE_API_SENDER_ID_DEVELOPMENT = "YOUR_GCM_SENDER_ID_DEVELOPMENT";

	/**
	 * Registers the device for Google Cloud Messaging if it is not registered
	 * yet.
	 */
	public static final void setup(Context context) {
		try {
			// only register when a connection is available; any GCM failure is
			// caught below so the app keeps running
			if (Util.isInternetConnectionAvailable(context)) {
				// Both checks throw if the device or manifest cannot support GCM; the catch below
				// only logs that.
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);

				final String regId = GCMRegistrar.getRegistrationId(context);
				// An empty id means no stored registration; the result arrives later in
				// GCMIntentService.onRegistered.
				if (regId.equals("")) {
					Log.d(LOG_TAG, "registering device");
					GCMRegistrar.register(context, CloudMessaging.getSenderID());
				} else {
					Log.d(LOG_TAG, "Already registered: " + regId);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Google Cloud Messaging not available.");
			e.printStackTrace();
		}
	}

	/**
	 * Get the ID that was used while registering at Google for push messages.
	 */
	public static final String getSenderID() {
		// GCMIntentService.getSenderIds also returns this value, keeping registration and receipt
		// on one sender.
		return GOOGLE_API_SENDER_ID_PRODUCTION;
	}

}
