/*
 * Checks that a cover list saved by the list download can be read back offline. The test stores
 * the server's JSON array through the list DAO under a category URL, then has CoversOfflineCheck
 * parse the entry stored for the same URL into a CoverItemList.
 */
package com.zenratra.keosklib.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.misc.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoversOfflineCheckTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test, because the DAO is reached through the shared
        // DatabaseManager.getInstance().
        TestSupport.resetSingletons();
    }

    @Test
    public void storedCoverListIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The same URL serves as the storage key and as the lookup in CoversOfflineCheck. A
        // different URL would find no stored list.
        String url = Util.getServerUrlBase() + "/clientapi/v1/categories/1/magazines";
        // the cover list as the list download keeps it: the server's array of covers
        String covers = "[{\"magazine_id\":\"1042\",\"owner_id\":7,\"magazine_title\":\"Sample Magazine\",\"page_count\":2},"
                + "{\"magazine_id\":\"1043\",\"owner_id\":7,\"magazine_title\":\"Next Issue\",\"page_count\":4}]";
        DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context).insert(url, covers.getBytes(), 1L, null);

        CoverItemList list = new CoversOfflineCheck(context, url).getCoverXml();
        assertEquals(2, list.getCoverItems().size());
        // Covers are looked up by the magazine_id string. "1043" gives magazine_title "Next Issue"
        // and page_count 4.
        CoverItem cover = list.getCoverForMagID("1043");
        assertEquals("Next Issue", cover.getTitle());
        assertEquals(4, cover.getNumPages());
    }
}
