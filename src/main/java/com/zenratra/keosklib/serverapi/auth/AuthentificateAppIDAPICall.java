/*
 * Asks the server to validate an app token together with a device id and an AppID, sending
 * resolution, language and OS as query parameters. A 204 goes straight to the specific listener's
 * onSuccess with a null result. Any other status is parsed with Gson into AppIDResponse. A parsed
 * result is routed by status to one callback of the specific listener and then reported to the
 * generic listener through onCallFinished. A body that cannot be parsed is reported only through
 * onCallAborted. Either listener may be unset, and each is checked for null before use.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.Locale;

/**
 * Validates an AppToken with an AppID
 */
public class AuthentificateAppIDAPICall extends AbstractGenericAPICall<AuthentificateAppIDAPICall.AppIDResponse> {

    // listener for callback
    private AuthentificateAppIDApiCallListener mAuthentificateAppIDApiCallListener;

    /**
     * No Context is handed to the base class. The six arguments fill the placeholders in order:
     * appToken, uuid and appId go into the path, then resolution, language and os go into the
     * query, none of them escaped, so an os value with a space must arrive already encoded.
     */
    public AuthentificateAppIDAPICall(String appToken, String uuid, String appId, String resolution, String language, String os){

        super(null);

        // set URL parameter for request
        String urlString = Util.getServerUrlBase() + "/clientapi/v1/auth/app/%s/udid/%s/key/%s?device_type=iPad&resolution=%s&language=%s&client_os=%s";
        urlString = String.format(Locale.US, urlString, appToken, uuid, appId, resolution, language, os);

        setUrlString(urlString);
    }

    /**
     * A 204 is reported only to this listener and never to the generic one.
     */
    public void setAuthentificateAppIDApiCallListener(AuthentificateAppIDApiCallListener authentificateAppIDApiCallListener) {
        this.mAuthentificateAppIDApiCallListener = authentificateAppIDApiCallListener;
    }

    @Override
    protected void onResponseReceived(String urlString, int responseCode) {

        // 204 is handled before any parsing because it carries no body, so onSuccess receives null
        // as its result.
        if (responseCode == 204) {

            // auth with no content needed, all fine
            if (mAuthentificateAppIDApiCallListener != null) {
                mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), null, responseCode);
            }
        } else {

            // get ApiCall object
            Gson gson = new Gson();

            AppIDResponse appIDResponse = null;
            try {
                // The first argument is parsed here as the JSON body.
                appIDResponse = gson.fromJson(urlString, AppIDResponse.class);
            } catch (JsonParseException e) {
                // a body that is not JSON, such as a gateway's error page, is aborted below as unparsed
            }

            if (appIDResponse != null) {
                if (mAuthentificateAppIDApiCallListener != null) {

                    // Example: a 410 with a parsed body goes to onAppTokenExpired, while a status
                    // with no case, such as 401 or 502, falls to default and goes to onError along
                    // with 500.
                    switch (responseCode) {

                        case 200:
                            // Every parsed 200 here is passed on as an expiration warning,
                            // whatever warning_date holds.
                            mAuthentificateAppIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 204:
                            mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 400:
                            mAuthentificateAppIDApiCallListener.onNotValidated(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 403:
                            mAuthentificateAppIDApiCallListener.onAppTokenInvalid(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 404:
                            mAuthentificateAppIDApiCallListener.onAppIDInvalid(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 410:
                            mAuthentificateAppIDApiCallListener.onAppTokenExpired(getUrlString(), appIDResponse, responseCode);
                            break;
                        case 500:
                        default:
                            mAuthentificateAppIDApiCallListener.onError(getUrlString(), appIDResponse, responseCode);
                            break;
                    }
                }

                // call other listener
                if (getGenericListener() != null) {

                    // Every parsed response reaches the generic listener after the specific one,
                    // including error codes.
                    getGenericListener().onCallFinished(getUrlString(), appIDResponse, responseCode);
                }
            }
            else {
                // canBeSentAgain is false, and the specific listener is not told in this case.
                if (getGenericListener() != null) {
                    getGenericListener().onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
                }
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    // helper classes

    public static class AppIDResponse extends GenericAuthentificatorApiCallResponse {
    }

    /**
     * Adds onAppIDInvalid, called for a 404, to the callbacks inherited from
     * GenericAuthentificatorListener.
     */
    public interface AuthentificateAppIDApiCallListener extends GenericAuthentificatorListener<AppIDResponse> {

        void onAppIDInvalid(String urlString, AppIDResponse response, int responseCode);
    }
}
