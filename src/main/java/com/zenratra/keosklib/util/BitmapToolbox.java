/*
 * Two sizing helpers: one picks a power-of-two sample size for a requested size, the other decodes
 * a stream twice, first for its bounds and then at a sample size doubled until both sides fit
 * within 2048.
 */
package com.zenratra.keosklib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers that keep decoded images within a size the device can hold.
 */
public final class BitmapToolbox {

	public static final int BITMAP_MAX_WIDTH = 2048;
	public static final int BITMAP_MAX_HEIGHT = 2048;

	private BitmapToolbox() {}

	/** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request means no downscaling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Doubles while the next halving still meets both requested sides: a 4000x3000 image asked
		// for at 1000x700 tries 2 (2000x1500), then 4 (1000x750), and stops at 8 (500 wide),
		// returning 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Decodes the stream, at half size or less where it exceeds the maximum bitmap size. The stream
	 * must support reset(), as Encryption.decryptInputStream's does.
	 */
	public static Bitmap decodeStreamForSafeSize(InputStream in, BitmapFactory.Options options) {
		if (in == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, bounds);
		try {
			// The bounds pass has consumed the stream; without reset the second decode would start
			// at its end, and a stream that cannot reset gives null.
			in.reset();
		} catch (IOException e) {
			return null;
		}
		BitmapFactory.Options decode = (options != null) ? options : new BitmapFactory.Options();
		// Changes the caller's options in place: an unset or zero sample size becomes 1 so the
		// doubling loop can grow it.
		decode.inSampleSize = Math.max(1, decode.inSampleSize);
		// For example, 5000x3000 at sample 1: 5000 exceeds 2048, so 2; 2500 still exceeds it, so
		// 4; 1250 fits, and the decode runs at 4.
		while (bounds.outWidth / decode.inSampleSize > BITMAP_MAX_WIDTH || bounds.outHeight / decode.inSampleSize > BITMAP_MAX_HEIGHT) {
			decode.inSampleSize *= 2;
		}
		return BitmapFactory.decodeStream(in, null, decode);
	}
}
