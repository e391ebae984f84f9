/*
 * Builds and drives the interactive objects placed on one magazine page: images, PDFs, audio,
 * video, recommendation elements and content boxes. init turns the page's object list into element
 * views and counts how many must load, render and animate. load, preload, unload and
 * setElementsVisible pass lifecycle calls down to those elements. Element callbacks (objectLoaded,
 * objectAnimated, objectRendered) and content-box broadcasts advance shared counters; once every
 * loadable element has loaded, the page schedules its animations through an AnimationSynchronizer
 * or starts them directly. Subclasses supply the context and the view operations through the
 * abstract do* methods, and setPage must come before init, which must come before load.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazineObjectEventInterface;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxBroadcastReceiver;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxDispatcher;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.elements.MagazineElementAudio;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.elements.MagazineElementPDF;
import com.zenratra.keosklib.viewer.elements.MagazineElementRecommend;
import com.zenratra.keosklib.viewer.elements.MagazineElementVideo;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base for a page's object container. It is the load listener of each main element it builds and a
 * listener of the shared animation synchronizer.
 */
public abstract class MagazineObjectsContainerAbstract implements MagazineObjectEventInterface, AnimationSynchronizer.AnimationSynchronizerListener {
    private static final String LOG_TAG = MagazineObjectsContainerAbstract.class.getSimpleName();

    /**
     * Page whose object list init reads; it stays null until setPage, and a null page makes init
     * do nothing.
     */
    protected MagazinePage mPage;
    private MagazineObjectsContainerListener mListener;

    private MagazineSettings.AnimationType mAnimationType;
    private int mPageSide;

    /**
     * Set on the first init call even when mPage is null, so init runs at most once per instance.
     */
    private boolean mInitCalled = false;
    /**
     * Counts elements that report objectLoaded; completion is tested by equality with
     * mObjectsLoadedCounter, which unload resets.
     */
    private int mLoadableObjectsCounter = 0;
    private int mObjectsLoadedCounter = 0;
    /**
     * Main elements plus content boxes that autostart on this page's double page; each finished
     * animation or opened box raises mObjectsAnimatedCounter toward it.
     */
    private int mAnimatableObjectsCounter = 0;
    private int mObjectsAnimatedCounter = 0;
    /**
     * Keeps load from registering the broadcast handler a second time.
     */
    private boolean mBroadcastReceiverRegistered = false;

    private boolean mIsVisible = false;
    private boolean mCanStartAnimations = false;
    private boolean mAnimationsStarted = false;
    private AnimationSynchronizer mAnimationSynchronizer;
    /**
     * Number of content boxes that open by themselves on the current double page; load recomputes
     * it only while it is zero, and unload zeroes it.
     */
    private int mAutostartContentBoxesCounter = 0;
    private int mContentBoxesOpenedCounter = 0;
    /**
     * Counts only PDF elements, whose rendering is reported separately through objectRendered.
     */
    private int mRenderableObjectsCounter = 0;
    private int mRenderedObjectsCounter = 0;

    /**
     * True unless the magazine-wide animation type is NONE; both this and mPageIsAnimated must
     * hold for elements to animate.
     */
    private boolean mMagazineIsAnimated;
    private boolean mPageIsAnimated;
    /**
     * True until the first element is built; that element then never animates in.
     */
    private boolean mFirstObject;

    protected MagazinePageObject mPageObject;
    /**
     * When true, each element also gets a left and a right copy, and entries sit below the
     * magazine until the MAG marker.
     */
    private final boolean mOuterObjects;

    /**
     * Main elements in object-list order, which is also the order of their animation delays.
     */
    protected ArrayList<MagazineElement> mMagazineElements;
    /**
     * Copies for the left and right neighbouring views; null unless mOuterObjects. init gives them
     * no load listener, z-order or view of their own.
     */
    protected ArrayList<MagazineElement> mLeftMagazineElements;
    protected ArrayList<MagazineElement> mRightMagazineElements;

    /**
     * Content boxes are not added as views in init; the broadcast handler adds each one when it
     * opens.
     */
    protected ArrayList<MagazineContentBox> mContentBoxes;
    private final ContentBoxBroadcastHandler mContentBoxBroadcastHandler;



    /**
     * The left and right lists exist only for outer containers, so any code touching them must
     * check mOuterObjects first.
     */
    public MagazineObjectsContainerAbstract(MagazinePageObject pageObject, boolean outerObjects) {
        mPageObject = pageObject;
        mOuterObjects = outerObjects;
        mMagazineElements = new ArrayList<>();
        if (mOuterObjects) {
            mLeftMagazineElements = new ArrayList<>();
            mRightMagazineElements = new ArrayList<>();
        }
        mContentBoxes = new ArrayList<>();
        mContentBoxBroadcastHandler = new ContentBoxBroadcastHandler();
    }

    /**
     * For each entry of the page's object list it builds the matching element, adds it as a view,
     * and raises the counters used to decide when loading, rendering and animation are complete.
     * count rises for every entry, including null types and the MAG marker, so z-orders equal list
     * positions: in a list of image, MAG, video, the video gets z-order 2.
     */
    public void init(int side, MagazineSettings.AnimationType animationType) {
        if (mInitCalled) return;
        mInitCalled = true;

        if (mPage == null) return;

        mPageSide = side;

        mAnimationType = animationType;
        mMagazineIsAnimated = mAnimationType != MagazineSettings.AnimationType.NONE;
        mPageIsAnimated = mPage.getAllowAnimation();
        mFirstObject = true;

        doSetBackgroundColor(mPage.getColorForView());
        MagazineElement magazineElement;
        MagazineContentBox magazineContentBox;
        // Inner containers put everything above the magazine; outer containers put entries below
        // it until a MAG entry is met.
        boolean aboveMagazine = !mOuterObjects;
        int count = 0;
        if (mPage.getObjectList() != null) {
            for (MagazinePageObject obj : mPage.getObjectList()) {
                if (obj.getObjectType() != null) {
                    switch (obj.getObjectType()) {
                        case IMAGE:
                            // A file name ending in ".pdf" makes an image entry a PDF element, the
                            // only kind also counted as renderable. Any other image, including one
                            // with no file name, becomes a plain image element.
                            if ((obj.getFileName() != null) && obj.getFileName().endsWith(".pdf")) {
                                magazineElement = new MagazineElementPDF(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                // Decides in creation order whether this element animates in, and
                                // may hide it, before it is added as a view.
                                setMustAnimate(magazineElement);
                                magazineElement.setObjectLoadedListener(this);
                                magazineElement.setZOrder(count);
                                doAddView(magazineElement, count);
                                mMagazineElements.add(magazineElement);
                                mLoadableObjectsCounter++;
                                mRenderableObjectsCounter++;
                                mAnimatableObjectsCounter++;
                                // The copies come from the same entry but are not counted, get no
                                // listener and are not added here; addLeftElementsToViewGroup and
                                // addRightElementsToViewGroup place them later.
                                if (mOuterObjects) {
                                    magazineElement = new MagazineElementPDF(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                    mLeftMagazineElements.add(magazineElement);
                                    magazineElement = new MagazineElementPDF(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                    mRightMagazineElements.add(magazineElement);
                                }
                            } else {
                                magazineElement = new MagazineElementImage(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                setMustAnimate(magazineElement);
                                magazineElement.setObjectLoadedListener(this);
                                magazineElement.setZOrder(count);
                                doAddView(magazineElement, count);
                                mMagazineElements.add(magazineElement);
                                mLoadableObjectsCounter++;
                                mAnimatableObjectsCounter++;
                                if (mOuterObjects) {
                                    magazineElement = new MagazineElementImage(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                    mLeftMagazineElements.add(magazineElement);
                                    magazineElement = new MagazineElementImage(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                    mRightMagazineElements.add(magazineElement);
                                }
                            }
                            break;
                        case AUDIO:
                            magazineElement = new MagazineElementAudio(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                            setMustAnimate(magazineElement);
                            magazineElement.setObjectLoadedListener(this);
                            magazineElement.setZOrder(count);
                            doAddView(magazineElement, count);
                            mMagazineElements.add(magazineElement);
                            mLoadableObjectsCounter++;
                            mAnimatableObjectsCounter++;
                            if (mOuterObjects) {
                                magazineElement = new MagazineElementAudio(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                mLeftMagazineElements.add(magazineElement);
                                magazineElement = new MagazineElementAudio(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                mRightMagazineElements.add(magazineElement);
                            }
                            break;
                        case VIDEO:
                            // A video entry with no file name builds nothing, yet still uses up a
                            // z-order index.
                            if (obj.getFileName() != null) {
                                magazineElement = new MagazineElementVideo(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                setMustAnimate(magazineElement);
                                magazineElement.setObjectLoadedListener(this);
                                magazineElement.setZOrder(count);
                                doAddView(magazineElement, count);
                                mMagazineElements.add(magazineElement);
                                mLoadableObjectsCounter++;
                                mAnimatableObjectsCounter++;
                                if (mOuterObjects) {
                                    magazineElement = new MagazineElementVideo(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                    mLeftMagazineElements.add(magazineElement);
                                    magazineElement = new MagazineElementVideo(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                    mRightMagazineElements.add(magazineElement);
                                }
                            }
                            break;
                        case RECOMMEND:
                            magazineElement = new MagazineElementRecommend(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                            setMustAnimate(magazineElement);
                            magazineElement.setObjectLoadedListener(this);
                            magazineElement.setZOrder(count);
                            doAddView(magazineElement, count);
                            mMagazineElements.add(magazineElement);
                            mLoadableObjectsCounter++;
                            mAnimatableObjectsCounter++;
                            if (mOuterObjects) {
                                magazineElement = new MagazineElementRecommend(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                mLeftMagazineElements.add(magazineElement);
                                magazineElement = new MagazineElementRecommend(doGetContext(), obj, this, mOuterObjects, aboveMagazine);
                                mRightMagazineElements.add(magazineElement);
                            }
                            break;
                        case CONTENTBOX:
                            magazineContentBox = new MagazineContentBox(doGetContext(), obj, mOuterObjects);
                            magazineContentBox.setZOrder(count);
                            mContentBoxes.add(magazineContentBox);
                            // Only a box that starts on this page's double page counts toward
                            // animations, since its opening later reports through
                            // objectAnimated(null).
                            if (obj.shouldStartOnPage(getDoublePageContainerPageNr())) {
                                mAnimatableObjectsCounter++;
                            }
                            break;
                        case MAG:
                            // elements after the magazine marker are placed above the magazine
                            aboveMagazine = true;
                            break;
                        default:
                            break;
                    }
                }
                ++count;
            }
        }
    }



    public MagazineObjectsContainerListener getListener() {
        return mListener;
    }

    public void setListener(MagazineObjectsContainerListener listener) {
        mListener = listener;
    }

    public void setPage(MagazinePage page) {
        this.mPage = page;
    }

    public MagazinePage getPage() {
        return mPage;
    }

    public MagazinePageObject getPageObject() {
        return mPageObject;
    }

    public ArrayList<MagazineContentBox> getContentBoxes() {
        return mContentBoxes;
    }

    /**
     * Registers this container so the synchronizer can later call startAnimations; the argument
     * must not be null.
     */
    public void setAnimationSynchronizer(AnimationSynchronizer animationSynchronizer) {
        mAnimationSynchronizer = animationSynchronizer;
        mAnimationSynchronizer.addListener(this);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * True once every loadable element has reported, until the page is hidden.
     */
    public boolean canStartAnimations() {
        return mCanStartAnimations;
    }



    /**
     * Starts loading every element, including the left and right copies. A content box counts
     * toward progress only if it autostarts on the double page the pager shows now, the pager
     * index plus one, so with the pager at index 2 the boxes of double page 3 are counted.
     */
    public void load() {
        if (mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "load page %d", mPage.getPageNumber()));
        }
        // Counting only while zero stops a second load from doubling the autostart count; unload
        // resets it.
        if (mAutostartContentBoxesCounter == 0) {
            int doublePageContainerPageNr = getCurrentDoublePageContainerPageNr();
            for (MagazineContentBox cBox : mContentBoxes) {
                if (cBox.getPageObject().shouldStartOnPage(doublePageContainerPageNr)) {
                    mAutostartContentBoxesCounter++;
                }
            }
        }
        for (MagazineElement element : mMagazineElements) {
            element.load();
        }
        if (mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.load();
            }
            for (MagazineElement element : mRightMagazineElements) {
                element.load();
            }
        }
        // The handler is registered only when there are boxes, because only box broadcasts concern
        // this container.
        if (mContentBoxes.size() != 0) {
            if (!mBroadcastReceiverRegistered) {
                mBroadcastReceiverRegistered = true;
                ContentBoxDispatcher.registerBroadcastReceiver(doGetContext(), mContentBoxBroadcastHandler);
            }
        }
        // With no elements no objectLoaded callback will arrive, so completion is signalled here;
        // a page holding only content boxes goes straight to its animation step.
        if (mMagazineElements.size() == 0) {
            pageObjectsLoaded();
        }
    }

    /**
     * Passes preload to every element and copy; it touches no counter and no receiver.
     */
    public void preload() {
        if (mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "preload page %d", mPage.getPageNumber()));
        }
        for (MagazineElement element : mMagazineElements) {
            element.preload();
        }
        if (mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.preload();
            }
            for (MagazineElement element : mRightMagazineElements) {
                element.preload();
            }
        }

    }

    /**
     * Unloads every element, unregisters the broadcast handler when there are content boxes, and
     * resets the load, animation and autostart counters so a later load counts from zero. The
     * rendered and opened counters are reset by setElementsVisible(false) instead.
     */
    public void unload() {
        if (mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "unload page %d", mPage.getPageNumber()));
        }
        for (MagazineElement element : mMagazineElements) {
            element.unload();
        }
        if (mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.unload();
            }
            for (MagazineElement element : mRightMagazineElements) {
                element.unload();
            }
        }
        if (mContentBoxes.size() != 0) {
            mBroadcastReceiverRegistered = false;
            ContentBoxDispatcher.unregisterBroadcastReceiver(doGetContext(), mContentBoxBroadcastHandler);
        }
        mObjectsLoadedCounter = 0;
        mObjectsAnimatedCounter = 0;
        mAutostartContentBoxesCounter = 0;
    }

    /**
     * Forwards unloadOutsideObjects to all elements and copies; counters and the receiver stay as
     * they are.
     */
    public void unloadOutsideObjects() {
        if (mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "destroy page %d", mPage.getPageNumber()));
        }
        for (MagazineElement element : mMagazineElements) {
            element.unloadOutsideObjects();
        }
        if (mOuterObjects) {
            for (MagazineElement element : mLeftMagazineElements) {
                element.unloadOutsideObjects();
            }
            for (MagazineElement element : mRightMagazineElements) {
                element.unloadOutsideObjects();
            }
        }
    }

    /**
     * Shows or hides all main elements. Hiding resets the animation state and the synchronizer,
     * zeroes the opened and rendered counters, and closes every content box through the
     * dispatcher. Showing a page whose elements already loaded runs the load step again here,
     * because objectLoaded will not be called a second time.
     */
    public void setElementsVisible(boolean visible) {
        // Repeating the current value does nothing, so the reset happens once per hide.
        if (mIsVisible == visible) return;
        mIsVisible = visible;
        if (mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "setElementsVisible: %s for page %d", Boolean.toString(visible), mPage.getPageNumber()));
        }
        if (!visible) {
            mCanStartAnimations = false;
            mAnimationsStarted = false;
            mObjectsAnimatedCounter = 0;
            if (mAnimationSynchronizer != null) {
                mAnimationSynchronizer.reset();
            }
            mContentBoxesOpenedCounter = 0;
            mRenderedObjectsCounter = 0;
        }
        for (MagazineElement element : mMagazineElements) {
            element.setVisible(visible);
        }
        // Equality also holds on a page with no loadable elements (0 == 0), so showing such a page
        // schedules its animations too.
        if (mLoadableObjectsCounter == mObjectsLoadedCounter && visible) {
            mCanStartAnimations = true;
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d objects already loaded, can start animations", mPage.getPageNumber()));
            }
            pageObjectsLoaded();
        }
        for (MagazineContentBox contentBox : mContentBoxes) {
            if (!visible) {
                ContentBoxDispatcher.closeContentBox(doGetContext(), contentBox.getPageObject().getUniqueID(), false);
            }
        }
    }



    /**
     * Each element calls this once it has loaded. The call that makes the count equal the total
     * marks the page ready; the others only report progress. With three loadable elements the
     * third call runs pageObjectsLoaded.
     */
    @Override
    public void objectLoaded(MagazineElement element) {
        ++mObjectsLoadedCounter;
        if (mLoadableObjectsCounter == mObjectsLoadedCounter) {
            mCanStartAnimations = true;
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d all %d/%d objects loaded, can start animations: %s",
                        mPage.getPageNumber(), mObjectsLoadedCounter, mLoadableObjectsCounter, element.toString()));
            }
            pageObjectsLoaded();
        } else {
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d object %d/%d loaded for element: %s",
                        mPage.getPageNumber(), mObjectsLoadedCounter, mLoadableObjectsCounter, element.toString()));
            }
            onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());
        }
    }

    /**
     * Called by the synchronizer, or directly by pageObjectsLoaded when there is none.
     * mAnimationsStarted blocks a second run until objectAnimated sees every animation finish or
     * the page is hidden.
     */
    @Override
    public void startAnimations() {
        if (mPage != null) {
            Log.d(LOG_TAG, String.format(Locale.US, "page %d can start animations?", mPage.getPageNumber()));
        }
        if (!mAnimationsStarted) {
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d starting animations", mPage.getPageNumber()));
            }
            mAnimationsStarted = true;
            animateObjects(mAnimationType, mPageSide);
        } else {
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d animations already started", mPage.getPageNumber()));
            }
        }
    }

    /**
     * Animates main elements in list order with growing delays: the element at position i waits i
     * * OBJECT_ANIMATION_DELAY_INTERVAL, so the third waits twice the interval. The type becomes
     * NONE when the magazine or the page disallows animation, yet every element still receives the
     * call. Afterwards it asks the dispatcher to open each content box that autostarts on the
     * current double page.
     */
    private void animateObjects(MagazineSettings.AnimationType type, int direction) {
        MagazineSettings.AnimationType overridenType = type;
        if (!mMagazineIsAnimated || !mPageIsAnimated) {
            overridenType = MagazineSettings.AnimationType.NONE;
        }
        int i = 0;
        for (MagazineElement element : mMagazineElements) {
            element.animateObject(overridenType, direction, i * MagazineElement.OBJECT_ANIMATION_DELAY_INTERVAL);
            ++i;
        }
        int doublePageContainerPageNr = getCurrentDoublePageContainerPageNr();
        for (MagazineContentBox contentBox : mContentBoxes) {
            if (contentBox.getPageObject().shouldStartOnPage(doublePageContainerPageNr)) {
                ContentBoxDispatcher.openContentBox(doGetContext(), contentBox.getPageObject().getUniqueID(), true, false);
            }
        }
    }

    /**
     * Elements call this when their animation ends, and the broadcast handler calls it with null
     * when a box finishes opening. When the count reaches mAnimatableObjectsCounter, PDF rendering
     * is released and animations may start again.
     */
    @Override
    public void objectAnimated(MagazineElement element) {
        ++mObjectsAnimatedCounter;
        if (mAnimatableObjectsCounter == mObjectsAnimatedCounter) {
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d all animations %d/%d finished: %s",
                        mPage.getPageNumber(), mObjectsAnimatedCounter, mAnimatableObjectsCounter, element == null ? "contentbox" : element.toString()));
            }
            // A content-box container skips the release here; unblockRendering on the enclosing
            // container reaches it through its content boxes.
            if (!doIsContentBoxContainer()) {
                unblockRendering();
            }
            mAnimationsStarted = false;
        } else {
            if (mPage != null) {
                Log.d(LOG_TAG, String.format(Locale.US, "page %d animation %d/%d finished for element: %s",
                        mPage.getPageNumber(), mObjectsAnimatedCounter, mAnimatableObjectsCounter, element == null ? "contentbox" : element.toString()));
            }
        }
    }

    /**
     * Reports progress and tells the listener. With a synchronizer it schedules the animations
     * only while the page is visible, so a hidden page waits for setElementsVisible(true) to call
     * this again; without one it starts them at once.
     */
    private void pageObjectsLoaded() {
        if (mPage != null) Log.d(LOG_TAG, String.format(Locale.US, "page objects loaded for page %d", mPage.getPageNumber()));
        onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());
        if (mListener != null) {
            mListener.onPageObjectsLoaded();
        }
        if (mAnimationSynchronizer != null) {
            if (mIsVisible) {
                mAnimationSynchronizer.scheduleAnimation(this, Util.deviceIsInPortrait(doGetContext()));
            }
        } else {
            startAnimations();
        }
    }

    /**
     * Starts rendering each PDF element and recurses into every content box's own container, so
     * nested PDFs render once the outer page's animations are done.
     */
    public void unblockRendering() {
        for (MagazineElement element : mMagazineElements) {
            if (element instanceof MagazineElementPDF) {
                ((MagazineElementPDF) element).startRendering();
            }
        }
        for (MagazineContentBox contentBox : mContentBoxes) {
            contentBox.getObjectsContainer().unblockRendering();
        }
    }

    /**
     * Each PDF element calls this when it has rendered. The counter is capped at
     * mRenderableObjectsCounter, so extra callbacks cannot push it past the total, and progress is
     * reported once all have rendered.
     */
    @Override
    public void objectRendered(MagazineElementPDF pdfElement) {
        if (mRenderedObjectsCounter < mRenderableObjectsCounter) {
            ++mRenderedObjectsCounter;
        }
        if (mRenderableObjectsCounter == mRenderedObjectsCounter) {
            onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());
        }
    }

    /**
     * The first element built shows at once with no animation. Later elements are set to animate
     * and hidden, so they can appear during animateObjects, but only when both magazine and page
     * allow animation; otherwise they are left unchanged.
     */
    private void setMustAnimate(MagazineElement elem) {
        if (mFirstObject) {
            mFirstObject = false;
            elem.setMustAnimate(false);
        } else if ((mMagazineIsAnimated && mPageIsAnimated)) {
            elem.setMustAnimate(true);
            elem.setVisible(false);
        }
    }

    /**
     * Checks each direct box by unique ID and, failing that, its nested boxes, stopping at the
     * first match; false when there are no boxes.
     */
    public boolean containsContentBoxForID(String contentBoxID) {
        boolean contains = false;
        for (MagazineContentBox contentBox : mContentBoxes) {
            if (contentBox.getPageObject().getUniqueID().equals(contentBoxID)) {
                contains = true;
            } else {
                contains = contentBox.containsContentBoxForID(contentBoxID);
            }
            if (contains) break;
        }
        return contains;
    }

    /**
     * Only outer containers reposition. Elements and copies are updated only on Honeycomb (API 11)
     * or later, while content boxes are updated on every version.
     */
    public void updateOriginForConfiguration(Configuration config, DoublePageLayout.DoublePageConfiguration doublePageConfig) {
        if (!mOuterObjects) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for (MagazineElement magazineElement : mMagazineElements) {
                magazineElement.updateOriginForConfiguration(config, doublePageConfig);
            }
            for (MagazineElement magazineElement : mLeftMagazineElements) {
                magazineElement.updateOriginForConfiguration(config, doublePageConfig);
            }
            for (MagazineElement magazineElement : mRightMagazineElements) {
                magazineElement.updateOriginForConfiguration(config, doublePageConfig);
            }
        }
        for (MagazineContentBox contentBox : mContentBoxes) {
            contentBox.updateOriginForConfiguration(config, doublePageConfig);
        }
    }

    /**
     * Repositions only the left copies; needs API 11 or later and an outer container.
     */
    public void updateLeftElementsOriginForConfiguration(Configuration config, DoublePageLayout.DoublePageConfiguration doublePageConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        if (!mOuterObjects) return;
        for (MagazineElement magazineElement : mLeftMagazineElements) {
            magazineElement.updateOriginForConfiguration(config, doublePageConfig);
        }
    }

    /**
     * Repositions only the right copies, under the same API level and outer-container conditions.
     */
    public void updateRightElementsOriginForConfiguration(Configuration config, DoublePageLayout.DoublePageConfiguration doublePageConfig) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        if (!mOuterObjects) return;
        for (MagazineElement magazineElement : mRightMagazineElements) {
            magazineElement.updateOriginForConfiguration(config, doublePageConfig);
        }
    }

    /**
     * A view can have only one parent, so each element is detached from wherever it sits before
     * doAddView re-adds it at its stored z-order.
     */
    public void addElementsToViewGroup() {
        ViewParent parent;
        for (MagazineElement magazineElement : mMagazineElements) {
            parent = magazineElement.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
            doAddView(magazineElement, magazineElement.getZOrder());
        }
    }

    /**
     * Appends elements to the given group in list order. After each element meant to sit below the
     * magazine, the pager is brought to the front to cover it; elements above the magazine follow
     * the MAG entry in list order, so they are added after the pager moves and stay on top of it.
     */
    public void addElementsToViewGroup(ViewGroup viewGroup, View magazinePager) {
        ViewParent parent;
        for (MagazineElement magazineElement : mMagazineElements) {
            parent = magazineElement.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
            viewGroup.addView(magazineElement);
            if (magazinePager != null && !magazineElement.isAboveMagazine()) {
                viewGroup.bringChildToFront(magazinePager);
            }
        }
    }

    /**
     * Re-parents the left copies into the left view at their stored z-order; needs API 11 or
     * later.
     */
    public void addLeftElementsToViewGroup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        ViewParent parent;
        for (MagazineElement magazineElement : mLeftMagazineElements) {
            parent = magazineElement.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
            doAddToLeftView(magazineElement, magazineElement.getZOrder());
        }
    }

    /**
     * Re-parents the right copies into the right view at their stored z-order; needs API 11 or
     * later.
     */
    public void addRightElementsToViewGroup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        ViewParent parent;
        for (MagazineElement magazineElement : mRightMagazineElements) {
            parent = magazineElement.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
            doAddToRightView(magazineElement, magazineElement.getZOrder());
        }
    }

    /**
     * Detaches the main elements from their parents; instanceof also rejects a null parent.
     */
    public void removeElementsFromViewGroup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        ViewParent parent;
        for (MagazineElement magazineElement : mMagazineElements) {
            parent = magazineElement.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
        }
    }

    /**
     * Detaches the right copies first, then the left ones, from whatever parent each has.
     */
    public void removeLeftRightElementsFromViewGroups() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        ViewParent parent;
        for (MagazineElement magazineElement : mRightMagazineElements) {
            parent = magazineElement.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
        }
        for (MagazineElement magazineElement : mLeftMagazineElements) {
            parent = magazineElement.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(magazineElement);
            }
        }
    }

    /**
     * Converts margins to outer coordinates by adding padding before scaling: a left margin of 100
     * with padding 20 at scale 1.5 becomes 180. A top-left pivot makes the scale grow from the
     * margin point, and the scale multiplies the current one, so each call compounds. The layout
     * params must be FrameLayout.LayoutParams or the cast fails.
     */
    public void prepareElementsForOutsidePositioning(float scale, int paddingLeft, int paddingTop) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        FrameLayout.LayoutParams lp;
        for (MagazineElement magazineElement : mMagazineElements) {
            lp = (FrameLayout.LayoutParams) magazineElement.getLayoutParams();
            lp.leftMargin = Math.round((lp.leftMargin + paddingLeft) * scale);
            lp.topMargin = Math.round((lp.topMargin + paddingTop) * scale);
            magazineElement.setPivotX(0);
            magazineElement.setPivotY(0);
            magazineElement.setScaleX(magazineElement.getScaleX() * scale);
            magazineElement.setScaleY(magazineElement.getScaleY() * scale);
        }
    }

    /**
     * Converts to page coordinates by scaling the margin first and then subtracting padding:
     * margin 100, padding 20, scale 1.5 becomes 130. Pivots and compounding scale work as in
     * prepareElementsForOutsidePositioning.
     */
    public void prepareElementsForPagePositioning(float scale, int paddingLeft, int paddingTop) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
        FrameLayout.LayoutParams lp;
        for (MagazineElement magazineElement : mMagazineElements) {
            lp = (FrameLayout.LayoutParams) magazineElement.getLayoutParams();
            lp.leftMargin = Math.round(lp.leftMargin * scale - paddingLeft);
            lp.topMargin = Math.round(lp.topMargin * scale - paddingTop);
            magazineElement.setPivotX(0);
            magazineElement.setPivotY(0);
            magazineElement.setScaleX(magazineElement.getScaleX() * scale);
            magazineElement.setScaleY(magazineElement.getScaleY() * scale);
        }
    }

    /**
     * The context must implement MagazineContainerInterface; the pager index starts at zero, so
     * index 0 is double page 1.
     */
    private int getCurrentDoublePageContainerPageNr() {
        return ((MagazineContainerInterface) doGetContext()).getPagerCurrentItem() + 1;
    }

    // maps this page's number to the number of the double page that shows it
	private int getDoublePageContainerPageNr() {
        // Without the flag, pages group as [1][2,3][4,5], so page p sits on double page p/2 + 1:
        // pages 2 and 3 map to 2, pages 4 and 5 to 3. With the flag, they group as [1,2][3,4], so
        // pages 3 and 4 map to 2 and page 5 to 3.
        boolean startsWith2Pages = ((MagazineContainerInterface) doGetContext()).getMagazineContent().getSettings().startsWith2Pages();
        // Reads mPage, so it needs a page to be set; init calls it only after its null check.
        int pageNumber = mPage.getPageNumber();
        int doublePageContainerPageNr;
        if (pageNumber == 1) {
            doublePageContainerPageNr = 1;
        } else if (startsWith2Pages) {
            doublePageContainerPageNr = mPage.getPageNumber() - pageNumber / 2;
        } else {
            doublePageContainerPageNr = pageNumber / 2 + 1;
        }
		return doublePageContainerPageNr;
	}

    /**
     * Looks only at direct content boxes, unlike containsContentBoxForID, and returns the first
     * match or null.
     */
    private MagazineContentBox findContentBoxForID(String contentBoxID) {
        MagazineContentBox foundContentBox = null;
        for (MagazineContentBox contentBox : mContentBoxes) {
            if (contentBox.getPageObject().getUniqueID().equals(contentBoxID)) {
                foundContentBox = contentBox;
                break;
            }
        }
        return foundContentBox;
    }

    /**
     * Context used to build elements, send and register broadcasts and reach the pager; callers
     * cast it to MagazineContainerInterface.
     */
    protected abstract Context doGetContext();

    /**
     * Progress total: loadable elements, autostart boxes and PDF renders. Two images, one PDF and
     * one autostart box give 3 + 1 + 1 = 5, since the PDF counts as both loadable and renderable.
     */
    private int getLoadableObjectsCount() {
        return mLoadableObjectsCounter + mAutostartContentBoxesCounter + mRenderableObjectsCounter;
    }

    /**
     * Matching progress count: loaded elements, opened boxes and rendered PDFs. For the page
     * above, three loaded elements, the open box and the rendered PDF give 5 of 5.
     */
    private int getLoadedObjectsCount() {
        return mObjectsLoadedCounter + mContentBoxesOpenedCounter + mRenderedObjectsCounter;
    }

    /**
     * When true, objectAnimated does not release PDF rendering itself.
     */
    protected abstract boolean doIsContentBoxContainer();

    protected abstract void doSetBackgroundColor(int pageColor);

    protected abstract void doAddView(View child, int index);

    protected abstract void doRemoveView(View child);

    protected abstract void doAddToLeftView(View child, int index);

    protected abstract void doAddToRightView(View child, int index);

    /**
     * Receives the loaded and loadable totals after each load, render or box opening.
     */
    protected abstract void onPageObjectLoaded(int loadedObjectsCount, int loadableObjectsCount);



    /**
     * Receives dispatcher broadcasts while load has it registered; each handler acts only on boxes
     * in mContentBoxes.
     */
    private class ContentBoxBroadcastHandler extends ContentBoxBroadcastReceiver {

        /**
         * Holds the ID of a box that is still opening, so a closed broadcast for that same box
         * does not remove its view, unless a close has ended that opening.
         */
        private String mOpeningContentBox = null;

        /**
         * If the box belongs here and open reports success, its ID is recorded as opening and its
         * view is added at its z-order.
         */
        @Override
        protected void onOpenContentBox(String contentBoxID, boolean animated) {
            MagazineContentBox contentBox = findContentBoxForID(contentBoxID);
            if (contentBox != null && contentBox.open(animated)) {
                Log.d(LOG_TAG, String.format(Locale.US, "open content box: %s", contentBoxID));
                mOpeningContentBox = contentBoxID;
                doAddView(contentBox, contentBox.getZOrder());
            }
        }

        /**
         * Counts the box as opened for progress and as a finished animation, matching the
         * autostart counts added in init and load; every box of this container that finishes
         * opening raises both counts.
         */
        @Override
        protected void onContentBoxOpened(String contentBoxID) {
            mOpeningContentBox = null;
            MagazineContentBox contentBox = findContentBoxForID(contentBoxID);
            if (contentBox != null) {
                ++mContentBoxesOpenedCounter;
                onPageObjectLoaded(getLoadedObjectsCount(), getLoadableObjectsCount());
                objectAnimated(null);
            }
        }

        /**
         * Closing only starts here; the view is removed later in onContentBoxClosed.
         */
        @Override
        protected void onCloseContentBox(String contentBoxID, boolean animated) {
            MagazineContentBox contentBox = findContentBoxForID(contentBoxID);
            if (contentBox != null) {
                contentBox.close(animated);
            }
        }

        /**
         * The view stays only when this box is still the one opening and reports itself open; any
         * other closed box is removed.
         */
        @Override
        protected void onContentBoxClosed(String contentBoxID) {
            MagazineContentBox contentBox = findContentBoxForID(contentBoxID);
            if (contentBox != null && (!contentBoxID.equals(mOpeningContentBox) || !contentBox.isOpen())) {
                doRemoveView(contentBox);
            }
        }

        /**
         * Closes every other box unless it is marked to remain open or holds the target box among
         * its nested boxes, so boxes enclosing the target stay open.
         */
        @Override
        protected void onCloseAllContentBoxExceptID(String contentBoxID, boolean animated) {
            for (MagazineContentBox contentBox : mContentBoxes) {
                MagazinePageObject pageObject = contentBox.getPageObject();
                if (!pageObject.getUniqueID().equals(contentBoxID)) {
                    if (!pageObject.getRemainOpen()) {
                        if (!contentBox.containsContentBoxForID(contentBoxID)) {
                            contentBox.close(animated);
                        }
                    }
                }
            }
        }

    }

    /**
     * Told each time the page's elements finish loading, before animations are scheduled or
     * started.
     */
    public interface MagazineObjectsContainerListener {
        void onPageObjectsLoaded();
    }

    /**
     * Lifecycle methods offered by object containers; the abstract class declares matching public
     * methods but does not implement this interface itself.
     */
    public interface MagazineObjectsContainerInterface {
        void init(int side, MagazineSettings.AnimationType aType);

        void load();

        void unload();

        void preload();

        void setElementsVisible(boolean visibility);

        MagazinePageObject getPageObject();

        void setPage(MagazinePage page);

        MagazinePage getPage();

        ArrayList<MagazineContentBox> getContentBoxes();

        boolean containsContentBoxForID(String contentBoxID);
    }

}
