/*
 * Gives any AsyncTask subclass one call that runs it on the platform's parallel thread pool rather
 * than the default serial executor.
 */
package com.zenratra.keosklib;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool instead of the serial executor.
 */
public abstract class AsyncTaskThreadPool<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeOnThreadPool(Params... params) {
		return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
