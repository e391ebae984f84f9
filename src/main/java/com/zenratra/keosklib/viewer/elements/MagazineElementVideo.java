package com.zenratra.keosklib.viewer.elements;

import android.content.Context;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * A video on a page.
 */
public class MagazineElementVideo extends MagazineElement {

    public MagazineElementVideo(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract container,
            boolean outerElement, boolean aboveMagazine) {
        super(context, pageObject, container, outerElement, true, aboveMagazine);
    }

    @Override
    protected void loadContent() {
        mObjectLoadedListener.objectLoaded(this);
    }

    @Override
    protected void preloadContent() {
    }

    @Override
    protected void unloadContent() {
    }

    @Override
    protected void unloadOuterElementContent() {
    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }
}
