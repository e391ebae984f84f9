/*
 * Keeps one process-wide DatabaseManager, created lazily, which opens the database keosk-db once.
 * It shares its single DaoSession with the facade and with the DAO classes through the DAOFactory
 * it owns. Both accessors are synchronized, so concurrent first calls still create one instance
 * and one session.
 */
package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.DaoMaster;
import database.DaoSession;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Opens the app's database once (DaoMaster creates its tables) and hands out its DAOs.
 */
public class DatabaseManager implements DatabaseHelperInterface {

    private static final String DATABASE_NAME = "keosk-db";

    private static DatabaseManager mInstance;

    private final DAOFactory mDAOFactory = new DAOFactory(this);
    private DaoSession mDaoSession;

    private DatabaseManager() {
    }

    public static synchronized DatabaseManager getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseManager();
        }
        return mInstance;
    }

    public DAOFactory getDAOFactory() {
        return mDAOFactory;
    }

    @Override
    public synchronized DaoSession getConnectionGreenDao(Context context) {
        if (mDaoSession == null) {
            // The helper keeps only the application context, so it holds no reference to the
            // Activity or Service of the first caller; later calls ignore their context.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DATABASE_NAME, null);
            // No identity scope: rows are deleted without detaching their entities and SQLite
            // reuses row ids, so a cached entity could stand for a row that is gone.
            mDaoSession = new DaoMaster(helper.getWritableDatabase()).newSession(IdentityScopeType.None);
        }
        return mDaoSession;
    }
}
