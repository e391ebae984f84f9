package com.zenratra.keosklib.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Downloads bitmaps, optionally downsampled, and binds them to ImageViews; cache files hold the
 * encrypted original bytes.
 */
public class ImageDownloader extends AbstractGenericDownloader<Bitmap> {

	/////////////////
	// STATIC ATTRIBUTES
	/////////////////

	private static final String LOG_TAG = ImageDownloader.class.getSimpleName();

	/////////////////
	// MEMBER ATTRIBUTES
	/////////////////

	// bitmap options
	private int mInSampleSize = 1;
	/**
	 * Stay 0 until setInSampleSize enables auto calculation; the sample size is then derived by
	 * dividing by them.
	 */
	private int mRequiredHeight = 0;
	private int mRequiredWidth = 0;
	// If true, setInSampleSize's requiredHeight and requiredWidth parameters
	// are expected to be the desired display resolution of the bitmaps!
	private boolean mAutoCalculateSampleSize = false;

	/////////////////
	// CONSTRUCTOR
	/////////////////

	// size parameters may be ignored in case the request is satisfied by the application cache or the file cache

	public ImageDownloader(boolean useMemoryCache, File fileCacheDir,
						   int hardCacheCapacity, int delayBeforePurge, int maxCacheFileAge,
						   String imageFileExtension) {
		// Image downloads never publish progress.
		super(useMemoryCache, fileCacheDir, hardCacheCapacity, delayBeforePurge, maxCacheFileAge, imageFileExtension, false);
	}

	/////////////////
	// OPTION HANDLING
	/////////////////

	// requiredWidth and requiredHeight are required if autoCalculateSampleSize is true: they must be the desired display resolution
	public void setInSampleSize(int inSampleSize, boolean autoCalculateSampleSize, int requiredWidth, int requiredHeight) {
		// With auto on, the fixed sample size is left as is but replaced on each decode; with auto
		// off, the required sizes keep their old values.
		mAutoCalculateSampleSize = autoCalculateSampleSize;
		if (mAutoCalculateSampleSize) {
			// if set to auto, the given sample size is ignored: it is calculated from the actual image size!
			mRequiredWidth = requiredWidth;
			mRequiredHeight = requiredHeight;
		} else {
			mInSampleSize = inSampleSize;
		}
	}

	/////////////////
	// IMAGE-DOWNLOAD-TASK
	/////////////////

	/**
	 * Starts an ImageDownloader task
	 *
	 * @param url               The image's download URL
	 * @param imageView         The downloaded image will be displayed in this image widget
	 * @param loadingImage        A drawable to show while the image is being (down-) loaded
	 * @param loadingFailedImage  A drawable to show if the image download task failed
	 */
	public void downloadImage(String url, ImageView imageView, Drawable loadingImage, Drawable loadingFailedImage) {
		// False when this view is already loading the same URL, so no duplicate download starts; a
		// task for another URL is cancelled first.
		if (ImageDownloadListener.cancelPotentialDownload(url, imageView)) {
			download(url, new ImageDownloadListener(imageView, loadingImage, loadingFailedImage), null);
		}
	}

	/**
	 * Aborts a running image download
	 *
	 * @param imageView Is assumed to be the widget hosting the image download task
	 */
	public static void cancelImageDownload(ImageView imageView) {
		AbstractGenericDownloader<Bitmap>.DataDownloaderTask downloaderTask = (AbstractGenericDownloader.DataDownloaderTask) imageView.getTag();
		if (downloaderTask != null) {
			downloaderTask.cancel(true);
			// Clearing the tag makes isStillBoundToView false, so late callbacks from the
			// cancelled task leave the view alone.
			imageView.setTag(null);
		}
	}

	private static class ImageDownloadListener extends BaseDataDownloadListener<Bitmap> {

		/**
		 * Weak, so a pending download does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> mImageViewReference;
		private final Drawable mLoadingImage;
		private final Drawable mLoadingFailedImage;
		/** The task of this download, bound to the view from its start. */
		private AbstractGenericDownloader<Bitmap>.DataDownloaderTask mDownloaderTask;

		public ImageDownloadListener(ImageView imageView, Drawable loadingImage, Drawable loadingFailedImage) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mLoadingImage = loadingImage;
			mLoadingFailedImage = loadingFailedImage;
		}

		@Override
		public void onDownloadStart(AbstractGenericDownloader<Bitmap>.DataDownloaderTask downloaderTask) {
			mDownloaderTask = downloaderTask;
			final ImageView imageView = mImageViewReference.get();
			if (imageView != null) {
				// The tag binds the task to the view; cancelPotentialDownload and
				// isStillBoundToView read it back.
				imageView.setTag(downloaderTask);
				imageView.setImageDrawable(mLoadingImage);
				// set anti-aliasing
				Drawable drawable = imageView.getDrawable();
				// The loading drawable may be null or not a bitmap; only a BitmapDrawable gets
				// filtering.
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					bitmapDrawable.setAntiAlias(true);
					bitmapDrawable.setFilterBitmap(true);
				}
			}
		}

		@Override
		public void onDownloadComplete(Bitmap image, boolean fromMemoryCache) {
			final ImageView imageView = mImageViewReference.get();
			// A memory-cache hit is applied without checking the tag; otherwise a view reused for
			// another URL is left untouched.
			if (imageView != null && (fromMemoryCache || isStillBoundToView(imageView))) {
				imageView.setTag(null);
				imageView.setImageBitmap(image);
				// set anti-aliasing
				BitmapDrawable downloadedImageDrawable = (BitmapDrawable) imageView.getDrawable();
				// A null image leaves the view without a drawable, hence the check.
				if (downloadedImageDrawable != null) {
					downloadedImageDrawable.setAntiAlias(true);
					downloadedImageDrawable.setFilterBitmap(true);
				}
			}
		}

		@Override
		public void onDownloadAbort(boolean cancelled, String errorMessage) {
			final ImageView imageView = mImageViewReference.get();
			if (imageView != null && isStillBoundToView(imageView)) {
				Log.i(LOG_TAG, "Failed to download image: " + errorMessage);
				imageView.setTag(null);
				// Without a failure image the loading image stays shown.
				if (mLoadingFailedImage != null) {
					imageView.setImageDrawable(mLoadingFailedImage);
				}
			}
		}

		public static boolean cancelPotentialDownload(String url, ImageView imageView) {
			final AbstractGenericDownloader<Bitmap>.DataDownloaderTask downloaderTask = (AbstractGenericDownloader.DataDownloaderTask) imageView.getTag();
			if (downloaderTask != null) {
				if (!url.equals(downloaderTask.getUrl())) {
					downloaderTask.cancel(true);
				} else {
					// The same URL is already being downloaded!
					return false;
				}
			}
			return true;
		}

		private boolean isStillBoundToView(ImageView imageView) {
			// True only while the view's tag is this listener's own task: a view bound again to the
			// same URL holds a newer task, which a late abort of this one must leave alone.
			return (mDownloaderTask != null) && imageView.getTag() == mDownloaderTask;
		}
	}

	/////////////////
	// BITMAP DECODING
	/////////////////

	private BitmapFactory.Options getBitmapOptions(BitmapFactory.Options bounds) {
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		// A sample size forced on this image's bounds (see deserializeDataFromFile) holds for this
		// image alone; otherwise the current one.
		bmpOptions.inSampleSize = (bounds.inSampleSize > 1) ? bounds.inSampleSize : mInSampleSize;
		// Full decode using that sample size.
		bmpOptions.inJustDecodeBounds = false;
		return bmpOptions;
	}

	public void calculateInSampleSize(BitmapFactory.Options options) {
		// calculate the in-sample size so we save memory
		final int height = options.outHeight;
		final int width = options.outWidth;
		int resultingInSampleSize = 1;
		if (height > mRequiredHeight || width > mRequiredWidth) {
			// Calculate ratios of height and width to requested height and width
			if (width > height) {
				// The shorter side sets the ratio: a 3000x1500 image with target 1000x500 gives
				// round(1500/500) = 3, raised to 4 below.
				resultingInSampleSize = Math.round((float) height / (float) mRequiredHeight);
			} else {
				resultingInSampleSize = Math.round((float) width / (float) mRequiredWidth);
			}
		}

		// round an odd in-sample size above 1 up to the next even value
		if (resultingInSampleSize > 1 && resultingInSampleSize % 2 == 1) {
			resultingInSampleSize += 1;
		}

		this.mInSampleSize = resultingInSampleSize;
	}

	@Override
	protected Bitmap deserializeDataFromByteArray(byte[] dataArray) {

		// read the dimensions, but without actually decoding the bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; no pixel memory is allocated.
		options.inJustDecodeBounds = true;

		// The array is decoded twice: once for bounds, once for pixels.
		BitmapFactory.decodeByteArray(dataArray, 0, dataArray.length, options);

		// if no display resolution is set explicitly, we do not calculate the in-sample size but use whatever is set!
		if (mAutoCalculateSampleSize) {
			// This path uses BitmapToolbox; the file path uses calculateInSampleSize.
			// mInSampleSize is a field, so the value set here also applies to later decodes until
			// changed.
			mInSampleSize = BitmapToolbox.calculateInSampleSize(options, mRequiredWidth, mRequiredHeight);
		}

		// see note in deserializeDataFromFile below
		if (!mAutoCalculateSampleSize && (options.outHeight > BitmapToolbox.BITMAP_MAX_HEIGHT || options.outWidth > BitmapToolbox.BITMAP_MAX_WIDTH)) {
			// image is larger than the maximum bitmap size: use half size!
			options.inSampleSize = 2;
		}


		// decode the bitmap
		return BitmapFactory.decodeByteArray(dataArray, 0, dataArray.length, getBitmapOptions(options));
	}

	@Override
	protected Bitmap deserializeDataFromFile(File file) {

		// read the dimensions, but without actually decoding the bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream decryptedInputStream = null;

		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			// The decrypted stream is read twice: bounds first, then pixels after reset().
			decryptedInputStream = Encryption.decryptInputStream(fileInputStream);

			BitmapFactory.decodeStream(decryptedInputStream, null, options);

			if (mAutoCalculateSampleSize) {
				calculateInSampleSize(options);
			}

			// if an image is inflated to a very large format this can easily stuff memory => a low-end device runs into an out-of-memory situation!
			// Insert a boundary: if the image exceeds the maximum bitmap size, always force in-sample-size to 2!
			if (!mAutoCalculateSampleSize && (options.outHeight > BitmapToolbox.BITMAP_MAX_HEIGHT || options.outWidth > BitmapToolbox.BITMAP_MAX_WIDTH)) {
				// image is larger than the maximum bitmap size: use half size for this image!
				options.inSampleSize = 2;
			}
			// The decrypted stream holds the whole file, so the file is closed here.
			fileInputStream.close();

		} catch (IOException ioException) {
			// A missing file leaves the stream null; the reset below then throws, which is caught,
			// and null is returned.
			ioException.printStackTrace();
		}

		try {
			try {
				// Rewinds to the start, since the bounds pass consumed the stream.
				decryptedInputStream.reset();
				return BitmapFactory.decodeStream(decryptedInputStream, null, getBitmapOptions(options));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} finally {
			if (decryptedInputStream != null) {
				try {
					decryptedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}


	@Override
	protected void serializeDataToStream(Bitmap data, byte[] dataBytesFromOriginalDownload, OutputStream outputStream) {
		// we store the bytes read from the original download to the cache (we cannot store the bitmap itself as an image)
		Encryption.encryptInputStream(new ByteArrayInputStream(dataBytesFromOriginalDownload), Encryption.getEncryptedOutputStream(outputStream));
	}

}
