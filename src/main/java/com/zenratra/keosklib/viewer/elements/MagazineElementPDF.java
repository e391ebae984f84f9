/*
 * A magazine page element that shows one PDF page over a preview image. It fetches the encrypted
 * PDF and, for opaque PDFs, a preview file into mDestinationDir. DecodePdf decrypts the PDF into
 * the app files dir under a per-instance name, opens it with MuPDFCore and adds a MuPDFPageView
 * above the preview ImageView. drawRegion and startRendering queue render workers, and the render
 * listener callbacks hide the progress bar; for transparent PDFs they also cut the preview.
 * mStillValid drops late results after unloadContent, mRenderingRequested keeps render requests
 * made before the page view exists, and mGeneratingPreview holds back high-quality rendering while
 * a preview is rendered.
 */
package com.zenratra.keosklib.viewer.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magelements.MuPDFCore;
import com.zenratra.keosklib.magelements.MuPDFPageView;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentViewGroupHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 
 * Element for PDF content
 * 
 */
public class MagazineElementPDF extends MagazineElement implements MuPDFPageView.MuPDFPageViewRenderProgressListener {

	private static final String LOG_TAG = MagazineElementPDF.class.getSimpleName();

	/**
	 * Magazine directory read from the context when it is a MagazineContainerInterface. DecodePdf
	 * passes it to Encryption.decryptPdf as the folder of the encrypted file; otherwise it stays
	 * empty.
	 */
	private String mLocalPath = "";

	/**
	 * Raw pixel sizes, not density-scaled, for the centered progress bar.
	 */
	private static final int PROGRESS_BAR_PIXEL_WIDTH = 50;
	private static final int PROGRESS_BAR_PIXEL_HEIGHT = 50;

	/**
	 * Null until DecodePdf has opened the document, and set back to null by unloadContent.
	 */
	private MuPDFPageView mPdfPageView;

	/** Preview Image to display when PDF was not yet rendered to screen or outside of zoom */
	private Bitmap mPreviewImageBitmap;
	/**
	 * Fills the whole element with FIT_XY and sits below the page view, which is brought to front
	 * whenever both are present.
	 */
	private ImageView mPreviewImage;
	private ProgressBar mPdfProgressBar;

	/**
	 * Both ids are only used with findViewById to test whether the preview or page view is already
	 * a child, so each is added once.
	 */
	private static final int PREVIEW_IMAGE_ID = 0;
	private static final int MUPDF_PAGE_VIEW_ID = 1;

	/**
	 * The last alpha values set are kept here and applied to a preview drawable or page view made
	 * later. 255 means opaque.
	 */
	private int mPreviewImagePreHoneycombAlphaValueChange = 255;
	private int mPDFPreHoneycombAlphaValueChange = 255;

	/**
	 * drawRegion does nothing while this is true. Only startRendering on a visible element clears
	 * it, and hiding sets it again.
	 */
	private boolean mBlockRendering = true;
	/**
	 * Set when drawRegion runs before the page view exists. displayPreviewImage and DecodePdf
	 * replay it through requestDrawRegion.
	 */
	private boolean mRenderingRequested = false;
	/**
	 * True from loadContent's main-thread step until unloadContent. Download, decode, preview and
	 * render callbacks check it, so results arriving after unload are ignored.
	 */
	private boolean mStillValid;
	/**
	 * -1 means no document is open. Otherwise it holds the handle from MuPDFCore.openPDF, which is
	 * also used to stop the renderer.
	 */
	private int mDocId = -1;
	/**
	 * A random UUID per instance appended to the decoded file name, so two elements showing the
	 * same PDF never share or delete each other's decrypted copy.
	 */
	private String mDecodedPDFFileUniqueSuffix;

	private FileDownloader mPdfDownloader;

	/**
	 * True while the page view renders the whole page for a preview. renderPDF skips addHq
	 * meanwhile; displayPreviewImage and unloadContent clear it.
	 */
	private boolean mGeneratingPreview;

	private SimpleDataDownloadListener mPdfDownloadListener;
	private SimpleDataDownloadListener mFileDownloadListener;

	/**
	 * Queued on the separate decrypt load manager, so it must be removed from that manager, as
	 * unloadContent does.
	 */
	private LoadManager.LoadManagerTask mDecodePdfTask;

	private LoadManager.LoadManagerTask mSetPreviewTask;
	private LoadManager.LoadManagerTask mRenderTask;
	private LoadManager.LoadManagerTask mGeneratePreviewTask;

	public MagazineElementPDF(Context context, MagazinePageObject pageObject,
			MagazineObjectsContainerAbstract magazineObjectsContainerParent, boolean outerElement, boolean aboveMagazine) {
		super(context, pageObject, magazineObjectsContainerParent, outerElement, true, aboveMagazine);
		// The progress bar is created once here and added or removed later as loading progresses.
		mPdfProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.width = PROGRESS_BAR_PIXEL_WIDTH;
		params.height = PROGRESS_BAR_PIXEL_HEIGHT;
		params.gravity = Gravity.CENTER;
		mPdfProgressBar.setLayoutParams(params);

		// Page size from the magazine settings, scaled by the page object's percentage scales. For
		// example, width 1024 with scaleX 50 gives 512. The cast needs the context to be a
		// MagazineContainerInterface.
		Point pageSize = new Point(((MagazineContainerInterface) getContext()).getMagazineContent().getSettings()
				.getPageWidth(), ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings()
				.getPageHeight());
		pageSize.x = (int) (pageSize.x * (mPageObject.getScaleX() / 100d));
		pageSize.y = (int) (pageSize.y * (mPageObject.getScaleY() / 100d));
		mPreviewImage = new ImageView(getContext());
		mPreviewImage.setId(PREVIEW_IMAGE_ID);
		mPreviewImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mPreviewImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mGeneratingPreview = false;

		// The preview listener uses a non-empty preview file already on disk even when the
		// download aborts. Without one it still reports the element loaded, so loading does not
		// wait forever.
		mFileDownloadListener = new SimpleDataDownloadListener() {
			@Override
			public void onDownloadAbort(boolean cancelled, String errorMessage) {
				File previewFile = new File(mDestinationDir + File.separator + getPageObject().getPreviewFileName());
				if (previewFile.exists() && previewFile.length() > 0) {
					onDownloadComplete(null, false);
				} else {
					mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
				}
			}

			@SuppressLint("NewApi")
			@Override
			public void onDownloadComplete(Void data, boolean memoryCacheHit) {
				FileInputStream fileInputStream;
				try {
					// The stream is opened here and closed by SetPreviewImageWorker after
					// decoding. A missing file only logs a stack trace, and no preview is shown.
					fileInputStream = new FileInputStream(mDestinationDir + File.separator + getPageObject().getPreviewFileName());
					mSetPreviewTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(
							new SetPreviewImageWorker(fileInputStream));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}


			}
		};

		mPdfDownloader = new FileDownloader();
		// After an aborted PDF download, an existing non-empty file is still decoded. Otherwise
		// the element reports itself loaded only when no preview file is expected, because in the
		// other case the preview path reports it.
		mPdfDownloadListener = new SimpleDataDownloadListener() {
			@Override
			public void onDownloadAbort(boolean cancelled, String errorMessage) {
				File pdfFile = new File(mDestinationDir + File.separator + getPageObject().getFileName());
				if (pdfFile.exists() && pdfFile.length() > 0) {
					onDownloadComplete(null, false);
				} else {
					if (getPageObject().isTransparentPdf() || getPageObject().getPreviewFileName() == null
							|| "".equals(getPageObject().getPreviewFileName())) {
						mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
				}
				}
			}

			@SuppressLint("NewApi")
			@Override
			public void onDownloadComplete(Void data, boolean memoryCacheHit) {
				// Skips decoding once unloaded. pageSize is the size computed in the constructor
				// and captured by this listener.
				if (mStillValid) {
					LoadManager.WorkerCallable worker = new DecodePdf(getContext(), pageSize);
					mDecodePdfTask = ((MagazineContainerInterface) getContext()).getDecryptPdfLoadManager()
							.executeLoadWorker(worker);
				}
			}
		};

		if (context instanceof MagazineContainerInterface) {
			mLocalPath = ((MagazineContainerInterface) context).getMagazinePath();
		}

		// The element is sized to the scaled page and placed by the page object's x and y as
		// top-left margins.
		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(pageSize.x, pageSize.y);
		layoutparams.leftMargin = (int) getPageObject().getX();
		layoutparams.topMargin = (int) getPageObject().getY();
		layoutparams.gravity = Gravity.TOP;
		setLayoutParams(layoutparams);

		// Page object alpha is a percentage, so 80 becomes 0.8.
		setAlphaValue(mPageObject.getAlpha() / 100f);

		mDecodedPDFFileUniqueSuffix = UUID.randomUUID().toString();

	}

	public int getDocId() {
		return mDocId;
	}

	@Override
	protected void loadContent() {
		// The background step does nothing; the main-thread step sets mStillValid before starting
		// the download, so its callbacks are allowed to decode.
		LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
			@Override
			public void doOnMainThread(Object result) {
				mStillValid = true;
				// Download the pdf unless it already exists
				File pdfFile = new File(mDestinationDir + File.separator + getPageObject().getFileName());
				// A non-empty local file skips the download and goes straight to decoding.
				if (pdfFile.exists() && pdfFile.length() > 0) {
					mPdfDownloadListener.onDownloadComplete(null, false);
				} else {
					// The URL is the content path for the magazine's owner and id plus the file
					// name; the file is saved under mDestinationDir with that same name.
					mPdfDownloader.downloadFile(Util.getContentFilePathUrl(((MagazineContainerInterface) getContext())
							.getMagazineContent().getOwnerId(), ((MagazineContainerInterface) getContext())
							.getMagazineContent().getMagId())
							+ getPageObject().getFileName(), mPdfDownloadListener, mDestinationDir,
							getPageObject().getFileName());
				}
			}

			@Override
			public Object doInBackground() {
				return null;
			}
		};
		mLoadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(worker);
	}

	@Override
	protected void unloadContent() {
		// Each queued worker is removed from the manager it was queued on; only the decode task
		// belongs to the decrypt manager.
		LoadManager loadManager = ((MagazineContainerInterface) getContext()).getLoadManager();
		LoadManager decryptPdfLoadManager = ((MagazineContainerInterface) getContext()).getDecryptPdfLoadManager();
		if (mPreloadTask != null) {
			loadManager.removeLoadWorker(mPreloadTask);
		}
		if (mLoadTask != null) {
			loadManager.removeLoadWorker(mLoadTask);
		}
		if (mSetPreviewTask != null) {
			loadManager.removeLoadWorker(mSetPreviewTask);
		}
		if (mDecodePdfTask != null) {
			decryptPdfLoadManager.removeLoadWorker(mDecodePdfTask);
		}
		if (mRenderTask != null) {
			loadManager.removeLoadWorker(mRenderTask);
		}
		if (mGeneratePreviewTask != null) {
			loadManager.removeLoadWorker(mGeneratePreviewTask);
		}

		// Cleared before the downloads are cancelled, so abort callbacks and any worker that still
		// completes find the element invalid.
		mStillValid = false;
		mPdfDownloader.cancelDownloads(false);
		mFileDownloader.cancelDownloads(false);
		if (mSetPreviewTask != null) {
			mSetPreviewTask.cancel(true);
			mSetPreviewTask = null;
		}
		if (mPdfPageView != null) {
			// Resources are released before the view is detached and dropped; a later load builds
			// a new page view.
			mPdfPageView.releaseResources();
			removeView(mPdfPageView);
			mPdfPageView = null;
		}

		// Dropping the bitmap lets generatePreviewImageForTransparentPDF fetch or render a preview
		// again on the next load.
		mPreviewImageBitmap = null;
		mPreviewImage.setImageBitmap(null);
		removeView(mPreviewImage);
		mGeneratingPreview = false;
		removeView(mPdfProgressBar);

		// Remove the decoded pdf file immediately so that randomly named pdf files don't collect in the files dir
		// over time.
		File decodedPdfFile = new File(getContext().getFilesDir().toString() + File.separatorChar
				+ getDecodedPDFFilename());
		if (decodedPdfFile.exists()) {
			decodedPdfFile.delete();
		}

	}

	@Override
	protected void unloadOuterElementContent() {

	}

	/**
	 * Has no effect while invisible; otherwise it unblocks rendering and asks the container to
	 * call drawRegion.
	 */
	public void startRendering() {
		if (mVisible) {
			mBlockRendering = false;
			requestDrawRegion();
		}
	}

	/**
	 * Render the pdf unless rendering is blocked; remember the request if the pdf view isn't ready yet
	 * 
	 * @param visibleRect rectangle showing the visible part
	 * @param scale the scale factor used to convert the visible rectangle
	 */
	@Override
	public void drawRegion(Rect visibleRect, final float scale) {

		super.drawRegion(visibleRect, scale);

		// Draw slightly bigger than the visible part
		visibleRect.left -= 2;
		visibleRect.top -= 2;
		visibleRect.right += 2;
		// For example, (100,100,300,300) becomes (98,98,302,302). The caller's Rect is changed in
		// place.
		visibleRect.bottom += 2;

		// The element's own rectangle at the given scale, passed to addHq together with the
		// widened visible part.
		final Rect viewRect = ZoomContentViewGroupHelper.getRectForView(this, scale);

		if (!mBlockRendering) {
			// Renders at once when the page view exists; otherwise the request is remembered and
			// replayed after DecodePdf or displayPreviewImage.
			if (mPdfPageView != null) {
				renderPDF(viewRect, visibleRect, scale, mPageObject.isTransparentPdf());
				mRenderingRequested = false;
			} else {
				mRenderingRequested = true;
			}
		}
	}

	@Override
	protected void preloadContent() {
		LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
			@Override
			public void doOnMainThread(Object result) {
				// The progress bar is shown only for opaque PDFs and is added once, checked
				// through its parent.
				if (!mPageObject.isTransparentPdf()) {
					if (mPdfProgressBar.getParent() == null) {
						addView(mPdfProgressBar);
					}
				}
				// Transparent PDFs and pages without a preview file skip this; their preview is
				// made later from the PDF itself.
				if ( !mPageObject.isTransparentPdf() && getPageObject().getPreviewFileName() != null && !"".equals(getPageObject().getPreviewFileName())) {
					File previewFile = new File(mDestinationDir + File.separator + getPageObject().getPreviewFileName());
					if (previewFile.exists() && previewFile.length() > 0) {
						mFileDownloadListener.onDownloadComplete(null, false);
					} else {
						mFileDownloader.downloadFile(Util.getContentFilePathUrl(
								((MagazineContainerInterface) getContext()).getMagazineContent().getOwnerId(),
								((MagazineContainerInterface) getContext()).getMagazineContent().getMagId())
								+ getPageObject().getPreviewFileName(), mFileDownloadListener, mDestinationDir, getPageObject().getPreviewFileName());
					}
				}
			}

			@Override
			public Object doInBackground() {
				return null;
			}
		};
		mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(worker);
	}

	private String getDecodedPDFFilename() {
		// For example, "page3.pdf" plus a UUID. The name has no separator, so the suffix is simply
		// appended.
		return mPageObject.getFileName() + mDecodedPDFFileUniqueSuffix;
	}


	private void generatePreviewImageForTransparentPDF() {
		// For transparent pdfs and pdfs without a preview file, use a cached preview image or generate one from the
		// pdf itself.
		if (mPreviewImageBitmap == null && mPdfPageView != null) {
			if (getPageObject().isTransparentPdf() || getPageObject().getPreviewFileName() == null
					|| "".equals(getPageObject().getPreviewFileName())) {
				LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
					@Override
					public Object doInBackground() {
						// Runs in the background and returns null when there is no cached file or
						// it cannot be decoded.
						return loadCachedPreviewImage();
					}

					@Override
					public void doOnMainThread(Object result) {
						if (mStillValid) {
							Bitmap cachedPreviewImage = (Bitmap) result;

							if (cachedPreviewImage == null) {
								// perform rendering of preview
								Log.d(LOG_TAG, "Rendering preview image for transparency: " + getPageObject().getFileName());

								// Renders the whole element at scale 1 with the final flag set to
								// true. mGeneratingPreview then holds back addHq until
								// displayPreviewImage or unloadContent clears it.
								final Rect viewRect = ZoomContentViewGroupHelper.getRectForView(MagazineElementPDF.this, 1);
								mPdfPageView.drawPage(viewRect.width(), viewRect.height(), 0, 0, viewRect.width(),
										viewRect.height(), 0, mPageObject.isTransparentPdf(), true);
								mGeneratingPreview = true;
							} else {
								Log.d(LOG_TAG, "Cached preview image loaded: " + getPageObject().getFileName());
								displayPreviewImage(cachedPreviewImage);
							}
						}
					}
				};
				mGeneratePreviewTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(worker);
			}
		}
	}

	private void renderPDF(final Rect viewRect, final Rect visibleRect, final float scale, final boolean isTransparentPdf) {
		// Only the latest region is rendered: the queued render worker is removed and the
		// document's running render is stopped first.
		if (mRenderTask != null) {
			((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mRenderTask);
			MuPDFCore.stopRenderer(mDocId);
		}
		LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.RENDER) {
			@Override
			public void doOnMainThread(Object result) {
				// Skipped after unload, before the page view exists, or while a preview rendering
				// is in progress.
				if (mPdfPageView != null && mStillValid && !mGeneratingPreview) {
					Log.d(LOG_TAG, "Rendering pdf: " + getPageObject().getFileName());
					mPdfPageView.addHq(viewRect, visibleRect, scale, isTransparentPdf);
				}
			}

			@Override
			public Object doInBackground() {
				return null;
			}
		};
		mRenderTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(worker);
	}

	@Override
	public void onPDFRendered(Rect viewRect, Rect visibleRect, float scale, boolean isTransparentPdf) {
		if (mStillValid) {
			// Hide progress bar
			this.removeView(mPdfProgressBar);
			this.mObjectLoadedListener.objectRendered(this);
			// For transparent PDFs, the preview pixels under the freshly rendered region are
			// cleared, so the rendered PDF is not drawn over by its own preview.
			if (mPageObject.isTransparentPdf()) {
				// Create mask bitmap size of pdf rendering
				Bitmap maskBitmap = Bitmap.createBitmap((int) (visibleRect.width() / scale),
						(int) (visibleRect.height() / scale), Bitmap.Config.ARGB_8888);
				Canvas maskCanvas = new Canvas(maskBitmap);

				// Make mask all transparent
				maskCanvas.drawColor(Color.TRANSPARENT);

				if (mPreviewImageBitmap != null) {
					// Now apply transparency of mask bitmap in image
					Bitmap maskedPreview = Bitmap.createBitmap(mPreviewImageBitmap.getWidth(), mPreviewImageBitmap.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(maskedPreview);
					Paint paint = new Paint();
					paint.setFilterBitmap(false);
					canvas.drawBitmap(mPreviewImageBitmap, 0f, 0f, paint);
					// DST_IN keeps preview pixels only where the mask has alpha. The mask is fully
					// transparent, so the preview becomes empty inside the region and stays
					// unchanged outside it.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					canvas.drawBitmap(maskBitmap, (int) (visibleRect.left / scale), (int) (visibleRect.top / scale),
							paint);
					paint.setXfermode(null);

					// Assign the result bitmap
					mPreviewImage.setImageBitmap(maskedPreview);
					// A new drawable is created for the new bitmap, so the stored alpha has to be
					// applied again.
					mPreviewImage.getDrawable().setAlpha(mPreviewImagePreHoneycombAlphaValueChange);
				}
			}
		}
	}

	@Override
	public void onPDFRenderedEntire(final Bitmap entirePDF) {
		// A null bitmap is ignored. Otherwise the bitmap is written to the encrypted cache in the
		// background and shown at once.
		if (entirePDF != null) {
			LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
				@Override
				public Object doInBackground() {
					cachePreviewImage(entirePDF);
					return null;
				}

				@Override
				public void doOnMainThread(Object result) {
				}
			};
			((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(worker);
			displayPreviewImage(entirePDF);
		}
	}

	/**
	 * Display the preview image.
	 * 
	 * @param previewImage pdf rendered as bitmap
	 */
	private void displayPreviewImage(final Bitmap previewImage) {
		// Alpha is applied after setImageBitmap because the drawable is replaced each time the
		// bitmap changes.
		mPreviewImageBitmap = previewImage;
		mPreviewImage.setImageBitmap(mPreviewImageBitmap);
		Drawable previewImageDrawable = mPreviewImage.getDrawable();
		if (previewImageDrawable != null) {
			previewImageDrawable.setAlpha(mPreviewImagePreHoneycombAlphaValueChange);
		}
		if (findViewById(PREVIEW_IMAGE_ID) == null) {
			addView(mPreviewImage);
		}
		// Keeps the page view above the preview when both are children.
		if (findViewById(MUPDF_PAGE_VIEW_ID) != null) {
			mPdfPageView.bringToFront();
		}
		this.removeView(mPdfProgressBar);
		// Ends preview generation, reports the element loaded, and replays a render request that
		// arrived meanwhile.
		mGeneratingPreview = false;
		mObjectLoadedListener.objectLoaded(this);

		if (mRenderingRequested) {
			requestDrawRegion();
		}
	}

	/**
	 * Saves the provided preview image
	 * 
	 * @param previewImage pdf rendered as bitmap
	 */
	private void cachePreviewImage(Bitmap previewImage) {
		{
			// The bitmap is compressed to PNG in memory, then encrypted into the cache file,
			// replacing any earlier content. IO errors are only logged.
			String previewImageFilePath = getPreviewImageFilePath();
			File previewImageFile = new File(previewImageFilePath);
			Log.d(LOG_TAG, "Caching preview image: " + previewImageFilePath);

			ByteArrayOutputStream bitmapOut = new ByteArrayOutputStream();
			previewImage.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bitmapOut);

			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(previewImageFile);
				Encryption.encryptInputStream(new ByteArrayInputStream(bitmapOut.toByteArray()),
						Encryption.getEncryptedOutputStream(fileOut));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					bitmapOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private Bitmap loadCachedPreviewImage() {
		Bitmap result = null;
		{
			// Reads the file written by cachePreviewImage, decrypting before decoding. Both
			// streams are closed whatever happens.
			String previewImageFilePath = getPreviewImageFilePath();
			File previewImageFile = new File(previewImageFilePath);
			Log.d(LOG_TAG, "Loading cached preview image: " + previewImageFilePath);
			if (previewImageFile.exists()) {
				FileInputStream fileIn = null;
				InputStream decryptInputStream = null;
				try {
					fileIn = new FileInputStream(previewImageFile);
					decryptInputStream = Encryption.decryptInputStream(fileIn);

					// BitmapFactory returns null for undecodable data, so a corrupt cache file
					// leads to the preview being rendered again.
					result = BitmapFactory.decodeStream(decryptInputStream);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (decryptInputStream != null) {
						try {
							decryptInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}

	private String getPreviewImageFilePath() {
		// For example, "dir/page3.pdf_preview". This is a separate file from the downloaded
		// preview named by getPreviewFileName.
		return mDestinationDir + File.separator + mPageObject.getFileName() + "_preview";
	}

	@Override
	protected void setAlphaPreHoneycomb(float alphaValue) {
		Drawable previewImageDrawable = mPreviewImage.getDrawable();
		// The value is kept in both cases, for a preview or page view made later.
		mPreviewImagePreHoneycombAlphaValueChange = (int) (alphaValue * 255f);
		mPDFPreHoneycombAlphaValueChange = (int) (alphaValue * 255f);
		if (previewImageDrawable != null) {
			previewImageDrawable.setAlpha((int) (alphaValue * 255f));
		}

		if (mPdfPageView != null) {
			mPdfPageView.setAlphaPreHoneycomb((int) (255f * alphaValue));
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Stop rendering
		if (!visible) {
			MuPDFCore.stopRenderer(mDocId);
			mBlockRendering = true;
		}
	}

	/**
	 * Decrypts and decodes the downloaded preview in the background through
	 * decodeStreamForSafeSize, then shows it on the main thread, reports the element loaded and
	 * hides the progress bar.
	 */
	private class SetPreviewImageWorker extends LoadManager.WorkerCallable {
		InputStream mInputStream;

		public SetPreviewImageWorker(InputStream inputstream) {
			super(LoadManager.WorkerCallable.Priority.PRELOAD);
			mInputStream = inputstream;
		}

		@Override
		public Object doInBackground() {
			InputStream decodedInputStream = Encryption.decryptInputStream(mInputStream);
			Bitmap bitmap = BitmapToolbox.decodeStreamForSafeSize(decodedInputStream, null);
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (decodedInputStream != null) {
				try {
					decodedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		@Override
		public void doOnMainThread(Object result) {
			Bitmap bitmap = (Bitmap) result;
			mPreviewImageBitmap = bitmap;
			mPreviewImage.setImageBitmap(bitmap);
			if (findViewById(PREVIEW_IMAGE_ID) == null) {
				addView(mPreviewImage);
			}
			// Alpha is set after the new bitmap because the drawable has just been replaced.
			Drawable previewImageDrawable = mPreviewImage.getDrawable();
			if (previewImageDrawable != null) {
				previewImageDrawable.setAlpha(mPreviewImagePreHoneycombAlphaValueChange);
			}
			mObjectLoadedListener.objectLoaded(MagazineElementPDF.this);
			if (findViewById(MUPDF_PAGE_VIEW_ID) != null) {
				mPdfPageView.bringToFront();
			}
			removeView(mPdfProgressBar);
		}

		private class ImageAndSize {
			public int originalHeight;
			public int originalWidth;
			public Bitmap scaledImage;
		}
	}

	/**
	 * Decrypts the PDF in the background and, on the main thread, opens it and builds the page
	 * view once per open document.
	 */
	private class DecodePdf extends LoadManager.WorkerCallable {

		private Context mContext;
		private Point mPageSize;

		public DecodePdf(Context context, Point pageSize) {
			super(LoadManager.WorkerCallable.Priority.LOAD);
			mContext = context;
			mPageSize = pageSize;
		}

		@Override
		public Object doInBackground() {
			// Decrypt or just return directory
			String decodedPdfPath = mContext.getFilesDir().toString();
			File decodedPdfFile = new File(decodedPdfPath + File.separatorChar + getDecodedPDFFilename());
			Log.d(LOG_TAG, "Decrypting pdf:" + getPageObject().getFileName() + " as :" + decodedPdfFile.getName());
			if (!decodedPdfFile.exists()) {
				decodedPdfPath = Encryption.decryptPdf(mLocalPath, mPageObject.getFileName(), decodedPdfPath,
						getDecodedPDFFilename());
			}
			return decodedPdfPath;
		}

		@Override
		public void doOnMainThread(Object result) {
			String decodedPdfPath = ((String) result);
			Log.d(LOG_TAG, "Pdf decrypted:" + getPageObject().getFileName());
			// The document is opened only once and only while still valid. An exception is logged
			// and ends this step without building a page view.
			if (mDocId == -1 && mStillValid) {
				try {
					String filename = mPageObject.getFileName();
					if (filename != null && decodedPdfPath != null) {
						mDocId = MuPDFCore.openPDF(decodedPdfPath + File.separatorChar, getDecodedPDFFilename());
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			if (mDocId != -1) {
				if (mPdfPageView == null) {
					mPdfPageView = new MuPDFPageView(getContext(), mPageSize, mDocId);
					mPdfPageView.setId(MUPDF_PAGE_VIEW_ID);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					mPdfPageView.setLayoutParams(layoutParams);
					// Page 1 is shown at the scaled page size, over a transparent background so
					// the preview shows through where the PDF does not draw.
					mPdfPageView.setPage(1, new PointF(mPageSize.x, mPageSize.y));
					mPdfPageView.setBackgroundColor(Color.TRANSPARENT);
					mPdfPageView.setRenderListener(MagazineElementPDF.this);
					// Apply any transparency value that was added before the pdf page view was ready
					mPdfPageView.setAlphaPreHoneycomb(mPDFPreHoneycombAlphaValueChange);
					// Added after the preview, so it sits on top when both are present.
					addView(mPdfPageView);
					// If pdf is transparent and has not been drawn to screen before: Generate a preview image from pdf
					generatePreviewImageForTransparentPDF();

					// Replays a remembered render unless preview rendering just started;
					// displayPreviewImage replays it in that case.
					if (!mGeneratingPreview && mRenderingRequested) {
						requestDrawRegion();
					}
				}
			}
		}
	}

}
