package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import java.net.HttpURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Sends one visit record to the statistics server and passes the parsed reply to the listener.
 * Every field is optional, and only the fields that were set are posted.
 */
public class VisitRequest extends AsyncTaskThreadPool<Void, Void, String> implements XmlModel {
	private final String mTAG = VisitRequest.class.getSimpleName();
	private final String mVisitRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_visit.php";

	private VisitRequestListener mVisitRequestListener;

	public interface VisitRequestListener {
		public void onVisitRequestFinished(VisitResponseObject requestObject);
	}

	private final Serializer mSerializer = new Persister();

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
		// This call blocks until the request and parsing are done, so mResponseData is final
		// before the listener fires.
		getSessionId();

		if (mVisitRequestListener != null) {
			// This runs inside doInBackground, not on the UI thread. The listener gets null when
			// the request or the parsing failed.
			mVisitRequestListener.onVisitRequestFinished(mResponseData);
		}

		return null;
	}

	private void parseXML(InputStream inputStream) {
		try {
			// With strict set to false, Simple XML ignores elements and attributes in the reply
			// that VisitResponseObject does not map. On any parse error, mResponseData keeps its
			// previous value.
			mResponseData = mSerializer.read(VisitResponseObject.class, inputStream, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void getSessionId() {
		DataOutputStream request = null;
		InputStream is = null;
		HttpURLConnection conn = null;

		try {
			URL url = new URL(mVisitRequestUrl);
			// Connection, request stream and response stream are closed in the finally block. Any
			// failure is only printed, so the listener still runs.
			conn = (HttpURLConnection) url.openConnection();

			// With output enabled, writing a body turns the default GET into a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			request = new DataOutputStream(conn.getOutputStream());
			request.write(getPostParameters().getBytes("UTF-8"));

			is = conn.getInputStream();

			parseXML(is);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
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
	private String getPostParameters() {
		// Joins the non-null fields in this fixed order, putting "&" only between fields that are
		// present. For example, uid "a" and os "x" give "uid=a&os=x". If every field is null, the
		// result is null. mUrl is posted under the key "urlString".
		String parameters = null;

		if (mUid != null) {
			parameters = "uid=" + mUid;
		}

		if (mMagid != null) {
			if (parameters != null) {
				parameters += "&magid=" + mMagid;
			} else {
				parameters = "magid=" + mMagid;
			}
		}

		if (mUrl != null) {
			if (parameters != null) {
				parameters += "&urlString=" + mUrl;
			} else {
				parameters = "urlString=" + mUrl;
			}
		}

		if (mRef != null) {
			if (parameters != null) {
				parameters += "&ref=" + mRef;
			} else {
				parameters = "ref=" + mRef;
			}
		}

		if (mClient != null) {
			if (parameters != null) {
				parameters += "&client=" + mClient;
			} else {
				parameters = "client=" + mClient;
			}
		}

		if (mClientVersion != null) {
			if (parameters != null) {
				parameters += "&client_version=" + mClientVersion;
			} else {
				parameters = "client_version=" + mClientVersion;
			}
		}

		if (mDevice != null) {
			if (parameters != null) {
				parameters += "&device=" + mDevice;
			} else {
				parameters = "device=" + mDevice;
			}
		}

		if (mOS != null) {
			if (parameters != null) {
				parameters += "&os=" + mOS;
			} else {
				parameters = "os=" + mOS;
			}
		}

		if (mOsVersion != null) {
			if (parameters != null) {
				parameters += "&os_version=" + mOsVersion;
			} else {
				parameters = "os_version=" + mOsVersion;
			}
		}

		if (mResolution != null) {
			if (parameters != null) {
				parameters += "&resolution=" + mResolution;
			} else {
				parameters = "resolution=" + mResolution;
			}
		}

		if (mFlash != null) {
			if (parameters != null) {
				parameters += "&flash=" + mFlash;
			} else {
				parameters = "flash=" + mFlash;
			}
		}

		if (mJs != null) {
			if (parameters != null) {
				parameters += "&js=" + mJs;
			} else {
				parameters = "js=" + mJs;
			}
		}

		if (mMvm != null) {
			if (parameters != null) {
				parameters += "&mvm=" + mMvm;
			} else {
				parameters = "mvm=" + mMvm;
			}
		}

		return parameters;
	}

}
