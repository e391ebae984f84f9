/*
 * Exercises the app's login and App ID calls against the test KioskServer. logIn runs
 * Authentificator.authentificate with a listener that records each callback as a string, then
 * waits for at least one callback. The app token in AppConfig decides the server's answer, so
 * tests set the token before logging in. storedAppId reads what a successful login left in shared
 * preferences. A local HttpServer from TestSupport.serve acts as a gateway with a chosen status
 * and body, and send reports how a single API call ended.
 */
package com.zenratra.keosklib.serverapi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthentificatorTest {

    private KioskServer mServer;
    private Context mContext;
    /**
     * Cleared at each logIn. The same list is returned, so callbacks that arrive after the first
     * one still show up in the caller's list.
     */
    private final List<String> mEvents = new ArrayList<>();

    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /** Logs in as the app does and returns the callbacks, each as "name:values". */
    private List<String> logIn(boolean firstLaunch) throws Exception {
        mEvents.clear();
        Authentificator authentificator = new Authentificator();
        // Each callback is recorded as name:values. The expiry link is reduced to whether it is
        // present.
        authentificator.setListener(new Authentificator.AuthentificatorListener() {
            public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
                mEvents.add("expired:" + day(expireDate) + ":" + (expiredLink != null) + ":" + message);
            }

            public void onAppTokenWarning(Date expireDate, String expiredLink, String message) {
                mEvents.add("warning:" + day(expireDate) + ":" + (expiredLink != null) + ":" + message);
            }

            public void onAuthentified(String newAppID) {
                mEvents.add("authentified:" + newAppID);
            }

            public void onAborted(boolean canBeSentAgain, String errorMessage) {
                mEvents.add("aborted:" + canBeSentAgain + ":" + errorMessage);
            }
        });
        // authentificate returns true for the first login of the device and false later; the test
        // passes in which it expects.
        assertEquals(firstLaunch, authentificator.authentificate(mContext));
        // Waits only for the first callback; a login that warns first adds its later callback to
        // the same list.
        TestSupport.waitFor(() -> !mEvents.isEmpty());
        return mEvents;
    }

    private static String day(Date date) {
        // Dates are cut to the day, so comparisons ignore the time of day. The format uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private String storedAppId() {
        // The same preferences file and key the Authentificator uses. The result is null while no
        // App ID has been stored.
        return mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString(Authentificator.APP_ID_KEY, null);
    }

    @Test
    public void logInKeepsTheDeviceUuidAndStoresItsAppId() throws Exception {
        // the app's own token, set at start from its setting
        assertEquals("productionp-app", AppConfig.getInstance().getAppToken());
        List<String> events = logIn(true);
        String appId = storedAppId();
        assertNotNull(appId);
        assertEquals(List.of("authentified:" + appId), events);
        // Kept to show that the next launch reuses this UUID instead of making a new one.
        String uuid = Authentificator.getUUID(mContext);

        // the next launch logs the same device in and gets the same App ID
        assertEquals(List.of("authentified:" + appId), logIn(false));
        assertEquals(uuid, Authentificator.getUUID(mContext));
    }

    @Test
    public void tokenNearItsEndWarnsAndStillLogsIn() throws Exception {
        AppConfig.getInstance().setAppToken("productionp-ending");
        List<String> events = logIn(true);
        // The expected end is ten days from now: 10 × 24 × 3600 × 1000 = 864,000,000 ms, cut to
        // the day.
        String end = day(new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000));
        // The warning comes first, with a link and a message naming the end day.
        assertEquals("warning:" + end + ":true:The contract of this app ends on " + end, events.get(0));
        // Login continues after the warning, so a second event, the authentication, follows.
        TestSupport.waitFor(() -> events.size() == 2);
        assertEquals("authentified:" + storedAppId(), events.get(1));
    }

    @Test
    public void expiredTokenIsRefusedAndStoresNoAppId() throws Exception {
        AppConfig.getInstance().setAppToken("productionp-ended");
        // An expired token gives this single callback and no login.
        assertEquals(List.of("expired:2020-06-30:true:The contract of this app ended on 2020-06-30"), logIn(true));
        assertNull(storedAppId());
    }

    @Test
    public void unknownTokenAndUnreachableServerAbort() throws Exception {
        AppConfig.getInstance().setAppToken("no-such-token");
        // The server's error text is the abort message, and the call is marked as not worth
        // sending again.
        assertEquals(List.of("aborted:false:Unknown app token"), logIn(true));
        assertNull(storedAppId());

        // With the server stopped, the connection is refused. The message begins with the
        // exception's class name, hence startsWith.
        mServer.stop();
        List<String> events = logIn(false);
        assertTrue(events.get(0), events.get(0).startsWith("aborted:false:java.net.ConnectException"));
    }

    @Test
    public void failuresOfAGatewayAbort() throws Exception {
        // a gateway before the server, which answers every call with the status and body set here
        int[] status = {401};
        String[] body = {"{\"error\":\"Not authorised\"}"};
        // The gateway answers every path with the status and body current at the time of the
        // request.
        HttpServer gateway = TestSupport.serve(() -> status[0], path -> body[0]);
        try {
            // The error field of the JSON body becomes the abort message.
            assertEquals(List.of("aborted:false:Not authorised"), logIn(true));
            status[0] = 502;
            body[0] = "<html><body>Bad Gateway</body></html>";
            // A body that is not JSON aborts with a parse failure rather than the gateway's text.
            assertEquals(List.of("aborted:false:Failed to parse response"), logIn(false));

            // attaching and detaching an App ID, answered without a body
            status[0] = 503;
            body[0] = "";
            String uuid = Authentificator.getUUID(mContext);
            // With an empty 503 answer, both calls end in onCallAborted with code 503.
            assertEquals("aborted:503", send(new AttachAppIDApiCall(mContext, uuid, "KQ7M2XPA")));
            assertEquals("aborted:503", send(new DetachAppIDApiCall(mContext, uuid, "KQ7M2XPA")));
        } finally {
            // In finally, so the gateway stops even when an assertion fails.
            gateway.stop(0);
        }
    }

    /** Sends the call and returns how it ended: "finished", "aborted" or "again", with the status code. */
    private <T> String send(AbstractGenericAPICall<T> call) throws Exception {
        // Only the first outcome is returned.
        List<String> outcome = new ArrayList<>();
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<T>() {
            public void onCallFinished(String url, T result, int code) {
                outcome.add("finished:" + code);
            }

            public void onCallAborted(String url, boolean cancelled, int code, String error) {
                outcome.add("aborted:" + code);
            }

            public void onCallNeedsToBeSentAgain(String url) {
                outcome.add("again");
            }
        });
        // The call runs off the test thread, so the test waits until the listener has recorded an
        // outcome.
        call.executeOnThreadPool();
        TestSupport.waitFor(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    @Test
    public void appIdIsValidatedForItsDevice() throws Exception {
        logIn(true);
        String token = AppConfig.getInstance().getAppToken();
        String uuid = Authentificator.getUUID(mContext);
        List<String> results = new ArrayList<>();
        // The first id is this device's own stored App ID; the second is an id that is not
        // attached to this device.
        for (String appId : new String[] {storedAppId(), "KQ7M2XPA"}) {
            AuthentificateAppIDAPICall call = new AuthentificateAppIDAPICall(token, uuid, appId, "1080x1920", "en", "Android%2015");
            call.setAuthentificateAppIDApiCallListener(new AuthentificateAppIDAPICall.AuthentificateAppIDApiCallListener() {
                public void onAppIDInvalid(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("invalid:" + code + ":" + r.getError());
                }

                public void onSuccess(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("success:" + code + ":" + r);
                }

                public void onSuccessWithExpirationWarning(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("warning");
                }

                public void onNotValidated(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("not validated");
                }

                public void onAppTokenInvalid(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("token invalid");
                }

                public void onAppTokenExpired(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("token expired");
                }

                public void onError(String url, AuthentificateAppIDAPICall.AppIDResponse r, int code) {
                    results.add("error");
                }
            });
            call.executeOnThreadPool();
            // Computed before the wait, so each round waits for exactly one more result; a local
            // variable is needed because the lambda can only capture an effectively final value.
            int expected = results.size() + 1;
            TestSupport.waitFor(() -> results.size() == expected);
        }
        // this device's App ID passes without a body; another device's is refused
        assertEquals(List.of("success:204:null", "invalid:404:App ID not attached to this device"), results);
    }
}
