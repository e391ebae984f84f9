/*
 * Holds one content view and shows it through scale and translation properties with a top-left
 * pivot, never by relayout. Pinch, drag and double tap change the scale or offsets, and update
 * then clamps the offsets and applies the transform; onLayout recomputes the fitting scale.
 * drawRegion tells the content which part is visible only on layout and at the end of a touch
 * gesture, and only when that part or the scale has changed.
 */
package com.zenratra.keosklib.viewer.scrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentViewGroupHelper;

/**
 * Shows one content view that a pinch zooms, a drag moves and a double tap zooms in or back. The
 * content keeps its own size and is drawn scaled: at least at the scale that fits it into this
 * view, at most MAX_ZOOM times that. After each change the views inside the content are told which
 * part of them is shown (see ZoomContentFrameLayout).
 */
public class ZoomScrollView extends FrameLayout {

    /**
     * Multiplies the fitting scale, so the ceiling follows this view's size.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private View mContent;
    private float mScale = 1f;
    private float mMinScale = 1f;
    /** Where the content's top left corner is shown in this view. */
    private float mOffsetX;
    private float mOffsetY;
    /** True while the content is shown at the fitting scale, which it keeps when this view's size changes. */
    private boolean mFitted = true;
    /** Border in dp left around the content at the fitting scale. */
    private byte mBorder;
    /**
     * The region and scale last sent to the content, compared so the same values are not sent
     * again.
     */
    private Rect mDrawnRect;
    private float mDrawnScale;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomScrollView(Context context) {
        this(context, null);
    }

    public ZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Quick scale (double tap and drag) is off, so a double tap is left to the gesture
        // detector.
        mScaleDetector.setQuickScaleEnabled(false);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Ignored during a pinch, where the focus keeps the content in place.
                if (!mScaleDetector.isInProgress()) {
                    mOffsetX -= distanceX;
                    mOffsetY -= distanceY;
                    update();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: from fitted to twice the fitting scale, and from any other scale back
                // to fitting, centred on the tap.
                zoomTo(mFitted ? mMinScale * DOUBLE_TAP_ZOOM : mMinScale, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Sets the border, in dp, left around the content when it is fitted into this view. */
    public void setBorder(byte border) {
        mBorder = border;
    }

    /** Fits the content into this view again at the next layout; with reset, the zoom goes back to fitting. */
    public void rescale(boolean reset) {
        if (reset) {
            mFitted = true;
        }
        requestLayout();
    }

    /** Shows content (or nothing) at the fitting scale. */
    public void setContentLayout(View content) {
        removeAllViews();
        mContent = content;
        mFitted = true;
        mDrawnRect = null;
        if (content != null) {
            addView(content);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContent == null || mContent.getWidth() == 0 || mContent.getHeight() == 0) {
            return;
        }
        // Border on both sides in pixels: 8 dp at density 2 gives 32 px.
        float border = 2 * mBorder * getResources().getDisplayMetrics().density;
        // Example: a 1080x1920 view with a 32 px border and 2048x1536 content gives min(0.512,
        // 1.229) = 0.512, so the width decides.
        mMinScale = Math.min((getWidth() - border) / mContent.getWidth(), (getHeight() - border) / mContent.getHeight());
        // Fitted content follows a resize; zoomed content keeps its scale unless that would fall
        // below the new minimum.
        if (mFitted || mScale < mMinScale) {
            mScale = mMinScale;
        }
        update();
        drawRegion();
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Clamped to between mMinScale and four times mMinScale.
        float newScale = Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, scale));
        // the point under the focus stays where it is
        mOffsetX = focusX - (focusX - mOffsetX) * newScale / mScale;
        // Same for y. Example in x: offset 0, focus 100 and scale 1 to 2 give offset -100, so
        // content point 100 is then drawn at 100 × 2 - 100 = 100, still under the focus.
        mOffsetY = focusY - (focusY - mOffsetY) * newScale / mScale;
        mScale = newScale;
        // The exact comparison holds because Math.max returns mMinScale itself at the lower bound.
        mFitted = newScale == mMinScale;
        update();
    }

    /** Keeps the content inside this view (centred where it is smaller) and shows it at the current scale. */
    private void update() {
        if (mContent == null) {
            return;
        }
        mOffsetX = clamp(mOffsetX, getWidth(), mContent.getWidth() * mScale);
        mOffsetY = clamp(mOffsetY, getHeight(), mContent.getHeight() * mScale);
        mContent.setPivotX(0);
        mContent.setPivotY(0);
        mContent.setScaleX(mScale);
        mContent.setScaleY(mScale);
        mContent.setTranslationX(mOffsetX);
        mContent.setTranslationY(mOffsetY);
    }

    private static float clamp(float offset, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // Smaller content is centred: a view of 1000 with content of 800 gives 100.
            return (viewSize - contentSize) / 2;
        }
        // Larger content keeps covering the view: a view of 1000 with content of 1500 limits the
        // offset to -500..0.
        return Math.max(viewSize - contentSize, Math.min(0, offset));
    }

    /** The shown part of the content, in its coordinates at the zoom scale. */
    private Rect getVisibleContentRect() {
        // The view's own bounds, moved by the negative offset, give its window onto the scaled
        // content.
        Rect visible = new Rect(Math.round(-mOffsetX), Math.round(-mOffsetY), Math.round(getWidth() - mOffsetX),
                Math.round(getHeight() - mOffsetY));
        visible.intersect(ZoomContentViewGroupHelper.getRectForView(mContent, mScale));
        return visible;
    }

    /** Tells the content which part of it is shown, unless that has not changed since the last time. */
    private void drawRegion() {
        if (mContent == null || getWidth() == 0) {
            return;
        }
        Rect visible = getVisibleContentRect();
        // A null mDrawnRect, as after setContentLayout, never equals, so the first call always
        // sends.
        if (!visible.equals(mDrawnRect) || mScale != mDrawnScale) {
            mDrawnRect = visible;
            mDrawnScale = mScale;
            // A copy is passed, so whatever is done with it leaves mDrawnRect as stored.
            ZoomContentViewGroupHelper.drawRegion(mContent, new Rect(visible), mScale, null);
        }
    }

    /** Tells target, a view inside the content, which part of it is shown. */
    public void requestDrawRegion(View target) {
        if (mContent != null && getWidth() > 0) {
            // Sent every time and without updating mDrawnRect, for the one target view.
            ZoomContentViewGroupHelper.drawRegion(mContent, getVisibleContentRect(), mScale, target);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // a second finger makes a pinch, even over a view that took the first one
        return event.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            // Keeps an enclosing pager from taking the pinch once a second finger is down.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Regions are resent only when the fingers lift, not on every move.
            drawRegion();
        }
        return true;
    }

    /** A pager around this view turns the page only once the zoomed content is at its edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mContent == null) {
            return false;
        }
        if (direction < 0) {
            // The 0.5 px slack absorbs float rounding at the edges, where clamp puts the offset
            // exactly at 0 or at viewSize - contentSize.
            return mOffsetX < -0.5f;
        }
        return mOffsetX + mContent.getWidth() * mScale > getWidth() + 0.5f;
    }
}
