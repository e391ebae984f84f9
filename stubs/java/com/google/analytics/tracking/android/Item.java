/*
 * Stand-in for the Google Analytics Android SDK v2 Item: a plain record of what it is given.
 */
package com.google.analytics.tracking.android;

public class Item {
    private final String mSku;
    private final String mName;
    private final long mPriceInMicros;
    private final long mQuantity;
    private final String mProductCategory;

    private Item(Builder builder) {
        mSku = builder.mSku;
        mName = builder.mName;
        mPriceInMicros = builder.mPriceInMicros;
        mQuantity = builder.mQuantity;
        mProductCategory = builder.mProductCategory;
    }

    public String getSKU() {
        return mSku;
    }

    public String getName() {
        return mName;
    }

    public long getPriceInMicros() {
        return mPriceInMicros;
    }

    public long getQuantity() {
        return mQuantity;
    }

    public String getProductCategory() {
        return mProductCategory;
    }

    public static class Builder {
        private final String mSku;
        private final String mName;
        private final long mPriceInMicros;
        private final long mQuantity;
        private String mProductCategory;

        public Builder(String sku, String name, long priceInMicros, long quantity) {
            mSku = sku;
            mName = name;
            mPriceInMicros = priceInMicros;
            mQuantity = quantity;
        }

        public Builder setProductCategory(String productCategory) {
            mProductCategory = productCategory;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
