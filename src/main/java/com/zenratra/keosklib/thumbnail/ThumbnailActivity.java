/*
 * Shows a scrollable grid of magazine page thumbnails arranged as spreads and returns the page the
 * user taps to the caller. The magazine, page count, current page and spread layout come from the
 * launch intent's extras. generateThumbnailsList turns these into ThumbnailItem pairs. If the
 * magazine's thumbnail folder is empty, a zip is downloaded and extracted first, behind a progress
 * dialog and then a spinner. Otherwise the grid is shown at once. A tap returns RESULT_OK with a
 * "page" extra, while back, cancelling the download or an error dialog finishes without a page. A
 * tracking event started in onCreate times the screen until the grid appears or the screen is
 * abandoned.
 */
package com.zenratra.keosklib.thumbnail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.settings.Constants;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailActivity extends Activity {
    /**
     * Milliseconds after an orientation change during which grid clicks are ignored.
     */
    private static final int ORIENTATION_CHANGED_RESET_TIME_DELAY = 1000;

    /**
     * Id returned by startTimeTrackingEvent. It is ended with false when the grid appears, and
     * with true on back or an error.
     */
    String mTrackId;

    /**
     * Running byte total that totalSizeDirectory fills and verifySpaceSize compares against the
     * storage limit.
     */
    private long mTotalSize;

    private GridView mThumbnailsGrid;
    private ThumbnailsListAdapter mImageAdapter;
    private ZipFileDownloader mZipFileDownloader;
    /**
     * True from onConfigurationChanged until the delayed reset runs. The click listener returns
     * early while it is set.
     */
    private boolean mConfigurationChanged;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thumbnails_layout);

        // Timing starts before the storage check and any download, so both are counted.
        mTrackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_THUMBNAILS, null);

        // Walks the whole app root folder on this thread before the grid is set up. It can open an
        // out-of-space alert, but the screen carries on regardless.
        verifySpaceSize();

        mThumbnailsGrid = (GridView) findViewById(R.id.thumbnails_grid_view);

        // Additional space between the grid items on the y axis.
        mThumbnailsGrid.setVerticalSpacing(10);

        mThumbnailsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks are ignored shortly after an orientation change.
                if ((view == null) || (mConfigurationChanged)) {
                    return;
                }

                // The tag is the ThumbnailItem that ThumbnailsListAdapter.getView attached to this
                // view.
                ThumbnailItem thumbnailItem = (ThumbnailItem) view.getTag();
                ThumbnailItemView itemView = (ThumbnailItemView) view;
                ThumbnailItemView.TouchSide touchSide = itemView.getTouchSide();
                int targetPage;

                // The touched half picks the page, and -1 marks an empty half, which falls back to
                // the other side. For example, a first single spread has left -1 and right 1, so
                // touching its left half still returns page 1.
                if (touchSide == ThumbnailItemView.TouchSide.LEFT_SIDE_TOUCH) {
                    targetPage = thumbnailItem.getLeftPageNumber();

                    if (targetPage == -1) {
                        targetPage = thumbnailItem.getRightPageNumber();
                    }
                } else {
                    targetPage = thumbnailItem.getRightPageNumber();

                    if (targetPage == -1) {
                        targetPage = thumbnailItem.getLeftPageNumber();
                    }
                }

                Bundle resultBundle = new Bundle();
                // The caller reads the chosen page from the "page" key of the result intent.
                resultBundle.putInt("page", targetPage);

                Intent intent = new Intent();
                intent.putExtras(resultBundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Bundle parameters = getIntent().getExtras();
        // These are the launch extras read by key. A missing int reads as 0 and a missing boolean
        // as false.
        final int ownerId = parameters.getInt("ownerId");
        final String magId = parameters.getString("magId");
        int pageCount = parameters.getInt("mNumPages");
        final int page = parameters.getInt("page");
        boolean startWith2Pages = parameters.getBoolean("startWith2Pages");
        // The spread list depends only on the page count and layout, so it is built before knowing
        // whether the images exist yet.
        final List<ThumbnailItem> thumbnailItemList = generateThumbnailsList(pageCount, startWith2Pages, magId);

        try {
            // Each magazine gets its own thumbnails folder, created if needed. An empty folder is
            // taken to mean the thumbnails have not been downloaded.
            final File thumbnailsDir = Paths.createFolder(Paths.getPath(ThumbnailActivity.this, Paths.PathType.MAG_THUMBNAILS, String.valueOf(magId)));

            // Check if thumbnails have been downloaded for this magazine.
            if (Paths.getFolderContentCount(thumbnailsDir) == 0) {
                // Start download of the thumbnails.
                final ProgressDialog spinner = new ProgressDialog(this);
                // This spinner only covers extraction. It is shown once every byte has arrived.
                spinner.setMessage(getString(R.string.loading));
                spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                spinner.setCanceledOnTouchOutside(false);
                spinner.setCancelable(true);

                // Shows byte progress while the zip downloads.
                final Dialog loadingDialog = new Dialog(this);
                loadingDialog.setContentView(R.layout.thumbnails_loading_layout);
                final ProgressBar loadingProgress = (ProgressBar) loadingDialog.findViewById(R.id.magazine_download_progress_bar);
                loadingDialog.setTitle(R.string.loading);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);
                // Cancelling the dialog behaves like pressing back. It ends tracking as abandoned
                // and finishes with RESULT_CANCELED, and onDestroy then cancels the downloader.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
                loadingDialog.show();

                DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {

                    @Override
                    public void onBytesReceived(int receivedBytes, int totalBytesCount) {
                        // The maximum is reset on each callback because the total is only known
                        // from the callback itself.
                        loadingProgress.setMax(totalBytesCount);
                        loadingProgress.setProgress(receivedBytes);

                        // Once received equals total, the progress dialog makes way for the
                        // extraction spinner. The spinner is shown only if the activity is not
                        // already finishing.
                        if (receivedBytes == totalBytesCount) {
                            loadingDialog.dismiss();

                            // Show "Extracting Thumbnail" spinner.
                            if (!isFinishing()) {
                                spinner.show();
                            }
                        }
                    }

                    @Override
                    public void onDownloadComplete(Void result, boolean cacheHit) {
                        // Extraction is done, so the spinner closes and the grid is built from the
                        // now-filled folder.
                        spinner.dismiss();
                        showThumbnailGrid(thumbnailItemList, thumbnailsDir, page);
                    }

                    @Override
                    public void onDownloadAbort(boolean cancel, String message) {
                        // An abort flagged as a cancellation shows nothing. Any other abort closes
                        // both dialogs and shows the error dialog, which finishes the activity.
                        if (!cancel) {
                            if (spinner != null) {
                                spinner.dismiss();
                            }

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            showErrorDialog();
                        }
                    }
                };

                mZipFileDownloader = new ZipFileDownloader();
                // The zip URL is built from the owner id and the magazine id, and the zip is
                // extracted into thumbnailsDir.
                mZipFileDownloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(ownerId, magId), zipFileDownloadListener, thumbnailsDir);
            } else {
                // Show thumbnails grid
                showThumbnailGrid(thumbnailItemList, thumbnailsDir, page);
            }
        } catch (Paths.MediaNotMountedException e) {
            // Without mounted storage there is no folder, so only the error dialog is shown and
            // the grid never appears.
            e.printStackTrace();
            showErrorDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set before the grid is re-laid out, so that any click arriving during the rotation is
        // dropped.
        mConfigurationChanged = true;

        // Reset the mConfigurationChanged flag after a while, otherwise it would stay set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 1000 ms later and enables clicks again.
                mConfigurationChanged = false;
            }
        }, ORIENTATION_CHANGED_RESET_TIME_DELAY);

        // The size and/or the position of the items in the grid can change on an orientation change.
        if (mImageAdapter != null) {
            // After re-fitting the columns, the grid scrolls back to the first spread that was
            // visible, as recorded by the adapter's onScroll.
            mThumbnailsGrid.setNumColumns(GridView.AUTO_FIT);
            mThumbnailsGrid.setSelection(mImageAdapter.getFirstGridPosition());
        }
    }

    @Override
    public void onBackPressed() {
        // Back always ends tracking with true, the same way as the error path. Only
        // showThumbnailGrid passes false.
        TrackingManager.getInstance().stopTimeTrackingEvent(mTrackId, true);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both loaders are stopped here. The adapter exists only after the grid was shown, and the
        // downloader exists only if a zip download was started.
        if (mImageAdapter != null) {
            mImageAdapter.stopDownloads();
        }

        if (mZipFileDownloader != null) {
            mZipFileDownloader.cancelDownloads(false);
        }

        super.onDestroy();
    }

    private void showThumbnailGrid(List<ThumbnailItem> thumbnailItemList, File thumbnailsDir, int page) {
        mThumbnailsGrid.setVisibility(View.VISIBLE);
        // Sets the number of columns for the grid to automatic.
        mThumbnailsGrid.setNumColumns(GridView.AUTO_FIT);
        // The adapter is given the application context, not this activity.
        mImageAdapter = new ThumbnailsListAdapter(getApplicationContext(), thumbnailItemList, thumbnailsDir);
        mThumbnailsGrid.setAdapter(mImageAdapter);
        // Scroll the spread holding the page in view
        for (int i = 0; i < thumbnailItemList.size(); i++) {
            // Each page number sits in exactly one spread, so at most one index matches. If no
            // spread holds the page, no selection is made and the grid starts at the top.
            if (thumbnailItemList.get(i).getLeftPageNumber() == page || thumbnailItemList.get(i).getRightPageNumber() == page) {
                mThumbnailsGrid.setSelection(i);
            }
        }
        // Registering the adapter as scroll listener keeps its first visible position current, and
        // onConfigurationChanged uses that position.
        mThumbnailsGrid.setOnScrollListener(mImageAdapter);
        // Passing false ends the timing as completed, both on the direct path and after a
        // download.
        TrackingManager.getInstance().stopTimeTrackingEvent(mTrackId, false);
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.download_failed);
        // The dialog cannot be dismissed, so OK, which finishes the activity, is the only way out.
        builder.setCancelable(false);

        builder.setNeutralButton(R.string.ok_btn_label, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                ThumbnailActivity.this.finish();
            }
        });

        builder.create().show();
        // Ends tracking as failed at the moment the error is shown.
        TrackingManager.getInstance().stopTimeTrackingEvent(mTrackId, true);
    }

    /**
     * Pairs pages into spreads. An empty half has a null file, an empty label and page -1. With 5
     * pages and startWith2Pages false the result is [-,1] [2,3] [4,5]. With true it is [1,2] [3,4]
     * [5,-]. At least one spread is always returned: 0 pages, or 1 page with startWith2Pages,
     * still yields [-,1].
     */
    private static List<ThumbnailItem> generateThumbnailsList(int numPages, boolean startWith2Pages, String magId) {
        List<ThumbnailItem> pageList = new ArrayList<ThumbnailItem>();
        int currentPageNumber = 1;

        if (startWith2Pages && (numPages > 1)) {
            // Double page at the beginning.
            pageList.add(new ThumbnailItem(getThumbnailFileName(currentPageNumber), getThumbnailFileName(2), Integer.toString(currentPageNumber), Integer
                    .toString(2), currentPageNumber, 2));
            currentPageNumber += 2;
        } else {
            // Single page at the beginning.
            pageList.add(new ThumbnailItem(null, getThumbnailFileName(currentPageNumber), "", Integer.toString(currentPageNumber), -1, currentPageNumber));
            currentPageNumber++;
        }

        while (currentPageNumber <= numPages) {
            if ((currentPageNumber + 1) <= numPages) {
                pageList.add(new ThumbnailItem(getThumbnailFileName(currentPageNumber), getThumbnailFileName(currentPageNumber + 1), Integer
                        .toString(currentPageNumber), Integer.toString(currentPageNumber + 1), currentPageNumber, currentPageNumber + 1));
                currentPageNumber += 2;
            } else {
                // Single page at the end.
                pageList.add(new ThumbnailItem(getThumbnailFileName(currentPageNumber), null, Integer.toString(currentPageNumber), "", currentPageNumber, -1));
                currentPageNumber++;
            }
        }
        return pageList;
    }

    private static String getThumbnailFileName(int pageNumber) {
        // Returns the bare name "page_N", with no folder or extension. The adapter's
        // ImageDownloader is configured with the thumbnails folder and the jpg extension.
        return "page_" + pageNumber;
    }

    private void verifySpaceSize() {
        // The total is reset because totalSizeDirectory only adds to it.
        mTotalSize = 0;

        // The positive button opens SettingsActivity directly on its storage section.
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Bundle extras = new Bundle();
                extras.putSerializable(SettingsActivity.LOAD_SECTION_EXTRA, Constants.SETTINGS_SECTION.STORAGE);
                Intent settingsIntent = new Intent(ThumbnailActivity.this, SettingsActivity.class);
                settingsIntent.putExtras(extras);
                ThumbnailActivity.this.startActivity(settingsIntent);
            }
        };

        try {
            File directory = Paths.createFolder(Paths.getPath(this, Paths.PathType.APP_ROOT, null));
            // If storage is not mounted, the total stays 0, so no alert appears.
            totalSizeDirectory(directory);
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        long totalSpaceLimit = Util.getTotalSpaceLimit(this);
        // "Yes" opens the storage settings. "No" has no listener and just dismisses the alert.
        if (mTotalSize > totalSpaceLimit) {
            showAlertDialog(getString(R.string.out_of_space_dialog), getString(R.string.yes), getString(R.string.no), null, dialogClick, null, null);
        }

    }

    private void totalSizeDirectory(File directory) {
        // Depth-first walk: each directory's children are added before the directory itself.
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                totalSizeDirectory(child);
            }
        }

        // Every entry adds its own File.length, directories as well as files.
        mTotalSize += (directory.length());
    }

    private void showAlertDialog(String message, String positiveButtonText, String negativeButtonText, String neutralButtonText,
                                 DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener,
                                 DialogInterface.OnClickListener neutralButtonListener) {

        // Buttons whose text is null are left off. verifySpaceSize passes no neutral text, so its
        // alert has only yes and no.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(message);

        if (positiveButtonText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
        }

        if (negativeButtonText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
        }

        if (neutralButtonText != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener);
        }

        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }

}
