/*
 * Downloads every file a magazine's pages refer to into the magazine's folder, one file at a time,
 * and reports progress and the outcome through a ProgressUpdate. downloadMagazine walks the pages,
 * nested content boxes and back objects in a background task to build an ordered file list, then
 * starts at the first file that is missing or empty. Each completed or failed file advances a
 * shared index and starts the next file through the same listener, while a handler runnable
 * reports that index once a second. A failure with no internet connection pauses the chain at the
 * failed file until resumeDownload is called, and stopDownload cancels it.
 */
package com.zenratra.keosklib.magazine.download;

import android.content.Context;
import android.os.Handler;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MagazineDownload {
    /**
     * Delay between two progress reports posted by mUpdateRunnable.
     */
    private final static int PROGRESS_UPDATE_INTERVAL = 1000; //in milliseconds

    /**
     * One entry of the download list: a file name relative to the magazine folder, and whether the
     * downloader is told not to encrypt that file.
     */
    private class MagazineObjectDownload {
        private String mFilename = null;
        private boolean mMustNotEncrypt = false;

        public void setFilename(String filename) {
            mFilename = filename;
        }

        public void setMustNotEncrypt(boolean mustNotEncrypt) {
            mMustNotEncrypt = mustNotEncrypt;
        }

        public String getFilename() {
            return mFilename;
        }

        public boolean getMustNotEncrypt() {
            return mMustNotEncrypt;
        }
    }

    private FileDownloader mFileDownloader;
    /**
     * Running byte total over all files of this download, built from the per-file deltas in
     * onBytesReceived and passed to magazineDownloadComplete.
     */
    private int mDownloadedSize = 0;
    private File mRootDirectory = null;
    private final DataDownloadListener<Void> mFileDownloaderListener;
    private ArrayList<MagazineObjectDownload> mListOfFiles;
    private String mFilepathRoot = null;
    /**
     * Position in mListOfFiles of the file being fetched; the listener advances it, and
     * resumeDownload fetches the file it points at again.
     */
    private int mFileToDownloadIndex = 0;
    private int mMagazineSize;
    private final String mMagId;
    private final int mOwnerId;
    /**
     * Set when a file fails while there is no internet connection, and cleared by resumeDownload;
     * it is only read through isDownloadPaused.
     */
    private boolean mMagazineDownloadIsPaused = false;
    /**
     * Once true, mUpdateRunnable stops posting itself again, so the progress reports end.
     */
    private boolean mMagazineDownloadStopped = false;
    private final ProgressUpdate mUpdate;
    private final Handler mHandler;
    private final String mMagTitle;

    public MagazineDownload(Context context, String magTitle, String magId, int ownerId, ProgressUpdate update, int magazineSize) throws Paths.MediaNotMountedException {
        mMagTitle = magTitle;
        mMagId = magId;
        mOwnerId = ownerId;
        mUpdate = update;
        mMagazineSize = magazineSize;
        // The handler is bound to the looper of the constructing thread, so the progress reports
        // run on that thread.
        mHandler = new Handler();

        // Every file name in the list is appended to this path, so it keeps its trailing
        // separator; isInsideRootDirectory also builds on it.
        mFilepathRoot = Paths.getPath(context, Paths.PathType.MAGAZINE, String.valueOf(magId)) + File.separator;
        mRootDirectory = Paths.createFolder(mFilepathRoot);
        mListOfFiles = new ArrayList<MagazineObjectDownload>();
        mFileDownloader = new FileDownloader();

        // The one listener shared by all file downloads; its completion and abort callbacks drive
        // the chain from one file to the next.
        mFileDownloaderListener = new DataDownloadListener<Void>() {
            private boolean mFirstProgressUpdate = true;
            // Last cumulative byte count reported for the current file, so that each callback adds
            // only the new bytes.
            private int mPreviousBytesReceivedValue;

            @Override
            public void onBytesReceived(int bytesReceived, int dataSize) {
                // bytesReceived is treated as cumulative for the current file: reports of 400 and
                // then 1000 add 400 on the first call (the delta line below then adds 0) and 600
                // on the second.
                if (mFirstProgressUpdate) {
                    mDownloadedSize += bytesReceived;
                    mPreviousBytesReceivedValue = bytesReceived;

                    mFirstProgressUpdate = false;
                }

                mDownloadedSize += (bytesReceived - mPreviousBytesReceivedValue);
                mPreviousBytesReceivedValue = bytesReceived;
            }

            @Override
            public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
                // Reset for each file, so the first count of a new file is not taken as a delta
                // from the previous file's last count.
                mFirstProgressUpdate = true;
            }

            @Override
            public void onDownloadComplete(Void data, boolean memoryCacheHit) {
                // Files after the starting index are taken strictly in list order, whether or not
                // they already exist on disk.
                if (mFileToDownloadIndex != mListOfFiles.size() - 1) {
                    mFileToDownloadIndex++;
                    downloadFile();
                } else {
                    // stop updating the progress
                    mHandler.removeCallbacks(mUpdateRunnable);
                    // The statistics and tracking events below are recorded only on this path, not
                    // when the last file ends in an abort.
                    mUpdate.magazineDownloadComplete(mMagId, mDownloadedSize);

                    //increase counter for statistics
                    Statistics.getInstance().magazineDownloadedEvent(context, mMagId, String.valueOf(mOwnerId));

                    // track download of magazine in OWA
                    OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, mMagTitle, context);
                }
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                // Only a missing connection pauses the download; any other failure that is not a
                // cancellation skips the failed file and goes on with the next one.
                if (!Util.checkForInternetConnection()) {
                    mMagazineDownloadIsPaused = true;

                    // stop updating the progress
                    mHandler.removeCallbacks(mUpdateRunnable);
                    mUpdate.magazineDownloadInterupted(mMagId);

                    // The index stays at the file that failed, which resumeDownload fetches again;
                    // the bytes counted for it so far are taken back, as it is counted anew.
                    if (!mFirstProgressUpdate) {
                        mDownloadedSize -= mPreviousBytesReceivedValue;
                    }
                } else {
                    // cancelled = event has been called because user has clicked on the stop button
                    // so we don't do anything
                    if (!cancelled) {
                        // A failed last file still ends the download as complete, with the bytes
                        // counted so far.
                        if (mFileToDownloadIndex != mListOfFiles.size() - 1) {
                            mFileToDownloadIndex++;
                            downloadFile();
                        } else {
                            // stop updating the progress
                            mHandler.removeCallbacks(mUpdateRunnable);
                            mUpdate.magazineDownloadComplete(mMagId, mDownloadedSize);
                        }
                    }
                }
            }
        };

        // Reports the current index against the list size and reschedules itself every
        // PROGRESS_UPDATE_INTERVAL until the download is stopped; completion and pause remove it
        // from the handler.
        mUpdateRunnable = new Runnable() {
            public void run() {
                if (!mMagazineDownloadStopped) {
                    mUpdate.updateProgress(mMagId, mFileToDownloadIndex, mListOfFiles.size());
                    mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                }
            }
        };
    }

    public boolean isDownloadPaused() {
        return mMagazineDownloadIsPaused;
    }

    /**
     * The flag ends the progress loop at its next tick, and the file download in flight is
     * cancelled.
     */
    public void stopDownload() {
        mMagazineDownloadStopped = true;
        mFileDownloader.cancelDownloads(false);
    }

    /**
     * Fetches the file at the current index again from the start and restarts the progress loop
     * that the pause removed; the restart callback gets the magId passed in here, not mMagId.
     */
    public void resumeDownload(String magId) {
        mMagazineDownloadIsPaused = false;
        if (mUpdate != null) {
            mUpdate.magazineDownloadRestarted(magId);
        }
        downloadFile();
        mHandler.post(mUpdateRunnable);
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public int getMagazineSize() {
        return mMagazineSize;
    }

    private void downloadFile() {
        // An index at or past the end of the list, or an empty list, stops the download instead of
        // fetching anything.
        if (mListOfFiles.size() > mFileToDownloadIndex && mListOfFiles.size() > 0) {
            if (mFileToDownloadIndex < 0) {
                mFileToDownloadIndex = 0;
            }

            // check if the file we are downloading comes from an AUDIO or VIDEO object
            // initialize mustNotEncrypt variable in FileDownloader accordingly
            if (mListOfFiles.get(mFileToDownloadIndex).getMustNotEncrypt()) {
                mFileDownloader.setMustNotEncrypt(true);
            } else {
                mFileDownloader.setMustNotEncrypt(false);
            }

            String filename = mListOfFiles.get(mFileToDownloadIndex).getFilename();
            // The URL is the content base for this owner and magazine plus the relative file name,
            // and the file is stored under the same name in the magazine folder.
            mFileDownloader.downloadFile(Util.getContentFilePathUrl(mOwnerId, mMagId) + filename, mFileDownloaderListener, mRootDirectory, filename);
        } else {
            stopDownload();
        }
    }

    public void downloadMagazine(MagazineContent magazineContent) {
        createDataList(magazineContent);
    }

    /**
     * The list is filled in doInBackground, and the download starts only in onPostExecute, after
     * the list is complete.
     */
    private void createDataList(MagazineContent dataObj) {
        AsyncTaskThreadPool<Void, Void, Void> collectFilesTask = new AsyncTaskThreadPool<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Order of the list: each page's objects in page order with content boxes expanded
                // depth first, then the magazine's back objects once.
                if (dataObj != null) {
                    int pageListSize = dataObj.getPageList().size();
                    for (int i = 0; i < pageListSize; i++) {
                        ArrayList<MagazinePageObject> objList = dataObj.getPageList().get(i).getObjectList();
                        if (objList != null) {
                            int objListSize = objList.size();
                            for (int j = 0; j < objListSize; j++) {
                                MagazinePageObject magazinePageObject = objList.get(j);
                                if (magazinePageObject != null) {
                                    if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                                        addContentBoxObjectToDownload(magazinePageObject);
                                    } else {
                                        // add file to download list
                                        addFileToDownload(magazinePageObject);
                                    }
                                }
                            }
                        }
                    }

                    // check back objects, once for the magazine
                    MagazinePage backObjectPage = dataObj.getBackObjects();

                    if (backObjectPage != null && backObjectPage.getObjectList() != null && backObjectPage.getObjectList().size() > 0) {
                        int numberOfBackObjects = backObjectPage.getObjectList().size();
                        for (int k = 0; k < numberOfBackObjects; k++) {
                            MagazinePageObject backMagazinePageObject = backObjectPage.getObjectList().get(k);
                            if (backMagazinePageObject != null) {
                                if (backMagazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                                    addContentBoxObjectToDownload(backMagazinePageObject);
                                } else {
                                    // add file to download list
                                    addFileToDownload(backMagazinePageObject);
                                }
                            }
                        }
                    }
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                int index;

                // When no file was collected, no ProgressUpdate callback is made and no download
                // starts.
                if ((mListOfFiles != null) && (mListOfFiles.size() > 0)) {
                    index = returnFirstFileToDownloadIndex();

                    // if there is no file to download we are done
                    if (index == -1) {
                        // stop updating the progress once the magazine download is finished
                        mHandler.removeCallbacks(mUpdateRunnable);

                        // All files are already on disk, so completion is reported with zero
                        // downloaded bytes.
                        mUpdate.magazineDownloadComplete(mMagId, 0);
                    } else {
                        // Files before this index are taken as already present and are not
                        // fetched.
                        mFileToDownloadIndex = index;
                        mHandler.post(mUpdateRunnable);
                        downloadFile();
                    }
                }
            }
        };

        // execute on thread pool
        collectFilesTask.executeOnThreadPool(new Void[0]);
    }

    /**
     * Recurses through nested content boxes so that every object inside them that is not a box
     * reaches addFileToDownload.
     */
    private void addContentBoxObjectToDownload(MagazinePageObject magazinePageObject) {
        if (magazinePageObject.getObjectList() != null) {
            for (int i = 0; i < magazinePageObject.getObjectList().size(); i++) {
                MagazinePageObject contentBoxPageObject = magazinePageObject.getObjectList().get(i);
                if (contentBoxPageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                    addContentBoxObjectToDownload(contentBoxPageObject);
                } else {
                    // add file to download list
                    addFileToDownload(contentBoxPageObject);
                }
            }
        }
    }

    /**
     * Adds up to three kinds of names per object: the main file, a preview file and each gallery
     * image; names that resolve outside the magazine folder are left out.
     */
    private void addFileToDownload(MagazinePageObject magazinePageObject) {
        if (magazinePageObject.getFileName() != null && !magazinePageObject.getFileName().equals("")
                && isInsideRootDirectory(magazinePageObject.getFileName())) {
            mListOfFiles.add(createDownloadObject(magazinePageObject.getFileName(), magazinePageObject, true));
        }

        if (magazinePageObject.getPreviewFileName() != null && !magazinePageObject.getPreviewFileName().equals("")
                && isInsideRootDirectory(magazinePageObject.getPreviewFileName())) {
            // The preview is added with mustSetEncryptParam false, so only the main file of an
            // audio or video object is marked not to encrypt.
            mListOfFiles.add(createDownloadObject(magazinePageObject.getPreviewFileName(), magazinePageObject, false));
        }

        if (magazinePageObject.getGalleryImageList() != null) {
            int galleryImageListSize = magazinePageObject.getGalleryImageList().size();
            for (int k = 0; k < galleryImageListSize; k++) {
                String galleryFileName = magazinePageObject.getGalleryImageList().get(k).getFileName();
                // Gallery names skip the null and empty checks used above; a null name passes
                // isInsideRootDirectory, and returnFirstFileToDownloadIndex skips null names when
                // it picks where to start.
                if (isInsideRootDirectory(galleryFileName)) {
                    mListOfFiles.add(createDownloadObject(galleryFileName, magazinePageObject, false));
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, so that ".." segments and links are followed before
     * comparing: with root /m/12/, "img/a.jpg" becomes /m/12/img/a.jpg and passes, while
     * "../13/a.jpg" becomes /m/13/a.jpg and is rejected.
     */
    private boolean isInsideRootDirectory(String filename) {
        if (filename == null) {
            return true;
        }
        try {
            // The appended separator keeps a sibling folder such as /m/120 from matching the
            // prefix /m/12.
            String rootPath = new File(mFilepathRoot).getCanonicalPath() + File.separator;
            String filePath = new File(mFilepathRoot + filename).getCanonicalPath();
            return filePath.startsWith(rootPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first listed file that is absent or empty on disk, or -1 when every non-null
     * name exists with content.
     */
    private int returnFirstFileToDownloadIndex() {
        for (int i = 0; i < mListOfFiles.size(); i++) {
            if (mListOfFiles.get(i).getFilename() != null) {
                File file = new File(mFilepathRoot + mListOfFiles.get(i).getFilename());
                if (!file.exists() || file.length() == 0) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * mustSetEncryptParam is true only for an object's main file; with it, the file of an AUDIO or
     * VIDEO object is marked not to encrypt, and every other entry gets the flag false.
     */
    private MagazineObjectDownload createDownloadObject(String filename, MagazinePageObject magazinePageObject, boolean mustSetEncryptParam) {
        MagazineObjectDownload downloadObject = new MagazineObjectDownload();
        downloadObject.setFilename(filename);

        if ((magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.AUDIO || magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.VIDEO) && mustSetEncryptParam) {
            downloadObject.setMustNotEncrypt(true);
        } else {
            downloadObject.setMustNotEncrypt(false);
        }

        return downloadObject;
    }

    /**
     * Declared after the constructor but assigned in it, so it is set before any method can post
     * it.
     */
    private final Runnable mUpdateRunnable;
}
