package com.zenratra.keosklib.serverapi.appid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppIDApiCallTest {

    /** The App ID of another device in the sample data (stubs/data/devices.json). */
    private static final String OTHER_APP_ID = "KQ7M2XPA";

    private KioskServer mServer;
    private Context mContext;
    private String mUuid;

    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void logIn() throws Exception {
        mServer = TestSupport.startServer();
        mContext = RuntimeEnvironment.getApplication();
        logInAppId();
        mUuid = Authentificator.getUUID(mContext);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestSupport.resetSingletons();
    }

    /** Logs this device in and returns the App ID the server has for it. */
    private String logInAppId() throws Exception {
        List<String> appIds = new ArrayList<>();
        Authentificator authentificator = new Authentificator();
        authentificator.setListener(new Authentificator.AuthentificatorListener() {
            public void onAppTokenExpired(Date d, String l, String m) {}
            public void onAppTokenWarning(Date d, String l, String m) {}
            public void onAuthentified(String newAppID) {
                appIds.add(newAppID);
            }
            public void onAborted(boolean again, String message) {}
        });
        authentificator.authentificate(mContext);
        TestSupport.waitFor(() -> !appIds.isEmpty());
        return appIds.get(0);
    }

    /** Runs a call and returns its one callback as "finished:status" or "aborted:cancelled:status:message". */
    private static <T> String run(AbstractGenericAPICall<T> call, List<T> results) throws Exception {
        List<String> outcome = new ArrayList<>();
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<T>() {
            public void onCallFinished(String url, T result, int statusCode) {
                results.add(result);
                outcome.add("finished:" + statusCode);
            }

            public void onCallAborted(String url, boolean cancelled, int statusCode, String message) {
                outcome.add("aborted:" + cancelled + ":" + statusCode + ":" + message);
            }

            public void onCallNeedsToBeSentAgain(String url) {
                outcome.add("again");
            }
        });
        call.executeOnThreadPool();
        TestSupport.waitFor(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    @Test
    public void attachAnAppIdAndDetachItAgain() throws Exception {
        List<AttachAppIDApiCall.AttachAppIDResponse> attached = new ArrayList<>();
        assertEquals("finished:204", run(new AttachAppIDApiCall(mContext, mUuid, OTHER_APP_ID), attached));
        assertTrue(attached.get(0).isSuccess());
        // the server now logs this device in with the attached App ID
        assertEquals(OTHER_APP_ID, logInAppId());

        List<DetachAppIDApiCall.DetachAppIDResponse> detached = new ArrayList<>();
        assertEquals("finished:200", run(new DetachAppIDApiCall(mContext, mUuid, OTHER_APP_ID), detached));
        assertEquals(mUuid, detached.get(0).getUdid());
        String newAppId = detached.get(0).getKey();
        assertNotEquals(OTHER_APP_ID, newAppId);
        assertEquals(newAppId, logInAppId());
    }

    @Test
    public void unknownOrForeignAppIdsAndUnknownTokensAreRefused() throws Exception {
        assertEquals("aborted:false:404:Unknown App ID",
                run(new AttachAppIDApiCall(mContext, mUuid, "NOSUCHID"), new ArrayList<>()));
        assertEquals("aborted:false:404:App ID not attached to this device",
                run(new DetachAppIDApiCall(mContext, mUuid, OTHER_APP_ID), new ArrayList<>()));

        // calls made with a context carry the app's token, which the server checks
        AppConfig.getInstance().setAppToken("no-such-token");
        assertEquals("aborted:false:403:Unknown app token",
                run(new AttachAppIDApiCall(mContext, mUuid, OTHER_APP_ID), new ArrayList<>()));
    }
}
