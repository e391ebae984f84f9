package com.zenratra.keosklib.viewer.audio;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;

/**
 * The audio player of player type 1.
 */
public class MagazineElementAudioSlide extends MagazineElementAudioAbstract {

    public MagazineElementAudioSlide(Context context, MagazinePageObject pageObject) {
        super(context, pageObject);
    }

    @Override
    protected FrameLayout.LayoutParams doGetElementLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getPageObject().getPlayerSize(), getPageObject().getPlayerSize());
        params.leftMargin = (int) getPageObject().getX();
        params.topMargin = (int) getPageObject().getY();
        return params;
    }

    @Override
    protected void doStart() {
    }

    @Override
    protected void doStop() {
    }
}
