/*
 * Downloads the content XML with a listener that calls showContent on success or, after a failure
 * that is not a cancel, with the stored XML from the offline check; a null from either closes the
 * activity. showContent builds the page groups and sets up the back objects around the pager. Only
 * after that does it install the adapter, so every adapter callback reading mPageGroups or
 * mContent runs after they are set. The adapter wraps each double page in a zoom view and records
 * it in mDoublePages. It drives each page's preload, show, hide and unload as the pager moves, and
 * places the back objects again for each newly shown position.
 */
package com.zenratra.keosklib.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import java.util.List;

/**
 * The magazine viewer, opened from a cover: it reads the magazine's content XML (the stored one
 * when offline) and shows its page groups as zoomable double pages in a pager. The double pages
 * beside the shown one are preloaded, the shown one is loaded and animated, the others unloaded.
 * The magazine's back objects stand around the pager, loaded and unloaded with the viewer.
 * Its menu opens the thumbnails, the index, the search and the bookmarks (ViewerMenu).
 * It takes the extras named below.
 */
public class MagazineViewerActivity extends Activity implements MagazineContainerInterface {

    /** The magazine's id (String). */
    public static final String EXTRA_MAG_ID = "magId";
    /** Its owner's id (int). */
    public static final String EXTRA_OWNER_ID = "ownerId";
    /** Whether it is sold (boolean), for the statistics. */
    public static final String EXTRA_IS_FOR_SALE = "isForSale";
    /** Its external id (String), for the share addresses. */
    public static final String EXTRA_EXTERNAL_MAG_ID = "externalMagId";

    /**
     * Set once by showContent; null until the content arrives, and getMagazinePath would fail
     * before then.
     */
    private MagazineContent mContent;
    /**
     * Each inner list holds one double page's pages, and the pager position indexes it, so
     * position 3 is the fourth group.
     */
    private List<List<MagazinePage>> mPageGroups;
    private ViewPager mPager;
    /**
     * The double page the pager last made primary; null before the first one is shown and after it
     * is destroyed.
     */
    private DoublePageLayout mShownDoublePage;
    /** The double pages the pager holds, by position. */
    private final SparseArray<DoublePageLayout> mDoublePages = new SparseArray<DoublePageLayout>();
    /** The magazine's back objects, null without any. */
    private BackObjectsContainer mBackObjects;
    /**
     * Kept so onDestroy can cancel its downloads.
     */
    private MagazineXmlDownloader mXmlDownloader;
    /**
     * Shared by the pages for their loading tasks and stopped in onDestroy.
     */
    private final LoadManager mLoadManager = new LoadManager();
    /**
     * A separate manager for PDF decryption, built with the argument 1 and also stopped in
     * onDestroy.
     */
    private final LoadManager mDecryptPdfLoadManager = new LoadManager(1);
    private LoadProgressHandler mLoadProgressHandler;
    /**
     * Built with the activity when the fields are initialised; the options-menu callbacks below
     * drive its create and select.
     */
    private final ViewerMenu mMenu = new ViewerMenu(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magazine_viewer_layout);
        mPager = (ViewPager) findViewById(R.id.magazine_pager);
        // Wraps the layout's progress bar; the back objects report their loading to it.
        mLoadProgressHandler = new LoadProgressHandler((ProgressBar) findViewById(R.id.magazine_load_progress));

        final String magId = getIntent().getStringExtra(EXTRA_MAG_ID);
        // A missing owner extra reads as 0.
        final int ownerId = getIntent().getIntExtra(EXTRA_OWNER_ID, 0);
        // Downloads are cached under the app's cache folder.
        mXmlDownloader = new MagazineXmlDownloader(getCacheDir(), this);
        mXmlDownloader.downloadXml(Util.getMagazineContentXmlUrl(magId),
                new BaseDataDownloadListener<MagazineContent>() {
                    @Override
                    public void onDownloadComplete(MagazineContent content, boolean fromMemoryCache) {
                        showContent(content);
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        // A cancelled download shows nothing; any other failure falls back to the
                        // stored XML.
                        if (!cancelled) {
                            // Only magId and ownerId come from the intent; the other arguments are
                            // passed as they stand, and a null result makes showContent close the
                            // viewer.
                            showContent(new MagazineOfflineCheck(MagazineViewerActivity.this).getMagazineXml(false, 0, magId, ownerId, 0, 0));
                        }
                    }
                });
    }

    private void showContent(MagazineContent content) {
        // Both the download and the offline fallback can deliver null, and the viewer then has
        // nothing to show.
        if (content == null) {
            finish();
            return;
        }
        mContent = content;
        // Groups the pages into double pages; getCount, the jump methods and getShownPageNumber
        // all read this list.
        mPageGroups = MagazineXmlDownloader.createPageGroupList(content);
        if (content.getBackObjects() != null) {
            mBackObjects = new BackObjectsContainer();
            mBackObjects.setPage(content.getBackObjects());
            mBackObjects.init(0, content.getSettings().getAnimationType());
            // Adds the elements to the pager's parent, passing the pager itself as the reference
            // view.
            mBackObjects.addElementsToViewGroup((ViewGroup) mPager.getParent(), mPager);
            // Raised after the back objects are added, so the progress bar stays on top of them.
            findViewById(R.id.magazine_load_progress).bringToFront();
            // Preloaded, loaded and made visible once, here; the back objects are unloaded only in
            // onDestroy.
            mBackObjects.preload();
            mBackObjects.load();
            mBackObjects.setElementsVisible(true);
        }
        // Installed last because instantiateItem and setPrimaryItem read mPageGroups, mContent and
        // mBackObjects, all of which are ready by now.
        mPager.setAdapter(new DoublePageAdapter());
        // Tracks the opening under the magazine's title.
        OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_OPENED, content.getSettings().getTitle(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu.create(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the menu does not handle go on to the default handling.
        return mMenu.select(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** The thumbnails screen returns the page chosen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ViewerMenu.REQUEST_THUMBNAILS && resultCode == RESULT_OK) {
            // A missing page extra falls back to page 1; a number that no group holds leaves the
            // pager where it is.
            jumpToMagazinePage(data.getIntExtra("page", 1));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the XML download before the views are torn down.
        mXmlDownloader.cancelDownloads(true);
        // Removing the adapter makes the pager destroy its items, so each double page is hidden
        // and unloaded through destroyItem.
        mPager.setAdapter(null);
        // Both managers are stopped after the pages are unloaded.
        mLoadManager.stopAllTasks();
        mDecryptPdfLoadManager.stopAllTasks();
        if (mBackObjects != null) {
            // outer elements unload only so; unload() lets the content boxes' receiver go
            mBackObjects.unloadOutsideObjects();
            mBackObjects.unload();
        }
        super.onDestroy();
    }

    /** Goes to the double page holding the magazine page with that number. */
    @Override
    public boolean jumpToMagazinePage(int pageNumber) {
        // Scans the groups in order and jumps to the first one holding that number; returns false
        // when none does or when the content has not arrived yet.
        for (int i = 0; mPageGroups != null && i < mPageGroups.size(); i++) {
            for (MagazinePage page : mPageGroups.get(i)) {
                if (page.getPageNumber() == pageNumber) {
                    mPager.setCurrentItem(i);
                    return true;
                }
            }
        }
        return false;
    }

    /** Goes to the double page at that index. */
    @Override
    public boolean jumpToPage(int index) {
        // Rejects out-of-range indexes and calls made before the content arrived, instead of
        // letting the pager clamp them.
        if (mPageGroups == null || index < 0 || index >= mPageGroups.size()) {
            return false;
        }
        mPager.setCurrentItem(index);
        return true;
    }

    @Override
    public void resetScale() {
        // The adapter made a ZoomScrollView the parent of each double page, so the zoom is reset
        // on that view.
        if (mShownDoublePage != null) {
            ((ZoomScrollView) mShownDoublePage.getParent()).rescale(true);
        }
    }

    @Override
    public MagazineContent getMagazineContent() {
        return mContent;
    }

    @Override
    public void onPageSideChanged(boolean isRight) {
    }

    @Override
    public LoadManager getLoadManager() {
        return mLoadManager;
    }

    @Override
    public LoadManager getDecryptPdfLoadManager() {
        return mDecryptPdfLoadManager;
    }

    @Override
    public LoadProgressHandler getLoadProgressHandler() {
        return mLoadProgressHandler;
    }

    @Override
    public boolean getIsForSale() {
        // Read from the intent on every call; false when the extra is missing.
        return getIntent().getBooleanExtra(EXTRA_IS_FOR_SALE, false);
    }

    /** The folder holding the magazine's files, or null without external storage. */
    @Override
    public String getMagazinePath() {
        try {
            // Uses mContent, so it must not be called before showContent has set it.
            return Paths.getPath(this, Paths.PathType.MAGAZINE, mContent.getMagId());
        } catch (Paths.MediaNotMountedException e) {
            return null;
        }
    }

    @Override
    public String getMagazineExternalMagID() {
        return getIntent().getStringExtra(EXTRA_EXTERNAL_MAG_ID);
    }

    @Override
    public int getPagerCurrentItem() {
        return mPager.getCurrentItem();
    }

    /** The number of the first page of the double page shown. */
    int getShownPageNumber() {
        // The first page of the current group; needs the content to have arrived and the group to
        // be non-empty.
        return mPageGroups.get(mPager.getCurrentItem()).get(0).getPageNumber();
    }

    @Override
    public void onSingleTapUp(Object e) {
    }

    /** One zoomable double page per page group. */
    private class DoublePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Only read after showContent has set the list, since the adapter is installed there.
            return mPageGroups.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The third argument is true only for the first group.
            DoublePageLayout doublePage = new DoublePageLayout(MagazineViewerActivity.this, mPageGroups.get(position), position == 0);
            // The pager holds the scroll view, while the double page is the item object, which is
            // why isViewFromObject and removeView go through getParent.
            ZoomScrollView zoomScrollView = new ZoomScrollView(MagazineViewerActivity.this);
            zoomScrollView.setContentLayout(doublePage);
            container.addView(zoomScrollView);
            // Recorded so that place() can find the page as a neighbour of the shown position.
            mDoublePages.put(position, doublePage);
            doublePage.init(mContent.getSettings().getAnimationType());
            // Only preloaded here; show and hide come from setPrimaryItem.
            doublePage.preload();
            return doublePage;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly for the same page, so only a change of page acts;
            // resetScale runs while mShownDoublePage is still the old page, so the old page's zoom
            // is reset.
            if (object != mShownDoublePage) {
                if (mShownDoublePage != null) {
                    mShownDoublePage.hide();
                    resetScale();
                }
                mShownDoublePage = (DoublePageLayout) object;
                mShownDoublePage.show();
                if (mBackObjects != null) {
                    // Places the back objects for the new position, with copies on whichever
                    // neighbours mDoublePages holds.
                    mBackObjects.place(position);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            DoublePageLayout doublePage = (DoublePageLayout) object;
            // Clearing the reference stops resetScale and setPrimaryItem from using a removed
            // page.
            if (doublePage == mShownDoublePage) {
                doublePage.hide();
                mShownDoublePage = null;
            }
            doublePage.unload();
            mDoublePages.remove(position);
            // Removes the scroll view that instantiateItem added, which is the page's parent.
            container.removeView((View) doublePage.getParent());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True when the view is the ZoomScrollView wrapping the item.
            return view == ((View) object).getParent();
        }
    }

    /**
     * The back objects beside the pager in the viewer's layout: those before the MAG marker below
     * the pages, the others above them, placed for the double page shown; their left and right
     * copies stand on the double pages beside it, below or above their pages alike.
     */
    private class BackObjectsContainer extends MagazineObjectsContainerAbstract {

        /**
         * The position that place() last used; the left and right hooks add one to it or take one
         * from it to find the neighbours.
         */
        private int mShownPosition;

        BackObjectsContainer() {
            super(null, true);
        }

        /** Places the objects for the double page shown at position, and their copies beside it. */
        void place(int position) {
            mShownPosition = position;
            // The objects' origin comes from the device configuration and the shown page's; each
            // neighbour that is held gives the origin for its copies.
            Configuration config = getResources().getConfiguration();
            // Called from setPrimaryItem right after mShownDoublePage is set, so it is not null
            // here.
            updateOriginForConfiguration(config, mShownDoublePage.getConfiguration());
            // SparseArray.get returns null for positions that are not held, such as -1 on the
            // first page or one past the last.
            if (mDoublePages.get(position - 1) != null) {
                updateLeftElementsOriginForConfiguration(config, mDoublePages.get(position - 1).getConfiguration());
            }
            if (mDoublePages.get(position + 1) != null) {
                updateRightElementsOriginForConfiguration(config, mDoublePages.get(position + 1).getConfiguration());
            }
            addLeftElementsToViewGroup();
            addRightElementsToViewGroup();
        }

        @Override
        protected Context doGetContext() {
            return MagazineViewerActivity.this;
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            return false;
        }

        @Override
        protected void doSetBackgroundColor(int pageColor) {
            ((View) mPager.getParent()).setBackgroundColor(pageColor);
        }

        /**
         * The index is not used; children are appended to the pager's parent.
         */
        @Override
        protected void doAddView(View child, int index) {
            ((ViewGroup) mPager.getParent()).addView(child);
        }

        @Override
        protected void doRemoveView(View child) {
            ((ViewGroup) mPager.getParent()).removeView(child);
        }

        @Override
        protected void doAddToLeftView(View child, int index) {
            // Left copies go to the double page before the shown one.
            addBeside(mShownPosition - 1, (MagazineElement) child);
        }

        @Override
        protected void doAddToRightView(View child, int index) {
            // Right copies go to the double page after the shown one.
            addBeside(mShownPosition + 1, (MagazineElement) child);
        }

        private void addBeside(int position, MagazineElement copy) {
            DoublePageLayout doublePage = mDoublePages.get(position);
            // The copy is attached to the neighbour's scroll view, last (drawn above) when it is
            // above the magazine and first (below) otherwise; it is dropped when that page is not
            // held.
            if (doublePage != null) {
                ((ViewGroup) doublePage.getParent()).addView(copy, copy.isAboveMagazine() ? -1 : 0);
            }
        }

        @Override
        protected void onPageObjectLoaded(int loadedObjectsCount, int loadableObjectsCount) {
            // Forwards the back objects' progress to the shared progress handler.
            mLoadProgressHandler.onPageObjectLoaded(this, loadedObjectsCount, loadableObjectsCount);
        }
    }
}
