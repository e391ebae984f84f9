/*
 * Starts ThumbnailActivity for a 100-page magazine opened at page 71, with storage mounted and a
 * local server running, and checks where the grid is scrolled once thumbnails appear. Singletons
 * are reset once before the class and again after each test, when the server is also stopped, so
 * each test begins without cached state.
 */
package com.zenratra.keosklib.thumbnail;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;

    @BeforeClass
    public static void freshSingletons() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        mServer.stop();
    }

    /** Of 100 pages in spreads [-,1] [2,3] ..., page 71 is in the 36th: once downloaded, the grid shows it, not the top. */
    @Test
    public void theGridOpensAtTheSpreadOfThePage() throws Exception {
        TestSupport.mountStorage();
        mServer = TestSupport.startServer();
        Intent intent = new Intent(mContext, ThumbnailActivity.class).putExtra("ownerId", 7).putExtra("magId", "1042")
                .putExtra("mNumPages", 100).putExtra("page", 71).putExtra("startWith2Pages", false);
        GridView grid = (GridView) Robolectric.buildActivity(ThumbnailActivity.class, intent).setup().get()
                .findViewById(R.id.thumbnails_grid_view);
        // Thumbnails arrive asynchronously, so the test waits for the first child view before
        // reading the scroll position.
        TestSupport.waitFor(() -> grid.getChildCount() > 0);
        int first = grid.getFirstVisiblePosition();
        // Spread k holds pages 2k and 2k+1, with [-,1] at position 0. Page 71 is therefore at 70/2
        // = 35, the 36th spread. The grid must have left the top and have position 35 among its
        // visible children.
        assertTrue("first shown: " + first, first > 0 && first <= 35 && 35 < first + grid.getChildCount());
    }
}
