/*
 * Page view that draws one PDF document through MuPDFCore, chosen by its docID. drawPage stops any
 * render of that document, starts a native render into a new bitmap and keeps the returned task
 * ID. Because the core's listener set is static, every view hears every completion. A view drops
 * completions for other documents, posts the rest to its Handler, and there drops any whose task
 * ID is no longer the latest. So only the newest render reaches pdfRendered and the render
 * listener. The view registers itself on construction and unregisters in releaseResources.
 */
package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.zenratra.keosklib.util.Log;

public class MuPDFPageView extends PageView implements
		MuPDFCore.MuPDFCoreRenderingListener {
	private static final String LOG_TAG = MuPDFPageView.class.getSimpleName();
	private final int mPDFPageNumber;
	/**
	 * This field is volatile because drawPage writes it on the calling thread and the posted
	 * runnables read it on the Handler's thread.
	 */
	private volatile int mCurrentRenderTaskID;
	private MuPDFPageViewRenderProgressListener mRenderListener;
	private int mDocID;
	/**
	 * The Handler is created in the constructor, so results are posted to the looper of the thread
	 * that built the view.
	 */
	private Handler mHandler;

	public MuPDFPageView(final Context c, final Point parentSize, final int aDocID) {
		super(c, parentSize);
		this.mPDFPageNumber = 0; // no page numbers supported yet
		this.mDocID = aDocID;
		MuPDFCore.addListener(this);
		this.mHandler = new Handler();
	}

	public MuPDFPageViewRenderProgressListener getRenderListener() {
		return mRenderListener;
	}

	public void setRenderListener(MuPDFPageViewRenderProgressListener aRenderListener) {
		this.mRenderListener = aRenderListener;
	}

	public int getDocID() {
		return mDocID;
	}

	public void setDocID(int docID) {
		this.mDocID = docID;
	}

	@Override
	public void releaseResources() {
        super.releaseResources();
		MuPDFCore.stopRendering(this.mDocID);
		MuPDFCore.removeListener(this);
	}

	public interface MuPDFPageViewRenderProgressListener{
		void onPDFRendered(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF);
		void onPDFRenderedEntire(Bitmap bitmap);
	}

	@Override
	public synchronized void drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight, float scale, boolean isTransparentPDF, boolean isFullRender) {
		// Bitmap.createBitmap rejects a zero or negative size, so an empty patch becomes one pixel
		// wide or high.
		if (patchWidth <= 0)
			patchWidth = 1;

		if (patchHeight <= 0)
			patchHeight = 1;

		// setup a new bitmap for the rendered patch
		MuPDFCore.stopRendering(this.mDocID);
		// ARGB_8888 takes 4 bytes per pixel, so a 1000 by 800 patch uses 3,200,000 bytes.
		final Bitmap patchBitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);

		this.mCurrentRenderTaskID = MuPDFCore.drawPage(patchBitmap, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight, this.mDocID, scale, isTransparentPDF ? 1 : 0, isFullRender ? 1 : 0);
		Log.i(LOG_TAG, "rendering started: " + this.mDocID + " - taskID: " + this.mCurrentRenderTaskID);
	}

	@Override
	protected LinkInfo[] getLinkInfo() {
		return MuPDFCore.getPageLinks(this.mPDFPageNumber, this.mDocID);
	}

	@Override
	protected void stopRequested() {
		MuPDFCore.stopRenderer(this.mDocID);
	}

	public boolean isPageThere() {
		return MuPDFCore.isPageThere(this.mDocID);
	}

	@Override
	public void addHq(Rect viewArea, Rect patchArea, float scale, boolean isTransparentPDF) {
		if (isPageThere())  {
			super.addHq(viewArea, patchArea, scale, isTransparentPDF);
		}
	}

	@Override
	public void onRenderingFinished(final int docID, final int taskID, final Bitmap bm, final int viewWidth, final int viewHeight, final int currentPatchX, final int currentPatchY, final int patchWidth, final int patchHeight, final float scale, final boolean isTransparentPDF) {
		if (this.mDocID == docID) {
			this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (MuPDFPageView.this.mCurrentRenderTaskID == taskID) {
						Log.i(LOG_TAG, "rendering finished: " + MuPDFPageView.this.mDocID + " - currentTaskID: " + MuPDFPageView.this.mCurrentRenderTaskID + " - taskID: " + taskID);
						final Point patchViewSize = new Point(viewWidth, viewHeight);
						// The callback gives the patch's origin and size, so a patch at 100,200 of
						// 300 by 400 becomes Rect(100, 200, 400, 600).
						final Rect patchArea = new Rect(currentPatchX, currentPatchY, currentPatchX + patchWidth, currentPatchY + patchHeight);
						MuPDFPageView.super.pdfRendered(bm, patchViewSize, patchArea, scale);

						if (MuPDFPageView.this.mRenderListener != null) {
							MuPDFPageView.this.mRenderListener.onPDFRendered(new Rect(0, 0, patchViewSize.x, patchViewSize.y), patchArea, scale, isTransparentPDF);
						}
					}
				}
			});
		}
	}

	@Override
	public void onRenderingEntireFinished(final int docID, final int taskID, final Bitmap bm) {
		// Unlike the patch callback, a whole-page result goes only to the render listener and not
		// to pdfRendered.
		if (this.mDocID == docID) {
			this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (MuPDFPageView.this.mCurrentRenderTaskID == taskID) {
						Log.i(LOG_TAG, "rendering entire finished: " + MuPDFPageView.this.mDocID + " - currentTaskID: " + MuPDFPageView.this.mCurrentRenderTaskID + " - taskID: " + taskID);
						if (MuPDFPageView.this.mRenderListener != null) {
							MuPDFPageView.this.mRenderListener.onPDFRenderedEntire(bm);
						}
					}
				}
			});
		}
	}
}
