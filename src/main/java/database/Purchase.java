/*
 * Holds one row of the PURCHASE table, which PurchaseDao builds through the full constructor or
 * the setters and reads through the getters. The id is a boxed Long that stays null until an
 * insert writes the new row id. userID, registered and ownerID are primitives, so they default to
 * 0 or false and are never null, matching their NOT NULL columns. The four string fields may be
 * null and are then stored as SQL NULL.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table PURCHASE. Holds a magazine purchase of a user and whether the server registered it.
 */
public class Purchase {

    private Long id;
    private long userID;
    private String magID;
    private String productID;
    private String receipt;
    /**
     * Kept here as a boolean, but PurchaseDao stores it as the integer 1 or 0.
     */
    private boolean registered;
    private String subscriptionID;
    private int ownerID;

    public Purchase() {
    }

    public Purchase(Long id) {
        this.id = id;
    }

    public Purchase(Long id, long userID, String magID, String productID, String receipt, boolean registered, String subscriptionID, int ownerID) {
        this.id = id;
        this.userID = userID;
        this.magID = magID;
        this.productID = productID;
        this.receipt = receipt;
        this.registered = registered;
        this.subscriptionID = subscriptionID;
        this.ownerID = ownerID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    /**
     * Named getRegistered rather than isRegistered. PurchaseDao calls it by this name, so renaming
     * it means changing bindValues as well.
     */
    public boolean getRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(String subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
    }

}
