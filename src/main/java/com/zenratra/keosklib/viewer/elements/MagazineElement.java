package com.zenratra.keosklib.viewer.elements;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineObjectEventInterface;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxBroadcastReceiver;
import com.zenratra.keosklib.viewer.contentbox.ContentBoxDispatcher;
import com.zenratra.keosklib.viewer.elements.effect.MagazineElementEffectAnimation;
import com.zenratra.keosklib.viewer.gallery.MagazineGalleryActivity;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.util.VisibilityChangeListener;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * This abstract class is the parent for all magazine elements
 * like Video and Image.
 * 
 * Animation: When the object is marked as animated (see setMustAnimate), 
 *            animateObject loads the animation for the given animation type
 *            (e.g. Fade) from the resource folder and starts it.
 */
public abstract class MagazineElement extends ZoomContentFrameLayout implements VisibilityChangeListener {
	
	private static final String LOG_TAG = MagazineElement.class.getSimpleName();
    public static final int OBJECT_ANIMATION_DELAY_INTERVAL = 200;
    private static final int OBJECT_ANIMATION_DURATION = 500;
	
	// for loading an element on background thread
    protected LoadManager.LoadManagerTask mLoadTask;
    protected LoadManager.LoadManagerTask mPreloadTask;
	protected boolean mVisible = false;		  			// true if the page is viewed
	protected boolean mMustAnimate = false;					// true if this object must animate
	protected File mDestinationDir = null;
    protected MagazinePageObject mPageObject;
    protected int mZOrder;
    protected boolean mLoaded = false;
    protected boolean mPreloaded = false;
    protected MagazineObjectEventInterface mObjectLoadedListener;
    protected final FileDownloader mFileDownloader; // downloads files from the web
    	
    protected boolean mOuterElement;					// true if this element is part of an outer pager fragment
    protected MagazineObjectsContainerAbstract mMagazineObjectsContainerParent;		// parent container, e.g. used to close the content box this element lives in
    protected boolean mAboveMagazine;              // true if this object is drawn above the underlying magazine
    private boolean mObjectVisibility;
    private boolean mContentBoxOpened;
    private ProgressBar mContentBoxLoadProgressBar;
    private ContentBoxBroadcastHandler mContentBoxBroadcastHandler;

    private final static int PROGRESS_BAR_PIXEL_WIDTH = 25;
    private final static int PROGRESS_BAR_PIXEL_HEIGHT = 25;

    /**
     * Creates a new magazine object representation.
     * @param context   Activity
     */
    @SuppressWarnings("unused")
	public MagazineElement(Context context) {
        super(context);

        // element can only be used if container has the correct interface
        if(!(context instanceof MagazineContainerInterface)) {
            // Every later cast of getContext() to MagazineContainerInterface relies on this check,
            // so construction fails early instead of at the first tap or layout update.
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }

        // Starts with a no-op listener so callbacks can be invoked without null checks until a
        // real listener is set.
        mObjectLoadedListener = new DummyObjectLoadedListener();
        mFileDownloader = new FileDownloader();

        try {
            // Builds the per-magazine folder from the magazine id with a trailing separator. If
            // media is not mounted, the exception is only printed and mDestinationDir stays null,
            // so subclasses must handle a null destination.
            this.mDestinationDir = Paths.createFolder(Paths.getPath(getContext(), Paths.PathType.MAGAZINE, String.valueOf(((MagazineContainerInterface)getContext()).getMagazineContent().getMagId())) + File.separator);
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new magazine object representation.
     * @param context           Activity
     * @param pageObject        represents this object; e.g. holds the cp position, size, etc.
     * @param container         optional parent of this MagazineObject. If this object is loaded
     *                          inside a MagazineObject (e.g. PDF), then this is a reference to
     *                          this PDF.
     * @param isOuterElement    whether it is an element that is currently inside an outer page view
     * @param handleTouch       false if touch handling should be delegated to a parent object
     * @param isAboveMagazine   whether this object is drawn above the underlying magazine
     */
    public MagazineElement(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract container, boolean isOuterElement, boolean handleTouch, boolean isAboveMagazine) {
        this(context);

        this.mPageObject = pageObject;
        this.mOuterElement = isOuterElement;
        this.mMagazineObjectsContainerParent = container;
        this.mAboveMagazine = isAboveMagazine;
        // pageObject must not be null; it is dereferenced here and in most methods.
        this.mMustAnimate = pageObject.isAnimated();

        if(handleTouch) {
            this.setOnTouchListener(new TouchListener());	// listen for tab
        }

        // The progress bar and broadcast handler exist only for run-item elements. Every other
        // path checks mContentBoxLoadProgressBar for null before touching them.
        if(mPageObject.getRunItem() != null) {
            mContentBoxOpened = false;
            mContentBoxBroadcastHandler = new ContentBoxBroadcastHandler();
            mContentBoxLoadProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = PROGRESS_BAR_PIXEL_WIDTH;
            layoutParams.height = PROGRESS_BAR_PIXEL_HEIGHT;
            layoutParams.gravity = Gravity.CENTER;
            mContentBoxLoadProgressBar.setLayoutParams(layoutParams);
        }
    }

    // ========================================

    /**
     * Returns the page object associated with this magazine object.
     *
     * @return the PageObject
     */
    public MagazinePageObject getPageObject() { return this.mPageObject; }

    public void setPageObject(MagazinePageObject pageObject) { this.mPageObject = pageObject; }

    /**
     * Returns the z order for this magazine object.
     * @return z order
     */
    public int getZOrder() { return this.mZOrder; }

    public void setZOrder(int zOrder) { this.mZOrder = zOrder; }

    /**
     * Load the magazine object.
     */
    public void load() {
    	// accepted either when not an outer element or on API level 11 and above
    	if((!this.mOuterElement || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !this.mLoaded) { 
    		// The flag is set before loadContent runs, so a re-entrant or repeated call does not
    		// load twice. Outer elements below API 11 never load.
    		this.mLoaded = true;
            loadContent();
     	}
    }

    /**
     * Preload the magazine object.
     */
    public void preload() {
    	// accepted either when not an outer element or on API level 11 and above
    	if((!this.mOuterElement || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !this.mPreloaded) {
    		this.mPreloaded = true;
    		preloadContent();
    	}
    }
    
    /**
     * Unload the magazine object.
     */
    public void unload() {
    	// only unload objects in the main magazine, outer elements are unloaded when they are removed from the pager
    	if(!this.mOuterElement && (this.mLoaded || this.mPreloaded)) {
    		// Both flags are cleared so a later load() or preload() runs again. Outer elements are
    		// skipped here and go through unloadOutsideObjects instead.
    		this.mLoaded = false;
    		this.mPreloaded = false;
            unloadContent();
    	}
    }
    
    /**
     * Unload the outside visible magazine object.
     */
    public void unloadOutsideObjects() {
    	// only on API level 11 and above and only if something was loaded
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (this.mLoaded || this.mPreloaded)) {
    		this.mLoaded = false;
    		this.mPreloaded = false;
            // Visibility is reset directly rather than through setVisible, because setVisible
            // ignores hide requests for outer elements; what it does on a hide for the content
            // box progress is done here as well.
            this.mVisible = false;
            onVisibilityChanged(false);
            if(this.mContentBoxLoadProgressBar != null) {
                ContentBoxDispatcher.unregisterBroadcastReceiver(getContext(), mContentBoxBroadcastHandler);
                removeView(this.mContentBoxLoadProgressBar);
                mContentBoxOpened = false;
            }
            unloadOuterElementContent();
    	}
    }

    /**
     * Set the visibility of this object.
     */
    public void setVisible(boolean visible) {

    	// accepted either when not an outer element or when shown on API level 11 and above
    	if(!this.mOuterElement || (visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            // onVisibilityChanged fires only on a real change, but the rest of this block runs on
            // every accepted call.
            if(this.mVisible != visible) {
                this.mVisible = visible;
                onVisibilityChanged(visible);
            }
            mObjectVisibility = visible;

            // Animated objects are parked INVISIBLE here. animateObject only starts its animation
            // while the view is still INVISIBLE.
            if(mMustAnimate) {
                setVisibility(View.INVISIBLE);
                hideChildren();
            }

            // handle progress bar showing that we load the content box
            if(this.mContentBoxLoadProgressBar != null) {
                if(!visible) {
                    // The receiver is registered while visible and unregistered when hidden. A
                    // hidden element also drops its progress bar and forgets an open content box.
                    ContentBoxDispatcher.unregisterBroadcastReceiver(getContext(), mContentBoxBroadcastHandler);
                    removeView(this.mContentBoxLoadProgressBar);
                    mContentBoxOpened = false;
                }
                else {
                    ContentBoxDispatcher.registerBroadcastReceiver(getContext(), mContentBoxBroadcastHandler);
                }
            }
    	}
    }
    
    /**
     * Method to set whether this object needs an animation.
     * @param mustAnimate
     */
    public void setMustAnimate(boolean mustAnimate) { this.mMustAnimate = mustAnimate; }
    
    /**
     * Method to check whether this objects must animate.
     * @return
     */
    public boolean getMustAnimate() { return this.mMustAnimate; }

    /**
     * Returns whether this object should be drawn above the underlying
     * magazine.
     * @return  true if above, false if below
     */
    public boolean isAboveMagazine() {
        return this.mAboveMagazine;
    }

    /**
     * Sets the alpha value of this object on pre honeycomb devices.
     * @param alpha
     */
    protected abstract void setAlphaPreHoneycomb(float alpha);

    /**
     * Sets the alpha value for the graphics (only for API >= 11!).
     * @param alpha      A value between 0 (transparent) and 1 (visible)
     * @return  true if the attribute was set, false if not
     */
    @SuppressLint("NewApi")
	protected boolean setAlphaHoneycomb(float alpha) {
    	boolean result = false;

    	if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    		// The value given is used, as on the pre-Honeycomb path; callers pass the page object's
    		// 0 to 100 alpha divided by 100, so 50 becomes 0.5.
    		setAlpha(alpha);
    		result = true;
    	}

        return result;
    }

    /**
     * Updates the origin of this object based on the page that is currently viewed.
     * Only applies to outer elements on API level 11 and above.
     *
     * @param newConfig             current configuration of the device; its orientation is used
     * @param doublePageConfig      current page layout (double, single page)
     */
    public void updateOriginForConfiguration(Configuration newConfig, DoublePageLayout.DoublePageConfiguration doublePageConfig) {

    	// Only outer elements on API 11 and above are moved; all others keep their layout.
    	if(this.mOuterElement && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		
	    	int newX = (int) getPageObject().getX();
	    	int newY = (int) getPageObject().getY();
	    	
	    	MagazineContent magContent = ((MagazineContainerInterface) getContext()).getMagazineContent();
	    	
	    	// Example: with page x=100, y=50, page width 768 and height 1024 in landscape, the
	    	// result is leftMargin=868 and topMargin=562. In portrait, the width is added only for
	    	// TWO_PAGES and LEFT_PAGE_ONLY.
	    	newY += magContent.getSettings().getPageHeight() / 2;
	    	
	    	// adapt the origin to the orientation and the page layout
	    	switch (newConfig.orientation) {
	    		case Configuration.ORIENTATION_LANDSCAPE:
	    			newX += magContent.getSettings().getPageWidth();
	    			break;
	    		case Configuration.ORIENTATION_PORTRAIT:
	
	    			switch (doublePageConfig) {
	    				case TWO_PAGES:
	    				case LEFT_PAGE_ONLY:
	    					newX += magContent.getSettings().getPageWidth();
	    					break;
	    					
	    				default:
	    					break;
	    			}
	    			break;
	    		default:
	    			break;
	    	}
	    	
			// Assumes layout params of type FrameLayout.LayoutParams are already set on this view.
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)this.getLayoutParams();
			
			layout.leftMargin = newX;
			layout.topMargin = newY;

			setLayoutParams(layout);
    	}
    }

    /**
     * Do additional initialization when element is loaded.
     */
    protected abstract void loadContent();

    /**
     * Do additional initialization when element is preloaded.
     */
    protected abstract void preloadContent();
    
    /**
     * Unload the magazine content.
     */
    protected abstract void unloadContent();
    
    /**
     * Unload the outer element content.
     */
    protected abstract void unloadOuterElementContent();

    // ========================================
    
    /**
     * Called when tab was detected on this magazine object.
     * @return  true if the touch was consumed, false if not.
     */
	@SuppressWarnings("deprecation")
	protected boolean onHandleTouch() {
		boolean touchHandled = false;

		// ==== URL ====
		String url = this.mPageObject.getLink();
	
		// The branches are exclusive in this order: link, gallery, goto page, run item. A
		// non-empty link with a scheme other than http or mailto consumes nothing and blocks the
		// later branches.
		if (url != null && !"".equals(url)) {
	
			if (url.startsWith("http") || url.startsWith("mailto")) {
				// open browser
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					
					try {
						// The link is UTF-8 decoded before parsing, so "%20" becomes a space.
						// Statistics still receive the undecoded string.
						intent.setData(Uri.parse(URLDecoder.decode(url, "UTF-8"))); // need to UTF-8 decode url!
						getContext().startActivity(intent);

                        // keep track of link open
                        MagazineContent content = ((MagazineContainerInterface)getContext()).getMagazineContent();
                        boolean isForSale = ((MagazineContainerInterface)getContext()).getIsForSale();
                        Statistics.getInstance().magazineLinkOpenedEvent(getContext(), content.getMagId(), String.valueOf(content.getOwnerId()), isForSale, url);
                        // Set only after the activity started. If no activity can handle the
                        // intent, the touch stays unhandled.
                        touchHandled = true;

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				} catch (ActivityNotFoundException e) {
					// ignore
				}
			}
			
		}
		else if (this.mPageObject.isGallery()) {

            // open gallery activity
			if(this.mPageObject.getGalleryImageList() != null) {
                // get id and owner id for intent
                String magId = ((MagazineContainerInterface) getContext()).getMagazineContent().getMagId();
                int ownerId = ((MagazineContainerInterface) getContext()).getMagazineContent().getOwnerId();

                Intent galleryIntent = new Intent(getContext(), MagazineGalleryActivity.class);
                Bundle galleryBundle = new Bundle();
                galleryBundle.putString(MagazineGalleryActivity.MAGAZINE_ID_TAG, magId);
                galleryBundle.putInt(MagazineGalleryActivity.MAGAZINE_OWNER_TAG, ownerId);
                // The list is passed as Serializable, so its runtime type must implement
                // Serializable or this cast fails.
                galleryBundle.putSerializable(MagazineGalleryActivity.GALLERY_OBJECT_LIST_TAG, (Serializable) this.mPageObject.getGalleryImageList());
                galleryIntent.putExtras(galleryBundle);

                getContext().startActivity(galleryIntent);

                touchHandled = true;
			}
		}
		// ==== GOTO DOUBLE PAGE ====
		else if (this.mPageObject.getGotoDoublePage() > 0) {
			((MagazineContainerInterface) getContext()).jumpToPage(this.mPageObject.getGotoDoublePage() - 1);
            touchHandled = true;
		}
        else if(this.mPageObject.getRunItem() != null) {

            // While a content box opened by this element is showing, further taps are not consumed
            // and do not reopen it.
            if(!mContentBoxOpened) {
                // Adding a view that already has a parent throws, so the progress bar is added
                // only once until it is removed again.
                if(this.mContentBoxLoadProgressBar.getParent() == null) {
                    addView(this.mContentBoxLoadProgressBar);
                }

                // special case: close the content box this element is part of
                if("-1".equals(this.mPageObject.getRunItem())) {
                    MagazinePageObject parentPageObject = mMagazineObjectsContainerParent.getPageObject();

                    if(parentPageObject != null && parentPageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                        ContentBoxDispatcher.closeContentBox(getContext(), parentPageObject.getUniqueID(), true);
                    }
                }
                else {
                    ContentBoxDispatcher.openContentBox(getContext(), this.mPageObject.getRunItem(), true, true);
                }

                touchHandled = true;
            }
        }
		return touchHandled;
	}

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);

        // for content box: set layout of progress bar to be at the center and the progress bar size
        if(mContentBoxLoadProgressBar != null) {
            int progressBarWidth = PROGRESS_BAR_PIXEL_WIDTH;
            int progressBarHeight = PROGRESS_BAR_PIXEL_HEIGHT;

            // Non-positive sizes such as WRAP_CONTENT or MATCH_PARENT keep the default 25x25.
            // Example: a 20x40 element gives a 20x20 bar, and a 100x100 element gives 25x25.
            if(layoutParams.width > 0 && layoutParams.height > 0) {

                progressBarHeight = Math.min(layoutParams.width, PROGRESS_BAR_PIXEL_WIDTH);
                progressBarHeight = Math.min(layoutParams.height, progressBarHeight);
                progressBarWidth = Math.min(progressBarWidth, progressBarHeight);
                // make square
                progressBarHeight = progressBarWidth;
            }

            FrameLayout.LayoutParams progressBarLayoutParams = (FrameLayout.LayoutParams)mContentBoxLoadProgressBar.getLayoutParams();
            progressBarLayoutParams.width = progressBarWidth;
            progressBarLayoutParams.height = progressBarHeight;
            this.mContentBoxLoadProgressBar.setLayoutParams(progressBarLayoutParams);
        }
    }

    /**
	 * Makes all child elements invisible.
	 */
	private void hideChildren() {
		for(int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Makes all child elements visible.
	 */
	private void showChildren() {
		for(int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
	}

    /**
     * This method animates this object when needed. If the object does not need
     * an animation (or no animation is available for the type), the listener is
     * notified right away through objectAnimated().
     *
     * @param animationType     the animation type that should be used
     * @param originDirection   the origin direction from the page start (left = -1, right = +1)
     * @param animationDelay    the delay to start the animation in miliseconds
     */
	public void animateObject(MagazineSettings.AnimationType animationType, final int originDirection, int animationDelay) {

        // Each call must end in objectAnimated on the listener so the animation token is released.
        // NONE, default and non-animated objects release it at once; MOVE and FADE release it when
        // the animation ends, or at once when it cannot start.
        if(this.mMustAnimate) {
            Animation objectAnimation = null;
			
			// animation listener that restores the view after the animation is completed
			final Animation.AnimationListener animListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// After the animation, the element is made VISIBLE before the effect starts
					// and before the listener is told.
					clearAnimation();					
					setVisibility(View.VISIBLE);

					// start the effect set for this object once the animation is over
                    MagazineElementEffectAnimation.setAnimationEffect(MagazineElement.this, mPageObject.getEffectType());

					mObjectLoadedListener.objectAnimated(MagazineElement.this);
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationStart(Animation animation) { }
			};

            switch(animationType) {

                case MOVE:
                    // Only -1 slides in from the left; any other value, including 0, slides from
                    // the right.
                    if(originDirection == -1) {
                        objectAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.object_from_left);
                    }
                    else {
                        objectAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.object_from_right);
                    }
                    break;

                case FADE:
                    objectAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                    break;

                case NONE:
                    // no token, animation finished
                    mObjectLoadedListener.objectAnimated(this);
                    break;

                default:
                    // call the object loaded method so that the animation token is released for other objects
                    mObjectLoadedListener.objectAnimated(this);
                    break;
            }

        	// The animation starts only if setVisible(true) was last applied and the view is still
        	// INVISIBLE from that call.
        	if(objectAnimation != null && this.mObjectVisibility && getVisibility() == View.INVISIBLE) {
        		// The delay is in milliseconds before the fixed 500 ms run starts.
        		objectAnimation.setStartOffset(animationDelay);
        		objectAnimation.setDuration(OBJECT_ANIMATION_DURATION);

        		objectAnimation.setAnimationListener(animListener);

        		startAnimation(objectAnimation);
        		// The children were hidden in setVisible and are shown again once the animation is
        		// running.
        		showChildren();
        	}
        	else if(objectAnimation != null) {
        		// the animation does not start, so the token is released for other objects now
        		mObjectLoadedListener.objectAnimated(this);
        	}
        }
        else {
            // object does not need animation wait - notify parent
            mObjectLoadedListener.objectAnimated(this);
        }
    }

    /**
     * Set the listener for the page objects.
     *
     * @param listener  to be notified when objects were loaded.
     */
    public void setObjectLoadedListener(MagazineObjectEventInterface listener) {
        // Must not be null: this replaces the no-op listener, and callbacks are made without null
        // checks.
        this.mObjectLoadedListener = listener;
    }

    /**
     * Sets the alpha value for the graphics. Uses the {@link #setAlphaHoneycomb} for Honeycomb and better or the
     * {@link #setAlphaPreHoneycomb} for API below Honeycomb.
     *
     * @param alpha      A value between 0 (transparent) and 1 (visible).
     */
    protected void setAlphaValue(float alpha) {

        // set alpha value to resulting image using the fastest available method
        if(!setAlphaHoneycomb(alpha)) {
            setAlphaPreHoneycomb(alpha);
        }
    }

    /**
     * Implementation of the page object loaded listener that is used if the real listener is not set
     * so that the listener is never null.
     */
    private class DummyObjectLoadedListener implements MagazineObjectEventInterface {

        @Override
        public void objectLoaded(MagazineElement pageObjectView) {
            // empty listener!
        }

        @Override
        public void objectAnimated(MagazineElement pageObjectView) {
            // empty listener!
        }

        @Override
        public void objectRendered(MagazineElementPDF view) {
            // empty listener!
        }
    }
    // ========================================
    
	private class TouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
            // NOTE: return false, so that other touch handlers can handle a touch event
            boolean touchHandled = false;
            // Only ACTION_DOWN is acted on. Returning false there means this view receives no
            // further events of that gesture, leaving them to other handlers.
            switch(event.getAction()) {
                
                case MotionEvent.ACTION_DOWN:
                    touchHandled = onHandleTouch();
                    break;
            }
            
            return touchHandled;
		}

	}

    private class ContentBoxBroadcastHandler extends ContentBoxBroadcastReceiver {

        @Override
        protected void onOpenContentBox(String contentBoxID, boolean animated) {} // not interested

        @Override
        protected void onContentBoxOpened(String contentBoxID) {

            // Broadcasts cover all content boxes, so only the one matching this element's run item
            // clears the progress bar.
            if(mPageObject.getRunItem() != null && mPageObject.getRunItem().equals(contentBoxID)) {
                Log.d(LOG_TAG, String.format(Locale.US, "%s: content box opened: %s", mPageObject.getFileName(), contentBoxID));

                removeView(mContentBoxLoadProgressBar);
                mContentBoxOpened = true;
            }
        }

        @Override
        protected void onCloseContentBox(String contentBoxID, boolean animated) {} // not interested

        @Override
        protected void onContentBoxClosed(String contentBoxID) {
            // Logged for every closed box; state changes only for this element's run item.
            Log.d(LOG_TAG, String.format(Locale.US, "%s: content box closed: %s", mPageObject.getFileName(), contentBoxID));

            if(mPageObject.getRunItem() != null && mPageObject.getRunItem().equals(contentBoxID)) {

                removeView(mContentBoxLoadProgressBar);
                mContentBoxOpened = false;
            }
        }

        @Override
        protected void onCloseAllContentBoxExceptID(String contentBoxID, boolean animated) {} // not interested
    }
}
