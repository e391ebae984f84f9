/*
 * Holds one spread's values, unchanged after construction. All six fields are final, so one item
 * always describes the same spread. The cell view reads only the labels; the image names and page
 * numbers are read through their getters. Callers mark an empty half with a null image and page
 * number -1.
 */
package com.zenratra.keosklib.thumbnail;

/**
 * One spread of the thumbnail grid: the image file name, label and page number of its left and
 * right page. An empty half has a null image and page number -1.
 */
public class ThumbnailItem {
	private final String mLeftImageUrl;
	private final String mRightImageUrl;
	private final String mLeftLabel;
	private final String mRightLabel;
	private final int mLeftPageNumber;
	private final int mRightPageNumber;

	public ThumbnailItem(String leftImageUrl, String rightImageUrl, String leftLabel, String rightLabel, int leftPageNumber, int rightPageNumber) {
		mLeftImageUrl = leftImageUrl;
		mRightImageUrl = rightImageUrl;
		mLeftLabel = leftLabel;
		mRightLabel = rightLabel;
		mLeftPageNumber = leftPageNumber;
		mRightPageNumber = rightPageNumber;
	}

	public String getLeftImageUrl() {
		return mLeftImageUrl;
	}

	public String getRightImageUrl() {
		return mRightImageUrl;
	}

	public String getLeftLabel() {
		return mLeftLabel;
	}

	public String getRightLabel() {
		return mRightLabel;
	}

	public int getLeftPageNumber() {
		return mLeftPageNumber;
	}

	public int getRightPageNumber() {
		return mRightPageNumber;
	}
}
