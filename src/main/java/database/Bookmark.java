/*
 * Plain holder for one BOOKMARK row, read and written by BookmarkDao through its getters, setters
 * and four-argument constructor.
 */
package database;

// In the form greenDAO's generator writes (schema in DaoMaster).
/**
 * Entity mapped to table BOOKMARK. Holds a bookmark of a magazine page: its title and the thumbnail it shows.
 */
public class Bookmark {

    /**
     * Null until the row is inserted; BookmarkDao then leaves _id unbound so SQLite assigns a
     * rowid, and writes that rowid back here.
     */
    private Long id;
    /**
     * Stored in the MAG_ID text column; null is stored as NULL.
     */
    private String magID;
    private String name;
    private String image;

    public Bookmark() {
    }

    public Bookmark(Long id) {
        this.id = id;
    }

    public Bookmark(Long id, String magID, String name, String image) {
        this.id = id;
        this.magID = magID;
        this.name = name;
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

}
