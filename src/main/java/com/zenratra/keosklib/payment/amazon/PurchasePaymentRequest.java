/*
 * Holds the product id and purchase type of one START_PURCHASE request, both fixed at construction
 * and returned unchanged by the getters.
 */
package com.zenratra.keosklib.payment.amazon;

import com.zenratra.keosklib.payment.Constants.PurchaseType;

/** A queued purchase of one product. */
public class PurchasePaymentRequest extends BasePaymentRequest {

	private final String mProductID;
	private final PurchaseType mType;

	public PurchasePaymentRequest(String productID, PurchaseType type) {
		super(RequestType.START_PURCHASE);
		mProductID = productID;
		mType = type;
	}

	public String getProductID() {
		return mProductID;
	}

	public PurchaseType getType() {
		return mType;
	}
}
