/*
 * Only builds the group's URL; parsing, storing and callbacks are those of CoverDownloadApiCall.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;

/**
 * Loads the issues of one magazine group (a cover's group external id), newest first.
 */
public class CoverDownloadPreviousIssuesApiCall extends CoverDownloadApiCall {

    /**
     * groupID goes into the path unencoded. For example, group "g1" with paging 0/10 gives
     * ".../groups/g1/magazines?page_start=0&page_length=10".
     */
    public CoverDownloadPreviousIssuesApiCall(Context context, String groupID, int pageStart, int pageLength) {
        super(context, Util.getServerUrlBase() + "/clientapi/v1/groups/" + groupID + "/magazines" + paging(pageStart, pageLength));
    }

    public CoverDownloadPreviousIssuesApiCall(Context context, String urlString) {
        super(context, urlString);
    }
}
