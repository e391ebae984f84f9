/*
 * Loads an index XML document cached in the database under a URL key and returns its items as an
 * IndexItemList. getIndexXml checks the DAO for a row and reads the first row's bytes through a
 * Simple XML Persister into an IndexListWrapper. It then stamps the wrapper's owner and magazine
 * ids onto every item. A failure is printed and leaves mIndexItemList as it was, so a later failed
 * call returns the earlier list.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.index.IndexListWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class IndexOfflineCheck implements XmlModel {
    private final Serializer mXmlSerializer = new Persister();
    private final MagListXMLInterface mMagListXMLDAO;
    private IndexItemList mIndexItemList = null;
    private final String mUrlString;

    public IndexOfflineCheck(Context context, String urlString) {
        mUrlString=urlString;
        mMagListXMLDAO = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    public IndexItemList getIndexXml() {
        // The rows are queried here and again in getIndexXmlFromDatabase, which takes the first
        // one.
        if (mMagListXMLDAO.select(mUrlString).size() != 0) {
            try {
                mIndexItemList = localIndexParsing(getIndexXmlFromDatabase());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mIndexItemList;
    }

    private byte[] getIndexXmlFromDatabase() {

        return mMagListXMLDAO.select(mUrlString).get(0).getXml();
    }

    private IndexItemList localIndexParsing(byte[] xmlBytes) throws Exception {
        InputStream is = new ByteArrayInputStream(xmlBytes);
        // Passing false makes the read non-strict, so XML elements and attributes with no matching
        // field are ignored instead of raising an error.
        IndexListWrapper indexListWrapper = mXmlSerializer.read(IndexListWrapper.class, is, false);
        IndexItemList indexItemList = indexListWrapper.getIndexItemList();

        // The ids are stored once on the wrapper, so they are copied onto each item, and each item
        // then carries its owner and magazine.
        for (IndexItem indexItem : indexItemList.getIndexItemList()) {
            indexItem.setOwnerId(indexListWrapper.getOwnerId());
            indexItem.setMagId(indexListWrapper.getMagId());
        }

        is.close();
        return indexItemList;
    }
}
