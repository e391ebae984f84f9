/*
 * Checks that CoverTasksService reports each call to its own callback when the server's first
 * answer has to be sent again. The server answers every path first with an empty body, then with
 * one cover. Listener calls are caught by a dynamic proxy that records method names in order, and
 * next() waits for the oldest and removes it. The last test instead answers "null" on every path
 * and expects the search to abort.
 */
package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The cover service's calls that the server asks to send again. */
@RunWith(RobolectricTestRunner.class)
public class CoverTasksServiceTest {

    private final List<String> mCallbacks = new ArrayList<>();
    private CoverTasksService mService;
    private HttpServer mServer;

    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        // a server that answers each path first with an empty body (send again), then with one cover
        Set<String> seen = new HashSet<>();
        // seen.add is true only the first time a path is asked, so the first answer per path has
        // no body and every later one carries the one-cover JSON list.
        mServer = TestSupport.serve(() -> 200, path -> seen.add(path) ? "" : "[{\"magazine_id\":\"5\",\"magazine_title\":\"Retried Issue\"}]");
        mService = Robolectric.setupService(CoverTasksService.class);
        // The proxy answers equals by identity and records every other method by name, returning
        // null.
        mService.addListener((CoverTasksService.CoverTasksListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CoverTasksService.CoverTasksListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    mCallbacks.add(method.getName());
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        // stop(0) shuts the server down at once without waiting for open exchanges.
        mServer.stop(0);
    }

    private String next() throws Exception {
        // Waits up to ten seconds for a callback, then takes the oldest, so each assert sees
        // callbacks in the order they came.
        TestSupport.waitFor(() -> !mCallbacks.isEmpty());
        return mCallbacks.remove(0);
    }

    @Test
    public void resentCallsReportToTheirOwnCallbacks() throws Exception {
        mService.downloadPreviousIssuesCovers("group", 0, 0);
        assertEquals("onPreviousIssuesDownloadFinished", next());
        mService.downloadCoverInfo("magazine");
        assertEquals("onCoverInfoDownloadFinished", next());
        mService.downloadShowroomCovers("customer", "password", 0, 0, null);
        assertEquals("onShowroomDownloadFinished", next());
        CategoryItem category = new CategoryItem();
        category.setCategoryId(3);
        // The category's ID is set, so the search is sent for category 3.
        mService.searchCovers("retried", false, category);
        assertEquals("onSearchFinished", next());
    }

    @Test
    public void resentBrandedSearchIsSearched() throws Exception {
        // Branded, with a null category: the search still has to reach the server and finish.
        AppConfig.getInstance().setIsBrandedApp(true);
        mService.searchCovers("retried", false, null);
        assertEquals("onSearchFinished", next());
    }

    @Test
    public void searchOfACategoryWithoutCoverListIsAborted() throws Exception {
        // all covers are free, and the category answers with no list
        AppConfig.getInstance().setPaymentProvider(PaymentProvider.ALL_FREE);
        // The first server is replaced by one on a new port; serve points the server URL property
        // at it.
        mServer.stop(0);
        mServer = TestSupport.serve(() -> 200, path -> "null");
        CategoryItem category = new CategoryItem();
        category.setCategoryId(4);
        mService.searchCovers("retried", false, category);
        // With every cover free and the category answering "null", the search has no list and must
        // abort.
        assertEquals("onSearchAborted", next());
    }
}
