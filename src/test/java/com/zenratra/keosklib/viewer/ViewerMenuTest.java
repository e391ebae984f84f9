/*
 * Drives the magazine viewer's options menu under Robolectric and checks that each way of jumping
 * to a page moves the pager to the right item. Before each test, a KioskServer is started, the
 * viewer is opened on magazine 1042 of owner 7, and the test waits until the pager has an adapter.
 * Singletons are reset before the class and after every test, so no state carries from one test
 * into the next. The helpers tap list rows, fill in and submit a menu's list dialog, and search a
 * view tree for the index list. The sample magazine's two pages sit on spreads 0 and 1, so every
 * jump to page 2 expects pager item 1.
 */
package com.zenratra.keosklib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.TestSupport;
import com.zenratra.keosklib.index.IndexItemView;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.thumbnail.ThumbnailItemView;
import com.zenratra.stubserver.KioskServer;

import database.Bookmark;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The viewer's thumbnails, index, search and bookmarks on the sample magazine, pages [1][2]. */
@RunWith(RobolectricTestRunner.class)
public class ViewerMenuTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private KioskServer mServer;
    /**
     * Built fresh for each test; every test reads the pager's current item as the result of a
     * jump.
     */
    private MagazineViewerActivity mViewer;
    private ViewPager mPager;

    @BeforeClass
    public static void freshSingletons() throws Exception {
        // Also cleared once before the first test, so it does not start with singletons that
        // earlier test classes left behind.
        TestSupport.resetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.mountStorage();
        mServer = TestSupport.startServer();
        Intent intent = new Intent(mContext, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, "1042")
                .putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, 7);
        // setup() takes the activity through create, start and resume, so its menu and pager exist
        // before any test clicks.
        mViewer = Robolectric.buildActivity(MagazineViewerActivity.class, intent).setup().get();
        mPager = (ViewPager) mViewer.findViewById(R.id.magazine_pager);
        // The adapter arrives asynchronously, so tests that read or move the pager must wait for
        // it here.
        TestSupport.waitFor(() -> mPager.getAdapter() != null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
        // Each test starts its own server in setUp, so each one is stopped here.
        mServer.stop();
    }

    /** Taps the list's item at position. */
    private static void tap(ListView list, int position) {
        // Builds a fresh row view for the position and passes the position as the id too, so the
        // item click listener sees the row a real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The list dialog the menu item opened, its field set to text and its button pressed. */
    private static Dialog open(MagazineViewerActivity viewer, int item, String text) {
        shadowOf(viewer).clickMenuItem(item);
        // The newest dialog is the one this menu item just opened; the text is set before the
        // button is pressed, so the press acts on it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.list_dialog_field)).setText(text);
        dialog.findViewById(R.id.list_dialog_button).performClick();
        return dialog;
    }

    private static ListView list(Dialog dialog) {
        return (ListView) dialog.findViewById(R.id.list_dialog_list);
    }

    private static IndexListView findIndex(View view) {
        // Depth-first search that returns the first IndexListView in the tree, or null when there
        // is none; for a view that is not a ViewGroup, the loop condition fails at once.
        if (view instanceof IndexListView) {
            return (IndexListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            IndexListView found = findIndex(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theThumbnailsShowTheSpreadsAndATapGoesToItsPage() throws Exception {
        // The thumbnails open as an activity for a result, so the test builds that activity from
        // the started intent and later hands its result back to the viewer.
        shadowOf(mViewer).clickMenuItem(ViewerMenu.THUMBNAILS);
        ShadowActivity.IntentForResult started = shadowOf(mViewer).getNextStartedActivityForResult();
        ThumbnailActivity thumbnails = Robolectric.buildActivity(ThumbnailActivity.class, started.intent).setup().get();
        GridView grid = (GridView) thumbnails.findViewById(R.id.thumbnails_grid_view);
        // One grid cell per spread: the cover stands alone and page 2 starts the next spread.
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        // [-,1] [2,-]
        assertEquals("", text(grid.getChildAt(0), R.id.thumbnail_left_label));
        assertEquals("1", text(grid.getChildAt(0), R.id.thumbnail_right_label));
        ThumbnailItemView second = (ThumbnailItemView) grid.getChildAt(1);
        assertEquals("2", text(second, R.id.thumbnail_left_label));
        // Thumbnail images load asynchronously; a bitmap here shows that page 2's image was
        // fetched and decoded.
        TestSupport.waitFor(() -> second.getLeftImageView().getDrawable() instanceof BitmapDrawable);

        // The click finishes the thumbnails with RESULT_OK, but the viewer only moves once
        // receiveResult passes it the result intent, which the test must do itself.
        grid.performItemClick(second, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(thumbnails).getResultCode());
        shadowOf(mViewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(thumbnails).getResultIntent());
        assertEquals(1, mPager.getCurrentItem());
    }

    @Test
    public void anIndexEntryGoesToItsPage() throws Exception {
        shadowOf(mViewer).clickMenuItem(ViewerMenu.INDEX);
        // The index opens in a dialog, not an activity, so the first shown dialog's decor view is
        // searched for the list.
        IndexListView index = findIndex(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView());
        TestSupport.waitFor(() -> index.getAdapter() != null);
        // One row per page of the sample magazine.
        assertEquals(2, index.getAdapter().getCount());
        // the first row's image shows, though the list bound its view to other rows while measuring
        TestSupport.waitFor(() -> index.getChildCount() == 2
                && ((IndexItemView) index.getChildAt(0)).getItemImageView().getDrawable() instanceof BitmapDrawable);

        tap(index, 1);
        assertEquals(1, mPager.getCurrentItem());
    }

    @Test
    public void aSearchFindsEveryPageHoldingTheWordAndGoesToOne() throws Exception {
        // The word is typed into the search dialog and submitted; the results arrive
        // asynchronously.
        Dialog dialog = open(mViewer, ViewerMenu.SEARCH, "magazine");
        TestSupport.waitFor(() -> list(dialog).getAdapter() != null);
        // Both pages hold the word, so there are two results, and each row view carries its
        // SearchItem as its tag.
        assertEquals(2, list(dialog).getAdapter().getCount());
        SearchItem second = (SearchItem) list(dialog).getAdapter().getView(1, null, list(dialog)).getTag();
        // Page numbers count from 1, so the second result, page 2, is pager item 1.
        assertEquals(2, (int) second.getPageNumber());

        tap(list(dialog), 1);
        assertEquals(1, mPager.getCurrentItem());
        // Choosing a result also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bookmarksOfPagesAreListedFilteredByTitleAndGoToTheirPage() throws Exception {
        mPager.setCurrentItem(1);
        // On page 2 the button stores a bookmark named Story; the dialog is dismissed, so the next
        // open gets a new latest dialog.
        open(mViewer, ViewerMenu.BOOKMARKS, "Story").dismiss();
        mPager.setCurrentItem(0);
        // With an empty field, the bookmark of page 1 gets the name Page 1, as the assertion below
        // shows.
        Dialog dialog = open(mViewer, ViewerMenu.BOOKMARKS, "");
        ListView list = list(dialog);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Page 1", ((Bookmark) list.getAdapter().getView(1, null, list).getTag()).getName());

        ((EditText) dialog.findViewById(R.id.list_dialog_field)).setText("sto");
        // The filter applies as the text changes, without a press of the button, and sto matches
        // Story despite the case, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0);
        // That row is the bookmark of page 2, so the pager moves to item 1.
        assertEquals(1, mPager.getCurrentItem());
    }
}
