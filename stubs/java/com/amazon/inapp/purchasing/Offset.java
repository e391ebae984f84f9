/*
 * Stand-in for the Amazon In-App Purchasing SDK's Offset: where a page of purchase updates starts
 * (here the index of its first receipt), kept by the app as text between pages.
 */
package com.amazon.inapp.purchasing;

public class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int mIndex;

    Offset(int index) {
        mIndex = index;
    }

    public static Offset fromString(String offset) {
        return new Offset(Integer.parseInt(offset));
    }

    @Override
    public String toString() {
        return String.valueOf(mIndex);
    }
}
