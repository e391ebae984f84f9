/*
 * Checks that AppConfig settings reach the "AppConfigPreferences" shared preferences and are read
 * back by a new instance after the singletons are reset. The device market type is the exception:
 * it is not read back. Also covers an unknown market type and the no-argument getInstance called
 * before any context was given.
 */
package com.zenratra.keosklib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.payment.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsPersistAcrossInstancesAndMarketTypeDoesNot() throws Exception {
        AppConfig config = AppConfig.getInstance(mContext);
        config.setPaymentProvider(Constants.PaymentProvider.values()[0]);
        config.setAppToken("token-1");
        // Setting null after "token-1" leaves "token-1" stored, as the later reads show.
        config.setAppToken(null);
        config.setIsInKeosk(true);
        config.setIsBrandedApp(true);
        config.setGoogleAnalyticsOptOut(true);
        // A lowercase market name is matched to the AMAZON constant.
        config.setDeviceMarketType("amazon");
        assertEquals(AppConfig.DeviceMarketType.AMAZON, config.getDeviceMarketType());

        TestSupport.resetSingletons();
        AppConfig again = AppConfig.getInstance(mContext);
        assertEquals(Constants.PaymentProvider.values()[0], again.getPaymentProvider());
        assertEquals("token-1", again.getAppToken());
        assertTrue(again.isInKeosk());
        assertTrue(again.isBrandedApp());
        assertTrue(again.isGoogleAnalyticsOptOut());
        // The new instance has no market type, so it was never persisted.
        assertNull(again.getDeviceMarketType());

        SharedPreferences prefs = mContext.getSharedPreferences("AppConfigPreferences", Context.MODE_PRIVATE);
        // The token is read straight from the preferences file to show where it is kept.
        assertEquals("token-1", prefs.getString("AppTokenKey", null));
    }

    @Test
    public void unknownMarketTypeAndUninitialisedConfig() throws Exception {
        AppConfig config = AppConfig.getInstance(mContext);
        // A name with no matching constant yields null, not an exception.
        config.setDeviceMarketType("nokia");
        assertNull(config.getDeviceMarketType());
        // Nothing set the branded flag in this test, so it reads false.
        assertFalse(config.isBrandedApp());

        TestSupport.resetSingletons();
        try {
            AppConfig.getInstance();
            // Reached only if no exception was thrown, which fails the test.
            throw new AssertionError("expected AppConfigInitException");
        } catch (AppConfig.AppConfigInitException expected) {
            // getInstance() needs a context first
        }
    }
}
