/*
 * Wraps a PageObjectsContainer and forwards every page call to it. The container calls back
 * through its do* hooks to get this view's context, paint its background, and add or remove
 * element views as children of this view. The container is also the key under which this page
 * reports to the activity's LoadProgressHandler: it reports counts while visible and is removed
 * when its elements are hidden, so pages off screen never hold the bar open.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.view.View;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.contentbox.animation.AnimationFrameLayout;

import java.util.ArrayList;

/**
 * A magazine page, or a content box, as a view: the objects of its page become element views
 * inside it, which its objects container builds, loads, shows and animates.
 */
public class MagazinePageView extends AnimationFrameLayout implements MagazineObjectsContainerAbstract.MagazineObjectsContainerInterface,
        MagazineObjectsContainerAbstract.MagazineObjectsContainerListener {

    private final PageObjectsContainer mObjectsContainer;

    /**
     * @param pageObject the object that opens a content box, null for a page
     */
    public MagazinePageView(Context context, MagazinePageObject pageObject) {
        super(context);
        // Created once per view; setPage later gives it the page whose objects it builds.
        mObjectsContainer = new PageObjectsContainer(pageObject);
        mObjectsContainer.setListener(this);
    }

    public MagazineObjectsContainerAbstract getObjectsContainer() {
        return mObjectsContainer;
    }

    /**
     * @param side the side the page is on: -1 left, +1 right; its objects move in from there
     */
    @Override
    public void init(int side, MagazineSettings.AnimationType animationType) {
        mObjectsContainer.init(side, animationType);
    }

    @Override
    public void load() {
        mObjectsContainer.load();
    }

    @Override
    public void unload() {
        mObjectsContainer.unload();
    }

    @Override
    public void preload() {
        mObjectsContainer.preload();
    }

    @Override
    public void setElementsVisible(boolean visibility) {
        mObjectsContainer.setElementsVisible(visibility);
        // Only hiding touches the progress bar; showing leaves reporting to onPageObjectLoaded,
        // which checks visibility itself.
        if (!visibility) {
            ((MagazineContainerInterface) getContext()).getLoadProgressHandler().removePage(mObjectsContainer);
        }
    }

    @Override
    public MagazinePageObject getPageObject() {
        return mObjectsContainer.getPageObject();
    }

    @Override
    public void setPage(MagazinePage page) {
        mObjectsContainer.setPage(page);
    }

    @Override
    public MagazinePage getPage() {
        return mObjectsContainer.getPage();
    }

    @Override
    public ArrayList<MagazineContentBox> getContentBoxes() {
        return mObjectsContainer.getContentBoxes();
    }

    @Override
    public boolean containsContentBoxForID(String contentBoxID) {
        return mObjectsContainer.containsContentBoxForID(contentBoxID);
    }

    /** All objects of the page have loaded; a page has nothing more to do, a content box opens. */
    @Override
    public void onPageObjectsLoaded() {
    }

    /**
     * Overridable; the container asks through doIsContentBoxContainer, so an override changes the
     * container's behaviour too.
     */
    protected boolean isContentBox() {
        return false;
    }

    /** The objects container of this view: its elements are children of this view. */
    private class PageObjectsContainer extends MagazineObjectsContainerAbstract {

        PageObjectsContainer(MagazinePageObject pageObject) {
            super(pageObject, false);
        }

        @Override
        protected Context doGetContext() {
            // The outer view's context, which must implement MagazineContainerInterface for the
            // progress calls.
            return getContext();
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            return isContentBox();
        }

        @Override
        protected void doSetBackgroundColor(int pageColor) {
            setBackgroundColor(pageColor);
        }

        @Override
        protected void doAddView(View child, int index) {
            // The child is appended, so view order is insertion order; the requested index is kept
            // only as the z_order tag.
            child.setTag(R.id.z_order, index);
            addView(child);
        }

        @Override
        protected void doRemoveView(View child) {
            removeView(child);
        }

        /** Only the container of the objects around the magazine has views beside the pages. */
        @Override
        protected void doAddToLeftView(View child, int index) {
        }

        @Override
        protected void doAddToRightView(View child, int index) {
        }

        @Override
        protected void onPageObjectLoaded(int loadedObjectsCount, int loadableObjectsCount) {
            // Reports go out only while isVisible() holds. This container is the key, the same
            // object removePage is given, so both calls refer to one entry.
            if (isVisible()) {
                ((MagazineContainerInterface) getContext()).getLoadProgressHandler().onPageObjectLoaded(this,
                        loadedObjectsCount, loadableObjectsCount);
            }
        }
    }
}
