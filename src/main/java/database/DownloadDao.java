/*
 * Maps Download objects to the DOWNLOAD table, which has no primary-key column. The key type is
 * Void, so readKey, getKey and updateKeyAfterInsert all return null and rows cannot be matched by
 * key. bindValues always binds the two primitive columns and binds the text columns only when they
 * are non-null. The readEntity methods read the primitive columns without a null check because the
 * DDL declares them NOT NULL. Slots 1 to 4 and offsets 0 to 3 follow the DDL column order.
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
 * DAO for table DOWNLOAD.
*/
public class DownloadDao extends AbstractDao<Download, Void> {

    public static final String TABLENAME = "DOWNLOAD";

    /**
     * Properties of entity Download.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The property type is long.class, not Long, because the field is primitive.
         */
        public final static Property UserID = new Property(0, long.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property DownloadedSize = new Property(2, long.class, "downloadedSize", false, "DOWNLOADED_SIZE");
        public final static Property CoverItem = new Property(3, String.class, "coverItem", false, "COVER_ITEM");
    };


    public DownloadDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // There is no _id column, so SQLite's implicit rowid is the only row identity.
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD' (" + //
                "'USER_ID' INTEGER NOT NULL," + // 0: userID
                "'MAG_ID' TEXT," + // 1: magID
                "'DOWNLOADED_SIZE' INTEGER NOT NULL," + // 2: downloadedSize
                "'COVER_ITEM' TEXT);"); // 3: coverItem
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Download entity) {
        // Clears first so that a null magID or coverItem does not keep the previous entity's text.
        stmt.clearBindings();
        // Always bound: a primitive cannot be null, and an unset value is written as 0.
        stmt.bindLong(1, entity.getUserID());
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }
        stmt.bindLong(3, entity.getDownloadedSize());
 
        String coverItem = entity.getCoverItem();
        if (coverItem != null) {
            stmt.bindString(4, coverItem);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column to read, so the key is always null.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Download readEntity(Cursor cursor, int offset) {
        Download entity = new Download( //
            cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.getLong(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Download entity, int offset) {
        entity.setUserID(cursor.getLong(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownloadedSize(cursor.getLong(offset + 2));
        entity.setCoverItem(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Download entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Download entity) {
        // Returns null for any entity, including null.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
