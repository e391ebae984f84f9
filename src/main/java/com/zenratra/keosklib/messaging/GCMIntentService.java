/*
 * Handles Google Cloud Messaging callbacks for the app. On creation it reads a StackMob key and
 * secret from this service's manifest metadata and sets up StackMob, or stops itself if either is
 * missing. When GCM reports a registration id, the id is registered with StackMob for push to the
 * "user" object. An incoming message carries a URL-encoded title, message and optional package
 * name. These are decoded and turned into one tray notification that opens either a market page or
 * the kiosk cover screen for a magazine id. Errors and unregistering are only logged.
 */
package com.zenratra.keosklib.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.stackmob.android.sdk.common.StackMobCommon;
import com.stackmob.sdk.api.StackMob;
import com.stackmob.sdk.callback.StackMobCallback;
import com.stackmob.sdk.exception.StackMobException;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Called via intent when a google cloud messaging message is received.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = "gcm sService";
	private static final String STACKMOB_API_KEY_META_DATA =
			"com.zenratra.messaging.stackmobApiKey";
	private static final String STACKMOB_API_SECRET_META_DATA =
			"com.zenratra.messaging.stackmobApiSecret";
	private String mStackMobApiKey, mStackMobApiSecret;

	@Override
	public void onCreate() {
		super.onCreate();

		// getMetaData fills mStackMobApiKey and mStackMobApiSecret, so it must run before they are
		// copied into StackMobCommon, and init runs only after every setting is assigned.
		if (getMetaData()) {
			StackMobCommon.OAUTH_VERSION = StackMob.OAuthVersion.One;
			StackMobCommon.API_KEY = mStackMobApiKey;
			StackMobCommon.API_SECRET = mStackMobApiSecret;
			StackMobCommon.USER_OBJECT_NAME = "user";
			StackMobCommon.API_VERSION = 0;
			StackMobCommon.init(getApplicationContext());
		} else {
			// abort
			stopSelf();
		}
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// This is the same sender id that CloudMessaging.setup registers with, so messages sent
		// for it reach this service.
		return new String[] { CloudMessaging.getSenderID() };
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(LOG_TAG, "error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(LOG_TAG, "message received");
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String linkToAppPackageName = intent.getStringExtra("packageName");
		// Each value is decoded in place and a missing extra stays null. If decoding fails, the
		// remaining values stay encoded and are shown as received.
		try {
			if (title != null) {
				title = URLDecoder.decode(title, "UTF-8");
			}
			if (message != null) {
				message = URLDecoder.decode(message, "UTF-8");
			}
			if (linkToAppPackageName != null) {
				linkToAppPackageName = URLDecoder.decode(linkToAppPackageName, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "could not decode title and/or message");
			e.printStackTrace();
		}
		// The magazine id extra is passed on without URL decoding.
		showNotification(context, title, message, linkToAppPackageName,
				intent.getStringExtra(CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID));
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "registered: " + registrationId);

		// register on StackMob
		StackMobCommon.getStackMobInstance().registerForPushWithUser("user",
				registrationId, new StackMobCallback() {

					@Override
					public void success(String msg) {
						Log.d(LOG_TAG, "registered with StackMob: " + msg);
					}

					@Override
					public void failure(StackMobException e) {
						Log.e(LOG_TAG, "failed to register with StackMob: " + e.toString());
					}
				});
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "unregistered: " + registrationId);
	}

	/**
	 * Build a system tray notification for the message that was received.
	 * 
	 * @param linkToInstalledAppOnAndroid
	 *            package name of the app whose market page should be opened, or null to open
	 *            the kiosk
	 * @param externalMagId
	 *            the magazine whose cover the kiosk shows, or null
	 */
	@SuppressWarnings("deprecation")
	private static void showNotification(Context context, String title, String message,
			String linkToInstalledAppOnAndroid, String externalMagId) {
		if (title == null) {
			// Messages without a title fall back to the app name.
			title = context.getString(R.string.app_name);
		}
		// Without a message text no notification is built.
		if (message != null) {
			int icon = R.drawable.ic_launcher;
			long when = System.currentTimeMillis();
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, message, when);
			Intent notificationIntent;
			if (linkToInstalledAppOnAndroid != null) {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ linkToInstalledAppOnAndroid));
				// remove history from activity stack
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			} else {
				notificationIntent = new Intent(context, CoverManagerStartup.class);
				// CLEAR_TOP with SINGLE_TOP delivers the intent to an already running cover screen
				// instead of stacking a new copy on top of it.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra(CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID, externalMagId);
			}
			// UPDATE_CURRENT: the intent of the newest message, whose magazine may differ, replaces
			// the one kept for the last
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, title, message, pendingIntent);
			// AUTO_CANCEL removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The fixed id 0 means a newer message replaces the notification shown before instead
			// of adding a second one.
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Read stuff like API keys and other from AndroidManifest.xml
	 * 
	 * @return true if everything is available
	 */
	private boolean getMetaData() {
		boolean isSuccessful = false;

		try {
			// The metadata comes from this service's own manifest entry, not from the application
			// element.
			ComponentName cn = new ComponentName(this, getClass());
			ServiceInfo info = getPackageManager().getServiceInfo(cn,
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;

			if (meta != null) {
				mStackMobApiKey = meta.getString(STACKMOB_API_KEY_META_DATA);
				mStackMobApiSecret = meta.getString(STACKMOB_API_SECRET_META_DATA);
			}
			// Both values must be present; a bundle holding only one still yields false, which
			// makes onCreate stop the service.
			if (mStackMobApiKey != null && mStackMobApiSecret != null) {
				isSuccessful = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isSuccessful;
	}
}
