/*
 * Drives purchases end to end under Robolectric. PaymentDispatcher starts payment service actions,
 * mServices hands each started intent to its service on every poll of a wait, and the anonymous
 * PaymentBroadcastReceiver writes every result callback as a string into mEvents, which tests wait
 * on and compare. logIn starts the test KioskServer, logs this device in to get its App ID for the
 * active user, and registers the receiver; tearDown undoes these steps in reverse. Tests then
 * compare the kiosk's buy buttons, the local purchases and the server's records for the three
 * issue products.
 */
package com.zenratra.keosklib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.statistics.Statistics.StatisticsEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import database.Purchase;

/**
 * The payment service as the app uses it: actions sent through PaymentDispatcher by the kiosk or by
 * the test (which plays Android and hands each started intent to its service), results taken by a
 * PaymentBroadcastReceiver, against the store stand-in (stubs/data/store.json) and the server
 * stand-in (stubs/data products.json, purchases.json and devices.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

    /**
     * The store account that the store reports for this device. fetchStoreUser expects the active
     * user to end up holding it.
     */
    private static final String STORE_USER = "amzn1.account.PRODUCTIONPTESTER";
    /** Another device's App ID, whose account has bought issue 1 (101). */
    private static final String OTHER_APP_ID = "KQ7M2XPA";
    private static final String ISSUE_1 = "productionp.issue.2024.01";
    private static final String ISSUE_2 = "productionp.issue.2024.02";
    private static final String ISSUE_3 = "productionp.issue.2024.03";

    private KioskServer mServer;
    private Application mApp;
    /**
     * Polled in every await, so services started during a flow, including ones started by another
     * service's result, get run.
     */
    private final TestSupport.StartedServices mServices = new TestSupport.StartedServices();
    /**
     * Synchronized because receiver callbacks append while the test's waits read the list.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each callback records a "kind:value" string. Failures carry the error text, so a mismatched
     * list shows why it failed.
     */
    private final PaymentBroadcastReceiver mReceiver = new PaymentBroadcastReceiver() {
        protected void onPaymentSystemUserIDRetrievalFinished(String id) { mEvents.add("user:" + id); }
        protected void onPaymentSystemUserIDRetrievalFailed(String error) { mEvents.add("user failed:" + error); }
        protected void onPurchaseSynchronizationFinished() { mEvents.add("synchronized"); }
        protected void onPurchaseSynchronizationFailed(String error) { mEvents.add("sync failed:" + error); }
        protected void onBillingSupportedFinished(boolean supported) { mEvents.add("billing:" + supported); }
        protected void onProductInfoRetrievalFinished(ArrayList<ProductInfoResult> results, HashSet<String> invalid) {
            // The TreeSet sorts the HashSet of invalid ids, so the event text is the same whatever
            // the hash order; launchKiosk waits for "invalid:[" + ISSUE_1 + "]".
            mEvents.add("invalid:" + new TreeSet<>(invalid));
        }
        protected void onPurchaseFinished(String productID, String magazineID) { mEvents.add("bought:" + productID + "@" + magazineID); }
        protected void onPurchaseCancelled() { mEvents.add("cancelled"); }
        protected void onPurchaseFailed(String error, boolean alreadyBought) { mEvents.add("purchase failed:" + error); }
        protected void onRestoreFinished(boolean hasPurchases) { mEvents.add("restored:" + hasPurchases); }
        protected void onRestoreFailed(String error) { mEvents.add("restore failed:" + error); }
    };

    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void logIn() throws Exception {
        mServer = TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        // Called before each test, since tests mark products with setPaid and setEntitled.
        PurchasingManager.reset();
        // TestSupport.logIn returns the App ID the server gives this device. It becomes the active
        // user, whose payment user id and purchases the tests read.
        DatabaseFacade.initUser(null, mApp, TestSupport.logIn(mApp));
        PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver);
    }

    @After
    public void tearDown() throws Exception {
        // The receiver is unregistered first, so no callback runs into mEvents while the server
        // stops and shared state is reset.
        PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /** Runs the app until the result arrives. */
    private void await(String event) throws Exception {
        // Waits for this exact string among all recorded events, not only the latest one.
        await(() -> mEvents.contains(event));
    }

    private void await(Callable<Boolean> done) throws Exception {
        // deliver() runs first on every poll. Because of &&, done is checked only on polls where
        // deliver() returns true; otherwise the wait goes on.
        TestSupport.waitFor(() -> mServices.deliver() && done.call());
    }

    /** The store user's id, which the app fetches at start; the active user keeps it. */
    private void fetchStoreUser() throws Exception {
        // Fetching the store user ends with a purchase synchronisation, which is why the wait is
        // for "synchronized" and not for "user:".
        PaymentDispatcher.getPaymentSystemUserID(mApp);
        await("synchronized");
        assertEquals(STORE_USER, DatabaseFacade.getActiveUser(null, mApp).getPaymentUserID());
        // Emptied so the caller's event waits, including the size-based ones, count only what
        // follows.
        mEvents.clear();
    }

    /** The active user's purchases as "magazine id:registered". */
    private List<String> purchases() {
        List<String> purchases = new ArrayList<>();
        for (Purchase purchase : DatabaseFacade.getPurchases(null, mApp)) {
            // Each purchase becomes "magazine id:registered", for example "101:true". The list is
            // sorted, so the storage order does not matter.
            purchases.add(purchase.getMagID() + ":" + purchase.getRegistered());
        }
        Collections.sort(purchases);
        return purchases;
    }

    @Test
    public void storeUserOfAnotherAccountAttachesItsAppIdAndSynchronisesItsPurchases() throws Exception {
        // this device's user has another store account; a user of this store account is known here
        Long thisUser = DatabaseFacade.getActiveUserID(mApp);
        // The active user now holds a different payment user id, so the store's answer does not
        // match this user.
        DatabaseFacade.updateUser(null, mApp, thisUser, null, null, null, null, "amzn1.account.SOMEONEELSE");
        // A second local user with STORE_USER and OTHER_APP_ID. The checks below expect the active
        // user to take this App ID.
        DatabaseFacade.insertDefaultUser(null, mApp, OTHER_APP_ID, STORE_USER, false);

        PaymentDispatcher.getPaymentSystemUserID(mApp);
        await("synchronized");

        assertTrue(mEvents.contains("user:" + STORE_USER));
        assertEquals(OTHER_APP_ID, DatabaseFacade.getActiveUser(null, mApp).getAppID());
        // the server now has the App ID attached to this device, and its purchase was synchronised
        assertEquals(OTHER_APP_ID, TestSupport.logIn(mApp));
        // Issue 1 (101), bought under OTHER_APP_ID's account, now shows as a registered purchase
        // of this device.
        assertEquals(Arrays.asList("101:true"), purchases());
    }

    @Test
    public void storeUserNewHereDetachesTheAppIdAndTakesTheNewOne() throws Exception {
        // this device's user has another store account; no user of this store account is known here
        String ownAppID = DatabaseFacade.getActiveUser(null, mApp).getAppID();
        DatabaseFacade.updateUser(null, mApp, DatabaseFacade.getActiveUserID(mApp), null, null, null, null, "amzn1.account.SOMEONEELSE");

        PaymentDispatcher.getPaymentSystemUserID(mApp);
        await("synchronized");

        String newAppID = DatabaseFacade.getActiveUser(null, mApp).getAppID();
        // No local user held STORE_USER, so the active user ends with an App ID different from the
        // one it had.
        assertNotEquals(ownAppID, newAppID);
        assertEquals(STORE_USER, DatabaseFacade.getActiveUser(null, mApp).getPaymentUserID());
        // the server now has the new App ID attached to this device
        assertEquals(newAppID, TestSupport.logIn(mApp));
    }

    @Test
    public void billingIsSupportedOnceTheStoreIsAvailable() throws Exception {
        // Before the request the service is not running; its start produces one answer and the
        // request a second, so the first result is at index 1 and this call's is at index 2.
        PaymentDispatcher.checkBillingSupported(mApp);
        // one answer from the service's start, one to the request
        await(() -> mEvents.size() == 2);
        PaymentDispatcher.checkBillingSupported(mApp);
        await(() -> mEvents.size() == 3);
        assertEquals("billing:true", mEvents.get(2));
    }

    /** Starts the branded kiosk, which lists issues 1 to 3, and returns it once the store's prices are shown. */
    private CoverManagerStartup launchKiosk() throws Exception {
        // the store user is known from an earlier start, so the kiosk's start synchronises nothing
        fetchStoreUser();
        // Set before the activity is built, so the kiosk starts in branded mode.
        AppConfig.getInstance().setIsBrandedApp(true);
        CoverManagerStartup kiosk = Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
        // buy(kiosk, "103") is called twice: the first call guards against null, because the row
        // may not exist yet. The wait also needs the product info result reporting issue 1 as
        // invalid.
        await(() -> buy(kiosk, "103") != null && buy(kiosk, "103").isEnabled()
                && mEvents.contains("invalid:[" + ISSUE_1 + "]"));
        // the store's price, not the server's (3,49 EUR); the store does not sell issue 1
        assertEquals("Buy 1,79 EUR", buy(kiosk, "103").getText().toString());
        // Issue 1 has no store product, so its button stays disabled.
        assertFalse(buy(kiosk, "101").isEnabled());
        return kiosk;
    }

    private static Button buy(CoverManagerStartup kiosk, String magId) {
        // Rows are tagged with their magazine id. A missing row gives null, which is why callers
        // check for null before reading the button.
        View row = kiosk.findViewById(R.id.cover_list).findViewWithTag(magId);
        return row == null ? null : (Button) row.findViewById(R.id.cover_buy);
    }

    @Test
    public void aPurchaseTheUserDoesNotPayFailsAndUnlocksNothing() throws Exception {
        CoverManagerStartup kiosk = launchKiosk();

        // The product was not marked paid, so the store cancels the purchase.
        buy(kiosk, "103").performClick();
        await("cancelled");

        assertEquals(kiosk.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), purchases());
        // Nothing was unlocked, so the buy button is still shown.
        assertTrue(buy(kiosk, "103").isShown());
    }

    @Test
    public void aCoverPaidAtTheStoresPriceIsVerifiedTrackedAndUnlocked() throws Exception {
        Tracker tracker = EasyTracker.getTracker();
        // Cleared so the transaction count below holds only this purchase.
        tracker.sentTransactions.clear();
        CoverManagerStartup kiosk = launchKiosk();

        // Marking ISSUE_3 paid is what lets the click finish as a purchase rather than a
        // cancellation.
        PurchasingManager.setPaid(ISSUE_3);
        buy(kiosk, "103").performClick();
        // the synchronisation brings the purchase back from the server, and the kiosk shows the cover free
        await(() -> !buy(kiosk, "103").isShown());

        assertTrue(mEvents.contains("bought:" + ISSUE_3 + "@103"));
        assertEquals(Arrays.asList("103:true"), purchases());
        // tracked at the store's price, and counted in the statistics
        assertEquals(1, tracker.sentTransactions.size());
        assertTrue(tracker.sentHits.contains("event|magazine|alert|purchase_success|2"));
        // The visit reaches the server separately from the purchase result, so it has its own
        // wait.
        TestSupport.waitFor(() -> mServer.getStatistics().visits.size() == 1);
        assertEquals("103", mServer.getStatistics().visits.get(0).get("magid"));
        // The visit's ref is the type code of MAGAZINE_BOUGHT, and its magid is the bought cover.
        assertEquals(String.valueOf(StatisticsEventType.MAGAZINE_BOUGHT.getTypeCode()), mServer.getStatistics().visits.get(0).get("ref"));
    }

    @Test
    public void aCoverBoughtInPreviousIssuesShowsThereAsBought() throws Exception {
        CoverManagerStartup kiosk = launchKiosk();
        TextView title = (TextView) kiosk.findViewById(R.id.cover_list_title);
        // The previous issues of 103 are opened from its row. The wait needs both the list title
        // and an enabled button for 102.
        kiosk.findViewById(R.id.cover_list).findViewWithTag("103").findViewById(R.id.cover_previous_issues).performClick();
        await(() -> title.getText().toString().equals(kiosk.getString(R.string.previous_issues))
                && buy(kiosk, "102") != null && buy(kiosk, "102").isEnabled());

        PurchasingManager.setPaid(ISSUE_2);
        buy(kiosk, "102").performClick();
        // the synchronisation asks again for the previous issues, where 102 shows as free
        await(() -> buy(kiosk, "102") != null && !buy(kiosk, "102").isShown());

        // The kiosk stays on the previous issues rather than going back to the main list.
        assertEquals(kiosk.getString(R.string.previous_issues), title.getText().toString());
        assertTrue(kiosk.findViewById(R.id.cover_list).findViewWithTag("102").findViewById(R.id.cover_free).isShown());
    }

    @Test
    public void restoreVerifiesEveryPurchaseOnAllPagesOfTheStoresUpdates() throws Exception {
        fetchStoreUser();
        // three purchases fill two pages of the store's purchase updates
        PurchasingManager.setEntitled(ISSUE_1);
        PurchasingManager.setEntitled(ISSUE_2);
        PurchasingManager.setEntitled(ISSUE_3);

        PaymentDispatcher.restorePurchases(mApp);
        await("synchronized");

        // Exactly two events in this order: the restore result, then the synchronisation it
        // starts.
        assertEquals(Arrays.asList("restored:true", "synchronized"), mEvents);
        assertEquals(Arrays.asList("101:true", "102:true", "103:true"), purchases());
    }
}
