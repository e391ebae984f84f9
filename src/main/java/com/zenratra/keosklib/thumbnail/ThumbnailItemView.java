/*
 * Finds its four child views in setup, and after that shows an item's labels; the image views are
 * handed out through getters and are not filled here. dispatchTouchEvent records on each down
 * event which half of the cell was hit, before normal dispatch. A click handler that reads
 * getTouchSide therefore sees the side of the touch that led to the click.
 */
package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * A cell of the thumbnail grid: the two pages of a spread with their page numbers. It records
 * which half a touch went down on. Call setup() once it is inflated.
 */
public class ThumbnailItemView extends LinearLayout {

	/** The half of the spread last touched. */
	public enum TouchSide {
		LEFT_SIDE_TOUCH, RIGHT_SIDE_TOUCH
	}

	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	private TextView mLeftLabel;
	private TextView mRightLabel;
	/**
	 * Right until the first down event, so a click that follows no touch reports the right side.
	 */
	private TouchSide mTouchSide = TouchSide.RIGHT_SIDE_TOUCH;

	public ThumbnailItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run once the children exist, after inflation; until then all four fields are null and
	 * showThumbnailItem would fail.
	 */
	public void setup() {
		mLeftImageView = (ImageView) findViewById(R.id.thumbnail_left_image);
		mRightImageView = (ImageView) findViewById(R.id.thumbnail_right_image);
		mLeftLabel = (TextView) findViewById(R.id.thumbnail_left_label);
		mRightLabel = (TextView) findViewById(R.id.thumbnail_right_label);
	}

	public void showThumbnailItem(ThumbnailItem item) {
		mLeftLabel.setText(item.getLeftLabel());
		mRightLabel.setText(item.getRightLabel());
	}

	public ImageView getLeftImageView() {
		return mLeftImageView;
	}

	public ImageView getRightImageView() {
		return mRightImageView;
	}

	public TouchSide getTouchSide() {
		return mTouchSide;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Compares against half the width in floats: in a 300-pixel cell a touch at x 149.9 is
			// left and one at 150 is right.
			mTouchSide = event.getX() < getWidth() / 2f ? TouchSide.LEFT_SIDE_TOUCH : TouchSide.RIGHT_SIDE_TOUCH;
		}
		// Only records the side; the event still goes to the children as usual.
		return super.dispatchTouchEvent(event);
	}
}
