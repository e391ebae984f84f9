/*
 * A single callback, with no arguments, for when loading ends.
 */
package com.zenratra.keosklib.magazine.search.interfaces;

/**
 * Told when the thumbnails of the search results have been loaded.
 */
public interface SearchImagesDownloadListener {

	void onImagesDownloadFinished();
}
