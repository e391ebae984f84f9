/*
 * Checks how TrackingManager maps its events, timers and purchase reports onto the analytics
 * Tracker from EasyTracker, reading back the hits and transactions that Tracker records. The
 * tracker and the manager are shared instances, so both recorded lists are cleared before each
 * test. Hits are compared as pipe-joined strings of kind, category, action, label and value.
 */
package com.zenratra.keosklib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Item;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {

    private final Tracker mTracker = EasyTracker.getTracker();
    private final TrackingManager mManager = TrackingManager.getInstance();

    @Before
    public void clear() {
        mTracker.sentHits.clear();
        mTracker.sentTransactions.clear();
    }

    @Test
    public void eventsBecomeTheirAnalyticsEvents() {
        mManager.trackEvent(TrackingEventType.APPLICATION_LAUNCHED, "coverflow", 7);
        mManager.trackEvent(TrackingEventType.MAGAZINE_PAGE, "12", 7);
        mManager.trackEvent(TrackingEventType.MAGAZINE_PURCHASE_SUCCESS, null, 3);
        // A missing value is recorded as the text "null". A page event gains a "page_" prefix on
        // its label, and a purchase success passes its value 3 through.
        assertEquals("event|launch|tap|coverflow|null", mTracker.sentHits.get(0));
        assertEquals("event|magazine|page|page_12|null", mTracker.sentHits.get(1));
        assertEquals("event|magazine|alert|purchase_success|3", mTracker.sentHits.get(2));
    }

    @Test
    public void timersReportElapsedTimeUnlessCancelled() throws Exception {
        // Each start returns a key, which the matching stop call takes.
        String page = mManager.startTimeTrackingEvent(TrackingEventResponseTime.PAGE, "12");
        String cancelled = mManager.startTimeTrackingEvent(TrackingEventResponseTime.APP_LAUNCH, null);
        Thread.sleep(20);
        // Stopping with true cancels and sends nothing; stopping the page timer with false sends
        // one hit.
        mManager.stopTimeTrackingEvent(cancelled, true);
        mManager.stopTimeTrackingEvent(page, false);
        assertEquals(1, mTracker.sentHits.size());
        String[] hit = mTracker.sentHits.get(0).split("\\|");
        assertEquals("information", hit[1]);
        // The test slept 20 ms before stopping, so the elapsed time in field 2 is at least 20.
        assertTrue(Long.parseLong(hit[2]) >= 20);
        assertEquals("response_Time", hit[3]);
        // The label is the PAGE response-time name followed by the detail "12".
        assertEquals(TrackingEventResponseTime.PAGE.getTrackingEventResponseTime() + "12", hit[4]);
    }

    @Test
    public void purchaseReportSendsOneTransactionWithOneItem() {
        // The launch label "list" is remembered and reappears as the point of sale in the
        // affiliation of the later purchase.
        mManager.trackEvent(TrackingEventType.APPLICATION_LAUNCHED, "list", 0);
        mManager.sendECommerceTrackingData("t-1", "mag-9", "Heft 9", "2,50 EUR");
        assertEquals(1, mTracker.sentTransactions.size());
        Transaction transaction = mTracker.sentTransactions.get(0);
        assertEquals("Point of Sale: listCurrency: EURSingle Issue", transaction.getAffiliation());
        // "2,50 EUR" is read with the comma as decimal separator: 2.50 is 2,500,000 micros.
        assertEquals(2500000, transaction.getTotalCostInMicros());
        assertEquals(1, transaction.getItems().size());
        Item item = transaction.getItems().get(0);
        assertEquals("mag-9", item.getSKU());
        assertEquals(2500000, item.getPriceInMicros());
        assertEquals(1, item.getQuantity());
        // priceStringToLong returns whole units, so "€2,99" becomes 3.
        assertEquals(3, TrackingManager.priceStringToLong("€2,99"));
    }
}
