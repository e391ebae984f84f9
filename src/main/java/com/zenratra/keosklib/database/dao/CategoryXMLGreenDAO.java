/*
 * Stores, finds and removes category JSON blobs keyed by URL, through the CategoryXMLDao that the
 * constructor takes once from the shared session.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.CategoryXML;
import database.CategoryXMLDao;

import java.util.List;

/**
 * Category JSON rows stored through greenDAO, looked up by URL.
 */
public class CategoryXMLGreenDAO implements CategoryXMLInterface {

    private final CategoryXMLDao mCategoryXMLDao;

    public CategoryXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        this.mCategoryXMLDao = databaseHelper.getConnectionGreenDao(context).getCategoryXMLDao();
    }

    @Override
    public List<CategoryXML> select(String url) {
        // Returns every row for the URL, possibly several, since insert never removes older ones.
        return mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.Url.eq(url)).list();
    }

    @Override
    public void delete(String url) {
        mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.Url.eq(url))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public long insert(String url, byte[] xml) {
        // A null id lets the database assign one, and the new row id is returned. Calling delete
        // first keeps a single row per URL.
        return mCategoryXMLDao.insert(new CategoryXML(null, url, xml));
    }
}
