/*
 * Holds plain magazine layout values set through setters: page count, a start-with-two-pages flag,
 * and page width and height. Nothing here computes or checks them.
 */
package com.zenratra.keosklib.magazine;

public class MagazineProperties {

	private int mNumPages;
	/**
	 * Kept as a raw int; the getter returns it unchanged without reading it as a flag.
	 */
	private int mStartWithTwoPages;
	private int mPageWidth;
	private int mPageHeight;
	private String mThumbs;
	private String mFilePath;
	
	public int getNumPages() {
		return mNumPages;
	}
	public void setNumPages(int numPages) {
		mNumPages = numPages;
	}
	public int getStartWithTwoPages() {
		return mStartWithTwoPages;
	}
	public void setStartWithTwoPages(int startWithTwoPages) {
		this.mStartWithTwoPages = startWithTwoPages;
	}
	public int getPageWidth() {
		return mPageWidth;
	}
	public void setPageWidth(int pageWidth) {
		this.mPageWidth = pageWidth;
	}
	public int getPageHeight() {
		return mPageHeight;
	}
	public void setPageHeight(int pageHeight) {
		this.mPageHeight = pageHeight;
	}
	
	
}
