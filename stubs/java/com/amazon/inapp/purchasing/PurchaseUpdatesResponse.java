/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse: one page of the
 * receipts the store user owns, and where the next page starts.
 */
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL
    }

    private final HashSet<Receipt> mReceipts;
    private final boolean mMore;
    private final Offset mOffset;

    PurchaseUpdatesResponse(HashSet<Receipt> receipts, boolean more, Offset offset) {
        mReceipts = receipts;
        mMore = more;
        mOffset = offset;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        // Always SUCCESSFUL here; the SDK's response can also report FAILED.
        return PurchaseUpdatesRequestStatus.SUCCESSFUL;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }

    public boolean isMore() {
        return mMore;
    }

    public Offset getOffset() {
        return mOffset;
    }
}
