/*
 * A GET_USER_ID request that carries nothing but its type.
 */
package com.zenratra.keosklib.payment.amazon;

/** A queued request for the store user's id. */
public class UserIDPaymentRequest extends BasePaymentRequest {

	public UserIDPaymentRequest() {
		super(RequestType.GET_USER_ID);
	}
}
