/*
 * Loads category data cached in the database under a URL key and rebuilds it as a tree of
 * CategoryItem objects. getCategoryXml checks that the DAO has a row for the URL, takes the first
 * row's bytes, joins them into one JSON string, reads the root "categories" array and converts
 * each entry with the recursive parseCategorie. A failure anywhere in parsing is printed and
 * leaves mCategoryItemList as it was, so the method returns null until one parse succeeds, and
 * after that returns the last good list.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesOfflineCheck implements XmlModel {
    /**
     * Holds the result between calls and is never reset, so a failed or skipped parse returns the
     * previous list.
     */
    private List<CategoryItem> mCategoryItemList = null;
    private final CategoryXMLInterface mCategoryXMLDAO;
    private final String mUrlString;

    public CategoriesOfflineCheck(Context context,String urlString) {
        mUrlString=urlString;
        mCategoryXMLDAO = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(context);
    }

    public List<CategoryItem> getCategoryXml() {
        // Parsing runs only if the query returns at least one row; getCategoryXmlFromDatabase runs
        // the same query again and uses its first row.
        if (mCategoryXMLDAO.select(mUrlString).size() != 0) {
            try {
                mCategoryItemList = localCategoryParsing(getCategoryXmlFromDatabase());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mCategoryItemList;
    }

    private byte[] getCategoryXmlFromDatabase() {

        return mCategoryXMLDAO.select(mUrlString).get(0).getXml();
    }

    /**
     * Builds one item and calls itself for each "sub_categories" entry, so nesting depth follows
     * the JSON; for example {"category_id":3,"sub_categories":[{"category_id":7}]} gives item 3
     * with one child, item 7. Missing keys leave that field at the CategoryItem default, and a
     * JSONException (such as a non-integer "category_id") stops filling fields but still returns
     * the partly filled item.
     */
    CategoryItem parseCategorie(JSONObject obj) {
        CategoryItem cat = new CategoryItem();

        try {

            if (obj.has("magazine_count")) {
                cat.setMagazineCount(obj.getInt("magazine_count"));
            }

            if (obj.has("category_id")) {
                cat.setCategoryId(obj.getInt("category_id"));
            }

            if (obj.has("name")) {
                cat.setName(obj.getString("name"));
            }


            if (obj.has("parent_categorie_id")) {
                cat.setParentCategorieId(obj.getInt("parent_categorie_id"));
            }


            if (obj.has("sub_categories")) {

                JSONArray subCat = obj.getJSONArray("sub_categories");

                for (int i = 0; i < subCat.length(); i++) {

                    cat.addSubcategorie(parseCategorie(subCat.getJSONObject(i)));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cat;
    }

    private List<CategoryItem> localCategoryParsing(byte[] jsonBytes) throws Exception {

        List<CategoryItem> rootCategoriesList = new ArrayList<CategoryItem>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(jsonBytes)));
        StringBuilder total = new StringBuilder();

        String line;
        // readLine drops the line breaks, so lines are joined with no separator; JSON treats those
        // breaks as whitespace, so the parsed result is unchanged.
        while ((line = reader.readLine()) != null) {
            total.append(line);
        }

        JSONObject jsonObject = new JSONObject(total.toString());
        // Throws JSONException if the root object has no "categories" array; getCategoryXml
        // catches it.
        JSONArray categories = jsonObject.getJSONArray("categories");

        for (int i = 0; i < categories.length(); i++) {

            rootCategoriesList.add(parseCategorie(categories.getJSONObject(i)));
        }

        return rootCategoriesList;
    }
}
