/*
 * Puts a video player on a magazine page at its object's position and size, and drives it through
 * the element's life cycle. The prepare callback sets looping, loadContent sets the source and may
 * start playback, visibility changes pause or restart it, a tap toggles it, and unloading stops
 * playback. Autostart playback begins only once the element is both loaded and visible, whichever
 * comes last.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.io.File;

/**
 * A video on a page, placed at x, y with its width and height. Loading sets up the video: the copy
 * in the magazine folder where there is one, else streamed from the content server. It plays when
 * its page shows if autostart is set, else on a tap, which also pauses it; it loops where loopVideo
 * is set, pauses when its page is hidden and is released on unload.
 */
public class MagazineElementVideo extends MagazineElement {

    private final VideoView mVideoView;

    public MagazineElementVideo(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract container,
            boolean outerElement, boolean aboveMagazine) {
        super(context, pageObject, container, outerElement, true, aboveMagazine);
        // Position and size come from the page object, truncated to whole pixels; the video view
        // then fills this frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageObject.getWidth(), (int) pageObject.getHeight());
        layoutParams.leftMargin = (int) pageObject.getX();
        layoutParams.topMargin = (int) pageObject.getY();
        layoutParams.gravity = Gravity.TOP;
        setLayoutParams(layoutParams);

        mVideoView = new VideoView(context);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Read on every prepare, so each new source picks up the object's loop flag.
                mediaPlayer.setLooping(getPageObject().getLoopVideo());
            }
        });
        addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void loadContent() {
        File file = new File(mDestinationDir, getPageObject().getFileName());
        // A copy already in the destination folder is played from disk; otherwise the video is
        // streamed from the server path built from this magazine's owner and id, followed by the
        // file name.
        if (file.exists()) {
            mVideoView.setVideoPath(file.getPath());
        } else {
            MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();
            mVideoView.setVideoPath(Util.getContentFilePathUrl(content.getOwnerId(), content.getMagId()) + getPageObject().getFileName());
        }
        // Covers a load that happens while the element is already visible; VideoView holds a start
        // made before preparing until the player is ready.
        if (mVisible && getPageObject().getAutoStart()) {
            mVideoView.start();
        }
        // Reported as loaded at once, before the video has prepared or buffered.
        mObjectLoadedListener.objectLoaded(this);
    }

    @Override
    protected boolean onHandleTouch() {
        if (super.onHandleTouch()) {
            return true;
        }
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        } else {
            mVideoView.start();
        }
        // A tap the base class does not take is always consumed here.
        return true;
    }

    @Override
    protected void preloadContent() {
    }

    @Override
    protected void unloadContent() {
        // Releases the player; playing again needs a fresh loadContent to set the source.
        mVideoView.stopPlayback();
    }

    @Override
    protected void unloadOuterElementContent() {
        unloadContent();
    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Hiding pauses every video. Showing restarts one only if it is loaded, so a source is
        // set, and has autostart; any other video stays paused until tapped.
        if (!visible) {
            mVideoView.pause();
        } else if (mLoaded && getPageObject().getAutoStart()) {
            mVideoView.start();
        }
    }
}
