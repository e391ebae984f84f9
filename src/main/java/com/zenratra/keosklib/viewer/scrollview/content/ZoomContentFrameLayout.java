/*
 * Receives its visible region and scale from an enclosing ZoomScrollView and, unless a subclass
 * overrides drawRegion, passes them on to its children. It can also ask that view for a fresh
 * region.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

/**
 * A FrameLayout inside the content of a ZoomScrollView that is told which part of it is shown
 * and at which scale, so that it can draw that part in the quality the zoom needs.
 */
public class ZoomContentFrameLayout extends FrameLayout {

    public ZoomContentFrameLayout(Context context) {
        super(context);
    }

    /**
     * The shown part of this view, in its coordinates at the zoom scale. By default it is passed
     * on to the children.
     */
    public void drawRegion(Rect visibleRect, float scale) {
        // An override that does not call this stops the region from reaching the children.
        ZoomContentViewGroupHelper.drawRegionForChildren(this, visibleRect, scale);
    }

    /** Asks the ZoomScrollView this view sits in for this view's shown part again. */
    public void requestDrawRegion() {
        // Walks up to the nearest ZoomScrollView ancestor; if there is none, nothing happens.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ZoomScrollView) {
                ((ZoomScrollView) parent).requestDrawRegion(this);
                return;
            }
        }
    }
}
