/*
 * Wraps a player view, a slide or a circle player chosen by the page object's player type, inside
 * this element. The player is created lazily, and destroyAudioElement resets it on unload. Preload
 * and load both queue workers on the load manager. Their main-thread callbacks build the player,
 * and load also calls the player's loadContent and then notifies the loaded listener. Start and
 * visibility changes create the player first if needed, while stop and progress updates only
 * forward when a player exists.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.view.View;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.audio.MagazineElementAudioCircle;
import com.zenratra.keosklib.viewer.audio.MagazineElementAudioInterface;
import com.zenratra.keosklib.viewer.audio.MagazineElementAudioSlide;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * {@link MagazineElement} for audio page objects.
 */
public class MagazineElementAudio extends MagazineElement {

    /**
     * Null until createAudioElement runs and null again after destroyAudioElement, so every caller
     * either checks it or creates the player first.
     */
    private MagazineElementAudioInterface mAudioElement;

    public MagazineElementAudio(Context context, MagazinePageObject magazinePageObject,
                                MagazineObjectsContainerAbstract magazineObjectsContainerParent,
                                boolean outerElement, boolean aboveMagazine) {
        super(context, magazinePageObject, magazineObjectsContainerParent, outerElement, false,
              aboveMagazine);
        // Building the player here gives the element the player's layout params at once; later
        // createAudioElement calls do nothing until an unload clears the field.
        createAudioElement();
    }

    @Override
    public void loadContent() {

        // The background step has nothing to compute, so all the work runs in doOnMainThread,
        // where adding child views is allowed; the returned handle is kept so unloadContent can
        // remove the worker.
        LoadManager.WorkerCallable aLoadWorker = new LoadManager.WorkerCallable(LoadManager
                                                                                        .WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object aResult) {

                // Called again because an unload since construction may have cleared the player.
                createAudioElement();
                mAudioElement.loadContent();

                // inform listener about object loaded
                mObjectLoadedListener.objectLoaded(MagazineElementAudio.this);
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };

        // start work
        mLoadTask = ((MagazineContainerInterface) getContext()).getLoadManager()
                .executeLoadWorker(aLoadWorker);
    }

    public void updateProgressBar() {

        if (mAudioElement != null)
            mAudioElement.updateProgressBar();
    }

    @Override
    protected void preloadContent() {

        // Preload only rebuilds the player view; media loading and the loaded notification happen
        // in loadContent.
        LoadManager.WorkerCallable aLoadWorker = new LoadManager.WorkerCallable(LoadManager
                                                                                        .WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object aResult) {

                createAudioElement();
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };

        // start work
        mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager()
                .executeLoadWorker(aLoadWorker);
    }

    @Override
    protected void unloadContent() {

        if (mLoadTask != null)
            ((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mLoadTask);

        if (mPreloadTask != null)
            ((MagazineContainerInterface) getContext()).getLoadManager()
                    .removeLoadWorker(mPreloadTask);

        // Workers are removed before the player is destroyed.
        destroyAudioElement();
    }

    @Override
    protected void unloadOuterElementContent() {

        unloadContent();
    }

    @Override
    protected void setAlphaPreHoneycomb(final float aAlpha) {

        // nothing to do here
    }

    @Override
    public void onVisibilityChanged(boolean aIsVisible) {

        // Visibility can change while unloaded, so the player is recreated before the call is
        // forwarded.
        createAudioElement();
        mAudioElement.onVisibilityChanged(aIsVisible);
    }

    public void start(int aMillis) {
        createAudioElement();
        mAudioElement.start(aMillis);
        requestDrawRegion();
    }

    public void stop() {
        if (mAudioElement != null)
            mAudioElement.stop();
    }

    private void createAudioElement() {
        if (mAudioElement == null) {
            // The player type maps TYPE_1 to the slide player and TYPE_2 to the circle player.
            switch (getPageObject().getPlayerType()) {
                case TYPE_1:
                    mAudioElement = new MagazineElementAudioSlide(getContext(), getPageObject());
                    break;
                case TYPE_2:
                    mAudioElement = new MagazineElementAudioCircle(getContext(), getPageObject());
                    break;
                default:
                    break;
            }

            // The element adopts the player's layout params, so its size and position follow the
            // player.
            setLayoutParams(mAudioElement.getElementLayoutParams());
            addView((View) mAudioElement);
        }
    }

    private void destroyAudioElement() {
        if (mAudioElement != null) {
            // The player is told it is hidden before it is detached, and the field is cleared so
            // the next create builds a fresh player.
            mAudioElement.onVisibilityChanged(false);
            removeView((View) mAudioElement);
            mAudioElement = null;
        }
    }
}
