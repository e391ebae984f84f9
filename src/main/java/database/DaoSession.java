/*
 * Builds one DAO per table for a single session. For each DAO it clones the shared DaoConfig from
 * DaoMaster's map, gives the clone an identity scope of the chosen type, creates the DAO with that
 * config and this session, and registers the DAO under its entity class. AbstractDaoSession's
 * generic calls then find the right DAO. The configs are set up before the DAOs are made, because
 * each DAO takes its config in its constructor. clear() empties every config's cache without
 * touching the database.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

// In the form greenDAO's generator writes.

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies; each one holds this session's identity scope.
     */
    private final DaoConfig bookmarkDaoConfig;
    private final DaoConfig categoryXMLDaoConfig;
    private final DaoConfig downloadDaoConfig;
    private final DaoConfig magListXMLDaoConfig;
    private final DaoConfig magazineDaoConfig;
    private final DaoConfig offlineTrackingDaoConfig;
    private final DaoConfig purchaseDaoConfig;
    private final DaoConfig userDaoConfig;

    private final BookmarkDao bookmarkDao;
    private final CategoryXMLDao categoryXMLDao;
    private final DownloadDao downloadDao;
    private final MagListXMLDao magListXMLDao;
    private final MagazineDao magazineDao;
    private final OfflineTrackingDao offlineTrackingDao;
    private final PurchaseDao purchaseDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope private to this session, so sessions from the same
        // DaoMaster do not share cached entities.
        bookmarkDaoConfig = daoConfigMap.get(BookmarkDao.class).clone();
        // The scope type decides caching: Session keeps one instance per key, None keeps none.
        bookmarkDaoConfig.initIdentityScope(type);

        categoryXMLDaoConfig = daoConfigMap.get(CategoryXMLDao.class).clone();
        categoryXMLDaoConfig.initIdentityScope(type);

        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);

        magListXMLDaoConfig = daoConfigMap.get(MagListXMLDao.class).clone();
        magListXMLDaoConfig.initIdentityScope(type);

        magazineDaoConfig = daoConfigMap.get(MagazineDao.class).clone();
        magazineDaoConfig.initIdentityScope(type);

        offlineTrackingDaoConfig = daoConfigMap.get(OfflineTrackingDao.class).clone();
        offlineTrackingDaoConfig.initIdentityScope(type);

        purchaseDaoConfig = daoConfigMap.get(PurchaseDao.class).clone();
        purchaseDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        // Passing this lets each DAO reach its session.
        bookmarkDao = new BookmarkDao(bookmarkDaoConfig, this);
        categoryXMLDao = new CategoryXMLDao(categoryXMLDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);
        magListXMLDao = new MagListXMLDao(magListXMLDaoConfig, this);
        magazineDao = new MagazineDao(magazineDaoConfig, this);
        offlineTrackingDao = new OfflineTrackingDao(offlineTrackingDaoConfig, this);
        purchaseDao = new PurchaseDao(purchaseDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Keyed by entity class, so a generic call with a Bookmark is routed to bookmarkDao.
        registerDao(Bookmark.class, bookmarkDao);
        registerDao(CategoryXML.class, categoryXMLDao);
        registerDao(Download.class, downloadDao);
        registerDao(MagListXML.class, magListXMLDao);
        registerDao(Magazine.class, magazineDao);
        registerDao(OfflineTracking.class, offlineTrackingDao);
        registerDao(Purchase.class, purchaseDao);
        registerDao(User.class, userDao);
    }
    
    /**
     * After clearing, later loads build new objects, so instances held from earlier are no longer
     * the ones returned.
     */
    public void clear() {
        bookmarkDaoConfig.getIdentityScope().clear();
        categoryXMLDaoConfig.getIdentityScope().clear();
        downloadDaoConfig.getIdentityScope().clear();
        magListXMLDaoConfig.getIdentityScope().clear();
        magazineDaoConfig.getIdentityScope().clear();
        offlineTrackingDaoConfig.getIdentityScope().clear();
        purchaseDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
    }

    public BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    public CategoryXMLDao getCategoryXMLDao() {
        return categoryXMLDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public MagListXMLDao getMagListXMLDao() {
        return magListXMLDao;
    }

    public MagazineDao getMagazineDao() {
        return magazineDao;
    }

    public OfflineTrackingDao getOfflineTrackingDao() {
        return offlineTrackingDao;
    }

    public PurchaseDao getPurchaseDao() {
        return purchaseDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
