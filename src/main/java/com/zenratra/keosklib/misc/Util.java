/*
 * Collects stateless helpers plus two pieces of static state: the application context set by init,
 * and the one loading dialog shown at a time. The server URL getters read sContext, and so do the
 * URL builders that call them and checkForInternetConnection, so init must run first or they throw
 * NullPointerException. Every URL helper builds on getServerUrlBase, so a system property override
 * moves all of them at once.
 */
package com.zenratra.keosklib.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Static helpers shared by the app: device facts, connectivity and the server addresses.
 */
public final class Util {

	/** The application context, for the helpers that take none. */
	private static Context sContext;

	/** The loading indicator shown, or null. */
	private static ProgressDialog sLoadingDialog;

	/**
	 * No instances; every member is static.
	 */
	private Util() {}

	/** Keeps the application context; called once when the app starts. */
	public static void init(Context context) {
		// Keeps the application context, not the one passed in, so an activity given here is not
		// held after it ends.
		sContext = context.getApplicationContext();
	}

	/** The kiosk server's address, without a trailing slash: the system property keosk.server.url, else the server_url_base setting. */
	public static String getServerUrlBase() {
		// The system property wins when it is set. The resource default is looked up on every call
		// either way, because it is an argument.
		return System.getProperty("keosk.server.url", sContext.getString(R.string.server_url_base));
	}

	/** The statistics server's address, without a trailing slash: the system property keosk.statistics.url, else the statistics_server_url_base setting. */
	public static String getStatisticsServerUrlBase() {
		// Same rule as getServerUrlBase, with its own property and resource.
		return System.getProperty("keosk.statistics.url", sContext.getString(R.string.statistics_server_url_base));
	}

	/** Whether the device has a connected network. */
	public static boolean isInternetConnectionAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as offline.
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** Whether the device has a connected network, seen through the application context. */
	public static boolean checkForInternetConnection() {
		return isInternetConnectionAvailable(sContext);
	}

	/** The screen's diagonal in inches. */
	public static double getDeviceDiagonalSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Inches per axis are pixels over that axis's dpi. For example, 1200 px at 240 xdpi is 5
		// inches, and with a height of 8 inches the diagonal is sqrt(25 + 64), about 9.43.
		double widthInches = metrics.widthPixels / (double) metrics.xdpi;
		double heightInches = metrics.heightPixels / (double) metrics.ydpi;
		return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
	}

	/** The string URL-decoded as UTF-8, or unchanged when it is not valid URL encoding. */
	public static String urlDecodeStr(String str) {
		try {
			// A plus sign decodes to a space. A malformed escape such as "%zz" throws
			// IllegalArgumentException, which is caught so the input comes back unchanged.
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return str;
		}
	}

	/** Reads the stream to its end; the caller closes it. */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8 KB chunks until read returns -1, writing only the n bytes of each chunk,
		// since any read may return fewer.
		for (int n = inputStream.read(buffer); n != -1; n = inputStream.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** The address of a magazine's files, ending in a slash: a file's name follows it. */
	public static String getContentFilePathUrl(int ownerId, String magId) {
		// For example, ownerId 7 and magId "abc" give the base followed by "/files/7/abc/".
		return getServerUrlBase() + "/files/" + ownerId + "/" + magId + "/";
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The screen's height in pixels; withoutStatusBar: less the status bar's height. */
	public static int getScreenHeight(Context context, boolean withoutStatusBar) {
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// getIdentifier returns 0 when the platform has no such dimen; nothing is subtracted then.
		int statusBar = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (withoutStatusBar && statusBar != 0) {
			height -= context.getResources().getDimensionPixelSize(statusBar);
		}
		return height;
	}

	/** The address of a magazine's content XML. */
	public static String getMagazineContentXmlUrl(String magId) {
		// Built from magId alone, unlike the file URLs, which also include the ownerId.
		return getServerUrlBase() + "/magazines/" + magId + "/content.xml";
	}

	/** The address of a ZIP file of a magazine's index images, one of its files. */
	public static String getIndexZipFileUrl(int ownerId, String magId, String fileName) {
		// fileName is appended as given, with no encoding.
		return getContentFilePathUrl(ownerId, magId) + fileName;
	}

	/** The address of the ZIP file of a magazine's page thumbnails (page_1.jpg, page_2.jpg, ...), one of its files. */
	public static String getThumbnailsZipFileUrl(int ownerId, String magId) {
		return getContentFilePathUrl(ownerId, magId) + "THUMBNAILS.zip";
	}

	/** The bytes the app's content may take on the device before it offers to free space: the total_space_limit_mb setting. */
	public static long getTotalSpaceLimit(Context context) {
		// The 1024L factors make the product long, so a large setting cannot overflow int: 4096 MB
		// gives 4294967296 bytes.
		return context.getResources().getInteger(R.integer.total_space_limit_mb) * 1024L * 1024L;
	}

	/** True when the device is held upright. */
	public static boolean deviceIsInPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/** Shows a loading indicator over the activity until stopLoadingAnimation is called. */
	public static void startLoadingAnimation(Activity activity) {
		// Dismisses any earlier dialog first, so at most one dialog is tracked.
		stopLoadingAnimation();
		// An indeterminate dialog with no title and no message.
		sLoadingDialog = ProgressDialog.show(activity, null, null, true);
	}

	/** Hides the loading indicator, if one is shown. */
	public static void stopLoadingAnimation() {
		if (sLoadingDialog != null) {
			// Cleared after dismissing, so a second call does nothing.
			sLoadingDialog.dismiss();
			sLoadingDialog = null;
		}
	}
}
