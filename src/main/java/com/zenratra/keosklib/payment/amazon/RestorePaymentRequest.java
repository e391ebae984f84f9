/*
 * A RESTORE_PURCHASES request that carries no data beyond its type.
 */
package com.zenratra.keosklib.payment.amazon;

/** A queued restore of the user's purchases. */
public class RestorePaymentRequest extends BasePaymentRequest {

	public RestorePaymentRequest() {
		super(RequestType.RESTORE_PURCHASES);
	}
}
