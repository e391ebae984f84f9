/*
 * Tests MagazineXmlDownloader, which fetches a magazine's content.xml and parses it into a
 * MagazineContent of settings, pages and nested page objects. It also stores the raw XML with its
 * checksum and owner in the magazine table, and is read again from the cache directory it was
 * given once the server is gone. MagazineOfflineCheck is tested too, rebuilding the content from
 * the database row. The download helper takes the cache directory as a parameter, so a test can
 * point it at an empty folder and force a miss. Before each test, singletons are reset and a
 * server is started.
 */
package com.zenratra.keosklib.magazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.TestSupport.Outcome;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazinePageObject.ObjectType;
import com.zenratra.keosklib.magazine.MagazineSettings.AnimationType;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import database.Magazine;

@RunWith(RobolectricTestRunner.class)
public class MagazineXmlDownloaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mServer = TestSupport.startServer();
        mUrl = Util.getServerUrlBase() + "/magazines/1042/content.xml";
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns the whole Outcome rather than just data, because one test checks the abort message.
     */
    private Outcome<MagazineContent> download(File cacheDir) throws Exception {
        Outcome<MagazineContent> outcome = new Outcome<>();
        new MagazineXmlDownloader(cacheDir, mContext).downloadXml(mUrl, outcome);
        return outcome.await();
    }

    @Test
    public void contentXmlIsParsedIntoPagesStoredAndCached() throws Exception {
        // an older content stored before, with another crc, is replaced
        DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext).insert(1L, 0, "1042", "<old/>".getBytes(), 7, 1, 0L);
        MagazineContent content = download(mContext.getCacheDir()).data;
        assertEquals("1042", content.getMagId());
        assertEquals(AnimationType.FADE, content.getSettings().getAnimationType());
        List<MagazinePage> pages = content.getPageList();
        assertEquals(2, pages.size());
        List<MagazinePageObject> objects = pages.get(1).getObjectList();
        assertEquals(ObjectType.IMAGE, objects.get(0).getObjectType());
        assertEquals("page_2.png", objects.get(0).getFileName());
        MagazinePageObject box = objects.get(1);
        assertEquals(ObjectType.CONTENTBOX, box.getObjectType());
        // An object inside a content box points back to that very box object, which is checked by
        // identity.
        assertSame(box, box.getObjectList().get(0).getParentContentBox());

        Magazine row = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext).select("1042");
        // After the download, the row holds the values from the downloaded XML, and its XML bytes
        // match the served file.
        assertEquals(20240501L, row.getChecksum());
        assertEquals(7, row.getOwnerID());
        assertArrayEquals(Files.readAllBytes(TestSupport.dataFile("magazines/7/1042/content.xml").toPath()), row.getMagXML());

        // with the server gone, the same URL is read from the cache file
        mServer.stop();
        assertEquals(2, download(mContext.getCacheDir()).data.getPageList().size());
    }

    @Test
    public void withoutAConnectionTheStoredContentIsReadWithItsBoxesLinked() throws Exception {
        download(mContext.getCacheDir());
        mServer.stop();
        // An empty cache folder and no server leave nothing to read, so this download aborts. The
        // offline read below can therefore only use the database row.
        assertNotNull(download(new File(mContext.getCacheDir(), "empty")).abort);

        // The box links are rebuilt when the stored XML is read, just as on download. The
        // top-level box has no parent box, and its child points back to it.
        MagazineContent content = new MagazineOfflineCheck(mContext).getMagazineXml(false, 0, "1042", 0, 0, 0);
        assertEquals(2, content.getPageList().size());
        MagazinePageObject box = content.getPageList().get(1).getObjectList().get(1);
        assertNull(box.getParentContentBox());
        assertSame(box, box.getObjectList().get(0).getParentContentBox());
    }

    @Test
    public void aStoredContentThatCannotBeReadGivesNoneNotTheMagazineReadBefore() throws Exception {
        MagazineInterface magazines = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext);
        magazines.insert(1L, 0, "1042", Files.readAllBytes(TestSupport.dataFile("magazines/7/1042/content.xml").toPath()), 7, 2, 0L);
        // This XML stops right after <pages>, so it cannot be parsed.
        magazines.insert(1L, 0, "1043", "<magazine magId=\"1043\"><pages>".getBytes(), 7, 2, 0L);
        MagazineOfflineCheck check = new MagazineOfflineCheck(mContext);

        // Reading 1042 first gives the check a successfully parsed magazine it could hand back by
        // mistake. The next assertion shows that a failed parse returns null instead of that one.
        assertEquals("1042", check.getMagazineXml(false, 0, "1042", 7, 0, 0).getMagId());
        assertNull(check.getMagazineXml(false, 0, "1043", 7, 0, 0));
    }
}
