/*
 * Exercises ImageDownloader, which fills an ImageView either from a "file:" name in a local
 * directory or from an http URL. It shows a loading drawable meanwhile and a failure drawable on
 * error. Source images are written encrypted, as the downloads store them, and decoded with a
 * sample size set through setInSampleSize. The tests check the resulting bitmap sizes, the memory
 * cache, an image read again after its server is gone, and the failure path. Loading completes
 * after downloadImage returns, so each check first waits for the view's drawable to change.
 */
package com.zenratra.keosklib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.stubserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Two distinct drawable instances, so that assertSame and identity checks can tell which one
     * the view currently holds.
     */
    private final Drawable mLoading = new ColorDrawable(0xff000000);
    private final Drawable mFailed = new ColorDrawable(0xffff0000);

    /** Writes a width x height PNG encrypted to dir/name.png, as the downloads store images. */
    private static void writeEncryptedPng(File dir, String name, int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // The PNG bytes are built in memory first and then passed through the encrypting stream,
        // so the file on disk never holds them in plain form.
        Encryption.encryptInputStream(new ByteArrayInputStream(png.toByteArray()),
                Encryption.getEncryptedOutputStream(new FileOutputStream(new File(dir, name + ".png"))));
    }

    private static Bitmap loadedBitmap(ImageView view) throws Exception {
        // Polls until the placeholder has been replaced by a decoded image. A failure drawable is
        // a ColorDrawable, so it never satisfies this wait.
        TestSupport.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadsAFileNameIntoTheViewAtFullSizeUnlessLargerThanItsTarget() throws Exception {
        File dir = mContext.getCacheDir();
        writeEncryptedPng(dir, "page_1", 40, 30);
        writeEncryptedPng(dir, "page_2", 400, 300);
        ImageDownloader downloader = new ImageDownloader(true, dir, 10, 30, -1, "png");
        // With a 100 by 100 target, page_1 at 40x30 fits and should decode at full size, while
        // page_2 at 400x300 exceeds the target.
        downloader.setInSampleSize(0, true, 100, 100);

        ImageView small = new ImageView(mContext);
        downloader.downloadImage("file:page_1", small, mLoading, mFailed);
        Bitmap bitmap = loadedBitmap(small);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());

        // 300 / 100 gives a sample size of 3, rounded up to 4
        ImageView large = new ImageView(mContext);
        downloader.downloadImage("file:page_2", large, mLoading, mFailed);
        // 400 / 4 = 100, so this width shows the sample size of 4.
        assertEquals(100, loadedBitmap(large).getWidth());

        // the memory cache answers at once
        ImageView again = new ImageView(mContext);
        downloader.downloadImage("file:page_1", again, mLoading, mFailed);
        // The check is assertSame, not equals, and no wait comes before it. The very same Bitmap
        // object must therefore be in the view as soon as downloadImage returns.
        assertSame(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());
    }

    @Test
    public void anImageOverTheMaximumBitmapSizeAloneDecodesAtHalfSize() throws Exception {
        File dir = mContext.getCacheDir();
        // Two pixels over the limit makes the halved width exact in integer arithmetic:
        // (BITMAP_MAX_WIDTH + 2) / 2 = BITMAP_MAX_WIDTH / 2 + 1, as asserted below.
        writeEncryptedPng(dir, "wide", BitmapToolbox.BITMAP_MAX_WIDTH + 2, 10);
        writeEncryptedPng(dir, "page_1", 40, 30);
        ImageDownloader downloader = new ImageDownloader(false, dir, 0, 0, -1, "png");
        // A sample size of 1 and no target, so only the width limit can cause any halving.
        downloader.setInSampleSize(1, false, 0, 0);

        ImageView wide = new ImageView(mContext);
        downloader.downloadImage("file:wide", wide, mLoading, mFailed);
        assertEquals(BitmapToolbox.BITMAP_MAX_WIDTH / 2 + 1, loadedBitmap(wide).getWidth());

        // the next image decodes at the sample size set, 1
        ImageView small = new ImageView(mContext);
        downloader.downloadImage("file:page_1", small, mLoading, mFailed);
        // A width of 40 shows that the halving applied to the oversized image did not carry over
        // to the downloader's later decodes.
        assertEquals(40, loadedBitmap(small).getWidth());
    }

    @Test
    public void loadsAnImageFromTheWebAndKeepsItInTheFileCache() throws Exception {
        // The class has no setup, so this test starts its own server. It stops it in finally, so
        // the second half runs with nothing listening.
        KioskServer server = TestSupport.startServer();
        String url = Util.getServerUrlBase() + "/files/7/1042/page_2.png";
        ImageView view = new ImageView(mContext);
        try {
            new ImageDownloader(false, mContext.getCacheDir(), 0, 0, -1, "png").downloadImage(url, view, mLoading, mFailed);
            // The image served under /files/7/1042/page_2.png is 40 by 30, which this check and
            // the one below assert between them.
            assertEquals(40, loadedBitmap(view).getWidth());
        } finally {
            server.stop();
        }

        // with the server gone, a new downloader reads the image from the cache file
        ImageView again = new ImageView(mContext);
        new ImageDownloader(false, mContext.getCacheDir(), 0, 0, -1, "png").downloadImage(url, again, mLoading, mFailed);
        assertEquals(30, loadedBitmap(again).getHeight());
    }

    @Test
    public void showsTheFailureImageWhenTheFileCannotBeRead() throws Exception {
        ImageDownloader downloader = new ImageDownloader(false, mContext.getCacheDir(), 0, 0, -1, "png");
        ImageView view = new ImageView(mContext);

        downloader.downloadImage("file:missing", view, mLoading, mFailed);

        // Checked before any wait: downloadImage sets the loading drawable at once, and the
        // failure drawable replaces it only later.
        assertSame(mLoading, view.getDrawable());
        TestSupport.waitFor(() -> view.getDrawable() == mFailed);
        // After a failed load, the view is expected to carry no tag.
        assertTrue(view.getTag() == null);
    }
}
