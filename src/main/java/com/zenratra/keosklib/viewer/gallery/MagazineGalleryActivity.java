/*
 * Shows a magazine's image gallery. onCreate reads the magazine id, owner id and serialized list
 * of gallery objects from the intent extras. It then resolves the local image folder, adds the
 * grid fragment and downloads each image not yet on disk through a FileDownloader backed by its
 * own thread pool. Fragments register through addRefreshListener and read the list and folder
 * through the getters. Each completed download asks them to refresh, and the last completion or
 * the first failure tells them downloading has finished, while onDestroy drops the listeners and
 * cancels outstanding downloads.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.elements.SimpleDataDownloadListener;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MagazineGalleryActivity extends FragmentActivity 
{
	
	// Extras bundle keys
	
	public static final String MAGAZINE_ID_TAG = "magid";
	
	public static final String MAGAZINE_OWNER_TAG = "ownerId";	
	
	public static final String POSITION_TAG = "position";
	
	public static final String MAGAZINE_GALLERY_OVERLAY_TEXT = "overlayText";
	
	public static final String MAGAZINE_GALLERY_IMAGE_FILENAME = "imageFilename";
	
	public static final String GALLERY_OBJECT_LIST_TAG = "serializedList";	
	
	// Download
	
	private final FileDownloader mFileDownloader = new FileDownloader();
	
	/**
	 * Number of images found missing on disk in onCreate; onDownloadComplete compares it with
	 * mDownloadsCounter to detect the last download.
	 */
	private int mNumberOfFilesToDownload = 0;
	
	/**
	 * Downloads completed so far; reset to 0 once it reaches mNumberOfFilesToDownload.
	 */
	private int mDownloadsCounter = 0;
	
	/**
	 * Keeps the error toast and the matching finished notification to at most once per activity
	 * instance, however many downloads abort.
	 */
	private boolean mErrorShown = false;
		
	// Memory
	
	/**
	 * Image file names of the gallery
	 */
	private List<MagazineGalleryObject> mFilenameContainerList;
	
	/**
	 * List of objects that are interested in getting a notification when the requested file downloads 
	 * have finished.
	 */
	private List<GalleryRefreshInterface> mListenerList;
	
	/**
	 * Disk location of images
	 */
	private String mImageStorageDir;
			
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		mListenerList = new ArrayList<GalleryRefreshInterface>();
		// The queue has no capacity limit, so no more than the 25 core threads ever run and
		// further downloads wait in the queue. Idle for 1 s, they end, also once the activity is gone.
		ThreadPoolExecutor imageExecutor = new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		imageExecutor.allowCoreThreadTimeOut(true);
		Bundle bundle = this.getIntent().getExtras();
		String magId = bundle.getString(MAGAZINE_ID_TAG);
		int ownerId = bundle.getInt(MAGAZINE_OWNER_TAG);
		// The loop below reads this list's size without a null check, so the caller must always
		// supply the list under GALLERY_OBJECT_LIST_TAG.
		mFilenameContainerList = (List<MagazineGalleryObject>) bundle.getSerializable(GALLERY_OBJECT_LIST_TAG);
		
		try {
			// The path ends with a separator so a file name can be appended to it directly.
			mImageStorageDir = Paths.getPath(MagazineGalleryActivity.this, Paths.PathType.MAGAZINE, magId) + File.separator;
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
			// Without the storage there is no folder for the images: the gallery closes
			finish();
			return;
		}

		
		// 1) Create grid fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		GalleryGridFragment fragment = new GalleryGridFragment();
		fragmentTransaction.add(R.id.gallery_container, fragment);
		// The fragment object exists as soon as it is constructed, so setMustShowProgressBar below
		// can be called on it after the commit.
		fragmentTransaction.commit();
				
		// 2) Target directory of the images
		File destinationDir = new File(mImageStorageDir);
		
		// 3) Start download of images
		mFileDownloader.setCustomExecutor(imageExecutor);
		for (int counter = 0; counter < mFilenameContainerList.size(); counter++)
		{
			String imageFileName = mFilenameContainerList.get(counter).getFileName();
			// For example, the name "p1.jpg" in folder ".../mag/" checks ".../mag/p1.jpg"; only
			// missing files are counted and fetched, so images saved on an earlier visit are
			// reused.
			File existingFile = new File(destinationDir.getAbsolutePath() + File.separator + imageFileName);
			
			if (!existingFile.exists())
			{
				// File does not exist yet in local directory, so download it first		
				mNumberOfFilesToDownload++;
				startImageDownload(magId, ownerId, imageFileName, destinationDir);
			}
		}
		
		// When every image is already on disk no download starts, so no callback will clear the
		// progress bar and the fragment is told here instead.
		if (mNumberOfFilesToDownload == 0)
		{
			fragment.setMustShowProgressBar(false);
		}
	}
	
	public List<MagazineGalleryObject> getFilenameContainerList() 
	{
		return mFilenameContainerList;
	}
	
	public String getImageStorageDir() {
		return mImageStorageDir;
	}

	public void addRefreshListener(GalleryRefreshInterface listener) 
	{
		// Duplicate registrations are ignored, so a listener receives each notification once.
		if (!mListenerList.contains(listener))
		{
			mListenerList.add(listener);
		}
	}

	
	@Override
    protected void onDestroy() {
            super.onDestroy();
            if (mListenerList != null)
            {
            		mListenerList.clear();
            }
            if (mFileDownloader != null)
            {
            		mFileDownloader.cancelDownloads(true);
            }
    }

	private void startImageDownload(String magId, int ownerId, String imageFileName, File destinationDir) 
	{
		// The URL is the owner's and magazine's content path with the file name appended, and the
		// file is saved under that same name in destinationDir.
		mFileDownloader.downloadFile(Util.getContentFilePathUrl(ownerId, magId) + imageFileName, new SimpleDataDownloadListener() 
		{
					@Override
					public void onDownloadAbort(boolean cancelled, String errorMessage) 
					{
							if (!mErrorShown)
							{
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.gallery_image_download_error), Toast.LENGTH_SHORT).show();
								mErrorShown = true;
								// Listeners are told downloading finished so they can stop
								// waiting, even though other downloads may still be running.
								for (GalleryRefreshInterface listener : mListenerList)
								{
									listener.onFileDownloadFinished();
								}
							}							
					}

					@Override
					public void onDownloadComplete(Void result,	boolean isFromMemoryCache) 
					{
						mDownloadsCounter++;
						// With 3 missing files, the third completion makes the counter equal 3,
						// fires onFileDownloadFinished and resets the counter to 0.
						if (mNumberOfFilesToDownload == mDownloadsCounter)
						{
							// All required file downloads have completed
							for (GalleryRefreshInterface listener : mListenerList)
							{
								listener.onFileDownloadFinished();
							}
							mDownloadsCounter = 0;
						}
						// Every completion, including the last, also requests a refresh so the
						// grid can show each image as it arrives.
						for (GalleryRefreshInterface listener : mListenerList)
						{
							listener.onRefreshRequested();
						}

					}
		}, destinationDir, imageFileName);
	}
	
	/**
	 * Unchecked exception that carries only a message; nothing in this class throws it.
	 */
	public static class MagazineGalleryException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public MagazineGalleryException(String detailMessage) {
			super(detailMessage);
		}
	}

}
