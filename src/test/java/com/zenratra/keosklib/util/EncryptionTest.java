package com.zenratra.keosklib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenFileDiffersAndReadsBack() throws Exception {
        byte[] plain = "%PDF-1.4 magazine page one".getBytes("UTF-8");
        File file = folder.newFile("page.pdf");
        Encryption.encryptInputStream(new ByteArrayInputStream(plain), Encryption.getEncryptedOutputStream(new FileOutputStream(file)));

        byte[] onDisk = Files.readAllBytes(file.toPath());
        assertEquals(plain.length, onDisk.length);
        assertFalse(Arrays.equals(plain, onDisk));

        InputStream in = Encryption.decryptInputStream(new FileInputStream(file));
        assertArrayEquals(plain, in.readAllBytes());
        in.reset();
        assertArrayEquals(plain, in.readAllBytes());

        File out = folder.newFolder("out");
        assertEquals(out.getPath(), Encryption.decryptPdf(folder.getRoot().getPath(), "page.pdf", out.getPath(), "decoded.pdf"));
        assertArrayEquals(plain, Files.readAllBytes(new File(out, "decoded.pdf").toPath()));
        assertEquals(null, Encryption.decryptPdf(folder.getRoot().getPath(), "missing.pdf", out.getPath(), "x.pdf"));
    }
}
