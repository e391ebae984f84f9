/*
 * An immutable value with three public final fields that are set once by the constructor and read
 * directly, without getters.
 */
package com.zenratra.keosklib.magelements;

/**
 * An entry of a document's outline, as the native library reports it: its depth, title and the
 * page it leads to.
 */
public class OutlineItem {

	public final int level;
	public final String title;
	public final int page;

	public OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
