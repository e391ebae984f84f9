/*
 * Holds one row of the USER table, which UserDao builds through the full constructor or the
 * setters and reads through the getters. Only active is primitive; it defaults to false and is
 * stored NOT NULL. The id stays null until an insert writes the new row id, and the string fields
 * may be null. This class does not limit how many users have active set.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table USER. Holds a kiosk user: the AppID, the payment system's user id and whether it is the active user.
 */
public class User {

    private Long id;
    private String appID;
    private String appToken;
    private String uuid;
    /**
     * UserDao stores this flag as 1 or 0 and reads any non-zero value back as true.
     */
    private boolean active;
    private String paymentUserID;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String appID, String appToken, String uuid, boolean active, String paymentUserID) {
        this.id = id;
        this.appID = appID;
        this.appToken = appToken;
        this.uuid = uuid;
        this.active = active;
        this.paymentUserID = paymentUserID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPaymentUserID() {
        return paymentUserID;
    }

    public void setPaymentUserID(String paymentUserID) {
        this.paymentUserID = paymentUserID;
    }

}
