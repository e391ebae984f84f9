/*
 * Subclasses set the URL, and optionally a method or put parameters, before execution. They also
 * implement shouldDownloadData and onResponseReceived, and decide there which listener callback to
 * fire. doInBackground only fills mResponse, mStatusCode and mErrorMessage, which onPostExecute
 * reads once the background work has ended. The headers come from the context in the constructor,
 * so a call built with a null context sends neither header.
 */
package com.zenratra.keosklib.serverapi;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every call to the kiosk server. It sends the request on the thread pool and hands the
 * body and status code to onResponseReceived on the main thread; a network failure goes to the
 * listener's onCallAborted instead. GET by default, PUT when put parameters are set (sent as a
 * form body, their values already URL-encoded). Calls made with a context send the app token in
 * the X-App-Token header and the device's UUID in X-Device-UUID; the authentication calls carry
 * both in their URL.
 */
public abstract class AbstractGenericAPICall<T> extends AsyncTaskThreadPool<Void, Void, Void> {

	public static final String APP_TOKEN_HEADER = "X-App-Token";
	public static final String DEVICE_HEADER = "X-Device-UUID";

	/**
	 * Callbacks of a call. This base passes cancelled = false when the request fails: the call was
	 * neither cancelled nor asked to be sent again.
	 */
	public interface GenericApiCallListener<T> {

		void onCallFinished(String urlString, T result, int statusCode);

		void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage);

		void onCallNeedsToBeSentAgain(String urlString);
	}

	private final String mAppToken;
	private final String mUuid;
	private GenericApiCallListener<T> mListener;
	private String mUrlString;
	private String mRequestMethod;
	/**
	 * A LinkedHashMap keeps insertion order, so the form body lists the parameters in the order
	 * they were put. Callers fill it through getPutParameters, which returns this map itself.
	 */
	private final Map<String, String> mPutParameters = new LinkedHashMap<String, String>();

	// the result, handed to the main thread
	private String mResponse;
	/**
	 * Stays -1 when the request fails before a status is read, so onCallAborted then receives -1.
	 */
	private int mStatusCode = -1;
	private String mErrorMessage;

	public AbstractGenericAPICall(Context context) {
		// A null context leaves both values null, which skips their headers in doInBackground.
		mAppToken = context != null ? AppConfig.getInstance(context.getApplicationContext()).getAppToken() : null;
		mUuid = context != null ? Authentificator.getUUID(context) : null;
	}

	/** The body (null if shouldDownloadData is false) and the status code of the response. */
	protected abstract void onResponseReceived(String response, int statusCode);

	protected abstract boolean shouldDownloadData();

	public void setListener(GenericApiCallListener<T> listener) {
		mListener = listener;
	}

	public GenericApiCallListener<T> getGenericListener() {
		return mListener;
	}

	public void setUrlString(String urlString) {
		mUrlString = urlString;
	}

	public String getUrlString() {
		return mUrlString;
	}

	public void setRequestMethod(String requestMethod) {
		mRequestMethod = requestMethod;
	}

	public Map<String, String> getPutParameters() {
		return mPutParameters;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrlString).openConnection();
			// An explicit method wins. Otherwise put parameters make the request a PUT, and with
			// neither set HttpURLConnection sends its default GET.
			if (mRequestMethod != null) {
				connection.setRequestMethod(mRequestMethod);
			} else if (!mPutParameters.isEmpty()) {
				connection.setRequestMethod("PUT");
			}
			if (mAppToken != null) {
				connection.setRequestProperty(APP_TOKEN_HEADER, mAppToken);
			}
			if (mUuid != null) {
				connection.setRequestProperty(DEVICE_HEADER, mUuid);
			}
			if (!mPutParameters.isEmpty()) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> parameter : mPutParameters.entrySet()) {
					// The entries are joined as they are, with no encoding here; for example {a=1,
					// b=2} gives "a=1&b=2".
					form.append(form.length() > 0 ? "&" : "").append(parameter.getKey()).append('=').append(parameter.getValue());
				}
				// Output must be enabled before getOutputStream is called, or the body cannot be
				// written.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Reading the code sends the request if it has not been sent yet and waits for the
			// response.
			mStatusCode = connection.getResponseCode();
			// For status 400 and above, getInputStream throws, so the error stream is read
			// instead. That stream can be null when there is no body, hence the null check below.
			InputStream in = mStatusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			// When the subclass declines the data, or there is no stream, mResponse stays null.
			if (shouldDownloadData() && in != null) {
				mResponse = new String(Util.readBytes(in), "UTF-8");
				in.close();
			}
		} catch (IOException e) {
			// Any IOException, even one after the status was read, routes the call to
			// onCallAborted. mStatusCode then keeps whatever status had been read.
			mErrorMessage = e.toString();
		} finally {
			if (connection != null) {
				// Runs on both the success path and the failure path, so the connection is always
				// released.
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// On success the subclass alone decides which callback fires. On failure the listener is
		// told directly, and the failure is lost if no listener is set.
		if (mErrorMessage == null) {
			onResponseReceived(mResponse, mStatusCode);
		} else if (mListener != null) {
			mListener.onCallAborted(mUrlString, false, mStatusCode, mErrorMessage);
		}
	}
}
