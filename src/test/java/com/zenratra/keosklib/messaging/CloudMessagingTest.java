package com.zenratra.keosklib.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenratra.keosklib.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Registering for push messages with the device's GCM side. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private Application mApplication;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mApplication = RuntimeEnvironment.getApplication();
    }

    @Test
    public void setupRegistersTheApp() {
        CloudMessaging.setup(mApplication);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> registrations = registrations();
        assertEquals(1, registrations.size());
        assertEquals(mApplication.getPackageName(), registrations.get(0).getPackage());
        assertNotNull(registrations.get(0).getStringExtra("registration_id"));
    }

    @Test
    public void offlineSetupRegistersNothing() {
        shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CloudMessaging.setup(mApplication);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(registrations().isEmpty());
    }

    private List<Intent> registrations() {
        List<Intent> registrations = new ArrayList<>();
        for (Intent intent : shadowOf(mApplication).getBroadcastIntents()) {
            if (REGISTRATION.equals(intent.getAction())) {
                registrations.add(intent);
            }
        }
        return registrations;
    }
}
