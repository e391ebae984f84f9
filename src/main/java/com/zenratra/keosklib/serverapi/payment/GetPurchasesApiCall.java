/*
 * Fetches the purchased magazines and subscriptions from a fixed server endpoint and turns the
 * JSON body into a GetPurchasesResponse. The URL is set in the constructor and a listener is
 * attached with setGetPurchasesApiCallListener. onResponseReceived, invoked by the base class,
 * either hands a parsed response to onCallFinished or asks the listener to send the call again.
 * The retry count given at construction is only carried through to that resend callback.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.ArrayList;

public class GetPurchasesApiCall extends AbstractGenericAPICall<GetPurchasesApiCall.GetPurchasesResponse> {

    public static final int RETRY_LIMIT = 3;
    /**
     * Retry count supplied by the caller; this class never changes or compares it and only echoes
     * it back in onCallNeedsToBeSentAgain.
     */
    private int mNrOfRetries;

    public interface GetPurchasesApiCallListener extends
            AbstractGenericAPICall.GenericApiCallListener<GetPurchasesApiCall.GetPurchasesResponse> {

        /**
         * Called instead of onCallFinished when the body is null, empty or parses to null;
         * nrOfRetries is the value this call was constructed with.
         */
        void onCallNeedsToBeSentAgain(String urlString, int nrOfRetries);
    }

    /**
     * May stay null; each callback site checks it, so a call without a listener drops its result
     * without notice.
     */
    private GetPurchasesApiCallListener mGetPurchasesApiCallListener;

    public GetPurchasesApiCall(final Context context, int nrOfRetries) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/purchased");
        mNrOfRetries = nrOfRetries;
    }

    public void setGetPurchasesApiCallListener(GetPurchasesApiCallListener getPurchasesApiCallListener) {
        mGetPurchasesApiCallListener = getPurchasesApiCallListener;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int statusCode) {
        // A null or empty body skips parsing and goes straight to the resend request, the same
        // outcome as a body that parses to null.
        if (response != null && !"".equals(response)) {
            final Gson gson = new Gson();
            GetPurchasesResponse getPurchasesResponse = gson.fromJson(response,
                    GetPurchasesResponse.class);
            // Gson yields null for input such as the bare JSON literal null, which is treated as a
            // failed call rather than as an empty purchase list.
            if (getPurchasesResponse != null) {
                // ok, we have our response:
                if (mGetPurchasesApiCallListener != null) {
                    mGetPurchasesApiCallListener.onCallFinished(getUrlString(), getPurchasesResponse, statusCode);
                }
            } else {
                if (mGetPurchasesApiCallListener != null) {
                    mGetPurchasesApiCallListener.onCallNeedsToBeSentAgain(getUrlString(), mNrOfRetries);
                }
            }
        } else {
            if (mGetPurchasesApiCallListener != null) {
                mGetPurchasesApiCallListener.onCallNeedsToBeSentAgain(getUrlString(), mNrOfRetries);
            }
        }
    }

    public static class GetPurchasesResponse {

        /**
         * Initialised to empty lists so a body whose JSON lacks the key still yields an empty
         * list; Gson keeps these initial values because the class has a no-argument constructor.
         */
        private ArrayList<CoverItem> magazines = new ArrayList<>();
        private ArrayList<Subscription> subscriptions = new ArrayList<>();

        public ArrayList<CoverItem> getMagazines() {
            return magazines;
        }

        public void setMagazines(ArrayList<CoverItem> magazines) {
            this.magazines = magazines;
        }

        public ArrayList<Subscription> getSubscriptions() {
            return subscriptions;
        }

        public void setSubscriptions(ArrayList<Subscription> subscriptions) {
            this.subscriptions = subscriptions;
        }

        @Override
        public String toString() {
            // Example: one magazine with id 7 and no subscriptions gives "Purchased magazine
            // ids:\n  - 7\nPurchased subscription ids:\n".
            StringBuffer magazineIDStrings = new StringBuffer();
            magazineIDStrings.append("Purchased magazine ids:\n");
            for (CoverItem coverItem : magazines) {
                magazineIDStrings.append("  - " + coverItem.getMagId() + "\n");
            }
            magazineIDStrings.append("Purchased subscription ids:\n");
            for (Subscription subscription : subscriptions) {
                magazineIDStrings.append("  - " + subscription.getId() + "\n");
            }
            return magazineIDStrings.toString();
        }
    }

    public static class Subscription {
        /**
         * Field names are the server's snake_case JSON keys, which a default Gson instance maps by
         * field name.
         */
        private int id;
        private int quantity;
        private String type;
        private int price_id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getPrice_id() {
            return price_id;
        }

        public void setPrice_id(int price_id) {
            this.price_id = price_id;
        }
    }
}
