/*
 * Static entry point to the native mupdf library, where each open document is addressed by the ID
 * that the native open returns. Loading the class loads the library and creates the single
 * instance, which registers the two static callback methods with the native side. The public calls
 * synchronized on the class run one at a time, and the render callbacks take the same lock.
 * Rendering finishes asynchronously: the native side calls renderingFinished or
 * renderingEntireFinished, which pass the result to every registered listener, and each listener
 * must pick out its own document by ID.
 */
package com.zenratra.keosklib.magelements;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zenratra.keosklib.util.Log;

import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

// MuPDFCore provides a link between the app and the low level mupdf library.
public class MuPDFCore
{
	private static final String LOG_TAG = MuPDFCore.class.getSimpleName();

	/**
	 * Static. add and remove do not take the class lock the callbacks hold; a copy-on-write set
	 * lets them change it from the UI thread while a callback delivers to it, which goes on over
	 * the listeners it started with.
	 */
	private static Set<MuPDFCoreRenderingListener> mListeners = new CopyOnWriteArraySet<>();

	/**
	 * This is the only instance. It is needed because the two callback registrations are instance
	 * natives, and the static block is the only place it is created.
	 */
	private static MuPDFCore sInstance = null;

	static {
		// The library must be loaded before any native method here is called, so this call stays
		// first in the static block.
		System.loadLibrary("mupdf");
		if (sInstance == null) {
			sInstance = new MuPDFCore();
			// These strings are the names of the two static callback methods below, so the strings
			// and the method names must change together.
			sInstance.registerStaticRenderCallback("renderingFinished");
			sInstance.registerStaticRenderEntireCallback("renderingEntireFinished");
		}
	}

	private MuPDFCore() {}

	public static void addListener(MuPDFCoreRenderingListener aListener) {
		mListeners.add(aListener);
	}

	public static void removeListener(MuPDFCoreRenderingListener aListener) {
		mListeners.remove(aListener);
	}

	/**
	 * This runs while holding the class lock, so delivery waits for any synchronized call here
	 * that is already running. The bitmap is passed unchanged to every listener, and the return
	 * value is always 0.
	 */
	@SuppressWarnings("unused")
	public static synchronized int renderingFinished(int docID, int taskID, Bitmap bm, int viewWidth, int viewHeight, int currentPatchX, int currentPatchY, int patchWidth, int patchHeight, float scale, boolean isTransparentPDF) {
		Log.i(LOG_TAG, "rendering finished: " + docID);
		try {
			for (MuPDFCoreRenderingListener listener : MuPDFCore.mListeners) {
				listener.onRenderingFinished(docID, taskID, bm, viewWidth, viewHeight, currentPatchX, currentPatchY, patchWidth, patchHeight, scale, isTransparentPDF);
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@SuppressWarnings("unused")
	public static synchronized int renderingEntireFinished(int docID, int taskID, Bitmap bm) {
		Log.i(LOG_TAG, "rendering entire finished: " + docID);
		try {
			for (MuPDFCoreRenderingListener listener : MuPDFCore.mListeners) {
				listener.onRenderingEntireFinished(docID, taskID, bm);
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public interface MuPDFCoreRenderingListener {
		void onRenderingFinished(int docID, int taskID, Bitmap bm, int viewWidth, int viewHeight, int currentPatchX, int currentPatchY, int patchWidth, int patchHeight, float scale, boolean isTransparentPDF);
		void onRenderingEntireFinished(int docID, int taskID, Bitmap bm);
	}

	/**
	 * @return docID of the opened document
	 */
	public static synchronized int openPDF(String filePath, String filename) throws Exception {
		int docID = openFile(filePath+filename);

		if (docID == 0) {
			throw new Exception("Failed to open " + filename);
		}

		gotoPage(0, docID);
		return docID;
	}

	private static synchronized int countPagesSynchronized(int aDocID) {
		return countPagesInternal(aDocID);
	}

	public static synchronized void gotoPage(int page, int aDocID) {
		gotoPageInternal(0, aDocID);	// allways load first page
	}

	/**
	 * Releases all resources used by the MuPDFCore
	 */
	public static synchronized void onDestroy() {
		destroying();
	}

	public static synchronized void stopRenderer(int aDocID) {
		stopRendering(aDocID);
	}

	public static synchronized int hitLinkPage(int page, float x, float y, int aDocID) {
		return getPageLink(0, x, y, aDocID);	// allways load first page
        }

    public static synchronized LinkInfo [] getPageLinks(int page, int aDocID) {
	    return getPageLinksInternal(0, aDocID);	// allways load first page
    }

    /**
     * Moves the document to the page first, then calls the native searchPage(String, int)
     * overload, which Java selects by its different parameter list.
     */
    public static synchronized RectF[] searchPage(int page, String text, int aDocID) {
		gotoPage(page, aDocID);
        return searchPage(text, aDocID);
    }

	public static synchronized boolean hasOutline(int aDocID) {
	    return hasOutlineInternal(aDocID);
	}

	public static synchronized OutlineItem[] getOutline(int aDocID) {
        return getOutlineInternal(aDocID);
    }

	public static synchronized boolean needsPassword(int aDocID) {
	    return needsPasswordInternal(aDocID);
	}

	public static synchronized boolean authenticatePassword(String password, int aDocID) {
	    return authenticatePasswordInternal(password, aDocID);
	}

	private static synchronized native int openFile(String filename);
	private native boolean registerStaticRenderCallback(String methodName);
	private native boolean registerStaticRenderEntireCallback(String methodName);
	private static native int countPagesInternal(int aDocID);
	private static native float getPageWidth(int page);
	private static native float getPageHeight(int page);
	public static native void destroying();
	public static native void removePage(int pageNumber);
	private static synchronized native void gotoPageInternal(int localActionPageNum, int aDocID);
	public static synchronized native void stopRendering(int aDocID);
	/**
	 * Returns the ID of the render task it starts, and MuPDFPageView compares that ID with the
	 * taskID that the callbacks carry. The transparency and entire-render flags are passed as 1 or
	 * 0.
	 */
	public static synchronized native int drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, int aDocID, float aScale, int isTransparentPDF, int renderEntire);
	public static native int getPageLink(int page, float x, float y, int aDocID);
	public static native LinkInfo [] getPageLinksInternal(int page, int aDocID);
    public static native RectF [] searchPage(String text, int aDocID);
    public static native boolean hasOutlineInternal(int aDocID);
    public static native boolean needsPasswordInternal(int aDocID);
    public static native boolean authenticatePasswordInternal(String password, int aDocID);
    public static native OutlineItem [] getOutlineInternal(int aDocID);
    public static native boolean isPageThere(int aDocID);
}
