/*
 * Record of one rendered patch. Its view size, patch and view rectangles, scale and transparency
 * flag are fixed at construction. The bitmap starts as null and is attached later through setBm.
 */
package com.zenratra.keosklib.magelements;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

class PatchInfo {

	private Bitmap mBm;
	/**
	 * The Point and Rects are stored by reference, not copied, so changing them after construction
	 * changes this record.
	 */
	private final Point mPatchViewSize;
	private final Rect mPatchArea;
	private final Rect mViewArea;
	private final float mScale;
	private final boolean mIsTransparentPDF;

	/**
	 * @param viewArea is the area that is showing
	 * @param scale is the renderer's scale
	 */
	public PatchInfo(final Point aPatchViewSize, final Rect aPatchArea, final Rect viewArea, final float scale, boolean isTransparentPDF) {
		setBm(null);
		this.mPatchViewSize = aPatchViewSize;
		this.mPatchArea = aPatchArea;
		this.mViewArea = viewArea;
		this.mScale = scale;
		mIsTransparentPDF = isTransparentPDF;
	}

	public Point getPatchViewSize() {
		return this.mPatchViewSize;
	}

	public Rect getPatchArea() {
		return this.mPatchArea;
	}

	public Bitmap getBm() {
		return this.mBm;
	}

	public void setBm(Bitmap aBm) {
		this.mBm = aBm;
	}

	public Rect getViewArea() {
		return mViewArea;
	}

	public float getScale() {
		return mScale;
	}

	public boolean isTransparentPDF() {
		return mIsTransparentPDF;
	}
	
	
}
