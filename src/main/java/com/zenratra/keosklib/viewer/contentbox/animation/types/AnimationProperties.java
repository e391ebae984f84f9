/*
 * Describes how a page content box animates when it opens or closes, with one concrete subclass
 * per transition kind. getInstance maps a transition type to its subclass. Each subclass reports a
 * duration, start and end rotation angles, margin updates for a parent and child layout while the
 * box is resized, and an optional view Animation. The transition and its direction are set at
 * construction and only read afterwards, so subclasses branch on mSubtype to choose an edge or
 * corner.
 */
package com.zenratra.keosklib.viewer.contentbox.animation.types;

import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

public abstract class AnimationProperties {

    /**
     * Milliseconds: the subclasses shown cast it to long and pass it to Animation.setDuration.
     */
    protected static final double ANIMATION_DURATION = 400.0;

    protected MagazinePageObject.ContentBoxTransition mType;
    protected MagazinePageObject.ContentBoxTransitionDirection mSubtype;


    public AnimationProperties(MagazinePageObject.ContentBoxTransition type,
                               MagazinePageObject.ContentBoxTransitionDirection subtype) {
        this.mType = type;
        this.mSubtype = subtype;
    }

    public static AnimationProperties getInstance(MagazinePageObject.ContentBoxTransition type,
                                                  MagazinePageObject.ContentBoxTransitionDirection subtype) {
        AnimationProperties animationProperties = null;
        // A null type makes this switch throw NullPointerException, and a constant with no case
        // leaves the result null.
        switch (type) {
            case move:
                animationProperties = new MoveAnimationProperties(subtype);
                break;
            case slide:
                animationProperties = new SlideAnimationProperties(subtype);
                break;
            case fade:
                animationProperties = new FadeAnimationProperties();
                break;
            case rotation:
                animationProperties = new RotationAnimationProperties(subtype);
                break;
            case zoom:
                animationProperties = new ZoomAnimationProperties(subtype);
                break;
            case show:
                animationProperties = new ShowAnimationProperties(subtype);
                break;
        }
        return animationProperties;
    }

    public abstract double getDuration();

    public MagazinePageObject.ContentBoxTransition getType() {
        return mType;
    }

    public MagazinePageObject.ContentBoxTransitionDirection getSubtype() {
        return mSubtype;
    }

    public abstract float getOpenStartDegrees();
    public abstract float getCloseStartDegrees();
    public abstract float getOpenEndDegrees();
    public abstract float getCloseEndDegrees();

    /**
     * Receives the start and target sizes plus the current size as a double. The shown overrides
     * either return null or change the margins of the given params in place and return that same
     * object.
     */
    public abstract FrameLayout.LayoutParams updateParentLayoutParams(FrameLayout.LayoutParams parentLayoutParams, int fromWidth, int toWidth, double currentWidth, int fromHeight, int toHeight, double currentHeight, boolean doOpen);

    public abstract FrameLayout.LayoutParams updateChildLayoutParams(FrameLayout.LayoutParams childLayoutParams, FrameLayout.LayoutParams parentLayoutParams, FrameLayout.LayoutParams oldLayoutParams);

    public abstract Animation getAnimation(boolean doOpen, int boundingBoxStartLeft, int boundingBoxStartTop, int originalWidth, int originalHeight, int targetWidth, int targetHeight);

}
