package com.zenratra.keosklib.viewer.gallery;

import android.support.v4.app.Fragment;

/**
 * The grid of the gallery's images.
 */
public class GalleryGridFragment extends Fragment {

    private boolean mMustShowProgressBar = true;

    /** Whether a progress bar shows that images are still downloading. */
    public void setMustShowProgressBar(boolean mustShowProgressBar) {
        mMustShowProgressBar = mustShowProgressBar;
    }
}
