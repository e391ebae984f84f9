/*
 * Storage contract for category JSON bytes keyed by source URL; insert returns the new row id.
 */
package com.zenratra.keosklib.database.interfaces;

import java.util.List;

import database.CategoryXML;

/**
 * The category JSON last downloaded from each URL.
 */
public interface CategoryXMLInterface {

    List<CategoryXML> select(String url);

    void delete(String url);

    long insert(String url, byte[] xml);
}
