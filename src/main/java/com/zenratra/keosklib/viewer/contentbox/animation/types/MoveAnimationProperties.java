/*
 * Builds translate animations that bring a content box onto the page from one edge and send it
 * back out through the same edge. The direction subtype picks the edge. All four rotation angle
 * getters return 0 and both layout update methods return null, so the animation from getAnimation
 * is the whole transition.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

public class MoveAnimationProperties extends AnimationProperties {

    public MoveAnimationProperties(MagazinePageObject.ContentBoxTransitionDirection subtype) {
        super(MagazinePageObject.ContentBoxTransition.move, subtype);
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
        return null;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams childLayoutParams, FrameLayout.LayoutParams parentLayoutParams, FrameLayout.LayoutParams oldLayoutParams) {
        return null;
    }

    /**
     * Opening runs from the off-page offset to 0, and closing runs from 0 to the same offset.
     * ABSOLUTE values are pixels, and RELATIVE_TO_SELF 0 means no shift on that axis.
     */
    @Override
    public Animation getAnimation(boolean doOpen, int boundingBoxStartLeft, int boundingBoxStartTop, int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        // Moves the box in from, or back out to, the page edge given by the subtype
        TranslateAnimation translateAnimation = null;
        // Only tl, tr, bl and br assign an animation, and the calls after the switch need one.
        switch (mSubtype) {
            // tl shifts vertically from above the page. With boundingBoxStartTop 100 and
            // originalHeight 200 the offset is -300, which puts the box's top at -200 and its
            // bottom exactly on the top edge.
            case tl: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -boundingBoxStartTop - originalHeight, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -boundingBoxStartTop - originalHeight);
            }
            break;

            // tr shifts horizontally by targetWidth pixels, so the box enters from, and leaves by,
            // the right side.
            case tr: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, targetWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, targetWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            break;

            // bl shifts vertically by targetHeight pixels, so the box enters from, and leaves by,
            // the bottom.
            case bl: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, targetHeight, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, targetHeight);
            }
            break;

            // br shifts horizontally by -originalWidth - boundingBoxStartLeft. With left 50 and
            // width 300 the offset is -350, which puts the box's right edge on the left edge of
            // the page.
            case br: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, -originalWidth - boundingBoxStartLeft, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -originalWidth - boundingBoxStartLeft, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            break;

        }
        // Keeps the final offset after the animation ends, so a closed box stays off the page
        // instead of jumping back.
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration((long)getDuration());
        return translateAnimation;
    }

}
