package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Attaches a new AppID to an existing UDID
 */
public class AttachAppIDApiCall extends AbstractGenericAPICall<AttachAppIDApiCall.AttachAppIDResponse> {

    /**
     * Builds a PUT on /clientapi/v1/auth/udid/{uuid}/key/{appID}. Both values go into the path
     * exactly as given.
     */
    public AttachAppIDApiCall(Context context, String uuid, String appID) {

        super(context);
        // construct URL

        setUrlString(Util.getServerUrlBase() + String.format(Locale.US, "/clientapi/v1/auth/udid/%s/key/%s", uuid, appID));
        setRequestMethod("PUT");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String responseBody, int responseCode) {
        // Only 204 counts as success. It has no body, so the success response is built locally
        // with a null error.
        if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // everything fine, no content
            AttachAppIDResponse response = new AttachAppIDResponse(true, null);
            // all OK, send listener
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), response, responseCode);
            }
        }
        else {
            // otherwise extract error message
            Gson gson = new Gson();
            AttachAppIDResponse response = null;
            try {
                response = gson.fromJson(responseBody, AttachAppIDResponse.class);
            } catch (JsonParseException e) {
                // a body that is not JSON, such as a gateway's error page, carries no error text
            }
            // callback with error message
            if (getGenericListener() != null) {
                // Any code other than 204 ends in onCallAborted with canBeSentAgain false, passing
                // the server's error text, or null when the body held none.
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, response != null ? response.getError() : null);
            }
        }
    }

    /**
     * Result for the listener. On success, success is true and error is null. On failure it
     * carries the error field parsed from JSON.
     */
    public static class AttachAppIDResponse {

        private boolean success;
        private String error;

        public AttachAppIDResponse(boolean success, String error) {

            this.success = success;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
