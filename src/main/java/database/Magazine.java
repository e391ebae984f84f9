/*
 * Holds one row of the MAGAZINE table, which MagazineDao builds through the full constructor or
 * the setters and reads back through the getters when it binds insert and update statements. The
 * id is a boxed Long, so it can stay null until an insert writes the new row id into it. Every
 * other number is a primitive, defaults to zero and is never null, matching its NOT NULL column.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table MAGAZINE. Holds a magazine's content XML with its checksum.
 */
public class Magazine {

    private Long id;
    private long checksum;
    private int groupID;
    private String magID;
    /**
     * The bytes stored in the MAG_XML blob column. The getter and setter pass this same array
     * reference, so changing the array after a read also changes the entity.
     */
    private byte[] magXML;
    private int ownerID;
    private int pages;
    private long downloadDate;

    public Magazine() {
    }

    public Magazine(Long id) {
        this.id = id;
    }

    public Magazine(Long id, long checksum, int groupID, String magID, byte[] magXML, int ownerID, int pages, long downloadDate) {
        this.id = id;
        this.checksum = checksum;
        this.groupID = groupID;
        this.magID = magID;
        this.magXML = magXML;
        this.ownerID = ownerID;
        this.pages = pages;
        this.downloadDate = downloadDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public byte[] getMagXML() {
        return magXML;
    }

    public void setMagXML(byte[] magXML) {
        this.magXML = magXML;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

}
