/*
 * Maps MagListXML objects to the MAG_LIST_XML table for greenDAO. bindValues writes five statement
 * slots in DDL order, binding the BLOB with bindBlob and always binding the primitive categoryID.
 * The readEntity methods read offsets 0 to 4 back in the same order. The key is _id: a null id on
 * insert lets SQLite assign a rowid, which updateKeyAfterInsert stores on the entity. Inserting a
 * column means shifting every later ordinal, slot and offset together.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

// In the form greenDAO's generator writes.
/** 
 * DAO for table MAG_LIST_XML.
*/
public class MagListXMLDao extends AbstractDao<MagListXML, Long> {

    public static final String TABLENAME = "MAG_LIST_XML";

    /**
     * Properties of entity MagListXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Xml = new Property(2, byte[].class, "xml", false, "XML");
        /**
         * Uses long.class because the field is primitive; ordinal 3 matches cursor offset 3 and
         * statement slot 4.
         */
        public final static Property CategoryID = new Property(3, long.class, "categoryID", false, "CATEGORY_ID");
        public final static Property GroupID = new Property(4, String.class, "groupID", false, "GROUP_ID");
    };


    public MagListXMLDao(DaoConfig config) {
        super(config);
    }
    
    public MagListXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CATEGORY_ID is NOT NULL, which the reads below rely on when they skip the null check.
        db.execSQL("CREATE TABLE " + constraint + "'MAG_LIST_XML' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'URL' TEXT," + // 1: url
                "'XML' BLOB," + // 2: xml
                "'CATEGORY_ID' INTEGER NOT NULL," + // 3: categoryID
                "'GROUP_ID' TEXT);"); // 4: groupID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAG_LIST_XML'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagListXML entity) {
        // Clears earlier values so that a null url, xml or groupID goes in as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        byte[] xml = entity.getXml();
        if (xml != null) {
            stmt.bindBlob(3, xml);
        }
        // Always bound; an unset categoryID is written as 0.
        stmt.bindLong(4, entity.getCategoryID());
 
        String groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindString(5, groupID);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MagListXML readEntity(Cursor cursor, int offset) {
        // The arguments follow the constructor order id, url, xml, categoryID, groupID, which
        // matches the column order.
        MagListXML entity = new MagListXML( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2),
            cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagListXML entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setXml(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        // No isNull check is needed: the column is NOT NULL, so getLong always has a value.
        entity.setCategoryID(cursor.getLong(offset + 3));
        entity.setGroupID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MagListXML entity, long rowId) {
        // Makes later calls on the same entity refer to the inserted row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MagListXML entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
