/*
 * Checks the purchases one at a time: verify() calls next(0), and every callback either files the
 * purchase into mVerified or mNonVerified and calls next(0) again, or resends it through next with
 * a higher retry count. Only one call is in flight at a time, because next is reached only from
 * verify() or from the previous call's callback. The position of the next purchase is the number
 * already filed. mInfos therefore must not change while the chain runs. The listener is read only
 * when the chain ends, so it can be set any time before the last callback.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductVerificationInfo;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationApiCallListener;
import com.zenratra.keosklib.serverapi.payment.ProductVerificationApiCall.ProductVerificationResponse;

import java.util.ArrayList;

/**
 * Verifies a list of purchases with the server, one ProductVerificationApiCall after another, and
 * then tells its listener, exactly once (at once for an empty list), which were verified and which
 * not. A purchase the server asks to send again is resent up to ProductVerificationApiCall.RETRY_LIMIT
 * times; an aborted call counts as not verified.
 */
public class VerifyProducts {

	public interface VerifyProductsListener {
		void onProductVerificationFinished(ArrayList<ProductVerificationInfo> verified, ArrayList<ProductVerificationInfo> nonVerified);
	}

	private final Context mContext;
	private final ArrayList<ProductVerificationInfo> mInfos;
	private final PaymentProvider mPaymentProvider;
	private final String mExternalMagId;
	private final boolean mIsRestore;
	private final ArrayList<ProductVerificationInfo> mVerified = new ArrayList<ProductVerificationInfo>();
	private final ArrayList<ProductVerificationInfo> mNonVerified = new ArrayList<ProductVerificationInfo>();
	/**
	 * May stay null; the results are then dropped without notice.
	 */
	private VerifyProductsListener mListener;

	public VerifyProducts(Context context, ArrayList<ProductVerificationInfo> infos, PaymentProvider paymentProvider,
						  String externalMagId, boolean isRestore) {
		mContext = context;
		mInfos = infos;
		mPaymentProvider = paymentProvider;
		mExternalMagId = externalMagId;
		mIsRestore = isRestore;
	}

	public void setListener(VerifyProductsListener listener) {
		mListener = listener;
	}

	/**
	 * The result lists are never cleared. Calling this again after the chain has ended reports the
	 * same lists again at once.
	 */
	public void verify() {
		next(0);
	}

	/** Verifies the next purchase, sent for the nrOfRetries-th time again, or reports when all are done. */
	private void next(int nrOfRetries) {
		// The count of filed purchases is also the index of the next one. For example, with 3
		// purchases, 1 verified and 1 not, done is 2 and the third purchase (index 2) is sent.
		int done = mVerified.size() + mNonVerified.size();
		// For an empty list, 0 == 0, so the listener gets two empty lists without any call being
		// made.
		if (done == mInfos.size()) {
			if (mListener != null) {
				mListener.onProductVerificationFinished(mVerified, mNonVerified);
			}
			return;
		}
		// Final so the anonymous listener below can file this exact purchase, even after later
		// calls.
		final ProductVerificationInfo info = mInfos.get(done);
		// The retry count goes into the call so that it can report the count back through
		// onCallNeedsToBeSentAgain.
		ProductVerificationApiCall call = new ProductVerificationApiCall(mContext, info, mPaymentProvider, mExternalMagId, mIsRestore, nrOfRetries);
		call.setProductVerificationApiCallListener(new ProductVerificationApiCallListener() {
			@Override
			public void onCallFinished(String url, ProductVerificationResponse response, int statusCode) {
				(response.isVerified() ? mVerified : mNonVerified).add(info);
				// The next purchase starts with a retry count of 0 again.
				next(0);
			}

			@Override
			public void onCallAborted(String url, boolean cancelled, int statusCode, String errorMessage) {
				mNonVerified.add(info);
				next(0);
			}

			@Override
			public void onCallNeedsToBeSentAgain(String url) {
				// This form carries no retry count, so a resend is not possible; the purchase is
				// filed as not verified with status -1.
				onCallAborted(url, false, -1, null);
			}

			@Override
			public void onCallNeedsToBeSentAgain(String url, ProductVerificationInfo productVerificationInfo, PaymentProvider paymentProvider,
												 String externalMagId, boolean isRestore, int nrOfRetries) {
				// A resend keeps done unchanged, so the same purchase is sent again. If
				// RETRY_LIMIT were 3, counts 0, 1 and 2 resend as 1, 2 and 3, and count 3 gives
				// up.
				if (nrOfRetries < ProductVerificationApiCall.RETRY_LIMIT) {
					next(nrOfRetries + 1);
				} else {
					// After the last retry the purchase is filed as not verified, like any abort.
					onCallAborted(url, false, 462, null);
				}
			}
		});
		// a network failure reaches the base class's listener
		call.setListener(call.getProductVerificationApiCallListener());
		call.executeOnThreadPool();
	}
}
