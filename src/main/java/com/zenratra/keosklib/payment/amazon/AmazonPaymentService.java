/*
 * Connects the Amazon in-app purchasing SDK to the app's abstract payment service. Requests go out
 * through static PurchasingManager calls, and their results come back asynchronously to the inner
 * observer. The observer turns each SDK status into a call to a base-class callback, posted on the
 * service thread handler. Until onSdkAvailable sets both availability flags, every public request
 * is stored in a FIFO queue instead, and each observer callback releases one queued request.
 * Shared preferences hold the Amazon user ID, the paging offset of a restore in progress, and a
 * map from SDK request ID to product ID.
 */
package com.zenratra.keosklib.payment.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Every public request method checks the same gate, mSDKAvailable and mIsBillingSupported, and
 * either calls the SDK or queues a request object for later.
 */
public class AmazonPaymentService extends AbstractPaymentService {

    private static final String LOG_TAG = AmazonPaymentService.class.getSimpleName();

    /**
     * Preference key for the Amazon user ID; it is read back as "" by the purchase and restore
     * callbacks when no ID has been stored yet.
     */
    private static final String USERID_KEY = "amazonUserIDKey";
    /**
     * Preference key that persists the restore paging offset, so the next restorePurchases call
     * continues from the next page rather than the beginning; it is removed once the last page
     * arrives or the restore fails.
     */
    private static final String OFFSET_KEY = "purchaseUpdateOffset";

    /**
     * Set to true only in onSdkAvailable; checkBillingSupported copies this value into
     * mIsBillingSupported.
     */
    private boolean mSDKAvailable = false;
    private boolean mIsBillingSupported = false;

    /**
     * Collects receipts across every page of one restore; it is reset only when a restore starts
     * with no stored offset.
     */
    private ArrayList<ProductVerificationInfo> mVerificationInfos;

    /**
     * Requests made while the SDK is unavailable; runNextRequest drains them one at a time, oldest
     * first.
     */
    private LinkedList<BasePaymentRequest> mRequestsQueue;

    /**
     * Receives all SDK responses, and each handler ends by releasing the next queued request.
     */
    private class AmazonPurchasingObserver extends PurchasingObserver {

        public AmazonPurchasingObserver(Context context) {
            super(context);
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            switch (getUserIdResponse.getUserIdRequestStatus()) {
                case SUCCESSFUL:
                    final String usedID  = getUserIdResponse.getUserId();
                    if(usedID != null){
                        Log.i(LOG_TAG, "Amazon user id received: " + usedID);
                        // The ID is stored with commit before the callback is posted, so later
                        // purchase and restore responses can attach it to their verification info.
                        getSharedPreferences().edit().putString(USERID_KEY, usedID).commit();
                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onPaymentSystemUserIDReceived(usedID, ResponseStatus.SUCCESS, null);
                            }
                        });
                    }else{
                        final String errorMessage = "Amazon user id was null";
                        Log.i(LOG_TAG, errorMessage);
                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, errorMessage);
                            }
                        });
                    }
                    break;
                default:
                    final String errorMessage = "Failed to get the Amazon user id";
                    Log.i(LOG_TAG, errorMessage);
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentSystemUserIDReceived(null, ResponseStatus.FAILED, errorMessage);
                        }
                    });
            }
            // Runs whatever the status, so every user ID response frees exactly one queued
            // request.
            runNextRequest();
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {

            switch (itemDataResponse.getItemDataRequestStatus()) {
                case SUCCESSFUL:
                // A partial success is treated as success; the SKUs the store could not resolve
                // are passed on separately as invalid SKUs.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:

                    Map<String, Item> itemData = itemDataResponse.getItemData();
                    if (itemData == null) {
                        final String errorMessage = "Failed to retrieve item information: item data map was null";
                        getServiceThreadHandler().post(new Runnable(){
                            @Override
                            public void run(){
                                onProductInformationReceived(null, null, ResponseStatus.FAILED, errorMessage);
                            }
                        });
                        // The early return skips the runNextRequest at the end of the method, so
                        // this path still releases only one request.
                        runNextRequest();
                        return;
                    }
                    // A null set becomes an empty set, so the receiver always gets a non-null
                    // collection of invalid SKUs.
                    HashSet<String> unavailableSkus = (HashSet<String>) itemDataResponse.getUnavailableSkus();
                    if(unavailableSkus == null){
                        unavailableSkus = new HashSet<String>();
                    }

                    Set<String> itemDataKeys = itemData.keySet();
                    final ArrayList<ProductInfo> productInfos = new ArrayList<ProductInfo>(itemDataKeys.size());
                    for (String key : itemDataKeys) {
                        Item item = itemData.get(key);
                        String itemSKU = item.getSku();
                        // For example, a subscription queried as "news_period" is reported back as
                        // "news", which matches the productID the caller passed to
                        // getProductInformation.
                        switch (item.getItemType()) {
                            case SUBSCRIPTION:
                                // subscriptions are queried by their "_period" SKU
                                itemSKU = itemSKU.replace("_period", "");
                                break;
                        }
                        productInfos.add(new ProductInfo(itemSKU, item.getPrice()));
                    }

                    final HashSet<String> invalidSkus = unavailableSkus;
                    getServiceThreadHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            // Passes the null-safe unavailable-SKU set built above.
                            onProductInformationReceived(productInfos, invalidSkus, ResponseStatus.SUCCESS, null);
                        }
                    });

                    break;
                default:
                    final String errorMessage = "Failed to retrieve item information.";
                    getServiceThreadHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            onProductInformationReceived(null, null, ResponseStatus.FAILED, errorMessage);
                        }
                    });
            }
            runNextRequest();
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // Falls back to "" when no user ID has been received, and that value is passed into
            // every verification info built below.
            final String userID = getSharedPreferences().getString(USERID_KEY, "");
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    getServiceThreadHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            // On success the SKU and purchase token come from the receipt itself,
                            // not from the stored request mapping.
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(purchaseResponse.getReceipt().getSku(), purchaseResponse.getReceipt().getPurchaseToken(), null, userID);
                            onPurchaseFinished(verificationInfo, false, ResponseStatus.SUCCESS, null);
                        }
                    });
                    break;
                case FAILED:
                    // Looks up the product ID that startPurchase stored under this request ID; it
                    // is "" if the entry is missing. An SDK FAILED status is reported to the base
                    // class as CANCELLED.
                    final String failedProductID = getSharedPreferences().getString(purchaseResponse.getRequestId(), "");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(failedProductID, null, null, userID);
                            onPurchaseFinished(verificationInfo, false, ResponseStatus.CANCELLED, null);
                        }
                    });
                    break;
                case INVALID_SKU:
                    final String invalidProductID = getSharedPreferences().getString(purchaseResponse.getRequestId(), "");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(invalidProductID, null, null, userID);
                            onPurchaseFinished(verificationInfo, false, ResponseStatus.FAILED, "Invalid product: " + invalidProductID);
                        }
                    });
                    break;
                // An item the user already owns is reported as SUCCESS with the already-owned flag
                // true and no purchase token.
                case ALREADY_ENTITLED:
                    final String entitledProductID = getSharedPreferences().getString(purchaseResponse.getRequestId(), "");
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProductVerificationInfo verificationInfo = new ProductVerificationInfo(entitledProductID, null, null, userID);
                            onPurchaseFinished(verificationInfo, true, ResponseStatus.SUCCESS, null);
                        }
                    });
            }
            // The mapping is removed after the switch, so each request-ID entry lives only from
            // startPurchase until its response arrives.
            getSharedPreferences().edit().remove(purchaseResponse.getRequestId()).commit();
            runNextRequest();
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            final String userID = getSharedPreferences().getString(USERID_KEY, "");
            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    HashSet<Receipt> receipts = (HashSet<Receipt>) purchaseUpdatesResponse.getReceipts();
                    // A restore resumed from an offset stored by an earlier service instance
                    // reaches this point with a null list, so the list is created here.
                    if(mVerificationInfos == null){
                        mVerificationInfos = new ArrayList<ProductVerificationInfo>();
                    }
                    for (Receipt receipt : receipts) {
                        ProductVerificationInfo verificationInfo = new ProductVerificationInfo(receipt.getSku(), receipt.getPurchaseToken(), null, userID);
                        mVerificationInfos.add(verificationInfo);
                    }
                    // When more pages remain, the offset is stored and restorePurchases reads it
                    // back and asks for the next page. The list keeps growing because
                    // restorePurchases resets it only when no offset is stored. For example, three
                    // pages give two restorePurchases calls and a single onRestoreFinished call
                    // carrying every receipt.
                    if(purchaseUpdatesResponse.isMore()){
                        getSharedPreferences().edit().putString(OFFSET_KEY, purchaseUpdatesResponse.getOffset().toString()).commit();
                        restorePurchases();
                    }else{
                        // Clearing the offset makes the next restore start again from
                        // Offset.BEGINNING with a fresh list.
                        getSharedPreferences().edit().remove(OFFSET_KEY).commit();
                        getServiceThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onRestoreFinished(mVerificationInfos, ResponseStatus.SUCCESS, null);
                            }
                        });
                    }
                    break;
                default:
                    // On failure the offset is also cleared, and whatever receipts were collected
                    // so far go to onRestoreFinished with FAILED.
                    getSharedPreferences().edit().remove(OFFSET_KEY).commit();
                    getServiceThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON, null, 0L);
                            onRestoreFinished(mVerificationInfos, ResponseStatus.FAILED, "Failed to restore purchases.");
                        }
                    });
            }
            runNextRequest();
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Log.i(LOG_TAG, "on sdk available, sandbox: " + isSandboxMode);
            // The only place either flag becomes true; from here on the public methods call the
            // SDK directly instead of queuing.
            mSDKAvailable = true;
            mIsBillingSupported = true;
            // Releases only the first queued request; the rest follow one per later SDK response.
            runNextRequest();
        }
    }

    @Override
    protected void onCreateHook() {
        // The observer is registered before checkBillingSupported runs, which at that point
        // reports the current mSDKAvailable value, false until onSdkAvailable has fired.
        PurchasingManager.registerObserver(new AmazonPurchasingObserver(this));
        checkBillingSupported();
        mRequestsQueue = new LinkedList<BasePaymentRequest>();
    }

    @Override
    protected void onDestroyHook() {

    }

    @Override
    public void getProductInformation(ArrayList<ProductInfoQuery> products) {
        // Subscriptions are queried by their "_period" SKU, so a productID "news" is sent as
        // "news_period" and mapped back in onItemDataResponse. Duplicate IDs collapse because the
        // SKUs go into a set.
        if(mSDKAvailable && mIsBillingSupported){
            HashSet<String> skus = new HashSet<String>();
            for(ProductInfoQuery productInfo : products){
                switch(productInfo.purchaseType){
                    case SUBSCRIPTION:
                        String subscrTermsSKU = productInfo.productID.concat("_period");
                        skus.add(subscrTermsSKU);
                        break;
                    default:
                        skus.add(productInfo.productID);
                }
            }
            PurchasingManager.initiateItemDataRequest(skus);
        }else{
            // The original query list is kept so the request can be replayed unchanged by
            // runNextRequest.
            ProductInfoPaymentRequest productInfoRequest = new ProductInfoPaymentRequest(products);
            mRequestsQueue.add(productInfoRequest);
        }
    }

    @Override
    public void startPurchase(String productID, Constants.PurchaseType type) {
        if(mSDKAvailable && mIsBillingSupported){
            // The SDK's request ID is mapped to the product ID, because onPurchaseResponse has
            // only the request ID to name the product in the non-success cases.
            String requestID = PurchasingManager.initiatePurchaseRequest(productID);
            getSharedPreferences().edit().putString(requestID, productID).commit();
        }else{
            // The purchase type is stored with the request but not passed to the SDK, which takes
            // only the product ID.
            final PurchasePaymentRequest purchaseRequest = new PurchasePaymentRequest(productID, type);
            mRequestsQueue.add(purchaseRequest);
        }
    }

    @Override
    protected void handlePurchasIntentResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void restorePurchases() {
        if(mSDKAvailable && mIsBillingSupported){
            // A stored offset means a paged restore is still in progress, so the list built up so
            // far is kept.
            String offsetString = getSharedPreferences().getString(OFFSET_KEY, null);
            Offset offset;
            if(offsetString != null){
                Log.i(LOG_TAG, "Continuing restore from offset: " + offsetString);
                offset = Offset.fromString(offsetString);
            }else{
                offset = Offset.BEGINNING;
                // The beginning offset is stored at once, so follow-up pages and a restarted
                // service treat the restore as already in progress.
                getSharedPreferences().edit().putString(OFFSET_KEY, offset.toString()).commit();
                Log.i(LOG_TAG, "Starting restore from beginning");
                mVerificationInfos = new ArrayList<ProductVerificationInfo>();
            }
            PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        }else {
            mRequestsQueue.add(new RestorePaymentRequest());
        }
    }

    @Override
    protected void checkBillingSupported() {
        // The status is always SUCCESS; whether billing works is carried only by the boolean.
        final ResponseStatus responseStatus = ResponseStatus.SUCCESS;

        // Because mSDKAvailable is false until onSdkAvailable, this reports false when called from
        // onCreateHook before the SDK has answered.
        mIsBillingSupported = mSDKAvailable;
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onBillingSupportedFinished(mIsBillingSupported, responseStatus, null);
            }
        });
    }

    @Override
    protected void getPaymentUserID() {
        // The queued request carries no data, because a user ID request takes no parameters.
        if(mSDKAvailable && mIsBillingSupported){
            PurchasingManager.initiateGetUserIdRequest();
        }else{
            mRequestsQueue.add(new UserIDPaymentRequest());
        }
    }

    /**
     * pollFirst returns null on an empty queue, so this does nothing then. Each replay is posted
     * to the background handler and goes back through the public method, which checks the
     * availability gate again; if the SDK is still unavailable, the request is queued again at the
     * tail.
     */
    private void runNextRequest(){
        BasePaymentRequest nextRequest = mRequestsQueue.pollFirst();
        if(nextRequest != null){
            switch (nextRequest.getRequestType()){
                case GET_PRODUCT_INFO:
                    final ProductInfoPaymentRequest productInfoRequest = (ProductInfoPaymentRequest)nextRequest;
                    getBackgroundTaskHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            // The same query list is passed again, so the "_period" mapping for
                            // subscriptions is redone on replay.
                            getProductInformation(productInfoRequest.getProductInfos());
                        }
                    });
                    break;
                case START_PURCHASE:
                    final PurchasePaymentRequest purchaseRequest = (PurchasePaymentRequest)nextRequest;
                    getBackgroundTaskHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            startPurchase(purchaseRequest.getProductID(), purchaseRequest.getType());
                        }
                    });
                    break;
                case RESTORE_PURCHASES:
                    getBackgroundTaskHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            // Replaying a restore uses whatever offset is stored at that moment,
                            // so an interrupted restore resumes rather than restarts.
                            restorePurchases();
                        }
                    });
                    break;
                case GET_USER_ID:
                    getBackgroundTaskHandler().post(new Runnable(){
                        @Override
                        public void run(){
                            getPaymentUserID();
                        }
                    });
                    break;
            }
        }
    }
}
