package com.zenratra.keosklib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.amazon.AmazonPaymentService;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.statistics.Statistics.StatisticsEventType;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import database.Purchase;

/**
 * The payment service as the app uses it: actions sent through PaymentDispatcher (the test plays
 * Android and hands each started intent to the one service), results taken by a
 * PaymentBroadcastReceiver, against the store stand-in (stubs/data/store.json) and the server
 * stand-in (stubs/data products.json, purchases.json and devices.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

    private static final String STORE_USER = "amzn1.account.PRODUCTIONPTESTER";
    /** Another device's App ID, whose account has bought issue 1 (101). */
    private static final String OTHER_APP_ID = "KQ7M2XPA";
    private static final String ISSUE_1 = "productionp.issue.2024.01";
    private static final String ISSUE_2 = "productionp.issue.2024.02";
    private static final String ISSUE_3 = "productionp.issue.2024.03";

    private KioskServer mServer;
    private Application mApp;
    private AmazonPaymentService mService;
    private int mStartId;
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final PaymentBroadcastReceiver mReceiver = new PaymentBroadcastReceiver() {
        protected void onPaymentSystemUserIDRetrievalFinished(String id) { mEvents.add("user:" + id); }
        protected void onPaymentSystemUserIDRetrievalFailed(String error) { mEvents.add("user failed:" + error); }
        protected void onPurchaseSynchronizationFinished() { mEvents.add("synchronized"); }
        protected void onPurchaseSynchronizationFailed(String error) { mEvents.add("sync failed:" + error); }
        protected void onBillingSupportedFinished(boolean supported) { mEvents.add("billing:" + supported); }
        protected void onProductInfoRetrievalFinished(ArrayList<ProductInfoResult> results, HashSet<String> invalid) {
            StringBuilder text = new StringBuilder("prices:");
            for (ProductInfoResult result : results) {
                text.append(result.productInfo.productID).append('=').append(result.productInfo.price)
                        .append('@').append(result.magazineID).append('/').append(result.externalMagazineID).append(' ');
            }
            mEvents.add(text.append("invalid:").append(new TreeSet<>(invalid)).toString());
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
        PurchasingManager.reset();
        DatabaseFacade.initUser(null, mApp, logInAppId());
        PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver);
    }

    @After
    public void tearDown() throws Exception {
        PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /** Logs this device in, as the app does at start, and returns the App ID the server has for it. */
    private String logInAppId() throws Exception {
        List<String> appIds = new ArrayList<>();
        Authentificator authentificator = new Authentificator();
        authentificator.setListener(new Authentificator.AuthentificatorListener() {
            public void onAppTokenExpired(Date d, String l, String m) {}
            public void onAppTokenWarning(Date d, String l, String m) {}
            public void onAuthentified(String newAppID) { appIds.add(newAppID); }
            public void onAborted(boolean again, String message) {}
        });
        authentificator.authentificate(mApp);
        TestSupport.waitFor(() -> !appIds.isEmpty());
        return appIds.get(0);
    }

    /** Plays Android: hands each intent sent to a service to the payment service, created on the first. */
    private void deliverIntents() {
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
            // the app's setting names Amazon, so the dispatcher starts its service
            assertEquals(AmazonPaymentService.class.getName(), intent.getComponent().getClassName());
            if (mService == null) {
                mService = Robolectric.buildService(AmazonPaymentService.class, intent).create().get();
            }
            mService.onStartCommand(intent, 0, ++mStartId);
        }
    }

    /** Runs the app until the result arrives. */
    private void await(String event) throws Exception {
        await(() -> mEvents.contains(event));
    }

    private void await(Callable<Boolean> done) throws Exception {
        TestSupport.waitFor(() -> {
            deliverIntents();
            return done.call();
        });
    }

    /** The store user's id, which the app fetches at start; the active user keeps it. */
    private void fetchStoreUser() throws Exception {
        PaymentDispatcher.getPaymentSystemUserID(mApp);
        await("synchronized");
        assertEquals(STORE_USER, DatabaseFacade.getActiveUser(null, mApp).getPaymentUserID());
        mEvents.clear();
    }

    /** The active user's purchases as "magazine id:registered". */
    private List<String> purchases() {
        List<String> purchases = new ArrayList<>();
        for (Purchase purchase : DatabaseFacade.getPurchases(null, mApp)) {
            purchases.add(purchase.getMagID() + ":" + purchase.getRegistered());
        }
        Collections.sort(purchases);
        return purchases;
    }

    /** Asks the store for the prices, as the app does for the covers it shows: issue n is magazine 10n, productionp-2024-0n. */
    private void getPrices(String... productIDs) {
        ArrayList<ProductInfoQuery> queries = new ArrayList<>();
        for (String productID : productIDs) {
            char n = productID.charAt(productID.length() - 1);
            queries.add(new ProductInfoQuery("10" + n, "productionp-2024-0" + n, productID, PurchaseType.SINGLE_ISSUE));
        }
        PaymentDispatcher.getProductInfo(mApp, queries);
    }

    @Test
    public void storeUserOfAnotherAccountAttachesItsAppIdAndSynchronisesItsPurchases() throws Exception {
        // this device's user has another store account; a user of this store account is known here
        Long thisUser = DatabaseFacade.getActiveUserID(mApp);
        DatabaseFacade.updateUser(null, mApp, thisUser, null, null, null, null, "amzn1.account.SOMEONEELSE");
        DatabaseFacade.insertDefaultUser(null, mApp, OTHER_APP_ID, STORE_USER, false);

        PaymentDispatcher.getPaymentSystemUserID(mApp);
        await("synchronized");

        assertTrue(mEvents.contains("user:" + STORE_USER));
        assertEquals(OTHER_APP_ID, DatabaseFacade.getActiveUser(null, mApp).getAppID());
        // the server now has the App ID attached to this device, and its purchase was synchronised
        assertEquals(OTHER_APP_ID, logInAppId());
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
        assertNotEquals(ownAppID, newAppID);
        assertEquals(STORE_USER, DatabaseFacade.getActiveUser(null, mApp).getPaymentUserID());
        // the server now has the new App ID attached to this device
        assertEquals(newAppID, logInAppId());
    }

    @Test
    public void billingIsSupportedOnceTheStoreIsAvailable() throws Exception {
        PaymentDispatcher.checkBillingSupported(mApp);
        // one answer from the service's start, one to the request
        await(() -> mEvents.size() == 2);
        PaymentDispatcher.checkBillingSupported(mApp);
        await(() -> mEvents.size() == 3);
        assertEquals("billing:true", mEvents.get(2));
    }

    @Test
    public void pricesOfTheMagazinesProductsAndTheProductsTheStoreDoesNotSell() throws Exception {
        // the app asks the server for a magazine's products, then the store for their prices
        CoverItem cover = new Gson().fromJson("{\"magazine_id\":\"103\",\"magazine_external_id\":\"productionp-2024-03\"}", CoverItem.class);
        List<MagazineProductsResponse> responses = new ArrayList<>();
        MagazineProductsApiCall call = new MagazineProductsApiCall(mApp, cover);
        call.setListener(new GenericApiCallListener<MagazineProductsResponse>() {
            public void onCallFinished(String url, MagazineProductsResponse response, int status) { responses.add(response); }
            public void onCallAborted(String url, boolean cancelled, int status, String error) {}
            public void onCallNeedsToBeSentAgain(String url) {}
        });
        call.executeOnThreadPool();
        TestSupport.waitFor(() -> !responses.isEmpty());
        String product = responses.get(0).getProducts().get(0).getProduct_id();

        getPrices(product, "productionp.issue.2024.9");
        await("prices:" + ISSUE_3 + "=3,49 EUR@103/productionp-2024-03 invalid:[productionp.issue.2024.9]");
        // when the store sells every product asked for, it names no unavailable ones
        getPrices(ISSUE_1);
        await("prices:" + ISSUE_1 + "=2,99 EUR@101/productionp-2024-01 invalid:[]");
    }

    @Test
    public void aPurchaseTheUserDoesNotPayIsCancelledAndNothingIsStored() throws Exception {
        PaymentDispatcher.startPurchase(mApp, ISSUE_2, PurchaseType.SINGLE_ISSUE, "102", "productionp-2024-02", "Production P 2/2024", null, "7");
        await("cancelled");
        assertEquals(Collections.emptyList(), purchases());
    }

    @Test
    public void aPaidPurchaseIsVerifiedStoredTrackedAndSynchronised() throws Exception {
        Tracker tracker = EasyTracker.getTracker();
        tracker.sentTransactions.clear();
        fetchStoreUser();
        getPrices(ISSUE_2);
        await("prices:" + ISSUE_2 + "=2,99 EUR@102/productionp-2024-02 invalid:[]");

        // the user confirms the purchase in the app and pays in the store
        TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_PURCHASE_YES, null, 0);
        PurchasingManager.setPaid(ISSUE_2);
        PaymentDispatcher.startPurchase(mApp, ISSUE_2, PurchaseType.SINGLE_ISSUE, "102", "productionp-2024-02", "Production P 2/2024", null, "7");
        await("synchronized");

        assertTrue(mEvents.indexOf("bought:" + ISSUE_2 + "@102") < mEvents.indexOf("synchronized"));
        // the server verified and recorded it: the synchronisation brought it back as registered
        assertEquals(Arrays.asList("102:true"), purchases());
        // tracked at its price, and counted in the statistics
        assertEquals(1, tracker.sentTransactions.size());
        assertTrue(tracker.sentHits.contains("event|magazine|alert|purchase_success|3"));
        TestSupport.waitFor(() -> mServer.getStatistics().visits.size() == 1);
        assertEquals("102", mServer.getStatistics().visits.get(0).get("magid"));
        assertEquals(String.valueOf(StatisticsEventType.MAGAZINE_BOUGHT.getTypeCode()), mServer.getStatistics().visits.get(0).get("ref"));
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

        assertEquals(Arrays.asList("restored:true", "synchronized"), mEvents);
        assertEquals(Arrays.asList("101:true", "102:true", "103:true"), purchases());
    }
}
