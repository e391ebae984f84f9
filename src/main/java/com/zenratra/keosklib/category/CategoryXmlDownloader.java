/*
 * Downloads a category tree as JSON, turns it into a list of CategoryItem trees and stores the raw
 * bytes in the database under the download URL. The superclass drives the download and calls
 * deserializeFromInputStream with the response stream. downloadXml must set mUrl before that
 * happens, because insertIntoDatabase reads mUrl. The database is written only after every
 * top-level entry has been parsed.
 */
package com.zenratra.keosklib.category;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.misc.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryXmlDownloader extends AbstractXmlDownloader<List<CategoryItem>> implements XmlModel {

    /**
     * The superclass constructor receives this as the maximum cache file age; the superclass
     * defines its unit.
     */
    private static final int CATEGORY_XML_MAX_CACHE_FILE_AGE = 300;

    private CategoryXMLInterface mCategoryXMLDAO = null;
    private String mUrl;

    public CategoryXmlDownloader(File cacheDirectory, Context context) {
        super(cacheDirectory, CATEGORY_XML_MAX_CACHE_FILE_AGE, true);

        // The DAO is fetched once per instance from the DatabaseManager singleton and is reused
        // for every download.
        mCategoryXMLDAO = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(context);
    }

    @Override
    protected List<CategoryItem> deserializeFromInputStream(
            InputStream inputStream) throws Exception {

        List<CategoryItem> rootCategoriesList = new ArrayList<CategoryItem>();

        // Get the input stream data into a byte array
        byte[] rawJSONBytes = Util.readBytes(inputStream);

        // The bytes are read once and used twice, by the parser here and by insertIntoDatabase
        // later. Joining the lines drops the line breaks, which JSON does not need between tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rawJSONBytes)));
        StringBuilder total = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            total.append(line);
        }

        // JSON Object
        JSONObject jsonObject = new JSONObject(total.toString());
        // If the "categories" key is missing, a JSONException is thrown out of this method and
        // nothing is stored.
        JSONArray categories = jsonObject.getJSONArray("categories");

        for (int i = 0; i < categories.length(); i++) {
            rootCategoriesList.add(parseCategorie(categories.getJSONObject(i)));
        }

        // The write happens only after parsing succeeds, so a response that fails to parse never
        // replaces the stored copy.
        insertIntoDatabase(rawJSONBytes);

        return rootCategoriesList;
    }

    @Override
    public void downloadXml(String url, DataDownloadListener<List<CategoryItem>> listener) {
        // insertIntoDatabase keys rows by mUrl, so it is set before the download starts.
        mUrl = url;
        super.downloadXml(url, listener);
    }

    /**
     * Every key is optional, and a missing key leaves the CategoryItem default. If a JSONException
     * occurs, for example "category_id" holding "x", the rest of the fields are skipped and the
     * partly filled item is still returned.
     */
    CategoryItem parseCategorie(JSONObject object) {
        CategoryItem cat = new CategoryItem();

        try {
            if (object.has("magazine_count")) {
                cat.setMagazineCount(object.getInt("magazine_count"));
            }
            if (object.has("category_id")) {
                cat.setCategoryId(object.getInt("category_id"));
            }
            if (object.has("name")) {
                cat.setName(object.getString("name"));
            }
            if (object.has("parent_categorie_id")) {
                cat.setParentCategorieId(object.getInt("parent_categorie_id"));
            }
            if (object.has("sub_categories")) {
                JSONArray subCat = object.getJSONArray("sub_categories");

                for (int i = 0; i < subCat.length(); i++) {
                    // Recursion builds the whole subtree. A failing child still returns its
                    // partial item, so its siblings are parsed.
                    cat.addSubcategorie(parseCategorie(subCat.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cat;
    }

    private void insertIntoDatabase(byte[] rawJSONBytes) {
        // Database
        if (mCategoryXMLDAO.select(mUrl).size() != 0) {
            mCategoryXMLDAO.delete(mUrl);

            mCategoryXMLDAO.insert(mUrl, rawJSONBytes);
        } else {
            mCategoryXMLDAO.insert(mUrl, rawJSONBytes);
        }
    }
}
