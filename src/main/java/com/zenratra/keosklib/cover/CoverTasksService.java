/*
 * Runs as a bound Android service that fetches cover lists, root categories, magazine products and
 * single-cover info from the server API, and reports each result to the registered
 * CoverTasksListener objects. UI code binds through CoverTasksBinder, registers listeners, then
 * calls a download or search method, which mostly builds an API call, attaches one of the inner
 * listener classes and runs it on the thread pool. The inner listeners adjust cover lists by
 * marking purchased covers, and all covers in the showroom or an all-free setup, as not for sale.
 * They also stop response-time tracking events, clear the isDownloading flag and pass the outcome
 * to every listener. Searches first download the covers and then run CoverflowSearch over them,
 * except in the download category, where covers already stored in the database are searched.
 * Showroom mode and its credentials are kept in shared preferences and read back by later cover
 * downloads.
 */
package com.zenratra.keosklib.cover;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.category.CategoryXmlDownloader;
import com.zenratra.keosklib.cover.search.CoverflowSearch;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseFacade.DatabaseResponse;
import com.zenratra.keosklib.database.DatabaseFacade.Status;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadBrandedApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadPreviousIssuesApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverInfoDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.MagazineListSizeApiCall;
import com.zenratra.keosklib.serverapi.overview.RootCategoryDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.RootCategoryDownloadApiCall.RootCategoryDownloadResponse;
import com.zenratra.keosklib.serverapi.overview.ShowroomApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import database.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Purpose: Downloads a list of available covers
 * Used by UI to display covers grouped by categories or groups
 */
public class CoverTasksService extends Service {
    /**
     * Sentinel meaning "no group"; downloadCovers compares it with equals, so any other string,
     * including an empty one, is taken as a group id.
     */
    public static final String NO_GROUP = "-1";
    /**
     * Sentinel category id; searchCovers uses it when no category is selected, and downloadCovers
     * then skips the category path.
     */
    public static final int NO_CATEGORY = -1;
    /**
     * Passing 0 for both pageStart and pageLength requests the unpaged list. Without search text,
     * that combination starts the PAGE_HOME_LIST timing instead of PAGE_HOME_COVERFLOW.
     */
    public static final int NO_PAGING = 0;
    /**
     * Preference keys for the showroom flag and credentials. ShowroomCoversDownloadListener writes
     * them, and isInShowroom and downloadCovers read them from the same private preferences file.
     */
    public static final String SHOWROOM = "showroom";
    public static final String SHOWROOM_CUSTOMER = "showroomCustomer";
    public static final String SHOWROOM_PWD = "showroomPwd";
    /**
     * Tag values handed to MagazineListSizeApiCall through getMagazineListSize;
     * downloadShowroomCovers passes the showroom tag.
     */
    public static final String BRANDED_MAGAZINE_LIST_SIZE_TAG = "magazineListSize";
    public static final String SHOWROOM_MAGAZINE_LIST_SIZE_TAG = "showroomMagazineListSize";

    /**
     * Created once in onCreate and returned by every onBind, so all bound clients reach the same
     * service instance.
     */
    private CoverTasksBinder mBinder;
    private CoverXmlDownloader mCoverDownloader;
    private CategoryXmlDownloader mCategoryDownloader;
    /**
     * Registered callbacks. onDestroy sets this to null, which is why every notification loop
     * checks for null before iterating.
     */
    private List<CoverTasksListener> mListenerList;
    private final static String LOG_TAG = CoverTasksService.class.getSimpleName();

    /**
     * Set to true when a category, branded or root category download starts. The listeners reset
     * it after a result or a non-cancelled abort, and the search listeners reset it in both cases.
     */
    private boolean isDownloading;

    /**
     * Showroom credentials cached in memory. downloadShowroomCovers sets them, and downloadCovers
     * fills them from preferences when either is null.
     */
    private String mShowroomCustomer;
    private String mShowroomPassword;
    // ids of the running time tracking events, ended when the download finishes or aborts
    private HashMap<TrackingEventResponseTime, String> mTimeTrackEventsHolder;
    /**
     * Shared tracking instance that starts and stops the response-time events whose ids are kept
     * in mTimeTrackEventsHolder.
     */
    private TrackingManager mTrackingManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every collection and the binder are created here, before onBind can hand the service
        // out, so the public methods can assume they exist.
        mListenerList = new ArrayList<>();
        mTrackingManager = TrackingManager.getInstance();
        mTimeTrackEventsHolder = new HashMap<>();
        mBinder = new CoverTasksBinder();
    }

    /**
     * Null and duplicate listeners are ignored, so a listener registered twice is still notified
     * only once per event.
     */
    public void addListener(CoverTasksListener listener) {
        if (!mListenerList.contains(listener) && listener != null) {
            mListenerList.add(listener);
        }
    }

    /**
     * Removing an unknown or null listener does nothing.
     */
    public void removeListener(CoverTasksListener listener) {
        if (listener != null && mListenerList.contains(listener)) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Reads the flag on each call, so a change saved by ShowroomCoversDownloadListener takes
     * effect at once; if the key was never written the result is false.
     */
    private boolean isInShowroom() {
        SharedPreferences settings = this.getSharedPreferences("MyDataDocument", MODE_PRIVATE);
        return settings.getBoolean(SHOWROOM, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // After the list is cleared and set to null, callbacks from API calls still running find
        // no listeners and notify no one.
        mListenerList.clear();
        mListenerList = null;
        // The downloaders are cancelled only when they were set; the argument true is passed to
        // both.
        if (mCategoryDownloader != null) {
            mCategoryDownloader.cancelDownloads(true);
        }
        if (mCoverDownloader != null) {
            mCoverDownloader.cancelDownloads(true);
        }
        super.onDestroy();
    }

    /**
     * Searches covers after a particular text
     * @param textToSearch The text to search
     * @param isInDownloadCategory True if we are in the Download Category
     * @param currentCategory Currently selected category. Used to determine what covers to search in (the category to search or all online covers)
     * @return True if text is long enough
     */
    public boolean searchCovers(String textToSearch, boolean isInDownloadCategory, CategoryItem currentCategory) {
        // The search event is tracked on every call, even when the text turns out to be too short.
        TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_HOME_TOP_NAV_SEARCH_GO, null, 0);
        // Returns false and starts nothing for text shorter than three characters. Example: "ab"
        // returns false; "abc" with category 7 outside the download category calls
        // downloadCovers(7, NO_GROUP, 0, 0, "abc"), and the attached search listener searches the
        // downloaded list.
        boolean textIsLongEnough = true;
        int categoryID = NO_CATEGORY;
        if (currentCategory != null) {
            categoryID = currentCategory.getCategoryId();
        }
        if (textToSearch.length() >= 3) {
            if (!isInDownloadCategory) {
                downloadCovers(categoryID, NO_GROUP, NO_PAGING, NO_PAGING, textToSearch);
            } else {
                // In the download category nothing is fetched from the server; the covers stored
                // in the local database are searched directly.
                CoverItemList downloadedCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, this);
                startSearch(textToSearch, downloadedCoverItemList);
            }
        } else {
            textIsLongEnough = false;
        }
        return textIsLongEnough;
    }

    /**
     * A null cover is reported to the listeners at once as a non-cancelled abort, and no request
     * is made. Otherwise each listener receives the products response or the abort with the call's
     * cancel flag.
     */
    public void downloadMagazineProduct(CoverItem coverItem) {
        if (coverItem == null) {
            if (mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onMagazineProductsDownloadAborted(false);
                }
            }
            return;
        }

        MagazineProductsApiCall magazineProductApiCall = new MagazineProductsApiCall(this, coverItem);
        magazineProductApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsApiCall.MagazineProductsResponse>() {
            @Override
            public void onCallFinished(String urlString, MagazineProductsApiCall.MagazineProductsResponse response, int statusCode) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onMagazineProductsReceived(response);
                    }
                }
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onMagazineProductsDownloadAborted(cancelled);
                    }
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
            }
        });
        magazineProductApiCall.executeOnThreadPool();
    }

    /**
     * Reflects only the downloads that set the flag; previous-issue, cover-info and product
     * downloads do not set it.
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Downloads the categories
     */
    public void downloadRootCategories() {
        // branded apps have no categories, so no download is needed
        if (AppConfig.getInstance().isBrandedApp()) {
            // Listeners still receive a finished callback, with null instead of a list, so the
            // same code path continues without categories.
            if (mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onRootCategoryDownloadFinished(null);
                }
            }
        } else {
            // The flag is set before the call runs and RootCategoriesDownloadListener clears it.
            isDownloading = true;
            RootCategoryDownloadApiCall rootCategoryDownload = new RootCategoryDownloadApiCall(this);
            rootCategoryDownload.setListener(new RootCategoriesDownloadListener());
            rootCategoryDownload.executeOnThreadPool();
        }
    }

    /**
     * Waits for the size call to finish before returning, so the caller's next request starts only
     * afterward. An interruption or execution failure is caught and the method returns anyway.
     */
    public void getMagazineListSize(Context context, String magazineListSizeTag) {
        MagazineListSizeApiCall magazineListSizeApiCall = new MagazineListSizeApiCall(this, magazineListSizeTag, mShowroomCustomer, mShowroomPassword);
        try {
            magazineListSizeApiCall.executeOnThreadPool().get();
        } catch (InterruptedException | ExecutionException e) {
        }
    }

    /**
     * Downloads Covers to be shown on the homepage after createion
     * @param categoryID The category where the covers should be downloaded from
     * @param groupID The group where the covers should be downloaded from
     * @param pageStart First element that should be displayed. 0 for no paging
     * @param pageLength Number of elements to be displayed. 0 for no paging
     */
    public void downloadCovers(int categoryID, String groupID, int pageStart, int pageLength) {
        // The public overload always passes null search text, so it only ever performs a plain
        // download and never starts a search.
        downloadCovers(categoryID, groupID, pageStart, pageLength, null);
    }

    /**
     * No tracking event is started and isDownloading is not set;
     * PreviousIssuesCoversDownloadListener handles the result.
     */
    public void downloadPreviousIssuesCovers(String groupID, int pageStart, int pageLength) {
        CoverDownloadPreviousIssuesApiCall coverDownload = new CoverDownloadPreviousIssuesApiCall(this, groupID, pageStart, pageLength);
        coverDownload.setListener(new PreviousIssuesCoversDownloadListener());
        coverDownload.executeOnThreadPool();
    }

    /**
     * Downloads showroom covers
     * @param customer
     * @param password
     * @param pageStart
     * @param pageLength
     * @param textToSearch
     */
    public void downloadShowroomCovers(String customer, String password, int pageStart, int pageLength, String textToSearch) {
        // The new values replace the cached credentials before the check, even when they are
        // empty.
        mShowroomCustomer = customer;
        mShowroomPassword = password;
        // Example: customer "a" and password "b" first run the size call to completion and then
        // request the showroom covers. If either value is empty, nothing is requested and no
        // listener is told.
        if (!mShowroomCustomer.isEmpty() && !mShowroomPassword.isEmpty()) {
            getMagazineListSize(this, SHOWROOM_MAGAZINE_LIST_SIZE_TAG);
            ShowroomApiCall showroomDownload = new ShowroomApiCall(this, customer, password, pageStart, pageLength);
            // Without search text the showroom list is delivered as is; with text it is handed to
            // the search listener.
            if (textToSearch == null) {
                showroomDownload.setListener(new ShowroomCoversDownloadListener());
            } else {
                // The number is stored as the search listener's category id, which that listener
                // uses only when the call must be resent.
                showroomDownload.setListener(new SearchCategoryCoversDownloadListener(1073741823, textToSearch));
            }
            showroomDownload.executeOnThreadPool();
        }
    }

    public void downloadCoverInfo(String externalMagId){
        // The request URL is the server base followed by the magazine path with the given external
        // id and "/info".
        CoverInfoDownloadApiCall coverDownload = new CoverInfoDownloadApiCall(this, Util.getServerUrlBase() + "/clientapi/v1/magazines/" + externalMagId + "/info");
        coverDownload.setListener(new CoverInfoDownloadListener());
        coverDownload.executeOnThreadPool();
    }

    /**
     * Downloads Covers to be shown on the homepage after createion
     * @param categoryID The category where the covers should be downloaded from
     * @param groupID The group where the covers should be downloaded from
     * @param pageStart First element that should be displayed. 0 for no paging
     * @param pageLength Number of elements to be displayed. 0 for no paging
     * @param textToSearch If set, category covers will be searched before download. If null, the covers will be downloaded
     */
    private void downloadCovers(int categoryID, String groupID, int pageStart, int pageLength, String textToSearch) {
        // Only plain downloads are timed. Example: (0, 0, null) starts PAGE_HOME_LIST; (0, 20,
        // null) starts PAGE_HOME_COVERFLOW; any call with search text starts neither. Each new
        // start overwrites the id stored for that key.
        if (pageStart == 0 && pageLength == 0 && textToSearch == null) {
            mTimeTrackEventsHolder.put(TrackingEventResponseTime.PAGE_HOME_LIST, mTrackingManager.startTimeTrackingEvent(TrackingEventResponseTime.PAGE_HOME_LIST, null));
        } else if (textToSearch == null) {
            // a "normal" download for the coverflow; searches are not tracked
            mTimeTrackEventsHolder.put(TrackingEventResponseTime.PAGE_HOME_COVERFLOW, mTrackingManager.startTimeTrackingEvent(TrackingEventResponseTime.PAGE_HOME_COVERFLOW, null));
        }
        // branded apps have no groups and no categories. They have only magazine lists which are used to create the coverflow
        if (!AppConfig.getInstance().isBrandedApp()) {
            // in the showroom, the showroom covers are downloaded if the credentials are known
            if (isInShowroom()) {
                // Credentials are read from preferences only when the in-memory cache lacks one,
                // so a service created anew can continue in showroom mode.
                if (mShowroomCustomer == null || mShowroomPassword == null) {
                    SharedPreferences settings = this.getSharedPreferences("MyDataDocument", MODE_PRIVATE);
                    mShowroomCustomer = settings.getString(CoverTasksService.SHOWROOM_CUSTOMER, null);
                    mShowroomPassword = settings.getString(CoverTasksService.SHOWROOM_PWD, null);
                }
                // If preferences also lack either credential, the request falls through to the
                // normal category and group handling.
                if (mShowroomCustomer != null && mShowroomPassword != null) {
                    downloadShowroomCovers(mShowroomCustomer, mShowroomPassword, pageStart, pageLength, textToSearch);
                    return;
                }
            }
            // A category takes precedence over a group. When both are sentinels, no download
            // starts in a non-branded app.
            if (categoryID != CoverTasksService.NO_CATEGORY) {
                downloadCategoryCovers(categoryID, pageStart, pageLength, textToSearch);
            } else if (!CoverTasksService.NO_GROUP.equals(groupID)) {
                downloadGroupCovers(groupID, pageStart, pageLength, textToSearch);
            }
        } else { // branded app
            // category and group are ignored, because a branded app has only magazines from the fixed list
            downloadBrandedGroupCovers(pageStart, pageLength, textToSearch);
        }
    }

    /**
     * The category id is passed to the listener so results and aborts can report which category
     * they belong to.
     */
    private void downloadCategoryCovers(int categoryID, int pageStart, int pageLength, String textToSearch) {
        isDownloading = true;
        CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(this, categoryID, pageStart, pageLength);
        if (textToSearch == null) {
            coverDownload.setListener(new CategoryCoversDownloadListener(categoryID));
        } else {
            coverDownload.setListener(new SearchCategoryCoversDownloadListener(categoryID, textToSearch));
        }
        coverDownload.executeOnThreadPool();
    }

    /**
     * Branded downloads ignore category and group; only the paging values and the search text
     * reach the call and its listener.
     */
    private void downloadBrandedGroupCovers(int pageStart, int pageLength, String textToSearch) {
        isDownloading = true;
        CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(this, pageStart, pageLength);
        if (textToSearch == null) {
            coverDownload.setListener(new BrandedCategoryCoversDownloadListener());
        } else {
            coverDownload.setListener(new SearchBrandedCategoryCoversDownloadListener(textToSearch));
        }
        coverDownload.executeOnThreadPool();
    }

    private void downloadGroupCovers(String groupID, int pageStart, int pageLength, String textToSearch) {
        // group downloads are not supported
    }

    /**
     * Starts the search in the given covers
     * @param textToSearch The text to search
     * @param coversToSearch The covers to search the text in
     */
    private void startSearch(String textToSearch, CoverItemList coversToSearch) {
        // The covers are searched on the thread pool and both outcomes go to all listeners. The
        // list passed in is not changed by this method.
        CoverflowSearch coverflowSearch = new CoverflowSearch(textToSearch);
        coverflowSearch.setListener(new CoverflowSearch.CoverflowSearchListener() {
            @Override
            public void onSearchFinished(CoverItemList searchResult) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onSearchFinished(searchResult);
                    }
                }
            }

            @Override
            public void onSearchAborted(boolean cancelled, String errorMessage) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onSearchAborted(cancelled, errorMessage);
                    }
                }
            }
        });
        coverflowSearch.executeOnThreadPool(coversToSearch);
    }

    /**
     * Changes the items in place and returns the same list, so the return value may be ignored, as
     * ShowroomCoversDownloadListener does. A search download without a cover list passes null,
     * which is returned as it is, and the search then reports that it had no covers.
     */
    private CoverItemList convertToFreeMagazines(CoverItemList coverItemList) {
        // A null list is returned unchanged rather than raising an error, so search listeners can
        // pass a download result straight through.
        if (coverItemList == null) {
            return null;
        }
        List<CoverItem> allCovers = coverItemList.getCoverItems();
        int size = allCovers.size();
        // Each cover in the list is set to not for sale; an empty list is returned unchanged.
        for (int i = 0; i < size; i++) {
            allCovers.get(i).setForSale(false);
        }
        return coverItemList;
    }

    /**
     * If covers were purchased, they are set to for sale = false
     * @param coverItemList
     */
    private void setPurchasedCovers(CoverItemList coverItemList) {
        // Purchases are read with a response holder; covers are changed only when the status is
        // SUCCESS and both lists are present.
        DatabaseResponse response = new DatabaseResponse();
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, this);
        if (response.status == Status.SUCCESS) {
            if (purchases != null && coverItemList != null) {
                List<CoverItem> coverItemsList = coverItemList.getCoverItems();
                // Every purchase is checked against every cover, so the work grows with purchases
                // times covers. A cover stays for sale unless a matching purchase exists.
                for (Purchase purchase : purchases) {
                    for (CoverItem coverItem : coverItemsList) {
                        // A cover matches when its mag id equals the purchase's mag id and the
                        // purchase is registered; unregistered purchases leave the cover for sale.
                        if (coverItem.getMagId().equals(purchase.getMagID()) && purchase.getRegistered()) {
                            coverItem.setForSale(false);
                        }
                    }
                }
            }
        } else {
            // On a database failure only the response message is logged; the covers keep the
            // for-sale flags they were downloaded with.
            Log.i(LOG_TAG, response.message);
        }
    }

    /**
     * Only the ALL_FREE payment provider changes the list, by marking every cover as not for sale;
     * any other provider returns it untouched.
     */
    private CoverItemList modifiyCovers(CoverItemList coverItemList) {
        PaymentProvider provider = AppConfig.getInstance().getPaymentProvider();
        switch (provider) {
            case ALL_FREE:
                coverItemList = convertToFreeMagazines(coverItemList);
                break;
            default:
                break;
        }
        return coverItemList;
    }

    /**
     * Handles previous-issue downloads with the same cover processing as the other cover
     * listeners, but reports through the previous-issue callbacks and stops no timing events.
     */
    private class PreviousIssuesCoversDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Previous issues XML download completed");
            CoverItemList coverItemList = response.getCoverItemList();
            // A null or empty list is reported as a non-cancelled abort, not as an empty success.
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0) {
                setPurchasedCovers(coverItemList);
                // Purchases are applied first, then showroom mode, then the payment rule. Each
                // step can only clear the for-sale flag, so the order does not change the final
                // flags.
                if (isInShowroom()) {
                    coverItemList = convertToFreeMagazines(coverItemList);
                }
                coverItemList = modifiyCovers(coverItemList);
                // notify listeners
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadFinished(coverItemList);
                    }
                }
            } else {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            // A cancelled call notifies listeners with true and leaves isDownloading untouched;
            // only other aborts reset it.
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onPreviousIssuesDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // A resend builds a new call for the URL the API supplies, with a fresh listener of
            // the same kind.
            CoverDownloadPreviousIssuesApiCall coverDownload = new CoverDownloadPreviousIssuesApiCall(CoverTasksService.this, urlString);
            coverDownload.setListener(new PreviousIssuesCoversDownloadListener());
            coverDownload.executeOnThreadPool();
        }
    }

    /**
     * Processes the single-magazine info result in the same way as a cover list and reports
     * through the cover-info callbacks.
     */
    private class CoverInfoDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Cover info download completed");
            CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0) {
                setPurchasedCovers(coverItemList);
                if (isInShowroom()) {
                    coverItemList = convertToFreeMagazines(coverItemList);
                }
                coverItemList = modifiyCovers(coverItemList);
                // notify listeners
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        // Only the first cover of the processed list is passed on; the empty case
                        // was excluded above, so this index exists.
                        listener.onCoverInfoDownloadFinished(coverItemList.getCoverItems().get(0));
                    }
                }
            } else {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCoverInfoDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // The resend reuses the URL supplied by the API with a new listener of the same kind.
            CoverInfoDownloadApiCall coverDownload = new CoverInfoDownloadApiCall(CoverTasksService.this, urlString);
            coverDownload.setListener(new CoverInfoDownloadListener());
            coverDownload.executeOnThreadPool();
        }
    }


    /**
     * Listens to the category list result. Notifies all Listeners on the service on success and failure.
     */
    private class RootCategoriesDownloadListener implements GenericApiCallListener<RootCategoryDownloadResponse> {
        @Override
        public void onCallFinished(String urlString, RootCategoryDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Category XML downloaded");
            List<CategoryItem> categoryItemList = response.getRootCategoriesList();
            // notify listeners
            if (categoryItemList != null && categoryItemList.size() > 0) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadFinished(categoryItemList);
                    }
                }
            } else {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            // A cancellation notifies listeners with true but keeps isDownloading unchanged.
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "Category download cancelled");
            } else {
                Log.d(LOG_TAG, "Category download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onRootCategoryDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // The resend ignores the URL given by the API and builds a new default root category
            // call.
            RootCategoryDownloadApiCall rootCategoryDownload = new RootCategoryDownloadApiCall(CoverTasksService.this);
            rootCategoryDownload.setListener(new RootCategoriesDownloadListener());
            rootCategoryDownload.executeOnThreadPool();

        }
    }

    /**
     * Handles plain branded downloads: applies purchases and the payment rule (showroom mode is
     * not checked here), ends the timing events and reports through the branded callbacks.
     */
    private class BrandedCategoryCoversDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Branded XML download completed");
            CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0) {
                setPurchasedCovers(coverItemList);
                coverItemList = modifiyCovers(coverItemList);
                // tracking event end
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_COVERFLOW), false);
                // Both timing ids are stopped because either key may hold the running event,
                // depending on whether the download was paged.
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_LIST), false);
                // Removing both ids after stopping them keeps a later download from stopping an
                // event that has already ended.
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_LIST);
                // notify listeners
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadFinished(coverItemList);
                    }
                }
            } else {
                // tracking event end
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
                // An empty or missing list stops both timings with true, the same value
                // onCallAborted passes, whereas a delivered list uses false.
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_LIST), true);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_LIST);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            // tracking event abort
            mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
            // The timings are stopped before the cancelled check, so both cancellations and
            // failures end them.
            mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_LIST), true);
            mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
            mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_LIST);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onBrandedCoversDownloadAborted(false);
                    }
                }
                // As in the other listeners, only a non-cancelled abort resets isDownloading.
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(CoverTasksService.this, urlString);
            coverDownload.setListener(new BrandedCategoryCoversDownloadListener());
            coverDownload.executeOnThreadPool();

        }
    }

    /**
     * Handles showroom cover lists. Every cover is made free and, on success, showroom mode and
     * its credentials are saved for isInShowroom and downloadCovers.
     */
    private class ShowroomCoversDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Showroom XML download completed");
            CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0) {
                // The list is changed in place, so the ignored return value is the same object
                // that is passed on below.
                convertToFreeMagazines(coverItemList);
                // notify listeners
                if (mListenerList != null && mListenerList.size() > 0) {
                    SharedPreferences settings = CoverTasksService.this.getSharedPreferences("MyDataDocument", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(CoverTasksService.SHOWROOM, true);
                    editor.putString(CoverTasksService.SHOWROOM_CUSTOMER, mShowroomCustomer);
                    editor.putString(CoverTasksService.SHOWROOM_PWD, mShowroomPassword);
                    // commit writes the preferences synchronously, so isInShowroom sees the flag
                    // as soon as the listeners are called.
                    editor.commit();
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadFinished(coverItemList);
                    }
                }
            } else {
                // A null or empty showroom list is reported as a non-cancelled abort and nothing
                // is stored.
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onShowroomDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // The resend goes through ShowroomApiCall built from the URL supplied by the API, with
            // a new showroom listener.
            ShowroomApiCall coverDownload = new ShowroomApiCall(CoverTasksService.this, urlString);
            coverDownload.setListener(new ShowroomCoversDownloadListener());
            coverDownload.executeOnThreadPool();

        }
    }

    /**
     * Defines a listener to listen to the download results and to the search results
     */
    public interface CoverTasksListener {
        /**
         * Each request kind has a finished and an aborted callback. The cancelled flag separates a
         * cancelled call (true) from a failure or an empty result (false).
         */
        void onCategoryCoversDownloadFinished(int categoryID, CoverItemList coverItemList);
        void onPreviousIssuesDownloadFinished(CoverItemList coverItems);
        void onBrandedCoversDownloadFinished(CoverItemList coverItemList);
        void onRootCategoryDownloadFinished(List<CategoryItem> rootCategories);
        void onGroupCoversDownloadFinished(String group, CoverItemList coverItems);
        void onSearchFinished(CoverItemList searchResult);
        void onCategoryCoversDownloadAborted(boolean cancelled, int categoryID);
        void onPreviousIssuesDownloadAborted(boolean cancelled);
        void onBrandedCoversDownloadAborted(boolean cancelled);
        void onRootCategoryDownloadAborted(boolean cancelled);
        void onGroupCoversDownloadAborted(String group, boolean cancelled);
        void onSearchAborted(boolean cancelled, String errorMessage);
        void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse response);
        void onMagazineProductsDownloadAborted(boolean cancelled);
        void onCoverInfoDownloadFinished(CoverItem cover);
        void onCoverInfoDownloadAborted(boolean cancelled);
        void onShowroomDownloadAborted(boolean cancelled);
        void onShowroomDownloadFinished(CoverItemList coverItemList);
    }


    /**
     * Runs a search over a branded download. The list is passed on without an emptiness check; a
     * null list goes through the null-tolerant processing steps into the search.
     */
    private class SearchBrandedCategoryCoversDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        private final String mTextToSearch;

        public SearchBrandedCategoryCoversDownloadListener(String textToSearch) {
            mTextToSearch = textToSearch;
        }

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            CoverItemList coverItemList = response.getCoverItemList();
            // purchased covers are marked as not for sale before searching
            setPurchasedCovers(coverItemList);
            if (isInShowroom()) {
                coverItemList = convertToFreeMagazines(coverItemList);
            }
            coverItemList = modifiyCovers(coverItemList);
            // The search runs on the processed list, so the results carry the adjusted for-sale
            // flags.
            startSearch(mTextToSearch, coverItemList);
            // isDownloading is cleared once the search is started, before its result arrives.
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            // notify listeners
            if (mListenerList != null) {
                for (CoverTasksListener listener : mListenerList) {
                    listener.onSearchAborted(cancelled, errorMessage);
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(CoverTasksService.this, urlString);
            // The resend keeps the same search text so the repeated download still ends in a
            // search.
            coverDownload.setListener(new SearchBrandedCategoryCoversDownloadListener(mTextToSearch));
            coverDownload.executeOnThreadPool();
        }
    }

    /**
     * Runs a search over a category or showroom download. The stored category id is used only to
     * build the listener for a resent call.
     */
    private class SearchCategoryCoversDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        private final String mTextToSearch;
        private final int mCategoryID;

        public SearchCategoryCoversDownloadListener(int categoryID, String textToSearch) {
            mCategoryID = categoryID;
            mTextToSearch = textToSearch;
        }

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            CoverItemList coverItemList = response.getCoverItemList();
            // purchased covers are marked as not for sale before searching
            setPurchasedCovers(coverItemList);
            if (isInShowroom()) {
                coverItemList = convertToFreeMagazines(coverItemList);
            }
            // Purchases, showroom mode and the payment rule are applied in the same order as for a
            // plain download, so search results show the same for-sale flags.
            coverItemList = modifiyCovers(coverItemList);
            startSearch(mTextToSearch, coverItemList);
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            // notify listeners
            if (mListenerList != null) {
                // The download failure is reported as a search abort, carrying the API's cancel
                // flag and error message.
                for (CoverTasksListener listener : mListenerList) {
                    listener.onSearchAborted(cancelled, errorMessage);
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(CoverTasksService.this, urlString);
            // Both the category id and the search text are carried over to the listener of the
            // resent call.
            coverDownload.setListener(new SearchCategoryCoversDownloadListener(mCategoryID, mTextToSearch));
            coverDownload.executeOnThreadPool();
        }
    }

    /**
     * Handles plain category downloads: applies purchases and the payment rule, ends the timing
     * events and reports with the category id so listeners can tell concurrent categories apart.
     */
    private class CategoryCoversDownloadListener implements GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse> {

        private final int mCategoryID;

        public CategoryCoversDownloadListener(int categoryID) {
            mCategoryID = categoryID;
        }

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response, int statusCode) {
            Log.d(LOG_TAG, "Category XML download completed");
            CoverItemList coverItemList = response.getCoverItemList();
            // Example: a response with no covers for category 4 stops both timings with true and
            // calls onCategoryCoversDownloadAborted(false, 4).
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0) {
                setPurchasedCovers(coverItemList);
                coverItemList = modifiyCovers(coverItemList);
                // tracking event end
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_COVERFLOW), false);
                // Either key may hold the running event, so both are stopped, and they are removed
                // below so later downloads start with an empty holder.
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_LIST), false);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_LIST);
                // notify listeners
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadFinished(mCategoryID, coverItemList);
                    }
                }
            } else {
                // tracking event abort
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
                mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_LIST), true);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
                mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_LIST);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadAborted(false, mCategoryID);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String requestURL, boolean cancelled, int statusCode, String errorMessage) {
            // tracking event abort
            mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_COVERFLOW), true);
            // Timings end for cancellations as well as failures, since this runs before the
            // cancelled check.
            mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.PAGE_HOME_LIST), true);
            mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_COVERFLOW);
            mTimeTrackEventsHolder.remove(TrackingEventResponseTime.PAGE_HOME_LIST);
            if (cancelled) {
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadAborted(true, mCategoryID);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            } else {
                Log.d(LOG_TAG, "XML download aborted " + errorMessage);
                if (mListenerList != null) {
                    for (CoverTasksListener listener : mListenerList) {
                        listener.onCategoryCoversDownloadAborted(false, mCategoryID);
                    }
                }
                // Only a non-cancelled abort resets isDownloading; a cancelled call leaves the
                // flag as it was.
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(CoverTasksService.this, urlString);
            // The resent call keeps the original category id, so its result is reported for the
            // same category.
            coverDownload.setListener(new CategoryCoversDownloadListener(mCategoryID));
            coverDownload.executeOnThreadPool();
        }
    }

    /**
     * Binder that is used by the ui to bind to this service
     */
    public class CoverTasksBinder extends Binder {
        /**
         * Returns the service object itself, so clients bound through this binder call its public
         * methods directly.
         */
        public CoverTasksService getService() {
            return CoverTasksService.this;
        }
    }
}
