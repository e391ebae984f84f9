/*
 * Storage contract for magazine content XML keyed by magazine id; update changes an existing row,
 * and insert adds one together with its download date.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Magazine;

/**
 * The content XML of each magazine, one row per magazine id.
 */
public interface MagazineInterface {

    /** @return the row for magId, or null */
    Magazine select(String magId);

    long insert(long checksum, int groupID, String magId, byte[] magXML, int ownerID, int pages, long downloadDate);

    void update(long checksum, int groupID, String magId, byte[] magXML, int ownerID, int pages);
}
