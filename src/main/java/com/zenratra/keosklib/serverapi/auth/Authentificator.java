/*
 * Gives the device a random UUID kept in the private preferences file MyDataDocument, has the
 * server validate it against the configured app token, and stores the AppID that comes back.
 * authentificate must run first: it caches the preferences, collects device details, creates and
 * saves the UUID on first launch, and starts AuthentificateUUIDApiCall on a thread pool. The reply
 * returns through two inner listeners. They write or remove the stored AppID and turn the outcome
 * into the four AuthentificatorListener callbacks. getUUID reads the same preferences file
 * statically, without an instance.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Authentificator {

    // Variables

    /** log for this class */
    private static final String LOG_TAG = Authentificator.class.getSimpleName();

    /**
     * Preference key under which the AppID from the latest successful validation is written in
     * MyDataDocument.
     */
    public static final String APP_ID_KEY = "appId";

    /** private variables */
    private AuthentificatorListener mListener;
    // data
    private SharedPreferences mPreferences;
    /**
     * Device details collected by authentificate and sent as query parameters.
     */
    private String mOs;
    private String mLanguage;
    private String mResolution;
    /**
     * Preference key of the device UUID, which is written once and reused on later launches.
     */
    private static final String UUID_KEY = "uuidKey";

    private static final int EXPIRATION_TIMEOUT = 600000;

    // interface for callback

    public interface AuthentificatorListener {

        void onAppTokenExpired(Date expireDate, String expiredLink, String message);

        void onAppTokenWarning(Date expireDate, String expiredLink, String message);

        /**
         * Receives the AppID from the server, which may be null or empty when the server sent
         * none.
         */
        void onAuthentified(String newAppID);

        /**
         * canBeSentAgain is passed through from the generic listener; it is false for server
         * refusals and for dates that cannot be parsed.
         */
        void onAborted(boolean canBeSentAgain, String errorMessage);
    }

    // Private methods

    private SharedPreferences getSharedPreferences(Context context) {
        // Loaded once and cached, so later calls ignore their context argument; the inner
        // listeners rely on this field having been set by authentificate.
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    // Setter / Getter

    public AuthentificatorListener getListener() {
        return mListener;
    }

    public void setListener(AuthentificatorListener authentificatorListener) {
        this.mListener = authentificatorListener;
    }

    public static String getUUID(Context context) {

        // Reads the same file as the instance methods; the result is null until authentificate has
        // stored a UUID.
        SharedPreferences pref = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);

        String uuid = pref.getString(UUID_KEY, null);

        return uuid;
    }

    // Java methods

    /**
     * Registers the UUID with the server
     * @param context context to register resources
     * @return true if first launch, false if not first launch
     */
    public boolean authentificate(Context context) {

        // get SharedPreferences for saving data
        getSharedPreferences(context);

        // Example: a Build.VERSION.RELEASE of 13 gives Android%2013, with the space already
        // URL-encoded for the query.
        mOs = "Android%20" + Build.VERSION.RELEASE;
        mLanguage = context.getResources().getConfiguration().locale.getLanguage();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: a display 1080 pixels wide and 2400 high gives 1080x2400.
        mResolution = String.format(Locale.US, "%dx%d", displayMetrics.widthPixels, displayMetrics.heightPixels);

        boolean firstAuthentificate = false;

        String key = mPreferences.getString(UUID_KEY, null);

        if (key == null) {
            // first launch -
            firstAuthentificate = true;
            // generate new key and save data
            key = generateUUID();
            // commit writes synchronously, so the UUID is stored before the server call starts; a
            // new UUID is made only when none is stored.
            mPreferences.edit().putString(UUID_KEY, key).commit();
        }

        // now authentificate the uuid with the server
        authentificateUUID(AppConfig.getInstance().getAppToken(), key, mResolution, mLanguage, mOs);

        // True only on the launch that created the UUID; the server's answer arrives later through
        // the listeners.
        return firstAuthentificate;
    }

    /**
     * Registers an uuid to an appToken.
     * @param appToken the unique appToken on app creation
     * @param uuid the UUID for the current device, received on first startup
     * @param resolution of the user device
     * @param language of the user device
     * @param os os with e.g. Android version that user is carrying
     */
    private void authentificateUUID(String appToken, String uuid, String resolution, String language, String os) {

        // Each attempt builds a fresh call object with new listeners bound to this instance.
        AuthentificateUUIDApiCall registerUUID = new AuthentificateUUIDApiCall(appToken, uuid, resolution, language, os);
        // set listener for generic behaviour
        registerUUID.setListener(new GenericRegisterUUIDListener());
        // set special listener for actions
        registerUUID.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
        // execute
        registerUUID.executeOnThreadPool();
    }

    private String generateUUID() {

        // A random UUID in the standard 36-character dashed text form.
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();

        return randomUUIDString;
    }

    // helper classes

    /**
     * GenericListener for registering UUID listener on this class
     */
    private class GenericRegisterUUIDListener implements AbstractGenericAPICall.GenericApiCallListener<AuthentificateUUIDApiCall.UUIDResponse> {


        /**
         * Left empty because RegisterUUIDListener acts on parsed results, and the call notifies it
         * before this method.
         */
        @Override
        public void onCallFinished(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {

        }

        @Override
        public void onCallAborted(String urlString, boolean canBeSentAgain, int responseCode, String errorMessage) {

            // on error call
            if (mListener != null) {
                // Forwards aborts raised by the call, such as a body that could not be parsed,
                // with canBeSentAgain unchanged.
                mListener.onAborted(canBeSentAgain, errorMessage);
            }
        }
    }

    /**
     * Helper class for registering as uuidlistener
     */
    private class RegisterUUIDListener implements AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener {

        @Override
        public void onSuccess(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

            // everything fine, UUIDResponse contains appID

            String appID = result.getKey();

            // A non-empty key replaces the stored AppID, and null or an empty string removes it,
            // so the preference follows the latest successful reply.
            if (appID != null && !"".equals(appID)) {
                // save
                mPreferences.edit().putString(APP_ID_KEY, appID).commit();
            }
            else {
                // remove
                mPreferences.edit().remove(APP_ID_KEY).commit();
            }
            // call other listener
            if (mListener != null) {
                mListener.onAuthentified(appID);
            }
        }

        @Override
        public void onSuccessWithExpirationWarning(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

            // Expects warning_date as year-month-day; text that does not start in that pattern
            // throws ParseException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date expireDate = null;
            try {
                expireDate = dateFormat.parse(result.getWarning_date());
                // all OK, send to listener
                if (mListener != null) {
                    mListener.onAppTokenWarning(expireDate, result.getWarning_link(), result.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // abort
                if (mListener != null) {
                    mListener.onAborted(false, "AppID Warning: Expiration date could not be parsed");
                }
            }

            // The AppID is stored and reported after the warning in the same way as in onSuccess.
            String appID = result.getKey();

            if (appID != null && !"".equals(appID)) {
                // save
                mPreferences.edit().putString(APP_ID_KEY, appID).commit();
            }
            else {
                // remove
                mPreferences.edit().remove(APP_ID_KEY).commit();
            }
            // call other listener
            if (mListener != null) {
                mListener.onAuthentified(appID);
            }
        }

        @Override
        public void onNotValidated(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

            // abort
            String errorMessage = result.getError();

            // result is not null here, because the call reaches this listener only with a parsed
            // response; its error field may still be null.
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null) {
                mListener.onAborted(false, errorMessage);
            }
        }

        @Override
        public void onAppTokenInvalid(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

            // abort
            String errorMessage = result.getError();

            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null) {
                mListener.onAborted(false, errorMessage);
            }
        }

        @Override
        public void onAppTokenExpired(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date expireDate = null;
            try {
                // Parses expire_date the same way; on success the app gets the date with the
                // expired link and the message, and the stored AppID is left unchanged.
                expireDate = dateFormat.parse(result.getExpire_date());
                // all OK, send to listener
                if (mListener != null) {
                    mListener.onAppTokenExpired(expireDate, result.getExpired_link(), result.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onAborted(false, "AppToken Expired: Expiration date could not be parsed");
                }
            }
        }

        @Override
        public void onError(String urlString, AuthentificateUUIDApiCall.UUIDResponse result, int responseCode) {

            // abort
            String errorMessage = result.getError();

            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null) {
                // Also reached for statuses with no case of their own, such as 404, with the error
                // field as the message.
                mListener.onAborted(false, errorMessage);
            }
        }
    }
}
