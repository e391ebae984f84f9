/*
 * Callbacks a MagazineDownload makes, keyed by magazine id, to report progress and outcome.
 */
package com.zenratra.keosklib.magazine.download;

public interface ProgressUpdate {

    void updateProgress(String magId, int index, int total);

    void magazineDownloadInterupted(String magId);

    void magazineDownloadRestarted(String magId);

    void magazineDownloadComplete(String magId, int downloadedSize);
}
