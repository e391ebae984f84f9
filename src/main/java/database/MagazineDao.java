/*
 * Maps Magazine objects to and from the MAGAZINE SQLite table for greenDAO's AbstractDao, which
 * calls these hooks while inserting, updating, loading and looking up keys. Four places share one
 * order of eight columns: the column list in createTable, the Properties ordinals, the 1-based
 * bind positions in bindValues and the 0-based cursor offsets in both readEntity methods. A column
 * that is added or moved must change in all four together. Only id, magID and magXML may be null;
 * the other columns are NOT NULL and are always bound.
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
 * DAO for table MAGAZINE.
*/
public class MagazineDao extends AbstractDao<Magazine, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "MAGAZINE";

    /**
     * Properties of entity Magazine.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key (fourth argument true), and it maps to
         * _id. The first argument of each property is the column's position, matching the offsets
         * used in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Checksum = new Property(1, long.class, "checksum", false, "CHECKSUM");
        public final static Property GroupID = new Property(2, int.class, "groupID", false, "GROUP_ID");
        public final static Property MagID = new Property(3, String.class, "magID", false, "MAG_ID");
        public final static Property MagXML = new Property(4, byte[].class, "magXML", false, "MAG_XML");
        public final static Property OwnerID = new Property(5, int.class, "ownerID", false, "OWNER_ID");
        public final static Property Pages = new Property(6, int.class, "pages", false, "PAGES");
        public final static Property DownloadDate = new Property(7, long.class, "downloadDate", false, "DOWNLOAD_DATE");
    };


    public MagazineDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists. With
        // false, creating an existing table makes execSQL throw an SQLException.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY, SQLite uses it as the row id and assigns one when no
        // value is bound.
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'CHECKSUM' INTEGER NOT NULL," + // 1: checksum
                "'GROUP_ID' INTEGER NOT NULL," + // 2: groupID
                "'MAG_ID' TEXT," + // 3: magID
                "'MAG_XML' BLOB," + // 4: magXML
                "'OWNER_ID' INTEGER NOT NULL," + // 5: ownerID
                "'PAGES' INTEGER NOT NULL," + // 6: pages
                "'DOWNLOAD_DATE' INTEGER NOT NULL);"); // 7: downloadDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Magazine entity) {
        // Bindings are cleared first so that a slot skipped below for a null field is sent as
        // NULL, not as a value left from an earlier use of the same statement.
        stmt.clearBindings();
 
        // A null id leaves position 1 unbound, so SQLite picks a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind positions are one ahead of the Properties ordinals: checksum is ordinal 1 and is
        // bound at position 2.
        stmt.bindLong(2, entity.getChecksum());
        stmt.bindLong(3, entity.getGroupID());
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(4, magID);
        }
 
        byte[] magXML = entity.getMagXML();
        if (magXML != null) {
            stmt.bindBlob(5, magXML);
        }
        stmt.bindLong(6, entity.getOwnerID());
        stmt.bindLong(7, entity.getPages());
        stmt.bindLong(8, entity.getDownloadDate());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, the first of this entity's columns, which start at offset in
        // the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Magazine readEntity(Cursor cursor, int offset) {
        // Only the nullable columns are checked with isNull first. For id this keeps a NULL key as
        // null instead of the 0 that getLong returns for NULL.
        Magazine entity = new Magazine( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.getLong(offset + 1),
            cursor.getInt(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4),
            cursor.getInt(offset + 5),
            cursor.getInt(offset + 6),
            cursor.getLong(offset + 7)
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Magazine entity, int offset) {
        // Refills an existing entity in place, column for column like the constructing readEntity
        // above, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChecksum(cursor.getLong(offset + 1));
        entity.setGroupID(cursor.getInt(offset + 2));
        entity.setMagID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMagXML(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setOwnerID(cursor.getInt(offset + 5));
        entity.setPages(cursor.getInt(offset + 6));
        entity.setDownloadDate(cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Magazine entity, long rowId) {
        // Called after an insert with the new row id. Writing it into the entity lets later update
        // or delete calls on this object reach that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Magazine entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao change Magazine objects it is given, as
        // updateKeyAfterInsert and the in-place readEntity do.
        return true;
    }
    
}
