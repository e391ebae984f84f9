/*
 * Each public method builds an explicit service intent carrying the action, adds that action's
 * extras and starts the service. It returns at once; results arrive later and only at receivers
 * registered through registerBroadcastReceiver. The service class is chosen again on every call
 * from AppConfig, so a change of provider applies to the next request.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PaymentResponseActions;
import com.zenratra.keosklib.payment.Constants.PaymentServiceActions;
import com.zenratra.keosklib.payment.Constants.PaymentServiceExtras;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.amazon.AmazonPaymentService;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;

/**
 * Sends each payment action to the payment service of the app's payment provider (AppConfig):
 * AmazonPaymentService for AMAZON, else DummyPaymentService. The results come back as local
 * broadcasts, which a PaymentBroadcastReceiver registered here receives.
 */
public class PaymentDispatcher {

	/**
	 * Holds only static methods and allows no instances.
	 */
	private PaymentDispatcher() {
	}

	public static void registerBroadcastReceiver(Context context, PaymentBroadcastReceiver receiver) {
		// The filter takes every response action, so one receiver hears all results, including
		// those of requests it did not send.
		IntentFilter filter = new IntentFilter();
		for (PaymentResponseActions action : PaymentResponseActions.values()) {
			filter.addAction(action.getActionString());
		}
		// Local broadcasts stay inside the app's process. The same instance must later be passed
		// to unregisterBroadcastReceiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	public static void unregisterBroadcastReceiver(Context context, PaymentBroadcastReceiver receiver) {
		// Until this runs, the receiver keeps getting every result.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static void getPaymentSystemUserID(Context context) {
		context.startService(intent(context, PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID));
	}

	public static void synchronizePurchases(Context context) {
		context.startService(intent(context, PaymentServiceActions.SYNCHRONIZE_PURCHASES));
	}

	public static void checkBillingSupported(Context context) {
		context.startService(intent(context, PaymentServiceActions.CHECK_BILLING_SUPPORTED));
	}

	public static void getProductInfo(Context context, ArrayList<ProductInfoQuery> productInfoQueries) {
		// The list goes in as a Serializable extra, so every query it holds has to be serializable
		// too.
		context.startService(intent(context, PaymentServiceActions.GET_PRODUCT_INFO)
				.putExtra(PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString(), productInfoQueries));
	}

	public static void startPurchase(Context context, String productID, PurchaseType purchaseType, String magazineID,
									 String externalMagazineID, String magazineTitle, String subscriptionID, String ownerID) {
		// Every extra is put even when its value is null. The PurchaseType enum is carried as a
		// Serializable.
		context.startService(intent(context, PaymentServiceActions.START_PURCHASE)
				.putExtra(PaymentServiceExtras.PRODUCT_ID.getExtraString(), productID)
				.putExtra(PaymentServiceExtras.PURCHASE_TYPE.getExtraString(), purchaseType)
				.putExtra(PaymentServiceExtras.MAGAZINE_ID.getExtraString(), magazineID)
				.putExtra(PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString(), externalMagazineID)
				.putExtra(PaymentServiceExtras.MAGAZINE_TITLE.getExtraString(), magazineTitle)
				.putExtra(PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString(), subscriptionID)
				.putExtra(PaymentServiceExtras.OWNER_ID.getExtraString(), ownerID));
	}

	public static void restorePurchases(Context context) {
		context.startService(intent(context, PaymentServiceActions.START_RESTORE));
	}

	private static Intent intent(Context context, PaymentServiceActions action) {
		// Any provider other than AMAZON, including a null one, falls back to DummyPaymentService.
		Class<?> service = AppConfig.getInstance(context.getApplicationContext()).getPaymentProvider() == PaymentProvider.AMAZON
				? AmazonPaymentService.class : DummyPaymentService.class;
		// The component fixes which service gets the intent, and the action string names the
		// request.
		return new Intent(context, service).setAction(action.getActionString());
	}
}
