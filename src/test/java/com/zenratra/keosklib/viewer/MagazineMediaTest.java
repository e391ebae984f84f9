/*
 * Checks what the cover's media objects do in a three-page magazine. A KioskServer serves the
 * magazine from a data folder made for each test, and MagazineViewerActivity opens it. Each test
 * calls open with the cover's object XML, then finds elements by their child index on the cover
 * page view. Robolectric's ShadowMediaPlayer create listener records every player the app makes
 * into a shared list. nextPlayer claims players from that list in the order they were made, so
 * callers must expect players in the order the code builds them. Work that ends asynchronously is
 * awaited with TestSupport.waitFor before any assertion.
 */
package com.zenratra.keosklib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.gallery.MagazineGalleryActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Audio, video, the share bar and the gallery on the cover of a magazine served by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MagazineMediaTest {

    /**
     * Names the server's magazine folder and the local one, and goes into both the content XML and
     * the viewer intent, so all of them agree.
     */
    private static final String MAG_ID = "2002";
    private static final int OWNER_ID = 7;

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Filled by the player create listener, which may run off the test thread, hence the
     * synchronized list; indexes follow the order the players were made.
     */
    private final List<MediaPlayer> mPlayers = Collections.synchronizedList(new ArrayList<MediaPlayer>());
    private KioskServer mServer;
    /**
     * Count of players already claimed by nextPlayer; it starts at zero in each test because JUnit
     * makes a new instance for every test method.
     */
    private int mUsedPlayers;
    private MagazineViewerActivity mViewer;
    private File mLocalDir;

    @BeforeClass
    public static void freshSingletons() throws Exception {
        // Clears singleton state left by earlier test classes before this class's first test.
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        // Storage is mounted for every test; the gallery test later unmounts it to check that the
        // gallery closes.
        TestSupport.mountStorage();
        // Local folder the app reads this magazine's files from; files written here are played
        // locally instead of being fetched from the server.
        mLocalDir = new File(Paths.getPath(mContext, Paths.PathType.MAGAZINE, MAG_ID));
        mLocalDir.mkdirs();
        // Registered before open, so every player the viewer makes during the test lands in
        // mPlayers.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        // Every test calls open, which is the only place mServer is set.
        mServer.stop();
    }

    /** Serves a magazine whose cover holds the objects given and opens it in the viewer. */
    private void open(String coverObjects, String title) throws Exception {
        File data = TestSupport.dataFolder();
        // Server folder layout is magazines/<owner>/<magazine>, here magazines/7/2002.
        File magazine = new File(data, "magazines/" + OWNER_ID + "/" + MAG_ID);
        magazine.mkdirs();
        // Only page 1 gets objects, so the cover is the only page with elements; the title is
        // pasted in unescaped and must not hold XML-special characters.
        String xml = "<magazine magId=\"" + MAG_ID + "\" ownerId=\"" + OWNER_ID + "\" pageCount=\"3\" crc=\"1\">"
                + "<settings title=\"" + title + "\" pageWidth=\"100\" pageHeight=\"150\" startsWith2Pages=\"0\" animation=\"none\"/><pages>"
                + "<page id=\"1\"><objects>" + coverObjects + "</objects></page><page id=\"2\"/><page id=\"3\"/></pages></magazine>";
        Files.write(new File(magazine, "content.xml").toPath(), xml.getBytes("UTF-8"));
        // p1.png and g1.png exist only on the server; the gallery test relies on g1 being
        // downloaded from here.
        for (String name : new String[] {"p1.png", "g1.png"}) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(magazine, name));
        }
        // Started after every file is written, so the content and images are in place before the
        // viewer's first request.
        mServer = TestSupport.startServer(data);

        // The external id ext-5 reappears in the share address that the share bar test checks.
        Intent intent = new Intent(mContext, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, MAG_ID)
                .putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, OWNER_ID)
                .putExtra(MagazineViewerActivity.EXTRA_EXTERNAL_MAG_ID, "ext-5");
        // setup runs create, start and resume, so the pager exists at once even though its adapter
        // is filled later.
        mViewer = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) mViewer.findViewById(R.id.magazine_pager);
        // The cover's objects container becoming visible marks the cover as the page on screen
        // with its elements built.
        TestSupport.waitFor(() -> pager.getAdapter() != null && cover() != null && cover().getObjectsContainer().isVisible());
    }

    /**
     * Goes from pager child 0 to its first child and on to that child's first child; it returns
     * null until the pager has a child, and it assumes the cover is still pager child 0.
     */
    private MagazinePageView cover() {
        ViewPager pager = (ViewPager) mViewer.findViewById(R.id.magazine_pager);
        ViewGroup zoom = (ViewGroup) pager.getChildAt(0);
        return zoom == null ? null : (MagazinePageView) ((ViewGroup) zoom.getChildAt(0)).getChildAt(0);
    }

    /**
     * A down and an up at the same point 50 ms apart, sent straight to the view without passing
     * through its parents.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The next media player made, once it has its source, which must be the one given. */
    private MediaPlayer nextPlayer(String source) throws Exception {
        // Waits both for a player beyond the claimed ones and for its data source, because a
        // player may be made before its source is set.
        TestSupport.waitFor(() -> mPlayers.size() > mUsedPlayers && shadowOf(mPlayers.get(mUsedPlayers)).getDataSource() != null);
        // Advancing the counter claims this player, so the next call waits for the player made
        // after it.
        MediaPlayer player = mPlayers.get(mUsedPlayers++);
        // Fails the test if the app built its players in another order than the caller expects.
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
        return player;
    }

    private static boolean playing(MediaPlayer player) {
        // Only STARTED counts; a paused, stopped or released player is not playing.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void audioPlaysItsFileOrItsStreamAutostartsLoopsStopsAndRestartsOnTapAndStopsForAnother() throws Exception {
        String local = new File(mLocalDir, "a.mp3").getPath();
        // One byte is enough: the shadow player plays from the media info registered for this
        // path, not from the file's content.
        Files.write(new File(local).toPath(), new byte[] {1});
        // The shadow player needs media info for every source it is given; here 60000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The first object has autostart, loop and stopOnOther set; the second has none of them,
        // and b.mp3 is not on the device, so it is streamed.
        open("<object type=\"audio\" x=\"0\" y=\"0\" width=\"80\" height=\"30\" filename=\"a.mp3\" playerType=\"1\" showPlayer=\"1\" autostart=\"1\" loop=\"1\" stopOnOther=\"1\"/>"
                + "<object type=\"audio\" x=\"0\" y=\"40\" playerSize=\"30\" filename=\"b.mp3\" playerType=\"2\" showPlayer=\"1\"/>", "Audio");
        String stream = mServer.getUrlBase() + "/files/" + OWNER_ID + "/" + MAG_ID + "/b.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Child order on the cover follows the order of the objects in the XML.
        View slide = cover().getChildAt(0);
        View circle = cover().getChildAt(1);

        // the first autostarts from its file, looping; its player shows stop
        MediaPlayer first = nextPlayer(local);
        TestSupport.waitFor(() -> playing(first));
        assertTrue(first.isLooping());
        assertEquals("Stop", ((TextView) slide.findViewById(R.id.audio_button)).getText().toString());

        // a tap stops it, another plays it again
        tap(slide);
        assertFalse(playing(first));
        assertEquals("Play", ((TextView) slide.findViewById(R.id.audio_button)).getText().toString());
        tap(slide);
        // Playing again makes a new player for the same file rather than restarting the first one.
        MediaPlayer again = nextPlayer(local);
        TestSupport.waitFor(() -> playing(again));

        // the second streams on a tap, without looping; the first stops for it
        tap(circle);
        MediaPlayer second = nextPlayer(stream);
        TestSupport.waitFor(() -> playing(second));
        assertFalse(second.isLooping());
        // The replacement player of the first object stops once the second starts.
        assertFalse(playing(again));
    }

    @Test
    public void aVideoPlaysItsFileAndATapPausesIt() throws Exception {
        String local = new File(mLocalDir, "v.mp4").getPath();
        Files.write(new File(local).toPath(), new byte[] {1});
        open("<object type=\"video\" x=\"0\" y=\"0\" width=\"80\" height=\"60\" filename=\"v.mp4\" autostart=\"1\"/>", "Video");
        // The VideoView is the first child of the cover's first element.
        VideoView video = (VideoView) ((ViewGroup) cover().getChildAt(0)).getChildAt(0);
        TestSupport.waitFor(() -> video.isPlaying());
        // Video plays from the local file path, not from the server.
        assertEquals(local, shadowOf(video).getVideoPath());

        tap(cover().getChildAt(0));
        assertFalse(video.isPlaying());
    }

    @Test
    public void theShareBarOpensEachNetworksShareAddressForTheMagazine() throws Exception {
        // moreText is URL-encoded in the XML and is shown decoded and upper-cased: more%20of%20it
        // becomes MORE OF IT.
        open("<object type=\"recommend\" x=\"0\" y=\"0\" orientation=\"hor\" facebook=\"1\" myspace=\"1\" twitter=\"1\" delicious=\"1\" digg=\"1\""
                + " linkedin=\"1\" stumbleupon=\"1\" menu=\"1\" moreText=\"more%20of%20it\" textColor=\"255\"/>", "B\u00e4r Mag");
        TextView more = (TextView) mViewer.findViewById(R.id.textview_recommend_more);
        TestSupport.waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals("MORE OF IT", more.getText().toString());

        // the title's 'ä' is encoded in the magazine's address
        String offer = "/offer?url=https://www.magazines.example/read/ext-5/epaper-B%C3%A4r_Mag&title=B%C3%A4r%20Mag&username=YOUR_ADDTHIS_USERNAME";
        String[] networks = {"facebook", "myspace", "twitter", "delicious", "digg", "linkedin", "stumbleupon"};
        int[] ids = {R.id.image_recommend_facebook, R.id.image_recommend_myspace, R.id.image_recommend_twitter, R.id.image_recommend_delicious,
                R.id.image_recommend_digg, R.id.image_recommend_linkedin, R.id.image_recommend_stumbleupon};
        // getNextStartedActivity takes started intents in order, so each click is checked before
        // the next one; each address is the forward base plus the network's name plus the offer.
        for (int i = 0; i < ids.length; i++) {
            assertTrue(mViewer.findViewById(ids[i]).performClick());
            Intent share = shadowOf(mViewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, share.getAction());
            assertEquals("https://api.addthis.com/oexchange/0.8/forward/" + networks[i] + offer, share.getDataString());
        }
        more.performClick();
        // The more text opens the same offer through the base address, with no network named.
        assertEquals("https://api.addthis.com/oexchange/0.8" + offer, shadowOf(mViewer).getNextStartedActivity().getDataString());

        // loaded again, the bar is there once
        ViewGroup bar = (ViewGroup) cover().getChildAt(0);
        View shown = bar.getChildAt(0);
        ((MagazineElement) bar).unload();
        ((MagazineElement) bar).preload();
        TestSupport.waitFor(() -> bar.getChildCount() > 0 && bar.getChildAt(bar.getChildCount() - 1) != shown);
        assertEquals(1, bar.getChildCount());
    }

    @Test
    public void theGalleryShowsItsImagesDownloadingTheMissingOneAndATapOpensTheZoomablePager() throws Exception {
        // g2 is on the device already, g1 only on the server
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(mContext.getCacheDir(), "g2.png"));
        // The magazine's local gallery file is written through Encryption's output stream; the
        // plain copy in the cache only serves as its source.
        try (OutputStream out = Encryption.getEncryptedOutputStream(new FileOutputStream(new File(mLocalDir, "g2.png")))) {
            Files.copy(new File(mContext.getCacheDir(), "g2.png").toPath(), out);
        }
        // The gallery flag and the nested image entries make a tap on this image open the gallery;
        // g1 carries the subtext One.
        open("<object type=\"image\" x=\"0\" y=\"0\" width=\"50\" height=\"50\" alpha=\"100\" filename=\"p1.png\" gallery=\"1\">"
                + "<image filename=\"g1.png\" subtext=\"One\"/><image filename=\"g2.png\"/></object>", "Gallery");
        tap(cover().getChildAt(0));
        // The viewer only records the gallery intent, so the test builds the gallery activity from
        // it itself.
        Intent intent = shadowOf(mViewer).getNextStartedActivity();
        ActivityController<MagazineGalleryActivity> controller = Robolectric.buildActivity(MagazineGalleryActivity.class, intent).setup();
        MagazineGalleryActivity gallery = controller.get();

        GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
        // Both cells must show bitmaps: g2 from the device and g1 only after its download.
        TestSupport.waitFor(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) grid.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        // The download has saved g1 into the local magazine folder.
        assertTrue(new File(mLocalDir, "g1.png").length() > 0);
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_progress).getVisibility());

        // Clicking cell 0 opens the zoomable pager on g1, whose subtext then shows in the overlay.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestSupport.waitFor(() -> gallery.findViewById(R.id.gallery_zoom_scroll_view) != null
                && ((ViewGroup) gallery.findViewById(R.id.gallery_zoom_scroll_view)).getChildCount() == 1);
        ViewGroup zoom = (ViewGroup) gallery.findViewById(R.id.gallery_zoom_scroll_view);
        assertEquals("One", ((TextView) gallery.findViewById(R.id.gallery_overlay_text)).getText().toString());
        View image = zoom.getChildAt(0);
        float fit = image.getScaleX();
        long now = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at one point form a double tap, which doubles the fitted scale,
        // for example 1.5 to 3.0.
        for (long t : new long[] {now, now + 150}) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertEquals(2 * fit, image.getScaleX(), 0.001f);

        // made again, the gallery restores the pager with its image
        controller.recreate();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.gallery_zoom_scroll_view) != null
                && ((ViewGroup) controller.get().findViewById(R.id.gallery_zoom_scroll_view)).getChildCount() == 1);

        // without the storage the gallery closes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, a fresh gallery finishes during its own setup.
        assertTrue(Robolectric.buildActivity(MagazineGalleryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void audioWhoseStreamFailsIsReleasedAndNotStarted() throws Exception {
        // c.mp3 is not on the device, so a tap streams it from the server.
        open("<object type=\"audio\" x=\"0\" y=\"0\" width=\"80\" height=\"30\" filename=\"c.mp3\" playerType=\"1\" showPlayer=\"1\"/>", "Audio");
        // The failing source is registered after open but before the tap, because the player takes
        // its source only when tapped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mServer.getUrlBase() + "/files/" + OWNER_ID + "/" + MAG_ID + "/c.mp3"),
                new IOException("not found"));
        View slide = cover().getChildAt(0);
        tap(slide);
        // The only player made must reach END, the state after release, once its source has
        // failed.
        TestSupport.waitFor(() -> !mPlayers.isEmpty() && shadowOf(mPlayers.get(0)).getState() == ShadowMediaPlayer.State.END);
        // The button stays on Play because playback never started.
        assertEquals("Play", ((TextView) slide.findViewById(R.id.audio_button)).getText().toString());
    }
}
