/*
 * Maps User objects to and from the USER table for greenDAO's AbstractDao. createTable, the
 * Properties ordinals, the 1-based positions in bindValues and the 0-based offsets in readEntity
 * share one order of six columns and must change together. The boolean active is the one converted
 * field: it is written as 1 or 0 and read back as true for any non-zero value. Apart from the key,
 * active is the only NOT NULL column and is always bound; the four strings are bound only when
 * non-null.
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
 * DAO for table USER.
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Must match the name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppID = new Property(1, String.class, "appID", false, "APP_ID");
        public final static Property AppToken = new Property(2, String.class, "appToken", false, "APP_TOKEN");
        public final static Property Uuid = new Property(3, String.class, "uuid", false, "UUID");
        /**
         * A boolean property over an INTEGER column. The mapping to 0 and 1 is done in bindValues
         * and readEntity.
         */
        public final static Property Active = new Property(4, boolean.class, "active", false, "ACTIVE");
        public final static Property PaymentUserID = new Property(5, String.class, "paymentUserID", false, "PAYMENT_USER_ID");
    };


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ACTIVE is INTEGER NOT NULL because SQLite has no boolean type. bindValues always fills
        // it with 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'APP_ID' TEXT," + // 1: appID
                "'APP_TOKEN' TEXT," + // 2: appToken
                "'UUID' TEXT," + // 3: uuid
                "'ACTIVE' INTEGER NOT NULL," + // 4: active
                "'PAYMENT_USER_ID' TEXT);"); // 5: paymentUserID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clearing first makes slots skipped below for null strings go out as NULL, not as values
        // from an earlier bind of this statement.
        stmt.clearBindings();
 
        // A null id leaves position 1 unbound, so SQLite assigns the row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String appID = entity.getAppID();
        if (appID != null) {
            stmt.bindString(2, appID);
        }
 
        String appToken = entity.getAppToken();
        if (appToken != null) {
            stmt.bindString(3, appToken);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(4, uuid);
        }
        // Example: active true is bound as 1 and false as 0.
        stmt.bindLong(5, entity.getActive() ? 1l: 0l);
 
        String paymentUserID = entity.getPaymentUserID();
        if (paymentUserID != null) {
            stmt.bindString(6, paymentUserID);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, keeping NULL as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // getShort(offset + 4) != 0 turns a stored 1 into true and 0 into false. Any other
        // non-zero value also reads as true.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.getShort(offset + 4) != 0,
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refills an existing entity in place, in the same column order and with the same boolean
        // rule as the constructing readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAppToken(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setActive(cursor.getShort(offset + 4) != 0);
        entity.setPaymentUserID(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Stores the row id assigned on insert, so later updates and deletes of this object reach
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets AbstractDao set the key after insert and refill entities in place.
        return true;
    }
    
}
