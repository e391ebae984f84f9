/*
 * Runs the app's launcher activity, CoverManagerStartup, under Robolectric with native graphics
 * against the KioskServer stub, and waits until the cover list is fully shown before producing
 * output. The test mounts storage, starts the server, posts a sticky connectivity broadcast, then
 * builds the activity and polls a readiness check. texts walks the view tree depth first and
 * images counts cover rows that have a drawable. Both helpers feed the readiness check, and texts
 * also feeds the printed output. The server is stopped in finally, so a failure anywhere after it
 * starts still stops it.
 */
package com.brinebex.productionp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.stubserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The README's start command: starts the server stand-in and the app's launcher screen as a user
 * would, prints the texts it shows and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The order of steps matters: storage and the server come first, then the sticky broadcast, so
     * the activity finds them when setup() runs its start-up callbacks.
     */
    @Test
    public void start() throws Exception {
        TestSupport.mountStorage();
        KioskServer server = TestSupport.startServer();
        // Everything after the server starts runs inside try, so that server.stop() still runs
        // when waiting, drawing or writing throws.
        try {
            // the system's report of the connection, which the screen gets when it starts
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // setup() takes the activity through creation and resume and makes it visible, so its
            // views are laid out and can be searched and drawn.
            Activity activity = Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            // The cast assumes cover_list is a ViewGroup. Readiness counts its children, one per
            // cover row.
            ViewGroup covers = (ViewGroup) activity.findViewById(com.zenratra.keosklib.R.id.cover_list);
            // shown once the covers, their images and their prices are there (from the payment service, which Android starts)
            TestSupport.StartedServices services = new TestSupport.StartedServices();
            // (waitFor's last pass of the main thread may build the list anew, before its prices come again)
            Callable<Boolean> shown = () -> services.deliver() && covers.getChildCount() > 0 && texts(screen, new ArrayList<>()).stream().anyMatch(t -> t.matches("Buy .+"))
                    && images(covers) == covers.getChildCount();
            // The && chain stops at its first false part, so services.deliver() runs on every
            // check before the views are examined. The last part requires every row to have its
            // image, not just one. The loop repeats the wait until a check made right after it
            // also passes, so the output comes from a list that still has its prices and images.
            do {
                TestSupport.waitFor(shown);
            } while (!shown.call());

            // R here is the app's own resource class in this package, unlike the keosklib R used
            // for view ids.
            System.out.println("Started " + activity.getString(R.string.app_name) + " (" + activity.getPackageName() + "), its screen shows:");
            // The tree is walked afresh here rather than reusing a list from the wait, so the
            // printed texts are the ones on screen now.
            for (String text : texts(screen, new ArrayList<>())) {
                System.out.println("  " + text);
            }
            // The bitmap takes the decor view's laid-out size. A zero width or height would make
            // createBitmap throw, so this relies on setup() having laid out the screen.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path, so the file is written under target in the test's working
            // directory.
            File file = new File("target/screenshot.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // The quality value 100 is ignored for PNG, which is lossless. try-with-resources
                // closes the stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** The texts of the TextViews shown, in view tree order. */
    private static List<String> texts(View view, List<String> texts) {
        // A TextView counts only if isShown(), meaning it and every ancestor are visible, and its
        // text is non-empty. A hidden ViewGroup is still walked, but its TextViews fail isShown.
        // Example: a row holding a title and a Buy label adds both, in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        // The same list is filled and returned at every level, so each caller passes in a fresh
        // empty list.
        return texts;
    }

    /** How many cover rows show their image. */
    private static int images(ViewGroup covers) {
        int images = 0;
        for (int i = 0; i < covers.getChildCount(); i++) {
            // Every child of covers must contain a cover_image view, or getDrawable is called on
            // null and throws. Example: with 3 rows of which 2 have drawables, the result is 2, so
            // the readiness check stays false.
            images += ((ImageView) covers.getChildAt(i).findViewById(com.zenratra.keosklib.R.id.cover_image)).getDrawable() != null ? 1 : 0;
        }
        return images;
    }
}
