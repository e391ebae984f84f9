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

    private interface Operation<T> {
        T run(DaoSession session);
    }

    private DatabaseFacade() {
    }

    private static <T> T run(DatabaseResponse response, Context context, Operation<T> operation) {
        T result = null;
        Status status = Status.SUCCESS;
        String message = null;
        try {
            result = operation.run(DatabaseManager.getInstance().getConnectionGreenDao(context));
        } catch (RuntimeException e) {
            status = Status.FAILURE;
            message = String.valueOf(e.getMessage());
            Log.e(LOG_TAG, "database call failed: " + message);
        }
        if (response != null) {
            response.status = status;
            response.message = message;
        }
        return result;
    }

    // Users

    /**
     * Makes the user with this AppID the active one, adding it when it is new. The caller names
     * the value appToken; Authentificator hands over the AppID the server gave this device.
     */
    public static void initUser(DatabaseResponse response, Context context, final String appID) {
        run(response, context, s -> {
            User user = findUser(s, 0, appID, null, null);
            activate(s, user != null ? user.getId() : s.getUserDao().insert(new User(null, appID, null, null, false, null)));
            return null;
        });
    }

    /** @return the active user's id, or null when there is none */
    public static Long getActiveUserID(Context context) {
        User user = getActiveUser(null, context);
        return user == null ? null : user.getId();
    }

    public static void setActiveUserID(Context context, final Long userID) {
        run(null, context, s -> activate(s, userID));
    }

    /** @return the active user, or null when there is none */
    public static User getActiveUser(DatabaseResponse response, Context context) {
        return selectUser(response, context, 0, null, true, null);
    }

    /** @return the first user matching every value given (0 and null match any), or null */
    public static User selectUser(DatabaseResponse response, Context context, final long id, final String appID,
                                  final Boolean active, final String paymentUserID) {
        return run(response, context, s -> findUser(s, id, appID, active, paymentUserID));
    }

    /** Sets the values given on user id; null leaves a value as it is. */
    public static void updateUser(DatabaseResponse response, Context context, final Long id, final String appID,
                                  final String appToken, final String uuid, final Boolean active, final String paymentUserID) {
        run(response, context, s -> {
            User user = loadUser(s, id);
            if (appID != null) user.setAppID(appID);
            if (appToken != null) user.setAppToken(appToken);
            if (uuid != null) user.setUuid(uuid);
            if (active != null) user.setActive(false); // activate() below makes it the only active one
            if (paymentUserID != null) user.setPaymentUserID(paymentUserID);
            s.getUserDao().update(user);
            return Boolean.TRUE.equals(active) ? activate(s, id) : null;
        });
    }

    /** Adds a user with these ids, made the active one when active is true. */
    public static void insertDefaultUser(DatabaseResponse response, Context context, final String appID,
                                         final String paymentUserID, final boolean active) {
        run(response, context, s -> {
            long id = s.getUserDao().insert(new User(null, appID, null, null, false, paymentUserID));
            return active ? activate(s, id) : null;
        });
    }

    /** Gives user userID the AppID appID. */
    public static void insertAppID(DatabaseResponse response, Context context, Long userID, String appID) {
        updateUser(response, context, userID, appID, null, null, null, null);
    }

    public static void setAppIDForActiveUser(DatabaseResponse response, Context context, final String appID) {
        run(response, context, s -> {
            User user = activeUser(s);
            user.setAppID(appID);
            s.getUserDao().update(user);
            return null;
        });
    }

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
    private static Void activate(DaoSession s, Long id) {
        User user = loadUser(s, id);
        for (User other : s.getUserDao().queryBuilder().where(UserDao.Properties.Active.eq(true)).list()) {
            other.setActive(false);
            s.getUserDao().update(other);
        }
        user.setActive(true);
        s.getUserDao().update(user);
        return null;
    }

    // Purchases

    /** Stores the active user's purchase of magID, in place of the one stored before for it. */
    public static void addPurchase(DatabaseResponse response, Context context, final String subscriptionID, final int ownerID,
                                   final boolean registered, final String productID, final String receipt, final String magID) {
        run(response, context, s -> {
            long userID = activeUser(s).getId();
            s.getPurchaseDao().queryBuilder()
                    .where(PurchaseDao.Properties.UserID.eq(userID), PurchaseDao.Properties.MagID.eq(magID))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            s.getPurchaseDao().insert(new Purchase(null, userID, magID, productID, receipt, registered, subscriptionID, ownerID));
            return null;
        });
    }

    public static void deleteRegisteredPurchasesForActiveUser(DatabaseResponse response, Context context) {
        run(response, context, s -> {
            s.getPurchaseDao().queryBuilder()
                    .where(PurchaseDao.Properties.UserID.eq(activeUser(s).getId()), PurchaseDao.Properties.Registered.eq(true))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            return null;
        });
    }

    /** @return the active user's purchases */
    public static List<Purchase> getPurchases(DatabaseResponse response, Context context) {
        return run(response, context, s -> s.getPurchaseDao().queryBuilder()
                .where(PurchaseDao.Properties.UserID.eq(activeUser(s).getId())).list());
    }

    // Downloads

    /** Records that the active user downloaded the magazine of this cover, in place of an earlier record. */
    public static void insertDownload(DatabaseResponse response, final Context context, final CoverItem coverItem,
                                      final long downloadedSize) {
        run(response, context, s -> {
            long userID = activeUser(s).getId();
            DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context).delete(userID, coverItem.getMagId());
            s.getDownloadDao().insert(new Download(userID, coverItem.getMagId(), downloadedSize, GSON.toJson(coverItem)));
            return null;
        });
    }

    /** @return the covers of the active user's downloads that were stored with their cover */
    public static CoverItemList getDownloadedCoverItems(DatabaseResponse response, final Context context) {
        return run(response, context, s -> {
            List<CoverItem> coverItems = new ArrayList<CoverItem>();
            for (Download download : DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context)
                    .selectAllForThisUserId(activeUser(s).getId())) {
                if (download.getCoverItem() != null) {
                    coverItems.add(GSON.fromJson(download.getCoverItem(), CoverItem.class));
                }
            }
            return new CoverItemList(coverItems);
        });
    }

    /** Forgets every user's downloads, when the downloaded magazines are deleted. */
    public static void deleteAllDownloads(DatabaseResponse response, Context context) {
        run(response, context, s -> {
            s.getDownloadDao().deleteAll();
            return null;
        });
    }

    // Bookmarks

    /** Bookmarks a page of magazine magID under a name, shown with the thumbnail named image. */
    public static void addBookmark(DatabaseResponse response, Context context, final String magID, final String name,
                                   final String image) {
        run(response, context, s -> s.getBookmarkDao().insert(new Bookmark(null, magID, name, image)));
    }

    /** @return the bookmarks of magazine magID, oldest first */
    public static List<Bookmark> getBookmarks(DatabaseResponse response, Context context, final String magID) {
        return run(response, context, s -> s.getBookmarkDao().queryBuilder()
                .where(BookmarkDao.Properties.MagID.eq(magID)).orderAsc(BookmarkDao.Properties.Id).list());
    }
}
