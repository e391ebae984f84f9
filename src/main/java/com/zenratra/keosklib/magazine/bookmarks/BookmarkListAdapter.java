package com.zenratra.keosklib.magazine.bookmarks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Paths;

import database.Bookmark;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows for bookmarks; the filtered list starts as the caller's own list and is replaced by a new
 * list on each filter call.
 */
public class BookmarkListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<Bookmark> mBookmarkItemList;
    private List<Bookmark> mFilteredList;
    private File mThumbnailFolder;
    private final Drawable mDownloadFail;

    public BookmarkListAdapter(Context context, List<Bookmark> bookmarksItemList, String magId) {
        // Stays null when media is not mounted; every row then shows the black placeholder instead
        // of a thumbnail.
        mThumbnailFolder = null;

        mInflater = LayoutInflater.from(context);
        mBookmarkItemList = bookmarksItemList;
        // Until filterBookmarks runs, changes to the caller's list show up here directly.
        mFilteredList = mBookmarkItemList;

        try {
            mThumbnailFolder = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, magId));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        mDownloadFail = context.getResources().getDrawable(android.R.color.black);
    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * call this to filter out all the bookmarks that do not contain the filter string in their title
     */
    public void filterBookmarks(String filter) {
        // An empty filter matches every bookmark, since every string contains "".
        List<Bookmark> filtered = new ArrayList<Bookmark>();

        // search is case sensitive, we have to make the filter string lower case
        String insensitiveFilter = filter.toLowerCase();
        for (int i = 0; i < mBookmarkItemList.size(); i++) {
            // we have to make the bookmark name lower case before we can ask if it contains the filter string
            String name = mBookmarkItemList.get(i).getName().toLowerCase();

            if (name.contains(insensitiveFilter)) {
                filtered.add(mBookmarkItemList.get(i));
            }
        }

        // Swap the list before notifying so the view reads the new count and rows.
        mFilteredList = filtered;
        notifyDataSetChanged();
    }
    
    /**
     * Returns the list the adapter currently shows, not a copy.
     */
    public List<Bookmark> getFilteredBookmarks(){
    	return mFilteredList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bookmark bookmarkItem = mFilteredList.get(position);
        BookmarkItemView itemView;

        // use old view (Android caches all views in the background)
        if (convertView != null) {
            // Recycled rows were already set up when first inflated.
            itemView = (BookmarkItemView) convertView;
        } else {
            // we create a completely new view
            itemView = (BookmarkItemView) mInflater.inflate(R.layout.bookmark_item_list_layout, null);
            // setup runs only once per inflated row, never on reuse.
            itemView.setup();
        }

        // set the root view tag so you can access the bookmark object
        itemView.setTag(bookmarkItem);

        // set bookmark name
        itemView.showBookmarkItem(bookmarkItem);

        if (mThumbnailFolder != null) {
            // load image into list
            File file = new File(mThumbnailFolder.getAbsolutePath() + File.separator + bookmarkItem.getImage() + ".jpg");
            FileInputStream fis = null;
            if (file.exists()) {
                try {
                    fis = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (file.exists()) {
                // decrypt the stored thumbnail and decode it directly into a bitmap
                itemView.getImageView().setImageBitmap(BitmapFactory.decodeStream(Encryption.decryptInputStream(fis)));
                // the thumbnail has been read whole, so its file is closed
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                itemView.getImageView().setImageDrawable(mDownloadFail);
            }
        } else {
            itemView.getImageView().setImageDrawable(mDownloadFail);
        }

        return itemView;
    }
}
