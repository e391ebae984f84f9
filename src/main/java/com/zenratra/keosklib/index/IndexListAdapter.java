/*
 * Binds an IndexItemList to a list view, building or reusing one IndexItemView per row and loading
 * each row's thumbnail through a single ImageDownloader. The downloader's cache folder comes from
 * the magazine ID of the first item, so the constructor requires a non-empty list. stopDownloads
 * cancels pending thumbnail loads; IndexListView calls it before it replaces or clears this
 * adapter.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * Defines the list adapter for the magazine index view.
 * 
 */
public class IndexListAdapter extends BaseAdapter {

    // Colors
    private static final int LIST_ITEM_EVEN_BACKGROUND = Color.BLACK;
    private static final int LIST_ITEM_ODD_BACKGROUND = Color.rgb(46, 46, 46);

    // Data
    private final IndexItemList mIndexItemList;

    // LayoutInflator
    private final LayoutInflater mInflater;

    // Image handling
    private final ImageDownloader mImageDownloader;
    private final Drawable mIndexLoadingImage;

    /**
     * Constructor as regared by BaseAdapter.
     * 
     * @param context
     *            the current context
     * @param indexItemList
     *            the index item list instance
     */
    public IndexListAdapter(final Context context,
            final IndexItemList indexItemList) {
        mInflater = LayoutInflater.from(context);
        mIndexItemList = indexItemList;
        // Set up an image downloader
        final int magId = indexItemList.getIndexItemList().get(0).getMagId();
        // Create image cache folder
        File imageCacheDir = null;
        // If external storage is not mounted, imageCacheDir stays null and the downloader is built
        // without a cache folder.
        try {
            imageCacheDir = Paths.createFolder(Paths.getPath(context,
                    Paths.PathType.MAG_INDEX, String.valueOf(magId)));
        } catch (Paths.MediaNotMountedException e) {
            // Simply do not use external storage
            e.printStackTrace();
        }
        mImageDownloader = new ImageDownloader(true, imageCacheDir, 30, 30,
                -1, null);
        mIndexLoadingImage = context.getResources().getDrawable(
                android.R.color.black);
    }

    @Override
    public int getCount() {
        return mIndexItemList.getIndexItemList().size();
    }

    @Override
    public Object getItem(int position) {
        // Callers of getItem get no item; getView reads rows straight from the list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IndexItem indexItem = mIndexItemList.getIndexItemList().get(
                position);
        IndexItemView indexItemView;
        if (convertView != null) {
            // A recycled view was inflated and set up by an earlier call, so setup is not repeated
            // for it.
            indexItemView = (IndexItemView) convertView;
        } else {
            indexItemView = (IndexItemView) mInflater.inflate(
                    R.layout.index_item_layout, null);
            // setup must run once after inflation and before showIndexItem, otherwise the child
            // view fields are still null.
            indexItemView.setup();
        }
        indexItemView.setTag(indexItem);
        // Set style for current element
        if (position % 2 == 0) {
            // The background is set on every call because a recycled view keeps the previous row's
            // colour; for example, position 3 gives 3 % 2 = 1 and so the grey colour.
            indexItemView.setBackgroundColor(LIST_ITEM_EVEN_BACKGROUND);
        } else {
            indexItemView.setBackgroundColor(LIST_ITEM_ODD_BACKGROUND);
        }
        // Set elements
        indexItemView.showIndexItem(indexItem);
        // showIndexItem leaves the image alone, so the thumbnail is filled in here from a file:
        // URI, with the black drawable shown while it loads.
        mImageDownloader.downloadImage("file:" + indexItem.getImageFileName(),
                indexItemView.getItemImageView(), mIndexLoadingImage, null);
        return indexItemView;
    }

    /**
     * Cancels all ongoing image downloads.
     */
    public void stopDownloads() {
        mImageDownloader.cancelDownloads(false);
    }

}
