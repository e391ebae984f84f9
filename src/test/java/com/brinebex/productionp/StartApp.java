package com.brinebex.productionp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenratra.keosklib.KeoskApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: starts the app as a user would and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(KeoskApplication.class, app.getClass());
        System.out.println("Started " + app.getString(R.string.app_name) + " (" + app.getPackageName() + ")");
    }
}
