/*
 * Sends one visit record to the statistics server as a form-encoded POST and hands the parsed XML
 * reply to a listener. A caller sets any of thirteen string fields through the setters, registers
 * a listener and starts the task. doInBackground then runs postVisit, which writes the body built
 * by getPostParameters and passes the reply stream to parseXML. parseXML stores the result in
 * mResponseData, and the listener receives that value afterwards. If the request or the parsing
 * fails, the listener still runs but receives null.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import java.net.HttpURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class VisitRequest extends AsyncTaskThreadPool<Void, Void, String> implements XmlModel {
	private final String mTAG = VisitRequest.class.getSimpleName();
	/**
	 * Built once, when the object is constructed, from the statistics base URL plus a fixed API
	 * path.
	 */
	private final String mVisitRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_visit.php";

	/**
	 * Optional. When it is null the request is still sent, but no one is told the result.
	 */
	private VisitRequestListener mVisitRequestListener;

	public interface VisitRequestListener {
		public void onVisitRequestFinished(VisitResponseObject response);
	}

	/**
	 * A Simple XML Persister that is reused to read the reply into a VisitResponseObject.
	 */
	private final Serializer mSerializer = new Persister();

	/**
	 * Each field stays null until its setter is called. A null field is left out of the POST body
	 * entirely.
	 */
	private String mUid = null;
	private String mMagid = null;
	private String mUrl = null;
	private String mRef = null;
	private String mClient = null;
	private String mClientVersion = null;
	private String mDevice = null;
	private String mOS = null;
	private String mOsVersion = null;
	private String mResolution = null;
	private String mFlash = null;
	private String mJs = null;
	private String mMvm = null;

	/**
	 * Stays null unless a reply was received and parsed. It is passed to the listener as it
	 * stands.
	 */
	VisitResponseObject mResponseData = null;

	// Setters
	public void setVisitRequestListener(VisitRequestListener visitRequestListener) {
		mVisitRequestListener = visitRequestListener;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public void setMagid(String magId) {
		mMagid = magId;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setRef(String ref) {
		mRef = ref;
	}

	public void setClient(String client) {
		mClient = client;
	}

	public void setClientVersion(String clientVersion) {
		mClientVersion = clientVersion;
	}

	public void setDevice(String device) {
		mDevice = device;
	}

	public void setOs(String os) {
		mOS = os;
	}

	public void setOsVersion(String osVersion) {
		mOsVersion = osVersion;
	}

	public void setResolution(String resolution) {
		mResolution = resolution;
	}

	public void setFlash(String flash) {
		mFlash = flash;
	}

	public void setJs(String js) {
		mJs = js;
	}

	public void setMvm(String mvm) {
		mMvm = mvm;
	}

	// The Background thread
	@Override
	protected String doInBackground(Void... voids) {
		postVisit();

		// The listener is called directly from doInBackground, after postVisit returns, so it runs
		// on whatever thread executes this task. It runs after both success and failure.
		if (mVisitRequestListener != null) {
			mVisitRequestListener.onVisitRequestFinished(mResponseData);
		}

		return null;
	}

	private void parseXML(InputStream inputStream) {
		try {
			// Passing false makes the read non-strict, so reply elements or attributes that
			// VisitResponseObject does not declare are ignored instead of failing. Any parse error
			// is only printed, and mResponseData keeps its previous value.
			mResponseData = mSerializer.read(VisitResponseObject.class, inputStream, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void postVisit() {
		DataOutputStream request = null;
		InputStream is = null;
		HttpURLConnection conn = null;

		try {
			URL url = new URL(mVisitRequestUrl);
			conn = (HttpURLConnection) url.openConnection();

			// setDoOutput(true) allows a request body, and writing that body makes
			// HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			request = new DataOutputStream(conn.getOutputStream());
			// The body is the URL-encoded parameter string converted to UTF-8 bytes. Because every
			// key and value is already form-encoded, those bytes are plain ASCII.
			request.write(getPostParameters().getBytes("UTF-8"));

			is = conn.getInputStream();

			// Reading the input stream completes the request and waits for the server's reply. If
			// getInputStream throws an IOException, for example on an error status, this line is
			// skipped and mResponseData stays null.
			parseXML(is);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Resources are released in order: the output stream first, then the input stream,
			// then the connection. Each one is checked for null because an exception can stop
			// setup at any earlier step.
			try {
				if (request != null) {
					request.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				Log.w(mTAG, "Error while trying to close OutputStream");
			}
		}
	}

	// Returns the POST Parameters we wish to send to the Server
	private String getPostParameters() throws UnsupportedEncodingException {
		// Joins the non-null fields in this fixed order, each value form-encoded, putting "&" only
		// between fields that are present. For example, uid "a" and os "x y" give "uid=a&os=x+y". If
		// every field is null, the result is empty. mUrl is posted under the key "urlString".
		String parameters = null;

		// The first present field starts the string, and each later present field is appended
		// after an "&".
		if (mUid != null) {
			parameters = "uid=" + URLEncoder.encode(mUid, "UTF-8");
		}

		if (mMagid != null) {
			if (parameters != null) {
				parameters += "&magid=" + URLEncoder.encode(mMagid, "UTF-8");
			} else {
				parameters = "magid=" + URLEncoder.encode(mMagid, "UTF-8");
			}
		}

		if (mUrl != null) {
			if (parameters != null) {
				parameters += "&urlString=" + URLEncoder.encode(mUrl, "UTF-8");
			} else {
				parameters = "urlString=" + URLEncoder.encode(mUrl, "UTF-8");
			}
		}

		if (mRef != null) {
			if (parameters != null) {
				parameters += "&ref=" + URLEncoder.encode(mRef, "UTF-8");
			} else {
				parameters = "ref=" + URLEncoder.encode(mRef, "UTF-8");
			}
		}

		if (mClient != null) {
			if (parameters != null) {
				parameters += "&client=" + URLEncoder.encode(mClient, "UTF-8");
			} else {
				parameters = "client=" + URLEncoder.encode(mClient, "UTF-8");
			}
		}

		if (mClientVersion != null) {
			if (parameters != null) {
				parameters += "&client_version=" + URLEncoder.encode(mClientVersion, "UTF-8");
			} else {
				parameters = "client_version=" + URLEncoder.encode(mClientVersion, "UTF-8");
			}
		}

		if (mDevice != null) {
			if (parameters != null) {
				parameters += "&device=" + URLEncoder.encode(mDevice, "UTF-8");
			} else {
				parameters = "device=" + URLEncoder.encode(mDevice, "UTF-8");
			}
		}

		if (mOS != null) {
			if (parameters != null) {
				parameters += "&os=" + URLEncoder.encode(mOS, "UTF-8");
			} else {
				parameters = "os=" + URLEncoder.encode(mOS, "UTF-8");
			}
		}

		if (mOsVersion != null) {
			if (parameters != null) {
				parameters += "&os_version=" + URLEncoder.encode(mOsVersion, "UTF-8");
			} else {
				parameters = "os_version=" + URLEncoder.encode(mOsVersion, "UTF-8");
			}
		}

		if (mResolution != null) {
			if (parameters != null) {
				parameters += "&resolution=" + URLEncoder.encode(mResolution, "UTF-8");
			} else {
				parameters = "resolution=" + URLEncoder.encode(mResolution, "UTF-8");
			}
		}

		if (mFlash != null) {
			if (parameters != null) {
				parameters += "&flash=" + URLEncoder.encode(mFlash, "UTF-8");
			} else {
				parameters = "flash=" + URLEncoder.encode(mFlash, "UTF-8");
			}
		}

		if (mJs != null) {
			if (parameters != null) {
				parameters += "&js=" + URLEncoder.encode(mJs, "UTF-8");
			} else {
				parameters = "js=" + URLEncoder.encode(mJs, "UTF-8");
			}
		}

		if (mMvm != null) {
			if (parameters != null) {
				parameters += "&mvm=" + URLEncoder.encode(mMvm, "UTF-8");
			} else {
				parameters = "mvm=" + URLEncoder.encode(mMvm, "UTF-8");
			}
		}

		// An empty string is returned instead of null, so the caller can always call getBytes on
		// the result.
		return parameters == null ? "" : parameters;
	}

}
