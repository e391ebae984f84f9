/*
 * Passes a zoomed, visible region down a view tree so that each ZoomContentFrameLayout gets only
 * the part it covers. drawRegion chooses what to do by view type. drawRegionForChildren clips the
 * region to each child's scaled bounds and shifts it into that child's coordinates before
 * recursing. A non-null target is carried down until the walk reaches it, then set to null so the
 * target's whole subtree receives regions.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hands the part of a zoomed view that is shown down to the views inside it. A region is given
 * in the receiving view's own coordinates, multiplied by the zoom scale.
 */
public final class ZoomContentViewGroupHelper {

    private ZoomContentViewGroupHelper() {}

    /** The whole view at the zoom scale, placed at the origin. */
    public static Rect getRectForView(View view, float scale) {
        // Rounds to the nearest pixel: a width of 101 at scale 1.5 gives 151.5, stored as 152.
        return new Rect(0, 0, Math.round(view.getWidth() * scale), Math.round(view.getHeight() * scale));
    }

    /** Gives each shown child of group the part of visibleRect (group's region) that it covers. */
    public static void drawRegionForChildren(ViewGroup group, Rect visibleRect, float scale) {
        drawRegionForChildren(group, visibleRect, scale, null);
    }

    /**
     * Hands view its region: a ZoomContentFrameLayout draws it, any other group passes it on to
     * its children. With a target, only the target receives its region.
     */
    public static void drawRegion(View view, Rect visibleRect, float scale, View target) {
        if ((target == null || view == target) && view instanceof ZoomContentFrameLayout) {
            ((ZoomContentFrameLayout) view).drawRegion(visibleRect, scale);
        } else if (view instanceof ViewGroup) {
            drawRegionForChildren((ViewGroup) view, visibleRect, scale, view == target ? null : target);
        }
    }

    private static void drawRegionForChildren(ViewGroup group, Rect visibleRect, float scale, View target) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // GONE children are skipped; INVISIBLE children still get a region.
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            Rect childRect = new Rect(Math.round(child.getLeft() * scale), Math.round(child.getTop() * scale),
                    Math.round(child.getRight() * scale), Math.round(child.getBottom() * scale));
            // Copies the region because intersect changes the rect it is called on.
            Rect part = new Rect(visibleRect);
            if (part.intersect(childRect)) {
                // Example: visible (150,0,400,300) and child (200,100,600,500) give part
                // (200,100,400,300), which the shift turns into (0,0,200,200).
                part.offset(-childRect.left, -childRect.top);
                drawRegion(child, part, scale, target);
            }
        }
    }
}
