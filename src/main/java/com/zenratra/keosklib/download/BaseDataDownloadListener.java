/*
 * Lets a caller override one callback, say onDownloadComplete, without writing empty bodies for
 * the other three interface methods.
 */
package com.zenratra.keosklib.download;

/**
 * A {@link DataDownloadListener} that ignores every callback: subclasses override the ones they need.
 */
public class BaseDataDownloadListener<T> implements DataDownloadListener<T> {

	@Override
	public void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask downloaderTask) {
	}

	@Override
	public void onDownloadComplete(T data, boolean fromMemoryCache) {
	}

	@Override
	public void onDownloadAbort(boolean cancelled, String errorMessage) {
	}

	@Override
	public void onBytesReceived(int received, int total) {
	}
}
