/*
 * Drives CoverManagerStartup, the kiosk start screen, through Robolectric against the KioskServer
 * and its sample data. It checks what the screen shows as plain text: the list heading, each
 * cover's title with its price or free label, and the category names. Covers, prices and
 * categories arrive in the background, so assertShows polls with waitFor while StartedServices
 * hands started intents to their services. Singletons are cleared before the class and after each
 * test, and each test starts its own server.
 */
package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The kiosk's start screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerStartupTest {

    /**
     * The expected first screen after login: the heading of the first category, then each cover
     * with its price or the free label.
     */
    private static final String NEWS = "News: Production P 3/2024 [Buy 1,79 EUR], Globe Report 3/2024 [Free to read], "
            + "Sample Magazine 2/2024 [Free to read]";

    private Application mApp;
    private KioskServer mServer;
    /**
     * The activity under test; launch replaces it, and the helpers read the activity through it.
     */
    private ActivityController<CoverManagerStartup> mController;
    // the payment service, which gives the store's prices
    private final TestSupport.StartedServices mServices = new TestSupport.StartedServices();

    @BeforeClass
    public static void freshConfig() throws Exception {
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
        TestSupport.resetSingletons();
        mServer.stop();
    }

    private CoverManagerStartup launch(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, so its first loads
        // start here.
        mController = Robolectric.buildActivity(CoverManagerStartup.class, intent).setup();
        return mController.get();
    }

    /** The heading and the covers shown, each with its price or "Free to read". */
    private String shown() {
        CoverManagerStartup activity = mController.get();
        ViewGroup covers = (ViewGroup) activity.findViewById(R.id.cover_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < covers.getChildCount(); i++) {
            View row = covers.getChildAt(i);
            TextView buy = (TextView) row.findViewById(R.id.cover_buy);
            // A row shows the buy button's text while that button is visible, else its free label;
            // "Buy" alone means the button has no amount in it.
            rows.add(text(row, R.id.cover_title) + " [" + (buy.getVisibility() == View.VISIBLE ? buy.getText() : text(row, R.id.cover_free)) + "]");
        }
        // The heading is read from the decor view rather than from the cover list.
        return text(activity.getWindow().getDecorView(), R.id.cover_list_title) + ": " + String.join(", ", rows);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Every poll first hands on service intents, then compares the screen; on timeout,
     * assertEquals reports the last shown text against the expected one instead of a bare timeout.
     */
    private void assertShows(String expected) throws Exception {
        try {
            TestSupport.waitFor(() -> mServices.deliver() && expected.equals(shown()));
        } catch (AssertionError e) {
            assertEquals(expected, shown());
        }
    }

    private String categories() {
        ViewGroup categories = (ViewGroup) mController.get().findViewById(R.id.category_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getChildCount(); i++) {
            names.add(text(categories.getChildAt(i), R.id.name_of_category));
        }
        return String.join(", ", names);
    }

    private View row(String magId) {
        // Rows carry their magazine ID as tag; findViewWithTag gives null for an ID not on screen,
        // and the caller's click then throws.
        return mController.get().findViewById(R.id.cover_list).findViewWithTag(magId);
    }

    private void search(String text) {
        ((EditText) mController.get().findViewById(R.id.search_field)).setText(text);
        mController.get().findViewById(R.id.search_button).performClick();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void launchLogsInAndShowsTheFirstCategory() throws Exception {
        // The statistics event is made while there is no active network, then the network comes
        // back; the test later expects exactly one event imported by the server, so the event has
        // to last until the kiosk is online.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Statistics.getInstance().magazineDownloadedEvent(mApp, "1042", "7");
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // the system's report of the connection, which a receiver gets when it registers
        mApp.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        launch(null);

        assertShows(NEWS);
        assertEquals("News (3), Sport (1)", categories());
        // Login is asynchronous, so the active user exists only after its answer has been stored.
        TestSupport.waitFor(() -> DatabaseFacade.getActiveUser(null, mApp) != null);
        TestSupport.waitFor(() -> mServer.getStatistics().importedEvents.size() == 1);
        // The app must send the C2DM registration intent at launch.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())));
        assertTrue(EasyTracker.getTracker().sentHits.contains("event|launch|tap|list|null"));
    }

    @Test
    public void anotherCategoryShowsItsCovers() throws Exception {
        launch(null);
        assertShows(NEWS);

        ((ViewGroup) mController.get().findViewById(R.id.category_list)).getChildAt(1).performClick();

        assertShows("Sport: Sport Today 3/2024 [Free to read]");
        assertEquals("News (3), Sport (1)", categories());
    }

    @Test
    public void aCategoryListsItsSubCategoriesAndBackTheListAbove() throws Exception {
        launch(null);
        assertShows(NEWS);
        ViewGroup categories = (ViewGroup) mController.get().findViewById(R.id.category_list);

        // The first click replaces the list with News's subcategories, so index 1 in the next
        // click is World, not Sport.
        categories.getChildAt(0).performClick();
        assertEquals("Local (1), World (2)", categories());
        categories.getChildAt(1).performClick();

        assertShows("World: Production P 3/2024 [Buy 1,79 EUR], Globe Report 3/2024 [Free to read]");
        // The first back goes up to the top categories; only the second finishes the activity.
        mController.get().onBackPressed();
        assertEquals("News (3), Sport (1)", categories());
        mController.get().onBackPressed();
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void brandedAppShowsItsOwnCovers() throws Exception {
        // Set before launch, since the screen is built on launch; a branded app shows one
        // magazine's issues and no categories.
        AppConfig.getInstance().setIsBrandedApp(true);

        launch(null);

        assertShows("Production P: Production P 3/2024 [Buy 1,79 EUR], Production P 2/2024 [Buy 2,99 EUR], "
                + "Production P 1/2024 [Buy]");
        assertEquals("", categories());
    }

    @Test
    public void previousIssuesOfACover() throws Exception {
        launch(null);
        assertShows(NEWS);

        row("103").findViewById(R.id.cover_previous_issues).performClick();

        assertShows("Previous issues: Production P 3/2024 [Buy 1,79 EUR], Production P 2/2024 [Buy 2,99 EUR], "
                + "Production P 1/2024 [Buy]");
    }

    @Test
    public void pushedMagazineShowsItsCoverInfo() throws Exception {
        // The external ID in the intent makes the screen show just that magazine; its description
        // ends with 32 pages and 12 MB, the values of its cover info.
        launch(new Intent(mApp, CoverManagerStartup.class).putExtra(CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID, "sport-2001"));

        assertShows("Magazine: Sport Today 3/2024 [Free to read]");
        assertTrue(text(row("2001"), R.id.cover_description).endsWith("/ 32 Pages / 12 MB"));
    }

    @Test
    public void aSecondPushOnTheOpenKioskIsNotReplacedByALateAnswerForTheFirst() throws Exception {
        launch(new Intent(mApp, CoverManagerStartup.class).putExtra(CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID, "sport-2001"));
        assertShows("Magazine: Sport Today 3/2024 [Free to read]");

        // newIntent delivers a second push to the running activity instead of starting a new one.
        mController.newIntent(new Intent(mApp, CoverManagerStartup.class).putExtra(CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID, "globe-1060"));
        assertShows("Magazine: Globe Report 3/2024 [Free to read]");
        // A late cover-info answer for the first push is handed in by hand; the screen must keep
        // showing the second push's magazine.
        CoverItem first = new CoverItem("2001", 8, "Sport Today 3/2024", null, 32, 12, 0, null, null, null, null, null);
        first.setMagazineExternalId("sport-2001");
        mController.get().onCoverInfoDownloadFinished(first);

        assertEquals("Magazine: Globe Report 3/2024 [Free to read]", shown());
    }

    @Test
    public void searchOnlineNeedsThreeCharacters() throws Exception {
        launch(null);
        assertShows(NEWS);

        // Two characters only show a toast; three start the online search.
        search("gl");
        assertEquals(mApp.getString(R.string.search_too_short), ShadowToast.getTextOfLatestToast());
        search("glo");

        assertShows("Found for \"glo\": Globe Report 3/2024 [Free to read]");
    }

    @Test
    public void searchAmongDownloadedMagazines() throws Exception {
        launch(null);
        assertShows(NEWS);
        // The user and download rows are written straight into the database, with cover URLs on
        // the test server, so the downloads list needs no real download.
        DatabaseFacade.initUser(null, mApp, "KQ7M2XPA");
        for (String magId : new String[] {"1042", "2001"}) {
            CoverItem cover = new CoverItem(magId, 7, magId.equals("1042") ? "Sample Magazine 2/2024" : "Sport Today 3/2024",
                    null, 2, 1, 0, null, mServer.getUrlBase() + "/files/7/" + magId + "/cover.png", null, null, null);
            DatabaseFacade.insertDownload(null, mApp, cover, 1);
        }

        mController.get().findViewById(R.id.downloads_button).performClick();
        assertShows("Downloaded: Sample Magazine 2/2024 [Free to read], Sport Today 3/2024 [Free to read]");
        search("sport");

        assertShows("Found for \"sport\": Sport Today 3/2024 [Free to read]");
    }

    @Test
    public void purchasedCoverIsNotForSale() throws Exception {
        DatabaseFacade.initUser(null, mApp, "KQ7M2XPA");
        // A registered purchase for magazine 103 is stored for the active user, so that cover's
        // price turns into the free label.
        DatabaseFacade.addPurchase(null, mApp, "", 9, true, "productionp.issue.2024.03", "", "103");

        launch(null);

        assertShows(NEWS.replace("Buy 1,79 EUR", "Free to read"));
    }

    @Test
    public void offlineTheCategoriesAndCoversLoadedLastAreShown() throws Exception {
        launch(null);
        assertShows(NEWS);
        // The first activity is torn down completely and the server stopped, so the second launch
        // can only show what the first one stored.
        mController.pause().stop().destroy();
        mServer.stop();

        launch(null);

        // Offline, no store price is known, so the buy button shows without an amount.
        assertShows(NEWS.replace(" [Buy 1,79 EUR]", " [Buy]"));
        assertEquals("News (3), Sport (1)", categories());
    }
}
