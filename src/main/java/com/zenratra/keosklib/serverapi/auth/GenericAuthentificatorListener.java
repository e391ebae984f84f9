package com.zenratra.keosklib.serverapi.auth;

/**
 * The outcomes of an authentication call, one per status code the server sends.
 */
public interface GenericAuthentificatorListener<T> {

    /** 200 (204 for the AppID call): the token and device are accepted. */
    void onSuccess(String urlString, T response, int responseCode);

    /** 200 with a warning: accepted, but the app token expires soon. */
    void onSuccessWithExpirationWarning(String urlString, T response, int responseCode);

    /** 400: the request's parameters were not accepted. */
    void onNotValidated(String urlString, T response, int responseCode);

    /** 403: the app token is unknown. */
    void onAppTokenInvalid(String urlString, T response, int responseCode);

    /** 410: the app token has expired. */
    void onAppTokenExpired(String urlString, T response, int responseCode);

    /** 500, or a code no other callback takes: the server failed. */
    void onError(String urlString, T response, int responseCode);
}
