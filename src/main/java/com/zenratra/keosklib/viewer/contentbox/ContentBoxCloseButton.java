/*
 * A content box's close element: on load it fills its whole area with the platform's close icon,
 * and on unload it removes every child view.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * The button at the top right corner of a content box: its run item "-1" closes the box. Loaded,
 * it shows the platform's close icon.
 */
public class ContentBoxCloseButton extends MagazineElement {

    private final ImageView mIcon;

    public ContentBoxCloseButton(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract container) {
        super(context, pageObject, container, false, true, true);
        // The icon is built once and added on each load; because unloading removes it, the next
        // load can add it again without finding it already attached.
        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        mIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    }

    @Override
    protected void loadContent() {
        // MATCH_PARENT on both sides stretches the icon, with FIT_XY, over the button's full size.
        addView(mIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void preloadContent() {
    }

    /** Also drops the spinner a tap puts on the button, which no report of the box it closes removes. */
    @Override
    protected void unloadContent() {
        removeAllViews();
    }

    @Override
    protected void unloadOuterElementContent() {
        // Unloading as an outer element works the same way as a normal unload.
        unloadContent();
    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }
}
