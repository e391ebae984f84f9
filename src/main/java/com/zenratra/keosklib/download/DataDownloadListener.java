package com.zenratra.keosklib.download;

/**
 * Receives the outcome of a download started through an {@link AbstractGenericDownloader}. All
 * callbacks run on the UI thread.
 */
public interface DataDownloadListener<T> {

	/** The task has been created and is about to run. */
	void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask downloaderTask);

	/** The data arrived; fromMemoryCache is true when it came from the memory cache without a task. */
	void onDownloadComplete(T data, boolean fromMemoryCache);

	/** The download was cancelled, or it failed (no data, or nothing could be made of it). */
	void onDownloadAbort(boolean cancelled, String errorMessage);

	/** Running total of the bytes received; the last call reports received == total. */
	void onBytesReceived(int received, int total);
}
