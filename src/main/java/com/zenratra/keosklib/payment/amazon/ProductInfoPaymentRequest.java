/*
 * Carries the product queries under GET_PRODUCT_INFO. The list is stored as passed, not copied, so
 * later changes by the caller show through getProductInfos.
 */
package com.zenratra.keosklib.payment.amazon;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;

import java.util.ArrayList;

/** A queued request for the prices of these products. */
public class ProductInfoPaymentRequest extends BasePaymentRequest {

	private final ArrayList<ProductInfoQuery> mProductInfos;

	public ProductInfoPaymentRequest(ArrayList<ProductInfoQuery> productInfos) {
		super(RequestType.GET_PRODUCT_INFO);
		mProductInfos = productInfos;
	}

	public ArrayList<ProductInfoQuery> getProductInfos() {
		return mProductInfos;
	}
}
