/*
 * Stores, finds and removes magazine list and index documents keyed by URL, each tagged with a
 * category id and a group id. It works through the MagListXMLDao that the constructor takes once
 * from the shared session.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import database.MagListXML;
import database.MagListXMLDao;

import java.util.List;

/**
 * Magazine list and index rows stored through greenDAO, looked up by URL.
 */
public class MagListXMLGreenDAO implements MagListXMLInterface {

    private final MagListXMLDao mMagListXMLDao;

    public MagListXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        this.mMagListXMLDao = databaseHelper.getConnectionGreenDao(context).getMagListXMLDao();
    }

    @Override
    public List<MagListXML> select(String url) {
        return mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.Url.eq(url)).list();
    }

    @Override
    public void delete(String url) {
        // Deletes every row with this URL straight in SQL, whatever category or group it carries.
        mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.Url.eq(url))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public long insert(String url, byte[] xml, long categoryID, String groupID) {
        // Adds a row without touching existing ones for the URL and returns the id the database
        // assigns.
        return mMagListXMLDao.insert(new MagListXML(null, url, xml, categoryID, groupID));
    }
}
