/*
 * Hands out a new DAO for one of five tables on each call, each built on the single database
 * helper given at construction and on the caller's context. The constructor is package-private, so
 * only classes in the database package create the factory, and other code reaches the tables
 * through these get methods.
 */
package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.database.dao.CategoryXMLGreenDAO;
import com.zenratra.keosklib.database.dao.DownloadGreenDAO;
import com.zenratra.keosklib.database.dao.MagListXMLGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineGreenDAO;
import com.zenratra.keosklib.database.dao.OfflineTrackingGreenDAO;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;

/**
 * Makes the DAO of each table, all on the connection of one database helper.
 */
public class DAOFactory {

    /**
     * Shared by every DAO this factory makes, and never replaced after construction.
     */
    private final DatabaseHelperInterface mDatabaseHelper;

    DAOFactory(DatabaseHelperInterface databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    public CategoryXMLInterface getCategoryXMLDAO(Context context) {
        // Builds a new DAO object on every call; nothing is cached, so a caller that wants one
        // instance must keep it.
        return new CategoryXMLGreenDAO(mDatabaseHelper, context);
    }

    public MagListXMLInterface getMagListXMLDAO(Context context) {
        return new MagListXMLGreenDAO(mDatabaseHelper, context);
    }

    public MagazineInterface getMagazineDAO(Context context) {
        return new MagazineGreenDAO(mDatabaseHelper, context);
    }

    public OfflineTrackingInterface getOfflineTrackingDAO(Context context) {
        return new OfflineTrackingGreenDAO(mDatabaseHelper, context);
    }

    public DownloadInterface getDownloadDAO(Context context) {
        return new DownloadGreenDAO(mDatabaseHelper, context);
    }
}
