/*
 * Plain holder for one DOWNLOAD row. userID and downloadedSize are primitive longs that match the
 * NOT NULL columns, so they are never null and default to 0; magID and coverItem may be null.
 * There is no id field, so DownloadDao has no key for these rows.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table DOWNLOAD. Holds a magazine that a user downloaded, with its size and its cover as JSON.
 */
public class Download {

    private long userID;
    private String magID;
    private long downloadedSize;
    private String coverItem;

    public Download() {
    }

    public Download(long userID, String magID, long downloadedSize, String coverItem) {
        this.userID = userID;
        this.magID = magID;
        this.downloadedSize = downloadedSize;
        this.coverItem = coverItem;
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

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public String getCoverItem() {
        return coverItem;
    }

    public void setCoverItem(String coverItem) {
        this.coverItem = coverItem;
    }

    // KEEP METHODS - put your custom methods here
    /** A download without its cover, as DownloadGreenDAO stores it. */
    public Download(long userID, String magID, long downloadedSize) {
        // Delegates with a null cover, which DownloadDao leaves unbound, so COVER_ITEM is stored
        // as NULL.
        this(userID, magID, downloadedSize, null);
    }
    // KEEP METHODS END

}
