/*
 * Runs an Android service that turns command intents into calls on a concrete payment provider and
 * turns the provider's results into local broadcasts. onStartCommand hands each intent to
 * handleCommand, which posts the work to a background HandlerThread where subclass methods such as
 * getProductInformation, startPurchase or restorePurchases run; the subclass then reports through
 * the protected on... methods, which build and send the reply broadcasts. Between request and
 * result, magazine IDs are kept in two SharedPreferences files under the product ID plus a suffix,
 * and in-memory maps carry price, title and tracking handles to the verification step. New
 * purchases and restores are checked with the server, written through DatabaseFacade and followed
 * by synchronizePurchases, which replaces the active user's local purchase rows with the server's
 * list.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseFacade.DatabaseResponse;
import com.zenratra.keosklib.database.DatabaseFacade.Status;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.Constants.SynchronizePurchasesExtras;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall.AttachAppIDResponse;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall.DetachAppIDResponse;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall.GetPurchasesApiCallListener;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall.GetPurchasesResponse;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationApiCallListener;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationResponse;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the abstract provider operations and the two lifecycle hooks; result
 * broadcasts are sent from the protected on... methods, so a provider operation that never calls
 * its matching reporter leaves clients without a reply.
 */
public abstract class AbstractPaymentService extends Service {
	
	private static final String LOG_TAG = AbstractPaymentService.class.getSimpleName();

	/**
	 * Outcome a subclass passes to the on... reporters. onPurchaseFinished gives CANCELLED its own
	 * branch; onPaymentSystemUserIDReceived sends an error only for FAILED and broadcasts
	 * CANCELLED without one; the other reporters treat every non-SUCCESS value as an error.
	 */
	public enum ResponseStatus {
		SUCCESS,
		FAILED,
		CANCELLED
	}
	
	/**
	 * Preferences file handed to subclasses through getSharedPreferences(); this class only opens
	 * it and never reads or writes it itself.
	 */
	private static final String CONCRETE_SERVICE_SHARED_PREFERENCES_NAME = "ConcreteServicePaymentPersistentData";
	/**
	 * Holds magazine IDs from startProductInformationFetching until onProductInformationReceived
	 * reads and removes them.
	 */
	private static final String PRODUCT_INFO_SHARED_PREFERENCES_NAME = "ProductInfoPersistentData";
	/**
	 * Holds magazine IDs from the private startPurchase until onPurchaseFinished reads and removes
	 * them; being a separate file, a product-info query and a purchase of the same product ID do
	 * not erase each other's entries.
	 */
	private static final String PURCHASE_SHARED_PREFERENCES_NAME = "PurchasePersistentData";
	/**
	 * Appended to a product ID to form preference keys: for product "p1" the magazine ID is stored
	 * under "p1MagazineIDSuffix" and the external one under "p1ExternalMagazineIDSuffix".
	 */
	private static final String MAGAZINE_ID_SUFFIX = "MagazineIDSuffix";
	private static final String EXTERNAL_MAGAZINE_ID_SUFFIX = "ExternalMagazineIDSuffix";
	
    /**
     * Returned by onBind, so a bound client gets this service instance through getService().
     */
    private PaymentServiceBinder mBinder = null;

    /**
     * Runs on the HandlerThread started in onCreate; every command handleCommand recognises is
     * posted here, so provider calls run one after another off the main thread.
     */
    private Handler mBackgroundTasksHandler = null;
    /**
     * Created with the no-argument Handler constructor in onCreate, so it posts to the main
     * thread's looper.
     */
    private Handler mServiceThreadHandler = null;
    
    private SharedPreferences mConcreteServiceSharedPreferences = null;
    private SharedPreferences mSharedPreferencesForProductInfo = null;
    private SharedPreferences mSharedPreferencesForPurchase = null;
    
    /**
     * Price per product ID from the latest product-info result; it is cleared on every
     * onProductInformationReceived, and verification only tracks a purchase when a price is found
     * here.
     */
    private HashMap<String, String> mProductPriceForProductId = null;
    /**
     * With the next two maps, holds only the product of the latest START_PURCHASE command, because
     * handleCommand clears each map before putting the new entry.
     */
    private HashMap<String, String> mMagazineTitleForProductId = null;
    private HashMap<String, String> mSubscriptionIdForProductId = null;
    private HashMap<String, String> mOwnerIdForProductId = null;
    /**
     * Time-tracking handles from TrackingManager, keyed by magazine ID for purchases and by the
     * BUTTON_RESTORE tracking string for restores.
     */
    private HashMap<String, String> mTimeTrackEventsHolder = null;

    /**
     * Marks a payment user ID whose attach or detach app-ID call is running; while marked, a
     * repeated onPaymentSystemUserIDReceived for that ID only broadcasts and starts no second
     * call. The callbacks of the call remove the mark.
     */
    private HashMap<String, Boolean> mPaymentUserIDAppIDRequestInProgress = null;
    
	public class PaymentServiceBinder extends Binder {
        public AbstractPaymentService getService() {
            return AbstractPaymentService.this;
        }
    }
	
	/**
	 * Everything is built before onCreateHook runs, so a subclass can already use the handlers,
	 * preferences and maps in its hook.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

		mProductPriceForProductId = new HashMap<>();
		mMagazineTitleForProductId = new HashMap<>();
		mSubscriptionIdForProductId = new HashMap<>();
		mOwnerIdForProductId = new HashMap<>();
		mTimeTrackEventsHolder = new HashMap<>();
  
		mBinder = new PaymentServiceBinder();
		
        // HandlerThread.getLooper() waits until the started thread has its looper, so start() must
        // come first.
        HandlerThread handlerThread = new HandlerThread("PaymentServiceHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        mBackgroundTasksHandler = new Handler(handlerThread.getLooper());
        mServiceThreadHandler = new Handler();
		
		mSharedPreferencesForProductInfo = getSharedPreferences(PRODUCT_INFO_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mSharedPreferencesForPurchase = getSharedPreferences(PURCHASE_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mConcreteServiceSharedPreferences = getSharedPreferences(CONCRETE_SERVICE_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// Gives AppConfig the application context here; onPurchaseFinished and onRestoreFinished
		// later call the no-argument getInstance().
		AppConfig.getInstance(getApplicationContext());
		mPaymentUserIDAppIDRequestInProgress = new HashMap<>();
		
		// Runs last so the subclass sees a fully built base service.
		onCreateHook();
	}
	
	/**
	 * Exposed to subclasses; work posted here runs on the same serial thread as the commands from
	 * handleCommand.
	 */
	protected Handler getBackgroundTaskHandler() {
		
		return mBackgroundTasksHandler;
	}
	
	/**
	 * GetPurchasesListener uses this to move its database writes from the API callback onto the
	 * main thread.
	 */
	protected synchronized Handler getServiceThreadHandler() {
		
		return mServiceThreadHandler;
	}
	
	/**
	 * Overloads Context.getSharedPreferences with no arguments and returns the file reserved for
	 * the concrete service.
	 */
	protected synchronized SharedPreferences getSharedPreferences() {
		
		return mConcreteServiceSharedPreferences;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	
        handleCommand(intent, startId);

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending, so a command lost in a kill is not replayed.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    	
    	// The hook runs while the background looper is still alive; quitting the looper afterwards
    	// drops any queued commands that have not started.
    	onDestroyHook();
    	
    	// ends the handler thread that onCreate started
    	mBackgroundTasksHandler.getLooper().quit();
    }
    
    /**
     * Sends SYNCHRONIZE_PURCHASES_STARTED at once, then fetches the server's purchase list with a
     * retry count of 0. The FINISHED intent is created here and handed through every retry
     * listener, so error extras land on that one intent, which is sent once the fetch ends in
     * success, abort or the retry limit.
     */
    private void synchronizePurchases() {
    	
    	Intent broadcast = new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    	
    	broadcast = new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
		
		// The second argument is the retry count that onCallNeedsToBeSentAgain later checks
		// against the limit of 3.
		GetPurchasesApiCall getPurchases = new GetPurchasesApiCall(this, 0);
		getPurchases.setGetPurchasesApiCallListener(new GetPurchasesListener(broadcast));
		getPurchases.executeOnThreadPool();
    }
    
    /**
     * Receives the result of one GetPurchasesApiCall; a retry creates a new listener sharing the
     * same FINISHED intent.
     */
    private class GetPurchasesListener implements GetPurchasesApiCallListener {
    	
    	private final Intent mBroadcast;
    	
    	public GetPurchasesListener(Intent broadcast) {
    		
    		mBroadcast = broadcast;
    	}
    	
		@Override
		public void onCallFinished(String url, final GetPurchasesResponse getPurchasesResponse, int httpStatusCode) {
			
			Log.i(LOG_TAG, "purchased magazines received: url: " + url + "; statusCode: " + httpStatusCode + "; response: " + getPurchasesResponse);
			
			// The database work is posted to the main-thread handler rather than done on the API
			// callback thread, and the broadcast is sent from there after the writes.
			getServiceThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					
					// A non-null response first deletes the active user's registered purchases,
					// then adds one row per listed magazine, so the server's list replaces the
					// local one; an empty list leaves the user with no registered purchases.
					if (getPurchasesResponse != null) {
						
						// synchronize purchases to local database
						DatabaseFacade.deleteRegisteredPurchasesForActiveUser(null, AbstractPaymentService.this);
						
						ArrayList<CoverItem> purchasedMagazines = getPurchasesResponse.getMagazines();

						DatabaseResponse databaseResponse = new DatabaseResponse();
						for (CoverItem purchasedMagazine : purchasedMagazines) {
							
							// Arguments follow the order used in ProductVerificationListener: the
							// magazine is stored as verified with empty product ID and receipt.
							// The shared DatabaseResponse is read right after each call, and a
							// failed row is only logged; FINISHED carries no error for it.
							DatabaseFacade.addPurchase(databaseResponse, AbstractPaymentService.this, "", 0, true, "", "", purchasedMagazine.getMagId());
							if (databaseResponse.status == Status.SUCCESS) {
								Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + 
											   "; magazine: " + purchasedMagazine.getMagId());
							}
							else {
								Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + 
										  	   "; magazine: " + purchasedMagazine.getMagId() + "; errorMessage:" + databaseResponse.message);
							}
						}
					}
					else {
						
						Log.i(LOG_TAG, "purchases not received: reponse was null");
						
						// Only a null response adds an error extra; the FINISHED broadcast below
						// is sent in both branches.
						mBroadcast.putExtra(SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase synchronization failed due to empty response.");
					}
					
			    	// broadcast back
					LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
				}
			});
		}

		/**
		 * Unlike onCallFinished, this sends FINISHED directly on the callback thread without
		 * posting to the main thread.
		 */
		@Override
		public void onCallAborted(String url, boolean cancelled, int httpStatusCode, String errorMessage) {

			Log.i(LOG_TAG, "failed to get purchases: url: " + url + "; cancelled: " + cancelled + "; statusCode: " + httpStatusCode + "; errorMessage: " + errorMessage);
			
			mBroadcast.putExtra(SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
	    	// broadcast back
			LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
		}

		@Override
		public void onCallNeedsToBeSentAgain(final String url, final int nrOfRetries) {
			
			// Counts 0, 1 and 2 schedule a new call with count plus one after 2000 ms, so a fetch
			// makes at most four attempts: the first, then retries 1, 2 and 3; a request reporting
			// at count 3 ends with the error broadcast.
			if (nrOfRetries < 3) {
		
				Log.i(LOG_TAG, "failed to get purchases: call needs to be sent again: url: " + url);
	
	            // A fresh Timer per retry; its task cancels the timer after launching the call so
	            // the timer thread does not linger.
	            final Timer timer = new Timer();
	            timer.schedule(new TimerTask()
	            {    
	            	public void run() 
	            	{
	            		Log.i(LOG_TAG, "failed to get purchases: retrying for the " + (nrOfRetries + 1) + " time");
	    				
	            		// The retry gets a new listener holding the same FINISHED intent, so only
	            		// the final outcome broadcasts it.
	            		GetPurchasesApiCall getPurchases = new GetPurchasesApiCall(AbstractPaymentService.this, nrOfRetries + 1);
	            		getPurchases.setGetPurchasesApiCallListener(new GetPurchasesListener(mBroadcast));
	            		getPurchases.executeOnThreadPool();
	            		// the timer's one task has run, so its thread ends
	            		timer.cancel();
	            	}
	            }, 2000L);
			}
			else {
				
				// Reached at count 3 or more; FINISHED goes out with a fixed error message and no
				// further call is made.
				Log.i(LOG_TAG, "failed to get purchases: retry limit reached (3) and call won't be sent again: url: " + url);
				
				mBroadcast.putExtra(SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase synchronization retried 3 times without success.");

		    	// broadcast back
				LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
			}
		}

		/**
		 * Only the overload with a retry count drives retries; this one sends nothing, so FINISHED
		 * is not broadcast if the call reports through it.
		 */
		@Override
		public void onCallNeedsToBeSentAgain(String url) {
			
			// do nothing
		}
    }
    
    /**
     * Runs on the background thread. Each query's magazine IDs are written under its product ID
     * before the subclass is asked for prices, so onProductInformationReceived can map results
     * back; for duplicate product IDs in one list the later query's IDs win.
     */
    private void startProductInformationFetching(ArrayList<ProductInfoQuery> productInfoQueries) {
    	
    	// store magazine ids for product ids to shared preferences
		for (ProductInfoQuery productInfoQuery : productInfoQueries) {
			
			// commit() writes synchronously; a null magazine ID removes the key, as
			// SharedPreferences treats putString with null like remove, and the result then falls
			// back to MAGAZINE_ID_NOT_FOUND.
			mSharedPreferencesForProductInfo.edit().putString(productInfoQuery.productID + MAGAZINE_ID_SUFFIX, productInfoQuery.magazineID).commit();
			mSharedPreferencesForProductInfo.edit().putString(productInfoQuery.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, productInfoQuery.externalMagazineID).commit();
		}
		
    	getProductInformation(productInfoQueries);
    }
    
    /**
     * Provider operations called from the background thread. Their reporters are
     * onPaymentSystemUserIDReceived, onProductInformationReceived, onPurchaseIntentReceived or
     * onPurchaseFinished, onRestoreFinished, onPurchaseFinished and onBillingSupportedFinished, in
     * the order these are declared.
     */
    protected abstract void getPaymentUserID();
    protected abstract void getProductInformation(ArrayList<ProductInfoQuery> productInfoQueries);    
    protected abstract void startPurchase(String productID, PurchaseType purchaseType);
    protected abstract void restorePurchases();
    protected abstract void handlePurchasIntentResult(int requestCode, int resultCode, Intent data);
    protected abstract void checkBillingSupported();
    
    /**
     * onCreateHook runs at the end of onCreate; onDestroyHook runs in onDestroy before the
     * background looper quits.
     */
    protected abstract void onCreateHook();
    protected abstract void onDestroyHook();
    
    /**
     * Differs from the abstract startPurchase by its four parameters; it saves the magazine IDs
     * under the product ID so onPurchaseFinished can recover them, then delegates to the subclass.
     */
    private void startPurchase(String magazineID, String externalMagazineID, String productID, PurchaseType purchaseType) {
    	
       	// store magazine id for product id to shared preferences
		mSharedPreferencesForPurchase.edit().putString(productID + MAGAZINE_ID_SUFFIX, magazineID).commit();
		mSharedPreferencesForPurchase.edit().putString(productID + EXTERNAL_MAGAZINE_ID_SUFFIX, externalMagazineID).commit();
    	
    	startPurchase(productID, purchaseType);
    }

    /**
     * Builds PRODUCT_INFOS_RETRIEVED. On SUCCESS each valid product is paired with the magazine
     * IDs stored for it, those stored entries are removed, and the price is cached; any other
     * status sends only the error message.
     */
    protected void onProductInformationReceived(ArrayList<ProductInfo> productInfos, HashSet<String> invalidProductIDs,
    											ResponseStatus status, String errorMessage) {
    	
    	Intent broadcast = new Intent(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
    	
    	// Cleared before the status is checked, so a failed query also drops the prices of the
    	// previous one.
    	mProductPriceForProductId.clear();
    	
    	switch (status) {
		
		case SUCCESS:
			
			Log.i(LOG_TAG, "product info received:");
			Log.i(LOG_TAG, "    valid products:");
			
			for (ProductInfo productInfo : productInfos) {
				
				Log.i(LOG_TAG, "    " + productInfo.toString());
			}
			
			Log.i(LOG_TAG, "    invalid products:");
			
			for (String invalidProductID : invalidProductIDs) {
				
				Log.i(LOG_TAG, "    " + invalidProductID);
			}
			
			ArrayList<ProductInfoResult> arrayListProductInfoResults = new ArrayList<ProductInfoResult>();
			for (ProductInfo productInfo : productInfos) {
				
		    	// Example: a query stored "m1" for product "p1"; here "p1MagazineIDSuffix" yields
		    	// "m1" and the key is then removed, so a second result for "p1" without a new
		    	// query gets MAGAZINE_ID_NOT_FOUND.
		    	String magazineID = mSharedPreferencesForProductInfo.getString(productInfo.productID + MAGAZINE_ID_SUFFIX, null);
		    	String externalMagazineID = mSharedPreferencesForProductInfo.getString(productInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, null);
		    	
		    	mSharedPreferencesForProductInfo.edit().remove(productInfo.productID + MAGAZINE_ID_SUFFIX).commit();
		    	mSharedPreferencesForProductInfo.edit().remove(productInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX).commit();
		    	
		    	// A missing stored ID becomes the placeholder string MAGAZINE_ID_NOT_FOUND, so
		    	// receivers never get null magazine IDs in a result.
		    	if (magazineID == null) {
		    		
		    		magazineID = "MAGAZINE_ID_NOT_FOUND";
		    	}
		    	
		    	if (externalMagazineID == null) {
		    		
		    		externalMagazineID = "MAGAZINE_ID_NOT_FOUND";
		    	}
		    	
		    	ProductInfoResult productInfoResult = new ProductInfoResult(magazineID, externalMagazineID, productInfo);
		    	
		    	// Cached so ProductVerificationListener can track the purchase value of this
		    	// product after a later purchase.
		    	mProductPriceForProductId.put(productInfo.productID, productInfo.price);
		    	
		    	arrayListProductInfoResults.add(productInfoResult);
			}
			
			// Both values are Serializable collections, which lets them travel as intent extras.
			broadcast.putExtra(Constants.ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString(), arrayListProductInfoResults);
	    	broadcast.putExtra(Constants.ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString(), invalidProductIDs);
			
			break;
			
		default:
			
			Log.i(LOG_TAG, "failed to get product infos: " + errorMessage);
			
			broadcast.putExtra(Constants.ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
			break;
		}
    	
    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Forwards the provider's PendingIntent with its request code; the code is meant to come back
     * with the HANDLE_PURCHASE_INTENT_RESULT command, which hands request code, result code and
     * data to handlePurchasIntentResult.
     */
    protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
    	
		Log.i(LOG_TAG, "purchase intent received");
    	
    	Intent broadcast = new Intent(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
    	broadcast.putExtra(Constants.PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString(), purchaseIntent);
    	broadcast.putExtra(Constants.PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString(), requestCode);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    /**
     * Reads the magazine IDs saved by the private startPurchase, then branches: a new SUCCESS
     * purchase is verified with the server and broadcast by ProductVerificationListener; an
     * already bought one is broadcast at once and triggers a restore; CANCELLED and errors are
     * broadcast at once. The stored IDs are removed at the end in every case.
     */
    protected void onPurchaseFinished(ProductVerificationInfo productVerificationInfo, boolean alreadyBought,
    								  ResponseStatus status, String errorMessage) {
    	
    	Log.i(LOG_TAG, "purchase finished: " + productVerificationInfo + "; alreadyBought: " + 
    			alreadyBought + "; status: " + status.toString() + "; errorMessage: " + errorMessage);
    	
    	Intent broadcast = new Intent(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
    	
    	String magazineID = null;
    	String externalMagazineID = null;
    	// With a null verification info both IDs fall back to MAGAZINE_ID_NOT_FOUND.
    	if (productVerificationInfo != null) {
    		
			magazineID = mSharedPreferencesForPurchase.getString(productVerificationInfo.productID + MAGAZINE_ID_SUFFIX, null);
			externalMagazineID = mSharedPreferencesForPurchase.getString(productVerificationInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX, null);
    	}
    	
    	if (magazineID == null) {
    		
    		magazineID = "MAGAZINE_ID_NOT_FOUND";
    	}
    	
    	if (externalMagazineID == null) {
    		
    		externalMagazineID = "MAGAZINE_ID_NOT_FOUND";
    	}
    	
		switch (status) {
		
		case SUCCESS:
			
    		// PRODUCT_ID and MAGAZINE_ID are put before verification, so the listener's later
    		// broadcast already carries them.
    		broadcast.putExtra(Constants.PurchaseFinishedExtras.PRODUCT_ID.getExtraString(), productVerificationInfo.productID);
    		broadcast.putExtra(Constants.PurchaseFinishedExtras.MAGAZINE_ID.getExtraString(), magazineID);
			
    		// if item was newly bought, needs to be verified
    		if (alreadyBought == false) {
    			
    			// The verification call receives the external magazine ID, false as its restore
    			// flag and a retry count of 0; the listener gets the same intent and the resolved
    			// magazine ID.
    			ProductVerificationApiCall productVerification = new ProductVerificationApiCall(this, productVerificationInfo, AppConfig.getInstance().getPaymentProvider(), externalMagazineID, false, 0);
    			productVerification.setProductVerificationApiCallListener(new ProductVerificationListener(broadcast, productVerificationInfo, magazineID));
    			productVerification.executeOnThreadPool();
    		}
    		else {
    	    	
    	    	// For an item the provider reports as already owned, no server verification runs;
    	    	// PaymentDispatcher.restorePurchases is asked to restore instead.
    	    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    	    	
    	    	PaymentDispatcher.restorePurchases(getApplicationContext());
    		}
		
			break;
			
		case CANCELLED:
			
	    	// Only the cancelled flag is added; no product or magazine ID goes with a
	    	// cancellation.
	    	broadcast.putExtra(Constants.PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), true);
			
	    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		
			break;
			
		default:
			
    		broadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
    		// Error broadcasts carry alreadyBought, so receivers can tell a failure on an owned
    		// item apart from other failures.
    		broadcast.putExtra(Constants.PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), alreadyBought);
    		
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			
			break;
		}

    	// The handle stays in the map here; on a new purchase ProductVerificationListener stops it
    	// again and removes it once the server has answered.
    	TrackingManager.getInstance().stopTimeTrackingEvent(mTimeTrackEventsHolder.get(magazineID), true);
    	
    	if (productVerificationInfo != null) {
    		
    		// always remove
			mSharedPreferencesForPurchase.edit().remove(productVerificationInfo.productID + MAGAZINE_ID_SUFFIX).commit();
			// Safe to remove before verification ends, because the verification listener already
			// holds the magazine ID as a value.
			mSharedPreferencesForPurchase.edit().remove(productVerificationInfo.productID + EXTERNAL_MAGAZINE_ID_SUFFIX).commit();
    	}
    }
    
    /**
     * On SUCCESS the restored items go through VerifyProducts, and RESTORE_FINISHED is sent only
     * when it reports back, followed by a purchase sync; any other status broadcasts the error at
     * once. Example: three items with one unverified give HAS_PURCHASES true plus the
     * unverified-products error.
     */
    protected void onRestoreFinished(ArrayList<ProductVerificationInfo> productVerificationInfos,
								     ResponseStatus status, String errorMessage) {
    	
    	Log.i(LOG_TAG, "restore finished: status: " + status.toString() + "; errorMessage: " + errorMessage);
    	
    	final Intent broadcast = new Intent(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
    	
		switch (status) {
		
		case SUCCESS:

        	TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS, null, 0L);
        	// The restore timer started by START_RESTORE is stopped and its handle removed on
        	// success; the failure branch stops it without removing the handle.
        	TrackingManager.getInstance().stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime()), false);
        	mTimeTrackEventsHolder.remove(TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime());
			
			Log.i(LOG_TAG, "    verification infos:");
			
			for (ProductVerificationInfo productVerificationInfo : productVerificationInfos) {
				
				Log.i(LOG_TAG, "    " + productVerificationInfo.toString());
			}
			
			// An empty restore list yields HAS_PURCHASES false, but verification and the later
			// sync still run.
			boolean hasPurchases = false;
			if (productVerificationInfos.size() > 0) {
				
				hasPurchases = true;
			}
			
			broadcast.putExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), hasPurchases);
			
			// Receives the provider from AppConfig, null and true as its last two arguments; the
			// listener below gets verified and non-verified lists.
			VerifyProducts verifyProducts = new VerifyProducts(this, productVerificationInfos, AppConfig.getInstance().getPaymentProvider(), null, true);
			verifyProducts.setListener(new VerifyProducts.VerifyProductsListener() {
				
				@Override
				public void onProductVerificationFinished(ArrayList<ProductVerificationInfo> verified,
						   								  ArrayList<ProductVerificationInfo> nonVerified) {
					
					try {
						
						Log.i(LOG_TAG, "product verification finished: verified products: " + verified.toString() + 
								               "; unverified products: " + nonVerified.toString());
	
						// if some products were not verified
						if (nonVerified.size() != 0) {
							
							// A single unverified item marks the whole restore with an error,
							// while HAS_PURCHASES stays as set above.
							broadcast.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "There were unverified products");
						}
					}
					catch (Exception e) {
						
						Log.e(LOG_TAG, "product verification finished, but exception was thrown: " + e.getLocalizedMessage());
					}
					finally
					{
				    	// broadcast back
						LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
				    	
				    	// In the finally block, so the broadcast and sync happen even if building
				    	// the message throws.
				    	synchronizePurchases();
					}
				}
			});
			verifyProducts.verify();
			
			break;
			
		default:

			// The failure path sends RESTORE_FINISHED without verification or sync.
			broadcast.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
        	// stop time tracking event
        	TrackingManager.getInstance().stopTimeTrackingEvent(mTimeTrackEventsHolder.get(
        			TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime()), true);
			
	    	// broadcast back
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			
			break;
		}
    }
    
    /**
     * SUCCESS carries the supported flag as a Boolean extra; any other status carries only the
     * error message.
     */
    protected void onBillingSupportedFinished(boolean billingSupported,	ResponseStatus status, String errorMessage) {
    	
    	Log.i(LOG_TAG, "billing supported: " + billingSupported + "; status: " + status.toString() + "; errorMessage: " + errorMessage);
    	
    	Intent broadcast = new Intent(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
    	
		switch (status) {
		
		case SUCCESS:

			broadcast.putExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), Boolean.valueOf(billingSupported));

			break;
			
		default:

    		broadcast.putExtra(Constants.BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
			break;
		}
    	
    	// broadcast back
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    /**
     * Links the payment system's user ID to the local user. Already running requests, an ID the
     * active user already has, and a missing active user only broadcast it. An active user without
     * an ID stores it and syncs. A different ID either switches to the local user that has it via
     * an attach call or detaches the current app ID and creates a new user; those paths return
     * early and broadcast from the call's callbacks.
     */
    protected void onPaymentSystemUserIDReceived(final String paymentSystemUserID, ResponseStatus status, String errorMessage) {
    	
    	// Final because the attach and detach listeners add error extras to it and broadcast it
    	// later.
    	final Intent broadcast = new Intent(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
    	
		switch (status) {
		
		case SUCCESS:
			
			// attach payment user id to app
	    	final User activeUser = DatabaseFacade.getActiveUser(null, this);
	    	
	    	// Put before branching, so every SUCCESS broadcast carries the received ID, including
	    	// the early-returning paths.
	    	broadcast.putExtra(Constants.PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString(), paymentSystemUserID);
			
			// The map holds null for IDs never marked, so null and false both mean no request is
			// running.
			Boolean inProgress = mPaymentUserIDAppIDRequestInProgress.get(paymentSystemUserID);
			if ((inProgress != null) && (inProgress == true)) {

				// a request for this payment user id is already running
			}
			else if ((activeUser != null) &&
					 ((activeUser.getPaymentUserID() != null) && (activeUser.getPaymentUserID().equals(paymentSystemUserID)))) {
				
				// payment user id is already stored for the active user
			}
			else {
				
				// With no active user the switch breaks and the ID is broadcast without being
				// stored.
				if (activeUser == null) {
					
					// no active user: nothing to attach
				}
				else if (activeUser.getPaymentUserID() == null) {

					// store userID
					DatabaseFacade.updateUser(null, this, activeUser.getId(), null, null, null, null, paymentSystemUserID);
					
			    	// broadcast back
					LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
					
					// The sync runs after the broadcast; the early return keeps the shared
					// broadcast at the end from sending a second copy.
					synchronizePurchases();
					
					return;
				}
				else {

					// try to find existing user with given paymentSystemUserID
					User existingUser = DatabaseFacade.selectUser(null, this, 0, null, null, paymentSystemUserID);
					// A local user already holds this payment ID, so the device is attached to
					// that user's app ID instead of changing the active user's record.
					if (existingUser != null) {
						
						// on success the existing user becomes the active user
						final User existingUserFinalUseForAnonymousClass = existingUser;
						
						// attach the app id of the existing user to this device
						AttachAppIDApiCall attachAppID = new AttachAppIDApiCall(this, Authentificator.getUUID(this), existingUser.getAppID());
						// The call sends this device's UUID and the existing user's app ID. Every
						// callback clears the in-progress mark, broadcasts and syncs, and only a
						// non-null response makes the existing user active.
						attachAppID.setListener(new GenericApiCallListener<AttachAppIDResponse>() {
							
							@Override
							public void onCallFinished(String url, AttachAppIDResponse response, int httpStatusCode) {
								
								try {
								
									// if valid app id was received
									if (response != null) {
						
										Log.i(LOG_TAG, "succeeded attaching app id:" + existingUserFinalUseForAnonymousClass.getAppID());

										// Switching the active user happens before
										// synchronizePurchases in finally, so the sync loads
										// purchases for the newly active user.
										DatabaseFacade.setActiveUserID(AbstractPaymentService.this, existingUserFinalUseForAnonymousClass.getId());
									}
									else {
										
										Log.i(LOG_TAG, "failed attaching app id:" + existingUserFinalUseForAnonymousClass.getAppID() + "; message: " + "response was null");

										broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id; message: response was null");
									}
									
									mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
								}
								catch (Exception e) {
									
									Log.e(LOG_TAG, "failed attaching app id: exception occurred: " + e.getLocalizedMessage());
								}
								finally
								{
							    	// broadcast back
									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
									
							    	synchronizePurchases();
								}
							}
							
							@Override
							public void onCallAborted(String url, boolean cancelled, int httpStatusCode, String errorMessage) {
								
								try {
								
									Log.i(LOG_TAG, "failed attaching app id:" + existingUserFinalUseForAnonymousClass.getAppID() +
												   "; cancelled: " + cancelled + "; status code: " + httpStatusCode + "; message: " + errorMessage);

									broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id: " + errorMessage);
									
									mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
								}
								catch (Exception e) {
									
									Log.e(LOG_TAG, "failed attaching app id: call aborted: exception occurred: " + e.getLocalizedMessage());
								}
								finally
								{
							    	// broadcast back
									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
									
							    	synchronizePurchases();
								}
							}

							@Override
							public void onCallNeedsToBeSentAgain(String url) {
								
								try {
									
									Log.i(LOG_TAG, "failed attaching app id: call needs to be sent again");
									broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed attaching app id: call must be sent again");

									mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
								}
								catch (Exception e) {
									
									Log.e(LOG_TAG, "failed attaching app id: call needs to be sent again: exception occurred: " + e.getLocalizedMessage());
								}
								finally
								{
			    			    	// broadcast back
									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
									
							    	synchronizePurchases();
								}
							}
						});
						attachAppID.executeOnThreadPool();
						
						// Marked after the call is launched; a further report of this ID is
						// treated as in progress until a callback removes the mark.
						mPaymentUserIDAppIDRequestInProgress.put(paymentSystemUserID, true);
						
						return;
					}
					else {
						
						// no user with this payment user id yet: detach the old app id and store a new user with the received one
						DetachAppIDApiCall detachAppID = new DetachAppIDApiCall(this, Authentificator.getUUID(this), DatabaseFacade.getActiveUser(null, this).getAppID());
						detachAppID.setListener(new GenericApiCallListener<DetachAppIDResponse>() {
							
							@Override
							public void onCallFinished(String url,	DetachAppIDResponse response, int httpStatusCode) {
								
								try {
								
									// if a new app id was received, store a new user with it
									if (response != null) {
										
										Log.i(LOG_TAG, "succeeded detaching app id, received new app id:" + response.getKey());
										
										// A new user is inserted from the response key and the
										// payment ID; sync then runs in finally.
										DatabaseFacade.insertDefaultUser(null, AbstractPaymentService.this, response.getKey(), paymentSystemUserID, true);
									}
									else {
										
										Log.i(LOG_TAG, "failed detaching app id; message: " + "response was null");

										broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id; message: response was null");
									}
									
									mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
								}
								catch (Exception e) {
									
									Log.e(LOG_TAG, "failed detaching app id due to exception: " + e.getLocalizedMessage());
								}
								finally
								{
			    			    	// broadcast back
									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
									
							    	synchronizePurchases();
								}
							}

							@Override
							public void onCallNeedsToBeSentAgain(String url) {
								
								try {
									
									Log.i(LOG_TAG, "failed detaching app id: call needs to be sent again");
									broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id: call must be sent again");

									mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
								}
								catch (Exception e) {
									
									Log.e(LOG_TAG, "failed detaching app id: call needs to be sent again: exception occurred: " + e.getLocalizedMessage());
								}
								finally
								{
			    			    	// broadcast back
									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
									
							    	synchronizePurchases();
								}
							}
							
							@Override
							public void onCallAborted(String url, boolean cancelled, int httpStatusCode,
									String errorMessage) {
								
								try {

									Log.i(LOG_TAG, "failed detaching app id; cancelled: " + cancelled + 
												   "; status code: " + httpStatusCode + "; message: " + errorMessage);

									broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "failed detaching app id: " + errorMessage);
									
									mPaymentUserIDAppIDRequestInProgress.remove(paymentSystemUserID);
								}
								catch (Exception e) {
									
									Log.e(LOG_TAG, "failed detaching app id: cancelled: exception occurred: " + e.getLocalizedMessage());
								}
								finally
								{
			    			    	// broadcast back
									LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(broadcast);
									
							    	synchronizePurchases();
								}
							}
						});
						detachAppID.executeOnThreadPool();
						
						// Same marking as for the attach call; each detach callback removes it
						// before broadcasting.
						mPaymentUserIDAppIDRequestInProgress.put(paymentSystemUserID, true);
						
						return;
					}
				}
			}
			
			break;
			
		case FAILED:
			
			// Only FAILED adds an error; CANCELLED reaches default and is broadcast with no
			// extras.
			broadcast.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
			
			break;
			
		default:
			
			break;
		}
		
    	// broadcast back
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    /**
     * Maps each known action to work on the background thread; an unknown action does nothing.
     * Extras are read on the calling thread and captured as final locals for the posted runnable.
     */
    private void handleCommand(Intent intent, final int startID) {

        final String action = intent.getAction();
  
        if (Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString().equals(action)) {
        	
        	// getPaymentUserID runs on the background thread; its result arrives through
        	// onPaymentSystemUserIDReceived.
        	mBackgroundTasksHandler.post(new Runnable()
    		{
    			public void run() 
    			{
    				Log.i(LOG_TAG, "get payment user id");
    				
    				// call concrete service
    				getPaymentUserID();
    			}
    		});
        }
        else if (Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString().equals(action)) {
        	
        	mBackgroundTasksHandler.post(new Runnable()
    		{
    			public void run() 
    			{
    				Log.i(LOG_TAG, "synchronize purchases");
    				
    				synchronizePurchases();
    			}
    		});
        }
        else if (Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString().equals(action)) {
        	
        	mBackgroundTasksHandler.post(new Runnable()
    		{
    			public void run() 
    			{
    				Log.i(LOG_TAG, "check billing supported");
    				
    				// call concrete service
    				checkBillingSupported();
    			}
    		});
        }
        else if (Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString().equals(action)) {

        	// Unchecked cast from the serializable extra; a missing list gives null and the
        	// command is dropped without any broadcast.
        	final ArrayList<ProductInfoQuery> productInfoQueries = (ArrayList<ProductInfoQuery>) intent.getExtras().getSerializable(Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString());
        
        	if (productInfoQueries != null) {
        		
	        	mBackgroundTasksHandler.post(new Runnable()
				{
					public void run() 
					{
						for (ProductInfoQuery productInfoQuery : productInfoQueries) {
										
							Log.i(LOG_TAG, "get product info for product id: " + productInfoQuery.productID + "; magazine id: " + productInfoQuery.magazineID);
						}
						
						// call concrete service
				    	startProductInformationFetching(productInfoQueries);
					}
				});
	        }
        }
        else if (Constants.PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString().equals(action)) {

        	// Bundle.getInt returns 0 for a missing key, so absent codes reach
        	// handlePurchasIntentResult as 0; data may be null, which the log line handles.
        	final int requestCode = intent.getExtras().getInt(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString());
        	final int resultCode = intent.getExtras().getInt(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString());
        	final Intent data = (Intent)intent.getExtras().getParcelable(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString()); 
        
        	mBackgroundTasksHandler.post(new Runnable()
			{
				public void run() 
				{
					Log.i(LOG_TAG, "handle purchase intent result: request code: " + requestCode +
							       "; resultCode: " + resultCode + "; data: " + ((data != null) ? data.toString() : ""));

					// call concrete service
		    		handlePurchasIntentResult(requestCode, resultCode, data);
				}
			});
        }
        else if (Constants.PaymentServiceActions.START_PURCHASE.getActionString().equals(action)) {
        	
        	final String productID = intent.getExtras().getString(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString());
        	final String magazineID = intent.getExtras().getString(Constants.PaymentServiceExtras.MAGAZINE_ID.getExtraString());
        	final String externalMagazineID = intent.getExtras().getString(Constants.PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString());
        	final String magazineTitle = intent.getExtras().getString(Constants.PaymentServiceExtras.MAGAZINE_TITLE.getExtraString());
        	final String subscriptionId = intent.getExtras().getString(Constants.PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString());
        	final String ownerId = intent.getExtras().getString(Constants.PaymentServiceExtras.OWNER_ID.getExtraString());
        	// Clients must send PURCHASE_TYPE as a PurchaseType serializable; it is passed on
        	// unchanged.
        	final PurchaseType purchaseType = (PurchaseType)intent.getExtras().getSerializable(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString());

			// The three maps are replaced on the calling thread before the null check, so even a
			// command with a null product ID clears the previous purchase's title, subscription
			// and owner.
			mMagazineTitleForProductId.clear();
			mMagazineTitleForProductId.put(productID, magazineTitle);
			
			mSubscriptionIdForProductId.clear();
			mSubscriptionIdForProductId.put(productID, subscriptionId);
			
			mOwnerIdForProductId.clear();
			mOwnerIdForProductId.put(productID, ownerId);
        	
        	// A null product ID starts nothing and sends no broadcast.
        	if (productID != null) {
        		
	        	mBackgroundTasksHandler.post(new Runnable()
				{
					public void run() 
					{
						Log.i(LOG_TAG, "start purchase of product id: " + productID + "; magazine id: " + magazineID);
										
						// call concrete service
						mTimeTrackEventsHolder.put(magazineID, TrackingManager.getInstance().startTimeTrackingEvent(TrackingEventResponseTime.PURCHASE_SUCCESS, null));
						// The timer handle is stored before the purchase starts, so
						// onPurchaseFinished and the verification listener can find it by magazine
						// ID.
						startPurchase(magazineID, externalMagazineID, productID, purchaseType);
					}
				});
        	}
        }
        else if (Constants.PaymentServiceActions.START_RESTORE.getActionString().equals(action)) {

        	// RESTORE_STARTED is sent from the calling thread before the restore is even queued.
        	final Intent startBroadcast = new Intent(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString());
        	LocalBroadcastManager.getInstance(this).sendBroadcast(startBroadcast);
        	
			mBackgroundTasksHandler.post(new Runnable()
			{
				public void run() 
				{
					Log.i(LOG_TAG, "restore purchases");

					// call concrete service
					mTimeTrackEventsHolder.put(TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime(),
 		 		 		 TrackingManager.getInstance().startTimeTrackingEvent(TrackingEventResponseTime.BUTTON_RESTORE, null));
					// The restore timer is started first so onRestoreFinished finds its handle.
					restorePurchases();
				}
			});
        }
    }
    
    /**
     * Finishes a new purchase after server verification: it saves the purchase with the
     * verification result, tracks it when a price is known, broadcasts the PURCHASE_FINISHED
     * intent from onPurchaseFinished and syncs purchases. Retries build a new listener with the
     * same intent, info and magazine ID.
     */
    private class ProductVerificationListener implements ProductVerificationApiCallListener {

    	private final Intent mBroadcast;
    	private final ProductVerificationInfo mProductVerificationInfo;
    	private final String mMagId;
    	
    	public ProductVerificationListener(Intent broadcast, ProductVerificationInfo productVerificationInfo, String magID) {
    		
    		mBroadcast = broadcast;
    		mProductVerificationInfo = productVerificationInfo;
    		mMagId = magID;
    	}

		/**
		 * An unverified result adds an error but is still saved, with its verified flag false; the
		 * broadcast and sync in finally run whatever happens in between.
		 */
		@Override
		public void onCallFinished(String url, ProductVerificationResponse productVerificationResponse, int httpStatusCode) {

			Log.i(LOG_TAG, "product verification finished: url: " + url + "; verified: " + productVerificationResponse.isVerified() + "; productID : " + productVerificationResponse.getProductVerificationInfo().productID);
			
			try
			{
				if (productVerificationResponse.isVerified() == false) {

					Log.i(LOG_TAG, "purchase was not verified for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; product verification info: " + productVerificationResponse.getProductVerificationInfo().toString());
					mBroadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Purchase was not verified");
				}
				
				// save product id and receipt as purchase, with the verification result
				DatabaseResponse databaseResponse = new DatabaseResponse();
				// Saves the product ID and receipt of the info sent for verification, while the
				// tracking below reads them from the info in the response.
				DatabaseFacade.addPurchase(databaseResponse, AbstractPaymentService.this, "", 0, productVerificationResponse.isVerified(), mProductVerificationInfo.productID, mProductVerificationInfo.receipt, mMagId);
				if (databaseResponse.status == Status.SUCCESS) {
						
					String receipt = productVerificationResponse.getProductVerificationInfo().receipt;
					String productID = productVerificationResponse.getProductVerificationInfo().productID;
					
					String magazineTitle = mMagazineTitleForProductId.get(productID);
					String subscriptionId = mSubscriptionIdForProductId.get(productID);
					String ownerId = mOwnerIdForProductId.get(productID);
					
					// Title, subscription and owner come from the maps filled by the latest
					// START_PURCHASE; price comes from the latest product-info result.
					String price = mProductPriceForProductId.get(productID);
					
					// Without a cached price neither tracking nor the statistics event is
					// recorded, though the purchase is saved.
					if (price != null) {
						
						// track purchase
				        TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_PURCHASE_SUCCESS, null, TrackingManager.priceStringToLong(price));
				        TrackingManager.getInstance().sendECommerceTrackingData(receipt, productID, magazineTitle, price);

						// Counted with the owner and subscription IDs taken from the start
						// command.
						Statistics.getInstance().magazineBuyEvent(AbstractPaymentService.this, mMagId, ownerId, subscriptionId);
					}
					
					Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId + "; product verification info: " + productVerificationResponse.getProductVerificationInfo().toString());
				}
				else {
					Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + 
							  	   "; magazine: " + mMagId + "; errorMessage:" + databaseResponse.message + "; product verification info: " + productVerificationResponse.getProductVerificationInfo().toString());
				}
				
				// stop time tracking event
				TrackingManager.getInstance().stopTimeTrackingEvent(mTimeTrackEventsHolder.get(mMagId), false);
		        // Stopped and removed only when the try block gets this far; an exception earlier
		        // leaves the handle in the map.
		        mTimeTrackEventsHolder.remove(mMagId);
			}
			catch (Exception e) {
				
				Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
			}
			finally
			{
		    	// broadcast back
				LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
		    	
		    	// Syncing after the save lets the server's list overwrite the local purchase rows,
		    	// including the one just written.
		    	synchronizePurchases();
			}
		}

		@Override
		public void onCallAborted(String url, boolean cancelled, int httpStatusCode, String errorMessage) {

			try
			{
				Log.i(LOG_TAG, "product verification failed: url: " + url + "; errorMessage: " + errorMessage + "; statusCode: " + httpStatusCode + "; cancelled: " + cancelled);
				
				// An aborted verification still records the magazine as a purchase, unverified and
				// with empty product ID and receipt.
				mBroadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
				
				DatabaseResponse databaseResponse = new DatabaseResponse();
				DatabaseFacade.addPurchase(databaseResponse, AbstractPaymentService.this, "", 0, false, "", "", mMagId);
				if (databaseResponse.status == Status.SUCCESS) {

					Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId);
				}
				else {
					Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + 
							  	   "; magazine: " + mMagId + "; errorMessage:" + databaseResponse.message);
				}
			}
			catch (Exception e) {
				
				Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
			}
			finally
			{
		    	// broadcast back
				LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
		    	
		    	synchronizePurchases();
			}
		}
		
		/**
		 * As in GetPurchasesListener, only the overload with a retry count drives retries; this
		 * one sends no broadcast.
		 */
		@Override
		public void onCallNeedsToBeSentAgain(String url) {
			
			// do nothing
		}

		@Override
		public void onCallNeedsToBeSentAgain(final String url,
				final ProductVerificationInfo productVerificationInfo,
				final PaymentProvider paymentProvider, final String externalMagId, final boolean isRestore,
				final int nrOfRetries) {
			
			// Same limit as for fetching purchases: counts 0 to 2 retry after 2000 ms with the
			// count plus one, so at most four verification attempts are made.
			if (nrOfRetries < 3) {
			
				Log.i(LOG_TAG, "product verification failed: call needs to be sent again: url: " + url);
		
	            final Timer timer = new Timer();
	            timer.schedule(new TimerTask()
	            {    
	            	public void run() 
	            	{
	            		Log.i(LOG_TAG, "product verification failed: retrying for the " + (nrOfRetries + 1) + " time");
	    				
	    				// The retry reuses the provider, external magazine ID and restore flag the
	    				// call reported, not the values this listener was built with.
	    				ProductVerificationApiCall productVerification = new ProductVerificationApiCall(AbstractPaymentService.this, productVerificationInfo, paymentProvider, externalMagId, isRestore, nrOfRetries + 1);
	    				productVerification.setProductVerificationApiCallListener(new ProductVerificationListener(mBroadcast, productVerificationInfo, mMagId));
	    				productVerification.executeOnThreadPool();
	            		// the timer's one task has run, so its thread ends
	            		timer.cancel();
	            	}
	            }, 2000L);
			}
			else {
				
				try
				{
					Log.i(LOG_TAG, "product verification failed: retry limit reached (3) and call won't be sent again: url: " + url);
					
					// After the last retry the purchase is saved as unverified, and the error is
					// broadcast together with the IDs already in the intent.
					mBroadcast.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), "Product verification call retried 3 times without success.");
					
					DatabaseResponse databaseResponse = new DatabaseResponse();
					DatabaseFacade.addPurchase(databaseResponse, AbstractPaymentService.this, "", 0, false, "", "", mMagId);
					if (databaseResponse.status == Status.SUCCESS) {

						Log.i(LOG_TAG, "purchase saved for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + "; magazine: " + mMagId);
					}
					else {
						Log.i(LOG_TAG, "purchase save failed for user: " + DatabaseFacade.getActiveUserID(AbstractPaymentService.this) + 
								  	   "; magazine: " + mMagId + "; errorMessage:" + databaseResponse.message);
					}
				}
				catch (Exception e) {
					
					Log.e(LOG_TAG, "purchase save failed due to exception: " + e.getLocalizedMessage());
				}
				finally
				{
			    	// broadcast back
					LocalBroadcastManager.getInstance(AbstractPaymentService.this).sendBroadcast(mBroadcast);
			    	
			    	synchronizePurchases();
				}
			}
		}
    }
    
    /**
     * Static and Serializable, it travels through verification calls, retries and VerifyProducts;
     * toString feeds the log lines in this class.
     */
    public static class ProductVerificationInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		
    	public String productID = null;
    	public String receipt = null;
    	public String signature = null;
    	public String userID = null;
    	
    	public ProductVerificationInfo(String productID, String receipt, String signature, String userID) {
    		
    		this.productID = productID;
    		this.receipt = receipt;
    		this.signature = signature;
    		this.userID = userID;
    	}
    	
    	@Override
    	public String toString() {
    		
    		return "productID: " + productID + "; receipt: " + receipt + 
    			   "; signature: " + signature + "; user id:" + userID;
    	}
    }
    
    /**
     * Built by subclasses for onProductInformationReceived; as a non-static inner class it needs a
     * service instance to be created. The price string is later turned into a number by
     * TrackingManager.priceStringToLong.
     */
    public class ProductInfo implements Serializable {
    	
		private static final long serialVersionUID = 1L;
    	
    	public String productID = null;
    	public String price = null;
    	
    	public ProductInfo(String productID, String price) {
    		
    		this.productID = productID;
    		this.price = price;
    	}
    	
    	@Override
    	public String toString() {
    		
    		return "productID: " + productID + "; price: " + price;
    	}
    }
    
    /**
     * One entry of the PRODUCT_INFOS_RETRIEVED list; the magazine IDs may be the
     * MAGAZINE_ID_NOT_FOUND placeholder when no stored ID was found.
     */
    public class ProductInfoResult implements Serializable {
    	
		private static final long serialVersionUID = 1L;
    	
    	public ProductInfo productInfo = null;
    	public String magazineID = null;
    	public String externalMagazineID = null;
    	
    	public ProductInfoResult(String magazineID, String externalMagazineID, ProductInfo productInfo) {
    		
    		this.magazineID = magazineID;
    		this.externalMagazineID = externalMagazineID;
    		this.productInfo = productInfo;
    	}
    	
    	@Override
    	public String toString() {
    		
    		return "magazineID: " + magazineID + "; external magID: " + externalMagazineID + "; product info: " + productInfo.toString();
    	}
    }
    
    /**
     * Built by clients and sent as an ArrayList extra with GET_PRODUCT_INFO; it is static so it
     * can be created without a service instance.
     */
    public static class ProductInfoQuery implements Serializable {
    	
		private static final long serialVersionUID = 1L;
		
    	public String magazineID = null;
    	public String externalMagazineID = null;
    	public String productID = null;
    	/**
    	 * Not read by the fetching code here, but it reaches getProductInformation with the rest
    	 * of the query list.
    	 */
    	public PurchaseType purchaseType = null;
    	
    	public ProductInfoQuery(String magazineID, String externalMagazineID, String productID, PurchaseType purchaseType) {
    		
    		this.productID = productID;
    		this.magazineID = magazineID;
    		this.externalMagazineID = externalMagazineID;
    		this.purchaseType = purchaseType;
    	}
    	
    	@Override
    	public String toString() {
    		
    		return "productID: " + productID + "; magazineID: " + magazineID + "; external magID: " + externalMagazineID + "; purchase type: " + purchaseType;
    	}
    }
}
