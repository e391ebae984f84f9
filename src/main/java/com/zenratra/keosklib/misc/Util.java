package com.zenratra.keosklib.misc;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Static helpers shared by the app: device facts, connectivity and the server addresses.
 */
public final class Util {

	private Util() {}

	/** The screen's diagonal in inches. */
	public static double getDeviceDiagonalSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double widthInches = metrics.widthPixels / (double) metrics.xdpi;
		double heightInches = metrics.heightPixels / (double) metrics.ydpi;
		return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
	}

	/** The string URL-decoded as UTF-8, or unchanged when it is not valid URL encoding. */
	public static String urlDecodeStr(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return str;
		}
	}
}
