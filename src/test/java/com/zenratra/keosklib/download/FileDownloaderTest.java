/*
 * Checks FileDownloader against a local test server that is started before each test and stopped
 * after it. A file fetched with default settings is stored encrypted, and one fetched after
 * setMustNotEncrypt(true) is stored as the plain bytes. A missing file yields an abort message and
 * leaves no file behind. Every download goes through the download helper, which blocks on an
 * Outcome until the downloader reports back.
 */
package com.zenratra.keosklib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.TestSupport.Outcome;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private KioskServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds the URL under the server's /files/7/1042/ folder and passes the Outcome as the
     * callback. await() turns the asynchronous download into a blocking call, so the assertions
     * run only after it has finished or aborted. basename is the name written inside dir, and it
     * need not match the remote name.
     */
    private static Outcome<Object> download(FileDownloader downloader, String name, File dir, String basename) throws Exception {
        Outcome<Object> outcome = new Outcome<>();
        downloader.downloadFile(Util.getServerUrlBase() + "/files/7/1042/" + name, outcome, dir, basename);
        return outcome.await();
    }

    @Test
    public void storesTheFileEncryptedOrPlainWhenSwitchedOffAndNothingForAMissingOne() throws Exception {
        byte[] original = Files.readAllBytes(TestSupport.dataFile("magazines/7/1042/page_1.png").toPath());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "magazine_1042");
        FileDownloader downloader = new FileDownloader();

        assertNull(download(downloader, "page_1.png", dir, "page_1.png").abort);
        File encrypted = new File(dir, "page_1.png");
        // The stored bytes must differ from the source yet decrypt back to it. Checking both
        // catches a store that skipped encryption as well as one that damaged the data.
        assertFalse(Arrays.equals(original, Files.readAllBytes(encrypted.toPath())));
        assertArrayEquals(original, Util.readBytes(Encryption.decryptInputStream(new FileInputStream(encrypted))));

        // The same downloader is reused, so this flag also holds for the missing-file case below.
        downloader.setMustNotEncrypt(true);
        download(downloader, "page_1.png", dir, "plain.png");
        assertArrayEquals(original, Files.readAllBytes(new File(dir, "plain.png").toPath()));

        String abort = download(downloader, "page_9.png", dir, "page_9.png").abort;
        // The abort text is also the assertion message, so a failure shows what was actually
        // reported.
        assertTrue(abort, abort.contains("HTTP 404"));
        assertFalse(new File(dir, "page_9.png").exists());
    }
}
