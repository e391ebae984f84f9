/*
 * onResponseReceived tests in order: no listener, then an empty body (resend), then a status other
 * than 200 (abort), then unparsable JSON (abort). Only after all of these does it replace the
 * stored JSON for the URL and report the parsed tree. Without a listener nothing is stored.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Loads the category tree, {"categories": [...]}, whose keys are CategoryItem's fields. The JSON is
 * kept in the database under the URL, as CategoryXmlDownloader keeps it, so that
 * CategoriesOfflineCheck reads the categories back offline. An empty body asks for the call to be
 * sent again, another status aborts it.
 */
public class RootCategoryDownloadApiCall extends AbstractGenericAPICall<RootCategoryDownloadApiCall.RootCategoryDownloadResponse> {

    private final Context mContext;

    public RootCategoryDownloadApiCall(Context context) {
        super(context);
        mContext = context;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/categories");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int statusCode) {
        if (getGenericListener() == null) {
            return;
        }
        if (response == null || response.isEmpty()) {
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        } else if (statusCode != HttpURLConnection.HTTP_OK) {
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, response);
        } else {
            RootCategoryDownloadResponse categories;
            try {
                // Gson fills the private categories field by reflection. If the key is missing,
                // the list stays null.
                categories = new Gson().fromJson(response, RootCategoryDownloadResponse.class);
            } catch (JsonParseException e) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.toString());
                return;
            }
            CategoryXMLInterface categoryXML = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(mContext);
            // Delete then insert keeps a single row for this URL.
            categoryXML.delete(getUrlString());
            // The raw JSON is stored, not the parsed objects, so it is parsed again when read
            // back.
            categoryXML.insert(getUrlString(), response.getBytes());
            getGenericListener().onCallFinished(getUrlString(), categories, statusCode);
        }
    }

    /** The root categories, each with its subcategories. */
    public static class RootCategoryDownloadResponse {
        /**
         * Named to match the JSON key "categories"; renaming it would leave the list null.
         */
        private List<CategoryItem> categories;

        public List<CategoryItem> getRootCategoriesList() {
            return categories;
        }
    }
}
