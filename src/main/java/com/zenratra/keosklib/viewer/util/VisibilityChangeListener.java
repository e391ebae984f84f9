/*
 * Callback that takes a single flag: true when the view is shown, false when it is hidden.
 */
package com.zenratra.keosklib.viewer.util;

/**
 * Told when a view on a magazine page is shown or hidden with its page.
 */
public interface VisibilityChangeListener {

    void onVisibilityChanged(boolean visible);
}
