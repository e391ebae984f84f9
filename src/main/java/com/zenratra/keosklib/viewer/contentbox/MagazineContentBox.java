package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazinePageView;

/**
 * A magazine content box is either attached to a magazine page or to the entire container.
 * It is rendered as a {@code MagazinePageView}.
 * The content box may be closed on tap, it may show a close button.
 */
public class MagazineContentBox extends MagazinePageView {
    // True if this content box was opened with animation
    private boolean mOpenAnimated = true;
    // True if this box was opened, false if it was closed
    private boolean mIsOpen;
    // Optional close button
    private ContentBoxCloseButton mCloseButton;
    // True if this content box was created for the container, false if it was created for a page
    private boolean mOuterContentBox;
    // z order of the content box
    private int mZOrder;

    /**
     * Create a content box for a magazine and its configuration data
     * @param context Context implementing {@code MagazineContainerInterface}
     * @param openingObject magazine page object configuration of the content box
     * @param outerContentBox True if this content box is positioned relative to the entire container,
     *                        false if it belongs to a magazine page
     */
    public MagazineContentBox(Context context, MagazinePageObject openingObject, boolean outerContentBox) {
        super(context, openingObject);

        int contentBoxX = (int)openingObject.getX();
        int contentBoxY = (int)openingObject.getY();

        /*
         * Handle outer content boxes: One has to add the page width / height to
         * the x / y position and additionally it has to be positioned 1/2 page
         * height lower to fit in one of the two visible pages
         */
        if (outerContentBox) {
            // The context must implement MagazineContainerInterface, otherwise this cast throws.
            MagazineContainerInterface container = (MagazineContainerInterface)context;
            MagazineContent magContent = container.getMagazineContent();

            // Outer boxes are placed relative to the whole container. For example, with a 768x1024
            // page, an object at (10, 20) ends up at (778, 532).
            contentBoxX += magContent.getSettings().getPageWidth();
            contentBoxY += magContent.getSettings().getPageHeight()/2;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                ((int)(openingObject.getWidth()), (int)(openingObject.getHeight()));
        lp.leftMargin = contentBoxX;
        lp.topMargin = contentBoxY;
        lp.gravity = Gravity.TOP;
        this.setLayoutParams(lp);

        mIsOpen = false;
        mOuterContentBox = outerContentBox;

        // Wrap a content box around a page instance
        MagazinePage contentBoxPage = new MagazinePage(0);
        contentBoxPage.setObjectList(openingObject.getObjectList());
        setPage(contentBoxPage);

        // Without a transition the box opens and closes at once.
        if (openingObject.getTransition() != null) {
            setAnimationType(openingObject.getTransition(), openingObject.getDirection());
        }

        // This view must handle its clicks
        setOnTouchListener(new TouchListener());

        // We might create a close button for the content box. The close button is always positioned
        // at the top right corner of the content box.
        if (openingObject.getShowCloseButton()) {
            MagazinePageObject closeConfig = new MagazinePageObject();
            closeConfig.setRunItem("-1");
            mCloseButton = new ContentBoxCloseButton(this.getContext(), closeConfig, getObjectsContainer());
            // The 15x15 button sits at the top right corner: its left margin is the box width
            // minus the button width.
            lp = new FrameLayout.LayoutParams(15, 15);
            lp.gravity = Gravity.TOP;
            lp.leftMargin = (int)(openingObject.getWidth()-15);
            lp.topMargin = 0;
            mCloseButton.setLayoutParams(lp);
        }
    }

    // Get the content box's z order
    public int getZOrder() {
        return mZOrder;
    }

    // Set the content box's z order
    public void setZOrder(int zOrder) {
        mZOrder = zOrder;
    }

    // Return true if this content box is open, false if it was closed
    public boolean isOpen() { return mIsOpen; }

    @Override
    /**
     * Background color is set by the content box object's color with alpha.
     */
    public void init(int side, MagazineSettings.AnimationType transition) {
        super.init(side, transition);

        // The box color is applied after super.init, so it is the last background set.
        setBackgroundColor(getPageObject().getColorWithAlpha());
    }

    /**
     * Start to display the content box and all its elements.
     * @param animated true if open should be called with animation
     * @return True if this content box was not already open and could
     * be opened
     */
    public boolean open(boolean animated) {
        boolean retVal = false;
        if (!mIsOpen) {
            mIsOpen = true;
            mOpenAnimated = animated;

            /*
             * Mark the content box as invisible until all page objects have been loaded.
             */
            setVisibility(View.INVISIBLE);

            // Each open resets the view without a page transition. The box's own open animation
            // starts later, from onPageObjectsLoaded.
            init(0, MagazineSettings.AnimationType.NONE);

            if (mCloseButton != null) {
                // On a reopen the button is still attached from the previous open. Adding a view
                // that already has a parent throws, so it is only added once.
                if (mCloseButton.getParent() == null) {
                    this.addView(mCloseButton);
                }

                mCloseButton.preload();
                mCloseButton.load();
            }

            preload();
            load();
            setElementsVisible(true);

            retVal = true;
        }

        return retVal;
    }

    /**
     * Start the process of closing the content box
     * @param animated true if animation should be started
     * @return True if the content box was open and will be closed.
     */
    public boolean close(boolean animated) {
        boolean retVal = false;
        if (mIsOpen) {
            if (animated) {
                startCloseContentBoxAnimation();
            } else {
                // Without animation, the close cleanup runs synchronously inside this call.
                onAnimationFinished(false);
            }
            retVal = true;
        }

        return retVal;
    }

    /**
     * Set the content box to its initial left, top position depending on the
     * configuration (LANDSCAPE, PORTAIT) and the number of rendered pages.
     */
    public void updateOriginForConfiguration(Configuration newConfiguration, DoublePageLayout.DoublePageConfiguration doublePageConfiguration) {
        if (mOuterContentBox) {
            int contentBoxX = (int)getPageObject().getX();
            int contentBoxY = (int)getPageObject().getY();

            MagazineContainerInterface container = (MagazineContainerInterface)getContext();
            MagazineContent magContent = container.getMagazineContent();
            contentBoxY += magContent.getSettings().getPageHeight()/2;


            // Every orientation gets the half page height shift on y. The x shift of one page
            // width applies in landscape, and in portrait only for LEFT_PAGE_ONLY and TWO_PAGES.
            // Any other double page configuration keeps the configured x.
            switch (newConfiguration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    switch (doublePageConfiguration) {
                        case LEFT_PAGE_ONLY:
                        case TWO_PAGES:
                            // Portrait mode with the left page or two pages: shift by one page width
                            contentBoxX += magContent.getSettings().getPageWidth();
                            break;
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    contentBoxX += magContent.getSettings().getPageWidth();
                    break;
            }

            // The existing params are changed in place. They are passed back to setLayoutParams so
            // the new margins trigger a layout pass.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
            lp.leftMargin = contentBoxX;
            lp.topMargin = contentBoxY;
            setLayoutParams(lp);
        }
    }

    @Override
    /**
     * Called when all elements of this content box are loaded and ready for being rendered.
     */
    public void onPageObjectsLoaded() {
        // A load that finishes after the box was closed must not show it again or start the open
        // animation.
        if (mIsOpen) {
            setVisibility(View.VISIBLE);

            if (mOpenAnimated) {
                startOpenContentBoxAnimation();
            } else {
                onAnimationFinished(true);
            }
        }
    }

    @Override
    /**
     * Called when the show/hide animation has finished. directionIn is false if the
     * content box was closed. it is true if the content box was opened.
     */
    protected void onAnimationFinished(boolean directionIn) {
        super.onAnimationFinished(directionIn);

        // An open transition that ends after the box was closed without one opens nothing.
        if (directionIn && mIsOpen) {
            // Let the content box dispatcher know that this content box is now fully opened
            ContentBoxDispatcher.contentBoxOpened(this.getContext(), getPageObject().getUniqueID());
            // Open content boxes which are flagged to start with their container
            for (MagazineContentBox contentBoxWithStartCondition : getContentBoxes()) {
                MagazinePageObject config = contentBoxWithStartCondition.getPageObject();
                if (contentBoxWithStartCondition.getPageObject().getStartWithContainer()) {
                    ContentBoxDispatcher.openContentBox(this.getContext(), config.getUniqueID(), true, false);
                }
            }

            // Make sure all elements of the magazine will also be rendered
            getObjectsContainer().unblockRendering();
        } else if (!directionIn) {
            // Remove all content from the content box but keep it in the view hierarchy

            setElementsVisible(false);
            unload();
            if (mCloseButton != null) {
                mCloseButton.unload();
            }

            // Cleared only here, once closing has finished, so the box still reports open while
            // its close animation runs. It is set before the dispatcher is notified, so anything
            // reacting to that notification already sees the box as closed.
            mIsOpen = false;
            // Let the content box dispatcher know that this content box is now fully closed
            ContentBoxDispatcher.contentBoxClosed(getContext(), getPageObject().getUniqueID());
        }
    }

    @Override
    protected boolean isContentBox() {
        return true;
    }

    @Override
    protected int getParentHeight() {
        // Both inner and outer boxes measure against the page size from the settings, not the size
        // of the actual parent view.
        MagazineContainerInterface container = (MagazineContainerInterface)getContext();
        MagazineContent magContent = container.getMagazineContent();

        return magContent.getSettings().getPageHeight();
    }

    @Override
    protected int getParentWidth() {
        MagazineContainerInterface container = (MagazineContainerInterface)getContext();
        MagazineContent magContent = container.getMagazineContent();

        return magContent.getSettings().getPageWidth();
    }

    // Touches directed to the content box view are handled by this listener
    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean retVal = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (MagazineContentBox.this.getPageObject().getCloseOnClick()) {
                        // Only ACTION_DOWN is handled. When the box is not close-on-click, false
                        // is returned and the event is left to the view's own touch handling.
                        ContentBoxDispatcher.closeContentBox(MagazineContentBox.this.getContext(),
                                MagazineContentBox.this.getPageObject().getUniqueID(), true);
                        retVal = true;
                    }
                    break;
            }
            return retVal;
        }
    }
}
