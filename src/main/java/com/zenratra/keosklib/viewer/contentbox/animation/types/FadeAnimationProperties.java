/*
 * The fade transition: an alpha animation from 0 to 1 on open and from 1 to 0 on close, lasting
 * ANIMATION_DURATION, with no turn and no change of size.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

/**
 * Fades the box in and out.
 */
public class FadeAnimationProperties extends AnimationProperties {

    public FadeAnimationProperties() {
        // A fade has no direction, so the subtype is null.
        super(MagazinePageObject.ContentBoxTransition.fade, null);
    }

    @Override
    public double getDuration() {
        return ANIMATION_DURATION;
    }

    @Override
    public float getOpenStartDegrees() {
        // All four degree getters return zero, so the box is never turned.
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
        // Returning null from both layout-param updates means the fade does not change the box's
        // size or position.
        return null;
    }

    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams childLayoutParams, FrameLayout.LayoutParams parentLayoutParams, FrameLayout.LayoutParams oldLayoutParams) {
        return null;
    }

    @Override
    public Animation getAnimation(boolean doOpen, int boundingBoxStartLeft, int boundingBoxStartTop, int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        AlphaAnimation animation = doOpen ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        // Fill-after keeps the end alpha once the animation ends, so a closed box stays invisible
        // instead of reappearing at full alpha.
        animation.setFillAfter(true);
        // The duration is a double in milliseconds, cast to long, which drops any fraction.
        animation.setDuration((long) getDuration());
        return animation;
    }
}
