/*
 * Stand-in for the Google Analytics Android SDK v2 Tracker: it sends nothing and records each
 * hit it is given, as one line of text, in sentHits.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    public final List<String> sentHits = Collections.synchronizedList(new ArrayList<String>());
    public final List<Transaction> sentTransactions = Collections.synchronizedList(new ArrayList<Transaction>());

    /** Nothing is sent, so there is no connection to secure. */
    public void setUseSecure(boolean useSecure) {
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
