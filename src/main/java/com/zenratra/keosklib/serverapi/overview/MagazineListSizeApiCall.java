/*
 * Unlike the cover calls, this call acts even without a listener. A parsed size is always stored
 * first, and only then is the listener told, if there is one. Any other outcome becomes
 * onCallAborted with the raw body as the message.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;

/**
 * Asks the server how many magazines a list holds: the showroom's with the customer and password,
 * the branded app's without them. The size, {"size": n}, is kept in the "MyDataDocument"
 * preferences under the tag.
 */
public class MagazineListSizeApiCall extends AbstractGenericAPICall<Integer> {

    private final Context mContext;
    private final String mTag;

    public MagazineListSizeApiCall(Context context, String tag, String customer, String password) {
        super(context);
        mContext = context;
        mTag = tag;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/size"
                + (customer == null ? "" : "?customer=" + Uri.encode(customer) + "&password=" + Uri.encode(password)));
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int statusCode) {
        MagazineListSize listSize = null;
        try {
            // Only a 200 body is parsed. For example, {"size": 12} stores and reports 12.
            listSize = statusCode == HttpURLConnection.HTTP_OK ? new Gson().fromJson(response, MagazineListSize.class) : null;
        } catch (JsonParseException e) {
            // reported as an abort below
        }
        // listSize is null for a status other than 200, for a parse failure, or for a body Gson
        // maps to null, such as an empty one.
        if (listSize != null) {
            // commit writes at once on the main thread. A body without a "size" key stores 0, the
            // default of the int field.
            mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).edit().putInt(mTag, listSize.size).commit();
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), listSize.size, statusCode);
            }
        } else if (getGenericListener() != null) {
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, response);
        }
    }

    private static class MagazineListSize {
        /**
         * Filled by Gson through its name, which must match the JSON key.
         */
        private int size;
    }
}
