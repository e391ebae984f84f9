/*
 * Storage contract for each user's download records, looked up by user id and magazine id; update
 * takes a raw table name, values and where clause.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import java.util.List;

import database.Download;

/**
 * Downloaded magazines of each user.
 */
public interface DownloadInterface {

    long insert(long userId, String magazineId, long downloadedSize);

    List<Download> select(long userId, String magId);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    int delete(long userId, String magId);

    List<Download> selectAllForThisUserId(long userId);

    List<Download> selectAll();
}
