/*
 * Stores and queries Download rows through greenDAO, keyed by user id and magazine id. The
 * constructor takes the DownloadDao from the helper's greenDAO connection once, and every method
 * then works on that single DAO. Lookups and deletes build a query whose conditions must all
 * match.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import database.Download;
import database.DownloadDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class DownloadGreenDAO implements DownloadInterface {

    // member variables
    private final DownloadDao mDownloadDao;

    public DownloadGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        this.mDownloadDao = databaseHelper.getConnectionGreenDao(context).getDownloadDao();
    }

    @Override
    public long insert(long userId, String magazineId, long downloadedSize) {
        // Returns the row id that greenDAO assigns to the new row.
        return mDownloadDao.insert(new Download(userId, magazineId, downloadedSize));
    }

    @Override
    public List<Download> select(long userId, String magId) {
        // Both conditions must hold, so only rows for this user and this magazine are returned; an
        // empty list means no match.
        return mDownloadDao.queryBuilder()
                .where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId))
                .list();
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return 0;
    }

    @Override
    public int delete(long userId, String magId) {
        QueryBuilder<Download> queryBuilder = mDownloadDao.queryBuilder();
        queryBuilder
                .where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId))
        ;

        // The count is taken before the delete, because the matching rows are gone afterwards and
        // the delete itself yields no count.
        int numberOfRowsAffected = (int) queryBuilder.count();
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

        return numberOfRowsAffected;
    }

    @Override
    public List<Download> selectAllForThisUserId(long userId) {
        return mDownloadDao.queryBuilder()
                .where(DownloadDao.Properties.UserID.eq(userId))
                .list();
    }

    @Override
    public List<Download> selectAll() {
        return mDownloadDao.queryBuilder()
                .list();
    }

}
