/*
 * Checks that CategoryXmlDownloader turns the categories answer of the local KioskServer into a
 * tree of CategoryItem. It also checks that the raw answer is stored in the database under the
 * request URL and that CategoriesOfflineCheck rebuilds the same tree from that row. Each test
 * clears the singletons and starts its own server on a free port.
 */
package com.zenratra.keosklib.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.TestSupport.Outcome;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.CategoriesOfflineCheck;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

import database.CategoryXML;

@RunWith(RobolectricTestRunner.class)
public class CategoryXmlDownloaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;
    private String mUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mServer = TestSupport.startServer();
        // Util.getServerUrlBase is read after startServer has set the property, so the URL carries
        // this test's port.
        mUrl = Util.getServerUrlBase() + "/clientapi/v1/categories";
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The tree as "name (count)[children]". */
    private static String describe(List<CategoryItem> categories) {
        // Recursive: News with children Local and World gives "News (3)[Local (1);World (2);];",
        // and each level is wrapped in brackets, which yields the nested string in the asserts.
        StringBuilder text = new StringBuilder();
        for (CategoryItem category : categories) {
            text.append(category.getName()).append(" (").append(category.getMagazineCount()).append(")");
            if (!category.getSubCategories().isEmpty()) {
                text.append(describe(category.getSubCategories()));
            }
            text.append(";");
        }
        return "[" + text + "]";
    }

    @Test
    public void categoryJsonBecomesATreeStoredUnderItsUrl() throws Exception {
        CategoryXmlDownloader downloader = new CategoryXmlDownloader(mContext.getCacheDir(), mContext);
        // runs each download as soon as it starts, so the row's URL must be known before
        downloader.setCustomExecutor(Runnable::run);
        Outcome<List<CategoryItem>> outcome = new Outcome<>();
        downloader.downloadXml(mUrl, outcome);

        assertEquals("[News (3)[Local (1);World (2);];Sport (1);]", describe(outcome.await().data));
        // The row is looked up by the same URL the download used, so exactly one row must exist
        // for it.
        List<CategoryXML> rows = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(mContext).select(mUrl);
        assertEquals(1, rows.size());
        // The stored blob must equal the file byte for byte, so the answer is kept unchanged, not
        // re-serialised.
        assertArrayEquals(Files.readAllBytes(TestSupport.dataFile("categories.json").toPath()), rows.get(0).getXml());
    }

    @Test
    public void withoutAConnectionTheStoredCategoriesAreRead() throws Exception {
        Outcome<List<CategoryItem>> outcome = new Outcome<>();
        // No custom executor here; await still blocks until the download has ended and its row is
        // written.
        new CategoryXmlDownloader(mContext.getCacheDir(), mContext).downloadXml(mUrl, outcome);
        outcome.await();
        // With the server stopped, the categories below can only come from the stored row.
        mServer.stop();

        assertEquals("[News (3)[Local (1);World (2);];Sport (1);]", describe(new CategoriesOfflineCheck(mContext, mUrl).getCategoryXml()));
    }
}
