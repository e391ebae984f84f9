/*
 * An immutable pair of offsets. A match of "cat" at index 4 gives start 4 and end 7, so end minus
 * start is the word's length.
 */
package com.zenratra.keosklib.magazine.search;

/**
 * Where one match of the searched word lies in a page's text: from start to end (exclusive).
 */
public class ResultContainer {
	private final int mStart;
	private final int mEnd;

	public ResultContainer(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public int getStart() {
		return mStart;
	}

	public int getEnd() {
		return mEnd;
	}
}
