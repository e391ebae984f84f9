/*
 * Keeps a magazine's content XML with its checksum, group, owner and page count, keyed by magazine
 * id. Insert adds a new row, and update changes the row that select finds.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;

import database.Magazine;
import database.MagazineDao;

/**
 * Magazine content rows stored through greenDAO, one per magazine id.
 */
public class MagazineGreenDAO implements MagazineInterface {

    private final MagazineDao mMagazineDao;

    public MagazineGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        this.mMagazineDao = databaseHelper.getConnectionGreenDao(context).getMagazineDao();
    }

    @Override
    public Magazine select(String magId) {
        // limit(1) keeps unique() from throwing when several rows share magId; when there is none
        // it returns null.
        return mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magId)).limit(1).unique();
    }

    @Override
    public long insert(long checksum, int groupID, String magId, byte[] magXML, int ownerID, int pages, long downloadDate) {
        return mMagazineDao.insert(new Magazine(null, checksum, groupID, magId, magXML, ownerID, pages, downloadDate));
    }

    @Override
    public void update(long checksum, int groupID, String magId, byte[] magXML, int ownerID, int pages) {
        // When no row exists for magId nothing is written and no row is added, so a caller must
        // insert instead. The stored download date and magazine id are kept as they are.
        Magazine magazine = select(magId);
        if (magazine != null) {
            magazine.setChecksum(checksum);
            magazine.setGroupID(groupID);
            magazine.setMagXML(magXML);
            magazine.setOwnerID(ownerID);
            magazine.setPages(pages);
            mMagazineDao.update(magazine);
        }
    }
}
