/*
 * Sends a DELETE to the udid/key path that AttachAppIDApiCall sends its PUT to, which removes the
 * pairing of an AppID with a device id. onResponseReceived treats status 200 as success and passes
 * the parsed DetachAppIDResponse to the generic listener's onCallFinished. Every other status goes
 * to onCallAborted with canBeSentAgain false. The error text from the body goes with it when the
 * body can be parsed.
 */
package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Detaches an existing AppID on a given UDID
 */
public class DetachAppIDApiCall extends AbstractGenericAPICall<DetachAppIDApiCall.DetachAppIDResponse> {

    /**
     * uuid and appID go into the path unchanged, so each must already be usable as a path segment;
     * Locale.US keeps the formatting independent of the device locale.
     */
    public DetachAppIDApiCall(Context context, String uuid, String appID) {

        super(context);
        // construct URL

        setUrlString(Util.getServerUrlBase() + String.format(Locale.US, "/clientapi/v1/auth/udid/%s/key/%s", uuid, appID));
        setRequestMethod("DELETE");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String responseBody, int responseCode) {

        Gson gson = new Gson();

        // On 200 the body is expected to be JSON with udid and key, and the listener receives that
        // object as the result.
        if (responseCode == HttpURLConnection.HTTP_OK) {

            // everything fine, detaching succeeded
            DetachAppIDResponse detachAppIDResponse = gson.fromJson(responseBody, DetachAppIDResponse.class);

            // all OK, send listener
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), detachAppIDResponse, responseCode);
            }
        }
        else {
            // something failed - errormessage is in result, if the body holds one
            DetachAppIDResponse detachAppIDResponse = null;
            try {
                detachAppIDResponse = gson.fromJson(responseBody, DetachAppIDResponse.class);
            } catch (JsonParseException e) {
                // a body that is not JSON, such as a gateway's error page, carries no error text
            }

            // callback with error message
            if (getGenericListener() != null) {
                // The message is the body's error field; it stays null when parsing failed or the
                // field was absent.
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, detachAppIDResponse != null ? detachAppIDResponse.getError() : null);
            }
        }
    }

    /**
     * Gson fills these fields by name from the JSON body; on an error status only error is read.
     */
    public static class DetachAppIDResponse {

        private String udid;
        private String key;
        private String error;

        public DetachAppIDResponse(String udid, String key, String error) {

            this.udid = udid;
            this.key = key;
            this.error = error;
        }

        public String getUdid() {
            return udid;
        }

        public void setUdid(String udid) {
            this.udid = udid;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
