/*
 * Helpers shared by the Robolectric tests: clearing static singletons so each test gets its new
 * Application, mounting external storage, starting a local HTTP server and pointing the app at it
 * through system properties, logging the device in, and polling the main looper until background
 * work reports back. waitFor is the hub, and logIn, Outcome.await and StartedServices.deliver all
 * rely on it. Callbacks posted to the main looper run only while a test is inside waitFor or idles
 * the looper itself. The server URLs live in JVM-wide system properties, so the most recent call
 * to startServer or serve decides which server they name.
 */
package com.zenratra.keosklib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;
import com.sun.net.httpserver.HttpServer;
import com.zenratra.stubserver.KioskServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.IntSupplier;

/** What the tests share: a fresh app configuration per test and waiting for background work. */
public final class TestSupport {

    /**
     * Only static helpers and nested types; the private constructor blocks instances.
     */
    private TestSupport() {}

    /** Robolectric builds a new Application per test; the singletons must not keep the old one. */
    public static void resetSingletons() throws Exception {
        // The mInstance fields are private, so they are cleared through reflection; if a class
        // renames its field, this throws NoSuchFieldException and every test calling it fails in
        // setup.
        Field instance = AppConfig.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field database = DatabaseManager.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        database.set(null, null);
        // LocalBroadcastManager's static instance keeps the Context it was first made with and the
        // receivers registered on it, so it is cleared as well.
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
        // The sample data folder comes from the stubs.data system property; if that is unset,
        // getProperty returns null and the File constructor throws NullPointerException.
        return startServer(new File(System.getProperty("stubs.data")));
    }

    /** Starts the kiosk server stand-in on a free port, with the data folder given, and points the app (and its statistics) at it. */
    public static KioskServer startServer(File data) throws IOException {
        KioskServer server = KioskServer.start(data);
        // The server URL and the statistics URL get the same base, so one server answers both
        // content and statistics calls.
        System.setProperty("keosk.server.url", server.getUrlBase());
        System.setProperty("keosk.statistics.url", server.getUrlBase());
        return server;
    }

    /** Starts a server on a free port of 127.0.0.1 in the kiosk server's place, answering each call with the status and the body (for its path) given; an empty body is sent as none. */
    public static HttpServer serve(IntSupplier status, Function<String, String> body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below through getAddress; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body depends only on the request path, so the function can answer differently
            // per path; it must not return null or getBytes throws.
            byte[] bytes = body.apply(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // In HttpServer a length of -1 means no body and 0 would mean a chunked body, so an
            // empty string is sent as a bodyless response, e.g. status 200 with length -1.
            exchange.sendResponseHeaders(status.getAsInt(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Only the server URL is changed here, so the statistics URL keeps whatever value it
        // already had.
        System.setProperty("keosk.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Makes a test's own data folder for the stand-in, "data" in the app's cache folder, with the sample data's tokens.json and devices.json; returns it. */
    public static File dataFolder() throws IOException {
        // The folder lies in the current Application's cache folder; Files.copy without options
        // throws FileAlreadyExistsException, so a second call on the same folder fails.
        File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data");
        data.mkdirs();
        for (String name : new String[] {"tokens.json", "devices.json"}) {
            Files.copy(dataFile(name).toPath(), new File(data, name).toPath());
        }
        return data;
    }

    /** A file of the stand-in's sample data, e.g. "magazines/7/1042/content.xml". */
    public static File dataFile(String path) {
        return new File(System.getProperty("stubs.data"), path);
    }

    /** Logs this device in on the server, as the app does at start, and returns the App ID the server has for it. */
    public static String logIn(Context context) throws Exception {
        // The listener appends every App ID it is given; waitFor polls until the first arrives,
        // and only that first one is returned.
        List<String> appIds = new ArrayList<>();
        Authentificator authentificator = new Authentificator();
        authentificator.setListener(new Authentificator.AuthentificatorListener() {
            public void onAppTokenExpired(Date d, String l, String m) {}
            public void onAppTokenWarning(Date d, String l, String m) {}
            public void onAuthentified(String newAppID) { appIds.add(newAppID); }
            public void onAborted(boolean again, String message) {}
        });
        // Authentication runs in the background and reports through the listener; the other
        // callbacks do nothing, so a failed login shows up only as the ten-second timeout in
        // waitFor.
        authentificator.authentificate(context);
        waitFor(() -> !appIds.isEmpty());
        return appIds.get(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 000 ms from now; the condition is checked before every idle, so a
        // condition already true returns after just the final idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs the callbacks that background threads posted to the main looper; the 5
            // ms sleep gives those threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after the condition holds, so work queued by the same step that made it
        // true runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays Android for the services the app starts: each is created on its first intent and handed every intent sent to it. */
    public static class StartedServices {
        /**
         * Service instances by class name, so later intents reach the same object; mStartId counts
         * across all services, giving each onStartCommand a new start ID, 1, 2, 3 and so on.
         */
        private final Map<String, Service> mServices = new HashMap<>();
        private int mStartId;

        /** Hands on the intents started since the last call; returns true, to be used inside waitFor. */
        public boolean deliver() throws Exception {
            // getNextStartedService takes the queued start intents one by one and gives null when
            // none is left; each intent needs an explicit component, or getComponent() is null and
            // this throws.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!mServices.containsKey(name)) {
                    // buildService(...).create() runs onCreate once, the first time a class is
                    // seen; services are never destroyed here.
                    mServices.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
                }
                mServices.get(name).onStartCommand(intent, 0, ++mStartId);
            }
            // Always true, so in "deliver() && check" the check still runs and intents are handed
            // on at every poll.
            return true;
        }
    }

    /** Collects the outcome of a download: its data, or the message it aborted with. */
    public static class Outcome<T> extends BaseDataDownloadListener<T> {
        /**
         * A completed download sets data, an aborted one sets abort; either callback sets mDone,
         * which await polls.
         */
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
            // waitFor pumps the main looper, so listener calls posted there get to run; it throws
            // AssertionError after ten seconds.
            waitFor(() -> mDone);
            return this;
        }
    }
}
