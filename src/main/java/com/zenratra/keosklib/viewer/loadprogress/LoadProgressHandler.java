/*
 * Adds up the loaded and loadable object counts of every page still reporting into one progress
 * bar, recomputed on each report or removal.
 */
package com.zenratra.keosklib.viewer.loadprogress;

import android.view.View;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows how far the objects of the pages on screen have loaded, in one progress bar that is
 * hidden once all of them have.
 */
public class LoadProgressHandler {

    private final ProgressBar mProgressBar;
    /** loaded and loadable counts of each page still reporting */
    private final Map<Object, int[]> mPages = new HashMap<Object, int[]>();

    public LoadProgressHandler(ProgressBar progressBar) {
        mProgressBar = progressBar;
        mProgressBar.setVisibility(View.GONE);
    }

    /** page is any key that stands for one page. */
    public void onPageObjectLoaded(Object page, int loadedObjectsCount, int loadableObjectsCount) {
        // Replaces the page's earlier counts, so each report is a total, not an increment.
        mPages.put(page, new int[] {loadedObjectsCount, loadableObjectsCount});
        show();
    }

    /** The page left the screen. */
    public void removePage(Object page) {
        mPages.remove(page);
        show();
    }

    private void show() {
        int loaded = 0;
        int loadable = 0;
        for (int[] counts : mPages.values()) {
            loaded += counts[0];
            loadable += counts[1];
        }
        mProgressBar.setMax(loadable);
        mProgressBar.setProgress(loaded);
        // Example: page A at 3 of 5 and page B at 2 of 2 give 5 of 7, so the bar shows. With no
        // pages both counts are 0 and the bar hides.
        mProgressBar.setVisibility(loaded < loadable ? View.VISIBLE : View.GONE);
    }
}
