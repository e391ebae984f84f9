/*
 * Each subclass passes its fixed RequestType to this constructor, so a request's kind is known
 * from getRequestType alone.
 */
package com.zenratra.keosklib.payment.amazon;

/**
 * A store request that waits in AmazonPaymentService's queue until the store is available.
 */
public abstract class BasePaymentRequest {

	public enum RequestType {
		GET_PRODUCT_INFO,
		START_PURCHASE,
		RESTORE_PURCHASES,
		GET_USER_ID
	}

	private final RequestType mRequestType;

	protected BasePaymentRequest(RequestType requestType) {
		mRequestType = requestType;
	}

	public RequestType getRequestType() {
		return mRequestType;
	}
}
