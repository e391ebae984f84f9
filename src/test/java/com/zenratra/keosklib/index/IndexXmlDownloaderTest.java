/*
 * Tests IndexXmlDownloader, which downloads a magazine's content.xml from the test server, turns
 * it into an IndexItemList and stores the raw XML in the database keyed by its URL. It also tests
 * IndexOfflineCheck, which rebuilds the list from that stored copy. Singletons are reset before
 * each test, so every test starts with fresh shared state.
 */
package com.zenratra.keosklib.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.TestSupport.Outcome;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.IndexOfflineCheck;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexXmlDownloaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mServer = TestSupport.startServer();
        // This same URL is the key for the stored XML, both in the database check and in the
        // offline read.
        mUrl = Util.getServerUrlBase() + "/magazines/1042/content.xml";
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns only the parsed list from the Outcome; any abort message is not checked here.
     */
    private IndexItemList download() throws Exception {
        Outcome<IndexItemList> outcome = new Outcome<>();
        new IndexXmlDownloader(mContext.getCacheDir(), mContext).downloadXml(mUrl, outcome);
        return outcome.await().data;
    }

    /** The items with the magazine's ids, as "section from-to headline image owner/mag". */
    private static String describe(IndexItem item) {
        // Putting each item in one string keeps every comparison to a single assertion, and a
        // failure prints all the fields at once.
        return item.getSection() + " " + item.getFrom() + "-" + item.getTo() + " " + item.getHeadline() + " "
                + item.getImageFileName() + " " + item.getOwnerId() + "/" + item.getMagId();
    }

    @Test
    public void indexItemsCarryTheMagazineIdsAndTheXmlIsStoredUnderItsUrl() throws Exception {
        List<IndexItem> items = download().getIndexItemList();
        assertEquals("Cover 1-0 Welcome index_1.png 7/1042", describe(items.get(0)));
        assertEquals("Story 2-2 A box in a box index_2.png 7/1042", describe(items.get(1)));
        IndexItemIcons icons = items.get(1).getIndexItemIcons();
        // The second item carries the link and gallery icons and none of the others.
        assertTrue(icons.hasLink() && icons.hasGallery());
        assertFalse(icons.hasVideo() || icons.hasAudio() || icons.hasDownload());

        // The stored XML must equal the served file byte for byte. The row is looked up by the
        // download URL, and get(0) takes the first row returned.
        assertArrayEquals(Files.readAllBytes(TestSupport.dataFile("magazines/7/1042/content.xml").toPath()),
                DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mContext).select(mUrl).get(0).getXml());
    }

    @Test
    public void withoutAConnectionTheStoredIndexIsRead() throws Exception {
        download();
        // With the server stopped, the items below can only come from what download() stored.
        mServer.stop();

        // The offline check is given the same URL that keyed the stored XML.
        List<IndexItem> items = new IndexOfflineCheck(mContext, mUrl).getIndexXml().getIndexItemList();
        assertEquals(2, items.size());
        assertEquals("Story 2-2 A box in a box index_2.png 7/1042", describe(items.get(1)));
    }
}
