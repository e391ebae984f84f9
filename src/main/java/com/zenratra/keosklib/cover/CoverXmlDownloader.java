/*
 * Parses a downloaded JSON array of covers with Gson into a CoverItemList, first reading the whole
 * stream as UTF-8 text; the fetching and caching are left to AbstractXmlDownloader.
 */
package com.zenratra.keosklib.cover;

import com.google.gson.Gson;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.misc.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fetches a cover list, the server's JSON array of covers, into a CoverItemList, keeping the file
 * cache for 300 s like the category downloader.
 */
public class CoverXmlDownloader extends AbstractXmlDownloader<CoverItemList> {

    public CoverXmlDownloader(File cacheDirectory) {
        super(cacheDirectory, 300, false);
    }

    @Override
    protected CoverItemList deserializeFromInputStream(InputStream inputStream) throws Exception {
        CoverItem[] covers = new Gson().fromJson(new String(Util.readBytes(inputStream), "UTF-8"), CoverItem[].class);
        // An empty array gives an empty list, and the Arrays.asList view is copied into an
        // ArrayList, which can grow.
        return new CoverItemList(new ArrayList<CoverItem>(Arrays.asList(covers)));
    }
}
