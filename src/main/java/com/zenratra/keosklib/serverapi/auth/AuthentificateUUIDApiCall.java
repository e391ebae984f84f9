/*
 * Asks the server to validate a device id against an app token, sending resolution, language and
 * OS as query parameters; the reply's key field carries the AppID bound to the device. Every
 * response body is parsed with Gson into UUIDResponse, whatever the status. A parsed response goes
 * by status to the specific listener first and then to the generic listener's onCallFinished. A
 * body that cannot be parsed goes only to the generic listener's onCallAborted. Authentificator
 * sets both listeners and starts the call.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.Locale;

/**
 * Validates an udid by a given appToken service for the client.
 */
public class AuthentificateUUIDApiCall extends AbstractGenericAPICall<AuthentificateUUIDApiCall.UUIDResponse> {

    // listener for callback
    private AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener;

    /**
     * The five arguments fill the placeholders in order: appToken and uuid go into the path, and
     * resolution, language and os go into the query, without escaping.
     */
    public AuthentificateUUIDApiCall(String appToken, String uuid, String resolution, String language, String os){

        super(null);

        // set URL parameter for request
        String urlString = Util.getServerUrlBase() + "/clientapi/v1/auth/app/%s/udid/%s?device_type=iPad&resolution=%s&language=%s&client_os=%s";
        urlString = String.format(Locale.US, urlString, appToken, uuid, resolution, language, os);

        setUrlString(urlString);
    }

    public void setAuthentificateUUIDApiCallListener(AuthentificateUUIDApiCallListener authentificateUUIDApiCallListener) {
        this.mAuthentificateUUIDApiCallListener = authentificateUUIDApiCallListener;
    }

    @Override
    protected void onResponseReceived(String urlString, int responseCode) {

        // get ApiCall object
        Gson gson = new Gson();

        UUIDResponse uuidResponse = null;
        try {
            // The first argument is parsed as the JSON body; a JsonParseException leaves
            // uuidResponse null, which leads to the abort branch.
            uuidResponse = gson.fromJson(urlString, UUIDResponse.class);
        } catch (JsonParseException e) {
            // a body that is not JSON, such as a gateway's error page, is aborted below as unparsed
        }

        if (uuidResponse != null) {
            if (mAuthentificateUUIDApiCallListener != null) {

                // Statuses with no case of their own, including 404 and every 2xx other than 200,
                // fall to default and reach onError.
                switch (responseCode) {

                    case 200:
                        // respond either success or successWithExpirationWarning depending on result
                        if (uuidResponse.getWarning_date() != null && !"".equals(uuidResponse.getWarning_date())) {
                            // Reached only when warning_date is neither null nor empty;
                            // Authentificator then parses it as year-month-day.
                            mAuthentificateUUIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), uuidResponse, responseCode);
                        }
                        else {
                            mAuthentificateUUIDApiCallListener.onSuccess(getUrlString(), uuidResponse, responseCode);
                        }
                        break;
                    case 400:
                        mAuthentificateUUIDApiCallListener.onNotValidated(getUrlString(), uuidResponse, responseCode);
                        break;
                    case 403:
                        mAuthentificateUUIDApiCallListener.onAppTokenInvalid(getUrlString(), uuidResponse, responseCode);
                        break;
                    case 410:
                        mAuthentificateUUIDApiCallListener.onAppTokenExpired(getUrlString(), uuidResponse, responseCode);
                        break;
                    case 500:
                    default:
                        mAuthentificateUUIDApiCallListener.onError(getUrlString(), uuidResponse, responseCode);
                        break;
                }
            }

            // call other listener
            if (getGenericListener() != null) {
                // Runs after the specific listener for every parsed response, whatever the code.
                getGenericListener().onCallFinished(getUrlString(), uuidResponse, responseCode);
            }
        }
        else {
            // canBeSentAgain is false, and the specific listener hears nothing when the body
            // cannot be parsed.
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, responseCode, "Failed to parse response");
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    // helper classes

    public interface AuthentificateUUIDApiCallListener extends GenericAuthentificatorListener<UUIDResponse> {
    }

    /**
     * Adds key, the AppID the server binds to the device; Authentificator stores it, or clears the
     * stored value when it is null or empty.
     */
    public static class UUIDResponse extends GenericAuthentificatorApiCallResponse {

        private String key;

        public String getKey() {
            return key;
        }
    }
}
