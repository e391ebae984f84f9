/*
 * An image element placed at the object's x and y with its width and height. Preloading decodes
 * the file from the magazine folder in a background worker, downloading it there first when it is
 * missing. Once the image is shown, or cannot be had, imageDone sets mImageDone, starts the effect
 * for objects that do not animate in, and reports the element loaded if a load was requested.
 * Unloading cancels the work and drops the bitmap, so the next load starts over.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.effect.MagazineElementEffectAnimation;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An image on a page, placed at x, y with its width and height. Preloading decodes the image from
 * the magazine folder, downloading it there (encrypted) first where it is missing; loading reports
 * it loaded once it is shown; unloading drops it.
 */
public class MagazineElementImage extends MagazineElement {

    private final ImageView mImageView;
    /** True once the image is shown, or could not be had. */
    private boolean mImageDone;

    public MagazineElementImage(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract container,
            boolean outerElement, boolean aboveMagazine) {
        super(context, pageObject, container, outerElement, true, aboveMagazine);
        // The size and margins are the object's floats cut to int; for example, 120.7 becomes 120.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageObject.getWidth(), (int) pageObject.getHeight());
        layoutParams.leftMargin = (int) pageObject.getX();
        layoutParams.topMargin = (int) pageObject.getY();
        layoutParams.gravity = Gravity.TOP;
        setLayoutParams(layoutParams);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The object's alpha is a percent, so 80 gives 0.8.
        setAlphaValue(pageObject.getAlpha() / 100f);
    }

    @Override
    protected void preloadContent() {
        File file = new File(mDestinationDir, getPageObject().getFileName());
        // length() is 0 both for a missing file and for an empty one, so either case leads to a
        // download.
        if (file.length() > 0) {
            decode(file);
            return;
        }
        MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();
        // The file is fetched from the magazine's content URL plus its file name and stored under
        // the same name in mDestinationDir, where decode reads it.
        mFileDownloader.downloadFile(Util.getContentFilePathUrl(content.getOwnerId(), content.getMagId()) + getPageObject().getFileName(),
                new SimpleDataDownloadListener() {
                    @Override
                    public void onDownloadComplete(Void data, boolean memoryCacheHit) {
                        decode(new File(mDestinationDir, getPageObject().getFileName()));
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        // A cancelled download marks nothing; a failed one counts as done, so a
                        // pending load is still reported loaded, without an image.
                        if (!cancelled) {
                            imageDone();
                        }
                    }
                }, mDestinationDir, getPageObject().getFileName());
    }

    /** Decrypts and decodes the file in the background, then shows it. */
    private void decode(final File file) {
        // The task is kept so that unloadContent can remove it before it finishes.
        mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(
                new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
                    @Override
                    public Object doInBackground() {
                        FileInputStream in = null;
                        try {
                            in = new FileInputStream(file);
                            // The stream is decrypted before decoding; an IOException yields null
                            // instead of a bitmap.
                            return BitmapToolbox.decodeStreamForSafeSize(Encryption.decryptInputStream(in), null);
                        } catch (IOException e) {
                            return null;
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    // the image is read already
                                }
                            }
                        }
                    }

                    @Override
                    public void doOnMainThread(Object bitmap) {
                        // A null bitmap empties the view, but the image still counts as done.
                        mImageView.setImageBitmap((Bitmap) bitmap);
                        imageDone();
                    }
                });
    }

    private void imageDone() {
        mImageDone = true;
        // an object that appears without an entry animation starts its effect now
        if (!getMustAnimate()) {
            MagazineElementEffectAnimation.setAnimationEffect(this, getPageObject().getEffectType());
        }
        // The loaded report is sent here only if loading was already requested; otherwise
        // loadContent sends it when it runs.
        if (mLoaded) {
            mObjectLoadedListener.objectLoaded(this);
        }
    }

    @Override
    protected void loadContent() {
        // If the image is already done, loading reports at once; if not, it preloads, and
        // imageDone reports once the image is ready.
        if (mImageDone) {
            mObjectLoadedListener.objectLoaded(this);
        } else {
            preload();
        }
    }

    @Override
    protected void unloadContent() {
        if (mPreloadTask != null) {
            ((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mPreloadTask);
            mPreloadTask = null;
        }
        mFileDownloader.cancelDownloads(true);
        clearAnimation();
        mImageView.setImageDrawable(null);
        // The done flag is cleared so that a later load decodes again instead of reporting an
        // empty view as loaded.
        mImageDone = false;
    }

    @Override
    protected void unloadOuterElementContent() {
        unloadContent();
    }

    @Override
    protected void setAlphaPreHoneycomb(float alpha) {
        // The alpha from 0 to 1 is scaled to the image's 0 to 255; 0.5 gives 127, because the cast
        // cuts off 127.5.
        mImageView.setImageAlpha((int) (alpha * 255));
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }
}
