/*
 * Builds translate animations that slide a content box onto the page from one edge and off through
 * the opposite edge. The rotation angle getters all return 0 and the layout update methods return
 * null, so the TranslateAnimation from getAnimation is the whole transition. Opening uses the same
 * offsets as the move transition; only the closing offsets differ.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

public class SlideAnimationProperties extends AnimationProperties {

    public SlideAnimationProperties(MagazinePageObject.ContentBoxTransitionDirection subtype) {
        super(MagazinePageObject.ContentBoxTransition.slide, subtype);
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


    @Override
    public Animation getAnimation(boolean doOpen, int boundingBoxStartLeft, int boundingBoxStartTop, int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        // Slides the box in from the subtype's edge and out through the opposite edge
        TranslateAnimation translateAnimation = null;
        // Only the four corner subtypes assign an animation, and the calls after the switch need
        // one.
        switch (mSubtype) {
            // tl enters from above and closes from 0 down to targetHeight, leaving through the
            // bottom. With targetHeight 800 the box ends 800 pixels lower.
            case tl: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -boundingBoxStartTop - originalHeight, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, targetHeight);
            }
            break;
            // tr enters from targetWidth on the right and closes to -originalWidth -
            // boundingBoxStartLeft, which puts its right edge on the left edge. A left of 50 and a
            // width of 300 give -350.
            case tr: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, targetWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -originalWidth - boundingBoxStartLeft, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            break;
            // bl enters from targetHeight below and closes to -boundingBoxStartTop -
            // originalHeight, leaving through the top.
            case bl: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, targetHeight, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -boundingBoxStartTop - originalHeight);
            }
            break;
            // br enters from beyond the left edge and closes to targetWidth, leaving through the
            // right.
            case br: {
                if (doOpen)
                    translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, -originalWidth - boundingBoxStartLeft, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                else
                    translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, targetWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            break;
        }
        // Fill-after holds the off-page end offset once closing finishes.
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration((long)getDuration());
        return translateAnimation;
    }

}
