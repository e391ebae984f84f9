/*
 * Checks how a PDF placed as an image on the cover is stored, rendered, cached and unloaded. setUp
 * resets singletons, writes a five-page magazine whose cover holds doc.pdf scaled to half, and
 * starts the server on that folder. It also registers mRenders with MuPDFCore, which counts
 * partial renders in mPatches and whole-page renders in mPreviews; tearDown removes the listener
 * and stops the server. open starts the viewer and waits until the element shows a preview bitmap.
 * preview and pageView find the element's image and renderer children, and decrypted lists the
 * plain copies in the app's files folder.
 */
package com.zenratra.keosklib.viewer.elements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.magelements.MuPDFCore;
import com.zenratra.keosklib.magelements.MuPDFPageView;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.viewer.MagazineViewerActivity;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** A PDF on the cover of a five-page magazine, [1][2,3][4,5], in the viewer, served by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MagazineElementPDFTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Incremented from render callbacks and read by the test, so atomic counters are used.
     */
    private final AtomicInteger mPatches = new AtomicInteger();
    private final AtomicInteger mPreviews = new AtomicInteger();
    /** Hears every render the native side delivers. */
    private final MuPDFCore.MuPDFCoreRenderingListener mRenders = new MuPDFCore.MuPDFCoreRenderingListener() {
        @Override
        public void onRenderingFinished(int docID, int taskID, Bitmap bm, int viewWidth, int viewHeight, int x, int y,
                int width, int height, float scale, boolean isTransparentPDF) {
            mPatches.incrementAndGet();
        }

        @Override
        public void onRenderingEntireFinished(int docID, int taskID, Bitmap bm) {
            mPreviews.incrementAndGet();
        }
    };
    private KioskServer mServer;
    private MagazineViewerActivity mViewer;
    private ViewPager mPager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.mountStorage();
        File data = TestSupport.dataFolder();
        // Owner 7 and id 3001, matching the extras that open passes.
        File magazine = new File(data, "magazines/7/3001");
        magazine.mkdirs();
        Files.copy(TestSupport.dataFile("page.pdf").toPath(), new File(magazine, "doc.pdf").toPath());
        // scaleX and scaleY of 50 place the PDF at half size; page 1 allows animation, and the
        // first test expects rendering to follow the cover's animation.
        Files.write(new File(magazine, "content.xml").toPath(), ("<magazine magId=\"3001\" ownerId=\"7\" pageCount=\"5\" crc=\"1\">"
                + "<settings title=\"PDF\" pageWidth=\"100\" pageHeight=\"150\" startsWith2Pages=\"0\" animation=\"fade\"/><pages>"
                + "<page id=\"1\" allowAnimation=\"1\"><objects><object type=\"image\" scaleX=\"50\" scaleY=\"50\" alpha=\"100\" filename=\"doc.pdf\"/></objects></page>"
                + "<page id=\"2\"/><page id=\"3\"/><page id=\"4\"/><page id=\"5\"/></pages></magazine>").getBytes("UTF-8"));
        mServer = TestSupport.startServer(data);
        // Registered before any viewer opens, so no render during the test goes uncounted.
        MuPDFCore.addListener(mRenders);
    }

    @After
    public void tearDown() {
        // The listener set in MuPDFCore is static, so leaving mRenders in it would count renders
        // from later tests.
        MuPDFCore.removeListener(mRenders);
        mServer.stop();
    }

    /** Opens the magazine and returns its PDF element once its preview is shown. */
    private MagazineElement open() throws Exception {
        Intent intent = new Intent(mContext, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, "3001")
                .putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, 7);
        mViewer = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup().get();
        mPager = (ViewPager) mViewer.findViewById(R.id.magazine_pager);
        TestSupport.waitFor(() -> mPager.getChildCount() > 0);
        // The pager's first child holds the cover's DoublePageLayout; the first child of its first
        // page view is the PDF element.
        DoublePageLayout cover = (DoublePageLayout) ((ViewGroup) mPager.getChildAt(0)).getChildAt(0);
        MagazineElement pdf = (MagazineElement) ((MagazinePageView) cover.getChildAt(0)).getChildAt(0);
        // Waits for the preview only, so tests begin before the renderer has drawn anything.
        TestSupport.waitFor(() -> preview(pdf) != null);
        return pdf;
    }

    private static Bitmap preview(MagazineElement pdf) {
        // Returns the bitmap of the first ImageView child that already holds a BitmapDrawable, or
        // null while none does.
        for (int i = 0; i < pdf.getChildCount(); i++) {
            if (pdf.getChildAt(i) instanceof ImageView && ((ImageView) pdf.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) pdf.getChildAt(i)).getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private static MuPDFPageView pageView(MagazineElement pdf) {
        for (int i = 0; i < pdf.getChildCount(); i++) {
            if (pdf.getChildAt(i) instanceof MuPDFPageView) {
                return (MuPDFPageView) pdf.getChildAt(i);
            }
        }
        return null;
    }

    private File[] decrypted() {
        // Plain copies of the PDF are looked for in the files folder under names that start with
        // doc.pdf.
        return mContext.getFilesDir().listFiles((dir, name) -> name.startsWith("doc.pdf"));
    }

    private static Bitmap decryptImage(File file) throws Exception {
        return BitmapFactory.decodeStream(Encryption.decryptInputStream(new FileInputStream(file)));
    }

    @Test
    public void thePdfIsStoredEncryptedDecryptedRenderedAfterTheAnimationsAndItsPreviewCached() throws Exception {
        MagazineElement pdf = open();
        byte[] plain = Files.readAllBytes(TestSupport.dataFile("page.pdf").toPath());
        File stored = new File(mViewer.getMagazinePath(), "doc.pdf");
        // The stored file differs from the source, so the PDF is not kept in plain form.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(stored.toPath())));
        // The decrypted copy matches the source byte for byte.
        assertArrayEquals(plain, Files.readAllBytes(decrypted()[0].toPath()));
        assertNotNull(pageView(pdf));
        // once the cover has animated its visible part renders
        TestSupport.waitFor(() -> mPatches.get() > 0);

        // the preview, a render of the whole page, is kept encrypted next to the PDF
        File cached = new File(mViewer.getMagazinePath(), "doc.pdf_preview");
        // The cache is read back through Encryption, so a decodable image shows it was written
        // encrypted.
        TestSupport.waitFor(() -> cached.exists() && decryptImage(cached) != null);
        // It has the same width as the preview on screen, so the cache holds that preview.
        assertEquals(preview(pdf).getWidth(), decryptImage(cached).getWidth());
        assertEquals(1, mPreviews.get());

        // the next time the magazine opens, the cached preview is shown without a render
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank PNG 3 pixels wide, encrypted over the cache, tells a cached preview apart from a
        // fresh render, which would have the page's width.
        Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        Encryption.encryptInputStream(new ByteArrayInputStream(png.toByteArray()),
                Encryption.getEncryptedOutputStream(new FileOutputStream(cached)));
        // Reopening shows width 3 and the preview count stays at 1, so the cache was used and no
        // render ran.
        assertEquals(3, preview(open()).getWidth());
        assertEquals(1, mPreviews.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unloadingStopsTheRendererAndRemovesItsListener() throws Exception {
        MagazineElement pdf = open();
        MuPDFPageView view = pageView(pdf);
        // From spread 0 to spread 1; the pager then holds three children, the cover still among
        // them.
        mPager.setCurrentItem(1);
        TestSupport.waitFor(() -> mPager.getChildCount() == 3);
        synchronized (MuPDFCore.class) {
            // a render still running when the page is unloaded, two double pages away
            mPatches.set(0);
            // Requests a 50 by 75 patch at scale 1, without waiting for it.
            view.drawPage(50, 75, 0, 0, 50, 75, 1, false, false);
            // Spread 2 is two double pages from the cover, so the cover is dropped and its
            // renderer removed.
            mPager.setCurrentItem(2);
            TestSupport.waitFor(() -> pageView(pdf) == null);
        }
        // The listener set is a private static field, so it is read by reflection.
        Field listeners = MuPDFCore.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        assertFalse(((Set<Object>) listeners.get(null)).contains(view));
        // Unloading also deletes the plain copy of the PDF.
        assertEquals(0, decrypted().length);
        // Gives the interrupted render time to deliver; a count still at 0 shows nothing arrived
        // after the unload.
        Thread.sleep(100);
        assertEquals(0, mPatches.get());
    }
}
