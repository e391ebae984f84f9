/*
 * Sends a store purchase receipt to the server for verification and reports the outcome through
 * ProductVerificationApiCallListener. The constructor picks the endpoint and PUT parameters from
 * the payment provider and keeps each constructor argument, so a resend request can hand them back
 * unchanged. onResponseReceived, invoked by the base class, sorts the HTTP status into verified,
 * rejected, send-again or aborted, and wraps the first two in a ProductVerificationResponse.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ProductVerificationApiCall
        extends AbstractGenericAPICall<ProductVerificationApiCall.ProductVerificationResponse> {

    public static final int RETRY_LIMIT = 3;

    /**
     * Result given to onCallFinished; this class builds it itself with the call's original
     * verification info and uses the parsed body only as a source of error text.
     */
    public static class ProductVerificationResponse {

        public ProductVerificationResponse(AbstractPaymentService.ProductVerificationInfo pvi,
                                           boolean verified, String error) {
            productVerificationInfo = pvi;
            this.verified = verified;
            this.error = error;
        }

        public AbstractPaymentService.ProductVerificationInfo getProductVerificationInfo() {
            return productVerificationInfo;
        }

        public void setProductVerificationInfo(AbstractPaymentService.ProductVerificationInfo productVerificationInfo) {
            this.productVerificationInfo = productVerificationInfo;
        }

        public boolean isVerified() {
            return verified;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        // field names match the keys of the server's JSON response
        private AbstractPaymentService.ProductVerificationInfo productVerificationInfo;
        private boolean verified;
        private String error = null;
    }

    public interface ProductVerificationApiCallListener extends
            AbstractGenericAPICall.GenericApiCallListener<ProductVerificationApiCall.ProductVerificationResponse> {

        /**
         * Receives each constructor argument back plus the unchanged retry count, which is enough
         * to build an identical call; this class neither increments nor checks nrOfRetries.
         */
        void onCallNeedsToBeSentAgain(String urlString, AbstractPaymentService.ProductVerificationInfo productVerificationInfo, Constants.PaymentProvider paymentProvider, String externalMagId, boolean isRestore, int nrOfRetries);
    }

    private ProductVerificationApiCallListener mProductVerificationApiCallListener;
    private final AbstractPaymentService.ProductVerificationInfo mProductVerificationInfo;
    private final Constants.PaymentProvider mPaymentProvider;
    private final String mExternalMagId;
    private final boolean mIsRestore;
    private final int mNrOfRetries;

    public ProductVerificationApiCall(final Context context, final AbstractPaymentService.ProductVerificationInfo pvi, final Constants.PaymentProvider paymentProvider, final String externalMagId, boolean isRestore, int nrOfRetries) {
        super(context);
        mProductVerificationInfo = pvi;
        mPaymentProvider = paymentProvider;
        mExternalMagId = externalMagId;
        mIsRestore = isRestore;
        mNrOfRetries = nrOfRetries;
        // Only GOOGLE and AMAZON set a URL and parameters; any other provider leaves both unset
        // here.
        switch (paymentProvider) {
            case GOOGLE:
                // static server url part:
                setUrlString(String.format(Locale.US,
                        Util.getServerUrlBase() + "/clientapi/v1/products/%s/google",
                        pvi.productID));
                try {
                    // Values are URL-encoded as UTF-8 before they are stored; every Java platform
                    // must support UTF-8, so the catch below is not expected to run.
                    getPutParameters().put("json_data", URLEncoder.encode(pvi.receipt, "UTF-8"));
                    getPutParameters().put("signature", URLEncoder.encode(pvi.signature, "UTF-8"));
                    // The magazine id is optional and is sent only when one was given.
                    if (externalMagId != null) {
                        getPutParameters().put("magazine_external_id", URLEncoder.encode(externalMagId, "UTF-8"));
                    }
                    // is_restore is sent only when true, as the string "true"; a normal purchase
                    // omits the key entirely.
                    if (isRestore) {
                        getPutParameters().put("is_restore", String.valueOf(isRestore));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case AMAZON:
                // static server url part:
                setUrlString(String.format(Locale.US,
                        Util.getServerUrlBase() + "/clientapi/v1/products/%s/amazon",
                        pvi.productID));
                try {
                    // Amazon takes a purchase token and user id instead of Google's receipt data
                    // and signature; the receipt field of the info object supplies the token.
                    getPutParameters().put("purchase_token", URLEncoder.encode(pvi.receipt, "UTF-8"));
                    getPutParameters().put("user_id", URLEncoder.encode(pvi.userID, "UTF-8"));
                    if (externalMagId != null) {
                        getPutParameters().put("magazine_external_id", URLEncoder.encode(externalMagId, "UTF-8"));
                    }
                    if(isRestore){
                        getPutParameters().put("is_restore", String.valueOf(isRestore));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    public ProductVerificationApiCallListener getProductVerificationApiCallListener() {
        return mProductVerificationApiCallListener;
    }

    public void setProductVerificationApiCallListener(ProductVerificationApiCallListener listener) {
        mProductVerificationApiCallListener = listener;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int statusCode) {
        // A 204 has no body, so nothing is parsed and the purchase counts as verified with no
        // error.
        if (statusCode == 204) {
            // no content: the product has been verified
            ProductVerificationResponse productVerificationResponse = new ProductVerificationResponse(
                    mProductVerificationInfo, true, null);
            if (mProductVerificationApiCallListener != null) {
                mProductVerificationApiCallListener.onCallFinished(getUrlString(),
                        productVerificationResponse, statusCode);
            }
        } else {
            Gson gson = new Gson();
            // Parsed only to read its error text; Gson returns null for an empty body, and that
            // case is handled where the error is read.
            ProductVerificationResponse productVerificationResponse = gson.fromJson(response,
                    ProductVerificationResponse.class);
            switch (statusCode) {
                // verification failed:
                case 403:
                case 461:
                case 500:
                    // 403, 461 and 500 all count as a definite rejection: verified is false and
                    // the error comes from the body when parsing gave an object, e.g. a 403 with
                    // {"error":"x"} reports error x.
                    ProductVerificationResponse productVerificationResponseError =
                            new ProductVerificationResponse(mProductVerificationInfo, false,
                                    productVerificationResponse != null ? productVerificationResponse.error : null);
                    if (mProductVerificationApiCallListener != null) {
                        mProductVerificationApiCallListener.onCallFinished(
                                getUrlString(), productVerificationResponseError, statusCode);
                    }
                    break;
                case 462:
                    // API call needs to be sent again
                    if (mProductVerificationApiCallListener != null) {
                        // A 462 asks for a resend: nothing is reported as finished, and the
                        // listener gets the stored arguments to rebuild the call.
                        mProductVerificationApiCallListener.onCallNeedsToBeSentAgain(getUrlString(), mProductVerificationInfo, mPaymentProvider, mExternalMagId, mIsRestore, mNrOfRetries);
                    }
                    break;
                // we don't check for 2xy here, as all the results other than the above are errors:
                default:
                    if (mProductVerificationApiCallListener != null) {
                        // generic listener notification
                        String errorMessage = "Unknown status code: " + statusCode;
                        // Every other status, 200 included, ends here; e.g. a 200 is reported with
                        // false as the second argument and the message "Unknown status code: 200".
                        mProductVerificationApiCallListener.onCallAborted(
                                getUrlString(), false, statusCode, errorMessage);
                    }
                    break;
            }
        }
    }
}
