package com.zenratra.keosklib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.stubserver.KioskServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the tests share: a fresh app configuration per test and waiting for background work. */
public final class TestSupport {

    private TestSupport() {}

    /** Robolectric builds a new Application per test; the singletons must not keep the old one. */
    public static void resetSingletons() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field database = DatabaseManager.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        database.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The device's external storage, where the app keeps its content, as a device has it. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the kiosk server stand-in on a free port, with the sample data, and points the app (and its statistics) at it. */
    public static KioskServer startServer() throws IOException {
        KioskServer server = KioskServer.start(new File(System.getProperty("stubs.data")));
        System.setProperty("keosk.server.url", server.getUrlBase());
        System.setProperty("keosk.statistics.url", server.getUrlBase());
        return server;
    }

    /** A file of the stand-in's sample data, e.g. "magazines/7/1042/content.xml". */
    public static File dataFile(String path) {
        return new File(System.getProperty("stubs.data"), path);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the outcome of a download: its data, or the message it aborted with. */
    public static class Outcome<T> extends BaseDataDownloadListener<T> {
        public T data;
        public String abort;
        private boolean mDone;

        @Override
        public void onDownloadComplete(T result, boolean fromMemoryCache) {
            data = result;
            mDone = true;
        }

        @Override
        public void onDownloadAbort(boolean cancelled, String errorMessage) {
            abort = errorMessage;
            mDone = true;
        }

        /** Waits for the download to end; returns this. */
        public Outcome<T> await() throws Exception {
            waitFor(() -> mDone);
            return this;
        }
    }
}
