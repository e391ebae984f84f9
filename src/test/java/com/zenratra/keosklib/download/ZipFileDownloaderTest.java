/*
 * Tests ZipFileDownloader.downloadAndExtract, which fetches a ZIP from the test server, unpacks it
 * into a target folder and reports through an Outcome. The first test compares each extracted file
 * with the matching entry of the source ZIP, to show the file is stored encrypted. The other two
 * check that extraction aborts when the target cannot be a folder, and when an entry's path climbs
 * out of the target. Each test starts its own server, since one of them first builds a custom data
 * folder, and stops it in finally before looking at files.
 */
package com.zenratra.keosklib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.TestSupport.Outcome;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.stubserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipFileDownloaderTest {

    private final File mCacheDir = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Blocks on await, so the caller sees either the finished extraction or its abort message.
     */
    private static Outcome<Object> downloadAndExtract(String path, File target) throws Exception {
        Outcome<Object> outcome = new Outcome<>();
        new ZipFileDownloader().downloadAndExtract(Util.getServerUrlBase() + path, outcome, target);
        return outcome.await();
    }

    @Test
    public void extractsTheIndexZipEncrypted() throws Exception {
        KioskServer server = TestSupport.startServer();
        File target = new File(mCacheDir, "magazine_1042/index");
        try {
            // A null abort means the extraction succeeded.
            assertNull(downloadAndExtract("/files/7/1042/INDEX.zip", target).abort);
        } finally {
            server.stop();
        }

        try (ZipFile zip = new ZipFile(TestSupport.dataFile("magazines/7/1042/INDEX.zip"))) {
            // Two entries are expected, so an empty source ZIP cannot let the loop below pass
            // without checking anything.
            assertEquals(2, zip.size());
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] original = zip.getInputStream(entry).readAllBytes();
                // Each entry's name is used as its path under target.
                File file = new File(target, entry.getName());
                assertFalse(Arrays.equals(original, Files.readAllBytes(file.toPath())));
                assertArrayEquals(original, Util.readBytes(Encryption.decryptInputStream(new FileInputStream(file))));
            }
        }
    }

    @Test
    public void aZipThatCannotBeExtractedAborts() throws Exception {
        KioskServer server = TestSupport.startServer();
        // a file stands where the folder to extract to would be
        File target = new File(mCacheDir, "index");
        // The assertion makes sure this test itself created the blocking file.
        assertTrue(target.createNewFile());
        try {
            assertNotNull(downloadAndExtract("/files/7/1042/INDEX.zip", target).abort);
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusesAnEntryThatWouldLandOutsideItsFolder() throws Exception {
        // a data folder of our own, with a ZIP whose second entry climbs out of the target
        File data = TestSupport.dataFolder();
        new File(data, "magazines/7/1").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "magazines/7/1/INDEX.zip")))) {
            // The first entry is harmless, so the checks below can also show that files written
            // before the refusal are removed.
            for (String name : new String[] {"index_1.png", "../outside.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is just its own name, which is enough to produce a
                // non-empty file.
                zip.write(name.getBytes());
            }
        }
        // Serves the folder just built instead of the default data.
        KioskServer server = TestSupport.startServer(data);
        File target = new File(mCacheDir, "magazine_1/index");
        try {
            // The Outcome is not inspected here; what matters is which files are left afterwards.
            downloadAndExtract("/files/7/1/INDEX.zip", target);
        } finally {
            server.stop();
        }

        // the refused entry aborts the extraction, and the entry written before it goes too
        assertFalse(new File(target, "index_1.png").exists());
        // Resolved against target, ../outside.png would land in target's parent folder,
        // magazine_1.
        assertFalse(new File(target.getParentFile(), "outside.png").exists());
    }
}
