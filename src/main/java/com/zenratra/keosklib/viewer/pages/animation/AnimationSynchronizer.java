/*
 * Collects one listener per page of a group and fires their startAnimations, either at once or
 * when all of them have reported.
 */
package com.zenratra.keosklib.viewer.pages.animation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the entry animations of the pages shown together. In landscape both pages of a double
 * page wait until each of them has loaded and then start at once; in portrait each page starts
 * as soon as it has loaded.
 */
public class AnimationSynchronizer {

    public interface AnimationSynchronizerListener {
        void startAnimations();
    }

    private final List<AnimationSynchronizerListener> mListeners = new ArrayList<AnimationSynchronizerListener>();
    /** The listeners whose page has loaded and waits for the others. */
    private final Set<AnimationSynchronizerListener> mWaiting = new HashSet<AnimationSynchronizerListener>();

    public void addListener(AnimationSynchronizerListener listener) {
        mListeners.add(listener);
    }

    /** Forgets the pages waiting, when one of them leaves the screen. */
    public void reset() {
        mWaiting.clear();
    }

    /** The listener's page has loaded and may animate. */
    public void scheduleAnimation(AnimationSynchronizerListener listener, boolean isPortrait) {
        if (isPortrait) {
            // Portrait starts only this listener and leaves the waiting set untouched.
            listener.startAnimations();
            return;
        }
        mWaiting.add(listener);
        // With pages A and B: A reports, the set is {A} and nothing starts; B reports, {A, B}
        // holds both, so the set clears and A and B start. A repeated report from A changes
        // nothing.
        if (mWaiting.containsAll(mListeners)) {
            mWaiting.clear();
            for (AnimationSynchronizerListener waiting : mListeners) {
                waiting.startAnimations();
            }
        }
    }
}
