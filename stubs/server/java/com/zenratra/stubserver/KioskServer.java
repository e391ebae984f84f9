/* Part of the stand-in for the app's kiosk server (stubs/server), which cannot be had here. */
package com.zenratra.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's kiosk server, which cannot be had here: a local HTTP server on 127.0.0.1
 * that answers the app's /clientapi calls from the sample data in stubs/data and keeps its state
 * in memory. Tests start it on a free port; main starts it by hand on port 8765, the address of
 * the app's server_url_base setting. Each area registers its routes on one dispatcher; the
 * statistics area answers the statistics calls (/1.0/api, at statistics_server_url_base).
 */
public class KioskServer {

    private final HttpServer mServer;
    private final StatisticsArea mStatistics = new StatisticsArea();

    private KioskServer(File dataDir, int port) throws IOException {
        AuthArea auth = new AuthArea(dataDir);
        Dispatcher dispatcher = new Dispatcher();
        auth.register(dispatcher);
        new ContentArea(dataDir).register(dispatcher);
        new CoverArea(dataDir, auth).register(dispatcher);
        mStatistics.register(dispatcher);
        new PaymentArea(dataDir, auth).register(dispatcher);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", dispatcher);
        mServer.start();
    }

    /** Starts a server on a free port that serves the data in dataDir. */
    public static KioskServer start(File dataDir) throws IOException {
        return new KioskServer(dataDir, 0);
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String getUrlBase() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The statistics server's part, with what it has received. */
    public StatisticsArea getStatistics() {
        return mStatistics;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Arguments: the data folder (default stubs/data) and the port (default 8765). */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        KioskServer server = new KioskServer(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Kiosk server stand-in at " + server.getUrlBase() + ", data from " + dataDir);
    }
}
