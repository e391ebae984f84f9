/*
 * Exercises DatabaseFacade's user, purchase and download calls on the Robolectric database,
 * reading results from return values and from DatabaseResponse's status and message. Everything
 * hinges on the active user: initUser selects or creates the user for an App ID and makes it
 * active. Purchases and downloaded covers are read and deleted only for that user. Singletons are
 * cleared before each test, so each gets a new DatabaseManager instance.
 */
package com.zenratra.keosklib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseFacade.DatabaseResponse;
import com.zenratra.keosklib.database.DatabaseFacade.Status;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import database.Purchase;
import database.User;

/** Users, purchases and downloads, through the facade as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseFacadeTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static CoverItem cover(String magId, String title) {
        // The values are read back in the download test: 48 through getNumPages and "xl" through
        // getXLargeCoverUrl.
        return new CoverItem(magId, 7, title, "text", 48, 5 * 1024 * 1024, 1000000000L, "xs", "s", "m", "l", "xl");
    }

    // Users

    @Test
    public void initUserActivatesTheUserOfEachAppIDOnce() {
        DatabaseResponse response = new DatabaseResponse();
        // With no user yet, getActiveUser returns null but still reports SUCCESS, so having no
        // user is not an error here.
        assertNull(DatabaseFacade.getActiveUser(response, mContext));
        assertEquals(Status.SUCCESS, response.status);

        DatabaseFacade.initUser(response, mContext, "APP1");
        assertEquals(Status.SUCCESS, response.status);
        // first is APP1's user ID; after switching to APP2 and back, the same ID returns, so
        // initUser reuses an existing user and does not insert a second one.
        Long first = DatabaseFacade.getActiveUserID(mContext);
        DatabaseFacade.initUser(response, mContext, "APP2");
        assertEquals("APP2", DatabaseFacade.getActiveUser(null, mContext).getAppID());

        DatabaseFacade.initUser(response, mContext, "APP1");
        assertEquals(first, DatabaseFacade.getActiveUserID(mContext));
        // selectUser looks up by App ID alone when the other criteria are 0 or null.
        assertEquals(first, DatabaseFacade.selectUser(null, mContext, 0, "APP1", null, null).getId());
    }

    @Test
    public void paymentUserIDIsStoredAndLinksBackToItsUser() {
        DatabaseFacade.initUser(null, mContext, "APP1");
        User user = DatabaseFacade.getActiveUser(null, mContext);
        // Only the payment user ID is given; the App ID stays APP1, as the next assert shows.
        DatabaseFacade.updateUser(null, mContext, user.getId(), null, null, null, null, "amazon-1");
        assertEquals("APP1", DatabaseFacade.getActiveUser(null, mContext).getAppID());

        // Another store account: a new user takes over, then the first comes back by its payment id.
        DatabaseFacade.insertDefaultUser(null, mContext, "APP2", "amazon-2", true);
        assertEquals("amazon-2", DatabaseFacade.getActiveUser(null, mContext).getPaymentUserID());
        // Lookup by payment user ID alone; an unknown ID gives null rather than failing.
        User existing = DatabaseFacade.selectUser(null, mContext, 0, null, null, "amazon-1");
        DatabaseFacade.setActiveUserID(mContext, existing.getId());
        assertEquals("APP1", DatabaseFacade.getActiveUser(null, mContext).getAppID());
        assertNull(DatabaseFacade.selectUser(null, mContext, 0, null, null, "amazon-3"));
    }

    @Test
    public void withoutAnActiveUserUserDataFailsWithAMessage() {
        DatabaseResponse response = new DatabaseResponse();
        // Without initUser there is no active user, so per-user calls fail with "no active user"
        // and getPurchases returns null.
        DatabaseFacade.addPurchase(response, mContext, "", 0, true, "", "", "42");
        assertEquals(Status.FAILURE, response.status);
        assertEquals("no active user", response.message);
        assertNull(DatabaseFacade.getPurchases(response, mContext));
        assertEquals(Status.FAILURE, response.status);
        // updateUser fails here too, even though an explicit user ID, 99, is given.
        DatabaseFacade.updateUser(response, mContext, 99L, "APP", null, null, null, null);
        assertEquals(Status.FAILURE, response.status);
    }

    // Purchases

    @Test
    public void purchaseIsRegisteredReplacedAndReadBack() {
        DatabaseFacade.initUser(null, mContext, "APP1");
        DatabaseResponse response = new DatabaseResponse();
        DatabaseFacade.addPurchase(response, mContext, "", 0, false, "prod.42", "receipt", "42");
        assertEquals(Status.SUCCESS, response.status);
        // A second purchase of magazine 42 replaces the first rather than adding a row, and it
        // carries the new registered flag.
        DatabaseFacade.addPurchase(response, mContext, "", 0, true, "", "", "42");

        List<Purchase> purchases = DatabaseFacade.getPurchases(response, mContext);
        assertEquals(1, purchases.size());
        assertEquals("42", purchases.get(0).getMagID());
        assertTrue(purchases.get(0).getRegistered());
    }

    @Test
    public void syncDeletesOnlyTheActiveUsersRegisteredPurchases() {
        DatabaseFacade.initUser(null, mContext, "APP1");
        // APP1 gets registered "1" and unregistered "2", APP2 gets registered "3"; getPurchases
        // then shows only APP2's one row.
        DatabaseFacade.addPurchase(null, mContext, "", 0, true, "", "", "1");
        DatabaseFacade.addPurchase(null, mContext, "", 0, false, "prod.2", "receipt", "2");
        DatabaseFacade.initUser(null, mContext, "APP2");
        DatabaseFacade.addPurchase(null, mContext, "", 0, true, "", "", "3");
        assertEquals(1, DatabaseFacade.getPurchases(null, mContext).size());

        DatabaseFacade.initUser(null, mContext, "APP1");
        // Only APP1's registered "1" goes; its unregistered "2" and APP2's "3" stay.
        DatabaseFacade.deleteRegisteredPurchasesForActiveUser(null, mContext);
        List<Purchase> left = DatabaseFacade.getPurchases(null, mContext);
        assertEquals(1, left.size());
        assertEquals("2", left.get(0).getMagID());
        assertFalse(left.get(0).getRegistered());
        DatabaseFacade.initUser(null, mContext, "APP2");
        assertEquals("3", DatabaseFacade.getPurchases(null, mContext).get(0).getMagID());
    }

    // Downloads

    @Test
    public void downloadedCoversAreTheActiveUsersOwn() {
        DatabaseFacade.initUser(null, mContext, "APP1");
        // Two inserts for magazine 42 give one cover, and the title comes back URL-decoded,
        // "Sea%20Life" as "Sea Life".
        DatabaseFacade.insertDownload(null, mContext, cover("42", "Sea%20Life"), 1000L);
        DatabaseFacade.insertDownload(null, mContext, cover("42", "Sea%20Life"), 2000L);
        DatabaseResponse response = new DatabaseResponse();
        CoverItemList covers = DatabaseFacade.getDownloadedCoverItems(response, mContext);
        assertEquals(Status.SUCCESS, response.status);
        assertEquals(1, covers.getCoverItems().size());
        CoverItem item = covers.getCoverForMagID("42");
        assertEquals("Sea Life", item.getTitle());
        assertEquals(48, item.getNumPages());
        assertEquals("xl", item.getXLargeCoverUrl());

        DatabaseFacade.initUser(null, mContext, "APP2");
        // APP2 has no downloads, so the list is empty, not null.
        assertTrue(DatabaseFacade.getDownloadedCoverItems(null, mContext).getCoverItems().isEmpty());
    }

    @Test
    public void downloadRowsAreKeptPerUserAndMagazine() {
        DatabaseFacade.initUser(null, mContext, "APP1");
        long user = DatabaseFacade.getActiveUserID(mContext);
        DownloadInterface downloads = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mContext);
        // DAO rows are keyed by user ID and magazine ID; user + 1 is just a second ID, written
        // without a user row of its own.
        downloads.insert(user, "42", 1000L);
        downloads.insert(user + 1, "42", 3000L);

        assertEquals(1000L, downloads.select(user, "42").get(0).getDownloadedSize());
        assertTrue(downloads.select(user, "43").isEmpty());
        // selectAll spans all users, giving both rows.
        assertEquals(2, downloads.selectAll().size());
        // A row stored without its cover is not a cover to show.
        assertTrue(DatabaseFacade.getDownloadedCoverItems(null, mContext).getCoverItems().isEmpty());

        // Deleting one user's row for magazine 42 leaves the other user's row for the same
        // magazine.
        downloads.delete(user, "42");
        assertTrue(downloads.selectAllForThisUserId(user).isEmpty());
        assertEquals(1, downloads.selectAllForThisUserId(user + 1).size());
    }
}
