package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import database.Download;
import database.DownloadDao;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Download rows stored through greenDAO, looked up by user id and magazine id.
 */
public class DownloadGreenDAO implements DownloadInterface {

    // member variables
    private final DownloadDao mDownloadDao;
    private Download mDownload;

    public DownloadGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        // Every query in this class runs on the DAO from the connection for this context.
        this.mDownloadDao = databaseHelper.getConnectionGreenDao(context).getDownloadDao();
    }

    @Override
    public long insert(long userId, String magazineId, long downloadedSize) {

        long rowID;
        // mDownload is overwritten on each insert, so it only ever holds the last inserted entity.
        mDownload = new Download(userId, magazineId, downloadedSize);
        rowID = mDownloadDao.insert(mDownload);
        return rowID;
    }

    @Override
    public List<Download> select(long userId, String magId) {

        List<Download> listWithData;
        QueryBuilder<Download> queryBuilder = mDownloadDao.queryBuilder();
        // Conditions in one where() are joined with AND: only rows matching both user and magazine
        // come back, and an empty list if none do.
        listWithData = queryBuilder
                .where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId))
                .list()
                ;

        return listWithData;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {

        int numberOfRowsAffected = 0;

        return numberOfRowsAffected;
    }

    @Override
    public int delete(long userId, String magId) {
        int numberOfRowsAffected = 0;

        QueryBuilder<Download> queryBuilder = mDownloadDao.queryBuilder();
        queryBuilder
                .where(DownloadDao.Properties.UserID.eq(userId), DownloadDao.Properties.MagID.eq(magId))
        ;

        numberOfRowsAffected = (int) queryBuilder.count();
        DeleteQuery<Download> bd = queryBuilder.buildDelete();
        // Rows are removed in the database, but entities already loaded stay in greenDAO's
        // identity scope.
        bd.executeDeleteWithoutDetachingEntities();

        return numberOfRowsAffected;
    }

    @Override
    public List<Download> selectAllForThisUserId(long userId) {
        List<Download> listWithData;
        QueryBuilder<Download> queryBuilder = mDownloadDao.queryBuilder();

        listWithData = queryBuilder
                .where(DownloadDao.Properties.UserID.eq(userId))
                .list();

        return listWithData;
    }

    @Override
    public List<Download> selectAll() {
        List<Download> listWithData;
        QueryBuilder<Download> queryBuilder = mDownloadDao.queryBuilder();

        listWithData = queryBuilder
                .list();

        return listWithData;
    }

}
