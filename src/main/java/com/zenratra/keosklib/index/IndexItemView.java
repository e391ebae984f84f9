package com.zenratra.keosklib.index;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Defines the view of a single entry in the magazine index list. Do not forget
 * java setup() call!
 * 
 */
public class IndexItemView extends RelativeLayout {

    // Views
    private TextView mSectionText, mPageNumbersText, mHeadlineText, mDescriptionText;
    /**
     * All fields stay null until setup() runs, so showIndexItem and getItemImageView depend on it.
     */
    private ImageView mItemImage, mVideoIcon, mAudioIcon, mLinkIcon,
            mDownloadIcon, mGalleryIcon;

    /**
     * Basic contructor.
     * 
     * @param context
     *            the context of the view
     * @param attrs
     *            the attribute set, obtained from layout inflator
     */
    public IndexItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setup method to retrieve views.
     */
    public void setup() {
        // Must run after the layout is inflated, because the child views only exist then.
        mSectionText = (TextView) findViewById(R.id.section_text);
        mPageNumbersText = (TextView) findViewById(R.id.page_numbers_text);
        mHeadlineText = (TextView) findViewById(R.id.headline_text);
        mDescriptionText = (TextView) findViewById(R.id.description_text);
        mItemImage = (ImageView) findViewById(R.id.item_image);
        mVideoIcon = (ImageView) findViewById(R.id.video_icon);
        mAudioIcon = (ImageView) findViewById(R.id.audio_icon);
        mLinkIcon = (ImageView) findViewById(R.id.link_icon);
        mDownloadIcon = (ImageView) findViewById(R.id.download_icon);
        mGalleryIcon = (ImageView) findViewById(R.id.gallery_icon);
    }

    /**
     * Displays a given index item. The image view is not set here!
     * 
     * @param index
     *            the index item
     */
    public void showIndexItem(final IndexItem index) {
        // A null item changes nothing, so a recycled view keeps the previous item's texts and
        // icons.
        if (index != null) {
            // Set all elements
            mSectionText.setText(index.getSection());
            // "to" is shown only when positive. For example, from 12 and to 15 give "12-15", while
            // from 12 and to 0 give "12".
            mPageNumbersText.setText(index.getFrom()
                    + (index.getTo() > 0 ? "-" + index.getTo() : ""));
            mHeadlineText.setText(index.getHeadline());
            mDescriptionText.setText(index.getDescription());
            // Icons
            final IndexItemIcons icons = index.getIndexItemIcons();
            setIconVisibility(mVideoIcon, icons.hasVideo());
            setIconVisibility(mAudioIcon, icons.hasAudio());
            setIconVisibility(mLinkIcon, icons.hasLink());
            setIconVisibility(mDownloadIcon, icons.hasDownload());
            setIconVisibility(mGalleryIcon, icons.hasGallery());
        }
    }

    /**
     * A getter for the item image view to set the item image.
     * 
     * @return the image view item
     */
    public ImageView getItemImageView() {
        // The caller loads the image into this view separately, since showIndexItem leaves it
        // alone.
        return mItemImage;
    }

    /**
     * Simple helper method to set visibility for a given view based on a
     * boolean.
     * 
     * @param icon
     *            the icon image view
     * @param visible
     *            whether the icon should be visible or not
     */
    private static void setIconVisibility(final View icon,
            final boolean visible) {
        // GONE rather than INVISIBLE, so hidden icons take no space in the row.
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
