package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Data adapter for gallery grid view
 */
public class GalleryGridAdapter extends BaseAdapter
{
  /** the app's context */
  private final Context mContext;
  /** the assets list */
  private final List<MagazineGalleryObject> mContentList;
  /** image downloader for the grid items */
  private final ImageDownloader mImageDownloader;
  /** width of a grid item in px */
  private final int mImageWidthInPx;
  /** height of a grid item in px */
  private final int mImageHeightInPx;
  /** default height of an image in dp */
  private static final int DEFAULT_IMAGE_HEIGHT = 200;
  /** default width of an image in dp */
  private static final int DEFAULT_IMAGE_WIDTH = 200;


  /**
   * Default ctor
   * @param context the app's context
   * @param directoryToUse the directory path to use
   * @param contentList the assets list
   */
  public GalleryGridAdapter(final Context context, final String directoryToUse, final List<MagazineGalleryObject> contentList)
  {
    mContext = context;
    // The list is kept by reference, so changes to it need notifyDataSetChanged() before the grid
    // sees them.
    mContentList = contentList;

    // need to customize the image download executor
    // With an unbounded queue the pool never grows past its 25 core threads, and the maximum of
    // 128 does not come into play; extra requests wait in the queue. The core threads end after
    // the 1 s keep-alive when idle, so a discarded adapter leaves no threads behind.
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(25,
                                                        128,
                                                        1L,
                                                        TimeUnit.SECONDS,
                                                        new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);

    // convert the default image size from dp to px
    mImageHeightInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      DEFAULT_IMAGE_HEIGHT,
                                                      context.getResources().getDisplayMetrics());
    // 200 dp at density 2.0 gives 400 px. The cast truncates any fraction.
    mImageWidthInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                     DEFAULT_IMAGE_WIDTH,
                                                     context.getResources().getDisplayMetrics());

    // Prepare the image download
    mImageDownloader = new ImageDownloader(true,
                                                   new File(directoryToUse),  // storage directory
                                                   50,
                                                   30,
                                                   -1,
                                                   null);
    mImageDownloader.setCustomExecutor(executor);
    // Images are decoded for the grid cell size, which is the same px value used for the item
    // layout params.
    mImageDownloader.setInSampleSize(0,
                                     true,
                                     mImageWidthInPx,   // target width
                                     mImageHeightInPx); // target height
  }


  @Override
  public int getCount()
  {
    return mContentList.size();
  }

  @Override
  public Object getItem(final int i)
  {
    // No item object or id is exposed here; anything that needs the entry must read it from the
    // content list.
    return null;
  }

  @Override
  public long getItemId(final int i)
  {
    return 0;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent)
  {
    // The position must lie within the content list, or get() throws.
    final String filename = mContentList.get(position).getFileName();
    ImageView imageView;

    // check if a view already exists which is reused
    if (convertView != null)
    {
      // The cast relies on this grid only recycling ImageViews created by this adapter.
      imageView = (ImageView)convertView;
    }
    else
    {
      imageView = new ImageView(mContext);
    }

    // Size, scale type and background are set again on every call, so recycled views match fresh
    // ones.
    imageView.setLayoutParams(new AbsListView.LayoutParams(mImageWidthInPx, mImageHeightInPx));
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    imageView.setBackgroundColor(Color.parseColor("#383838"));

    // Set the drawable via the image downloader
    mImageDownloader.downloadImage("file:" + filename,   // image URI
                                   imageView,            // target view
                                   null,
                                  null);
    return imageView;
  }

  /**
   * Method which needs to be called when the view is deallocated
   */
  public void stopDownloads()
  {
    // cancel all running download requests
    mImageDownloader.cancelDownloads(false);
  }
}
