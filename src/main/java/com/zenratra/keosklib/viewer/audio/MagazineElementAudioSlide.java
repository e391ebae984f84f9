/*
 * Audio bar sized to the object's width and height, with a play or stop label, a slider and the
 * elapsed time. mUpdateTimeTask moves the slider and the time while the audio plays, and
 * mUpdateProgress shows how much has buffered. doStart sets the slider's range to the duration,
 * and doStop resets everything to zero.
 */
package com.zenratra.keosklib.viewer.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePageObject;

/**
 * The audio player of player type 1: a bar, the object's width and height, with a play or stop
 * label, a slider showing how far the audio has played (and buffered) and the time played. A tap
 * starts or stops it. Without showPlayer the bar is not shown and the tap area stays.
 */
public class MagazineElementAudioSlide extends MagazineElementAudioAbstract {

    private final TextView mButton;
    private final ProgressBar mSlider;
    private final TextView mTime;

    public MagazineElementAudioSlide(Context context, MagazinePageObject pageObject) {
        super(context, pageObject);
        View bar = mInflater.inflate(R.layout.audio_player_slide, this, false);
        addView(bar);
        // INVISIBLE hides the bar but keeps its space and the touch listener on this view, so the
        // tap area remains.
        bar.setVisibility(pageObject.getShowPlayer() ? VISIBLE : INVISIBLE);
        mButton = (TextView) bar.findViewById(R.id.audio_button);
        mSlider = (ProgressBar) bar.findViewById(R.id.audio_progress);
        mTime = (TextView) bar.findViewById(R.id.audio_time);
        // The time starts at zero ("00:00") until the audio plays.
        mTime.setText(DateUtils.formatElapsedTime(0));
        setOnTouchListener(new TouchListener());

        mUpdateTimeTask = new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && mMediaPlayer != null) {
                    // The progress is the position in milliseconds, which matches the slider
                    // because doStart sets the maximum to the duration in milliseconds.
                    mSlider.setProgress(mMediaPlayer.getCurrentPosition());
                    mTime.setText(DateUtils.formatElapsedTime(mMediaPlayer.getCurrentPosition() / 1000));
                    mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }
        };
        mUpdateProgress = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                // Buffering arrives as a percent and is scaled to the slider's maximum. With a
                // maximum of 120000 and 40 percent, the secondary progress is 48000.
                mSlider.setSecondaryProgress(mSlider.getMax() * percent / 100);
            }
        };
    }

    @Override
    protected FrameLayout.LayoutParams doGetElementLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) getPageObject().getWidth(), (int) getPageObject().getHeight());
        params.leftMargin = (int) getPageObject().getX();
        params.topMargin = (int) getPageObject().getY();
        return params;
    }

    @Override
    protected void doStart() {
        if (mMediaPlayer != null) {
            // The maximum is set to the duration so that positions in milliseconds can be used as
            // progress directly; with no player, neither the range nor the label changes.
            mSlider.setMax(mMediaPlayer.getDuration());
            mButton.setText(R.string.audio_stop);
        }
    }

    @Override
    protected void doStop() {
        // Both progress values and the time go back to zero along with the label, so a later start
        // begins from an empty bar.
        mButton.setText(R.string.audio_play);
        mSlider.setProgress(0);
        mSlider.setSecondaryProgress(0);
        mTime.setText(DateUtils.formatElapsedTime(0));
    }
}
