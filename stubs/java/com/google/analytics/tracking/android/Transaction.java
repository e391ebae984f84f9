/*
 * Stand-in for the Google Analytics Android SDK v2 Transaction: a plain record of what it is given.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final String mTransactionId;
    private final long mTotalCostInMicros;
    private final String mAffiliation;
    private final long mTotalTaxInMicros;
    private final long mShippingCostInMicros;
    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction(Builder builder) {
        mTransactionId = builder.mTransactionId;
        mTotalCostInMicros = builder.mTotalCostInMicros;
        mAffiliation = builder.mAffiliation;
        mTotalTaxInMicros = builder.mTotalTaxInMicros;
        mShippingCostInMicros = builder.mShippingCostInMicros;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public List<Item> getItems() {
        return mItems;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public long getTotalCostInMicros() {
        return mTotalCostInMicros;
    }

    public String getAffiliation() {
        return mAffiliation;
    }

    public long getTotalTaxInMicros() {
        return mTotalTaxInMicros;
    }

    public long getShippingCostInMicros() {
        return mShippingCostInMicros;
    }

    public static class Builder {
        private final String mTransactionId;
        private final long mTotalCostInMicros;
        private String mAffiliation;
        private long mTotalTaxInMicros;
        private long mShippingCostInMicros;

        public Builder(String transactionId, long totalCostInMicros) {
            mTransactionId = transactionId;
            mTotalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            mAffiliation = affiliation;
            return this;
        }

        public Builder setTotalTaxInMicros(long totalTaxInMicros) {
            mTotalTaxInMicros = totalTaxInMicros;
            return this;
        }

        public Builder setShippingCostInMicros(long shippingCostInMicros) {
            mShippingCostInMicros = shippingCostInMicros;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
