/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingObserver, which no registry serves:
 * the class an app extends to receive the store's answers (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver {

    /** The stand-in store needs no context; the app passes its own. */
    public PurchasingObserver(Context context) {
    }

    public abstract void onSdkAvailable(boolean isSandboxMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

    public abstract void onItemDataResponse(ItemDataResponse itemDataResponse);

    public abstract void onPurchaseResponse(PurchaseResponse purchaseResponse);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
