/*
 * Drives a whole magazine download two ways: through the kiosk screen, and through
 * MagazineDownload directly. A test server supplies the files, and Robolectric's connectivity
 * shadow switches the network off and on. The screen tests launch CoverManagerStartup with a user,
 * find the sample magazine's row by its tag, and read state from the row's download button label,
 * progress bar and downloaded marker. The direct tests store hand-written content XML in the
 * magazine table, read it back with MagazineOfflineCheck, empty the magazine folder, then download
 * while recording the ProgressUpdate callbacks. Running the main looper one task at a time lets a
 * test halt a download at a chosen point.
 */
package com.zenratra.keosklib.magazine.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineViewerActivity;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Downloading a magazine from its cover on the kiosk, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MagazineDownloadTest {

    private Application mApp;
    private KioskServer mServer;
    private CoverManagerStartup mKiosk;

    @BeforeClass
    public static void freshSingletons() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.mountStorage();
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // A test may replace mServer with a restarted server, so at this point the field names the
        // latest one.
        TestSupport.resetSingletons();
        mServer.stop();
    }

    /** The kiosk, with a user, showing the sample magazine's cover. */
    private void launchKiosk() throws Exception {
        // A user must exist before the kiosk opens. The cover list fills in later, so the launch
        // waits for the row tagged with the magazine id.
        DatabaseFacade.initUser(null, mApp, "KQ7M2XPA");
        mKiosk = Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
        TestSupport.waitFor(() -> row() != null);
    }

    private View row() {
        // The row is looked up afresh on every call, so a rebuilt list still yields the current
        // row.
        return mKiosk.findViewById(R.id.cover_list).findViewWithTag("1042");
    }

    private Button button() {
        return (Button) row().findViewById(R.id.cover_download);
    }

    private File file(String name) throws Exception {
        // The folder where the download writes the magazine's files.
        return new File(Paths.getPath(mApp, Paths.PathType.MAGAZINE, "1042"), name);
    }

    /** Runs the main looper's tasks one at a time until the condition holds, so a download goes no further than it. */
    private static void step(Callable<Boolean> condition) throws Exception {
        // Ten seconds in total; the assertion fails the test instead of letting it loop forever.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // An idle looper means the pending work is on another thread, so the loop sleeps
            // briefly and checks again. Otherwise it runs exactly one task and re-checks, so
            // nothing queued after the condition turns true gets to run.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void downloadsAMagazineWithProgressPauseAndResumeThenReadsItOffline() throws Exception {
        launchKiosk();
        assertEquals("Download", button().getText().toString());
        button().performClick();
        ProgressBar progress = (ProgressBar) row().findViewById(R.id.cover_download_progress);
        // Looper tasks stop running as soon as the bar's maximum reaches 3, leaving the download
        // started but held at that point.
        step(() -> progress.getMax() == 3);
        assertEquals("Pause", button().getText().toString());

        // Pausing right after the start must leave page_2.png unwritten.
        button().performClick();
        assertEquals("Resume", button().getText().toString());
        assertFalse(file("page_2.png").exists());
        button().performClick();
        TestSupport.waitFor(() -> row().findViewById(R.id.cover_downloaded).getVisibility() == View.VISIBLE);
        // Once the download completes, the download button goes away and the downloaded marker
        // shows.
        assertEquals(View.GONE, button().getVisibility());
        assertTrue(file("page_1.png").length() > 0 && file("page_2.png").length() > 0);

        // The downloads view then holds a single row, the downloaded magazine, and that row shows
        // the downloaded marker too.
        mKiosk.findViewById(R.id.downloads_button).performClick();
        ViewGroup covers = (ViewGroup) mKiosk.findViewById(R.id.cover_list);
        assertEquals(1, covers.getChildCount());
        assertEquals("Sample Magazine 2/2024", ((TextView) covers.getChildAt(0).findViewById(R.id.cover_title)).getText().toString());
        assertEquals(View.VISIBLE, covers.getChildAt(0).findViewById(R.id.cover_downloaded).getVisibility());

        // offline, the viewer shows the magazine from its downloaded files
        mServer.stop();
        // Both the server and the reported network are gone, so the viewer can only use the local
        // files.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        row().performClick();
        // Tapping the row starts the viewer through an intent. Robolectric records that intent,
        // and the test builds the activity from it.
        MagazineViewerActivity viewer = Robolectric.buildActivity(MagazineViewerActivity.class, shadowOf(mKiosk).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.magazine_pager);
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        DoublePageLayout cover = (DoublePageLayout) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        // The cover page's first element. Its image view receiving a BitmapDrawable shows that a
        // page image was decoded from disk.
        MagazineElement image = (MagazineElement) ((ViewGroup) cover.getChildAt(0)).getChildAt(0);
        TestSupport.waitFor(() -> ((ImageView) image.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }

    /** A download paused for want of a connection is resumed by a tap; once resumed, the next tap pauses it. */
    @Test
    public void aDownloadStoppedOfflineResumesAndThenPauses() throws Exception {
        launchKiosk();
        button().performClick();
        step(() -> "Pause".equals(button().getText().toString()));
        // The active network is kept so it can be restored later.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        mServer.stop();
        // Losing the connection pauses the download with no tap, which the label shows.
        TestSupport.waitFor(() -> "Resume".equals(button().getText().toString()));

        mServer = TestSupport.startServer();
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Each tap flips the label at once, from Resume to Pause and back again.
        button().performClick();
        assertEquals("Pause", button().getText().toString());
        button().performClick();
        assertEquals("Resume", button().getText().toString());
        button().performClick();
        TestSupport.waitFor(() -> row().findViewById(R.id.cover_downloaded).getVisibility() == View.VISIBLE);
    }

    /** Records what a download reports. */
    private static class Progress implements ProgressUpdate {
        /**
         * Stays -1 until the first progress report, so a missing report shows up in the count
         * download returns.
         */
        int total = -1;
        int downloadedSize;
        boolean complete;

        @Override
        public void updateProgress(String magId, int index, int total) {
            // Only the total is kept; the index is not recorded.
            this.total = total;
        }

        @Override
        public void magazineDownloadInterupted(String magId) {
        }

        @Override
        public void magazineDownloadRestarted(String magId) {
        }

        @Override
        public void magazineDownloadComplete(String magId, int downloadedSize) {
            this.downloadedSize = downloadedSize;
            complete = true;
        }
    }

    /** The sample magazine's content with the pages given and the back objects, as stored; its folder emptied. */
    private MagazineContent content(String pages) throws Exception {
        // The back objects sit outside <pages>. The crc is fixed, and pageCount stays 2 whatever
        // pages are passed in.
        String xml = "<magazine magId=\"1042\" ownerId=\"7\" pageCount=\"2\" crc=\"1\"><settings title=\"T\"/><pages>" + pages + "</pages>"
                + "<backObjects><objects><object type=\"image\" filename=\"cover.png\"/></objects></backObjects></magazine>";
        MagazineInterface magazines = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mApp);
        // Inserts on the first call and updates afterwards, so download can run twice in one test.
        if (magazines.select("1042") == null) {
            magazines.insert(1, 0, "1042", xml.getBytes("UTF-8"), 7, 2, 0);
        } else {
            magazines.update(1, 0, "1042", xml.getBytes("UTF-8"), 7, 2);
        }
        MagazineContent content = new MagazineOfflineCheck(mApp).getMagazineXml(false, 0, "1042", 7, 0, 0);
        // Emptying the folder makes every download start with no files, so the count it reports
        // covers everything it fetched.
        Paths.deleteFilesAndFolders(new File(Paths.getPath(mApp, Paths.PathType.MAGAZINE, "1042")));
        return content;
    }

    /** Downloads the sample magazine's files named by the pages' objects and the back objects; returns how many it fetched. */
    private int download(String pages) throws Exception {
        MagazineContent content = content(pages);
        Progress progress = new Progress();
        new MagazineDownload(mApp, "T", "1042", 7, progress, 0).downloadMagazine(content);
        TestSupport.waitFor(() -> progress.complete);
        // cover.png is named only among the back objects, so its presence shows they were fetched.
        assertTrue(file("cover.png").length() > 0);
        return progress.total;
    }

    @Test
    public void theBackObjectsAreDownloadedOnceWhateverThePagesHold() throws Exception {
        String page1 = "<page id=\"1\"><objects><object type=\"image\" filename=\"page_1.png\"/></objects></page>";
        String page2 = "<page id=\"2\"><objects><object type=\"image\" filename=\"page_2.png\"/></objects></page>";
        // Two page images plus cover.png make 3. With pages holding no objects only cover.png is
        // counted, so the back objects are neither skipped nor fetched twice.
        assertEquals(3, download(page1 + page2));
        assertEquals(1, download("<page id=\"1\"/><page id=\"2\"/>"));
    }

    /** A download that lost its connection after its first file goes on, once resumed, with the file that failed. */
    @Test
    public void aResumedDownloadFetchesEachFileOnce() throws Exception {
        Progress progress = new Progress();
        MagazineDownload download = new MagazineDownload(mApp, "T", "1042", 7, progress, 0);
        download.downloadMagazine(content("<page id=\"1\"><objects><object type=\"image\" filename=\"page_1.png\"/>"
                + "<object type=\"image\" filename=\"page_2.png\"/></objects></page>"));
        // Runs the looper only until page_1.png holds data, then cuts the network and the server
        // so that page_2.png fails.
        step(() -> file("page_1.png").length() > 0);
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        mServer.stop();
        // isDownloadPaused turns true once the download notices the failure.
        TestSupport.waitFor(download::isDownloadPaused);

        mServer = TestSupport.startServer();
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        download.resumeDownload("1042");
        TestSupport.waitFor(() -> progress.complete);
        // The expected size is the sum of the three source files. A file fetched twice would push
        // downloadedSize above it, and a skipped one would leave it below.
        long size = 0;
        for (String name : new String[] {"page_1.png", "page_2.png", "cover.png"}) {
            size += TestSupport.dataFile("magazines/7/1042/" + name).length();
        }
        assertEquals(size, progress.downloadedSize);
    }
}
