/*
 * Supplies rotation angles and centring margins for a content box that turns as it opens or
 * closes; getAnimation returns no view animation. The subtype picks the turn direction. tl and bl
 * open from 90 and close to -90 degrees, while tr and br open from -90 and close to 90, so opening
 * and closing turn the same way. The open end and close start angles are both 0, the resting
 * angle.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

public class RotationAnimationProperties extends AnimationProperties {

    public RotationAnimationProperties(MagazinePageObject.ContentBoxTransitionDirection subtype) {
        super(MagazinePageObject.ContentBoxTransition.rotation, subtype);
    }

    @Override
    public double getDuration() {
        return ANIMATION_DURATION;
    }


    @Override
    public float getOpenStartDegrees() {
        // Any subtype other than the four corners keeps 0, which means no turn.
        float openStartDegrees = 0.0f;
        switch (mSubtype) {
            case tl:
                openStartDegrees = 90.0f;
                break;
            case tr:
                openStartDegrees = -90.0f;
                break;
            case bl:
                openStartDegrees = 90.0f;
                break;
            case br:
                openStartDegrees = -90.0f;
                break;
        }
        return openStartDegrees;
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
        // Mirrors getOpenStartDegrees with the sign flipped, so a tl box enters from 90 and leaves
        // towards -90.
        float closeEndDegrees = 0.0f;
        switch (mSubtype) {
            case tl:
                closeEndDegrees = -90.0f;
                break;
            case tr:
                closeEndDegrees = 90.0f;
                break;
            case bl:
                closeEndDegrees = -90.0f;
                break;
            case br:
                closeEndDegrees = 90.0f;
                break;
        }
        return closeEndDegrees;
    }

    @Override
    public FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams parentLayoutParams, int fromWidth, int toWidth, double currentWidth, int fromHeight, int toHeight, double currentHeight, boolean doOpen) {
        // Opening centres the parent in the toWidth/toHeight size. With toWidth 1000 and width 400,
        // leftMargin is 300. Closing uses fromWidth/fromHeight instead.
        if (doOpen) {
            // The cast truncates toward zero. A current size larger than the target gives a
            // negative margin.
            parentLayoutParams.leftMargin = (int) ((toWidth - currentWidth) / 2.0);
            parentLayoutParams.topMargin = (int) ((toHeight - currentHeight) / 2.0);
        } else {
            parentLayoutParams.leftMargin = (int) ((fromWidth - currentWidth) / 2.0);
            parentLayoutParams.topMargin = (int) ((fromHeight - currentHeight) / 2.0);
        }
        return parentLayoutParams;
    }


    @Override
    public FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams childLayoutParams, FrameLayout.LayoutParams parentLayoutParams, FrameLayout.LayoutParams oldLayoutParams) {
        // Subtracting the parent's new margins keeps the child at its old absolute position while
        // the parent recentres. For example, an old leftMargin of 350 with a parent leftMargin of
        // 300 gives the child 50.
        childLayoutParams.leftMargin = oldLayoutParams.leftMargin - parentLayoutParams.leftMargin;
        childLayoutParams.topMargin = oldLayoutParams.topMargin - parentLayoutParams.topMargin;
        return childLayoutParams;
    }

    @Override
    public Animation getAnimation(boolean doOpen, int boundingBoxStartLeft, int boundingBoxStartTop, int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
        return null;
    }

}
