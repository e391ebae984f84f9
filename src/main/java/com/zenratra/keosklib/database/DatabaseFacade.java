/*
 * Static calls route every user, purchase, download and bookmark operation through the one
 * greenDAO session that DatabaseManager opens. Each public method runs its queries inside a try
 * block and ends in succeeded or failed, so a RuntimeException never reaches the caller; it
 * becomes FAILURE in the response plus a log line. The user methods keep at most one row flagged
 * active through activate. The purchase and download methods first look up that user with
 * activeUser and fail when nobody is active.
 */
package com.zenratra.keosklib.database;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.List;

import database.Bookmark;
import database.BookmarkDao;
import database.DaoSession;
import database.Download;
import database.Purchase;
import database.PurchaseDao;
import database.User;
import database.UserDao;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * The one entry to the database for the rest of the app: users, purchases, downloads and
 * bookmarks. Purchases and downloads belong to the active user. Each call reports into the
 * DatabaseResponse it is given, which may be null: SUCCESS, or FAILURE with the error message,
 * in which case it returns null.
 */
public class DatabaseFacade {

    private static final String LOG_TAG = "DatabaseFacade";
    private static final Gson GSON = new Gson();

    public enum Status {
        SUCCESS, FAILURE
    }

    /** The outcome of one facade call. */
    public static class DatabaseResponse {
        public Status status;
        public String message;
    }

    private DatabaseFacade() {
    }

    /**
     * Every call asks the DatabaseManager singleton again; it opens the session on first use and
     * returns the same one afterwards, so the context matters only the first time.
     */
    private static DaoSession session(Context context) {
        return DatabaseManager.getInstance().getConnectionGreenDao(context);
    }

    /** Reports SUCCESS into response; returns result. */
    private static <T> T succeeded(DatabaseResponse response, T result) {
        if (response != null) {
            response.status = Status.SUCCESS;
            response.message = null;
        }
        return result;
    }

    /** Logs the error and reports it as FAILURE into response; returns null. */
    private static <T> T failed(DatabaseResponse response, RuntimeException e) {
        // String.valueOf turns a null exception message into the text "null", so response.message
        // is never null on FAILURE.
        String message = String.valueOf(e.getMessage());
        Log.e(LOG_TAG, "database call failed: " + message);
        if (response != null) {
            response.status = Status.FAILURE;
            response.message = message;
        }
        // Returning null typed as T lets a caller write return failed(...) whatever its result
        // type is.
        return null;
    }

    // Users

    /**
     * Makes the user with this AppID the active one, adding it when it is new. The caller names
     * the value appToken; Authentificator hands over the AppID the server gave this device.
     */
    public static void initUser(DatabaseResponse response, Context context, String appID) {
        try {
            DaoSession s = session(context);
            // An id of 0 and null values add no condition, so this finds the lowest-id user with
            // exactly this AppID, whether it is active or not.
            User user = findUser(s, 0, appID, null, null);
            // A new user is inserted inactive and insert returns its row id; activate then clears
            // every other active flag, so a found user and a new one end up the same way.
            activate(s, user != null ? user.getId() : s.getUserDao().insert(new User(null, appID, null, null, false, null)));
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /** @return the active user's id, or null when there is none */
    public static Long getActiveUserID(Context context) {
        // With a null response a failure shows only in the log, and the caller just sees null.
        User user = getActiveUser(null, context);
        return user == null ? null : user.getId();
    }

    public static void setActiveUserID(Context context, Long userID) {
        try {
            activate(session(context), userID);
        } catch (RuntimeException e) {
            // Failures here, such as the IllegalArgumentException loadUser throws for an unknown
            // userID, are only logged, since there is no response to report into.
            failed(null, e);
        }
    }

    /** @return the active user, or null when there is none */
    public static User getActiveUser(DatabaseResponse response, Context context) {
        return selectUser(response, context, 0, null, true, null);
    }

    /** @return the first user matching every value given (0 and null match any), or null */
    public static User selectUser(DatabaseResponse response, Context context, long id, String appID,
                                  Boolean active, String paymentUserID) {
        try {
            // Example: selectUser(r, c, 0, null, true, null) queries Active = true only, sorted by
            // id with a limit of 1, which is how getActiveUser works.
            return succeeded(response, findUser(session(context), id, appID, active, paymentUserID));
        } catch (RuntimeException e) {
            return failed(response, e);
        }
    }

    /** Sets the values given on user id; null leaves a value as it is. */
    public static void updateUser(DatabaseResponse response, Context context, Long id, String appID,
                                  String appToken, String uuid, Boolean active, String paymentUserID) {
        try {
            DaoSession s = session(context);
            // Throws IllegalArgumentException for a null or unknown id, which becomes FAILURE
            // before anything is written.
            User user = loadUser(s, id);
            if (appID != null) user.setAppID(appID);
            if (appToken != null) user.setAppToken(appToken);
            if (uuid != null) user.setUuid(uuid);
            if (active != null) user.setActive(false); // activate() below makes it the only active one
            if (paymentUserID != null) user.setPaymentUserID(paymentUserID);
            // The row is written before activate runs because activate loads the user again from
            // the database; writing this object after it would store active false over the
            // activation.
            s.getUserDao().update(user);
            // An active value of false leaves the user inactive and may leave no active user at
            // all; only true goes through activate.
            if (Boolean.TRUE.equals(active)) {
                activate(s, id);
            }
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /** Adds a user with these ids, made the active one when active is true. */
    public static void insertDefaultUser(DatabaseResponse response, Context context, String appID,
                                         String paymentUserID, boolean active) {
        try {
            DaoSession s = session(context);
            // Inserting with active false and then calling activate keeps the single-active-user
            // rule instead of adding a second active row.
            long id = s.getUserDao().insert(new User(null, appID, null, null, false, paymentUserID));
            if (active) {
                activate(s, id);
            }
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /** Gives user userID the AppID appID. */
    public static void insertAppID(DatabaseResponse response, Context context, Long userID, String appID) {
        // With every other value null, only the AppID changes and the active flag is untouched.
        updateUser(response, context, userID, appID, null, null, null, null);
    }

    public static void setAppIDForActiveUser(DatabaseResponse response, Context context, String appID) {
        try {
            DaoSession s = session(context);
            // Throws IllegalStateException when no user is active, which is reported as FAILURE.
            User user = activeUser(s);
            user.setAppID(appID);
            s.getUserDao().update(user);
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /**
     * All given conditions are ANDed together; the limit of 1 on an ascending id order makes the
     * result the oldest matching row, or null when none match.
     */
    private static User findUser(DaoSession s, long id, String appID, Boolean active, String paymentUserID) {
        QueryBuilder<User> query = s.getUserDao().queryBuilder();
        if (id != 0) query.where(UserDao.Properties.Id.eq(id));
        if (appID != null) query.where(UserDao.Properties.AppID.eq(appID));
        if (active != null) query.where(UserDao.Properties.Active.eq(active));
        if (paymentUserID != null) query.where(UserDao.Properties.PaymentUserID.eq(paymentUserID));
        List<User> users = query.orderAsc(UserDao.Properties.Id).limit(1).list();
        return users.isEmpty() ? null : users.get(0);
    }

    private static User loadUser(DaoSession s, Long id) {
        User user = id == null ? null : s.getUserDao().load(id);
        if (user == null) {
            throw new IllegalArgumentException("no user with id " + id);
        }
        return user;
    }

    private static User activeUser(DaoSession s) {
        User user = findUser(s, 0, null, true, null);
        if (user == null) {
            throw new IllegalStateException("no active user");
        }
        return user;
    }

    /** Makes user id the only active user. */
    private static void activate(DaoSession s, Long id) {
        // Loading first means an unknown id fails before any other user is deactivated.
        User user = loadUser(s, id);
        // Clears the flag on every active row, the target included, and then sets it on the
        // target, so afterwards exactly this user is active even if several were active before.
        for (User other : s.getUserDao().queryBuilder().where(UserDao.Properties.Active.eq(true)).list()) {
            other.setActive(false);
            s.getUserDao().update(other);
        }
        user.setActive(true);
        s.getUserDao().update(user);
    }

    // Purchases

    /** Stores the active user's purchase of magID, in place of the one stored before for it. */
    public static void addPurchase(DatabaseResponse response, Context context, String subscriptionID, int ownerID,
                                   boolean registered, String productID, String receipt, String magID) {
        try {
            DaoSession s = session(context);
            // activeUser throws when nobody is active, so no purchase is stored without an owner.
            long userID = activeUser(s).getId();
            // Removing this user's earlier rows for the magID before inserting keeps one purchase
            // per user and magazine; other users' purchases of the same magazine stay.
            s.getPurchaseDao().queryBuilder()
                    .where(PurchaseDao.Properties.UserID.eq(userID), PurchaseDao.Properties.MagID.eq(magID))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            s.getPurchaseDao().insert(new Purchase(null, userID, magID, productID, receipt, registered, subscriptionID, ownerID));
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    public static void deleteRegisteredPurchasesForActiveUser(DatabaseResponse response, Context context) {
        try {
            DaoSession s = session(context);
            // Unregistered purchases and the purchases of other users stay.
            s.getPurchaseDao().queryBuilder()
                    .where(PurchaseDao.Properties.UserID.eq(activeUser(s).getId()), PurchaseDao.Properties.Registered.eq(true))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /** @return the active user's purchases */
    public static List<Purchase> getPurchases(DatabaseResponse response, Context context) {
        try {
            DaoSession s = session(context);
            return succeeded(response, s.getPurchaseDao().queryBuilder()
                    .where(PurchaseDao.Properties.UserID.eq(activeUser(s).getId())).list());
        } catch (RuntimeException e) {
            return failed(response, e);
        }
    }

    // Downloads

    /** Records that the active user downloaded the magazine of this cover, in place of an earlier record. */
    public static void insertDownload(DatabaseResponse response, Context context, CoverItem coverItem,
                                      long downloadedSize) {
        try {
            DaoSession s = session(context);
            long userID = activeUser(s).getId();
            // The earlier record is removed through the DAO factory's download DAO, while the new
            // row goes in through the session's own DownloadDao.
            DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context).delete(userID, coverItem.getMagId());
            // The whole cover is stored as Gson JSON so that getDownloadedCoverItems can rebuild
            // it later from the database alone.
            s.getDownloadDao().insert(new Download(userID, coverItem.getMagId(), downloadedSize, GSON.toJson(coverItem)));
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /** @return the covers of the active user's downloads that were stored with their cover */
    public static CoverItemList getDownloadedCoverItems(DatabaseResponse response, Context context) {
        try {
            DaoSession s = session(context);
            List<CoverItem> coverItems = new ArrayList<CoverItem>();
            for (Download download : DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context)
                    .selectAllForThisUserId(activeUser(s).getId())) {
                // Rows saved without a cover are skipped, so the list can be shorter than the
                // number of downloads; malformed JSON throws a RuntimeException from Gson and
                // turns the whole call into FAILURE.
                if (download.getCoverItem() != null) {
                    coverItems.add(GSON.fromJson(download.getCoverItem(), CoverItem.class));
                }
            }
            return succeeded(response, new CoverItemList(coverItems));
        } catch (RuntimeException e) {
            return failed(response, e);
        }
    }

    /** Forgets every user's downloads, when the downloaded magazines are deleted. */
    public static void deleteAllDownloads(DatabaseResponse response, Context context) {
        try {
            // This is not limited to the active user: the download rows of every user are removed.
            session(context).getDownloadDao().deleteAll();
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    // Bookmarks

    /** Bookmarks a page of magazine magID under a name, shown with the thumbnail named image. */
    public static void addBookmark(DatabaseResponse response, Context context, String magID, String name,
                                   String image) {
        try {
            // Nothing checks for an existing bookmark, so the same page can be stored twice; the
            // null id is filled in by the database.
            session(context).getBookmarkDao().insert(new Bookmark(null, magID, name, image));
            succeeded(response, null);
        } catch (RuntimeException e) {
            failed(response, e);
        }
    }

    /** @return the bookmarks of magazine magID, oldest first */
    public static List<Bookmark> getBookmarks(DatabaseResponse response, Context context, String magID) {
        try {
            return succeeded(response, session(context).getBookmarkDao().queryBuilder()
                    .where(BookmarkDao.Properties.MagID.eq(magID)).orderAsc(BookmarkDao.Properties.Id).list());
        } catch (RuntimeException e) {
            return failed(response, e);
        }
    }
}
