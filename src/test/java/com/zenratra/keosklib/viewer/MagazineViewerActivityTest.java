/*
 * Checks MagazineViewerActivity's paging, preloading, zoom, animations, taps, PDF rendering, back
 * objects and fallback to stored content. It runs under Robolectric against a KioskServer serving
 * a five-page magazine written for each test into a data folder. open builds the XML with content,
 * writes it and its files with serve, starts the viewer with startViewer, and waits until shown
 * finds the double page on screen. Pages and objects are then reached by child index, from pager
 * item down to DoublePageLayout, MagazinePageView and MagazineElement, so assertions depend on the
 * order of the objects in the XML. Touches are built by hand with touch, which allows pinches with
 * several pointers.
 */
package com.zenratra.keosklib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.gallery.MagazineGalleryActivity;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;
import com.zenratra.stubserver.KioskServer;

import de.spring.mobile.oewa.SpringMobileOEWA;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The viewer on a five-page magazine, [1][2,3][4,5], served with its files by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MagazineViewerActivityTest {

    /**
     * Also the magid the server logs for link visits and the one the gallery intent carries.
     */
    private static final String MAG_ID = "2001";
    private static final int OWNER_ID = 7;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;
    private MagazineViewerActivity mViewer;
    /**
     * Set by startViewer and showsBackObjects; shown reads it, so it must point at the current
     * viewer's pager.
     */
    private ViewPager mPager;

    @BeforeClass
    public static void freshSingletons() throws Exception {
        // Clears singleton state left by earlier test classes before this class's first test.
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() {
        TestSupport.mountStorage();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        // Every test starts a server, through serve or directly.
        mServer.stop();
    }

    private static String image(String file, String more) {
        // A 50 by 50 image at the origin; more is pasted into the tag as extra attributes, e.g.
        // effect="pulse".
        return "<object type=\"image\" x=\"0\" y=\"0\" width=\"50\" height=\"50\" alpha=\"100\" filename=\"" + file + "\" " + more + "/>";
    }

    private void open(String page1, String page2) throws Exception {
        // Page 3 defaults to its plain image p3.png.
        open(page1, page2, image("p3.png", ""));
    }

    private void open(String page1, String page2, String page3) throws Exception {
        serve(content(page1, page2, page3));
        startViewer();
        TestSupport.waitFor(() -> mPager.getAdapter() != null && shown() != null);
    }

    private static String content(String page1, String page2, String page3) {
        // Page 1 alone allows animation and the magazine animates with fade; page 4 always holds
        // p4.png and page 5 is empty.
        return "<magazine magId=\"" + MAG_ID + "\" ownerId=\"" + OWNER_ID + "\" pageCount=\"5\" crc=\"1\">"
                + "<settings title=\"Viewer Test\" pageWidth=\"100\" pageHeight=\"150\" startsWith2Pages=\"0\" animation=\"fade\"/><pages>"
                + "<page id=\"1\" allowAnimation=\"1\"><objects>" + page1 + "</objects></page>"
                + "<page id=\"2\"><objects>" + page2 + "</objects></page>"
                + "<page id=\"3\"><objects>" + page3 + "</objects></page>"
                + "<page id=\"4\"><objects>" + image("p4.png", "") + "</objects></page>"
                + "<page id=\"5\"/></pages></magazine>";
    }

    /** The server stand-in serves the magazine from a data folder of this test. */
    private File serve(String xml) throws Exception {
        File data = TestSupport.dataFolder();
        File magazine = new File(data, "magazines/" + OWNER_ID + "/" + MAG_ID);
        magazine.mkdirs();
        Files.write(new File(magazine, "content.xml").toPath(), xml.getBytes("UTF-8"));
        // p1 to p4 are 8 by 8 images; g1 is not served here.
        for (String name : new String[] {"p1.png", "p2.png", "p3.png", "p4.png"}) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(magazine, name));
        }
        // The test data's PDF is served as doc.pdf for the PDF test.
        Files.copy(TestSupport.dataFile("page.pdf").toPath(), new File(magazine, "doc.pdf").toPath());
        mServer = TestSupport.startServer(data);
        // Returned so a test can delete or change files before the viewer asks for them.
        return magazine;
    }

    private void startViewer() {
        // Each call builds a new viewer and points mPager at its pager, which the stored-content
        // test relies on when it starts the viewer twice.
        Intent intent = new Intent(mContext, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, MAG_ID)
                .putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, OWNER_ID);
        mViewer = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup().get();
        mPager = (ViewPager) mViewer.findViewById(R.id.magazine_pager);
    }

    /** The double page on screen: the one whose pages show their elements. */
    private DoublePageLayout shown() {
        // Preloaded double pages keep their objects container hidden, so the first one found with
        // a visible container is the current one; null while none is visible.
        for (int i = 0; i < mPager.getChildCount(); i++) {
            // copies of the magazine's back objects may stand beside the double page
            ViewGroup zoom = (ViewGroup) mPager.getChildAt(i);
            for (int j = 0; j < zoom.getChildCount(); j++) {
                View doublePage = zoom.getChildAt(j);
                if (doublePage instanceof DoublePageLayout && page((DoublePageLayout) doublePage, 0).getObjectsContainer().isVisible()) {
                    return (DoublePageLayout) doublePage;
                }
            }
        }
        return null;
    }

    private static MagazinePageView page(DoublePageLayout doublePage, int index) {
        return (MagazinePageView) doublePage.getChildAt(index);
    }

    private static MagazineElement element(MagazinePageView page, int index) {
        return (MagazineElement) page.getChildAt(index);
    }

    private static boolean hasImage(MagazineElement element) {
        // True once the element's ImageView holds a bitmap; unloading leaves no BitmapDrawable.
        return ((ImageView) element.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
    }

    private static MotionEvent touch(long time, int action, float... xy) {
        // One finger for each x,y pair in xy, with pointer ids in pair order, so pointer 1 is the
        // second pair; the down time is always 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // For pointer-down and pointer-up the caller must put the pointer index into the action.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The viewer's layout: the back object before the MAG marker, the pager, the one after it, the progress. */
    private ViewGroup showsBackObjects() throws Exception {
        // Read again because a recreated activity has its own views.
        mPager = (ViewPager) mViewer.findViewById(R.id.magazine_pager);
        TestSupport.waitFor(() -> mPager.getAdapter() != null && shown() != null);
        // The back objects are siblings of the pager in its parent: one at index 0 before it, one
        // at 2 after it, and the progress at 3.
        ViewGroup layout = (ViewGroup) mPager.getParent();
        assertEquals(mPager, layout.getChildAt(1));
        assertEquals(R.id.magazine_load_progress, layout.getChildAt(3).getId());
        // The back object before the pager is an image, which must load its bitmap.
        TestSupport.waitFor(() -> hasImage((MagazineElement) layout.getChildAt(0)));
        // a share bar that names only some networks and no menu
        assertTrue(layout.getChildAt(2).findViewById(R.id.image_recommend_twitter).isShown());
        assertFalse(layout.getChildAt(2).findViewById(R.id.image_recommend_myspace).isShown());
        return layout;
    }

    @Test
    public void opensTheSampleMagazineFromItsCoverOnTheKioskWithItsBackObjects() throws Exception {
        // Started without a data folder; the kiosk lists a cover tagged 1042 whose click opens the
        // viewer.
        mServer = TestSupport.startServer();
        CoverManagerStartup kiosk = Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
        TestSupport.waitFor(() -> kiosk.findViewById(R.id.cover_list).findViewWithTag("1042") != null);
        kiosk.findViewById(R.id.cover_list).findViewWithTag("1042").performClick();

        // The click only records the viewer intent, which the test uses to build the viewer.
        ActivityController<MagazineViewerActivity> viewer = Robolectric.buildActivity(MagazineViewerActivity.class,
                shadowOf(kiosk).getNextStartedActivity()).setup();
        mViewer = viewer.get();
        ViewGroup layout = showsBackObjects();
        // This magazine has two double pages in portrait.
        assertEquals(2, mPager.getAdapter().getCount());
        // half a page lower; in portrait the cover, a right page alone, keeps x
        MagazineElement below = (MagazineElement) layout.getChildAt(0);
        assertEquals(15, ((ViewGroup.MarginLayoutParams) below.getLayoutParams()).topMargin);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) below.getLayoutParams()).leftMargin);
        // their copies stand below and above the next double page
        ViewGroup next = (ViewGroup) mPager.getChildAt(1);
        // Pager child 1 holds its own copies of the back objects at indices 0 and 2, around its
        // double page at 1.
        assertTrue(next.getChildAt(0) instanceof MagazineElement && next.getChildAt(2) instanceof MagazineElement);

        // turned, the viewer unloads them and shows them again a page further right
        RuntimeEnvironment.setQualifiers("+land");
        mViewer = viewer.recreate().get();
        assertFalse(hasImage(below));
        layout = showsBackObjects();
        assertEquals(40, ((ViewGroup.MarginLayoutParams) layout.getChildAt(0).getLayoutParams()).leftMargin);

        // the second page holds a content box
        mPager.setCurrentItem(1);
        TestSupport.waitFor(() -> page(shown(), 0).getPage().getPageNumber() == 2);
        assertEquals(1, page(shown(), 0).getContentBoxes().size());
    }

    @Test
    public void opensAMagazineAndTurnsItsPagesWhoseImagesLoadPreloadAndUnload() throws Exception {
        // Cleared so that index 0 is this viewer's event.
        SpringMobileOEWA.committed.clear();
        open(image("p1.png", ""), image("p2.png", ""));
        // Five pages give three double pages here.
        assertEquals(3, mPager.getAdapter().getCount());
        DoublePageLayout cover = shown();
        assertEquals(DoublePageLayout.DoublePageConfiguration.RIGHT_PAGE_ONLY, cover.getConfiguration());
        assertEquals(1, cover.getChildCount());
        MagazineElement coverImage = element(page(cover, 0), 0);
        TestSupport.waitFor(() -> hasImage(coverImage));
        TestSupport.waitFor(() -> !SpringMobileOEWA.committed.isEmpty());
        // The event value is the title with its space made an underscore: Viewer Test becomes
        // Viewer_Test.
        assertEquals("Viewer_Test", SpringMobileOEWA.committed.get(0).get("magazine_opened"));

        // the next double page is preloaded before it is shown
        assertEquals(2, mPager.getChildCount());
        DoublePageLayout next = (DoublePageLayout) ((ViewGroup) mPager.getChildAt(1)).getChildAt(0);
        TestSupport.waitFor(() -> hasImage(element(page(next, 1), 0)));
        assertFalse(page(next, 1).getObjectsContainer().isVisible());

        mPager.setCurrentItem(1);
        TestSupport.waitFor(() -> shown() == next);
        assertEquals(DoublePageLayout.DoublePageConfiguration.TWO_PAGES, next.getConfiguration());
        // The right page of the second double page is page 3.
        assertEquals(3, page(next, 1).getPage().getPageNumber());

        // two double pages away the cover is unloaded
        mPager.setCurrentItem(2);
        // Two items ahead, the cover falls out of range and its image is unloaded.
        TestSupport.waitFor(() -> !hasImage(coverImage));
        assertEquals(4, page(shown(), 0).getPage().getPageNumber());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheCoverStandsOnTheRight() throws Exception {
        open(image("p1.png", ""), image("p2.png", ""));
        DoublePageLayout cover = shown();
        // In landscape the cover's double page is two page widths wide, 200, and the cover sits at
        // 100 as its right page.
        assertEquals(200, cover.getLayoutParams().width);
        assertEquals(100, page(cover, 0).getLeft());
    }

    @Test
    public void zoomsAPageByPinchAndBackByDoubleTap() throws Exception {
        open(image("p1.png", ""), image("p2.png", ""));
        ViewGroup zoom = (ViewGroup) shown().getParent();
        View content = zoom.getChildAt(0);
        float fit = content.getScaleX();
        // The fitted scale is the smaller of the width and height ratios to the 100 by 150 page,
        // so the whole page fits; a 320 by 470 view gives min(3.2, 3.13) = 3.13.
        assertEquals(Math.min(zoom.getWidth() / 100f, zoom.getHeight() / 150f), fit, 0.001f);
        // At the fitted scale the content does not scroll sideways.
        assertFalse(zoom.canScrollHorizontally(1));

        // two fingers move apart
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        zoom.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 60, 100));
        zoom.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 60, 100, 260, 300));
        // Over ten 10 ms steps the fingers move from about 283 apart, (60,100) to (260,300), to
        // about 484 apart, (10,20) to (310,400), a ratio of about 1.71, above the 1.3 checked.
        for (int step = 1; step <= 10; step++) {
            zoom.dispatchTouchEvent(touch(10 + 10 * step, MotionEvent.ACTION_MOVE, 60 - 5 * step, 100 - 8 * step, 260 + 5 * step, 300 + 10 * step));
        }
        zoom.dispatchTouchEvent(touch(130, MotionEvent.ACTION_POINTER_UP | (1 << second), 10, 20, 310, 400));
        zoom.dispatchTouchEvent(touch(140, MotionEvent.ACTION_UP, 10, 20));
        assertTrue(content.getScaleX() > 1.3f * fit);
        // Zoomed in, the content is wider than the view and scrolls both ways.
        assertTrue(zoom.canScrollHorizontally(1) && zoom.canScrollHorizontally(-1));

        // Two taps 150 ms apart at one point form a double tap, which returns to the fitted scale.
        zoom.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 100, 200));
        zoom.dispatchTouchEvent(touch(1050, MotionEvent.ACTION_UP, 100, 200));
        zoom.dispatchTouchEvent(touch(1150, MotionEvent.ACTION_DOWN, 100, 200));
        zoom.dispatchTouchEvent(touch(1200, MotionEvent.ACTION_UP, 100, 200));
        assertEquals(fit, content.getScaleX(), 0.001f);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs whatever falls due, so animations and posted
        // tasks move on without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        // Sends only a down event, which is enough for the elements in these tests to react.
        view.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1));
    }

    @Test
    public void objectsAnimateInThenBlinkOrPulse() throws Exception {
        // Two objects on page 1, the one page that allows animation: the first pulses and the
        // second blinks.
        open(image("p1.png", "effect=\"pulse\"") + image("p1.png", "effect=\"blink\""), image("p2.png", ""));
        MagazinePageView cover = page(shown(), 0);
        MagazineElement first = element(cover, 0);
        MagazineElement second = element(cover, 1);
        // the first object appears at once and pulses; the second fades in, 200 ms after it
        TestSupport.waitFor(() -> second.getAnimation() != null);
        Animation entry = second.getAnimation();
        assertTrue(entry instanceof AlphaAnimation);
        assertEquals(200, entry.getStartOffset());
        assertEquals(View.INVISIBLE, second.getVisibility());
        assertTrue(first.getAnimation() instanceof ScaleAnimation);

        // After 800 ms the entry animation is over and the blink has replaced it, waiting 1000 ms
        // before fading out.
        idle(800);
        assertEquals(View.VISIBLE, second.getVisibility());
        Animation blinkOff = second.getAnimation();
        assertTrue(blinkOff instanceof AlphaAnimation);
        assertEquals(1000, blinkOff.getStartOffset());
        // once faded out it fades in again, and so on
        blinkOff.getTransformation(0, new Transformation());
        blinkOff.getTransformation(2000, new Transformation());
        assertEquals(0, second.getAnimation().getStartOffset());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tapsOpenTheLinkTheGalleryAndTheDoublePage() throws Exception {
        // Page 2 holds a link image, a goto image and a gallery image in that order, so they are
        // elements 0, 1 and 2.
        open(image("p1.png", ""), image("p2.png", "link=\"http://example.org/a%20b\"")
                + image("p2.png", "gotoDoublePage=\"3\"")
                + "<object type=\"image\" width=\"50\" height=\"50\" filename=\"p2.png\" gallery=\"1\"><image filename=\"g1.png\" subtext=\"One\"/></object>");
        mPager.setCurrentItem(1);
        TestSupport.waitFor(() -> page(shown(), 0).getPage().getPageNumber() == 2);
        MagazinePageView page2 = page(shown(), 0);

        tap(element(page2, 0));
        Intent link = shadowOf(mViewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The intent carries the link decoded, a%20b becoming a b, while the server's visit log
        // keeps the encoded form.
        assertEquals("http://example.org/a b", link.getDataString());
        // The tap also reports a visit to the server with the magazine id.
        TestSupport.waitFor(() -> mServer.getStatistics().visits.size() == 1);
        assertEquals(MAG_ID, mServer.getStatistics().visits.get(0).get("magid"));
        assertEquals("http://example.org/a%20b", mServer.getStatistics().visits.get(0).get("urlString"));

        tap(element(page2, 2));
        Intent gallery = shadowOf(mViewer).getNextStartedActivity();
        assertEquals(MagazineGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(MAG_ID, gallery.getStringExtra("magid"));
        assertEquals(OWNER_ID, gallery.getIntExtra("ownerId", 0));
        // The gallery's images travel as a serialized list in the intent.
        assertEquals("g1.png", ((List<MagazineGalleryObject>) gallery.getSerializableExtra("serializedList")).get(0).getFileName());

        tap(element(page2, 1));
        // gotoDoublePage 3 lands on pager item 2, so double pages are counted from 1.
        assertEquals(2, mPager.getCurrentItem());
    }

    /**
     * A content box set to start on double page 3 stands on page 3, which is on double page 2:
     * it must not hold back the end of the page's animations, after which its PDF renders and
     * the page's load progress completes. In landscape both pages of the double page start their
     * animations together.
     */
    @Test
    @Config(qualifiers = "land")
    public void aPdfOnTheRightPageRendersOnceItsPageHasAnimated() throws Exception {
        open(image("p1.png", ""), image("p2.png", ""), image("p3.png", "")
                + "<object type=\"image\" scaleX=\"50\" scaleY=\"50\" alpha=\"100\" filename=\"doc.pdf\"/>"
                + "<object type=\"contentbox\" uniqueID=\"box\" width=\"10\" height=\"10\" transition=\"fade\" showCloseButton=\"0\" startOnPage=\"3\"/>");
        // Counts the load steps of the current double page and hides once they are done.
        ProgressBar progress = (ProgressBar) mViewer.findViewById(R.id.magazine_load_progress);
        // In landscape item 1 shows pages 2 and 3 side by side.
        mPager.setCurrentItem(1);
        // page 2: its image; page 3: its image, its PDF loaded and its PDF rendered
        TestSupport.waitFor(() -> progress.getMax() == 4 && progress.getProgress() == 4);
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** A back object that opens a content box hears the boxes while shown, and no more once the viewer is gone. */
    @Test
    @SuppressWarnings("unchecked")
    public void aBackObjectOpeningABoxNoLongerHearsTheBoxesOnceTheViewerIsGone() throws Exception {
        // Back objects are inserted before the pages: an image that runs item c, then a mag marker
        // that places the pager after it.
        serve(content(image("p1.png", ""), "", "").replace("<pages>",
                "<backObjects><objects>" + image("p1.png", "runItem=\"c\"") + "<object type=\"mag\"/></objects></backObjects><pages>"));
        Intent intent = new Intent(mContext, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, MAG_ID)
                .putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, OWNER_ID);
        ActivityController<MagazineViewerActivity> viewer = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup();
        mPager = (ViewPager) viewer.get().findViewById(R.id.magazine_pager);
        TestSupport.waitFor(() -> mPager.getAdapter() != null && shown() != null);
        // LocalBroadcastManager's private receiver map is read by reflection, because it has no
        // public way to list receivers.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<BroadcastReceiver, ?> registered = (Map<BroadcastReceiver, ?>) receivers.get(LocalBroadcastManager.getInstance(mContext));
        // Counts only receivers whose class is declared inside MagazineElement, so receivers of
        // other classes do not affect the count.
        Callable<Long> elements = () -> registered.keySet().stream().filter(r -> r.getClass().getEnclosingClass() == MagazineElement.class).count();
        // Exactly one such receiver while the viewer lives.
        assertEquals(1L, (long) elements.call());
        // Destroying the viewer must unregister that receiver.
        viewer.destroy();
        assertEquals(0L, (long) elements.call());
    }

    @Test
    public void withoutTheContentFromTheServerOpensTheStoredOneOrCloses() throws Exception {
        String xml = content(image("p1.png", ""), image("p2.png", ""), image("p3.png", ""));
        // With content.xml deleted the server cannot serve it and nothing is stored yet, so the
        // viewer finishes.
        new File(serve(xml), "content.xml").delete();
        startViewer();
        TestSupport.waitFor(mViewer::isFinishing);

        // Stores the same XML in the database for this magazine and owner; the second viewer opens
        // from it.
        DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext).insert(1, 0, MAG_ID, xml.getBytes("UTF-8"), OWNER_ID, 5, 0);
        startViewer();
        TestSupport.waitFor(() -> mPager.getAdapter() != null);
        assertEquals(3, mPager.getAdapter().getCount());
    }
}
