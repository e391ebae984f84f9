/*
 * A payment service whose operations all do nothing except checkBillingSupported. That method
 * posts a task to the service thread handler that reports billing as supported with SUCCESS
 * status. The other request methods send no response of their own.
 */
package com.zenratra.keosklib.payment;

import android.content.Intent;

import java.util.ArrayList;

public class DummyPaymentService extends AbstractPaymentService {

    @Override
    protected void onCreateHook() {

    }

    @Override
    protected void onDestroyHook() {

    }

    @Override
    protected void getProductInformation(ArrayList<ProductInfoQuery> productInfoQueries) {

    }

    @Override
    protected void startPurchase(String productID, Constants.PurchaseType type) {

    }

    @Override
    protected void handlePurchasIntentResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void restorePurchases() {

    }

    @Override
    protected void checkBillingSupported() {
        // Posting instead of calling directly delivers the result later on the handler's thread,
        // after this method has returned.
        getServiceThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reports billing as supported on every call, with no condition checked.
                onBillingSupportedFinished(true, ResponseStatus.SUCCESS, null);
            }
        });
    }

    @Override
    protected void getPaymentUserID() {

    }
}
