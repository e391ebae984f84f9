/*
 * Loads a cover list cached in the database under a URL key and returns it as a CoverItemList.
 * getCoverXml checks the DAO for a row, takes the first row's bytes, joins them into one string
 * that must be a JSON array, and maps each element to a CoverItem with Gson. A parse failure is
 * printed and leaves mCoverItemList unchanged, so the method returns null until one parse succeeds
 * and the last good list after that.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class CoversOfflineCheck implements XmlModel {
    private final Serializer mXmlSerializer = new Persister();
    private CoverItemList mCoverItemList = null;
    private final MagListXMLInterface mMagListXMLDAO;
    private final String mUrlString;

    public CoversOfflineCheck(Context context, String urlString) {
        mUrlString=urlString;
        mMagListXMLDAO = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    public CoverItemList getCoverXml() {
        // Only a non-empty query result leads to parsing; the query is repeated in
        // getCoverXmlFromDatabase, and its first row is used.
        if (mMagListXMLDAO.select(mUrlString).size() != 0) {
            try {
                mCoverItemList = localCoverParsing(getCoverXmlFromDatabase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mCoverItemList;
    }

    private byte[] getCoverXmlFromDatabase() {

        return mMagListXMLDAO.select(mUrlString).get(0).getXml();
    }

    private CoverItemList localCoverParsing(byte[] jsonBytes) throws Exception {

        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(jsonBytes)));
        StringBuilder total = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            total.append(line);
        }
        // The stored text must start with a JSON array; a top-level object throws JSONException,
        // which getCoverXml catches.
        JSONArray jsonArray = new JSONArray(total.toString());
        List<CoverItem> coverItems = new ArrayList<CoverItem>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is turned back into a JSON string so that Gson can map its fields onto
            // CoverItem; Gson leaves fields with no matching key at their defaults.
            coverItems.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), CoverItem.class));
        }
        return new CoverItemList(coverItems);
    }
}
