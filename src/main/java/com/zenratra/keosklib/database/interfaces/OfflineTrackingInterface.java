/*
 * Storage contract for a queue of statistics events: insert adds one, select reads them all, and
 * deleteAll empties it.
 */
package com.zenratra.keosklib.database.interfaces;

import java.util.Date;
import java.util.List;

import database.OfflineTracking;

/**
 * Statistics events kept until they are uploaded.
 */
public interface OfflineTrackingInterface {

    long insert(String ownerID, String magID, String eventType, Date date, String content);

    List<OfflineTracking> select();

    void deleteAll();
}
