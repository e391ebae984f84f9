/*
 * Plain holder for one CATEGORY_XML row: a nullable id that CategoryXMLDao sets after insert, a
 * url, and raw bytes kept in a BLOB column.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table CATEGORY_XML. Holds the category JSON last downloaded from a URL.
 */
public class CategoryXML {

    private Long id;
    private String url;
    /**
     * The same array is held and returned, so changing it after a get changes this entity's
     * content.
     */
    private byte[] xml;

    public CategoryXML() {
    }

    public CategoryXML(Long id) {
        this.id = id;
    }

    public CategoryXML(Long id, String url, byte[] xml) {
        this.id = id;
        this.url = url;
        this.xml = xml;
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

}
