/*
 * A row view that caches its two children in setup. showBookmarkItem only sets the title text; the
 * thumbnail is left to the caller, which fills it through getImageView.
 */
package com.zenratra.keosklib.magazine.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

import database.Bookmark;

/**
 * A row of the bookmark list: the page's thumbnail and the bookmark's title. Call setup() once it
 * is inflated.
 */
public class BookmarkItemView extends LinearLayout {
	private ImageView mImageView;
	private TextView mNameText;

	public BookmarkItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup() {
		mImageView = (ImageView) findViewById(R.id.bookmark_item_image);
		mNameText = (TextView) findViewById(R.id.bookmark_item_name);
	}

	public void showBookmarkItem(Bookmark bookmark) {
		// Throws NullPointerException if setup has not run, since mNameText is null until then.
		mNameText.setText(bookmark.getName());
	}

	public ImageView getImageView() {
		return mImageView;
	}
}
