/*
 * Adapter that feeds search results to a ListView, one SearchItemView row for each SearchItem. A
 * row is inflated only when no recycled row is offered; otherwise the recycled row is reused. Each
 * row's thumbnail is loaded from a local file by an ImageDownloader, which is given the magazine's
 * thumbnail folder. When the images finish downloading, the adapter learns of it through its
 * listener callback and asks the list to redraw.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.search.interfaces.SearchImagesDownloadListener;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.List;

public class SearchListAdapter extends BaseAdapter implements SearchImagesDownloadListener {
	private final List<SearchItem> mSearchItemList;
	private final LayoutInflater mInflater;
	private final ImageDownloader mImageDownloader;
	private final Drawable mLoadingImage;

	public SearchListAdapter(final Context context, final List<SearchItem> searchItemList, final String magId) {
		// Cache the LayoutInflater to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		mSearchItemList = searchItemList;

		// If the media is not mounted, the stack trace is printed and dir stays null, so the
		// downloader is built with a null folder.
		File dir = null;
		try {
			dir = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, magId));
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		}
		this.mImageDownloader = new ImageDownloader(true, dir, 50, 30, -1,
				"jpg");
		mLoadingImage = context.getResources().getDrawable(android.R.color.black);
	}
	
	@Override
	public int getCount() {
		return mSearchItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SearchItem searchItem = mSearchItemList.get(position);

		final SearchItemView searchItemView;
		// A recycled row already ran setup() when it was first inflated, so only a newly inflated
		// row runs it.
		if (convertView != null) {
			searchItemView = (SearchItemView)convertView;
		}
		else {
			searchItemView = (SearchItemView)mInflater.inflate(R.layout.search_item_list_layout, null);
			searchItemView.setup();
		}

		searchItemView.setTag(searchItem);
		searchItemView.showSearchItem(searchItem);

		// load the item's image into its ImageView
		mImageDownloader.downloadImage("file:" + searchItem.getImageUrl(),
				searchItemView.getImageView(), mLoadingImage, null);
		return searchItemView;
	}

	@Override
	public void onImagesDownloadFinished() {
		// Redrawing calls getView again for the visible rows, so their images are requested again.
		SearchListAdapter.this.notifyDataSetChanged();
	}

}
