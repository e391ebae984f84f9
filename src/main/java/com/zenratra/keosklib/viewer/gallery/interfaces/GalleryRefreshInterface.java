/*
 * Lets gallery views follow image downloads without knowing who performs them.
 */
package com.zenratra.keosklib.viewer.gallery.interfaces;

/**
 * Told by the gallery when an image has arrived and when all downloads have ended.
 */
public interface GalleryRefreshInterface {

    void onRefreshRequested();

    void onFileDownloadFinished();
}
