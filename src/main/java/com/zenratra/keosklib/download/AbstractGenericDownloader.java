/*
 * Each download runs as an AsyncTask that tries, in order, a "file:" URL, a fresh cache file named
 * after the URL, and finally the network. The subclass turns bytes into T and writes results back
 * through serializeDataToStream. The memory cache is checked before any task starts and is filled
 * in onPostExecute. A main-looper timer, restarted on every use, clears it. Running tasks stay in
 * mTasks until they finish or are cancelled.
 */
package com.zenratra.keosklib.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Downloads data with an HTTP(S) GET on the thread pool and turns the bytes into T through the
 * subclass. Results can be kept in a memory cache (LRU, cleared after a delay without use) and in a
 * file cache folder; a "file:" URL names a file of that folder (plus the file extension).
 */
public abstract class AbstractGenericDownloader<T> {

	private static final String LOG_TAG = AbstractGenericDownloader.class.getSimpleName();
	private static final String FILE_URL_PREFIX = "file:";
	private static final int TIMEOUT_MS = 30000;

	private final File mFileCacheDir;
	/** Seconds a cache file stays valid; negative: for ever. */
	private final int mMaxCacheFileAge;
	private final String mFileExtension;
	private final boolean mPublishDownloadProgress;
	/** Null without a memory cache. */
	private final Map<String, T> mMemoryCache;
	private final int mDelayBeforePurge;
	private Handler mPurgeHandler;
	/**
	 * Drops every entry at once, not only stale ones; schedulePurge posts it on the main looper.
	 */
	private final Runnable mPurger = new Runnable() {
		public void run() {
			mMemoryCache.clear();
		}
	};
	/** The running tasks, touched on the UI thread only. */
	private final Set<DataDownloaderTask> mTasks = new HashSet<DataDownloaderTask>();
	private Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

	/**
	 * @param hardCacheCapacity the number of results the memory cache holds
	 * @param delayBeforePurge  seconds without use after which the memory cache is cleared (0 or less: never)
	 * @param maxCacheFileAge   seconds a cache file stays valid (negative: for ever)
	 * @param fileExtension     extension of the cache files, or null for none
	 */
	public AbstractGenericDownloader(boolean useMemoryCache, File fileCacheDir, final int hardCacheCapacity,
			int delayBeforePurge, int maxCacheFileAge, String fileExtension, boolean publishDownloadProgress) {
		mFileCacheDir = fileCacheDir;
		mMaxCacheFileAge = maxCacheFileAge;
		mFileExtension = fileExtension;
		mPublishDownloadProgress = publishDownloadProgress;
		mDelayBeforePurge = delayBeforePurge;
		// accessOrder true moves an entry to the end on get, and removeEldestEntry drops the least
		// recently used entry once the size exceeds the capacity. With capacity 2, putting a and
		// b, reading a and then putting c evicts b. A capacity of zero or less means no memory
		// cache.
		mMemoryCache = (useMemoryCache && hardCacheCapacity > 0) ? new LinkedHashMap<String, T>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				return size() > hardCacheCapacity;
			}
		} : null;
	}

	/** Runs the download tasks on this executor instead of the shared thread pool. */
	public void setCustomExecutor(Executor executor) {
		mExecutor = executor;
	}

	/** Cancels every running download; each listener gets onDownloadAbort(true, ...). */
	public void cancelDownloads(boolean mayInterruptIfRunning) {
		// cancel only flags a task, and its onCancelled runs later and removes it from mTasks. The
		// loop works on a copy, and the set is cleared here at once.
		for (DataDownloaderTask task : new ArrayList<DataDownloaderTask>(mTasks)) {
			task.cancel(mayInterruptIfRunning);
		}
		mTasks.clear();
	}

	protected void download(String url, DataDownloadListener<T> downloadListener, File dir) {
		download(url, downloadListener, dir, null);
	}

	/**
	 * Starts a download of url. dir defaults to the cache folder; a task that writes to a file writes
	 * dir/fileBasename (nothing when fileBasename is null).
	 */
	protected void download(String url, DataDownloadListener<T> downloadListener, File dir, String fileBasename) {
		// A hit is answered synchronously with true as the second argument and without
		// onDownloadStart. The key is the URL alone, so dir and fileBasename play no part in a
		// hit.
		T data = (mMemoryCache != null) ? mMemoryCache.get(url) : null;
		if (data != null) {
			schedulePurge();
			downloadListener.onDownloadComplete(data, true);
			return;
		}
		DataDownloaderTask task = forceCreateDownloadTask(url, downloadListener, (dir != null) ? dir : mFileCacheDir);
		// This must be set before executeOnExecutor, since doInBackground reads it on the worker
		// thread.
		task.mFileBasename = fileBasename;
		mTasks.add(task);
		task.executeOnExecutor(mExecutor, url);
	}

	/** Creates the task for a download; the default one reads and fills the file cache in dir. */
	protected DataDownloaderTask forceCreateDownloadTask(String url, DataDownloadListener<T> downloadListener, File dir) {
		return new DataDownloaderTask(url, downloadListener, false, dir);
	}

	private void schedulePurge() {
		if (mDelayBeforePurge > 0) {
			if (mPurgeHandler == null) {
				mPurgeHandler = new Handler(Looper.getMainLooper());
			}
			mPurgeHandler.removeCallbacks(mPurger);
			// removeCallbacks first keeps a single purge pending; the seconds become long
			// milliseconds, so 300 gives 300000 ms without int overflow.
			mPurgeHandler.postDelayed(mPurger, mDelayBeforePurge * 1000L);
		}
	}

	/** Makes T of downloaded bytes; null means the bytes were no good. */
	protected abstract T deserializeDataFromByteArray(byte[] data);

	/** Reads T back from a file the downloader wrote; null if it cannot. */
	protected abstract T deserializeDataFromFile(File file);

	/** Writes data (or the bytes it was made of) to a file. */
	protected abstract void serializeDataToStream(T data, byte[] originalBytes, OutputStream out) throws IOException;

	/**
	 * One download. Without writeToFile it uses the file cache in its folder; with writeToFile it
	 * stores its result as a file of that folder.
	 */
	public class DataDownloaderTask extends AsyncTaskThreadPool<String, Integer, T> {

		private final String mUrl;
		private final DataDownloadListener<T> mListener;
		private final boolean mWriteToFile;
		/** The folder of this download: the file cache, or where the file is to be written. */
		protected final File mFileCacheDir;
		private String mFileBasename;
		private String mErrorMessage;

		public DataDownloaderTask(String url, DataDownloadListener<T> downloadListener, boolean writeToFile, File dir) {
			mUrl = url;
			mListener = downloadListener;
			mWriteToFile = writeToFile;
			mFileCacheDir = dir;
		}

		public String getUrl() {
			return mUrl;
		}

		@Override
		protected void onPreExecute() {
			mListener.onDownloadStart(this);
		}

		@Override
		protected T doInBackground(String... params) {
			try {
				if (mUrl.startsWith(FILE_URL_PREFIX)) {
					// The text after "file:" names a file in the task's folder with the extension
					// added: "file:abc" with extension "json" reads dir/abc.json. With no folder
					// the result is null, and the download aborts.
					return (mFileCacheDir == null) ? null : deserializeDataFromFile(cacheFile(mUrl.substring(FILE_URL_PREFIX.length())));
				}
				// The cache name is a name-based UUID of the URL's bytes, so the same URL always
				// maps to the same file; tasks that write to a file skip the cache.
				File cacheFile = (mWriteToFile || mFileCacheDir == null) ? null : cacheFile(UUID.nameUUIDFromBytes(mUrl.getBytes()).toString());
				// With mMaxCacheFileAge 3600, a file modified 30 minutes ago is read, and one
				// modified two hours ago is fetched again; a negative age accepts any file, and 0
				// accepts none.
				if (cacheFile != null && cacheFile.exists()
						&& (mMaxCacheFileAge < 0 || System.currentTimeMillis() - cacheFile.lastModified() < mMaxCacheFileAge * 1000L)) {
					T cached = deserializeDataFromFile(cacheFile);
					if (cached != null) {
						return cached;
					}
				}
				byte[] bytes = fetch();
				T data = (bytes == null) ? null : deserializeDataFromByteArray(bytes);
				// A file target uses fileBasename as it is, with no extension added, unlike cache
				// files; without a basename nothing is written.
				File target = mWriteToFile ? ((mFileBasename == null) ? null : new File(mFileCacheDir, mFileBasename)) : cacheFile;
				// A cancelled task or a null deserialization result writes nothing, so such a
				// download leaves an existing cache file as it was.
				if (data != null && target != null && !isCancelled()) {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						serializeDataToStream(data, bytes, out);
					} finally {
						out.close();
					}
				}
				return data;
			} catch (IOException e) {
				Log.w(LOG_TAG, "Download of " + mUrl + " failed", e);
				mErrorMessage = e.toString();
				return null;
			}
		}

		private File cacheFile(String name) {
			return new File(mFileCacheDir, (mFileExtension == null) ? name : name + "." + mFileExtension);
		}

		/** GETs the URL; null when cancelled. */
		private byte[] fetch() throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				int status = connection.getResponseCode();
				if (status >= 400) {
					throw new IOException("HTTP " + status + " for " + mUrl);
				}
				// getContentLength gives -1 when the length is unknown, and Math.max then starts
				// the buffer at 8192 bytes.
				int total = connection.getContentLength();
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(total, 8192));
				try {
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						// The check runs after each read of up to 8192 bytes, so a cancel stops
						// the transfer at the next chunk.
						if (isCancelled()) {
							return null;
						}
						bytes.write(buffer, 0, n);
						if (mPublishDownloadProgress) {
							publishProgress(bytes.size(), total);
						}
					}
				} finally {
					in.close();
				}
				// A final report with equal values shows completion when the length was unknown or
				// wrong: 5000 bytes read with a total of -1 reports 5000 of 5000.
				if (mPublishDownloadProgress && total != bytes.size()) {
					publishProgress(bytes.size(), bytes.size());
				}
				return bytes.toByteArray();
			} finally {
				connection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mListener.onBytesReceived(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(T data) {
			// A cancelled task gets onCancelled instead, so each task leaves mTasks through
			// exactly one of the two callbacks.
			mTasks.remove(this);
			if (data == null) {
				mListener.onDownloadAbort(false, (mErrorMessage != null) ? mErrorMessage : "No data from " + mUrl);
				return;
			}
			if (mMemoryCache != null) {
				mMemoryCache.put(mUrl, data);
				schedulePurge();
			}
			mListener.onDownloadComplete(data, false);
		}

		@Override
		protected void onCancelled(T data) {
			mTasks.remove(this);
			mListener.onDownloadAbort(true, "Download of " + mUrl + " cancelled");
		}
	}
}
