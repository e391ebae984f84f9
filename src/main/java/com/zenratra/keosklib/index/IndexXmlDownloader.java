package com.zenratra.keosklib.index;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.misc.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Downloads XML for the magazine index and parses it to a tree of JAVA objects.
 * 
 */
public class IndexXmlDownloader extends AbstractXmlDownloader<IndexItemList> {

    // Maximum age of the cached index XML file
    private static final int INDEX_XML_MAX_CACHE_FILE_AGE = 300;

    // XML Serializer
    private final Serializer mXmlSerializer;

    // MAG LIST
    private final MagListXMLInterface mMagListXMLInterface;

    // URL
    private String mUrl;

    /**
     * Basic constructor to set the file cache dir.
     * 
     * @param fileCacheDir
     *            the folder to be used to cache files in (typically this is the
     *            context cache folder)
     * @param context
     *            the context used to access the database
     */
    public IndexXmlDownloader(final File fileCacheDir, final Context context) {
        super(fileCacheDir, INDEX_XML_MAX_CACHE_FILE_AGE, false);
        mXmlSerializer = new Persister();

        mMagListXMLInterface = DatabaseManager.getInstance().getDAOFactory()
                .getMagListXMLDAO(context);
    }

    @Override
    public void downloadXml(String url,
            DataDownloadListener<IndexItemList> xmlDownloadListener) {
        // Kept so insertIntoDatabase can store the bytes under the URL being downloaded.
        mUrl = url;
        super.downloadXml(url, xmlDownloadListener);
    }

    @Override
    protected IndexItemList deserializeFromInputStream(InputStream is)
            throws Exception {
        // Read data from stream
        byte[] byteArray = Util.readBytes(is);

        // Parse from a copy of the bytes, which are also stored in the database
        InputStream inputStream = new ByteArrayInputStream(byteArray);

        // Read XML
        IndexListWrapper indexListWrapper = mXmlSerializer.read(
                IndexListWrapper.class, inputStream, false);

        // Insert into database
        insertIntoDatabase(byteArray);

        IndexItemList indexItemList = indexListWrapper.getIndexItemList();
        // Add magazine metadata to every index item
        for (IndexItem indexItem : indexItemList.getIndexItemList()) {
            // Items carry the magazine metadata themselves. IndexListAdapter reads getMagId and
            // IndexListView reads getOwnerId from the first item.
            indexItem.setOwnerId(indexListWrapper.getOwnerId());
            indexItem.setMagId(indexListWrapper.getMagId());
        }
        return indexItemList;
    }

    private void insertIntoDatabase(byte[] byteArray) {
        // Insert downloaded data into database
        if (mMagListXMLInterface.select(mUrl).size() != 0) {
            mMagListXMLInterface.delete(mUrl);
            mMagListXMLInterface.insert(mUrl, byteArray, 0L, null);
        } else {
            mMagListXMLInterface.insert(mUrl, byteArray, 0L, null);
        }
    }
}
