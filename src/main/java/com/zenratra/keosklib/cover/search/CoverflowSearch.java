/*
 * Filters a cover list by a case-insensitive substring off the main thread, through
 * executeOnThreadPool, and reports the matches on the main thread in onPostExecute. The listener
 * is read only when the task ends, and with no listener set both the result and a cancellation are
 * dropped.
 */
package com.zenratra.keosklib.cover.search;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches a cover list in the background for the covers whose title or group title holds the text,
 * ignoring case, and hands the matches, in list order, to its listener.
 */
public class CoverflowSearch extends AsyncTaskThreadPool<CoverItemList, Void, CoverItemList> {

    public interface CoverflowSearchListener {
        void onSearchFinished(CoverItemList searchResult);

        void onSearchAborted(boolean cancelled, String errorMessage);
    }

    private final String mText;
    private CoverflowSearchListener mListener;

    public CoverflowSearch(String text) {
        // The text is lower-cased once here with the device locale, the same locale each title is
        // lower-cased with; an empty text matches every cover that has a non-null title or group
        // title.
        mText = text.toLowerCase(Locale.getDefault());
    }

    public void setListener(CoverflowSearchListener listener) {
        mListener = listener;
    }

    @Override
    protected CoverItemList doInBackground(CoverItemList... coverItemLists) {
        // Only the first list passed is searched; a missing list or cover list returns null, which
        // onPostExecute reports as an abort with cancelled false.
        if (coverItemLists[0] == null || coverItemLists[0].getCoverItems() == null) {
            return null;
        }
        List<CoverItem> matches = new ArrayList<CoverItem>();
        for (CoverItem coverItem : coverItemLists[0].getCoverItems()) {
            if (contains(coverItem.getTitle()) || contains(coverItem.getGroupTitle())) {
                matches.add(coverItem);
            }
        }
        return new CoverItemList(matches);
    }

    private boolean contains(String text) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(mText);
    }

    @Override
    protected void onPostExecute(CoverItemList searchResult) {
        if (mListener == null) {
            return;
        }
        if (searchResult != null) {
            mListener.onSearchFinished(searchResult);
        } else {
            mListener.onSearchAborted(false, "No covers to search");
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled search reports cancelled true with no message, in place of onPostExecute.
        if (mListener != null) {
            mListener.onSearchAborted(true, null);
        }
    }
}
