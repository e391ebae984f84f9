/*
 * The category constructor builds a URL and the other constructor takes any URL, so subclasses
 * differ only in the URL they pass. onResponseReceived tests in order: no listener, an empty body,
 * a status other than 200, then a parse failure. Only after all of these does it replace the
 * stored JSON for the URL and report the covers.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads the covers of one category: a page of them, or all with paging 0/0. The server answers a
 * JSON array of covers (the keys are CoverItem's fields), which is also kept in the database under
 * the URL, where CoversOfflineCheck reads it back offline. An empty body asks for the call to be
 * sent again, another status aborts it. The other cover lists (branded, previous issues, one
 * cover's info, showroom) extend this call.
 */
public class CoverDownloadApiCall extends AbstractGenericAPICall<CoverDownloadApiCall.CoverDownloadResponse> {

    private final Context mContext;

    public CoverDownloadApiCall(Context context, int categoryID, int pageStart, int pageLength) {
        // For category 7 with pageStart 0 and pageLength 20, this gives
        // ".../categories/7/magazines?page_start=0&page_length=20".
        this(context, Util.getServerUrlBase() + "/clientapi/v1/categories/" + categoryID + "/magazines" + paging(pageStart, pageLength));
    }

    public CoverDownloadApiCall(Context context, String urlString) {
        super(context);
        mContext = context;
        setUrlString(urlString);
    }

    /** The query that asks for pageLength covers from the pageStart-th on (0/0: all). */
    protected static String paging(int pageStart, int pageLength) {
        // Starts the query with "?", which ShowroomApiCall relies on when it appends "&customer=".
        return "?page_start=" + pageStart + "&page_length=" + pageLength;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int statusCode) {
        // Without a listener nothing happens, and the stored copy is not refreshed either.
        if (getGenericListener() == null) {
            return;
        }
        // Tested before the status, so an empty error body asks for a resend rather than an abort.
        if (response == null || response.isEmpty()) {
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        } else if (statusCode != HttpURLConnection.HTTP_OK) {
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, response);
        } else {
            CoverItem[] covers;
            try {
                // A JSON null body makes Gson return null, which leads to a response whose cover
                // list is null.
                covers = new Gson().fromJson(response, CoverItem[].class);
            } catch (JsonParseException e) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.toString());
                return;
            }
            MagListXMLInterface magListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mContext);
            // Delete then insert keeps one row per URL. The URL includes the paging, so each page
            // is stored on its own.
            magListXML.delete(getUrlString());
            magListXML.insert(getUrlString(), response.getBytes(), 0L, null);
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
            CoverItemList coverItemList = covers == null ? null : new CoverItemList(new ArrayList<CoverItem>(Arrays.asList(covers)));
            getGenericListener().onCallFinished(getUrlString(), new CoverDownloadResponse(coverItemList), statusCode);
        }
    }

    /** The covers of a list, or null when the server sent none. */
    public static class CoverDownloadResponse {
        private final CoverItemList mCoverItemList;

        public CoverDownloadResponse(CoverItemList coverItemList) {
            mCoverItemList = coverItemList;
        }

        public CoverItemList getCoverItemList() {
            return mCoverItemList;
        }
    }
}
