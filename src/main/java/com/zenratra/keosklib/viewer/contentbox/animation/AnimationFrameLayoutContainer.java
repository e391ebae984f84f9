/*
 * Container with no transition of its own, which lays out the views of an AnimationFrameLayout
 * while that layout is animating.
 */
package com.zenratra.keosklib.viewer.contentbox.animation;

import android.content.Context;

/**
 * Holds the views of an AnimationFrameLayout while it has a transition. It has none itself, so it
 * lays them out as a FrameLayout and draws them in the order of their z index.
 */
public class AnimationFrameLayoutContainer extends AnimationFrameLayout {

    public AnimationFrameLayoutContainer(Context context) {
        super(context);
    }

    /** Turns each child view about its centre by degrees, against the turn of the layout. */
    public void setChildViewsRotation(float degrees) {
        for (int i = 0; i < getChildCount(); i++) {
            // setRotation turns each child around its pivot, which by default is the view's
            // centre; the value replaces any rotation already set.
            getChildAt(i).setRotation(degrees);
        }
    }
}
