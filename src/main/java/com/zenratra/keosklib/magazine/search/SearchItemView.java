/*
 * A row that caches its three children in setup. showSearchItem fills both texts from a
 * SearchItem, while the thumbnail is left to the caller through getImageView.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * A row of the search results: the page's thumbnail, its number with the number of matches, and
 * the snippet. Call setup() once it is inflated.
 */
public class SearchItemView extends LinearLayout {
	private ImageView mImageView;
	private TextView mPageText;
	private TextView mSnippetText;

	public SearchItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup() {
		mImageView = (ImageView) findViewById(R.id.search_item_image);
		mPageText = (TextView) findViewById(R.id.search_item_page);
		mSnippetText = (TextView) findViewById(R.id.search_item_text);
	}

	public void showSearchItem(SearchItem item) {
		// The search_item_page format string receives two arguments, the page number and then the
		// match count, e.g. 3 and 2 for two matches on page 3.
		mPageText.setText(getContext().getString(R.string.search_item_page, item.getPageNumber(), item.getOccurrences()));
		// Html.fromHtml turns the snippet's markup into styled text, so the marked matches appear
		// styled instead of as raw tags.
		mSnippetText.setText(Html.fromHtml(item.getText()));
	}

	public ImageView getImageView() {
		return mImageView;
	}
}
