/*
 * Storage contract for magazine list documents keyed by URL, each stored with a category id and a
 * group id.
 */
package com.zenratra.keosklib.database.interfaces;

import java.util.List;

import database.MagListXML;

/**
 * The magazine list and index documents last downloaded from each URL.
 */
public interface MagListXMLInterface {

    List<MagListXML> select(String url);

    void delete(String url);

    long insert(String url, byte[] xml, long categoryID, String groupID);
}
