/*
 * An immutable link record. The four edges are copied into a new RectF per link, and pageNumber is
 * kept as the native library gives it.
 */
package com.zenratra.keosklib.magelements;

import android.graphics.RectF;

/**
 * A link on a document page, as the native library reports it: the area it covers and the page
 * it leads to.
 */
public class LinkInfo {

	public final RectF rect;
	public final int pageNumber;

	public LinkInfo(float left, float top, float right, float bottom, int pageNumber) {
		this.rect = new RectF(left, top, right, bottom);
		this.pageNumber = pageNumber;
	}
}
