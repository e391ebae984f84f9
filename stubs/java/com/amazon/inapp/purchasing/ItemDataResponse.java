/*
 * Stand-in for the Amazon In-App Purchasing SDK's ItemDataResponse: the items found for the SKUs
 * asked for, and the SKUs the store does not sell (null when it sells them all).
 */
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS
    }

    private final Map<String, Item> mItemData;
    private final HashSet<String> mUnavailableSkus;

    ItemDataResponse(Map<String, Item> itemData, HashSet<String> unavailableSkus) {
        mItemData = itemData;
        mUnavailableSkus = unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        // The status is derived from the unavailable SKUs alone, so it is never FAILED, which the
        // SDK can report.
        return mUnavailableSkus == null ? ItemDataRequestStatus.SUCCESSFUL : ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }
}
