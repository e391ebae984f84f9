/*
 * Plain holder for one MAG_LIST_XML row: a nullable id that MagListXMLDao sets after insert, a
 * url, raw bytes stored as a BLOB, a category number and a group string. categoryID is a primitive
 * long that matches its NOT NULL column, and it is 0 after the no-argument constructor.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table MAG_LIST_XML. Holds a magazine list or index document last downloaded from a URL.
 */
public class MagListXML {

    private Long id;
    private String url;
    /**
     * The array itself is held and returned, not a copy.
     */
    private byte[] xml;
    private long categoryID;
    /**
     * Stored in a text column; null is stored as NULL.
     */
    private String groupID;

    public MagListXML() {
    }

    public MagListXML(Long id) {
        this.id = id;
    }

    public MagListXML(Long id, String url, byte[] xml, long categoryID, String groupID) {
        this.id = id;
        this.url = url;
        this.xml = xml;
        this.categoryID = categoryID;
        this.groupID = groupID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }

    public long getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(long categoryID) {
        this.categoryID = categoryID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

}
