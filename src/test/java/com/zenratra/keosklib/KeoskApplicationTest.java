package com.zenratra.keosklib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.AppConfig;

import de.spring.mobile.oewa.SpringMobileOEWA;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeoskApplicationTest {

    @BeforeClass
    public static void freshConfig() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void startBuildsConfigAndSetsUpTrackers() throws Exception {
        KeoskApplication app = (KeoskApplication) RuntimeEnvironment.getApplication();
        assertSame(AppConfig.getInstance(app), AppConfig.getInstance());
        assertSame(app, EasyTracker.getInstance().getContext());
        assertTrue(EasyTracker.getTracker().getUseSecure());

        // OEWA tracking is switched on from the app's setting.
        SpringMobileOEWA.committed.clear();
        OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_OPENED, "Heft", app);
        TestSupport.waitFor(() -> !SpringMobileOEWA.committed.isEmpty());
    }
}
