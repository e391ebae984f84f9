/*
 * Drives the kiosk start screen from callbacks. Binding CoverTasksService registers this activity
 * as its listener and asks for the root categories; their answer lists the categories and then
 * shows a start list, either the pushed cover or the first category's covers. Every list asked of
 * the service goes through requestList, which stores the call in mListRequest so the payment
 * receiver can repeat it. showCovers rebuilds the rows, each tagged with its magazine id; the
 * price, product, progress and download callbacks later find their row by that tag and do nothing
 * when it is gone. Running downloads stay in mDownloads and mDownloadCovers by magazine id across
 * list changes.
 */
package com.zenratra.keosklib.cover;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.AbstractConnectionMonitoringActivity;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.category.SubCategoryItemView;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.MagazineDownload;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.CategoriesOfflineCheck;
import com.zenratra.keosklib.offline.CoversOfflineCheck;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadBrandedApiCall;
import com.zenratra.keosklib.serverapi.overview.RootCategoryDownloadApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductItem;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.settings.activity.SettingsActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingActionLaunch;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineViewerActivity;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kiosk's start screen: the root categories, the covers of the chosen category (in a branded
 * app, the app's own covers), a search, a cover's previous issues and the cover a push message
 * names. The covers come from the bound CoverTasksService; when the server cannot be reached, the
 * categories and covers loaded last are read back from the database. A cover for sale shows the
 * store's price of its product and is bought through the payment service; a tap on a free or bought
 * one opens it in the viewer, and its download button downloads it for reading offline (with
 * progress, pause and resume), after which it shows as downloaded and is listed under the downloads.
 */
public class CoverManagerStartup extends AbstractConnectionMonitoringActivity implements CoverTasksService.CoverTasksListener, ProgressUpdate {

    /** Intent extra: the external id of the magazine whose cover is shown (set by a push message). */
    public static final String EXTRA_MAGAZINE_EXTERNAL_ID = "magazine_external_id";

    private static final String LOG_TAG = CoverManagerStartup.class.getSimpleName();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the search button,
     * onNewIntent, onConnectionEstablished and onDestroy check it before use.
     */
    private CoverTasksService mService;
    /**
     * Loads the cover thumbnails into their rows; it is built in onCreate with the covers folder
     * as its file cache, or with none when storage is missing, and its pending loads are cancelled
     * in onDestroy.
     */
    private ImageDownloader mImageDownloader;
    /**
     * Holds one SubCategoryItemView per category of the level listed, each tagged with its
     * CategoryItem, so showStart can read the first category back from the first row.
     */
    private LinearLayout mCategoryList;
    /**
     * Holds one row per cover, each tagged with its magazine id; findViewWithTag with that id is
     * how every later callback reaches a row.
     */
    private LinearLayout mCoverList;
    private TextView mCoverListTitle;
    private EditText mSearchField;
    // the category lists above the one listed (a category's sub-categories), for back
    private final Deque<List<CategoryItem>> mParentCategories = new ArrayDeque<>();
    // the category whose covers are shown (null in a branded app), and whether the downloads are
    private CategoryItem mCurrentCategory;
    /**
     * True only after the downloads button and false again once a category is shown; while it is
     * true the purchase synchronization does not replay mListRequest, and it is passed to the
     * service with every search.
     */
    private boolean mInDownloadCategory;
    // the CoverTasksService call that made the list shown
    private Runnable mListRequest;
    // the product each shown cover for sale is bought as, by magazine id
    private final Map<String, MagazineProductItem> mProducts = new HashMap<>();
    // the store's price of each of those products is asked for them all at once: the payment service
    // keeps the prices of its last answer only, and tracks a purchase at its price
    private final ArrayList<ProductInfoQuery> mProductInfoQueries = new ArrayList<>();
    // the running downloads and their covers, by magazine id
    private final Map<String, MagazineDownload> mDownloads = new HashMap<>();
    /**
     * Filled together with mDownloads when a download starts, because the completion callback gets
     * only the magazine id while the database needs the whole cover; magazineDownloadComplete
     * removes both entries.
     */
    private final Map<String, CoverItem> mDownloadCovers = new HashMap<>();

    /**
     * On connecting it registers this activity as the listener before asking for the root
     * categories, so the answer reaches onRootCategoryDownloadFinished or
     * onRootCategoryDownloadAborted, which list them and then show the start list.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((CoverTasksService.CoverTasksBinder) binder).getService();
            mService.addListener(CoverManagerStartup.this);
            mService.downloadRootCategories();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; onDestroy then skips removeListener because this is
            // null.
            mService = null;
        }
    };

    // a purchase is done once the purchases are synchronized: the list shown is asked for anew
    private final PaymentBroadcastReceiver mPaymentReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onPurchaseSynchronizationFinished() {
            // Skipped while the downloads are shown, since that list is read from the database and
            // not asked of the service, and skipped before any list was asked for.
            if (mService != null && !mInDownloadCategory && mListRequest != null) {
                mListRequest.run();
            }
        }

        // a cover can be bought once the store gives its product's price; one whose product the store
        // does not sell keeps its button disabled
        @Override
        protected void onProductInfoRetrievalFinished(ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidProductIDs) {
            for (ProductInfoResult result : productInfoResults) {
                // Each result carries the magazine id its query was made with, which is the row's
                // tag; a result for a cover that is no longer shown is dropped, and rows priced by
                // an earlier answer are simply set again to the same text.
                View row = mCoverList.findViewWithTag(result.magazineID);
                if (row != null) {
                    Button buy = (Button) row.findViewById(R.id.cover_buy);
                    buy.setText(getString(R.string.buy_price, result.productInfo.price));
                    buy.setEnabled(true);
                }
            }
        }

        // the store answers a purchase the user does not pay as cancelled
        @Override
        protected void onPurchaseCancelled() {
            // Cancelling goes through onPurchaseFailed, so it shows the same purchase-failed toast
            // as any other failure.
            onPurchaseFailed(null, false);
        }

        @Override
        protected void onPurchaseFailed(String errorMessage, boolean alreadyBought) {
            // The error message and alreadyBought are ignored; every failure gives one short
            // toast.
            Toast.makeText(CoverManagerStartup.this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_manager_layout);
        mCategoryList = (LinearLayout) findViewById(R.id.category_list);
        mCoverList = (LinearLayout) findViewById(R.id.cover_list);
        mCoverListTitle = (TextView) findViewById(R.id.cover_list_title);
        mSearchField = (EditText) findViewById(R.id.search_field);
        // Stays null when the media is not mounted, and the image downloader is then built without
        // a file cache.
        File coverCache = null;
        try {
            coverCache = Paths.createFolder(Paths.getPath(this, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            // without storage the cover images are not kept in files
        }
        mImageDownloader = new ImageDownloader(true, coverCache, 50, 30, -1, "png");

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time and captured, so a replay after a purchase repeats this same
                // text even if the field has changed since.
                final String text = mSearchField.getText().toString();
                // searchCovers answers false for a text that is too short, and then only a toast
                // shows while mListRequest keeps the earlier list; on true the search is stored
                // for replay but not run again, since this call already started it. Without a
                // service the tap does nothing.
                if (mService != null && !mService.searchCovers(text, mInDownloadCategory, mCurrentCategory)) {
                    Toast.makeText(CoverManagerStartup.this, R.string.search_too_short, Toast.LENGTH_SHORT).show();
                } else if (mService != null) {
                    mListRequest = new Runnable() {
                        @Override
                        public void run() {
                            mService.searchCovers(text, mInDownloadCategory, mCurrentCategory);
                        }
                    };
                }
            }
        });
        findViewById(R.id.downloads_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloads list is read straight from the database and mListRequest is left
                // unchanged; the flag keeps the purchase synchronization from replacing this list.
                mInDownloadCategory = true;
                showCovers(getString(R.string.downloads), DatabaseFacade.getDownloadedCoverItems(null, CoverManagerStartup.this));
            }
        });

        TrackingManager.getInstance().trackEvent(TrackingEventType.APPLICATION_LAUNCHED, TrackingActionLaunch.LIST.getTrackingActionString(), 0);
        // Registered here and unregistered in onDestroy, so price and purchase broadcasts reach
        // this screen for as long as it lives.
        PaymentDispatcher.registerBroadcastReceiver(this, mPaymentReceiver);
        // Everything else starts from onServiceConnected; BIND_AUTO_CREATE creates the service if
        // it is not running.
        bindService(new Intent(this, CoverTasksService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new extra the one read by showStart and onCoverInfoDownloadFinished;
        // when the service is not yet bound, showStart still runs later, once the root categories
        // arrive.
        setIntent(intent);
        if (mService != null) {
            showStart();
        }
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            // Removing the listener first means no service answer reaches this activity after it
            // is destroyed.
            mService.removeListener(this);
        }
        // Unbinds whether or not mService is set, because the connection was bound in onCreate.
        unbindService(mConnection);
        PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentReceiver);
        mImageDownloader.cancelDownloads(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no id, so onOptionsItemSelected handles any selection as the settings.
        menu.add(R.string.settings);
        return true;
    }

    /** The menu's one item opens the settings. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_HOME_TOP_NAV_SETTINGS, null, 0);
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    /** Shows the cover a push message named, else the covers of the first category (of a branded app). */
    private void showStart() {
        // The extra stays on the intent, so every later showStart, for example after a reconnect
        // reloads the root categories, shows this cover again rather than a category.
        final String externalMagId = getIntent().getStringExtra(EXTRA_MAGAZINE_EXTERNAL_ID);
        if (externalMagId != null) {
            requestList(new Runnable() {
                @Override
                public void run() {
                    mService.downloadCoverInfo(externalMagId);
                }
            });
        } else {
            // Reads the tag of the first row listCategories built, which after a new intent is the
            // first row of whatever level is listed; with no rows it passes null, and showCategory
            // then asks with NO_CATEGORY.
            showCategory(mCategoryList.getChildCount() > 0 ? (CategoryItem) mCategoryList.getChildAt(0).getTag() : null);
        }
    }

    private void showCategory(final CategoryItem category) {
        // Recorded before asking, because the category cover callbacks drop answers for any other
        // id: after tapping category 3 and then 7, a late answer for 3 is ignored.
        mCurrentCategory = category;
        mInDownloadCategory = false;
        requestList(new Runnable() {
            @Override
            public void run() {
                mService.downloadCovers(category != null ? category.getCategoryId() : CoverTasksService.NO_CATEGORY,
                        CoverTasksService.NO_GROUP, CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING);
            }
        });
    }

    /** Makes a CoverTasksService call for a list; it is made again when the purchases are synchronized, so a bought cover shows as bought. */
    private void requestList(Runnable request) {
        // Stored before it runs, so mListRequest is always the latest list asked for, which the
        // purchase receiver replays.
        mListRequest = request;
        request.run();
    }

    private void showCategories(List<CategoryItem> categories) {
        // Clearing the back stack means a reload of the root categories, such as on reconnect,
        // starts again from the top level.
        mParentCategories.clear();
        // A null result from the offline reader lists no categories, and showStart then finds no
        // row to take.
        listCategories(categories != null ? categories : Collections.<CategoryItem>emptyList());
        // Runs after listing so that showStart's fallback reads the first of the new rows.
        showStart();
    }

    /** Lists the categories; a tap on one shows its covers and lists its sub-categories, if it has any. */
    private void listCategories(final List<CategoryItem> categories) {
        mCategoryList.removeAllViews();
        for (final CategoryItem category : categories) {
            SubCategoryItemView row = (SubCategoryItemView) getLayoutInflater().inflate(R.layout.sub_category_item_layout, mCategoryList, false);
            row.setup();
            row.showSubCategoryItem(category);
            row.setTag(category);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A category with children pushes the level shown, so that back returns to it,
                    // and then lists its children; in either case its own covers are asked for.
                    if (!category.getSubCategories().isEmpty()) {
                        mParentCategories.push(categories);
                        listCategories(category.getSubCategories());
                    }
                    showCategory(category);
                }
            });
            mCategoryList.addView(row);
        }
    }

    /** Back lists the categories above the sub-categories listed. */
    @Override
    public void onBackPressed() {
        // With no level pushed, back leaves the activity; otherwise it lists the parent level and
        // leaves the covers shown unchanged.
        if (mParentCategories.isEmpty()) {
            super.onBackPressed();
        } else {
            listCategories(mParentCategories.pop());
        }
    }

    /** Shows the covers under the title, each with its image, title, summary and price or "free". */
    private void showCovers(String title, CoverItemList coverItemList) {
        mCoverListTitle.setText(title);
        mCoverList.removeAllViews();
        // The products and price queries describe the covers shown, so they are reset along with
        // the rows.
        mProducts.clear();
        mProductInfoQueries.clear();
        // A null list, such as missing offline data, leaves the list empty under the new title.
        if (coverItemList == null) {
            return;
        }
        Set<String> downloaded = new HashSet<>();
        // The downloaded ids are read once per list so each free row can show its downloaded
        // state; a null result counts as nothing downloaded.
        CoverItemList downloads = DatabaseFacade.getDownloadedCoverItems(null, this);
        for (CoverItem download : downloads != null ? downloads.getCoverItems() : Collections.<CoverItem>emptyList()) {
            downloaded.add(download.getMagId());
        }
        for (final CoverItem cover : coverItemList.getCoverItems()) {
            View row = getLayoutInflater().inflate(R.layout.cover_item_layout, mCoverList, false);
            // This tag is what findViewWithTag matches later; it returns the first row with a
            // given id.
            row.setTag(cover.getMagId());
            ((TextView) row.findViewById(R.id.cover_title)).setText(cover.getTitle());
            ((TextView) row.findViewById(R.id.cover_description)).setText(cover.getDescription());
            mImageDownloader.downloadImage(cover.getSmallCoverUrl(), (ImageView) row.findViewById(R.id.cover_image), null, null);
            // A cover for sale shows the buy button and hides the free mark, and a free cover does
            // the reverse.
            row.findViewById(R.id.cover_free).setVisibility(cover.isForSale() ? View.GONE : View.VISIBLE);
            Button buy = (Button) row.findViewById(R.id.cover_buy);
            buy.setVisibility(cover.isForSale() ? View.VISIBLE : View.GONE);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(cover);
                }
            });
            View previousIssues = row.findViewById(R.id.cover_previous_issues);
            previousIssues.setVisibility(cover.hasEarlierIssues() ? View.VISIBLE : View.GONE);
            previousIssues.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous issues become the list that is replayed after a purchase.
                    requestList(new Runnable() {
                        @Override
                        public void run() {
                            mService.downloadPreviousIssuesCovers(cover.getGroupExternalId(), CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING);
                        }
                    });
                }
            });
            // The row is added before its product is asked for, because onMagazineProductsReceived
            // keeps a product only while a row with that id is shown.
            mCoverList.addView(row);
            // A cover for sale gets no tap or download handler, so it cannot be opened or
            // downloaded from this row; its product, and then its price, come through
            // onMagazineProductsReceived.
            if (cover.isForSale()) {
                mService.downloadMagazineProduct(cover);
            } else {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        read(cover);
                    }
                });
                row.findViewById(R.id.cover_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(cover);
                    }
                });
                // Shows the cover as downloaded, or as the state of a download of this id still
                // kept in mDownloads from an earlier list.
                showDownloadState(cover.getMagId(), downloaded.contains(cover.getMagId()));
            }
        }
    }

    /**
     * Starts the download of a cover's magazine, pauses it (a new download goes on with the files
     * still missing) or, when it stopped for want of a connection, resumes it.
     */
    private void download(final CoverItem cover) {
        final String magId = cover.getMagId();
        MagazineDownload download = mDownloads.get(magId);
        // A paused download is resumed in place and stays in mDownloads.
        if (download != null && download.isDownloadPaused()) {
            download.resumeDownload(magId);
        } else if (download != null) {
            // A running download is stopped and dropped, so the next tap takes the last branch and
            // starts a new download; the button is then set to resume after showDownloadState has
            // set it to download, because no download object is left.
            download.stopDownload();
            mDownloads.remove(magId);
            showDownloadState(magId, false);
            ((Button) mCoverList.findViewWithTag(magId).findViewById(R.id.cover_download)).setText(R.string.resume);
        } else {
            // The magazine's content is fetched first, since downloadMagazine needs it as
            // MagazineContent; the download starts in the listener once the fetch completes.
            new MagazineXmlDownloader(getCacheDir(), this).downloadXml(Util.getMagazineContentXmlUrl(magId), new BaseDataDownloadListener<MagazineContent>() {
                @Override
                public void onDownloadComplete(MagazineContent content, boolean fromMemoryCache) {
                    try {
                        MagazineDownload download = new MagazineDownload(CoverManagerStartup.this, cover.getTitle(), magId, cover.getOwnerId(),
                                CoverManagerStartup.this, cover.getDownloadSize());
                        // Both maps are filled before downloadMagazine starts, so the progress and
                        // completion callbacks for this id find their state and cover.
                        mDownloads.put(magId, download);
                        mDownloadCovers.put(magId, cover);
                        download.downloadMagazine(content);
                        showDownloadState(magId, false);
                    } catch (Paths.MediaNotMountedException e) {
                        // The MagazineDownload constructor throws when storage is not mounted,
                        // which gives the generic failure toast.
                        showFailure(false);
                    }
                }

                @Override
                public void onDownloadAbort(boolean cancelled, String errorMessage) {
                    // A cancelled fetch shows nothing; any other abort shows the failure toast.
                    showFailure(cancelled);
                }
            });
        }
    }

    /** Shows on the cover's row, if shown, that its magazine is downloaded, or its download's progress and button. */
    private void showDownloadState(String magId, boolean downloaded) {
        // Does nothing when the row is not in the list shown; the download's state is read from
        // mDownloads, and only the downloaded flag comes from the caller.
        View row = mCoverList.findViewWithTag(magId);
        if (row == null) {
            return;
        }
        MagazineDownload download = mDownloads.get(magId);
        Button button = (Button) row.findViewById(R.id.cover_download);
        button.setVisibility(downloaded ? View.GONE : View.VISIBLE);
        // No download object gives download, a paused one gives resume and a running one gives
        // pause; when downloaded is true the button is hidden whatever its text.
        button.setText(download == null ? R.string.download : download.isDownloadPaused() ? R.string.resume : R.string.pause);
        row.findViewById(R.id.cover_downloaded).setVisibility(downloaded ? View.VISIBLE : View.GONE);
        // The progress bar is visible exactly while a download object is kept for this id.
        row.findViewById(R.id.cover_download_progress).setVisibility(download != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateProgress(String magId, int index, int total) {
        View row = mCoverList.findViewWithTag(magId);
        if (row != null) {
            ProgressBar progress = (ProgressBar) row.findViewById(R.id.cover_download_progress);
            // The maximum is set before the value, so index 12 of total 40 fills the bar to 30%.
            progress.setMax(total);
            progress.setProgress(index);
        }
    }

    @Override
    public void magazineDownloadInterupted(String magId) {
        // Only redraws the row, whose button then reads resume or pause from the download's paused
        // state.
        showDownloadState(magId, false);
    }

    @Override
    public void magazineDownloadRestarted(String magId) {
        showDownloadState(magId, false);
    }

    @Override
    public void magazineDownloadComplete(String magId, int downloadedSize) {
        // Removed first, so showDownloadState hides the progress bar for this id.
        mDownloads.remove(magId);
        // Writes the cover stored when the download started, with its downloaded size; this is
        // what lists it under the downloads.
        DatabaseFacade.insertDownload(null, this, mDownloadCovers.remove(magId), downloadedSize);
        showDownloadState(magId, true);
    }

    /** Opens a free or bought magazine in the viewer. */
    private void read(CoverItem cover) {
        startActivity(new Intent(this, MagazineViewerActivity.class)
                .putExtra(MagazineViewerActivity.EXTRA_MAG_ID, cover.getMagId())
                .putExtra(MagazineViewerActivity.EXTRA_OWNER_ID, cover.getOwnerId())
                .putExtra(MagazineViewerActivity.EXTRA_EXTERNAL_MAG_ID, cover.getMagazineExternalId()));
    }

    private void buy(CoverItem cover) {
        // Uses the product that onMagazineProductsReceived kept for this magazine; the
        // subscription id and the owner id are passed as strings.
        MagazineProductItem product = mProducts.get(cover.getMagId());
        PaymentDispatcher.startPurchase(this, product.getProduct_id(), purchaseType(product), cover.getMagId(),
                cover.getMagazineExternalId(), cover.getTitle(), String.valueOf(product.getSubscriptionId()), String.valueOf(cover.getOwnerId()));
    }

    private static PurchaseType purchaseType(MagazineProductItem product) {
        // Both subscription types map to SUBSCRIPTION; any other type, null included, is bought as
        // a single issue.
        boolean subscription = MagazineProductItem.TYPE_SUBSCRIPTION.equals(product.getType())
                || MagazineProductItem.TYPE_AUTORENEWABALE_SUBSCRIPTION.equals(product.getType());
        return subscription ? PurchaseType.SUBSCRIPTION : PurchaseType.SINGLE_ISSUE;
    }

    private void showFailure(boolean cancelled) {
        // A cancelled task shows nothing, and any other abort shows one toast.
        if (!cancelled) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRootCategoryDownloadFinished(List<CategoryItem> rootCategories) {
        showCategories(rootCategories);
    }

    /**
     * Runs whether the download was cancelled or failed, and reads the stored categories by the
     * URL of the same root category call.
     */
    @Override
    public void onRootCategoryDownloadAborted(boolean cancelled) {
        // offline: the categories loaded last
        showCategories(new CategoriesOfflineCheck(this, new RootCategoryDownloadApiCall(this).getUrlString()).getCategoryXml());
    }

    @Override
    public void onCategoryCoversDownloadFinished(int categoryID, CoverItemList coverItemList) {
        // Drops covers for any category other than the one chosen last.
        if (mCurrentCategory != null && mCurrentCategory.getCategoryId() == categoryID) {
            showCovers(mCurrentCategory.getName(), coverItemList);
        }
    }

    @Override
    public void onCategoryCoversDownloadAborted(boolean cancelled, int categoryID) {
        // The same id check as for a finished download; the stored covers are looked up by the URL
        // the online call for this category uses.
        if (mCurrentCategory != null && mCurrentCategory.getCategoryId() == categoryID) {
            // offline: the covers of the category loaded last
            String url = new CoverDownloadApiCall(this, categoryID, CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING).getUrlString();
            showCovers(mCurrentCategory.getName(), new CoversOfflineCheck(this, url).getCoverXml());
        }
    }

    @Override
    public void onBrandedCoversDownloadFinished(CoverItemList coverItemList) {
        // The branded covers are titled with the app's name.
        showCovers(getString(R.string.app_name), coverItemList);
    }

    @Override
    public void onBrandedCoversDownloadAborted(boolean cancelled) {
        // The stored branded covers are read back by the URL of the branded call with no paging.
        String url = new CoverDownloadBrandedApiCall(this, CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING).getUrlString();
        showCovers(getString(R.string.app_name), new CoversOfflineCheck(this, url).getCoverXml());
    }

    @Override
    public void onPreviousIssuesDownloadFinished(CoverItemList coverItems) {
        // The previous issues replace the list shown and are handled like any other cover list.
        showCovers(getString(R.string.previous_issues), coverItems);
    }

    @Override
    public void onPreviousIssuesDownloadAborted(boolean cancelled) {
        showFailure(cancelled);
    }

    @Override
    public void onCoverInfoDownloadFinished(CoverItem cover) {
        // only the magazine that the latest push names: an answer asked for before that push is left
        if (cover.getMagazineExternalId().equals(getIntent().getStringExtra(EXTRA_MAGAZINE_EXTERNAL_ID))) {
            // Wrapped as a one-cover list, so it gets the same row, price and download handling as
            // any other list.
            showCovers(getString(R.string.cover_info), new CoverItemList(Collections.singletonList(cover)));
        }
    }

    @Override
    public void onCoverInfoDownloadAborted(boolean cancelled) {
        showFailure(cancelled);
    }

    @Override
    public void onSearchFinished(CoverItemList searchResult) {
        // The title uses the field's text as it is when the answer arrives.
        showCovers(getString(R.string.search_results, mSearchField.getText()), searchResult);
    }

    @Override
    public void onSearchAborted(boolean cancelled, String errorMessage) {
        showFailure(cancelled);
    }

    @Override
    public void onShowroomDownloadFinished(CoverItemList coverItemList) {
        // the settings' showroom login asked for this list, with the credentials the service keeps
        final SharedPreferences settings = getSharedPreferences("MyDataDocument", MODE_PRIVATE);
        // This list is not asked for through requestList, so its replay is built here from the
        // stored showroom credentials, with empty strings when none are stored.
        mListRequest = new Runnable() {
            @Override
            public void run() {
                mService.downloadShowroomCovers(settings.getString(CoverTasksService.SHOWROOM_CUSTOMER, ""),
                        settings.getString(CoverTasksService.SHOWROOM_PWD, ""), CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING, null);
            }
        };
        showCovers(getString(R.string.showroom), coverItemList);
    }

    @Override
    public void onShowroomDownloadAborted(boolean cancelled) {
        showFailure(cancelled);
    }

    @Override
    public void onMagazineProductsReceived(MagazineProductsResponse response) {
        // the first product is the one a cover is bought as
        if (response != null && response.getProducts() != null && !response.getProducts().isEmpty()) {
            MagazineProductItem product = response.getProducts().get(0);
            CoverItem cover = response.getCoverItem();
            // Kept only while the cover's row is still shown.
            if (mCoverList.findViewWithTag(cover.getMagId()) != null) {
                mProducts.put(cover.getMagId(), product);
                // Each answer resends a copy of every query gathered for this list: with three
                // covers for sale, the third answer asks for all three prices, and the price
                // callback then sets all three buttons.
                mProductInfoQueries.add(new ProductInfoQuery(cover.getMagId(), cover.getMagazineExternalId(), product.getProduct_id(), purchaseType(product)));
                PaymentDispatcher.getProductInfo(this, new ArrayList<>(mProductInfoQueries));
            }
        }
    }

    @Override
    public void onMagazineProductsDownloadAborted(boolean cancelled) {
        // the cover stays without a price and cannot be bought
    }

    /**
     * This screen never asks for group cover lists, so these answers are ignored.
     */
    @Override
    public void onGroupCoversDownloadFinished(String group, CoverItemList coverItems) {
    }

    @Override
    public void onGroupCoversDownloadAborted(String group, boolean cancelled) {
    }

    @Override
    protected void onConnectionEstablished() {
        if (mService != null) {
            // On reconnect the root categories are fetched again, and their answer rebuilds the
            // category levels from the top and shows the start list, replacing the list that was
            // shown.
            mService.downloadRootCategories();
        }
    }

    @Override
    protected void onConnectionLost() {
        // Only logged; the list shown stays as it is.
        Log.i(LOG_TAG, "offline");
    }

    @Override
    protected void onAuthentificationSucceeded() {
        Log.i(LOG_TAG, "logged in");
    }

    /**
     * Token warnings and failed logins change nothing on this screen.
     */
    @Override
    protected void onAuthentificationSucceededWithAppTokenWarning(Date expiringDate, String link, String message) {
    }

    @Override
    protected void onAuthentificationAborted(boolean canceled, String error) {
    }

    @Override
    protected void onAuthentificationAppTokenExpired(Date expiredTime, String link, String message) {
    }
}
