/*
 * Methods through which the viewer places, loads, shows, shows and hides, starts and stops an
 * audio element's player.
 */
package com.zenratra.keosklib.viewer.audio;

import android.widget.FrameLayout;

/**
 * The player of an audio element.
 */
public interface MagazineElementAudioInterface {

    FrameLayout.LayoutParams getElementLayoutParams();

    void updateProgressBar();

    void loadContent();

    void onVisibilityChanged(boolean isVisible);

    void start(int millis);

    void stop();
}
