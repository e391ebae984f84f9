/*
 * Checks content boxes on the cover of a three-page magazine that each test writes into the data
 * folder: how each transition opens a box, what closes a box, and in what order boxes and objects
 * are drawn. openCover writes content.xml and an 8 by 8 PNG, then starts the server on that
 * folder. It registers a receiver that records every opened and closed report in mReports, opens
 * the viewer and waits until the cover's objects are visible. Tests then run the main looper
 * through await, which moves its clock on in 20 ms steps so animations make progress, and inspect
 * boxes, their objects and the reports.
 */
package com.zenratra.keosklib.viewer.contentbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.contentbox.animation.AnimationFrameLayout;
import com.zenratra.keosklib.viewer.MagazineViewerActivity;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;
import com.zenratra.stubserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Content boxes on the cover of a three-page magazine, [1][2,3], in the viewer, served by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MagazineContentBoxTest {

    private static final String MAG_ID = "2002";
    /**
     * An image object, 20 by 20 at 5,5, that names the PNG openCover writes; boxes use it as
     * content, so its bitmap shows whether the box loaded its objects.
     */
    private static final String IMAGE = "<object type=\"image\" x=\"5\" y=\"5\" width=\"20\" height=\"20\" alpha=\"100\" filename=\"p.png\"/>";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;
    private ViewPager mPager;
    /** What the boxes reported, as "opened id" and "closed id". */
    private final List<String> mReports = new ArrayList<>();

    @BeforeClass
    public static void freshSingletons() throws Exception {
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() {
        TestSupport.mountStorage();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        // The test that builds its own activity never calls openCover, so mServer can be null
        // here.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Every box is 60 by 60 at 10,10, the size the zoom and rotation assertions expect. settings
     * is inserted raw as attributes and objects as the box's children, so boxes can nest.
     */
    private static String box(String id, String settings, String objects) {
        return "<object type=\"contentbox\" uniqueID=\"" + id + "\" x=\"10\" y=\"10\" width=\"60\" height=\"60\" "
                + settings + "><objects>" + objects + "</objects></object>";
    }

    /** Opens the viewer on a magazine whose cover holds these objects and returns the cover, shown. */
    private MagazinePageView openCover(String objects) throws Exception {
        File data = TestSupport.dataFolder();
        // Owner 7 and MAG_ID, matching the extras passed to the viewer below.
        File magazine = new File(data, "magazines/7/" + MAG_ID);
        magazine.mkdirs();
        // Only page 1 holds objects; the empty pages 2 and 3 form the second spread.
        String xml = "<magazine magId=\"" + MAG_ID + "\" ownerId=\"7\" pageCount=\"3\" crc=\"1\">"
                + "<settings title=\"Box Test\" pageWidth=\"100\" pageHeight=\"150\" startsWith2Pages=\"0\" animation=\"fade\"/>"
                + "<pages><page id=\"1\"><objects>" + objects + "</objects></page><page id=\"2\"/><page id=\"3\"/></pages></magazine>";
        Files.write(new File(magazine, "content.xml").toPath(), xml.getBytes("UTF-8"));
        // An 8 by 8 PNG with all pixels zero, the file every image object names.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(magazine, "p.png"));
        mServer = TestSupport.startServer(data);

        // Registered before the viewer starts, so no report from boxes that open as the cover
        // shows is missed; only the finished events are recorded.
        ContentBoxDispatcher.registerBroadcastReceiver(mContext, new ContentBoxBroadcastReceiver() {
            @Override
            protected void onOpenContentBox(String contentBoxID, boolean animated) {}

            @Override
            protected void onContentBoxOpened(String contentBoxID) {
                mReports.add("opened " + contentBoxID);
            }

            @Override
            protected void onCloseContentBox(String contentBoxID, boolean animated) {}

            @Override
            protected void onContentBoxClosed(String contentBoxID) {
                mReports.add("closed " + contentBoxID);
            }

            @Override
            protected void onCloseAllContentBoxExceptID(String contentBoxID, boolean animated) {}
        });
        Intent intent = new Intent(mContext, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, MAG_ID).putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, 7);
        MagazineViewerActivity viewer = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup().get();
        mPager = (ViewPager) viewer.findViewById(R.id.magazine_pager);
        TestSupport.waitFor(() -> mPager.getChildCount() > 0);
        // The test expects the cover page view three levels down in the pager's first child.
        MagazinePageView cover = (MagazinePageView) ((ViewGroup) ((ViewGroup) mPager.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Boxes and objects are read only after the objects container is visible.
        TestSupport.waitFor(() -> cover.getObjectsContainer().isVisible());
        return cover;
    }

    /** Runs the main looper, its clock going on as on a device, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each check first lets 20 ms of main-looper time pass, so queued animation frames and
        // posted callbacks run; without this the clock stands still and no animation ends.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    private static MagazineContentBox box(MagazinePageView page, int index) {
        return page.getContentBoxes().get(index);
    }

    /** The view holding the objects of a box with a transition. */
    private static ViewGroup objects(MagazineContentBox box) {
        // The first child of such a box is the group that holds its objects.
        return (ViewGroup) box.getChildAt(0);
    }

    private static boolean hasImage(View element) {
        // An element holds its image view as its first child; a BitmapDrawable there means the
        // image was loaded.
        return ((ImageView) ((ViewGroup) element).getChildAt(0)).getDrawable() instanceof BitmapDrawable;
    }

    private static void tap(View view) {
        // Only ACTION_DOWN at 1,1 is sent, so the views under test must react to the down event
        // alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void boxesStartingOnTheirDoublePageOpenWithTheirTransitionLoadTheirObjectsAndReportIt() throws Exception {
        MagazinePageView cover = openCover(box("zoom", "transition=\"zoom\" direction=\"br\" startOnPage=\"1\"", IMAGE)
                + box("rotation", "transition=\"rotation\" direction=\"tl\" startOnPage=\"1\"", IMAGE)
                + box("move", "transition=\"move\" direction=\"tr\" startOnPage=\"1\"", IMAGE)
                + box("fade", "transition=\"fade\" startOnPage=\"1\"", IMAGE)
                + box("show", "transition=\"show\" startOnPage=\"1\"", IMAGE));
        // The five boxes all have startOnPage=1, and each reports opened once.
        await(() -> mReports.size() == 5);
        for (MagazineContentBox box : cover.getContentBoxes()) {
            assertTrue(mReports.contains("opened " + box.getPageObject().getUniqueID()));
            assertTrue(box.isOpen());
            assertSame(cover, box.getParent());
            assertEquals(View.VISIBLE, box.getVisibility());
            assertTrue(hasImage(objects(box).getChildAt(0)));
        }
        // zoom and rotation grow the box's objects from nothing to its size, frame by frame
        assertEquals(60, objects(box(cover, 0)).getLayoutParams().width);
        assertEquals(60, objects(box(cover, 1)).getLayoutParams().height);
        // move runs a TranslateAnimation on the box and fade an AlphaAnimation, while show gets a
        // zero-length animation, so the box appears at once.
        assertTrue(box(cover, 2).getAnimation() instanceof TranslateAnimation);
        assertTrue(box(cover, 3).getAnimation() instanceof AlphaAnimation);
        assertEquals(0, box(cover, 4).getAnimation().getDuration());
    }

    @Test
    public void boxesCloseWhenAnotherOpensOnATapThenOnATapThroughTheirButtonOrWhenTheirPageIsHidden() throws Exception {
        // The image runs item c when tapped; a and b open with the page, while c waits for the
        // tap.
        MagazinePageView cover = openCover("<object type=\"image\" width=\"10\" height=\"10\" alpha=\"100\" filename=\"p.png\" runItem=\"c\"/>"
                + box("a", "transition=\"fade\" startOnPage=\"1\"", "")
                + box("b", "transition=\"show\" startOnPage=\"1\" remainOpen=\"1\" showCloseButton=\"1\"", "")
                + box("c", "transition=\"slide\" direction=\"tl\" closeOnClick=\"1\"", IMAGE));
        MagazineContentBox a = box(cover, 0);
        MagazineContentBox b = box(cover, 1);
        MagazineContentBox c = box(cover, 2);
        // Two reports, one each for a and b opening.
        await(() -> a.isOpen() && b.isOpen() && mReports.size() == 2);

        // a tap on the element opens c, which closes the others but b, which remains open
        MagazineElement opener = (MagazineElement) cover.getChildAt(0);
        tap(opener);
        await(() -> mReports.contains("opened c") && mReports.contains("closed a"));
        assertTrue(c.isOpen() && hasImage(objects(c).getChildAt(0)));
        assertFalse(a.isOpen());
        // A closed box is taken off the page entirely.
        assertNull(a.getParent());
        assertTrue(b.isOpen());
        // c's opening ends the opener's progress
        assertEquals(1, opener.getChildCount());

        // c has closeOnClick, so a tap on the box itself closes it.
        tap(c);
        await(() -> mReports.contains("closed c"));
        assertNull(c.getParent());
        // Closing also unloads c's objects, so the image's bitmap is gone.
        assertFalse(hasImage(objects(c).getChildAt(0)));

        // With showCloseButton, the close button is the first of b's objects.
        View closeButton = objects(b).getChildAt(0);
        assertTrue(closeButton instanceof ContentBoxCloseButton);
        tap(closeButton);
        await(() -> mReports.contains("closed b"));
        // remainOpen kept b open while c opened, but its own close button still closes it.
        assertNull(b.getParent());

        // once c reported closed the element opens it again; leaving the page while it still opens
        // closes it at once, and no opening ends after
        tap(opener);
        await(c::isOpen);
        // Moving to item 1 hides the cover while c may still be animating open.
        mPager.setCurrentItem(1);
        await(() -> c.getParent() == null);
        // Another 500 ms lets any pending animation run out; c must stay closed, and the last
        // report must still be its close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(c.isOpen());
        assertEquals("closed c", mReports.get(mReports.size() - 1));
    }

    /** A zoom box opening after one of its two objects was removed puts the other at its own place. */
    @Test
    public void aZoomBoxOpeningAfterARemovalPutsTheObjectLeftAtItsOwnPlace() throws Exception {
        // A bare activity and frame layout are enough here, because the box is built directly,
        // without viewer or server.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        List<Boolean> opened = new ArrayList<>();
        // Records each finished animation, true for an opening, after the base class has done its
        // own handling.
        AnimationFrameLayout box = new AnimationFrameLayout(activity) {
            @Override
            protected void onAnimationFinished(boolean isOpenedAnimation) {
                super.onAnimationFinished(isOpenedAnimation);
                opened.add(isOpenedAnimation);
            }
        };
        page.addView(box, new FrameLayout.LayoutParams(60, 60));
        // Zoom from the bottom-right corner, the transition this case covers.
        box.setAnimationType(MagazinePageObject.ContentBoxTransition.zoom, MagazinePageObject.ContentBoxTransitionDirection.br);
        View removed = new View(activity);
        View left = new View(activity);
        for (View object : new View[] {removed, left}) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(20, 20);
            // removed sits at 5 and left at 30; if left still has 30 after the opening, it kept
            // its own place rather than taking the removed view's.
            params.leftMargin = object == removed ? 5 : 30;
            box.addView(object, params);
        }
        // Removed after the animation type is set and before the opening starts, the order this
        // case needs.
        box.removeView(removed);
        box.startOpenContentBoxAnimation();
        await(() -> opened.contains(true));
        assertEquals(30, ((FrameLayout.LayoutParams) left.getLayoutParams()).leftMargin);
    }

    @Test
    public void objectsAndBoxesAreDrawnInTheirOrderOnThePageWhenTheBoxesOpenLater() throws Exception {
        // outer holds inner followed by an image, and an image follows outer on the cover; inner
        // opens together with its container.
        MagazinePageView cover = openCover(box("outer", "transition=\"fade\" startOnPage=\"1\"",
                box("inner", "transition=\"show\" startWithContainer=\"1\"", "") + IMAGE) + IMAGE);
        await(() -> mReports.contains("opened inner"));
        MagazineContentBox outer = box(cover, 0);
        // outer stays at child index 1 even though it opened after the page was shown.
        assertEquals(1, cover.indexOfChild(outer));
        // Drawing position 0 maps to outer, so it is drawn below the image that follows it on the
        // page.
        assertSame(outer, cover.getChildAt(cover.getChildDrawingOrder(0)));
        ViewGroup objects = objects(outer);
        MagazineContentBox inner = outer.getContentBoxes().get(0);
        assertEquals(1, objects.indexOfChild(inner));
        // Inside outer, inner is likewise drawn before the image that follows it.
        assertSame(inner, objects.getChildAt(objects.getChildDrawingOrder(0)));
    }
}
