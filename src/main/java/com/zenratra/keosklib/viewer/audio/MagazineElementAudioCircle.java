/*
 * Round audio button whose square side is playerSize; it shows the play label and, while the audio
 * plays, the time left, refreshed by mUpdateTimeTask.
 */
package com.zenratra.keosklib.viewer.audio;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePageObject;

/**
 * The audio player of player type 2: a round button, playerSize across, that shows play, or the
 * time left while the audio plays. A tap starts or stops it. Without showPlayer the button is
 * not shown and the tap area stays.
 */
public class MagazineElementAudioCircle extends MagazineElementAudioAbstract {

    private final TextView mButton;

    public MagazineElementAudioCircle(Context context, MagazinePageObject pageObject) {
        super(context, pageObject);
        mButton = (TextView) mInflater.inflate(R.layout.audio_player_circle, this, false);
        addView(mButton);
        // INVISIBLE keeps the button's space and the touch listener on this view, so a hidden
        // player can still be tapped.
        mButton.setVisibility(pageObject.getShowPlayer() ? VISIBLE : INVISIBLE);
        setOnTouchListener(new TouchListener());

        mUpdateTimeTask = new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && mMediaPlayer != null) {
                    // Time left is duration minus position, in milliseconds. For 90000 and 30500
                    // it is 59500 ms, which becomes 59 s and is shown as "00:59".
                    int left = mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
                    mButton.setText(DateUtils.formatElapsedTime(left / 1000));
                    // The task posts itself again only while the audio is running, so stopping it
                    // ends the updates.
                    mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }
        };
    }

    @Override
    protected FrameLayout.LayoutParams doGetElementLayoutParams() {
        // The same playerSize is used for width and height, which makes the button square; its
        // position is the object's x and y cut to int.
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
        // Stopping puts the play label back where the time left was shown.
        mButton.setText(R.string.audio_play);
    }
}
