package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.misc.Util;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Content layout implementation for showing a gallery image
 */
public class GalleryImageLayout extends RelativeLayout
{
  /** image filename */
  private final String mFileName;
  /** directory path for searching the image file */
  private final String mDirPath;
  /** the imageview for this layout */
  private final ImageView mImageView;
  /** the ImageDownloader instance used for loading the images */
  private final ImageDownloader mImageDownloader;
  /** indicates if the image is already set */
  private boolean mImageIsSet;

  /** add the image view to this layout when it is ready to show */
  public void preload()
  {
    // preload() must not run twice without unload() in between, because adding a view that already
    // has a parent throws.
    addView(mImageView);
    // This keeps the image above the progress bar that the constructor added.
    mImageView.bringToFront();
  }

  /** 'master' method for unloading the layout resources */
  public void unload()
  {
    if (mImageView != null)
    {
      // The bitmap is dropped before the view is detached, so the image layout keeps no image
      // after unload.
      mImageView.setImageBitmap(null);

      // Remove and unload all views from the container layout
      this.clearAnimation();
      removeView(mImageView);
    }
  }

  /**
   * Update configuration of this page
   * @param config the new configuration
   */
  public void configurationChanged(final Configuration config)
  {
    // Only the image view is removed and added back, and only while it is attached: the progress
    // bar stays, and an image view that was unloaded stays out.
    if (mImageView.getParent() == this)
    {
      removeView(mImageView);
      addView(mImageView);
      mImageView.bringToFront();
    }
  }

  /**
   * Constructor for this view
   * @param context the associated context
   * @param dirPath the directory containing the image file
   * @param filename the image filename (relative file)
   */
  public GalleryImageLayout(final Context context, final String dirPath, final String filename)
  {
    super(context);

    // Create the imageview for this layout
    mImageView = new ImageView(context);

    // need to customize the image download executor
    // With an unbounded queue this pool never grows past its 25 core threads; the 128 limit is
    // never reached. The core threads end after 1 s idle, so the pools of the layouts made while
    // swiping do not keep their threads.
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(25,
                                                        128,
                                                        1L,
                                                        TimeUnit.SECONDS,
                                                        new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);

    mImageIsSet = false;

    // save directory and filename
    mDirPath = dirPath;
    mFileName = filename;

    // set layout params
    final RelativeLayout.LayoutParams imageLayoutParams;
    // The image view size is 200 × 200 raw px; no dp conversion is done here.
    imageLayoutParams = new RelativeLayout.LayoutParams(200, 200);
    mImageView.setLayoutParams(imageLayoutParams);

    // misc. layout parameter
    final RelativeLayout.LayoutParams params;
    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    setLayoutParams(params);

    // add a progressbar
    final ProgressBar progressbar = new ProgressBar(context);
    final RelativeLayout.LayoutParams progressBarLayoutParams;
    progressBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    addView(progressbar, progressBarLayoutParams);

    // Prepare the image download
    mImageDownloader = new ImageDownloader(true,
                                                   new File(dirPath),  // storage directory
                                                   50,
                                                   30,
                                                   -1,
                                                   null);
    mImageDownloader.setCustomExecutor(executor);
    mImageDownloader.setInSampleSize(0,
                                     true,
                                     Util.getScreenWidth(getContext()),   // target width
                                     Util.getScreenHeight(getContext(), true)); // target height

    // Set the image right away if the file already exists
    final File imageFile;
    // The path is plain string concatenation, so dirPath must end with a separator: "/x/img/" +
    // "a.jpg" works, but "/x/img" + "a.jpg" gives "/x/imga.jpg".
    imageFile = new File (dirPath + filename);
    // A zero-length file counts as not yet downloaded.
    if (imageFile.exists() && imageFile.length() > 0)
    {
      // The flag is set when the request is made, not when the image has finished loading.
      mImageIsSet = true;

      // Set the drawable via image loader
      mImageDownloader.downloadImage("file:" + filename,   // image URI
                                     mImageView,               // target view
                                     null,
                                     null);
    }
  }

  public void onRefreshRequested()
  {
    final File imageFile;
    imageFile = new File (mDirPath + mFileName);
    // The flag is not updated here, so every later refresh repeats the request while the file
    // exists and the constructor did not find it.
    if (imageFile.exists() && imageFile.length() > 0 && mImageIsSet == false)
    {
      // Set the drawable via image loader
      mImageDownloader.downloadImage("file:" + mFileName,   // image URI
                                     mImageView,               // target view
                                     null,
                                     null);
    }
  }
}
