/*
 * Stand-in for the Amazon In-App Purchasing SDK's Item: one product of the store's catalogue.
 */
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        /**
         * No CONSUMABLE here, although the SDK's item types include it.
         */
        ENTITLED, SUBSCRIPTION
    }

    private final String mSku;
    private final ItemType mItemType;
    private final String mPrice;

    Item(String sku, ItemType itemType, String price) {
        mSku = sku;
        mItemType = itemType;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }
}
