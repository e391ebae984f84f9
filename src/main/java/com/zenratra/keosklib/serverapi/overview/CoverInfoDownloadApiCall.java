/*
 * Builds no URL of its own: the caller passes the full URL, and the response is handled like any
 * cover list.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

/**
 * Loads one cover's info from its URL, ".../magazines/{externalMagId}/info": a list of one cover.
 */
public class CoverInfoDownloadApiCall extends CoverDownloadApiCall {

    public CoverInfoDownloadApiCall(Context context, String urlString) {
        super(context, urlString);
    }
}
