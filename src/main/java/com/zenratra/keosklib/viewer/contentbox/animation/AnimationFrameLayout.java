package com.zenratra.keosklib.viewer.contentbox.animation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.contentbox.animation.types.AnimationProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A FrameLayout that, once an animation type is set, holds an AnimationFrameLayoutContainer. Child
 * adds, removes and background calls are routed into the container. The box is animated either
 * with a view Animation or with a runnable that steps each frame. While mAnimationProperties is
 * null, it behaves as a plain FrameLayout.
 */
public class AnimationFrameLayout extends FrameLayout
{
    // Log tag
    private static final String LOG_TAG = AnimationFrameLayout.class.getSimpleName();
    // Animation
    private AnimationProperties mAnimationProperties;
    // Current angle of rotation if rotation animation type
    private float mCurrentRotationDegrees = 0.0f;
    // Checks
    private boolean mAnimationInProgress;
    // Container that will contain content views if animation type selected
    private AnimationFrameLayoutContainer mContainerFrameLayout;
    // Layout parameters stored from the original child views
    private ArrayList<FrameLayout.LayoutParams> mSavedChildLayoutParams;

    // Constructors
    public AnimationFrameLayout(Context context)
    {
        super(context);
        // Initialize
        this.initialize();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Initialize
        this.initialize();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Initialize
        this.initialize();
    }

    /**************************************************************************************
     * Public functions
     *************************************************************************************/

    @SuppressLint("NewApi")
    public void setAnimationType(MagazinePageObject.ContentBoxTransition animationType, MagazinePageObject.ContentBoxTransitionDirection animationSubtype)
    {
        ArrayList<View> animationFrameChildViews = new ArrayList<View>();
        // Existing children are detached here, before mAnimationProperties is set, so
        // removeAllViews still goes to the superclass. Once the properties are set, removeAllViews
        // is sent to the container instead, and on this first call the container is still null.
        if( mContainerFrameLayout == null ) {
            // Copy the child views to remove
            final int childCount = this.getChildCount();
            for( int i = 0; i < childCount; ++i ) {
                View child = this.getChildAt(i);
                animationFrameChildViews.add(child);
            }
            this.removeAllViews();
        }

        // Get the instance of animation object based on the toggle animation type
        mAnimationProperties = AnimationProperties.getInstance(animationType, animationSubtype);

        // Create the parent view if not already created
        if( mContainerFrameLayout == null ) {
            // The container has to be added before the old children. addView keeps the container
            // in this layout, and since mAnimationProperties is already set, the children re-added
            // below are routed into the container. Later calls only replace mAnimationProperties
            // and reuse the container.
            mContainerFrameLayout = new AnimationFrameLayoutContainer(this.getContext());
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            containerLayoutParams.gravity = Gravity.TOP;
            mContainerFrameLayout.setLayoutParams(containerLayoutParams);
            // Add the intermediate content frame layout
            this.addView(mContainerFrameLayout);
            // Add the original children
            for( View v : animationFrameChildViews ) {
                // This goes through addView(View). These children were detached above, so its
                // parent check lets them into the container.
                this.addView(v);
            }
            // Set the background color
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void startOpenContentBoxAnimation()
    {
        if( mAnimationProperties != null ) {
            this.startAnimation(true);
        }
        else {
            // With no animation type set, callers still get onAnimationFinished, right away and on
            // the same call.
            this.onAnimationFinished(true);
        }
    }

    public void startCloseContentBoxAnimation()
    {
        if( mAnimationProperties != null ) {
            this.startAnimation(false);
        }
        else {
            this.onAnimationFinished(false);
        }
    }

    /**************************************************************************************
     * View addition and removal overrides, redirected to the container when animated
     *************************************************************************************/
    @Override
    public void addView(View child, int width, int height)
    {
        // The container always goes into this layout. Other views go here only while
        // mAnimationProperties is null.
        if( (child == mContainerFrameLayout) || (mAnimationProperties == null) ) {
            super.addView(child, width, height);
        }
        else {
            mContainerFrameLayout.addView(child, width, height);
        }
        // Save the child layout parameters when views added
        this.saveChildLayoutParams();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        if( (child == mContainerFrameLayout) || (mAnimationProperties == null) ) {
            super.addView(child, index, params);
        }
        else {
            mContainerFrameLayout.addView(child, index, params);
        }
        // Save the child layout parameters when views added
        this.saveChildLayoutParams();
    }

    @Override
    public void addView(View child, int index)
    {
        if( (child == mContainerFrameLayout) || (mAnimationProperties == null) ) {
            super.addView(child, index);
        }
        else {
            mContainerFrameLayout.addView(child, index);
        }
        // Save the child layout parameters when views added
        this.saveChildLayoutParams();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        if( (child == mContainerFrameLayout) || (mAnimationProperties == null) ) {
            super.addView(child, params);
        }
        else {
            mContainerFrameLayout.addView(child, params);
        }
        // Save the child layout parameters when views added
        this.saveChildLayoutParams();
    }

    @Override
    public void addView(View child)
    {
        if( (child == mContainerFrameLayout) || (mAnimationProperties == null) ) {
            super.addView(child);
        }
        else if( child.getParent() == null ) {
            mContainerFrameLayout.addView(child);
        }
        // Save the child layout parameters when views added
        this.saveChildLayoutParams();
    }

    @Override
    public void removeAllViews()
    {
        if( mAnimationProperties == null ) {
            super.removeAllViews();
        }
        else {
            mContainerFrameLayout.removeAllViews();
            mSavedChildLayoutParams.clear();
        }
    }

    @Override
    public void removeAllViewsInLayout()
    {
        if( mAnimationProperties == null ) {
            super.removeAllViewsInLayout();
        }
        else {
            mContainerFrameLayout.removeAllViewsInLayout();
            mSavedChildLayoutParams.clear();
        }
    }

    @Override
    public void removeView(View view)
    {
        if( mAnimationProperties == null ) {
            super.removeView(view);
        }
        else {
            forgetSavedChildLayoutParams(mContainerFrameLayout.indexOfChild(view), 1);
            mContainerFrameLayout.removeView(view);
        }
    }

    /**
     * While animation properties are set, removals act on the container, so indices and counts
     * refer to positions inside the container. In this layout, the container itself is a child.
     */
    @Override
    public void removeViewAt(int index)
    {
        if( mAnimationProperties == null ) {
            super.removeViewAt(index);
        }
        else {
            forgetSavedChildLayoutParams(index, 1);
            mContainerFrameLayout.removeViewAt(index);
        }
    }

    @Override
    public void removeViewInLayout(View view)
    {
        if( mAnimationProperties == null ) {
            super.removeViewInLayout(view);
        }
        else {
            forgetSavedChildLayoutParams(mContainerFrameLayout.indexOfChild(view), 1);
            mContainerFrameLayout.removeViewInLayout(view);
        }
    }

    @Override
    public void removeViews(int start, int count)
    {
        if( mAnimationProperties == null ) {
            super.removeViews(start, count);
        }
        else {
            forgetSavedChildLayoutParams(start, count);
            mContainerFrameLayout.removeViews(start, count);
        }
    }

    @Override
    public void removeViewsInLayout(int start, int count)
    {
        if( mAnimationProperties == null ) {
            super.removeViewsInLayout(start, count);
        }
        else {
            forgetSavedChildLayoutParams(start, count);
            mContainerFrameLayout.removeViewsInLayout(start, count);
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        if( mAnimationProperties == null ) {
            super.setBackgroundColor(color);
        }
        else {
            mContainerFrameLayout.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resid)
    {
        if( mAnimationProperties == null ) {
            super.setBackgroundResource(resid);
        }
        else {
            mContainerFrameLayout.setBackgroundResource(resid);
        }
    }

    /**************************************************************************************
     * Protected functions
     *************************************************************************************/
    protected void onAnimationFinished(boolean isOpenedAnimation)
    {
        // This must run at the end of every animation, because while the flag stays set,
        // startAnimation ignores new requests. Overrides need to call through to this.
        mAnimationInProgress = false;
        // Reset the layer type if SDK supports
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
            this.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**************************************************************************************
     * Drawing functions
     *************************************************************************************/

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Animation properties not null if animations defined
        if( mAnimationProperties != null ) {
            canvas.save();
            // Turns all drawing about the centre by the current angle, truncated to whole degrees
            // and pixels. For example, 12.7 degrees on a view 301 pixels wide turns by 12 degrees
            // about x = 150. The container is given the negated angle through
            // setChildViewsRotation.
            canvas.rotate((int)mCurrentRotationDegrees,  (int)(getMeasuredWidth() / 2.0), (int)(getMeasuredHeight() / 2.0));
        }
        super.dispatchDraw(canvas);
        if( mAnimationProperties != null ) {
            // Pairs with the save above so the rotation does not carry over to drawing after this
            // view.
            canvas.restore();
        }
    }

    protected int getParentHeight()
    {
        // getParent() is null when detached, which throws NullPointerException here. A parent that
        // is not a View fails the cast.
        return ((View)this.getParent()).getHeight();
    }

    protected int getParentWidth()
    {
        return ((View)this.getParent()).getWidth();
    }

    protected int getContentOffsetX()
    {
        // Requires FrameLayout.LayoutParams, so this view must sit in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        return layoutParams.leftMargin;
    }

    protected int getContentOffsetY()
    {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        return layoutParams.topMargin;
    }

    protected int getContentBoxWidth()
    {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        // Returns the raw layout value. When the box has no exact size, this is MATCH_PARENT (-1)
        // or WRAP_CONTENT (-2) rather than pixels.
        return layoutParams.width;
    }

    protected int getContentBoxHeight()
    {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        return layoutParams.height;
    }

    @Override
    protected int getChildDrawingOrder(final int childCount, final int i)
    {
        // Initialize
        ArrayList<View> childViews = new ArrayList<View>(childCount);
        // This is called once per child for each draw, so the whole sort is repeated childCount
        // times per frame. Custom drawing order is switched on in initialize.
        for( int index = 0; index < childCount; ++index ) {
            childViews.add(this.getChildAt(index));
        }
        // Sort the views
        Collections.sort(childViews, new Comparator<View>()
        {
            @Override
            public int compare(View lhs, View rhs)
            {
                int result = 0;
                // Return the order difference
                Object lhsZIndexObject = lhs.getTag(R.id.z_order);
                Object rhsZIndexObject = rhs.getTag(R.id.z_order);
                if( (rhsZIndexObject != null) && (lhsZIndexObject != null) ) {
                    // Compare orders
                    Integer lhsZIndex = (Integer)lhsZIndexObject;
                    Integer rhsZIndex = (Integer)rhsZIndexObject;
                    if( lhsZIndex < rhsZIndex ) {
                        result = -1;
                    }
                    else if( lhsZIndex > rhsZIndex ) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
                // Return result
                return result;
            }
        });
        // Get the index of the child view
        return indexOfChild(childViews.get(i));
    }

    /**************************************************************************************
     * Private helper functions
     *************************************************************************************/

    private void startAnimation(final boolean isOpenedAnimation)
    {
        // Do not start if another animation in progress
        if( (mAnimationProperties != null) && !mAnimationInProgress ) {
            // Populate animation parameters based of type
            Runnable frameAdvanceRunnable = null;
            Animation viewAnimation = null;
            // A type not listed here leaves both viewAnimation and frameAdvanceRunnable null.
            // Nothing starts, mAnimationInProgress stays false and onAnimationFinished is not
            // called.
            switch( mAnimationProperties.getType() ) {
                case slide:
                case fade:
                case move:
                case show: {
                    // Create animation object and set listener
                    viewAnimation = mAnimationProperties.getAnimation(isOpenedAnimation, this.getContentOffsetX(), this.getContentOffsetY(),
                                                                                         this.getContentBoxWidth(), this.getContentBoxHeight(),
                                                                                         getParentWidth(), this.getParentHeight());
                    viewAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            AnimationFrameLayout.this.onAnimationFinished(isOpenedAnimation);
                        }
                    });
                    break;
                }
                // Zoom and rotation are drawn frame by frame on a software layer
                case rotation:
                case zoom: {
                    // The container is resized from 0x0 to the content box size, or back on close.
                    // The software layer set here is reset to LAYER_TYPE_NONE in
                    // onAnimationFinished.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    // Create runnable object for animate frame action
                    frameAdvanceRunnable = new ContentBoxZoomAndRotationAnimation(isOpenedAnimation, 0, 0, this.getContentBoxWidth(), this.getContentBoxHeight());
                    break;
                }
            }
            // Start animation
            if( frameAdvanceRunnable != null ) {
                // The flag is raised only when something actually starts. It blocks later open or
                // close requests until onAnimationFinished clears it.
                mAnimationInProgress = true;
                this.post(frameAdvanceRunnable);
            }
            else if( viewAnimation != null ) {
                mAnimationInProgress = true;
                this.startAnimation(viewAnimation);
            }
        }
    }

    /**
     * Copies each container child's size, margins and gravity into a list indexed like the
     * container's children. The frame animation uses these copies as the base on every step. New
     * objects are made so that changing the live params during an animation does not alter the
     * copies. Nothing runs before the container exists, so the list is not touched before
     * initialize has created it.
     */
    private void saveChildLayoutParams()
    {
        if( mContainerFrameLayout != null ) {
            mSavedChildLayoutParams.clear();
            final int childCount = mContainerFrameLayout.getChildCount();
            for( int i = 0; i < childCount; ++i ) {
                // Save the content views layout params
                View child = mContainerFrameLayout.getChildAt(i);
                FrameLayout.LayoutParams childViewLayoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
                FrameLayout.LayoutParams copyChildViewLayoutParams = new FrameLayout.LayoutParams(childViewLayoutParams.width, childViewLayoutParams.height);
                copyChildViewLayoutParams.leftMargin = childViewLayoutParams.leftMargin;
                copyChildViewLayoutParams.topMargin = childViewLayoutParams.topMargin;
                copyChildViewLayoutParams.rightMargin = childViewLayoutParams.rightMargin;
                copyChildViewLayoutParams.bottomMargin = childViewLayoutParams.bottomMargin;
                copyChildViewLayoutParams.gravity = childViewLayoutParams.gravity;
                mSavedChildLayoutParams.add(copyChildViewLayoutParams);
            }
        }
    }

    /**
     * A child removed from the container takes its saved layout parameters along, so each child
     * left keeps its own. They are not saved anew, as a removal may come in the middle of an
     * animation.
     */
    private void forgetSavedChildLayoutParams(int start, int count)
    {
        if( (start >= 0) && (start + count <= mSavedChildLayoutParams.size()) ) {
            mSavedChildLayoutParams.subList(start, start + count).clear();
        }
    }

    @SuppressLint("NewApi")
    private void initialize()
    {
        // Initialize the saved child layout parameters and the drawing order
        mSavedChildLayoutParams = new ArrayList<FrameLayout.LayoutParams>();
        this.setChildrenDrawingOrderEnabled(true);
    }

    /**************************************************************************************
     * Animation runnables
     *************************************************************************************/

    private class ContentBoxZoomAndRotationAnimation implements Runnable
    {

        private boolean mStop;
        private boolean mDoOpenAnimation;
        private int mFromWidth, mFromHeight, mToWidth, mToHeight;
        private double mCurrentWidth, mCurrentHeight;
        private double mWidthStepPerMillisecond, mHeightStepPerMillisecond;
        private double mDegreeStepPerMillisecond;
        private boolean mIncrease, mDegreesIncrease;
        private double mDuration;
        private double mPrevTimestamp = 0.0;

        /**
         * An open animation goes from the from-size to the to-size. A close swaps the pairs, so
         * the same stepping code shrinks the box. startAnimation builds this with 0x0 as the
         * from-size.
         */
        public ContentBoxZoomAndRotationAnimation(boolean isOpenedAnimation, int fromWidth, int fromHeight, int toWidth, int toHeight)
        {
            mDoOpenAnimation = isOpenedAnimation;
            mDuration = mAnimationProperties.getDuration();
            mStop = false;
            if( !mDoOpenAnimation ) {
                // Switch variables for closed animation
                int temp = fromWidth;
                fromWidth = toWidth;
                toWidth = temp;
                temp = fromHeight;
                fromHeight = toHeight;
                toHeight = temp;
            }
            mFromWidth = fromWidth;
            mFromHeight = fromHeight;
            mToWidth = toWidth;
            mToHeight = toHeight;
            mCurrentWidth = fromWidth;
            mCurrentHeight = fromHeight;
            // Direction is taken from the width only and is also used for the height clamp.
            mIncrease = fromWidth < toWidth;
            // Set initial parameters
            FrameLayout.LayoutParams parentLayoutParams = (FrameLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
            // Only the container's current params object is changed here, without setLayoutParams.
            // The new size shows at the next layout pass.
            parentLayoutParams.width = (int)mCurrentWidth;
            parentLayoutParams.height = (int)mCurrentHeight;
            // Set the step size of resize per millisecond
            if( mDuration != 0.0 ) {
                // Step in pixels per millisecond: 400 pixels over 500 ms gives 0.8 px/ms. With
                // zero duration the steps stay 0, and run jumps straight to the end values.
                mWidthStepPerMillisecond = (mToWidth - mCurrentWidth) / mDuration;
                mHeightStepPerMillisecond = (mToHeight - mCurrentHeight) / mDuration;
            }
            // Set initial rotation angle
            mCurrentRotationDegrees = 0.0f;
            // For zoom, the angle and its step stay 0, so only the size changes.
            mDegreeStepPerMillisecond = 0.0;
            if( mAnimationProperties.getType() == MagazinePageObject.ContentBoxTransition.rotation ) {
                if( mDoOpenAnimation ) {
                    mCurrentRotationDegrees = mAnimationProperties.getOpenStartDegrees();
                }
                else {
                    mCurrentRotationDegrees = mAnimationProperties.getCloseStartDegrees();
                }
                mContainerFrameLayout.setChildViewsRotation(-mCurrentRotationDegrees);
                // Determine the rate of angular change
                if( mDuration != 0.0 ) {
                    // Calculate per millisecond rotation degree step
                    if(mDoOpenAnimation) {
                        // Step in degrees per millisecond: going from 90 to 0 over 1000 ms gives
                        // -0.09 per ms.
                        mDegreeStepPerMillisecond = (mAnimationProperties.getOpenEndDegrees() - mAnimationProperties.getOpenStartDegrees()) / mDuration;
                    }
                    else {
                        mDegreeStepPerMillisecond = (mAnimationProperties.getCloseEndDegrees() - mAnimationProperties.getCloseStartDegrees()) / mDuration;
                    }
                }
                // Direction of degrees change
                if( mDoOpenAnimation ) {
                    mDegreesIncrease = mAnimationProperties.getOpenStartDegrees() < mAnimationProperties.getOpenEndDegrees();
                }
                else {
                    mDegreesIncrease = mAnimationProperties.getCloseStartDegrees() < mAnimationProperties.getCloseEndDegrees();
                }
            }
            // Invalidate the view for updated display values
            invalidate();
        }

        @Override
        public void run()
        {
            if( !mStop ) {
                // Get timing metrics
                double currentTimestamp = (new Date()).getTime();
                // The first frame seeds the previous timestamp with the current time. The first
                // step therefore advances by 0 ms and shows the start values.
                if( mPrevTimestamp == 0.0 ) {
                    mPrevTimestamp = currentTimestamp;
                }
                // Stepping by real elapsed time keeps the length near mDuration whatever the post
                // rate is.
                double millisecondsPassed = currentTimestamp - mPrevTimestamp;
                mPrevTimestamp = currentTimestamp;
                if( mDuration != 0.0 ) {
                    // Change the current width and height
                    mCurrentWidth += (mWidthStepPerMillisecond*millisecondsPassed);
                    mCurrentHeight += (mHeightStepPerMillisecond*millisecondsPassed);
                    // Change the rotation angle
                    mCurrentRotationDegrees += (mDegreeStepPerMillisecond * millisecondsPassed);
                }
                else {
                    // Zero duration, instantly resize
                    mCurrentWidth = mToWidth;
                    mCurrentHeight = mToHeight;
                    // Set final rotation degree
                    if( mDoOpenAnimation ) {
                        mCurrentRotationDegrees = mAnimationProperties.getOpenEndDegrees();
                    }
                    else {
                        mCurrentRotationDegrees = mAnimationProperties.getCloseEndDegrees();
                    }
                }
                // Check for bounds overshoot
                if( (mIncrease && (mCurrentWidth > mToWidth)) || (!mIncrease && (mCurrentWidth < mToWidth)) ) {
                    // Clamping to the exact target is what lets the equality test below end the
                    // animation.
                    mCurrentWidth = mToWidth;
                }
                if( (mIncrease && (mCurrentHeight > mToHeight)) || (!mIncrease && (mCurrentHeight < mToHeight)) ) {
                    mCurrentHeight = mToHeight;
                }
                // Check for bounds overshoot if rotation animation
                if( mDoOpenAnimation ) {
                    if( (mDegreesIncrease && (mCurrentRotationDegrees > mAnimationProperties.getOpenEndDegrees())) || (!mDegreesIncrease && (mCurrentRotationDegrees < mAnimationProperties.getOpenEndDegrees())) ) {
                        mCurrentRotationDegrees = mAnimationProperties.getOpenEndDegrees();
                    }
                }
                else {
                    if( (mDegreesIncrease && (mCurrentRotationDegrees > mAnimationProperties.getCloseEndDegrees())) || (!mDegreesIncrease && (mCurrentRotationDegrees < mAnimationProperties.getCloseEndDegrees())) ) {
                        mCurrentRotationDegrees = mAnimationProperties.getCloseEndDegrees();
                    }
                }
                // Set rotation
                mContainerFrameLayout.setChildViewsRotation(-mCurrentRotationDegrees);
                // Set the layout params of the parent
                FrameLayout.LayoutParams parentLayoutParams = (FrameLayout.LayoutParams) mContainerFrameLayout.getLayoutParams();
                // The object returned by updateParentLayoutParams, which need not be this one, is
                // what is applied and what the children are sized against.
                parentLayoutParams.width = (int)mCurrentWidth;
                parentLayoutParams.height = (int)mCurrentHeight;
                // Update the parent layout params based on animation type
                parentLayoutParams = mAnimationProperties.updateParentLayoutParams(parentLayoutParams, mFromWidth, mToWidth, mCurrentWidth, mFromHeight, mToHeight, mCurrentHeight, mDoOpenAnimation);
                // Set the parent layout params
                mContainerFrameLayout.setLayoutParams(parentLayoutParams);
                // Loop through the child views
                final int numberOfChildViews = mContainerFrameLayout.getChildCount();
                for( int childIndex = 0; childIndex < numberOfChildViews; ++childIndex ) {
                    // Get the child view
                    View childView = mContainerFrameLayout.getChildAt(childIndex);
                    // Get the current child view layout parameters
                    FrameLayout.LayoutParams childLayoutParams = (FrameLayout.LayoutParams)childView.getLayoutParams();
                    // Update child layout params
                    try {
                        // The list is refreshed when views are added, and loses a removed view's
                        // copy. A child with no copy at its index keeps its current params.
                        childLayoutParams = mAnimationProperties.updateChildLayoutParams(childLayoutParams, parentLayoutParams, mSavedChildLayoutParams.get(childIndex));
                    }
                    catch( IndexOutOfBoundsException e ) {
                    }
                    // setLayoutParams requests a new layout on every step.
                    childView.setLayoutParams(childLayoutParams);
                }
                // Redraw
                invalidate();
                // Only the size decides completion. The angle is then reset to 0 so the last frame
                // draws unrotated. Until then, the runnable posts itself again on this view for
                // the next step.
                if( (mCurrentWidth == mToWidth) && (mCurrentHeight == mToHeight) ) {
                    // Reset the rotation angle
                AnimationFrameLayout.this.mCurrentRotationDegrees = 0.0f;
                    mContainerFrameLayout.setChildViewsRotation(0.0f);
                    invalidate();
                    // Animation complete
                    AnimationFrameLayout.this.onAnimationFinished(mDoOpenAnimation);
                }
                else {
                    // Run next step
                    AnimationFrameLayout.this.post(this);
                }
            }
        }
    }
}
