package com.zenratra.keosklib.viewer.elements.effect;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.zenratra.keosklib.magazine.MagazinePageObject;

/**
 * Class for handling animation effects for elements added to magazine pages
 */
public class MagazineElementEffectAnimation
{
  /** delay before the repeating animation phase starts */
  private static final int ANIMATION_START_OFFSET = 1000;

  /** private default ctor */
  private MagazineElementEffectAnimation()
  {
  }

  /**
   * Set animation effect for a view
   * @param viewToAnimate the view to animate
   * @param animationType the type of animation to set
   */
  public static void setAnimationEffect(final View viewToAnimate, final MagazinePageObject.EffectType animationType)
  {
    // if the view or type is null,
    // do nothing
    if (viewToAnimate != null && animationType != null)
    {
      // make a selection on the animation type
      switch (animationType)
      {
        // Each handled type wires two animations whose end callbacks restart each other, so the
        // effect loops with nothing in this class to stop it.
        case BLINK:
          setBlinkAnimation(viewToAnimate);
          break;
        case PULSE:
          setPulseAnimation(viewToAnimate);
          break;
        // Any other effect type leaves the view unanimated.
        default:
          break;
      }
    }
  }

  /**
   * Set a blinking animation to a view
   * @param viewToAnimate the view to animate
   */
  private static void setBlinkAnimation(final View viewToAnimate)
  {
    // create an alpha animation for the 'on' phase
    final AlphaAnimation fadeInAnim;
    // The 'on' phase has no start offset, so the view is fully transparent only for an instant
    // between the two fades.
    fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
    fadeInAnim.setDuration(500L);

    // create an alpha animation for the 'off' phase
    final AlphaAnimation fadeOutAnim;
    fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
    fadeOutAnim.setDuration(500);
    // One blink cycle lasts 2000 ms: 1000 ms visible during the offset, 500 ms fading out, then
    // 500 ms fading back in.
    fadeOutAnim.setStartOffset(ANIMATION_START_OFFSET);

    // set an animations listener for the 'off' phase
    fadeOutAnim.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(final Animation animation)
      {
        // unused
      }

      // Starting the other phase here replaces this animation on the view; this is what keeps the
      // cycle running.
      @Override
      public void onAnimationEnd(final Animation animation)
      {
        // switch to 'on' phase with end
        viewToAnimate.startAnimation(fadeInAnim);
      }

      @Override
      public void onAnimationRepeat(final Animation animation)
      {
        // unused
      }
    });

    // set an animations listener for the 'on' phase
    fadeInAnim.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(final Animation animation)
      {
        // unused
      }

      @Override
      public void onAnimationEnd(final Animation animation)
      {
        // switch to 'off' phase with end
        viewToAnimate.startAnimation(fadeOutAnim);
      }

      @Override
      public void onAnimationRepeat(final Animation animation)
      {
        // unused
      }
    });

    // Start the blinking animation
    viewToAnimate.startAnimation(fadeOutAnim);
  }

  /**
   * Set a pulsing animation to a view
   * @param viewToAnimate the view to animate
   */
  private static void setPulseAnimation(final View viewToAnimate)
  {
    // Scale up phase
    final ScaleAnimation scaleUpAnim;
    // The view must already have layout params or this throws. The pivot is half the layout size
    // in px (200 → 100); MATCH_PARENT (-1) and WRAP_CONTENT (-2) give 0 and -1, which moves the
    // pivot to the top-left corner.
    scaleUpAnim = new ScaleAnimation(
            1.0f, 1.3f, // Start and end values for the X axis scaling
            1.0f, 1.3f, // Start and end values for the Y axis scaling
            viewToAnimate.getLayoutParams().width / 2, // Pivot point of X scaling
            viewToAnimate.getLayoutParams().height / 2);// Pivot point of Y scaling
    scaleUpAnim.setDuration(500);

    // Scale down phase
    final ScaleAnimation scaleDownAnim;
    scaleDownAnim = new ScaleAnimation(
            1.3f, 0.99999994f, // Start and end values for the X axis scaling
            1.3f, 0.99999994f, // Start and end values for the Y axis scaling
            viewToAnimate.getLayoutParams().width / 2, // Pivot point of X scaling
            viewToAnimate.getLayoutParams().height / 2);// Pivot point of Y scaling
    scaleDownAnim.setDuration(500);

    // set animation start delay
    scaleUpAnim.setStartOffset(ANIMATION_START_OFFSET);

    // set an animations listener for the 'scale up' phase
    scaleUpAnim.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(final Animation animation)
      {
        // unused
      }

      @Override
      public void onAnimationEnd(final Animation animation)
      {
        // Switch to 'scale down' phase with end
        viewToAnimate.startAnimation(scaleDownAnim);
      }

      @Override
      public void onAnimationRepeat(final Animation animation)
      {
        // unused
      }
    });

    // set an animations listener for the 'scale down' phase
    scaleDownAnim.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(final Animation animation)
      {
        // unused
      }

      @Override
      public void onAnimationEnd(final Animation animation)
      {
        // Switch to 'scale up' phase with end
        viewToAnimate.startAnimation(scaleUpAnim);
      }

      @Override
      public void onAnimationRepeat(final Animation animation)
      {
        // unused
      }
    });

    // Start the pulsing animation
    viewToAnimate.startAnimation(scaleUpAnim);
  }
}
