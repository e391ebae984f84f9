package com.zenratra.keosklib;

import android.app.Application;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.AppConfig;

/** The application object. */
public class KeoskApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Only builds the config instance here, before analytics setup; the returned object is
        // ignored.
        AppConfig.getInstance(getApplicationContext());
        
        /* GA. */
        EasyTracker.getInstance().setContext(getApplicationContext());
        EasyTracker.getTracker().setUseSecure(true); // use https

        OWATracking.getInstance().setEnabled(getResources().getBoolean(R.bool.owa_tracking_enabled));
    }
}
