/*
 * Keeps a zooming content box anchored to the corner named by its subtype while its size changes.
 * It does this by moving the parent's margins and shifting the child back by the same amount.
 * getAnimation returns null and every angle is 0, so the effect comes only from the two layout
 * updates. updateChildLayoutParams reads the parent's margins, so it uses whatever
 * updateParentLayoutParams last set on them.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

public class ZoomAnimationProperties extends AnimationProperties {

    public ZoomAnimationProperties(MagazinePageObject.ContentBoxTransitionDirection subtype) {
        super(MagazinePageObject.ContentBoxTransition.zoom, subtype);
    }

    @Override
    public double getDuration() {
        return ANIMATION_DURATION;
    }

    @Override
    public float getOpenStartDegrees() {
        return 0;
    }

    @Override
    public float getCloseStartDegrees() {
        return 0;
    }

    @Override
    public float getOpenEndDegrees() {
        return 0;
    }

    @Override
    public float getCloseEndDegrees() {
        return 0;
    }

    @Override
    public FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams parentLayoutParams, int fromWidth, int toWidth, double currentWidth, int fromHeight, int toHeight, double currentHeight, boolean doOpen) {
        // tl has no case, so its margins stay where they are and the box grows from the top-left
        // corner.
        switch (mSubtype) {
            case tr:
                // tr pins the right edge. With toWidth 800 and currentWidth 300 the left margin
                // becomes 500, so the right edge stays at 800; closing pins it at fromWidth
                // instead.
                if (doOpen)
                    parentLayoutParams.leftMargin = (int) ((toWidth - currentWidth));
                else
                    parentLayoutParams.leftMargin = (int) ((fromWidth - currentWidth));
                break;
            case bl:
                // bl pins the bottom edge in the same way on the vertical axis.
                if (doOpen)
                    parentLayoutParams.topMargin = (int) (toHeight - currentHeight);
                else
                    parentLayoutParams.topMargin = (int) (fromHeight - currentHeight);
                break;
            case br:
                // br pins both the right and the bottom edges.
                if (doOpen) {
                    parentLayoutParams.leftMargin = (int) (toWidth - currentWidth);
                    parentLayoutParams.topMargin = (int) (toHeight - currentHeight);
                } else {
                    parentLayoutParams.leftMargin = (int) (fromWidth - currentWidth);
                    parentLayoutParams.topMargin = (int) (fromHeight - currentHeight);
                }
                break;

        }
        return parentLayoutParams;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams childLayoutParams, FrameLayout.LayoutParams parentLayoutParams, FrameLayout.LayoutParams oldLayoutParams) {
        // Only the axes the parent moved are corrected, so tl leaves the child unchanged.
        switch (mSubtype) {
            case tr:
                childLayoutParams.leftMargin = oldLayoutParams.leftMargin - parentLayoutParams.leftMargin;
                break;
            case bl:
                childLayoutParams.topMargin = oldLayoutParams.topMargin - parentLayoutParams.topMargin;
                break;
            case br:
                childLayoutParams.leftMargin = oldLayoutParams.leftMargin - parentLayoutParams.leftMargin;
                childLayoutParams.topMargin = oldLayoutParams.topMargin - parentLayoutParams.topMargin;
                break;
        }
        return childLayoutParams;
    }

    @Override
    public Animation getAnimation(boolean doOpen, int boundingBoxStartLeft, int boundingBoxStartTop, int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        return null;
    }

}
