package com.zenratra.keosklib.viewer.contentbox.animation;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the views of an AnimationFrameLayout while it has a transition.
 */
public class AnimationFrameLayoutContainer extends FrameLayout {

    public AnimationFrameLayoutContainer(Context context) {
        super(context);
    }

    /** The child views are turned by degrees against the layout's turn. */
    public void setChildViewsRotation(float degrees) {
    }
}
