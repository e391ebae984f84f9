/*
 * Checks how Paths lays out folders under the app's external files directory, creates folders with
 * a .nomedia marker, counts their contents and deletes them recursively. Also checks the error for
 * a null context and the Boolean transform that CustomBooleanMatcher returns.
 */
package com.zenratra.keosklib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zenratra.keosklib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PathsTest {

    @Test
    public void buildsLayoutCountsAndDeletes() throws Exception {
        TestSupport.mountStorage();
        Context context = RuntimeEnvironment.getApplication();
        String root = context.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(root, Paths.getPath(context, Paths.PathType.APP_ROOT, null));
        assertEquals(root + "/covers", Paths.getPath(context, Paths.PathType.COVERS, null));
        // Magazine folders are named "magazine_" plus the id, with index and thumbnail folders
        // inside.
        assertEquals(root + "/magazine_42/index", Paths.getPath(context, Paths.PathType.MAG_INDEX, "42"));
        String thumbnails = Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, "42");
        assertEquals(root + "/magazine_42/thumbnail", thumbnails);

        File folder = Paths.createFolder(thumbnails);
        assertTrue(new File(folder, ".nomedia").exists());
        new FileOutputStream(new File(folder, "page_1")).close();
        new File(folder, "sub").mkdir();
        // The folder holds .nomedia, page_1 and sub, yet the count is 2, so .nomedia is left out.
        assertEquals(2, Paths.getFolderContentCount(folder));

        File magazine = new File(Paths.getPath(context, Paths.PathType.MAGAZINE, "42"));
        // Deleting the magazine folder must also remove its non-empty thumbnail subfolder.
        Paths.deleteFilesAndFolders(magazine);
        assertFalse(magazine.exists());
    }

    @Test(expected = Paths.MediaNotMountedException.class)
    public void noContextIsNotMounted() throws Exception {
        // A null context is reported as unmounted media.
        Paths.getPath(null, Paths.PathType.APP_ROOT, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void customBooleanMatcherReadsOneAndTrue() throws Exception {
        org.simpleframework.xml.transform.Transform<Boolean> transform =
                (org.simpleframework.xml.transform.Transform<Boolean>) new CustomBooleanMatcher().match(Boolean.class);
        // Reading accepts "1" and "true" in any case; anything else, even "yes", reads as false.
        // Writing gives "true".
        assertTrue(transform.read("1"));
        assertTrue(transform.read("TRUE"));
        assertFalse(transform.read("0"));
        assertFalse(transform.read("yes"));
        assertEquals("true", transform.write(true));
    }
}
