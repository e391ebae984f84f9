/*
 * Drives Statistics against a local KioskServer started for each test. While a network is active,
 * events must go out as visit posts; while none is, they must be stored as OfflineTracking rows
 * and later uploaded as CSV events by sendOfflineTracking. Every test starts from reset singletons
 * and mounted storage, and tearDown stops the server. The rows helper reads the offline table
 * through DatabaseManager, which is how each test tells sent events from kept ones.
 */
package com.zenratra.keosklib.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.statistics.Statistics.StatisticsEventType;
import com.zenratra.stubserver.KioskServer;
import com.zenratra.stubserver.StatisticsArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import database.OfflineTracking;

/** Statistics events sent online, or kept offline and uploaded on reconnection, to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private KioskServer mServer;
    private StatisticsArea mStatisticsServer;
    private Context mContext;
    /**
     * The active network captured in setUp, so that a test which sets the active network to null
     * can restore the same one before uploading.
     */
    private NetworkInfo mNetwork;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the server starts so that state held by them in an earlier
        // test does not carry into this one.
        TestSupport.resetSingletons();
        TestSupport.mountStorage();
        mServer = TestSupport.startServer();
        mStatisticsServer = mServer.getStatistics();
        mContext = RuntimeEnvironment.getApplication();
        mNetwork = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void linkOpenedOnlineIsSentAsVisit() throws Exception {
        Statistics.getInstance().magazineLinkOpenedEvent(mContext, "42", "7", false, "http://shop.example/?a=1&b=2");

        // Sending does not finish on the test thread, so the test polls until the server has
        // recorded the visit instead of asserting at once.
        TestSupport.waitFor(() -> mStatisticsServer.visits.size() == 1);
        Map<String, String> visit = mStatisticsServer.visits.get(0);
        assertEquals("7", visit.get("uid"));
        assertEquals("42", visit.get("magid"));
        // The ref field carries the event's numeric type code, not its name.
        assertEquals(String.valueOf(StatisticsEventType.LINK_OPENED.getTypeCode()), visit.get("ref"));
        assertEquals("http://shop.example/?a=1&b=2", visit.get("urlString"));
        assertEquals("1.0", visit.get("client_version"));
        // An event sent online leaves no offline row behind.
        assertTrue(rows().isEmpty());
    }

    /** VisitRequest form-encodes the values it posts, and answers its listener even with no values set. */
    @Test
    public void visitRequestEncodesItsValuesAndAlwaysAnswersItsListener() throws Exception {
        VisitRequest visit = new VisitRequest();
        visit.setUid("7");
        visit.setMagid("42");
        visit.setRef("2");
        visit.setClient("com.brinebex.productionp");
        visit.setClientVersion("1.0");
        visit.setUrl("http://shop.example/?a=1&b=2");
        // get() blocks until the request has finished, so the visit is already recorded when it is
        // read.
        visit.executeOnThreadPool().get();
        assertEquals("http://shop.example/?a=1&b=2", mStatisticsServer.visits.get(0).get("urlString"));

        List<VisitResponseObject> answers = new ArrayList<>();
        VisitRequest empty = new VisitRequest();
        empty.setVisitRequestListener(answers::add);
        // The request has no uid, magazine or URL set, yet the listener must still be called
        // exactly once.
        empty.executeOnThreadPool().get();
        assertEquals(1, answers.size());
    }

    @Test
    public void eventsKeptOfflineAreUploadedOnReconnection() throws Exception {
        // With no active network the events are stored locally instead of sent: two events give
        // two rows.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Statistics.getInstance().magazineBuyEvent(mContext, "42", "7", "sub-1");
        Statistics.getInstance().magazineDownloadedEvent(mContext, "43", "7");
        assertEquals(2, rows().size());

        shadowOf(connectivity()).setActiveNetworkInfo(mNetwork);
        Statistics.getInstance().sendOfflineTracking(mContext);

        TestSupport.waitFor(() -> rows().isEmpty());
        List<String[]> events = mStatisticsServer.importedEvents;
        assertEquals(2, events.size());
        // Imported lines keep the order the events were stored in. A download has no extra
        // content, so its line ends in an empty field.
        assertEquals("7|42|" + StatisticsEventType.MAGAZINE_BOUGHT.getTypeCode() + "|sub-1", withoutTime(events.get(0)));
        assertEquals("7|43|" + StatisticsEventType.MAGAZINE_DOWNLOADED.getTypeCode() + "|", withoutTime(events.get(1)));
        // Field 3 is a time in seconds, not milliseconds: it must lie within 60 of the current
        // millisecond clock divided by 1000.
        assertTrue(Math.abs(Long.parseLong(events.get(0)[3]) - System.currentTimeMillis() / 1000L) < 60);
        // Uploaded offline events must not also appear as visits.
        assertTrue(mStatisticsServer.visits.isEmpty());
    }

    /** A server that answers with an error: the event sent online is kept, and the upload keeps the rows. */
    @Test
    public void refusedEventsStayForTheNextUpload() throws Exception {
        // Pointing the statistics URL at a path the server answers with an error makes the online
        // send fail, so the event lands in the offline table.
        System.setProperty("keosk.statistics.url", mServer.getUrlBase() + "/gone");
        Statistics.getInstance().magazineDownloadedEvent(mContext, "42", "7");
        TestSupport.waitFor(() -> rows().size() == 1);

        // The upload is awaited. Afterwards the row must still be there and no event may have been
        // imported.
        new CsvFileUpload(mContext, "1.0").executeOnThreadPool().get();

        assertEquals(1, rows().size());
        assertTrue(mStatisticsServer.importedEvents.isEmpty());
    }

    /** A CSV line's owner, magazine, type and content. */
    private static String withoutTime(String[] fields) {
        // Field 3, the time, is skipped because it differs on every run; for example, fields
        // {"7","43","c","t",""} give "7|43|c|".
        return fields[0] + "|" + fields[1] + "|" + fields[2] + "|" + fields[4];
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private List<OfflineTracking> rows() {
        return DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mContext).select();
    }
}
