package com.zenratra.keosklib.cover;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds cover items plus an index. The index is never checked against the list size.
 */
public class CoverItemList implements Serializable {

    private final List<CoverItem> mCoverItems;
    private int mIndex;

    /**
     * Constructor
     */
    public CoverItemList() {
        mCoverItems = new ArrayList<>();
    }

    /**
     * Constructor
     *
     * @param coverItems List of cover items
     */
    public CoverItemList(List<CoverItem> coverItems) {
        // The list is stored as given, without copying, so later changes by the caller are visible
        // here. Null is accepted, and getCoverForMagID tolerates it.
        mCoverItems = coverItems;
    }

    /**
     * @return Cover items
     */
    public List<CoverItem> getCoverItems() {
        return mCoverItems;
    }

    /**
     * @return Index
     */
    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    /**
     * @return The cover item with the given magazine id, or null if there is none
     */
    public CoverItem getCoverForMagID(final String serverMagID) {
        if (mCoverItems != null) {
            for (CoverItem coverItem : mCoverItems) {
                // Returns the first match. Every item must have a non-null magazine id, otherwise
                // this call throws. A null serverMagID never matches.
                if (coverItem.getMagId().equals(serverMagID)) {
                    return coverItem;
                }
            }
        }
        return null;
    }

}
