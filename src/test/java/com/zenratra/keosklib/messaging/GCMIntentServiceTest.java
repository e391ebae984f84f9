/*
 * Checks that the app registers for push messages only when online and turns a received push
 * message into a notification. The test plays the Android system: it broadcasts a GCM receive
 * intent to the app, then takes the service start that the app's receiver asked for and runs
 * GCMIntentService with that intent. The steps in push must run in this order, because the
 * notification exists only after the service has run: broadcast, then runService, then reading
 * slot 0 of NotificationManager. Both helpers share mApp.
 */
package com.zenratra.keosklib.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.stackmob.sdk.api.StackMob;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Registering for push messages, and a push message, as GCM delivers it, becoming a notification. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private Application mApp;

    /**
     * Runs once before any test. Together with tearDown, TestSupport.resetSingletons therefore
     * runs before the first test and after each test.
     */
    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() {
        // This is the Robolectric application. Broadcasts, started services and system services
        // are all read through it.
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Runs the service that the app's receiver starts for a GCM broadcast; returns the intent it was given. */
    private Intent runService() throws Exception {
        // The receiver may start the service later, so the test waits until a start is queued.
        // peekNextStartedService leaves the start in the queue, and the following
        // getNextStartedService removes it, so the next call sees the next start.
        TestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent intent = shadowOf(mApp).getNextStartedService();
        // create() must come before startCommand. The flags are 0 and the start id is 1, which is
        // the first start of this service instance.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Broadcasts the message to the app and runs the service the receiver starts; returns the notification shown. */
    private Notification push(String... extras) throws Exception {
        // The package and the category both name the app, so the message reaches only this app's
        // receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName())
                .addCategory(mApp.getPackageName());
        // Extras are read as key/value pairs: push("title", "New%20issue") puts title =
        // New%20issue. With an odd count, extras[i + 1] throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        mApp.sendBroadcast(message);
        runService();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after the service returns, so the test waits for id 0.
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
        Notification notification = shadowOf(notifications).getNotification(0);
        // Cancelling clears slot 0 for the next push. Otherwise the next wait would return at once
        // with this notification.
        notifications.cancelAll();
        return notification;
    }

    @Test
    public void onlyOnlineTheAppRegistersAndHandsItsRegistrationIdToStackMob() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, CloudMessaging.setup must not start the registration service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CloudMessaging.setup(mApp);
        // The condition is already true, so this only gives TestSupport.waitFor its single pass
        // before the check that nothing was started.
        TestSupport.waitFor(() -> true);
        assertNull(shadowOf(mApp).peekNextStartedService());

        // Cleared so that the equality below sees only the token from this registration.
        StackMob.pushTokens.clear();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        CloudMessaging.setup(mApp);
        Intent registration = runService();
        TestSupport.waitFor(() -> !StackMob.pushTokens.isEmpty());
        // Exactly one token is expected: the registration_id that the service was started with,
        // mapped to "user".
        assertEquals(Collections.singletonMap(registration.getStringExtra("registration_id"), "user"), StackMob.pushTokens);
    }

    @Test
    public void messageOpensTheKioskOnTheMagazineItNames() throws Exception {
        // This first message is replaced by the next one, so the checks below show that only the
        // later message's extras are used.
        push("message", "Production%20P%202%2F2024%20is%20out", CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID, "productionp-2024-02");
        Notification notification = push("title", "New%20issue", "message", "Production%20P%203%2F2024%20is%20out",
                CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID, "productionp-2024-03");

        // The extras are URL-encoded and the notification shows them decoded: %20 becomes a space
        // and %2F becomes "/".
        assertEquals("New issue", shadowOf(notification).getContentTitle());
        assertEquals("Production P 3/2024 is out", shadowOf(notification).getContentText());
        // The saved intent of contentIntent is what opening the notification starts.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(CoverManagerStartup.class.getName(), opened.getComponent().getClassName());
        assertEquals("productionp-2024-03", opened.getStringExtra(CoverManagerStartup.EXTRA_MAGAZINE_EXTERNAL_ID));
    }

    @Test
    public void messageNamingAnAppOpensItsStorePage() throws Exception {
        // This message has no title extra, so the title asserted below is not taken from the
        // message.
        Notification notification = push("message", "Production%20P%203%2F2024%20is%20out", "packageName", "com.brinebex.productionp");

        assertEquals("Production P", shadowOf(notification).getContentTitle());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.brinebex.productionp", opened.getDataString());
    }
}
