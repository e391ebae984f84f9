package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * The button at the top right corner of a content box: its run item "-1" closes the box.
 */
public class ContentBoxCloseButton extends MagazineElement {

    public ContentBoxCloseButton(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract container) {
        super(context, pageObject, container, false, true, true);
    }

    @Override
    protected void loadContent() {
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
