/*
 * Maps CategoryXML objects to the CATEGORY_XML table for greenDAO. createTable and dropTable hold
 * the DDL, bindValues copies an entity into a statement, the readEntity methods copy a cursor row
 * into an entity, and updateKeyAfterInsert writes the _id rowid back. The xml field travels as a
 * BLOB, bound with bindBlob and read with getBlob. Statement slots 1 to 3 and cursor offsets 0 to
 * 2 follow the DDL column order.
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
 * DAO for table CATEGORY_XML.
*/
public class CategoryXMLDao extends AbstractDao<CategoryXML, Long> {

    public static final String TABLENAME = "CATEGORY_XML";

    /**
     * Properties of entity CategoryXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        /**
         * Property type byte[] matches the BLOB column; ordinal 2 is cursor offset 2 and statement
         * slot 3.
         */
        public final static Property Xml = new Property(2, byte[].class, "xml", false, "XML");
    };


    public CategoryXMLDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Empty unless ifNotExists is true, so the plain form throws if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CATEGORY_XML' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'URL' TEXT," + // 1: url
                "'XML' BLOB);"); // 2: xml
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CATEGORY_XML'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CategoryXML entity) {
        // Clears earlier values so that a null url or xml is stored as NULL, not as the previous
        // entity's value.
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
            // Binds the bytes as they are: an empty array is stored as an empty BLOB, while null
            // is stored as NULL.
            stmt.bindBlob(3, xml);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CategoryXML readEntity(Cursor cursor, int offset) {
        CategoryXML entity = new CategoryXML( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2)
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CategoryXML entity, int offset) {
        // Reloads an existing instance in place; NULL columns become null fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setXml(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CategoryXML entity, long rowId) {
        // After the insert, the entity carries its new rowid as its id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CategoryXML entity) {
        // A null entity has no key and gives null rather than throwing.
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
