/*
 * Every public event method goes through trackEvent. trackEvent captures the application context
 * and the time first, so the same date and content reach either the online visit or the offline
 * row. The online path fills a VisitRequest and runs it on a thread pool. Its listener falls back
 * to keepOffline when the reply is missing or is not a success, so a failed visit is stored rather
 * than lost. The singleton holds no state besides itself.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * Counts the readers' events (downloads, purchases, opened links) on the statistics server.
 * Online, each event is sent at once as a visit (VisitRequest): uid is the owner, magid the
 * magazine, ref the event's type code and urlString its content, beside the client's details.
 * Offline, or when the visit fails, the event is kept as an OfflineTracking row, and
 * sendOfflineTracking uploads the rows (CsvFileUpload) when the connection is back.
 */
public class Statistics {

	private static final String TAG = Statistics.class.getSimpleName();

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static Statistics mInstance;

	/**
	 * The kinds of event, with the code the statistics server knows each by.
	 */
	public enum StatisticsEventType {
		/**
		 * These codes are sent as the ref string online and stored in the same form offline, so
		 * changing one changes what the server counts for that event.
		 */
		PAGE_VIEW(1), LINK_OPENED(2), PREVIEW_LINK_OPENED(3), MAGAZINE_DOWNLOADED(4), MAGAZINE_BOUGHT(5);

		private final int mTypeCode;

		StatisticsEventType(int typeCode) {
			mTypeCode = typeCode;
		}

		public int getTypeCode() {
			return mTypeCode;
		}
	}

	private Statistics() {
	}

	public static synchronized Statistics getInstance() {
		if (mInstance == null) {
			mInstance = new Statistics();
		}
		return mInstance;
	}

	/**
	 * A link in a magazine was opened; a magazine still for sale is read as a preview.
	 */
	public void magazineLinkOpenedEvent(Context context, String magId, String ownerId, boolean isForSale, String url) {
		trackEvent(context, isForSale ? StatisticsEventType.PREVIEW_LINK_OPENED : StatisticsEventType.LINK_OPENED, magId, ownerId, url);
	}

	public void magazineDownloadedEvent(Context context, String magId, String ownerId) {
		// A download carries no content, so the url field is sent as the empty string.
		trackEvent(context, StatisticsEventType.MAGAZINE_DOWNLOADED, magId, ownerId, "");
	}

	/**
	 * A magazine was bought, alone or within the subscription given (null for none).
	 */
	public void magazineBuyEvent(Context context, String magId, String ownerId, String subscriptionId) {
		// A null subscription becomes the empty string, so neither the request nor the offline row
		// carries null as content.
		trackEvent(context, StatisticsEventType.MAGAZINE_BOUGHT, magId, ownerId, subscriptionId == null ? "" : subscriptionId);
	}

	/**
	 * Uploads the events kept offline, if the device is online.
	 */
	public void sendOfflineTracking(Context context) {
		if (Util.isInternetConnectionAvailable(context)) {
			// The upload gets the application context, so it does not hold on to the caller's
			// activity; offline, nothing happens and the rows wait for a later call.
			new CsvFileUpload(context.getApplicationContext(), getAppVersion(context)).executeOnThreadPool();
		}
	}

	private void trackEvent(Context context, final StatisticsEventType type, final String magId, final String ownerId, final String content) {
		// The listener may run after the caller's activity is gone, so it captures only the
		// application context.
		final Context appContext = context.getApplicationContext();
		// Taken before the online check, so an event that fails online and is then stored keeps
		// the time it happened, not the time the reply came back.
		final Date date = new Date();
		if (!Util.isInternetConnectionAvailable(appContext)) {
			keepOffline(appContext, type, magId, ownerId, date, content);
			return;
		}
		VisitRequest request = new VisitRequest();
		request.setUid(ownerId);
		request.setMagid(magId);
		request.setRef(String.valueOf(type.getTypeCode()));
		request.setUrl(content);
		request.setClient(appContext.getPackageName());
		request.setClientVersion(getAppVersion(appContext));
		request.setDevice(Build.MODEL);
		request.setOs("Android");
		request.setOsVersion(Build.VERSION.RELEASE);
		// Width by height, for example 1080x1920; the false given to getScreenHeight is passed as
		// it stands.
		request.setResolution(Util.getScreenWidth(appContext) + "x" + Util.getScreenHeight(appContext, false));
		request.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
			@Override
			public void onVisitRequestFinished(VisitResponseObject response) {
				// A null reply counts as a failure too, so the event is stored either way.
				if (response == null || !response.isSuccess()) {
					keepOffline(appContext, type, magId, ownerId, date, content);
				}
			}
		});
		request.executeOnThreadPool();
	}

	private void keepOffline(Context context, StatisticsEventType type, String magId, String ownerId, Date date, String content) {
		Log.i(TAG, "statistics event " + type + " kept for upload");
		// Stores the type code as a string, the same form as ref in the online request, together
		// with the date captured when the event was tracked.
		DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(context)
				.insert(ownerId, magId, String.valueOf(type.getTypeCode()), date, content);
	}

	private static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A null version is set on the request, or handed to the upload, unchanged.
			return null;
		}
	}
}
