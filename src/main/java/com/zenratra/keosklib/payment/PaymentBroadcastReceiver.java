/*
 * Tests the intent's action against each PaymentResponseActions value in turn and reads only that
 * action's extras. The error extra is read once before any test. For most result actions its
 * presence alone picks the failure callback, while the start actions ignore it. A subclass
 * overrides the callbacks it cares about and hears nothing until PaymentDispatcher registers it.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.PaymentResponseActions;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives the payment service's results (register it with PaymentDispatcher) and hands each to
 * its callback: ...Failed when the result carries FAILED_WITH_ERROR_MESSAGE, else ...Finished.
 * Every callback does nothing; a caller overrides those it needs.
 */
public abstract class PaymentBroadcastReceiver extends BroadcastReceiver {

	/** The error extra, whose key is the same in every result. */
	private static final String ERROR = Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString();

	/**
	 * The casts of the serializable extras to generic collections cannot be checked at run time,
	 * so the warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each test calls equals on the constant's string, so a null or unknown action matches
		// nothing and is ignored.
		String action = intent.getAction();
		// Only null means success; even an empty error string sends a result to its failure
		// callback.
		String error = intent.getStringExtra(ERROR);
		if (PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString().equals(action)) {
			if (error != null) {
				onPaymentSystemUserIDRetrievalFailed(error);
			} else {
				// The user id may itself be null when its extra is missing.
				onPaymentSystemUserIDRetrievalFinished(intent.getStringExtra(Constants.PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString()));
			}
		} else if (PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString().equals(action)) {
			// Start events carry no result, so the error extra is not consulted.
			onPurchaseSynchronizationStarted();
		} else if (PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString().equals(action)) {
			if (error != null) {
				onPurchaseSynchronizationFailed(error);
			} else {
				onPurchaseSynchronizationFinished();
			}
		} else if (PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString().equals(action)) {
			if (error != null) {
				onBillingSupportedFailed(error);
			} else {
				// A missing flag reads as false, the same as billing not supported.
				onBillingSupportedFinished(intent.getBooleanExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), false));
			}
		} else if (PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString().equals(action)) {
			if (error != null) {
				onProductInfoRetrievalFailed(error);
			} else {
				// Either collection is null when its extra is missing, and a different collection
				// type would throw ClassCastException here.
				onProductInfoRetrievalFinished(
						(ArrayList<ProductInfoResult>) intent.getSerializableExtra(Constants.ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString()),
						(HashSet<String>) intent.getSerializableExtra(Constants.ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString()));
			}
		} else if (PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString().equals(action)) {
			// The error is not checked here: the pending intent and the request code (0 when
			// missing) are passed on as they are.
			onPurchaseIntentReceived((PendingIntent) intent.getParcelableExtra(Constants.PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString()),
					intent.getIntExtra(Constants.PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString(), 0));
		} else if (PaymentResponseActions.PURCHASE_FINISHED.getActionString().equals(action)) {
			// Cancellation is checked before the error, so a cancelled purchase reaches
			// onPurchaseCancelled even when an error extra is also present.
			if (intent.getBooleanExtra(Constants.PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), false)) {
				onPurchaseCancelled();
			} else if (error != null) {
				// alreadyBought is false when its extra is missing.
				onPurchaseFailed(error, intent.getBooleanExtra(Constants.PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), false));
			} else {
				onPurchaseFinished(intent.getStringExtra(Constants.PurchaseFinishedExtras.PRODUCT_ID.getExtraString()),
						intent.getStringExtra(Constants.PurchaseFinishedExtras.MAGAZINE_ID.getExtraString()));
			}
		} else if (PaymentResponseActions.RESTORE_STARTED.getActionString().equals(action)) {
			// Like the other start events, this one carries no result and no error check.
			onRestoreStarted();
		} else if (PaymentResponseActions.RESTORE_FINISHED.getActionString().equals(action)) {
			if (error != null) {
				onRestoreFailed(error);
			} else {
				// hasPurchases is false when its extra is missing.
				onRestoreFinished(intent.getBooleanExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), false));
			}
		}
	}

	protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
	}

	protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
	}

	protected void onPurchaseSynchronizationStarted() {
	}

	protected void onPurchaseSynchronizationFinished() {
	}

	protected void onPurchaseSynchronizationFailed(String errorMessage) {
	}

	protected void onBillingSupportedFinished(boolean billingSupported) {
	}

	protected void onBillingSupportedFailed(String errorMessage) {
	}

	/** The prices found, each with its magazine ids, and the product ids the store does not sell. */
	protected void onProductInfoRetrievalFinished(ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidProductIDs) {
	}

	protected void onProductInfoRetrievalFailed(String errorMessage) {
	}

	/** The store's purchase screen, to be started for a result with this request code. */
	protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
	}

	protected void onPurchaseFinished(String productID, String magazineID) {
	}

	protected void onPurchaseCancelled() {
	}

	protected void onPurchaseFailed(String errorMessage, boolean alreadyBought) {
	}

	protected void onRestoreStarted() {
	}

	protected void onRestoreFinished(boolean hasPurchases) {
	}

	protected void onRestoreFailed(String errorMessage) {
	}
}
