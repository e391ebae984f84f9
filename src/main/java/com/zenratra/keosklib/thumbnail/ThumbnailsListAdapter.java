package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;

import java.io.File;
import java.util.List;

/**
 * Feeds ThumbnailItemView cells to the thumbnails grid, one per spread, and loads each half's
 * image from the local thumbnails folder through an ImageDownloader. Recycled views are re-tagged
 * and re-bound, and a half with no page has any pending load cancelled and is left transparent. As
 * the grid's scroll listener, the adapter also records the first visible position, which
 * ThumbnailActivity reads to restore the grid after rotation.
 */
public class ThumbnailsListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private static final String THUMBNAIL_IMAGE_FILE_EXTENSION = "jpg";
	/**
	 * The same list the activity built. Position i here is position i in the grid.
	 */
	private final List<ThumbnailItem> mThumbnailList;

	private final LayoutInflater mInflater;
	private final Drawable mThumbnailsLoadingImage;
	private final ImageDownloader mImageDownloader;
	private final Context mContext;

	/**
	 * Updated on every scroll callback. It is 0 until the grid first scrolls.
	 */
	private int mFirstGridPosition = 0;

	public ThumbnailsListAdapter(Context context, List<ThumbnailItem> thumbnailsList, File pageThumbnailsDirectory) {
		mContext = context;
		mThumbnailList = thumbnailsList;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The image loader is bound to the thumbnails folder and the jpg extension. The numeric
		// arguments are passed through as given.
		mImageDownloader = new ImageDownloader(true, pageThumbnailsDirectory, 50, 30, -1, THUMBNAIL_IMAGE_FILE_EXTENSION);
		// A transparent drawable that is used both as the placeholder and as the failure image.
		mThumbnailsLoadingImage = context.getResources().getDrawable(android.R.color.transparent);
	}

	public int getFirstGridPosition() {
		return mFirstGridPosition;
	}

	@Override
	public int getCount() {
		return mThumbnailList.size();
	}

	@Override
	public Object getItem(final int position) {
		// Items are reached through the view tag that getView sets, not through getItem.
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailItem thumbnailItem = mThumbnailList.get(position);
		ThumbnailItemView itemView;

		// A recycled view was already set up when it was first inflated, so setup runs only for
		// new views.
		if (convertView != null) {
			itemView = (ThumbnailItemView) convertView;
		} else {
			itemView = (ThumbnailItemView) mInflater.inflate(R.layout.thumbnail_item_layout, null);
			itemView.setup();
		}

		// The tag is what ThumbnailActivity's click listener reads to find the tapped spread.
		itemView.setTag(thumbnailItem);
		itemView.showThumbnailItem(thumbnailItem);

		if (thumbnailItem.getLeftImageUrl() != null) {
			// The bare file name gets a "file:" prefix so that the downloader loads it from the
			// configured folder rather than a network URL.
			mImageDownloader.downloadImage("file:" + thumbnailItem.getLeftImageUrl(), itemView.getLeftImageView(), mThumbnailsLoadingImage, mThumbnailsLoadingImage);
		} else {
			// A recycled view may still have a load running for its previous spread. Cancelling it
			// keeps an old image from landing on this empty half.
			ImageDownloader.cancelImageDownload(itemView.getLeftImageView());
			itemView.getLeftImageView().setImageDrawable(mThumbnailsLoadingImage);
		}

		if (thumbnailItem.getRightImageUrl() != null) {
			mImageDownloader.downloadImage("file:" + thumbnailItem.getRightImageUrl(), itemView.getRightImageView(), mThumbnailsLoadingImage, mThumbnailsLoadingImage);
		} else {
			ImageDownloader.cancelImageDownload(itemView.getRightImageView());
			itemView.getRightImageView().setImageDrawable(mThumbnailsLoadingImage);
		}

		return itemView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only the first visible index is kept. The other arguments are ignored.
		mFirstGridPosition = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void stopDownloads() {
		// Called from ThumbnailActivity.onDestroy to stop any image loads still pending.
		mImageDownloader.cancelDownloads(false);
	}
}
