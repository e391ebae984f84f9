/*
 * Only builds the app-level magazine URL with the usual paging query. Parsing, storing and
 * callbacks are those of CoverDownloadApiCall.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;

/**
 * Loads the covers of a branded app: the fixed magazine list the server keeps for the app token.
 */
public class CoverDownloadBrandedApiCall extends CoverDownloadApiCall {

    public CoverDownloadBrandedApiCall(Context context, int pageStart, int pageLength) {
        super(context, Util.getServerUrlBase() + "/clientapi/v1/magazines" + paging(pageStart, pageLength));
    }

    /**
     * Takes a complete URL unchanged, paging included.
     */
    public CoverDownloadBrandedApiCall(Context context, String urlString) {
        super(context, urlString);
    }
}
