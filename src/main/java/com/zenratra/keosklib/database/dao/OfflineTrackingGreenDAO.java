/*
 * Queues statistics events, each with its owner, magazine, type, date and content text. Select
 * returns them all in ascending id order, and deleteAll empties the queue.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;

import database.OfflineTracking;
import database.OfflineTrackingDao;

import java.util.Date;
import java.util.List;

/**
 * Offline statistics events stored through greenDAO, oldest first.
 */
public class OfflineTrackingGreenDAO implements OfflineTrackingInterface {

    private final OfflineTrackingDao mOfflineTrackingDao;

    public OfflineTrackingGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        this.mOfflineTrackingDao = databaseHelper.getConnectionGreenDao(context).getOfflineTrackingDao();
    }

    @Override
    public long insert(String ownerID, String magID, String eventType, Date date, String content) {
        // The database assigns the id, and select sorts on that id.
        return mOfflineTrackingDao.insert(new OfflineTracking(null, ownerID, magID, eventType, date, content));
    }

    @Override
    public List<OfflineTracking> select() {
        return mOfflineTrackingDao.queryBuilder().orderAsc(OfflineTrackingDao.Properties.Id).list();
    }

    @Override
    public void deleteAll() {
        // Removes every stored event, not only the ones a previous select returned.
        mOfflineTrackingDao.deleteAll();
    }
}
