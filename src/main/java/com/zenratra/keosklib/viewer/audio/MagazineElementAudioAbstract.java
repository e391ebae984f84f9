/*
 * Plays one audio file of a magazine page inside a zoomable frame, and uses a local broadcast so
 * that elements can stop one another. start() broadcasts a stop request, registers this element's
 * listener and shows a spinner. It then creates a MediaPlayer on the main thread, which an
 * AsyncTask prepares from a saved file or, failing that, a content URL. onPostExecute starts the
 * player only if it is still the current one. stop() unregisters the listener and releases the
 * player, and subclasses supply the layout, the doStart/doStop hooks and the timer and buffering
 * callbacks.
 */
package com.zenratra.keosklib.viewer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

import java.io.File;

public abstract class MagazineElementAudioAbstract extends ZoomContentFrameLayout implements MagazineElementAudioInterface {

    private final static String LOG_TAG = "MagazineElementAudioAbstract";

    protected final Handler mHandler;

    protected final LayoutInflater mInflater;
    /**
     * Non-null from its creation in start() until stop() or a failed prepare clears it; visibility
     * and touch handling treat null as not playing.
     */
    protected MediaPlayer mMediaPlayer;

    private final MagazinePageObject mPageObject;

    private final ProgressBar mProgress;

    /**
     * Set true once prepared playback starts, false again in stop().
     */
    protected boolean mIsRunning;

    private final MediaPlayer.OnCompletionListener mComplete;

    /**
     * Non-null only while registered for the stop broadcast; start() registers only when it is
     * null, and stop() clears it.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Both are left for subclasses to assign: updateProgressBar() posts mUpdateTimeTask, and
     * start() installs mUpdateProgress on each new player.
     */
    protected Runnable mUpdateTimeTask;
    protected MediaPlayer.OnBufferingUpdateListener mUpdateProgress;

    // After this milliseconds the Player bar is updated
    static final int UPDATE_INTERVAL_MS = 100;

    public MagazineElementAudioAbstract(Context context, MagazinePageObject pageObject) {
        super(context);

        mPageObject = pageObject;

        // One spinner is reused: start() adds it while the media prepares, and it is removed once
        // playback begins, fails, or another element starts.
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When the file ends, the player is released through stop(); with looping set, MediaPlayer
        // reports no completion, so a looping file plays until stopped.
        mComplete = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        };

        // Bound to the constructing thread's looper; auto-start, the start() runnable and the
        // progress timer all post to it.
        mHandler = new Handler();
    }

    @Override
    public FrameLayout.LayoutParams getElementLayoutParams() {
        return doGetElementLayoutParams();
    }

    protected abstract FrameLayout.LayoutParams doGetElementLayoutParams();


    public MagazinePageObject getPageObject() {
        return mPageObject;
    }

    /**
     * Update timer on seekbar
     */
    @Override
    public void updateProgressBar() {
        // Subclasses supply mUpdateTimeTask.
        mHandler.postDelayed(mUpdateTimeTask, UPDATE_INTERVAL_MS);
    }

    @Override
    public void loadContent() {
        // empty - the media is loaded when playback starts
    }

    /**
     * Unloading means stopping, which frees the player and unregisters the stop listener.
     */
    protected void unloadContent() {
        stop();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            // Start playing the music, if set up for this page
            if (mPageObject.getAutoStart() && (mMediaPlayer == null)) {
                // The runnable checks attachment because getHandler() is null until the view is
                // attached to a window, and it retries every 100 ms until then; it re-checks
                // mMediaPlayer since a tap may have started playback in between.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getHandler() != null) {
                            if (mMediaPlayer == null) {
                                MagazineElementAudioAbstract.this.start(0);
                            }
                        } else {
                            // not attached yet, try again
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            }
        } else {
            // Leaving the screen stops a live player, whether it was auto-started or tapped on.
            if (mMediaPlayer != null) {
                // Not visible -> stop playback
                this.stop();
            }
        }
    }

    @Override
    public void start(final int pos) {
        //First, alert all audioplayers to eventually stop
        sendStopMessage();

        // The broadcast above is sent before this receiver exists, so on a first start the
        // receiver does not catch its own request; it stays registered across starts until stop().
        if (mBroadcastReceiver == null) {
            //listen for other audio players starting
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The spinner goes on any request, even when stopOnOther is false and playback
                    // continues.
                    MagazineElementAudioAbstract.this.removeView(mProgress);
                    //another audio file starts. Stop, if this one must be stopped then
                    if ((mPageObject != null) && mPageObject.getStopOnOther()) {
                        MagazineElementAudioAbstract.this.stop();
                    }
                }
            };

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver,
                    new IntentFilter("must_stop_audio"));
        }

        //if there is a "player bar", it's shown as early as possible
        if (mPageObject.getShowPlayer()) {
            // Removed first because addView throws if the spinner still has a parent from an
            // earlier start; it is then sized as a square of the player size.
            removeView(mProgress);
            addView(mProgress, mPageObject.getPlayerSize(), mPageObject.getPlayerSize());
            // The TYPE_1 player shrinks the spinner to 30 by 30 pixels, 24 pixels from the left.
            if (mPageObject.getPlayerType() == MagazinePageObject.PlayerType.TYPE_1) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mProgress.getLayoutParams());
                params.height = 30;
                params.width = 30;
                params.leftMargin = 24;
                params.topMargin = 0;
                mProgress.setLayoutParams(params);
            }
        }
        invalidate();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The player is made and replaced here, on the main thread, as stop() releases it
                // there; a player of an earlier start, still preparing, is released first.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                // The local copy pins this start's player, so the task prepares it and the
                // callback can tell whether the field has moved on.
                final MediaPlayer mediaPlayer = mMediaPlayer = new MediaPlayer();
                //this call does even search for a saved file, in an asynch thread
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Preparing blocks, especially for a streamed source, so preparing the
                        // player runs off the main thread, on this task's own player.
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setLooping(mPageObject.getLoopAudio());

                            // Relies on the view's Context being the container; any other context
                            // makes this cast throw, which the catch below turns into a failed
                            // prepare.
                            MagazineContent magContent = ((MagazineContainerInterface) getContext()).getMagazineContent();

                            //search
                            String audioSavedPath = Paths.getPath(getContext(),
                                    Paths.PathType.MAGAZINE, String.valueOf(magContent.getMagId()))
                                    + File.separator + mPageObject.getFileName();
                            File file = new File(audioSavedPath);
                            // A copy saved in the magazine's folder wins over the network: for a
                            // file name a.mp3, the local path is the magazine path, a separator
                            // and a.mp3, otherwise the content URL plus a.mp3.
                            if (file.exists()) {
                                mediaPlayer.setDataSource(audioSavedPath);
                            } else {
                                mediaPlayer.setDataSource(Util.getContentFilePathUrl(magContent.getOwnerId(), magContent.getMagId())
                                        + mPageObject.getFileName());
                            }
                            mediaPlayer.prepare();
                            return true;
                        } catch (Exception e) {
                            // Any exception while setting the source or preparing ends here and
                            // yields false.
                            Log.w(LOG_TAG, "The page was turn while the media was loading. No biggie, just thought "
                                    + "you might want to know.");
                            e.printStackTrace();
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean prepared) {
                        super.onPostExecute(prepared);

                        // A player that stop() or a later start released meanwhile is left alone;
                        // one that could not be prepared is released and not started.
                        if (mMediaPlayer != mediaPlayer) {
                            return;
                        }
                        if (!prepared) {
                            // The field is cleared before release so the check below skips
                            // playback.
                            mMediaPlayer = null;
                            mediaPlayer.release();
                            MagazineElementAudioAbstract.this.removeView(mProgress);
                        }

                        //Do not forget to notify the children
                        doStart();

                        // Only a prepared player gets here; pos is a millisecond offset, so
                        // start(0) plays from the beginning.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.seekTo(pos);
                            mMediaPlayer.start();
                            // Listeners are attached per player because each start creates a fresh
                            // MediaPlayer.
                            mMediaPlayer.setOnCompletionListener(mComplete);
                            mMediaPlayer.setOnBufferingUpdateListener(mUpdateProgress);
                            mIsRunning = true;
                            updateProgressBar();
                            // Without a shown player the spinner was never added, so it is only
                            // removed in that case.
                            if (mPageObject.getShowPlayer()) {
                                MagazineElementAudioAbstract.this.removeView(mProgress);
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Every registered element receives this request, and those with stopOnOther set stop their
     * playback.
     */
    private void sendStopMessage() {
        Intent intent = new Intent("must_stop_audio");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void stop() {
        // Unregistering here means a stopped element no longer reacts to other elements starting.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        // doStop runs only when a player existed, so repeated stop() calls notify subclasses once.
        if (mMediaPlayer != null) {
            mIsRunning = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;

            //Do not forget to notify the children
            doStop();
        }
    }

    /**
     * doStart runs in the prepare callback for each current player, whether or not it prepared;
     * doStop runs after the player is released.
     */
    abstract protected void doStart();
    abstract protected void doStop();

    /**
     * Toggles playback on finger down: no player, or one not yet playing, starts from 0, and a
     * playing one stops; other actions return false and pass on.
     */
    class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean touchHandled = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                        MagazineElementAudioAbstract.this.start(0);
                    } else {
                        MagazineElementAudioAbstract.this.stop();
                    }
                    touchHandled = true;
                    break;
            }
            return touchHandled;
        }
    }
}
