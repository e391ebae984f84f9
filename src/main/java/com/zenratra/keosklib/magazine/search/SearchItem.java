/*
 * An immutable value built once per matching page and read by a result row. The page number is
 * boxed to an Integer from an int parameter, so getPageNumber never returns null.
 */
package com.zenratra.keosklib.magazine.search;

/**
 * One search result: a page holding the searched word, how often it does, and a snippet of its
 * text with the matches marked in HTML.
 */
public class SearchItem {
	private final String mImageUrl;
	private final Integer mPageNumber;
	private final int mOccurrences;
	private final String mText;

	/** imageUrl names the page's thumbnail file, e.g. "page_3". */
	public SearchItem(String imageUrl, int pageNumber, int occurrences, String text) {
		mImageUrl = imageUrl;
		mPageNumber = pageNumber;
		mOccurrences = occurrences;
		mText = text;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public Integer getPageNumber() {
		return mPageNumber;
	}

	public int getOccurrences() {
		return mOccurrences;
	}

	public String getText() {
		return mText;
	}
}
