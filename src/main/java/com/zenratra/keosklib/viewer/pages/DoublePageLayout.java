/*
 * Lays out the one or two MagazinePageView children of a page group at a fixed page size and
 * drives them together: init, preload, show, hide and unload each go to every page in turn. All
 * pages of a group share one AnimationSynchronizer. In landscape the frame always spans two page
 * widths, so a lone page sits on its own half.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one page group side by side, each at the magazine's page size. In landscape a
 * double page is always two pages wide, a single page standing on its side; in portrait it is as
 * wide as its pages. The pages animate together through one AnimationSynchronizer.
 */
public class DoublePageLayout extends FrameLayout {

    public enum DoublePageConfiguration {
        TWO_PAGES, LEFT_PAGE_ONLY, RIGHT_PAGE_ONLY
    }

    private final DoublePageConfiguration mConfiguration;
    private final List<MagazinePageView> mPageViews = new ArrayList<MagazinePageView>();

    /**
     * @param pages      the one or two pages of the group
     * @param firstGroup true for the group that opens the magazine: a page alone in it is a right
     *                   page (the cover), a page alone in another group a left page (the last)
     */
    public DoublePageLayout(Context context, List<MagazinePage> pages, boolean firstGroup) {
        super(context);
        MagazineSettings settings = ((MagazineContainerInterface) context).getMagazineContent().getSettings();
        int pageWidth = settings.getPageWidth();
        int pageHeight = settings.getPageHeight();
        // More than one page counts as a two-page spread.
        if (pages.size() > 1) {
            mConfiguration = DoublePageConfiguration.TWO_PAGES;
        } else {
            mConfiguration = firstGroup ? DoublePageConfiguration.RIGHT_PAGE_ONLY : DoublePageConfiguration.LEFT_PAGE_ONLY;
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only a lone right page is shifted. With pageWidth 768 in landscape, the cover starts at
        // 768 within a 1536-wide frame, while a lone left page starts at 0.
        int x = (landscape && mConfiguration == DoublePageConfiguration.RIGHT_PAGE_ONLY) ? pageWidth : 0;
        AnimationSynchronizer synchronizer = new AnimationSynchronizer();
        for (MagazinePage page : pages) {
            MagazinePageView pageView = new MagazinePageView(context, null);
            pageView.setPage(page);
            // Every page of the group gets the same synchronizer instance, which is what lets
            // their animations start together.
            pageView.getObjectsContainer().setAnimationSynchronizer(synchronizer);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            params.leftMargin = x;
            addView(pageView, params);
            mPageViews.add(pageView);
            x += pageWidth;
        }
        // Portrait gives 768 for one page and 1536 for two; landscape gives 1536 either way.
        setLayoutParams(new FrameLayout.LayoutParams(landscape ? 2 * pageWidth : pages.size() * pageWidth, pageHeight));
    }

    public DoublePageConfiguration getConfiguration() {
        return mConfiguration;
    }

    /** Builds the pages' elements; objects move in from the side their page is on. */
    public void init(MagazineSettings.AnimationType animationType) {
        for (MagazinePageView pageView : mPageViews) {
            // The first of two pages, or a lone left page, gets side -1; every other page gets +1.
            boolean left = mConfiguration == DoublePageConfiguration.LEFT_PAGE_ONLY
                    || (mConfiguration == DoublePageConfiguration.TWO_PAGES && pageView == mPageViews.get(0));
            pageView.init(left ? -1 : 1, animationType);
        }
    }

    /**
     * Nothing is shown here; the call only goes on to each page's preload.
     */
    public void preload() {
        for (MagazinePageView pageView : mPageViews) {
            pageView.preload();
        }
    }

    /** Loads the pages and shows them: their animations start once everything has loaded. */
    public void show() {
        // Every page is loaded before any page is made visible.
        for (MagazinePageView pageView : mPageViews) {
            pageView.load();
        }
        for (MagazinePageView pageView : mPageViews) {
            pageView.setElementsVisible(true);
        }
    }

    public void hide() {
        for (MagazinePageView pageView : mPageViews) {
            // Hiding also removes each page from the load progress, through
            // MagazinePageView.setElementsVisible.
            pageView.setElementsVisible(false);
        }
    }

    /**
     * Goes on to each page's objects container.
     */
    public void unload() {
        for (MagazinePageView pageView : mPageViews) {
            pageView.unload();
        }
    }
}
