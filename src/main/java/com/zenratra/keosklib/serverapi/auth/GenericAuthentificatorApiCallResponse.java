/*
 * Holds the JSON fields shared by both authentication replies. Gson fills them by their exact
 * snake_case names, and each field stays null when the body lacks it. Dates arrive as text and are
 * parsed by Authentificator, which reads warning_date and warning_link for a warning, expire_date
 * and expired_link for an expiry, and message for both.
 */
package com.zenratra.keosklib.serverapi.auth;

public class GenericAuthentificatorApiCallResponse {

    // fields parsed from the server response
    private String expire_date;
    private String expired_link;
    /**
     * For the device-id call, a non-empty value here turns a 200 into an expiration warning, while
     * null or an empty string means no warning.
     */
    private String warning_date;
    private String warning_link;
    private String message;

    /**
     * Read on 400, 403 and 500 responses, and on any other code no callback takes, and passed on
     * as the abort message.
     */
    private String error;


    // getters


    public String getWarning_date() {
        return warning_date;
    }

    public String getWarning_link() {
        return warning_link;
    }

    public String getMessage() {
        return message;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getExpired_link() {
        return expired_link;
    }

    public String getError() {
        return error;
    }

    // setters

    public void setWarning_date(String warning_date) {
        this.warning_date = warning_date;
    }

    public void setWarning_link(String warning_link) {
        this.warning_link = warning_link;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public void setExpired_link(String expired_link) {
        this.expired_link = expired_link;
    }

    public void setError(String error) {
        this.error = error;
    }
}
