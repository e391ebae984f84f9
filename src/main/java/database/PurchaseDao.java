/*
 * Maps Purchase objects to and from the PURCHASE table for greenDAO's AbstractDao. createTable,
 * the Properties ordinals, the 1-based positions in bindValues and the 0-based offsets in
 * readEntity share one order of eight columns, and a change to any one must be made in all of
 * them. The boolean registered is the one converted field: it is written as 1 or 0 and read back
 * as true for any non-zero value. userID, registered and ownerID are NOT NULL and always bound; id
 * and the four strings are bound only when non-null.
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
 * DAO for table PURCHASE.
*/
public class PurchaseDao extends AbstractDao<Purchase, Long> {

    /**
     * Must match the name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "PURCHASE";

    /**
     * Properties of entity Purchase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserID = new Property(1, long.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(2, String.class, "magID", false, "MAG_ID");
        public final static Property ProductID = new Property(3, String.class, "productID", false, "PRODUCT_ID");
        public final static Property Receipt = new Property(4, String.class, "receipt", false, "RECEIPT");
        /**
         * A boolean property over an INTEGER column. The mapping to 0 and 1 is done in bindValues
         * and readEntity.
         */
        public final static Property Registered = new Property(5, boolean.class, "registered", false, "REGISTERED");
        public final static Property SubscriptionID = new Property(6, String.class, "subscriptionID", false, "SUBSCRIPTION_ID");
        public final static Property OwnerID = new Property(7, int.class, "ownerID", false, "OWNER_ID");
    };


    public PurchaseDao(DaoConfig config) {
        super(config);
    }
    
    public PurchaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // REGISTERED is an INTEGER NOT NULL column because SQLite has no boolean type. bindValues
        // always fills it with 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'PURCHASE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'USER_ID' INTEGER NOT NULL," + // 1: userID
                "'MAG_ID' TEXT," + // 2: magID
                "'PRODUCT_ID' TEXT," + // 3: productID
                "'RECEIPT' TEXT," + // 4: receipt
                "'REGISTERED' INTEGER NOT NULL," + // 5: registered
                "'SUBSCRIPTION_ID' TEXT," + // 6: subscriptionID
                "'OWNER_ID' INTEGER NOT NULL);"); // 7: ownerID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PURCHASE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Purchase entity) {
        // Clearing first makes slots skipped below for null strings go out as NULL, not as values
        // from an earlier bind of this statement.
        stmt.clearBindings();
 
        // A null id leaves position 1 unbound, so SQLite assigns the row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // userID and ownerID are primitives and are bound without a null check, so their NOT NULL
        // columns are always filled.
        stmt.bindLong(2, entity.getUserID());
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(3, magID);
        }
 
        String productID = entity.getProductID();
        if (productID != null) {
            stmt.bindString(4, productID);
        }
 
        String receipt = entity.getReceipt();
        if (receipt != null) {
            stmt.bindString(5, receipt);
        }
        // Example: registered true is bound as 1 and false as 0.
        stmt.bindLong(6, entity.getRegistered() ? 1l: 0l);
 
        String subscriptionID = entity.getSubscriptionID();
        if (subscriptionID != null) {
            stmt.bindString(7, subscriptionID);
        }
        stmt.bindLong(8, entity.getOwnerID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, keeping NULL as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Purchase readEntity(Cursor cursor, int offset) {
        // getShort(offset + 5) != 0 turns a stored 1 into true and 0 into false. Any other
        // non-zero value, such as 2 written by other SQL, also reads as true.
        Purchase entity = new Purchase( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.getShort(offset + 5) != 0,
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.getInt(offset + 7)
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Purchase entity, int offset) {
        // Refills an existing entity in place, in the same column order and with the same boolean
        // rule as the constructing readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserID(cursor.getLong(offset + 1));
        entity.setMagID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProductID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setReceipt(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRegistered(cursor.getShort(offset + 5) != 0);
        entity.setSubscriptionID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOwnerID(cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Purchase entity, long rowId) {
        // Stores the row id assigned on insert, so later updates and deletes of this object reach
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Purchase entity) {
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
