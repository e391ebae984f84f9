package com.zenratra.keosklib.index;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.IndexOfflineCheck;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * Defines a list view as magazine index.
 * 
 */
public class IndexListView extends ListView {

    private final IndexXmlDownloader mIndexXmlDownloader;
    private String mMagId;
    private String mTrackingId;

    /**
     * One listener serves every load; it reads mMagId and mTrackingId at callback time, so they
     * always refer to the latest loadIndexList call.
     */
    private final DataDownloadListener<IndexItemList> mIndexXmlDownloadListener = new BaseDataDownloadListener<IndexItemList>() {
        @Override
        public void onDownloadComplete(final IndexItemList indexItemList,
                boolean loadedFromCache) {
            // Stop image downloads from old adapter if any
            final IndexListAdapter oldAdapter = (IndexListAdapter) getAdapter();
            if (oldAdapter != null) {
                oldAdapter.stopDownloads();
            }
            // Set data to list if XML is not empty
            if (indexItemList.getIndexItemList().size() > 0) {
            	checkFile(indexItemList);
                TrackingManager.getInstance().stopTimeTrackingEvent(mTrackingId,
                        false);
            } else {
                // Stop loading animation
                Util.stopLoadingAnimation();
            }
        }

        @Override
        public void onDownloadAbort(boolean programmaticallyCancelled,
                String errorDescription) {
            // Check if we have a file in offline folder
            IndexOfflineCheck indexOfflineCheck = new IndexOfflineCheck(
                    getContext(), Util.getMagazineContentXmlUrl(mMagId));
            // When the download fails, a stored copy of the index XML for the same URL is used if
            // one exists.
            if (indexOfflineCheck.getIndexXml() != null) {
                // We have the file, show content
                final IndexItemList indexItemList = indexOfflineCheck
                        .getIndexXml();
                // Stop image downloads from old adapter if any
                final IndexListAdapter oldAdapter = (IndexListAdapter) getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.stopDownloads();
                }
                // Set data to list if XML is not empty
                if (indexItemList.getIndexItemList().size() > 0) {
                	checkFile(indexItemList);
                	// The offline data is shown, so the tracking event ends as on success, not with
                	// the failure flag.
                	TrackingManager.getInstance().stopTimeTrackingEvent(mTrackingId,
                	        false);
                	return;
                } else {
                    // Stop loading animation
                    Util.stopLoadingAnimation();
                }
            } else {
                // Show download failed message
                Toast.makeText(getContext(), R.string.download_failed,
                        Toast.LENGTH_LONG).show();
                Util.stopLoadingAnimation();
            }
            // Reached when there is no offline copy or it is empty. The flag is true here, while
            // the success path passes false.
            TrackingManager.getInstance().stopTimeTrackingEvent(mTrackingId,
                    true);
        }
    };

    /*
     * Shows the index list once the index thumbnails are present, otherwise
     * downloads them as a ZIP file first.
     */
    private void checkFile(final IndexItemList indexItemList) {
		// Check if index thumbnails are present
        File thumbFolder = null;

		try {
			thumbFolder = Paths.createFolder(Paths.getPath(getContext(), Paths.PathType.MAG_INDEX, mMagId));

        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        // An empty thumbnail folder means the thumbnails have not been extracted yet. The list is
        // shown only once the folder has content.
        if (Paths.getFolderContentCount(thumbFolder) == 0){
			// Download zip file
            final DataDownloadListener<Void> zipDownloadListener = new BaseDataDownloadListener<Void>() {
                @Override
                public void onDownloadComplete(Void data,
                        boolean loadedFromCache) {
                    // Thumbnails are extracted, stop the animation and re-try to show data
                    Util.stopLoadingAnimation();
                    // Runs checkFile again, which now finds the extracted files and sets the
                    // adapter.
                    checkFile(indexItemList);
                }
                @Override
                public void onDownloadAbort(boolean programmaticallyCancelled,
                        String errorDescription) {
                    // Stop loading and show download failed message
                    Util.stopLoadingAnimation();
                    Toast.makeText(getContext(), R.string.download_failed,
                            Toast.LENGTH_LONG).show();
                }
            };
        	// Every item carries the same owner ID, copied from the XML root by
        	// IndexXmlDownloader, so the first item is enough.
        	IndexItem item = indexItemList.getIndexItemList().get(0);
            new ZipFileDownloader().downloadAndExtract(Util.getIndexZipFileUrl(item.getOwnerId(), mMagId, "INDEX.zip"), zipDownloadListener, thumbFolder);
		}
		else {
        // Add data to list
            setAdapter(new IndexListAdapter(getContext(), indexItemList));
            // Stop loading animation
            Util.stopLoadingAnimation();
		}
    }

    /**
     * Basic contructor.
     * 
     * @param context
     *            the context
     */
    public IndexListView(final Context context) {
        super(context);
        mIndexXmlDownloader = new IndexXmlDownloader(context.getCacheDir(),
                context);
    }

    /**
     * Constructor that specifies context and attributes.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attribute set (provided by layout definition)
     */
    public IndexListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mIndexXmlDownloader = new IndexXmlDownloader(context.getCacheDir(),
                context);
    }

    /**
     * Loads the magazine index list for a particular magazine ID.
     * 
     * @param magId
     *            the magazine ID
     * @param trackingId
     *            the ID of the tracking event to stop when loading ends
     */
    public void loadIndexList(final String magId, final String trackingId) {
        // Set before the download starts, because the shared listener reads these fields in its
        // callbacks.
        mMagId = magId;
        mTrackingId = trackingId;
        // Stop any downloads that might still be running
        final IndexListAdapter oldAdapter = (IndexListAdapter) getAdapter();
        if (oldAdapter != null) {
            oldAdapter.stopDownloads();
        }
        // Clear current data
        setAdapter(null);
        // Cancel ongoing XML download and start new one
        mIndexXmlDownloader.cancelDownloads(false);
        // The magazine content XML URL is also the key used for the offline copy in
        // onDownloadAbort.
        mIndexXmlDownloader.downloadXml(Util.getMagazineContentXmlUrl(magId),
                mIndexXmlDownloadListener);
    }

    /**
     * Cancels all ongoing downloads.
     */
    public void cancelAllDownloads() {
        mIndexXmlDownloader.cancelDownloads(true);
        final IndexListAdapter adapter = (IndexListAdapter) getAdapter();
        if (adapter != null) {
            adapter.stopDownloads();
        }
    }
}
