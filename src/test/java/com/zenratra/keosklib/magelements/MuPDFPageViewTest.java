package com.zenratra.keosklib.magelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.zenratra.keosklib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A PDF page opened through MuPDFCore and rendered through MuPDFPageView, on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MuPDFPageViewTest {

    private static final String DATA = System.getProperty("stubs.data") + File.separator;

    private final List<Rect> mPatches = new ArrayList<>();
    private final List<Bitmap> mPreviews = new ArrayList<>();

    private MuPDFPageView openPage() throws Exception {
        int docID = MuPDFCore.openPDF(DATA, "page.pdf");
        assertNotEquals(0, docID);
        assertNotEquals(-1, docID);
        MuPDFPageView view = new MuPDFPageView(RuntimeEnvironment.getApplication(), new Point(200, 300), docID);
        view.setPage(1, new PointF(200, 300));
        view.setRenderListener(new MuPDFPageView.MuPDFPageViewRenderProgressListener() {
            @Override
            public void onPDFRendered(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF) {
                mPatches.add(patchArea);
            }

            @Override
            public void onPDFRenderedEntire(Bitmap bitmap) {
                mPreviews.add(bitmap);
            }
        });
        return view;
    }

    @Test
    public void opensCountsAndRendersAPatch() throws Exception {
        MuPDFPageView view = openPage();
        Method count = MuPDFCore.class.getDeclaredMethod("countPagesSynchronized", int.class);
        count.setAccessible(true);
        assertEquals(2, count.invoke(null, view.getDocID()));
        assertTrue(view.isPageThere());

        view.addHq(new Rect(0, 0, 400, 600), new Rect(100, 200, 300, 400), 2f, false);
        TestSupport.waitFor(() -> !mPatches.isEmpty());
        assertEquals(new Rect(100, 200, 300, 400), mPatches.get(0));
        view.releaseResources();
    }

    @Test
    public void onlyTheLatestPreviewArrivesAndNoneAfterRelease() throws Exception {
        MuPDFPageView view = openPage();
        view.drawPage(100, 150, 0, 0, 100, 150, 0, true, true);
        view.drawPage(200, 300, 0, 0, 200, 300, 0, true, true);
        TestSupport.waitFor(() -> !mPreviews.isEmpty());
        Thread.sleep(100);
        TestSupport.waitFor(() -> true);
        assertEquals(1, mPreviews.size());
        assertEquals(200, mPreviews.get(0).getWidth());
        assertEquals(300, mPreviews.get(0).getHeight());

        view.drawPage(200, 300, 0, 0, 200, 300, 0, true, true);
        view.releaseResources();
        Thread.sleep(100);
        TestSupport.waitFor(() -> true);
        assertEquals(1, mPreviews.size());
    }

    @Test
    public void aMissingFileIsRefused() {
        try {
            MuPDFCore.openPDF(DATA, "missing.pdf");
            fail();
        } catch (Exception e) {
            assertEquals("Failed to open missing.pdf", e.getMessage());
        }
    }
}
