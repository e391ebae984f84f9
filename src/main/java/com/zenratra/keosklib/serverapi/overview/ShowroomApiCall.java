/*
 * Builds the showroom URL from the paging query and the encoded customer and password; the
 * response is handled like any cover list.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.net.Uri;

import com.zenratra.keosklib.misc.Util;

/**
 * Loads the covers of a showroom, which the server shows only to its customer with the password.
 */
public class ShowroomApiCall extends CoverDownloadApiCall {

    public ShowroomApiCall(Context context, String customer, String password, int pageStart, int pageLength) {
        // The paging query supplies the "?", so the credentials are joined with "&". For example,
        // customer "a b" is sent as "a%20b".
        super(context, Util.getServerUrlBase() + "/clientapi/v1/showroom/magazines" + paging(pageStart, pageLength)
                + "&customer=" + Uri.encode(customer) + "&password=" + Uri.encode(password));
    }

    public ShowroomApiCall(Context context, String urlString) {
        super(context, urlString);
    }
}
