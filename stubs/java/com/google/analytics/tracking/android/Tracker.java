/*
 * Stand-in for the Google Analytics Android SDK v2 Tracker: it sends nothing and records each
 * hit it is given, as one line of text, in sentHits.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    private boolean mUseSecure;
    public final List<String> sentHits = Collections.synchronizedList(new ArrayList<String>());
    public final List<Transaction> sentTransactions = Collections.synchronizedList(new ArrayList<Transaction>());

    public void setUseSecure(boolean useSecure) {
        mUseSecure = useSecure;
    }

    public boolean getUseSecure() {
        return mUseSecure;
    }

    public void trackEvent(String category, String action, String label, Long value) {
        sentHits.add("event|" + category + "|" + action + "|" + label + "|" + value);
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
        sentHits.add("timing|" + category + "|" + intervalInMilliseconds + "|" + name + "|" + label);
    }

    public void trackTransaction(Transaction transaction) {
        sentTransactions.add(transaction);
        sentHits.add("transaction|" + transaction.getTransactionId());
    }
}
