package com.zenratra.keosklib.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import database.CategoryXML;
import database.MagListXML;
import database.Magazine;
import database.OfflineTracking;

/** The XML caches and offline statistics, through the DAOs as the downloaders and uploader use them. */
@RunWith(RobolectricTestRunner.class)
public class DAOFactoryTest {

    private Context mContext;
    private DAOFactory mFactory;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mFactory = DatabaseManager.getInstance().getDAOFactory();
    }

    @Test
    public void categoryJsonIsReplacedPerUrl() {
        CategoryXMLInterface categories = mFactory.getCategoryXMLDAO(mContext);
        categories.insert("http://127.0.0.1/a", "{\"categories\":[]}".getBytes());
        categories.insert("http://127.0.0.1/b", "{}".getBytes());
        categories.delete("http://127.0.0.1/a");
        categories.insert("http://127.0.0.1/a", "{\"categories\":[{}]}".getBytes());

        List<CategoryXML> rows = categories.select("http://127.0.0.1/a");
        assertEquals(1, rows.size());
        assertEquals("{\"categories\":[{}]}", new String(rows.get(0).getXml()));
        assertEquals("{}", new String(categories.select("http://127.0.0.1/b").get(0).getXml()));
        assertTrue(categories.select("http://127.0.0.1/c").isEmpty());
    }

    @Test
    public void magazineListIsReplacedPerUrl() {
        MagListXMLInterface lists = mFactory.getMagListXMLDAO(mContext);
        lists.insert("http://127.0.0.1/index/42", "<old/>".getBytes(), 0L, null);
        lists.delete("http://127.0.0.1/index/42");
        lists.insert("http://127.0.0.1/index/42", "<index/>".getBytes(), 0L, null);

        List<MagListXML> rows = lists.select("http://127.0.0.1/index/42");
        assertEquals(1, rows.size());
        assertEquals("<index/>", new String(rows.get(0).getXml()));
    }

    @Test
    public void magazineContentIsKeptPerMagazineIdAndUpdated() {
        MagazineInterface magazines = mFactory.getMagazineDAO(mContext);
        assertNull(magazines.select("42"));
        magazines.insert(111L, 5, "42", "<magazine/>".getBytes(), 7, 48, 0L);
        magazines.insert(222L, 5, "43", "<other/>".getBytes(), 7, 10, 0L);

        magazines.update(333L, 6, "42", "<magazine crc=\"333\"/>".getBytes(), 7, 50);
        Magazine magazine = magazines.select("42");
        assertEquals(333L, magazine.getChecksum());
        assertArrayEquals("<magazine crc=\"333\"/>".getBytes(), magazine.getMagXML());
        assertEquals(50, magazine.getPages());
        assertEquals(222L, magazines.select("43").getChecksum());
    }

    @Test
    public void offlineTrackingRowsAreReadInOrderAndCleared() {
        OfflineTrackingInterface tracking = mFactory.getOfflineTrackingDAO(mContext);
        tracking.insert("7", "42", "1", new Date(1000000000000L), "3");
        tracking.insert("7", "43", "2", new Date(1000000001000L), "link");

        List<OfflineTracking> rows = tracking.select();
        assertEquals(2, rows.size());
        assertEquals("42", rows.get(0).getMagID());
        assertEquals(1000000000L, rows.get(0).getDate().getTime() / 1000L);
        assertEquals("2", rows.get(1).getEventType());
        assertEquals("link", rows.get(1).getContent());

        tracking.deleteAll();
        assertTrue(tracking.select().isEmpty());
    }
}
