/*
 * Sizes itself to the page fitted into its parent, and draws the latest patch bitmap scaled into
 * place. setPage resets the size and drops the old patch. addHq asks the subclass for a patch
 * through drawPage, and the subclass answers through pdfRendered, which replaces mPatch and
 * redraws. Only one patch is kept, so each newer result replaces the older one. releaseResources
 * stops any rendering and clears the patch.
 */
package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A document page shown as one view. A subclass renders patches of the page asynchronously and
 * hands each finished one to pdfRendered. A patch is rendered at the zoomed page size (its patch
 * view size) and drawn scaled back onto the part of this view it covers.
 */
public abstract class PageView extends View {

	/**
	 * Fixed at construction; every setPage fits the page into this size.
	 */
	private final Point mParentSize;
	/** The page size fitted into the parent's size. */
	private Point mSize;
	/** The last rendered patch. */
	private PatchInfo mPatch;
	/**
	 * Remembered from the latest addHq call and stored with the next patch, because pdfRendered
	 * does not receive it.
	 */
	private boolean mHqTransparent;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDrawArea = new RectF();

	public PageView(Context context, Point parentSize) {
		super(context);
		mParentSize = parentSize;
		// Until setPage runs, the view measures as the whole parent.
		mSize = parentSize;
	}

	/**
	 * Renders the patch (patchX, patchY, patchWidth, patchHeight) of the page scaled to
	 * sizeX x sizeY; fullRender renders the whole of it for a preview.
	 */
	public abstract void drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight, float scale, boolean isTransparentPDF, boolean isFullRender);

	protected abstract LinkInfo[] getLinkInfo();

	/** Stops the rendering in progress. */
	protected abstract void stopRequested();

	/** Shows a new page of the given size, fitted into the parent's size. */
	public void setPage(int page, PointF size) {
		// Takes the smaller ratio so the page fits both ways and keeps its aspect ratio. A 600x800
		// page in a 1200x1200 parent gives min(2, 1.5) = 1.5, so the view becomes 900x1200.
		float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
		// The old patch belongs to the previous page, so it is dropped; requestLayout then applies
		// the new size.
		mPatch = null;
		requestLayout();
		invalidate();
	}

	/**
	 * Renders the visible patchArea of the page at high quality. viewArea is the whole page at
	 * the zoom scale.
	 */
	public void addHq(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF) {
		mHqTransparent = isTransparentPDF;
		// viewArea's width and height are the zoomed page size, and the patch's left and top are
		// its offset within that size. Passing false asks for the high-quality patch, not a
		// whole-page preview.
		drawPage(viewArea.width(), viewArea.height(), patchArea.left, patchArea.top, patchArea.width(),
				patchArea.height(), scale, isTransparentPDF, false);
	}

	/** Called by the subclass on this view's thread with a finished patch, which is then shown. */
	protected void pdfRendered(Bitmap bm, Point patchViewSize, Rect patchArea, float scale) {
		// Replaces any earlier patch. The transparency flag comes from the last addHq, not from
		// this call.
		mPatch = new PatchInfo(patchViewSize, patchArea, new Rect(0, 0, patchViewSize.x, patchViewSize.y), scale,
				mHqTransparent);
		mPatch.setBm(bm);
		invalidate();
	}

	/** Stops rendering and drops the shown patch. */
	public void releaseResources() {
		// Stops rendering first, then clears the patch and redraws the view empty.
		stopRequested();
		mPatch = null;
		invalidate();
	}

	/** Alpha (0-255) the page is drawn with, where View.setAlpha is not available. */
	public void setAlphaPreHoneycomb(int alpha) {
		// Applied through mPaint, the paint that onDraw uses for the bitmap.
		mPaint.setAlpha(alpha);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize lets an exact or at-most spec from the parent override the fitted size.
		setMeasuredDimension(resolveSize(mSize.x, widthMeasureSpec), resolveSize(mSize.y, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reads the field once, so every use below sees the same patch.
		PatchInfo patch = mPatch;
		if (patch != null && patch.getBm() != null) {
			// sx and sy map patch-view coordinates onto this view. With the view 1000 wide and the
			// patch view 2000 wide, sx is 0.5, so a patch from x 400 to 1200 is drawn from 200 to
			// 600.
			float sx = (float) getWidth() / patch.getPatchViewSize().x;
			float sy = (float) getHeight() / patch.getPatchViewSize().y;
			Rect area = patch.getPatchArea();
			mDrawArea.set(area.left * sx, area.top * sy, area.right * sx, area.bottom * sy);
			// A null source rect draws the whole bitmap stretched into mDrawArea, using mPaint's
			// bitmap filtering and alpha.
			canvas.drawBitmap(patch.getBm(), null, mDrawArea, mPaint);
		}
	}
}
