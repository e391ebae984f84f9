package com.zenratra.keosklib;

import android.app.Application;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.AppConfig;

/** The application object. */
public class KeoskApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Builds the config instance before analytics setup; the app's token comes from its
        // setting until one is stored.
        AppConfig config = AppConfig.getInstance(getApplicationContext());
        if (config.getAppToken() == null) {
            config.setAppToken(getString(R.string.app_token));
        }
        // The store and the market come from the app's settings.
        config.setPaymentProvider(Constants.PaymentProvider.valueOf(getString(R.string.payment_provider)));
        config.setDeviceMarketType(getString(R.string.device_market_type));
        config.setIsBrandedApp(getResources().getBoolean(R.bool.branded_app));
        Util.init(this);
        
        /* GA. */
        EasyTracker.getInstance().setContext(getApplicationContext());
        EasyTracker.getTracker().setUseSecure(true); // use https

        OWATracking.getInstance().setEnabled(getResources().getBoolean(R.bool.owa_tracking_enabled));
    }
}
